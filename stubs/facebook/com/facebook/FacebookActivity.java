/*
 * Stand-in for the Facebook SDK's login activity. No sign-in service can be
 * reached here, so it ends at once as cancelled. Its result, as the real login
 * would give it: RESULT_OK with EXTRA_TOKEN, or EXTRA_ERROR with a message, or
 * RESULT_CANCELED.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
