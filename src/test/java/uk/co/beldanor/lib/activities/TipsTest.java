package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import uk.co.beldanor.lib.AppRunner;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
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
        Activity tips = AppRunner.next(openDrawerItem(home, R.id.nav_tips));
        assertTrue(tips instanceof TipsActivity);

        SwitchCompat onOff = (SwitchCompat) tips.findViewById(R.id.DefaultTipsSwitch);
        SeekBar percentage = (SeekBar) tips.findViewById(R.id.seekDefaultTips);
        assertTrue(!onOff.isChecked() && !percentage.isEnabled());
        onOff.performClick();
        assertTrue(percentage.isEnabled());
        drag(percentage, 0.72f);
        assertEquals("Default tip: 20%", ((TextView) tips.findViewById(R.id.txtDefaultTips)).getText().toString());
        Settings settings = AmberApp.getSettings();
        assertTrue(settings.getDefaultTipEnabled());
        assertEquals(20, (int) settings.getDefaultTipPercentage());

        // The booking screen as the destination screen opens it, with the quoted fare.
        LocationDetails pickup = place("Leeds Railway Station, New Station Street, Leeds LS1 4DY", 53.7950, -1.5474);
        LocationDetails dest = place("Kirkgate Market, Vicar Lane, Leeds LS2 7HY", 53.7974, -1.5402);
        double fare = quote(pickup, dest);
        Intent intent = new Intent(home, BookingActivity.class);
        intent.putExtra(DestinationActivity.EXTRA_MIN_PRICE, fare);
        intent.putExtra(DestinationActivity.EXTRA_MAX_PRICE, fare);
        intent.putExtra("destination", dest);
        intent.putExtra("location_item", pickup);
        Activity booking = Robolectric.buildActivity(BookingActivity.class, intent).setup().get();
        AppRunner.idle(3000);
        TextView tip = (TextView) booking.findViewById(R.id.txt_tip_amount);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(String.format(java.util.Locale.US, "%.2f", fare * 0.2), tip.getText().toString());
        assertEquals(String.format(java.util.Locale.US, "%.2f", fare * 1.2),
                ((TextView) booking.findViewById(R.id.txt_total_amount)).getText().toString());

        booking.findViewById(R.id.btn_book).performClick();
        booking.findViewById(R.id.btn_pay_cash).performClick();
        Intent done = AppRunner.nextIntent(booking);
        assertEquals(CompletionActivity.class.getName(), done.getComponent().getClassName());
        // The server adds the tip it was sent to the booking's total.
        assertEquals(fare * 1.2, done.getDoubleExtra("double_fare_estimate_amount", 0), 0.011);
    }

    private static Activity openDrawerItem(Activity activity, int itemId) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((DrawerMenuItem) drawer.getAdapter().getItem(i)).getId() == itemId) {
                drawer.performItemClick(null, i, i);
                return activity;
            }
        }
        throw new AssertionError("No such drawer item");
    }

    /** A finger put down on the bar's left end and lifted at {@code fraction} of its width. */
    private static void drag(View bar, float fraction) {
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f, left = bar.getPaddingLeft();
        float x = left + (bar.getWidth() - left - bar.getPaddingRight()) * fraction;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static LocationDetails place(String description, double lat, double lon) {
        LocationDetails place = new LocationDetails();
        place.description = description;
        place.latitude = lat;
        place.longitude = lon;
        return place;
    }

    private static double quote(LocationDetails from, LocationDetails to) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("pickupLatitude", String.valueOf(from.latitude));
        params.put("pickupLongitude", String.valueOf(from.longitude));
        params.put("destLatitude", String.valueOf(to.latitude));
        params.put("destLongitude", String.valueOf(to.longitude));
        params.put("numberOfPassengers", "4");
        JSONObject reply = ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/quotev1", params);
        return reply.getJSONArray("prices").getJSONObject(0).getDouble("minimumPrice");
    }
}
