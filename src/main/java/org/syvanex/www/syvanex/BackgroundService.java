/*
 * Runs one notification poll each time the service is started, then reschedules itself half an
 * hour ahead. onStartCommand replaces the pending alarm, records the run time in preferences and
 * starts a DownloadNotifsAsyncTask unless one is still running. The task decodes a scaled large
 * icon and downloads notifications for every stored player ID off the main thread. In
 * onPostExecute it posts a tray notification for each entry that passes the unread or time check,
 * then stops the service. Each shown notification is marked as read on the server in a separate
 * background task.
 */
package org.syvanex.www.syvanex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;

import org.syvanex.www.syvanex.data.NotificationStruct;
import org.syvanex.www.syvanex.data.Preferences;
import org.xml.sax.SAXException;

/**
 * Polls for new notifications once every 30 minutes
 * and shows a System Tray notification if critariea is met.
 */
public class BackgroundService extends Service {
    private static final String TAG = BackgroundService.class.getName();

    private Preferences preferences;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;
    /** Reference to AsyncTask */
    private DownloadNotifsAsyncTask dnAsyncTask;

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate()");

        preferences = SyvanexApplication.getInstance(this).getPreferences();
        alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand() :: " + startId + ", " + flags + ", " + intent);

        // Cancelling first leaves only the new half-hour alarm pending, whatever started this run.
        Util.cancelBkgServiceRun(alarmManager, this);

        long waitUntil = System.currentTimeMillis() + Util.HALF_HOUR;
        Util.scheduleBkgServiceRun(alarmManager, this, waitUntil);
        // MainActivity compares this timestamp with the current time to decide whether it must
        // schedule a run itself.
        preferences.setBkgServLrt(System.currentTimeMillis());

        // Only one download task runs at a time; a start that arrives while one is pending or
        // running only reschedules the alarm.
        if (dnAsyncTask == null || dnAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            dnAsyncTask = new DownloadNotifsAsyncTask();
            dnAsyncTask.execute();
        } else {
            Log.d(TAG, "onStartCommand() :: Notification fetching AsyncTask is "
                    + "already running, its status is " + dnAsyncTask.getStatus());
        }

        // If the process is killed the system does not recreate the service; the alarm set above
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");

        if (dnAsyncTask != null && dnAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            // Cancelling stops the player loop at its next check and keeps onPostExecute from
            // running, so no notifications are posted after the service is gone.
            dnAsyncTask.cancel(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started through intents from the alarm, never bound.
        throw new UnsupportedOperationException("Not implemented.");
    }

    private class DownloadNotifsAsyncTask
    extends AsyncTask<Void, Void, ArrayList<NotificationStruct>> {

        private final String TAG = DownloadNotifsAsyncTask.class.getName();
        /**
         * Written by doInBackground on the worker thread and read by showNotificationHelper on the
         * main thread.
         */
        private volatile Bitmap largeNotificationIcon;
        /**
         * Used both to parse the downloaded dates and to format the date in the mark-as-read
         * request.
         */
        private final SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
        private final SimpleDateFormat sdfTime = new SimpleDateFormat("HHmm");

        @Override
        protected ArrayList<NotificationStruct> doInBackground(Void... params) {
            Resources res = getResources();
            int h = res.getDimensionPixelSize(
                    android.R.dimen.notification_large_icon_height);
            int w = res.getDimensionPixelSize(
                    android.R.dimen.notification_large_icon_width);
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Calculate inSampleSize
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, R.drawable.notification_large_icon,
                    options);
            // Ratio of the resource size to the system's large-icon size, e.g. a 512x512 drawable
            // with a 128x128 target gives min(4, 4) = 4 and decodes a 128x128 bitmap; a ratio of 0
            // or 1 keeps full size.
            int sampleSize = Math.min(options.outWidth / w, options.outHeight / h);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // RGB_565 uses two bytes per pixel and drops alpha, halving the memory of the default
            // format.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = sampleSize;
            largeNotificationIcon = BitmapFactory.decodeResource(res,
                    R.drawable.notification_large_icon, options);

            ArrayList<NotificationStruct> ret = new ArrayList<NotificationStruct>(10);
            Calendar calObj = Calendar.getInstance();
            String[] pids = preferences.getPlayerIDs();

            NotificationStruct[] notifs;
            // Cancellation is checked between players, so a cancelled task stops before the next
            // download.
            for (int counter = 0; (! isCancelled()) && counter < pids.length; counter ++) {
                try {
                    // A failure for one player is only logged by the catches below, and the loop
                    // continues so the other players' notifications are still collected.
                    notifs = Util.downloadNotifications(pids[counter], sdfDate, calObj);

                    for (NotificationStruct ns : notifs) {
                        ret.add(ns);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            return ret;
        }

        @Override
        protected void onPostExecute(ArrayList<NotificationStruct> result) {
            Log.d(TAG, "onPostExecute() :: result size is " + result.size());

            for (NotificationStruct ns : result) {
                Log.d(TAG, "onPostExecute() :: Notification: " + ns);

                // Entries with no_time_check set and unread zero are shown whatever their date;
                // all others only when their date is less than half an hour after currentDate,
                // e.g. currentDate 10:00 shows a 10:20 entry but not a 10:40 one.
                if (ns.no_time_check == 1 && ns.unread == 0) {
                    showNotificationHelper(ns);
                } else if (ns.currentDate + Util.HALF_HOUR > ns.date) {
                    showNotificationHelper(ns);
                }
            }

            // Stops the service once this poll is done; the next run comes from the alarm set in
            // onStartCommand.
            stopSelf();
        }

        private void showNotificationHelper(final NotificationStruct ns) {
            Log.d(TAG, "showNotificationHelper() :: " + ns);

            Intent resultIntent = new Intent(BackgroundService.this, MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(BackgroundService.this);
            // Opening the notification starts MainActivity with its declared parent stack, so Back
            // behaves as if it were opened from the app.
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(BackgroundService.this);
            mBuilder.setSmallIcon(R.drawable.notif_icon);
            mBuilder.setContentTitle(ns.title);
            mBuilder.setContentText(ns.desc);
            mBuilder.setDefaults(Notification.DEFAULT_SOUND
                    | Notification.DEFAULT_LIGHTS);
            mBuilder.setAutoCancel(true);
            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setLargeIcon(largeNotificationIcon);
            // The notification id is the entry's type, so a later notification of the same type
            // replaces the earlier one in the tray.
            notificationManager.notify(ns.type, mBuilder.build());
            // The mark-as-read request blocks on the network, so it runs on a background thread;
            // its result is ignored.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    Util.markNotificationAsRead(ns, sdfDate, sdfTime);
                }
            });
        }
    }
}
