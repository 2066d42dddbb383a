/*
 * Covers the vehicle selector in two ways: opened from the booking screen, and opened directly for
 * a point with no vehicles. In the first test the booking screen builds the request intent and the
 * selector is built from that same intent. The selector's result is then delivered back with
 * receiveResult so the booking screen re-quotes the fare. slide drives the passengers bar with one
 * down and one up touch, and rows lays out the list to read one text view from each row. Waiting
 * is done with fixed idles or with loops that poll the UI.
 */
package uk.co.beldanor.lib.activities.vehicleselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import uk.co.beldanor.lib.AppRunner;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.TestServer;
import uk.co.beldanor.lib.activities.BookingActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesRequest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class VehicleSelectorTest {

    /** Vehicles with fare ranges, filtered by the passengers bar; the choice re-quotes the booking. */
    @Test
    public void chosenVehicleAndPassengersGoBackToTheBookingScreen() throws Exception {
        AppRunner.signIn("07700900131", "Val Vehicle", "val@example.com");
        // The booking screen as the destination screen opens it.
        Intent intent = new Intent(AmberApp.getInstance(), BookingActivity.class);
        // Min and max are the same four-passenger fare, so the booking screen starts from a single
        // known estimate.
        intent.putExtra("extraMinPrice", TestServer.stationToKirkgateFare("", 4));
        intent.putExtra("extraMaxPrice", TestServer.stationToKirkgateFare("", 4));
        intent.putExtra("destination", AppRunner.place("53.7974, -1.5402", 53.7974, -1.5402));
        intent.putExtra("location_item", AppRunner.place("53.795, -1.5474", 53.7950, -1.5474));
        Activity booking = Robolectric.buildActivity(BookingActivity.class, intent).setup().get();
        AppRunner.idle(1000);

        ((ViewGroup) booking.findViewById(R.id.flVehicleSelectorButtonWrapper)).getChildAt(0).performClick();
        Intent request = AppRunner.nextIntent(booking);
        // The selector is built from the exact intent the booking screen started. That same intent
        // is later handed to receiveResult so the request matches.
        Activity selector = Robolectric.buildActivity(VehicleSelectorActivity.class, request).setup().get();
        // Polls up to 150 × 100 ms, about 15 s, for the vehicle rows to fill in.
        for (int i = 0; i < 150 && rows(selector, R.id.tvCarType).isEmpty(); i++) {
            AppRunner.idle(100);
        }
        assertTrue(rows(selector, R.id.tvCarType).contains("Saloon") && rows(selector, R.id.tvCarType).contains("Minibus"));
        // The first row must show a range of pounds with two decimals on each end, such as
        // Estimate: £12.50-£15.00.
        assertTrue(rows(selector, R.id.tvFareEstimate).get(0).matches("Estimate: £\\d+\\.\\d\\d-£\\d+\\.\\d\\d"));
        assertTrue(((Toolbar) selector.findViewById(R.id.tbVehicleSelector)).getMenu().findItem(R.id.action_done).isVisible());

        // The asserted texts fit a bar running from 1 to 8 in seven steps: 1 + 7 × 5/7 = 6, and 1f
        // gives 8.
        slide(selector, 5 / 7f);
        assertEquals("6 passengers", ((TextView) selector.findViewById(R.id.tvPassengerNumber)).getText().toString());
        assertTrue(rows(selector, R.id.tvCarType).contains("Minibus") && !rows(selector, R.id.tvCarType).contains("Saloon"));
        RecyclerView list = (RecyclerView) selector.findViewById(R.id.rvVehicleType);
        // Chosen among six-seaters, it stays chosen when the passengers bar filters again.
        list.getChildAt(rows(selector, R.id.tvCarType).indexOf("Minibus")).findViewById(R.id.layoutAvailableVehicle).performClick();
        AppRunner.idle(500);
        slide(selector, 1f);
        assertEquals("8 passengers", ((TextView) selector.findViewById(R.id.tvPassengerNumber)).getText().toString());
        assertEquals("[Minibus]", rows(selector, R.id.tvCarType).toString());
        // After the refilter, Minibus is the only row, at child 0, and its check mark shows the
        // selection survived.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ivCheck).getVisibility());
        shadowOf(selector).clickMenuItem(R.id.action_done);
        AppRunner.idle(500);
        assertTrue(selector.isFinishing());
        Intent result = shadowOf(selector).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // The result carries the lower-case type key, not the label shown in the row.
        assertEquals("minibus", result.getStringExtra("VehicleType"));
        assertEquals(8, result.getIntExtra("PassengerNumber", 0));

        // Delivers the selector's result to the booking screen with the original request, as a
        // real return would.
        shadowOf(booking).receiveResult(request, Activity.RESULT_OK, result);
        AppRunner.idle(1000);
        // Locale.US fixes the decimal point in the expected text; the value is the minibus fare
        // for 8 passengers.
        assertEquals(String.format(Locale.US, "%.2f", TestServer.stationToKirkgateFare("minibus", 8)),
                ((TextView) booking.findViewById(R.id.txt_fare)).getText().toString());
        assertEquals(View.VISIBLE, booking.findViewById(R.id.ivVehicleSelected).getVisibility());
    }

    /** Outside the served area: no vehicles; the bar still moves and Done returns the count alone. */
    @Test
    public void noVehiclesStillLetsThePassengersBeChosen() throws Exception {
        AppRunner.signIn("07700900132", "Nia Novan", "nia@example.com");
        Intent intent = new Intent(AmberApp.getInstance(), VehicleSelectorActivity.class);
        intent.putExtra("vehicleTypesRequest", new VehicleTypesRequest("53.9600", "-1.0800",
                AmberApp.getSettings().obtainUuid(), AmberApp.getSettings().getTaxiCompanyId()));
        Activity selector = Robolectric.buildActivity(VehicleSelectorActivity.class, intent).setup().get();
        TextView title = (TextView) selector.findViewById(R.id.tvErrorTitle);
        // Polls for up to 15 s; if the title never appears, the assertion below fails and shows
        // the actual text.
        for (int i = 0; i < 150 && !title.getText().toString().equals("No vehicles available"); i++) {
            AppRunner.idle(100);
        }
        assertEquals("No vehicles available", title.getText().toString());
        // 1 + 7 × 2/7 = 3 passengers, checked below in the result.
        slide(selector, 2 / 7f);
        assertEquals(View.VISIBLE, selector.findViewById(R.id.errorLayout).getVisibility());
        shadowOf(selector).clickMenuItem(R.id.action_done);
        AppRunner.idle(500);
        Intent result = shadowOf(selector).getResultIntent();
        assertEquals(3, result.getIntExtra("PassengerNumber", 0));
        // With no vehicle chosen, the result has no VehicleType extra at all.
        assertFalse(result.hasExtra("VehicleType"));
    }

    /** A finger put down on the passengers bar and lifted at {@code fraction} of its track. */
    private static void slide(Activity selector, float fraction) {
        View bar = selector.findViewById(R.id.sbPassengerNumber);
        // Insets 24 px past the padding on each side. For example, with width 1000 and no padding,
        // left is 24 and right is 976, so fraction 5/7 gives x = 24 + 952 × 5/7 = 704.
        float left = bar.getPaddingLeft() + 24, right = bar.getWidth() - bar.getPaddingRight() - 24;
        float x = left + (right - left) * fraction;
        // DOWN at time 0 and UP at 50 ms at the same point, with no MOVE events, so the bar has to
        // take its value from where it was touched.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 10, 0));
        AppRunner.idle(500);
    }

    private static List<String> rows(Activity selector, int textId) {
        RecyclerView list = (RecyclerView) selector.findViewById(R.id.rvVehicleType);
        // Measured and laid out by hand at 1080×1920 so RecyclerView binds rows to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        // A hidden list gives an empty result, which the polling loops treat as not yet loaded.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }
}
