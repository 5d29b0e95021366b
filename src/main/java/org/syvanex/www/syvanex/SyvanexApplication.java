/*
 * Android application class that creates the app's single Preferences object in onCreate and hands
 * it to any caller. getInstance casts the caller's application context, so it fails with
 * ClassCastException unless this class is the running Application.
 */
package org.syvanex.www.syvanex;

import android.app.Application;
import android.content.Context;

import org.syvanex.www.syvanex.data.Preferences;

/**
 * The application; hands out the one {@link Preferences} of the app.
 */
public class SyvanexApplication extends Application {

    private Preferences preferences;

    public static SyvanexApplication getInstance(Context context) {
        return (SyvanexApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = new Preferences(this);
    }

    /**
     * Returns null until onCreate has run.
     */
    public Preferences getPreferences() {
        return preferences;
    }
}
