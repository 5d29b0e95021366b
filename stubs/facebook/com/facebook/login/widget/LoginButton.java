/*
 * Stand-in for the Facebook SDK's LoginButton: a click starts the login
 * activity for result from the button's activity; the result comes back
 * through that activity's onActivityResult to the CallbackManager.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    private List<String> readPermissions = new ArrayList<String>();

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = (Activity) getContext();
                Intent intent = new Intent(activity, FacebookActivity.class);
                intent.putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS,
                        new ArrayList<String>(readPermissions));
                // This stub starts FacebookActivity directly from the button's context with its
                // own request code, whereas the SDK's LoginButton goes through its LoginManager.
                activity.startActivityForResult(intent, CallbackManager.LOGIN_REQUEST_CODE);
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager,
            FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }
}
