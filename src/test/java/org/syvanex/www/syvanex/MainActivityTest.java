/*
 * Robolectric tests of MainActivity. They cover the first page load, the reaction to the start
 * page's cookies (storing player ids and scheduling or cancelling BackgroundService), the
 * JavaScript bridge's stored login, and Facebook login through the stub login activity. They also
 * cover the error alert and the back key. startApp runs before each test: it clears any Facebook
 * token, builds the activity through setup and picks up the WebView and the shared Preferences.
 * The helpers call WebViewClient callbacks directly instead of loading pages, so each test chooses
 * the cookies and URL the activity sees.
 */
package org.syvanex.www.syvanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.widget.LoginButton;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.syvanex.www.syvanex.data.Preferences;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    /**
     * Cookies are set for this origin, and the expected URLs are built from it.
     */
    private static final String SITE = "https://m.matchday.example";
    private static final String START_PAGE = SITE + "/start.asp?lang=en";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private Preferences preferences;

    @Before
    public void startApp() {
        // The stub keeps the current token in a static field, so a successful login in one test
        // would otherwise carry over into the next.
        AccessToken.setCurrentAccessToken(null);
        // setup runs create, start and resume, so the first URL is already loaded when a test
        // begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.activityMain_webView);
        preferences = SyvanexApplication.getInstance(activity).getPreferences();
    }

    private MainActivity.JsInterface page() {
        // The name must match the one MainActivity registers on the WebView; with any other name
        // the shadow returns null.
        return (MainActivity.JsInterface) shadowOf(webView).getJavascriptInterface("jsinterface");
    }

    /**
     * Cookies go into the process-wide CookieManager and stay across calls, so calling this with
     * no arguments replays the earlier cookies.
     */
    private void finishStartPage(String... cookies) {
        for (String cookie : cookies) {
            CookieManager.getInstance().setCookie(SITE, cookie);
        }
        shadowOf(webView).getWebViewClient().onPageFinished(webView, START_PAGE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void startLoadsTheSiteWithTheBridge() {
        assertNotNull(preferences);
        assertNotNull((LoginButton) activity.findViewById(R.id.activityMain_loginButton));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(page());
        assertEquals(SITE + "/indexA.asp", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void loggedInPageStoresPlayersAndSchedulesTheService() throws Exception {
        long before = System.currentTimeMillis();
        // The players cookie is URL-encoded "11, 22 ", and the test expects it to be decoded,
        // split at the comma and trimmed to 11 and 22.
        finishStartPage("FSSession=abc123", "players=" + URLEncoder.encode("11, 22 ", "utf-8"));
        long ran = preferences.getBkgServLrt();

        assertArrayEquals(new String[] {"11", "22"}, preferences.getPlayerIDs());
        // The run time is stored as the current time during onPageFinished, so it must lie between
        // before and the assert.
        assertTrue(ran >= before && ran <= System.currentTimeMillis());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm is expected HALF_HOUR after that stored run time, allowing 50 ms.
        assertEquals(ran + Util.HALF_HOUR, alarm.getTriggerAtMs(), 50);
        assertEquals(BackgroundService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // getNextScheduledAlarm above removed the first alarm from the shadow's list, so a null
        // peek here shows that a second finish with a run time already stored schedules nothing
        // new and keeps that time.
        finishStartPage();
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(ran, preferences.getBkgServLrt());
    }

    @Test
    public void loggedOutPageCancelsAndStopsTheService() {
        finishStartPage("FSSession=abc123", "players=11");
        // An empty FSSession cookie counts as logged out: the alarm is cancelled, the service
        // stopped, and the run time and player ids are reset.
        finishStartPage("FSSession=");

        assertNull(alarms().peekNextScheduledAlarm());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(BackgroundService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(0L, preferences.getBkgServLrt());
        assertEquals(0, preferences.getPlayerIDs().length);

        finishStartPage("FSSession=abc123", "players=11");
        // With no FSSession cookie at all, the page also counts as logged out.
        CookieManager.getInstance().removeAllCookies(null);
        finishStartPage();
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(0, preferences.getPlayerIDs().length);
    }

    @Test
    public void savedLoginIsKeptUntilRemoved() {
        page().saveLoginCredentials("ana", "s3cret");
        // Destroying the activity and building a new one shows that the credentials live in
        // Preferences, not in activity state.
        controller.pause().stop().destroy();
        startApp();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The page gets the stored credentials only after onPageStarted for a URL on SITE.
        client.onPageStarted(webView, SITE + "/indexA.asp", null);

        assertEquals("ana", page().getSavedUsername());
        assertEquals("s3cret", page().getSavedPassword());
        // On another host, getSavedPassword returns null.
        client.onPageStarted(webView, "https://www.example.com/", null);
        assertNull(page().getSavedPassword());
        // The test goes back to SITE first, so the null reads after removal come from the cleared
        // storage, not from the host check.
        client.onPageStarted(webView, SITE + "/indexA.asp", null);
        page().removeLoginCredentials();
        assertNull(page().getSavedUsername());
        assertNull(page().getSavedPassword());
    }

    /** Plays the login's part: answers the activity that the LoginButton started. */
    private void answerLogin(int resultCode, Intent data) {
        // Running the main looper first lets work posted by the bridge call start the login
        // activity before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        // Reads the started FacebookActivity intent without running it. receiveResult then sends
        // the chosen code and extras to the activity's onActivityResult with that intent's request
        // code.
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        shadow.receiveResult(login.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void facebookLoginAndSignUpReachThePage() {
        page().startFacebookLogin();
        // A cancelled login loads nothing new, so the WebView stays on indexA.asp.
        answerLogin(Activity.RESULT_CANCELED, null);
        assertEquals(SITE + "/indexA.asp", shadowOf(webView).getLastLoadedUrl());

        page().startFacebookLogin();
        answerLogin(Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_TOKEN, "tok1"));
        // A token in a successful result reaches the page as the argument of facebookLoginAndroid.
        assertEquals("javascript:facebookLoginAndroid('tok1')", shadowOf(webView).getLastLoadedUrl());

        // The previous login left a current token, so sign-up starts no login activity and passes
        // that same token to facebookRegisterAndroid.
        page().startFacebookSignIn();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("javascript:facebookRegisterAndroid('tok1')", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void facebookErrorShowsOneAlertUntilStop() {
        page().startFacebookLogin();
        answerLogin(Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_ERROR, "first"));
        // The first alert is kept to check that it is gone once the second error arrives, so only
        // one alert shows at a time.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        page().startFacebookLogin();
        answerLogin(Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_ERROR, "no network"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();

        assertFalse(first.isShowing());
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.activityMain_facebookLoginErrorTitle),
                shadowOf(alert).getTitle().toString());
        assertEquals("no network", shadowOf(alert).getMessage().toString());
        // Stopping the activity dismisses the alert still on screen.
        controller.pause().stop();
        assertFalse(alert.isShowing());
    }

    @Test
    public void backGoesBackInTheWebViewThenCloses() {
        // Two history entries make canGoBack true for exactly one step.
        shadowOf(webView).pushEntryToHistory(SITE + "/indexA.asp");
        shadowOf(webView).pushEntryToHistory(START_PAGE);
        // With history, back goes back one page in the WebView instead of finishing.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // After the one goBack, no history is left, so back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
