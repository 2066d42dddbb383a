/*
 * Drives the journey-feedback flow under Robolectric. First, a booking created on the server is
 * passed to the completion screen, which schedules an alarm. Firing that alarm starts the reminder
 * service, and the notification it posts opens the feedback screen. A second path reaches the same
 * screen from Home's navigation drawer. Both paths go through send, which rates, comments, submits
 * and reads the text of the dialog the screen starts together with Home. book supplies the
 * server-side booking that the reminder must carry back.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import uk.co.beldanor.lib.AppRunner;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.Dialog;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.services.ReminderService;

/** The "rate your journey" reminder and leaving feedback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FeedbackTest {

    @Test
    public void completionRemindsTenMinutesAfterPickupAndTheReminderRatesThatBooking() throws Exception {
        // Signing in first gives the settings the uuid and taxi company id that book sends to the
        // server.
        AppRunner.signIn("07700900131", "Eve", "eve@example.com");
        Activity home = AppRunner.next(AppRunner.launch());
        // The returned Booking keeps this exact millisecond time, so the alarm check can compare
        // against it directly.
        Booking booking = book(System.currentTimeMillis() + 3 * 3600000L);
        CompletionActivity.show(home, booking);
        AppRunner.next(home);

        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The reminder is due ten minutes after pickup: 10 * 60 * 1000 = 600,000 ms, so a pickup
        // at T gives a trigger at T + 600000.
        assertEquals(booking.bookingTime + 10 * 60 * 1000, alarm.triggerAtTime);
        // Sending the PendingIntent only records a service start in Robolectric, so the next line
        // builds ReminderService from that recorded intent and runs its start command by hand.
        alarm.operation.send();
        Robolectric.buildService(ReminderService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 1 is posted asynchronously, so the test idles in 100 ms steps,
        // up to 100 times, until it appears.
        for (int i = 0; i < 100 && shadowOf(nm).getNotification(1) == null; i++) {
            AppRunner.idle(100);
        }
        Notification reminder = shadowOf(nm).getNotification(1);
        assertEquals(app.getString(R.string.lb_rate_your_journey), shadowOf(reminder).getContentText().toString());

        // The content intent can carry a stack of intents, and the last one is the screen the tap
        // opens, here the feedback screen.
        Intent[] stack = shadowOf(reminder.contentIntent).getSavedIntents();
        Activity feedback = Robolectric.buildActivity(LeaveFeedbackActivity.class, stack[stack.length - 1]).setup().get();
        assertEquals(app.getString(R.string.lb_rate_your_journey),
                ((TextView) feedback.findViewById(R.id.anc_title)).getText().toString());
        String reply = send(feedback, 5, "Lovely driver");
        // The reference in the reply ties the feedback to the booking the alarm was scheduled for.
        assertEquals("Thank you, we are glad you enjoyed your journey (booking " + booking.reference + ")", reply);
    }

    @Test
    public void feedbackFromTheDrawerIsPostedAndTheReplyShowsOnHome() throws Exception {
        AppRunner.signIn("07700900132", "Fay", "fay@example.com");
        Activity home = AppRunner.next(AppRunner.launch());
        Activity feedback = AppRunner.openFromDrawer(home, R.id.nav_leave_feedback);
        assertTrue(feedback instanceof LeaveFeedbackActivity);
        assertEquals("We are sorry your journey was not better; our team will look into it",
                send(feedback, 2, "The car was late"));

        // A fresh feedback screen is submitted untouched and destroyed at once, and any dialog it
        // raised must not still be showing afterwards.
        ActivityController<LeaveFeedbackActivity> left = Robolectric.buildActivity(LeaveFeedbackActivity.class).setup();
        left.get().findViewById(R.id.ly_done).performClick();
        left.destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Rates, writes, submits; checks that Home opens, and returns the confirmation dialog's text. */
    private static String send(Activity feedback, int stars, String text) {
        ((RatingBar) feedback.findViewById(R.id.rating)).setRating(stars);
        ((EditText) feedback.findViewById(R.id.etxt_comment)).setText(text);
        feedback.findViewById(R.id.ly_done).performClick();
        // Submitting starts two activities, the dialog and Home, and the code does not rely on
        // their order. It takes both and picks whichever targets the Dialog class.
        Intent first = AppRunner.nextIntent(feedback), second = shadowOf(feedback).getNextStartedActivity();
        Intent dialog = Dialog.class.getName().equals(first.getComponent().getClassName()) ? first : second;
        // Whichever intent is not the dialog must open Home.
        assertEquals(HomeActivity.class.getName(), (dialog == first ? second : first).getComponent().getClassName());
        assertEquals(Dialog.class.getName(), dialog.getComponent().getClassName());
        return dialog.getStringExtra(Dialog.EXTRA_TITLE);
    }

    /** A booking made on the server for this user, as the booking screen keeps it. */
    private static Booking book(long time) throws Exception {
        // The request carries no coordinates or telephone. Only bookReference and
        // bookCustomerReference are taken from the reply.
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        params.put("pickupDescription", "Leeds Railway Station, New Station Street, Leeds LS1 4DY");
        params.put("numberOfPassengers", "1");
        // The request time is cut to minutes, but bookingTime below keeps the full millisecond
        // value passed in.
        params.put("bookTime", new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK).format(new Date(time)));
        JSONObject reply = ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/bookv1", params);
        Booking booking = new Booking();
        booking.reference = reply.getString("bookReference");
        booking.bookCustomerReference = reply.getString("bookCustomerReference");
        booking.address = "Leeds Railway Station";
        booking.postCode = "LS1 4DY";
        booking.destinationAddress = "";
        booking.destinationPostcode = "";
        booking.bookingTime = time;
        booking.paymentType = -1;
        booking.cardId = -1;
        return booking;
    }
}
