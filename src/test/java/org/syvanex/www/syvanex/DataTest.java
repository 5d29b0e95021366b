/*
 * Robolectric unit tests for how NotificationStruct reads its XML fields and dates, and how
 * Preferences stores and clears its values. parse wraps the given elements in a notifications
 * document, parses it with the JDK's DOM parser and builds a NotificationStruct from the first
 * notification node. at gives the expected epoch milliseconds in the default time zone, which is
 * also the zone of the formats and Calendar that parse passes in.
 */
package org.syvanex.www.syvanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.syvanex.www.syvanex.data.NotificationStruct;
import org.syvanex.www.syvanex.data.Preferences;
import org.w3c.dom.Node;

/** The rules under jobs 8 and 10: NotificationStruct's dates, Preferences. */
@RunWith(AppTestRunner.class)
public class DataTest {

    private static NotificationStruct parse(String fields) throws Exception {
        String xml = "<notifications><notification>" + fields + "</notification></notifications>";
        Node node = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagName("notification").item(0);
        // The last argument becomes the struct's playerID, as the first test checks.
        return new NotificationStruct(node, new SimpleDateFormat("dd/MM/yyyy"), Calendar.getInstance(), "11");
    }

    private static long at(int year, int month, int day, int hour, int minute, int second) {
        // GregorianCalendar counts months from zero, so month - 1 lets callers write 3 for March:
        // at(2026, 3, 5, 7, 5, 0) is 5 March 2026, 07:05:00, local time.
        return new GregorianCalendar(year, month - 1, day, hour, minute, second).getTimeInMillis();
    }

    @Test
    public void notificationReadsItsFieldsAndDatesWithTimes() throws Exception {
        NotificationStruct ns = parse("<id>9</id><type>3</type><title>T</title><desc>D</desc>"
                + "<no_time_check>1</no_time_check><unread>0</unread>"
                + "<date>05/03/2026</date><time>7:5</time>"
                + "<current_date>28/02/2026</current_date><current_time>23:59:30</current_time>");

        assertEquals(9L, ns.id);
        assertEquals(3, ns.type);
        assertEquals("T", ns.title);
        assertEquals("D", ns.desc);
        assertEquals(1, ns.no_time_check);
        assertEquals(0, ns.unread);
        assertEquals("11", ns.playerID);
        // The date and the time "7:5" combine into 07:05:00, so one-digit hours and minutes are
        // read.
        assertEquals(at(2026, 3, 5, 7, 5, 0), ns.date);
        // current_date and current_time combine the same way, here with seconds: 28 February,
        // 23:59:30.
        assertEquals(at(2026, 2, 28, 23, 59, 30), ns.currentDate);
        // Without a time element the date stays at local midnight.
        assertEquals(at(2026, 3, 5, 0, 0, 0), parse("<date>05/03/2026</date>").date);
    }

    @Test
    public void preferencesKeepPlayersCredentialsAndClear() {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        // Unset values read as an empty array and 0, not as null.
        assertEquals(0, preferences.getPlayerIDs().length);
        assertEquals(0L, preferences.getBkgServLrt());

        preferences.setPlayerIDs(new String[] {"11", "22"});
        assertArrayEquals(new String[] {"11", "22"}, preferences.getPlayerIDs());
        preferences.setLoginCredentials("ana", "pw");
        // A null password clears both stored values, the username included, as the two assertNull
        // checks show.
        preferences.setLoginCredentials("bea", null);
        assertNull(preferences.getLoginUsername());
        assertNull(preferences.getLoginPassword());

        preferences.setLoginCredentials("ana", "pw");
        preferences.setBkgServLrt(42L);
        // One clear resets player ids, the last-run time and the credentials together.
        preferences.clear();
        assertEquals(0, preferences.getPlayerIDs().length);
        assertEquals(0L, preferences.getBkgServLrt());
        assertNull(preferences.getLoginUsername());
    }
}
