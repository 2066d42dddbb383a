/*
 * Robolectric tests that sign a user in, place one booking through MyBookingsTest.book, open it
 * from the drawer's My bookings list and check the details screen. open() taps the first row, so
 * each test relies on its new booking being the only row. answer() runs the confirmation Dialog
 * activity that a button started, then feeds the Dialog's result code back to the details screen.
 * All three tests finish by calling MyBookingsTest.cancelOnServer on their booking.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import uk.co.beldanor.lib.AppRunner;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.Dialog;
import uk.co.beldanor.lib.activities.wheresmycar.TrackMyCarActivity;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.utils.UiUtils;

/** Booking details opened from My bookings: the booking, the car once sent, cancelling, calls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class BookingDetailsTest {

    @Test
    public void showsTheBookingAndPollsEveryMinuteUntilTheCarIsSentThenTracksIt() throws Exception {
        // Sign-in comes first, because book and the My bookings list below both act for this user.
        AppRunner.signIn("07700900201", "Cat Tester", "cat@example.com");
        Booking booking = MyBookingsTest.book("Leeds General Infirmary, Great George Street, Leeds LS1 3EX", 53.8016, -1.5526, 1, "executive");
        Activity details = open();
        assertEquals(booking.address, text(details, R.id.txt_address));
        assertEquals(booking.reference, text(details, R.id.txt_reference));
        assertEquals(UiUtils.convertDate(booking.bookingTime, details), text(details, R.id.txt_booked_for));
        // A booking made with count 1 and type "executive" is expected to read as the 1-4 range.
        assertEquals("1-4 passengers", text(details, R.id.txt_passengers));

        // The first poll finds no car yet (the stand-in sends one on the second poll): one poll only.
        AppRunner.idle(1000);
        // Before a car is assigned, the registration field shows the pending label and the
        // where-is button stays hidden.
        assertEquals(details.getString(R.string.lb_panding), text(details, R.id.txt_car_reg));
        View whereIs = details.findViewById(R.id.btn_where_is);
        assertEquals(View.GONE, whereIs.getVisibility());

        // A full minute is advanced so the next poll runs. The loop then waits up to 100 steps of
        // 100 ms, about 10 s more, for the button to appear.
        AppRunner.idle(60000);
        for (int i = 0; i < 100 && whereIs.getVisibility() != View.VISIBLE; i++) {
            AppRunner.idle(100);
        }
        String plate = text(details, R.id.txt_car_reg);
        // The plate must be two letters, two digits, a space and three letters, for example "AB12
        // CDE". The plate is also the failure message, so a mismatch shows what arrived.
        assertTrue(plate, plate.matches("[A-Z]{2}\\d\\d [A-Z]{3}"));
        // The polled plate must also have been written to the local database row.
        assertEquals(plate, AmberDataHelper.getBookingFromDataBase(booking._id).vehicleRegistration);

        whereIs.performClick();
        Activity track = AppRunner.next(details);
        assertTrue(track instanceof TrackMyCarActivity);
        TextView location = track.findViewById(R.id.txt_car_location);
        // This waits up to 100 × 100 ms until the tracking text mentions the plate.
        for (int i = 0; i < 100 && !location.getText().toString().contains(plate); i++) {
            AppRunner.idle(100);
        }
        // Only the leading "53." of the car's latitude is pinned, so the exact position may vary.
        assertTrue(location.getText().toString(),
                location.getText().toString().startsWith("Booking " + booking.reference + ": car " + plate + " is at 53."));
        MyBookingsTest.cancelOnServer(booking);
    }

    @Test
    public void cancelAsksThenCancelsOnTheServerAndShowsTheCancelledState() throws Exception {
        AppRunner.signIn("07700900202", "Dan Tester", "dan@example.com");
        Booking booking = MyBookingsTest.book("Kirkstall Abbey, Abbey Road, Leeds LS5 3EH", 53.8203, -1.6069, 2, null);
        Activity details = open();
        View cancel = details.findViewById(R.id.btn_cancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());

        cancel.performClick();
        Intent ask = shadowOf(details).getNextStartedActivity();
        // Cancel opens a Dialog activity first. Its text is the warning, and the OK press is what
        // lets the cancel go ahead.
        assertEquals(details.getString(R.string.msg_your_booking_will_be_cancelled), answer(ask, details, R.id.btn_ok));
        View hint = details.findViewById(R.id.txt_hint);
        // The hint only appears once the server answers, so this polls up to about 10 s.
        for (int i = 0; i < 100 && hint.getVisibility() != View.VISIBLE; i++) {
            AppRunner.idle(100);
        }
        assertEquals(details.getString(R.string.msg_booking_has_been_canceled), text(details, R.id.txt_hint));
        assertEquals(View.VISIBLE, details.findViewById(R.id.img_stamp_cancel).getVisibility());
        assertEquals(View.GONE, cancel.getVisibility());
        assertTrue(AmberDataHelper.getBookingFromDataBase(booking._id).isCanceled);
        // A second cancel sent to the server must report success 0, because the booking is already
        // cancelled there.
        assertEquals(0, MyBookingsTest.cancelOnServer(booking).optInt("success"));
    }

    @Test
    public void callSupportAsksFirstAndCallDriverCallsAtOnce() throws Exception {
        AppRunner.signIn("07700900203", "Eve Tester", "eve@example.com");
        Booking booking = MyBookingsTest.book("Temple Newsam House, Temple Newsam Road, Leeds LS15 0AE", 53.7844, -1.4597, 2, null);
        Activity details = open();

        details.findViewById(R.id.btn_call_support).performClick();
        Intent ask = shadowOf(details).getNextStartedActivity();
        // Declining the first dialog must not start a call, which the null check on the next line
        // confirms.
        assertEquals(details.getString(R.string.lb_make_a_call), answer(ask, details, R.id.btn_cancel_dialog));
        assertEquals(null, shadowOf(details).getNextStartedActivity());
        details.findViewById(R.id.btn_call_support).performClick();
        answer(shadowOf(details).getNextStartedActivity(), details, R.id.btn_ok);
        Intent call = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + details.getString(R.string.support_num), call.getDataString());

        // Unlike support, the driver button starts the call intent directly, with no Dialog in
        // between.
        details.findViewById(R.id.btn_call_driver).performClick();
        call = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + details.getString(R.string.driver_num), call.getDataString());
        MyBookingsTest.cancelOnServer(booking);
    }

    /** Launcher, Home, the drawer's My bookings, then a tap on the only booking. */
    private static Activity open() {
        // This reaches My bookings through the launcher, home and drawer path in
        // MyBookingsTest.drawer.
        Activity list = MyBookingsTest.drawer(R.id.nav_my_bookings);
        ListView rows = list.findViewById(android.R.id.list);
        // Row 0 is clicked with its own item id, as a real tap would pass it.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        Activity details = AppRunner.next(list);
        assertTrue(details instanceof BookingDetailsActivity);
        return details;
    }

    /** Shows the Dialog activity started with {@code ask}, presses a button, hands its result back; returns its text. */
    private static String answer(Intent ask, Activity from, int button) {
        // The intent must target the Dialog activity. Building Dialog from that same intent makes
        // it read the message and buttons the caller put in.
        assertEquals(Dialog.class.getName(), ask.getComponent().getClassName());
        Dialog dialog = Robolectric.buildActivity(Dialog.class, ask).setup().get();
        String content = ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString();
        dialog.findViewById(button).performClick();
        // Only the result code is returned, with null data, so the caller reacts to OK versus
        // cancel alone.
        shadowOf(from).receiveResult(ask, shadowOf(dialog).getResultCode(), null);
        return content;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
