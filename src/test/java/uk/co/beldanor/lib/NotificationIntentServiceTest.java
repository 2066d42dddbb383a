/*
 * Push handling is tested end to end by sending the broadcast GCM would send and running
 * NotificationIntentService by hand. The push helper then returns the intent behind the posted
 * notification, and the tests check that intent, the message_history row and the log lines. The
 * booking tests first sign in and pass the first screen. They then store a local booking whose
 * reference the push names, so the push can mark that booking complete or cancelled.
 */
package uk.co.beldanor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import uk.co.beldanor.lib.activities.MessageActivity;
import uk.co.beldanor.lib.activities.ReceiptActivity;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.db.entities.Booking;

/** Push messages: GCM's broadcast reaches NotificationIntentService, which stores and shows them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class NotificationIntentServiceTest {

    @Test
    public void completePushMarksTheBookingAndItsNotificationOpensTheReceipt() throws Exception {
        AppRunner.signIn("07700900111", "Ann", "ann@example.com");
        // Moves past the first screen so that a signed-in user is in place before any booking is
        // stored.
        AppRunner.next(AppRunner.launch());
        long bookingId = storeBooking("R901");

        // Type "3" carries a fare and a card; the assertions below expect it to mark booking R901
        // complete and to open ReceiptActivity.
        Intent tap = push("additional_info", "{\"id\":\"3\",\"title\":\"Journey complete\",\"body\":\"Thank you\","
                + "\"car\":\"Toyota Prius\",\"number_plate_label\":\"ab12cde\",\"amount\":\"12.5\","
                + "\"card_id\":\"visa\",\"booking_reference\":\"R901\"}");

        // Reads the booking back by the _id that storeBooking returned, so it is the same row that
        // the push's booking_reference matched.
        assertTrue(AmberDataHelper.getBookingFromDataBase(bookingId).isComplete);
        assertEquals(ReceiptActivity.class.getName(), tap.getComponent().getClassName());
        // The -1 default finds no row, so a missing MESSAGE_ID extra fails inside message() rather
        // than passing silently.
        Cursor c = message(tap.getLongExtra(ReceiptActivity.MESSAGE_ID, -1));
        assertEquals("R901", c.getString(c.getColumnIndex("booking_reference")));
        assertEquals("12.5", c.getString(c.getColumnIndex("amount")));
        // A stored push starts unread (is_read 0).
        assertEquals(0, c.getInt(c.getColumnIndex("is_read")));
        c.close();
        // Each check looks for a log line starting with the given text under the tag, so the text
        // after the prefix may vary.
        assertTrue(logged("GCMIntentService", "Received message: "));
        assertTrue(logged("AmberDataHelper", "Inserted Booking: "));
        assertTrue(logged("AmberDataHelper", "Inserted NotificationMessage: "));
    }

    @Test
    public void cancelPushAndLegacyPushesOpenTheMessage() throws Exception {
        AppRunner.signIn("07700900112", "Bob", "bob@example.com");
        AppRunner.next(AppRunner.launch());
        long bookingId = storeBooking("R902");

        // Type "4" with a booking reference is expected to cancel booking R902 and still open the
        // plain message screen.
        Intent tap = push("additional_info", "{\"id\":\"4\",\"title\":\"Cancelled\",\"body\":\"Your booking was cancelled\","
                + "\"booking_reference\":\"R902\"}");
        assertTrue(AmberDataHelper.getBookingFromDataBase(bookingId).isCanceled);
        assertEquals(MessageActivity.class.getName(), tap.getComponent().getClassName());

        // The old format: flat extras, no additional_info.
        tap = push("message", "Your driver is outside");
        assertEquals(MessageActivity.class.getName(), tap.getComponent().getClassName());
        Cursor c = message(tap.getLongExtra(MessageActivity.MESSAGE_ID, -1));
        assertEquals("Your driver is outside", c.getString(c.getColumnIndex("message")));
        c.close();

        // additional_info without an "id" is a message of the default type.
        tap = push("additional_info", "{\"title\":\"News\",\"body\":\"Ten percent off today\"}");
        assertEquals(MessageActivity.class.getName(), tap.getComponent().getClassName());
        c = message(tap.getLongExtra(MessageActivity.MESSAGE_ID, -1));
        assertEquals("Ten percent off today", c.getString(c.getColumnIndex("message")));
        c.close();

        // A type this app does not know yet is a message too.
        tap = push("additional_info", "{\"id\":\"9\",\"title\":\"New\",\"body\":\"A new kind of push\"}");
        assertEquals(MessageActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void twoBookingsGetTwoRemindersEachWithItsOwnReference() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationIntentService.generateNotificationInTime(app, "Rate", 1000000L, "R911");
        NotificationIntentService.generateNotificationInTime(app, "Rate", 2000000L, "R912");

        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Two alarms show that the second call did not replace the first one.
        assertEquals(2, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            String reference = shadowOf(alarm.operation).getSavedIntent().getStringExtra("bookingRef");
            // The first alarm is expected at 1,600,000 ms, which is 600,000 ms after the 1,000,000
            // passed in; any other trigger time is taken as R912's.
            assertEquals(alarm.triggerAtTime == 1600000L ? "R911" : "R912", reference);
        }
    }

    /** A local booking as the booking screen stores it. */
    private static long storeBooking(String reference) {
        Booking booking = new Booking();
        booking.reference = reference;
        booking.address = "1 High Street";
        booking.bookingTime = System.currentTimeMillis();
        AmberDataHelper.insertBookingItem(booking, new LocationDetails());
        // Returns _id as read after insertBookingItem; the tests use it to read the same booking
        // back.
        return booking._id;
    }

    /**
     * Sends a push as GCM does (the RECEIVE broadcast with one extra), runs the service it starts
     * and returns the intent that tapping the posted notification opens.
     */
    public static Intent push(String extra, String value) {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing old notifications makes the wait loop below stop only for this push's
        // notification, not one left from an earlier push.
        nm.cancelAll();
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        gcm.addCategory(BuildConfig.APPLICATION_ID);
        gcm.putExtra(extra, value);
        // The RECEIVE action, the app's category and the C2D_MESSAGE permission match what GCM
        // broadcasts, so the manifest's receiver picks it up.
        app.sendBroadcast(gcm, Manifest.permission.C2D_MESSAGE);
        AppRunner.idle(10);
        // Robolectric records a started service without running it, so the recorded intent is used
        // to build and start the service here.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(NotificationIntentService.class, service).create().startCommand(0, 1);
        // Polls at most 150 times of 100 ms, about 15 seconds of idling, until any notification is
        // posted.
        for (int i = 0; i < 150 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            AppRunner.idle(100);
        }
        Notification n = shadowOf(nm).getNotification(528);
        // The content intent may hold a back stack; the last intent is the screen that a tap
        // brings to the front.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    /** Whether a line starting with this text was logged under this tag. */
    public static boolean logged(String tag, String start) {
        // Scans every line logged under the tag and stops at the first match; it returns false if
        // the tag has no lines.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    private static Cursor message(long id) {
        // Queries message_history by primary key; the caller must close the returned cursor.
        Cursor c = DataBaseHelper.getDB().query("message_history", null, "_id = ?",
                new String[] {String.valueOf(id)}, null, null, null);
        // Fails the test when the id matches no row; otherwise the cursor is left on that row.
        assertTrue(c.moveToFirst());
        return c;
    }
}
