/*
 * Stand-in for the Facebook SDK's FacebookSdk (a sign-in service that is not
 * rebuilt here): only what the app calls.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {}

    /** The stand-in has nothing to set up. */
    public static void sdkInitialize(Context context) {
    }
}
