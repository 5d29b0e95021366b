package org.syvanex.www.syvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.facebook.login.widget.LoginButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheSiteWithTheBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(SyvanexApplication.getInstance(activity).getPreferences());
        assertNotNull((LoginButton) activity.findViewById(R.id.activityMain_loginButton));
        WebView webView = activity.findViewById(R.id.activityMain_webView);
        ShadowWebView shadow = shadowOf(webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadow.getJavascriptInterface("jsinterface") instanceof MainActivity.JsInterface);
        assertEquals("https://m.matchday.example/indexA.asp", shadow.getLastLoadedUrl());
    }
}
