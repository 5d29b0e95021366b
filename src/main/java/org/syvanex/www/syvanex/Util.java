/*
 * Static helpers shared by MainActivity and BackgroundService: the half-hour interval, two
 * blocking HTTP calls to the notification API and alarm handling for the service.
 * downloadNotifications fetches one player's XML list and turns each notification element into a
 * NotificationStruct. markNotificationAsRead sends a read acknowledgement built from such an
 * entry's fields. scheduleBkgServiceRun and cancelBkgServiceRun build equal PendingIntents, so a
 * cancel matches the alarm a schedule set. Both HTTP methods block and are called from background
 * threads.
 */
package org.syvanex.www.syvanex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.syvanex.www.syvanex.data.NotificationStruct;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Conatins utility methods for code reuse throughout the application.
 */
public final class Util {

    private static final String TAG = Util.class.getName();
    /**
     * 30 × 60 × 1000 = 1,800,000 milliseconds, used both as the polling interval and as the
     * notification time window.
     */
    public static final long HALF_HOUR = 30L * 60 * 1000;

    private Util() {}

    /**
     * @return true on success, false on failure
     */
    public static boolean markNotificationAsRead(final NotificationStruct ns,
            final SimpleDateFormat sdfDate, final SimpleDateFormat sdfTime) {
        Log.d(TAG, "markNotificationAsRead()");

        boolean ret = false;

        try {
            HttpParams httpParams = new BasicHttpParams();
            // Three seconds to connect and five seconds of read inactivity before the request
            // fails with an IOException.
            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);

            StringBuilder urlStringBuilder = new StringBuilder(200);
            urlStringBuilder.append("https://m.matchday.example/notification_api.asp?action=1&jog_id=");
            urlStringBuilder.append(ns.playerID);
            urlStringBuilder.append("&id=");
            urlStringBuilder.append(ns.id);
            // Date and time in the request both come from the same millisecond value, formatted
            // with the caller's two patterns.
            Date date = new Date(ns.date);
            urlStringBuilder.append("&date=");
            urlStringBuilder.append(sdfDate.format(date));
            urlStringBuilder.append("&time=");
            urlStringBuilder.append(sdfTime.format(date));
            urlStringBuilder.append("&type=");
            urlStringBuilder.append(ns.type);
            String url = urlStringBuilder.toString();

            Log.d(TAG, "markNotificationAsRead() :: URL is " + url);

            HttpClient client = new DefaultHttpClient(httpParams);
            HttpGet get = new HttpGet(url);
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // The body is read fully before the connection manager is shut down; the finally
                // block releases it even when reading fails.
                entity.writeTo(baos);
            } finally {
                client.getConnectionManager().shutdown();
            }
            // The body is only logged; success is decided by the status code alone.
            String respString = new String(baos.toByteArray());

            Log.d(TAG, "markNotificationAsRead() :: Response = " + respString);
            int status = response.getStatusLine().getStatusCode();
            // Any 2xx status counts as read, e.g. 204 gives true and 404 gives false.
            ret = status >= 200 && status < 300;
        } catch (IOException e) {
            // Only IOException is caught here, and it leaves the result false.
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Unlike markNotificationAsRead, errors propagate to the caller, which logs them and moves on
     * to the next player.
     */
    public static NotificationStruct[] downloadNotifications(final String playerID,
            final SimpleDateFormat simpleDateFormat, final Calendar calObj)
            throws IOException, SAXException, ParserConfigurationException, ParseException {
        Log.d(TAG, "downloadNotifications()");

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);
        HttpClient client = new DefaultHttpClient(httpParams);
        HttpGet get = new HttpGet("https://m.matchday.example/notification_api.asp?jog_id="
                + playerID);
        HttpResponse response = client.execute(get);
        HttpEntity entity = response.getEntity();

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Do not expand entity references from the downloaded document
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc;
        try {
            // The stream is parsed before shutdown because shutting down closes the connection the
            // stream reads from.
            doc = db.parse(entity.getContent());
        } finally {
            client.getConnectionManager().shutdown();
        }
        NodeList nl = doc.getElementsByTagName("notification");
        // A response with no notification elements gives an empty array, never null.
        NotificationStruct[] ret = new NotificationStruct[nl.getLength()];

        if (nl.getLength() > 0) {
            for (int i = 0; i < nl.getLength(); i ++) {
                // Each entry is built with the shared date format and Calendar and tagged with the
                // player ID it was fetched for.
                ret[i] = new NotificationStruct(nl.item(i), simpleDateFormat, calObj, playerID);
            }
        }

        return ret;
    }

    public static void scheduleBkgServiceRun(final AlarmManager alarmManager,
            final Context context, final long runAtTime) {
        Intent intent = new Intent(context, BackgroundService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                intent, 0);
        // RTC_WAKEUP fires at a wall-clock time and wakes the device; setting it again with an
        // equal PendingIntent replaces the earlier alarm.
        alarmManager.set(AlarmManager.RTC_WAKEUP, runAtTime, pendingIntent);
    }

    public static void cancelBkgServiceRun(final AlarmManager alarmManager,
            final Context context) {
        Intent intent = new Intent(context, BackgroundService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                intent, 0);
        // The intent and request code match those in scheduleBkgServiceRun, so this cancels the
        // alarm that method set.
        alarmManager.cancel(pendingIntent);
    }
}
