/*
 * Tests the My bookings and Track my car screens reached from the drawer, using bookings made on
 * the server. book posts a booking, parses the time the server returns and stores the booking and
 * its place locally, so the local list matches the server. cancelOnServer asks the server to
 * cancel a reference and returns its reply, and the tests use its success field to tell whether a
 * booking was still open there. drawer launches the app, moves on to Home and opens an entry.
 * delete runs the long press, Delete and confirm steps. book and cancelOnServer need a signed-in
 * user because they send the settings' uuid.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.beldanor.lib.AppRunner;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.wheresmycar.TrackMyCarActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.networking.ServerFacade;

/** My bookings from the drawer: the stored bookings, opening one, deleting or cancelling them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MyBookingsTest {

    @Test
    public void drawerListsBookingsNewestFirstColouredByStateAndOpensDetails() throws Exception {
        AppRunner.signIn("07700900101", "Ann Tester", "ann@example.com");
        // Two hours versus three: later has the larger time, so newest-first ordering puts it at
        // position 0 and soon at position 1.
        Booking soon = book("Kirkgate Market, Vicar Lane, Leeds LS2 7HY", 53.7974, -1.5402, 2, null);
        Booking later = book("Trinity Leeds, Albion Street, Leeds LS1 5AT", 53.7961, -1.5446, 3, null);
        // Marks the booking cancelled in the local database only.
        AmberDataHelper.markBookingCanceled(soon._id);
        // Bookings whose time the app could not read are stored with time 0, and listed last.
        for (int i = 0; i < 8; i++) {
            Booking untimed = new Booking();
            untimed.address = "Leeds Station, New Station Street, Leeds LS1 4DY";
            AmberDataHelper.insertBookingItem(untimed, new LocationDetails());
        }

        Activity screen = drawer(R.id.nav_my_bookings);
        ListView list = screen.findViewById(android.R.id.list);
        // Two server bookings plus eight untimed ones make 10 rows.
        assertEquals(10, list.getCount());
        assertEquals(later._id, list.getItemIdAtPosition(0));
        View top = list.getChildAt(0), bottom = list.getChildAt(1);
        assertEquals(later.address, text(top, R.id.txt_title));
        // later is still open and uses the booked colour. soon, cancelled, shows lb_canceled in
        // the cancel colour.
        assertEquals(screen.getColor(R.color.item_booking_booked), color(top, R.id.txt_booking_time));
        assertEquals(screen.getString(R.string.lb_canceled), text(bottom, R.id.txt_booking_time));
        assertEquals(screen.getColor(R.color.item_booking_cancel), color(bottom, R.id.txt_booking_time));
        // Scrolled down, their rows (recycled from those above) show no icon or time.
        list.scrollListBy(list.getHeight());
        AppRunner.idle(100);
        // Starts at child index 2 - firstVisible so only untimed rows (adapter position 2 or more)
        // are checked. For example, with firstVisible 0 it starts at child 2, and with
        // firstVisible 3 the max clamps it to child 0.
        for (int i = Math.max(0, 2 - list.getFirstVisiblePosition()); i < list.getChildCount(); i++) {
            assertNull(((ImageView) list.getChildAt(i).findViewById(R.id.anc_img1)).getDrawable());
            assertEquals("", text(list.getChildAt(i), R.id.txt_booking_time));
        }

        // The details intent carries a Booking parcel with the same reference as the clicked row.
        list.performItemClick(top, 0, later._id);
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(BookingDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(later.reference, ((Booking) details.getParcelableExtra("booking_item")).reference);
    }

    @Test
    public void deleteCancelsAnOpenBookingOnTheServerAndOnlyRemovesClosedOnes() throws Exception {
        AppRunner.signIn("07700900102", "Bob Tester", "bob@example.com");
        Booking open = book("Royal Armouries Museum, Armouries Drive, Leeds LS10 1LT", 53.7919, -1.5323, 4, null);
        Booking done = book("Elland Road Stadium, Elland Road, Leeds LS11 0ES", 53.7778, -1.5722, 5, null);
        // The completed booking is marked by reference and the cancelled one by local id, both
        // only in the local database.
        AmberDataHelper.markBookingComplete(done.reference);
        Booking cancelled = book("Roundhay Park, Mansion Lane, Leeds LS8 2HH", 53.8385, -1.4989, 6, null);
        AmberDataHelper.markBookingCanceled(cancelled._id);
        MyBookingsActivity screen = (MyBookingsActivity) drawer(R.id.nav_my_bookings);

        // Deleting an open booking first asks to cancel it.
        delete(screen, open);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.msg_your_booking_will_be_cancelled), shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 100 steps of 100 ms for a new dialog to replace the question, which happens
        // after the server call returns.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == ask; i++) {
            AppRunner.idle(100);
        }
        assertEquals(screen.getString(R.string.msg_your_booking_has_been_cancelled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(AmberDataHelper.getBookingFromDataBase(open._id));
        // A second cancel now returns success 0, which shows the screen had already cancelled the
        // booking on the server.
        assertEquals(0, cancelOnServer(open).optInt("success"));

        // For bookings closed locally the screen shows msg_cannot_cancel, and pressing OK still
        // removes the local row.
        for (Booking closed : new Booking[] {done, cancelled}) {
            delete(screen, closed);
            ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.getString(R.string.msg_cannot_cancel), shadowOf(ask).getMessage());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRunner.idle(100);
            assertNull(AmberDataHelper.getBookingFromDataBase(closed._id));
        }
        assertEquals(0, ((ListView) screen.findViewById(android.R.id.list)).getCount());
        // done was marked complete only locally, and a cancel now returns 1. Deleting it therefore
        // sent no cancel to the server.
        assertEquals(1, cancelOnServer(done).optInt("success"));
    }

    @Test
    public void trackMyCarFromTheDrawerAsksWhereTheCarOfEachActiveBookingIs() throws Exception {
        AppRunner.signIn("07700900103", "Fay Tester", "fay@example.com");
        // The two active bookings ask for different vehicle types. The cancelled one is expected
        // to get no line in the tracking text.
        Booking sent = book("University of Leeds, Woodhouse Lane, Leeds LS2 9JT", 53.8067, -1.5550, 1, "mpv");
        Booking waiting = book("Headingley Stadium, St Michael's Lane, Leeds LS6 3BR", 53.8177, -1.5820, 2, "minibus");
        Booking cancelled = book("Kirkgate Market, Vicar Lane, Leeds LS2 7HY", 53.7974, -1.5402, 3, null);
        AmberDataHelper.markBookingCanceled(cancelled._id);
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("reference", sent.reference);
        // A first poll, as the details screen makes; the stand-in sends a car on the second.
        ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "private/mobileapp/retrievebookingreference", params);

        Activity track = drawer(R.id.nav_track_my_car);
        assertTrue(track instanceof TrackMyCarActivity);
        TextView location = track.findViewById(R.id.txt_car_location);
        // The newline appears once a second line is written. The test waits up to 100 steps of 100
        // ms for it.
        for (int i = 0; i < 100 && !location.getText().toString().contains("\n"); i++) {
            AppRunner.idle(100);
        }
        String[] lines = location.getText().toString().split("\n");
        // One line per active booking: the first names the dispatched car and its position, the
        // second uses msg_car_not_dispatched.
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].startsWith("Booking " + sent.reference + ": car YA70 LMN is at 53."));
        assertEquals(track.getString(R.string.msg_car_not_dispatched, waiting.reference), lines[1]);
        // Cancels all three on the server, so none of this test's bookings stay open there.
        for (Booking booking : new Booking[] {sent, waiting, cancelled}) {
            cancelOnServer(booking);
        }
    }

    /** Long press on the booking's row, the action bar's Delete, and OK to "Delete 1 booking?". */
    private static void delete(MyBookingsActivity screen, Booking booking) {
        ListView list = screen.findViewById(android.R.id.list);
        int position = 0;
        // Walks adapter positions until one holds the booking's id, so the booking must be listed.
        while (list.getItemIdAtPosition(position) != booking._id) {
            position++;
        }
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, booking._id);
        AppRunner.idle(100);
        // mMode is the action mode the long press starts, and its first menu item must be Delete.
        android.view.Menu menu = screen.mMode.getMenu();
        assertEquals("Delete", menu.getItem(0).getTitle());
        ((android.support.v7.view.menu.MenuBuilder) menu).performItemAction(menu.getItem(0), 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete 1 booking?", shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(100);
    }

    /**
     * Returns the server's reply unchanged. The tests read success as 1 when it cancelled and 0
     * when the booking was already cancelled.
     */
    static JSONObject cancelOnServer(Booking booking) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("reference", booking.reference);
        return ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/cancelbooking", params);
    }

    /** Launcher, Home, then the drawer entry with this id. */
    static Activity drawer(int entryId) {
        return AppRunner.openFromDrawer(AppRunner.next(AppRunner.launch()), entryId);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int color(View row, int id) {
        return ((TextView) row.findViewById(id)).getCurrentTextColor();
    }

    /** Books on the server and stores the booking as BookingActivity.onBookingSuccess does. */
    static Booking book(String place, double lat, double lon, int hoursAhead, String kind) throws Exception {
        LocationDetails location = AppRunner.place(place, lat, lon);
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        params.put("telephone", AmberApp.getSettings().getPhoneNumber());
        params.put("pickupDescription", place);
        params.put("pickupLatitude", String.valueOf(lat));
        params.put("pickupLongitude", String.valueOf(lon));
        params.put("numberOfPassengers", "1");
        if (kind != null) {
            params.put("vehicle_type", kind);
        }
        // Formats in the default locale to the minute. For example, hoursAhead 2 adds 2 * 3600000
        // = 7,200,000 ms.
        params.put("bookTime", new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm")
                .format(new java.util.Date(System.currentTimeMillis() + hoursAhead * 3600000L)));
        JSONObject reply = ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/bookv1", params);
        assertEquals(reply.toString(), 1, reply.getInt("success"));
        Booking booking = new Booking();
        booking.reference = reply.getString("bookReference");
        booking.bookCustomerReference = reply.getString("bookCustomerReference");
        // bookingTime is parsed from the server's bookTime with the same pattern, so it holds
        // whole minutes rather than the requested millisecond time.
        booking.bookingTime = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm").parse(reply.getString("bookTime")).getTime();
        booking.numberOfPassengers = 1;
        booking.paymentType = -1;
        booking.cardId = -1;
        booking.address = location.getTitle();
        booking.postCode = location.getSubTitle();
        // The place is stored before the booking that refers to it.
        AmberDataHelper.addOrUpdateLocation(location);
        AmberDataHelper.insertBookingItem(booking, location);
        return booking;
    }
}
