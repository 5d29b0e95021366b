/*
 * Builds one notification record from the child elements of a DOM node, matching each child by
 * element name and storing its text content. Numeric children are parsed as soon as they are seen.
 * Date and time text is only collected during the loop and converted afterwards into epoch
 * milliseconds, using the caller's SimpleDateFormat and Calendar. The same Calendar serves both
 * the notification date and the current date, and it is left holding whichever was converted last.
 */
package org.syvanex.www.syvanex.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NotificationStruct {

    public long id; // notification ID
    public String playerID; // player ID
    public String title; // notification title
    public String desc; // notification description
    public int type; // notification type
    public int no_time_check; // no time check flag
    public int unread; // unread
    public long date; // notification date
    /**
     * Both date fields keep the value 0 when their date text is missing or empty.
     */
    public long currentDate; // current date reported with the notification

    //build notification
    public NotificationStruct(Node nodeNotification, SimpleDateFormat dateFormat, Calendar cal, String playerID) throws ParseException {
        this.playerID = playerID;

        // parse notification data
        String dateTxt = null;
        // The text is buffered until the loop ends so that the "date" and "time" children may
        // appear in any order.
        String timeTxt = null;
        String currentDateTxt = null;
        String currentTimeTxt = null;

        NodeList list = nodeNotification.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);

            if ("type".equals(node.getNodeName())) {
                // A NumberFormatException from non-numeric text is not caught here and reaches the
                // caller. Fields whose child element is absent keep the default 0 or null.
                type = Integer.parseInt(node.getTextContent());
            } else if ("no_time_check".equals(node.getNodeName())) {
                no_time_check = Integer.parseInt(node.getTextContent());
            } else if ("unread".equals(node.getNodeName())) {
                unread = Integer.parseInt(node.getTextContent());
            } else if ("id".equals(node.getNodeName())) {
                id = Long.parseLong(node.getTextContent());
            } else if ("title".equals(node.getNodeName())) {
                title = node.getTextContent();
            } else if ("desc".equals(node.getNodeName())) {
                desc = node.getTextContent();
            } else if ("date".equals(node.getNodeName())) {
                dateTxt = node.getTextContent();
            } else if ("time".equals(node.getNodeName())) {
                timeTxt = node.getTextContent();
            } else if ("current_date".equals(node.getNodeName())) {
                currentDateTxt = node.getTextContent();
            } else if ("current_time".equals(node.getNodeName())) {
                currentTimeTxt = node.getTextContent();
            }
        }

        // set date
        if (dateTxt != null && dateTxt.length() > 0) {
            // The date part is parsed with the caller's pattern, and a ParseException propagates.
            // The time tokens then overwrite the time-of-day fields of the parsed day.
            cal.setTime(dateFormat.parse(dateTxt));
            if (timeTxt != null && timeTxt.length() > 0) {
                // For example, "14:05" sets the hour to 14 and the minute to 5, while the seconds
                // stay as parsed from the date. Any tokens after the third are ignored.
                String[] hourTokens = timeTxt.split(":");
                for (int k1 = 0; k1 < hourTokens.length; k1++) {
                    if (k1 == 0)
                        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourTokens[k1]));
                    else if (k1 == 1)
                        cal.set(Calendar.MINUTE, Integer.parseInt(hourTokens[k1]));
                    else if (k1 == 2)
                        cal.set(Calendar.SECOND, Integer.parseInt(hourTokens[k1]));
                }
            }
            date = cal.getTimeInMillis();
        }

        // set current date
        if (currentDateTxt != null && currentDateTxt.length() > 0) {
            // This repeats the date conversion for the current date, reusing cal after setTime
            // replaces its instant.
            cal.setTime(dateFormat.parse(currentDateTxt));
            if (currentTimeTxt != null && currentTimeTxt.length() > 0) {
                String[] hourTokens = currentTimeTxt.split(":");
                for (int k1 = 0; k1 < hourTokens.length; k1++) {
                    if (k1 == 0)
                        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourTokens[k1]));
                    else if (k1 == 1)
                        cal.set(Calendar.MINUTE, Integer.parseInt(hourTokens[k1]));
                    else if (k1 == 2)
                        cal.set(Calendar.SECOND, Integer.parseInt(hourTokens[k1]));
                }
            }
            currentDate = cal.getTimeInMillis();
        }
    }

    @Override
    public String toString() {
        // Dates, type and flags are left out of this short form.
        return id + " | " + title + " | " + desc;
    }

}
