package org.syvanex.www.syvanex;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Starts the app as its launcher does and prints the URL its WebView loaded:
 * mvn -q test -Dtest=Launch
 */
@RunWith(AppTestRunner.class)
public class Launch {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.activityMain_webView);
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
    }
}
