/*
 * A Robolectric test of the default tip: it is turned on in the tips screen from the drawer, then
 * the booking screen is checked. The test drags the percentage bar with real touch events and
 * checks the label and Settings. It then opens the booking screen with a server fare from
 * TestServer and checks the tip and total shown. Finally it books with cash and checks the fare
 * estimate passed to CompletionActivity.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import uk.co.beldanor.lib.AppRunner;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.TestServer;
import uk.co.beldanor.lib.app.AmberApp;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TipsTest {

    /** Tips from the drawer: on at 20%; the booking screen shows tip and total and books with them. */
    @Test
    public void defaultTipIsKeptShownAndBookedWithCash() throws Exception {
        AppRunner.signIn("07700900112", "Tia Tipper", "tia@example.com");
        Activity home = AppRunner.next(AppRunner.launch());
        Activity tips = AppRunner.openFromDrawer(home, R.id.nav_tips);
        assertTrue(tips instanceof TipsActivity);

        SwitchCompat onOff = (SwitchCompat) tips.findViewById(R.id.DefaultTipsSwitch);
        SeekBar percentage = (SeekBar) tips.findViewById(R.id.seekDefaultTips);
        // The tip starts switched off, with its bar disabled, until the switch is clicked.
        assertTrue(!onOff.isChecked() && !percentage.isEnabled());
        onOff.performClick();
        assertTrue(percentage.isEnabled());
        // A finger drags the bar from its left end to 72% of its track (21, snapped to 20).
        float left = percentage.getPaddingLeft(), y = percentage.getHeight() / 2f;
        // The bar's track is its width less the left and right padding, so x is 72% of the way
        // along that track.
        float x = left + (percentage.getWidth() - left - percentage.getPaddingRight()) * 0.72f;
        // Down at the left end, a move to x and up at x, timed at 0, 50 and 100 ms, form one drag.
        percentage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left, y, 0));
        percentage.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, y, 0));
        percentage.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("Default tip: 20%", ((TextView) tips.findViewById(R.id.txtDefaultTips)).getText().toString());
        assertTrue(AmberApp.getSettings().getDefaultTipEnabled());
        assertEquals(20, (int) AmberApp.getSettings().getDefaultTipPercentage());

        // The booking screen as the destination screen opens it, with the server's fare.
        double fare = TestServer.stationToKirkgateFare("", 4);
        Intent intent = AppRunner.bookingFromStationToKirkgate(home, fare);
        Activity booking = Robolectric.buildActivity(BookingActivity.class, intent).setup().get();
        // Idles three seconds so the booking screen can load its data and show the tip fields.
        AppRunner.idle(3000);
        TextView tip = (TextView) booking.findViewById(R.id.txt_tip_amount);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // The tip is 20% of the fare and the total is 120%, both with two decimals. For example, a
        // fare of 12.50 shows a tip of "2.50" and a total of "15.00".
        assertEquals(String.format(Locale.US, "%.2f", fare * 0.2), tip.getText().toString());
        assertEquals(String.format(Locale.US, "%.2f", fare * 1.2),
                ((TextView) booking.findViewById(R.id.txt_total_amount)).getText().toString());

        // Book first, then choose cash; the next started Intent must be for CompletionActivity.
        booking.findViewById(R.id.btn_book).performClick();
        booking.findViewById(R.id.btn_pay_cash).performClick();
        Intent done = AppRunner.nextIntent(booking);
        assertEquals(CompletionActivity.class.getName(), done.getComponent().getClassName());
        // The server adds the tip it was sent to the booking's total.
        assertEquals(fare * 1.2, done.getDoubleExtra("double_fare_estimate_amount", 0), 0.011);
    }
}
