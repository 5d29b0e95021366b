package org.syvanex.www.syvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

import matchday.NotificationApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.syvanex.www.syvanex.data.NotificationStruct;
import org.syvanex.www.syvanex.data.Preferences;

/** Jobs 8 and 9 against the notification API's replacement on this machine. */
@RunWith(AppTestRunner.class)
public class NotificationsTest {

    private static final long MINUTE = 60 * 1000L;

    private NotificationApi api;
    private Application app;

    @Before
    public void startApi() throws Exception {
        api = new NotificationApi();
        // The server's key comes from the same file the JVM uses as trust store, so the app's
        // HTTPS client accepts the server's certificate.
        api.start(new InetSocketAddress("127.0.0.1", 443),
                System.getProperty("javax.net.ssl.trustStore"),
                System.getProperty("javax.net.ssl.trustStorePassword"));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopApi() {
        // api is null here when markAsReadIsTrueOnceTheServerAnswered has already stopped it.
        if (api != null) {
            api.stop();
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Fails the test if the condition never became true within the tries.
        assertTrue(done.getAsBoolean());
    }

    /** Starts the service as its alarm does and waits until it stopped itself. */
    private void runFromAlarm() throws InterruptedException {
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        // The alarm is never fired; its saved Intent is read back and replayed through
        // buildService.
        Util.scheduleBkgServiceRun(alarmManager, app, System.currentTimeMillis());
        Intent intent = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
        ServiceController<BackgroundService> service =
                Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void serviceShowsDueNotificationsAndMarksThemRead() throws Exception {
        long now = System.currentTimeMillis();
        // The arguments are player, id, type, title, desc, no_time_check, unread and due date. The
        // test expects 101 and 102 (player 11) to be shown and marked read, and 201 and 202
        // (player 22) not to be.
        api.add("11", 101, 1, "Kick-off moved", "Now at 18:00", 1, 0, new Date(now + 300 * MINUTE));
        api.add("11", 102, 2, "Match soon", "Starts in 10 minutes", 0, 1, new Date(now + 10 * MINUTE));
        api.add("22", 201, 3, "Later match", "In three hours", 0, 1, new Date(now + 180 * MINUTE));
        api.add("22", 202, 4, "Unread, later", "In three hours", 1, 1, new Date(now + 180 * MINUTE));
        Preferences preferences = SyvanexApplication.getInstance(app).getPreferences();
        // The middle id is not digits, so the server answers it with 400; the run must still go on
        // to player 22.
        preferences.setPlayerIDs(new String[] {"11", "not-a-player", "22"});

        runFromAlarm();

        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // Exactly two notifications are shown. They are looked up as 1 and 2, the types of the two
        // notifications expected to show.
        assertEquals(2, shadowOf(notificationManager).size());
        Notification kickOff = shadowOf(notificationManager).getNotification(1);
        assertEquals("Kick-off moved", kickOff.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Now at 18:00", kickOff.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(kickOff.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Match soon", shadowOf(notificationManager).getNotification(2)
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // The service schedules its next run HALF_HOUR after the run time it stored, allowing a
        // second.
        assertEquals(preferences.getBkgServLrt() + Util.HALF_HOUR, alarm.getTriggerAtMs(), 1000);
        assertTrue(preferences.getBkgServLrt() >= now);

        // Marking read is waited for, not asserted at once, because it can complete after the
        // service has stopped itself.
        waitFor(() -> api.isRead("11", 101) && api.isRead("11", 102));
        assertFalse(api.isRead("22", 201) || api.isRead("22", 202));
        // After the shown notifications are cleared, a second run shows none. The server no longer
        // lists read ones, and 201 and 202 again are not shown.
        notificationManager.cancelAll();
        runFromAlarm();
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void markAsReadIsTrueOnceTheServerAnswered() throws Exception {
        api.add("33", 7, 5, "Result", "2-1", 1, 0, new Date());
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
        // Downloads player 33's list and takes its only notification.
        NotificationStruct ns = Util.downloadNotifications("33", sdfDate, Calendar.getInstance())[0];

        // The mark-read request carries the notification's date as dd/MM/yyyy and HHmm. The server
        // compares these against its own stored date, so both sides must use the same formats.
        assertTrue(Util.markNotificationAsRead(ns, sdfDate, new SimpleDateFormat("HHmm")));
        assertTrue(api.isRead("33", 7));
        api.stop();
        api = null;
        // With the server stopped, the call returns false rather than throwing.
        assertFalse(Util.markNotificationAsRead(ns, sdfDate, new SimpleDateFormat("HHmm")));
    }
}
