package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import uk.co.beldanor.lib.AppRunner;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.view.drawer.DrawerMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TipsTest {

    /** Tips from the drawer: on at 20%; the booking screen shows tip and total and books with them. */
    @Test
    public void defaultTipIsKeptShownAndBookedWithCash() throws Exception {
        AppRunner.signIn("07700900112", "Tia Tipper", "tia@example.com");
        Activity home = AppRunner.next(AppRunner.launch());
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((DrawerMenuItem) drawer.getAdapter().getItem(i)).getId() == R.id.nav_tips) {
                drawer.performItemClick(null, i, i);
            }
        }
        Activity tips = AppRunner.next(home);
        assertTrue(tips instanceof TipsActivity);

        SwitchCompat onOff = (SwitchCompat) tips.findViewById(R.id.DefaultTipsSwitch);
        SeekBar percentage = (SeekBar) tips.findViewById(R.id.seekDefaultTips);
        assertTrue(!onOff.isChecked() && !percentage.isEnabled());
        onOff.performClick();
        assertTrue(percentage.isEnabled());
        // A finger drags the bar from its left end to 72% of its track (21, snapped to 20).
        float left = percentage.getPaddingLeft(), y = percentage.getHeight() / 2f;
        float x = left + (percentage.getWidth() - left - percentage.getPaddingRight()) * 0.72f;
        percentage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left, y, 0));
        percentage.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, y, 0));
        percentage.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("Default tip: 20%", ((TextView) tips.findViewById(R.id.txtDefaultTips)).getText().toString());
        assertTrue(AmberApp.getSettings().getDefaultTipEnabled());
        assertEquals(20, (int) AmberApp.getSettings().getDefaultTipPercentage());

        // The booking screen as the destination screen opens it, with the server's fare.
        HashMap<String, String> params = new HashMap<>();
        params.put("pickupLatitude", "53.795");
        params.put("pickupLongitude", "-1.5474");
        params.put("destLatitude", "53.7974");
        params.put("destLongitude", "-1.5402");
        params.put("numberOfPassengers", "4");
        double fare = ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/quotev1", params)
                .getJSONArray("prices").getJSONObject(0).getDouble("minimumPrice");
        Intent intent = new Intent(home, BookingActivity.class);
        intent.putExtra(DestinationActivity.EXTRA_MIN_PRICE, fare);
        intent.putExtra(DestinationActivity.EXTRA_MAX_PRICE, fare);
        intent.putExtra("destination", place("Kirkgate Market, Vicar Lane, Leeds LS2 7HY", 53.7974, -1.5402));
        intent.putExtra("location_item", place("Leeds Railway Station, New Station Street, Leeds LS1 4DY", 53.795, -1.5474));
        Activity booking = Robolectric.buildActivity(BookingActivity.class, intent).setup().get();
        AppRunner.idle(3000);
        TextView tip = (TextView) booking.findViewById(R.id.txt_tip_amount);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(String.format(Locale.US, "%.2f", fare * 0.2), tip.getText().toString());
        assertEquals(String.format(Locale.US, "%.2f", fare * 1.2),
                ((TextView) booking.findViewById(R.id.txt_total_amount)).getText().toString());

        booking.findViewById(R.id.btn_book).performClick();
        booking.findViewById(R.id.btn_pay_cash).performClick();
        Intent done = AppRunner.nextIntent(booking);
        assertEquals(CompletionActivity.class.getName(), done.getComponent().getClassName());
        // The server adds the tip it was sent to the booking's total.
        assertEquals(fare * 1.2, done.getDoubleExtra("double_fare_estimate_amount", 0), 0.011);
    }

    private static LocationDetails place(String description, double lat, double lon) {
        LocationDetails place = new LocationDetails();
        place.description = description;
        place.latitude = lat;
        place.longitude = lon;
        return place;
    }
}
