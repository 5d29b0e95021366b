/*
 * Hosts the site in a WebView and connects it to native features. After each load of the site's
 * start page, the WebViewClient reads the cookies and either stores the player IDs and schedules
 * BackgroundService, or cancels the service and clears its preferences. JsInterface lets page
 * scripts save and read login credentials and start a Facebook login. That login runs through the
 * SDK's LoginButton and CallbackManager, and facebookCallback hands the token to
 * invokeJavascriptFbLogin, which passes it to a page function. isSigningIn, set by whichever
 * JavaScript entry point was called, picks the page function that receives the token.
 */
package org.syvanex.www.syvanex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;

import org.syvanex.www.syvanex.data.Preferences;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity {

    /**
     * Both the first page loaded and the URL whose cookies are read after the start page finishes.
     */
    private static final String URL = "https://m.matchday.example/indexA.asp";
    private static final String TAG = MainActivity.class.getName();

    private Preferences preferences;
    private AlarmManager alarmManager;
    private CookieManager cookieManager;
    /**
     * Created on the main thread in onCreate; JavaScript bridge methods run on a different thread
     * and post their UI work through it.
     */
    private Handler handler;
    /**
     * The single error dialog currently shown, kept so it can be dismissed before a new one is
     * built and when the activity stops.
     */
    private AlertDialog alertDialog;

    private LoginButton loginButton;
    private CallbackManager callbackManager;


    /**
     * <b>Web UI</b>
     * Used to know if the user is currently signing in
     * or logging in to an existing account, this is later
     * made use of by {@link FacebookCallback} and
     * {@link JsInterface#startFacebookLogin()}
     */
    private boolean isSigningIn;
    private WebView webView;
    /**
     * Written on the UI thread by onPageStarted and read on the JavaScript bridge thread by
     * getSavedPassword.
     */
    private volatile String pageUrl;

    /**
     * <b>Web UI</b>
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Records each load as it starts, so getSavedPassword checks the page that is loading
            // now.
            pageUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(MainActivity.TAG, "webViewClient.onPageFinished() :: URL: " + url);

            // A substring match, so the start page is recognised with any query string.
            if (url.contains("https://m.matchday.example/start.asp")) {
                /*
                 * When the user is logged in, store the player ids from the
                 * cookie and schedule the background service; when logged out,
                 * cancel and stop it and clear the related preferences.
                 */

                String cookieString = cookieManager.getCookie(URL);
                Log.d(TAG, "webViewClient.onPageFinished() :: Cookies read");

                if (cookieString != null && isLoggedIn(cookieString)) {
                    String[] playerIDs = cookieParsePlayerIDs(cookieString);

                    // Stored IDs are replaced only when the cookie yields at least one ID;
                    // otherwise the previous list stays.
                    if (playerIDs != null && playerIDs.length > 0) {
                        preferences.setPlayerIDs(playerIDs);
                    }

                    Log.d(TAG, "webViewClient.onPageFinished() :: Current time: "
                            + System.currentTimeMillis() + " | BkgServLrt time: "
                            + preferences.getBkgServLrt());

                    // Schedules only when the last recorded run is more than half an hour from now
                    // in either direction, e.g. the 0 written at logout always qualifies, while
                    // reloading the start page within 30 minutes of a run does not.
                    if (Math.abs(System.currentTimeMillis() - preferences.getBkgServLrt())
                            > Util.HALF_HOUR) {
                        Util.scheduleBkgServiceRun(alarmManager, MainActivity.this,
                                System.currentTimeMillis() + Util.HALF_HOUR);
                        // Recording the time here keeps later start-page loads in the next half
                        // hour from scheduling again.
                        preferences.setBkgServLrt(System.currentTimeMillis());
                    }
                } else {
                    // Logged out: the pending alarm and any running service are stopped, and the
                    // zero run time makes the next login schedule at once.
                    Util.cancelBkgServiceRun(alarmManager, MainActivity.this);
                    stopService(new Intent(MainActivity.this, BackgroundService.class));
                    preferences.setBkgServLrt(0L);
                    preferences.setPlayerIDs(new String[0]);
                }
            }
        }

        // Looks only at the first cookie starting with FSSession and skips its ten-character
        // prefix including the equals sign, e.g. "a=1; FSSession=abc" gives "abc" and true, while
        // a blank value gives false.
        private boolean isLoggedIn(String cookieText) {
            boolean ret = false;

            for (String cookie : cookieText.split(";")) {
                cookie = cookie.trim();
                if (cookie.startsWith("FSSession")) {
                    if (cookie.substring(10).trim().length() > 0) {
                        ret = true;
                    }

                    break;
                }
            }

            return ret;
        }

        // Finds the first cookie starting with players, URL-decodes it, drops the eight characters
        // of "players=" and splits the rest on commas with trimming, e.g. "players=12%2C%2034"
        // gives ["12", "34"]; null when there is no such cookie or its value is blank.
        private String[] cookieParsePlayerIDs(String cookieText) {
            String[] ret = null;

            for (String cookie : cookieText.split(";")) {
                cookie = cookie.trim();

                if (cookie.startsWith("players")) {
                    try {
                        // On an encoding error the raw cookie text is used as it is.
                        cookie = URLDecoder.decode(cookie, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    cookie = cookie.substring(8);
                    if (cookie.trim().length() > 0) {
                        ret = cookie.split(",");
                        for (int i = 0; i < ret.length; i++) {
                            ret[i] = ret[i].trim();
                        }
                    }

                    break;
                }
            }

            return ret;
        }
    };

    /**
     * This handles the callback from Facebook
     * SDK. (Both login and errors thereof)
     */
    private FacebookCallback<LoginResult> facebookCallback =
            new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.d(MainActivity.TAG, "facebookCallback.onSuccess() :: "
                    + loginResult);
            AccessToken accessToken = loginResult.getAccessToken();
            // Hands the new token to the page, which is told either to register or to log in
            // depending on isSigningIn.
            invokeJavascriptFbLogin(accessToken.getToken());
        }

        @Override
        public void onError(FacebookException e) {
            Log.d(MainActivity.TAG, "facebookCallback.onError() :: " + e);

            // Dismissing any earlier dialog keeps at most one error dialog on screen.
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }

            AlertDialog.Builder adBuilder = new AlertDialog.Builder(
                    MainActivity.this);
            adBuilder.setTitle(R.string.activityMain_facebookLoginErrorTitle);
            adBuilder.setMessage(e.getMessage());
            adBuilder.setCancelable(true);
            adBuilder.setNeutralButton(R.string.ok, null);
            alertDialog = adBuilder.create();
            alertDialog.show();
        }

        // A cancelled login only logs; the page is not told.
        @Override
        public void onCancel() {
            Log.d(MainActivity.TAG, "facebookCallback.onCancel()");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialised before setContentView inflates the LoginButton and before the
        // CallbackManager is created.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.activity_main);
        handler = new Handler();
        cookieManager = CookieManager.getInstance();
        preferences = SyvanexApplication.getInstance(this).getPreferences();
        alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);

        loginButton = findViewById(R.id.activityMain_loginButton);
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));

        // Callback registration
        loginButton.registerCallback(callbackManager, facebookCallback);

        webView = findViewById(R.id.activityMain_webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSaveFormData(true);
        // Page scripts reach these methods through the global object named jsinterface.
        webView.addJavascriptInterface(
                new JsInterface(preferences),
                "jsinterface");
        webView.setWebViewClient(webViewClient);
        // A WebChromeClient is needed for JavaScript dialogs and window requests from the page to
        // be handled.
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(URL);
    }

    /**
     * Dismisses the error dialog if it is still showing.
     */
    @Override
    public void onStop() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The SDK's login screen returns here; forwarding the result is what makes
        // facebookCallback fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and leaves the activity only when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs a page function through a javascript: URL, posted to the WebView's thread because
     * callers may be on other threads; isSigningIn chooses register or login.
     */
    private void invokeJavascriptFbLogin(final String accessToken) {
        Log.d(TAG, "invokeJavascriptFbLogin() :: " + isSigningIn);

        if (isSigningIn) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:"
                            + "facebookRegisterAndroid('"
                            + accessToken + "')");
                }
            });
        } else {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:"
                            + "facebookLoginAndroid('" + accessToken + "')");
                }
            });
        }
    }

    /**
     * Class to manage communication between Javascript and
     * Java Android layers
     */
    public class JsInterface {
        private final String TAG = JsInterface.class.getName();
        /**
         * The same Preferences instance the activity uses, passed in from onCreate.
         */
        private Preferences preferences;

        public JsInterface(Preferences preferences) {
            this.preferences = preferences;
        }

        @JavascriptInterface
        public void saveLoginCredentials(String username, String password) {
            Log.v(TAG, "saveLoginCredentials() :: " + username);
            // Both values are stored together; removeLoginCredentials clears them by passing
            // nulls.
            this.preferences.setLoginCredentials(username, password);
        }

        /**
         * Clears the saved login credentials.
         */
        @JavascriptInterface
        public void removeLoginCredentials() {
            Log.v(TAG, "removeLoginCredentials()");
            this.preferences.setLoginCredentials(null, null);
        }

        @JavascriptInterface
        public String getSavedUsername() {
            Log.v(TAG, "getSavedUsername()");
            return this.preferences.getLoginUsername();
        }

        @JavascriptInterface
        public String getSavedPassword() {
            Log.v(TAG, "getSavedPassword()");
            // The password is returned only while the page being loaded is on the site's own
            // address prefix; before any page has started it is null.
            if (pageUrl == null || !pageUrl.startsWith("https://m.matchday.example/")) {
                return null;
            }
            return this.preferences.getLoginPassword();
        }

        /**
         * Does all the setting and handing off
         * to the Facebook SDK to sign in a user.
         * This is called by JavaScript layer
         * when user taps on a login button
         * (Login via Facebook)
         */
        @JavascriptInterface
        public void startFacebookLogin() {
            // Bridge calls arrive off the main thread, so the flag and the button are handled
            // through the main-thread handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Marks this as a login, so the token is passed to the login function rather
                    // than the register function.
                    isSigningIn = false;

                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    // An existing token is reused directly; without one, clicking the LoginButton
                    // starts the SDK login, whose result arrives in facebookCallback.
                    if (accessToken == null) {
                        loginButton.performClick();
                    } else {
                        invokeJavascriptFbLogin(accessToken.getToken());
                    }
                }
            });
        }

        /**
         * Same as {@link JsInterface#startFacebookLogin()}
         */
        @JavascriptInterface
        public void startFacebookSignIn() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Marks this as a sign-up, so the token later goes to the page's register
                    // function; the rest matches startFacebookLogin.
                    isSigningIn = true;

                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    if (accessToken == null) {
                        loginButton.performClick();
                    } else {
                        invokeJavascriptFbLogin(accessToken.getToken());
                    }
                }
            });
        }
    }
}
