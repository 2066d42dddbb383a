/*
 * Follows vehicle types from sync to booking under the mcc999 qualifier. Starting the splash
 * queues the sync service, and the test runs the service's handler itself. The stored rows then
 * fill the passengers dialog on the booking screen. The chosen type changes the button label, the
 * quoted fare, and the estimate handed on to the completion screen.
 */
package uk.co.beldanor.lib.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.beldanor.lib.AppRunner;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.TestServer;
import uk.co.beldanor.lib.activities.BookingActivity;
import uk.co.beldanor.lib.activities.CompletionActivity;
import uk.co.beldanor.lib.db.AmberDataHelper;

/** Runs with the flags of a company that sets show_vehicle_type (res/values-mcc999/config.xml). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999-w360dp-h640dp-xxhdpi")
public class VehicleTypesTest {

    /**
     * The splash's sync stores the server's vehicle types; on the booking screen the passengers
     * button offers them, and the chosen type is quoted and booked as vehicle_type.
     */
    @Test
    public void storedVehicleTypeIsChosenQuotedAndBooked() throws Exception {
        AppRunner.signIn("07700900141", "Tom Types", "tom@example.com");
        Activity splash = AppRunner.launch();
        // The application's shadow records the service intent instead of running it, so the test
        // can check it and run it itself.
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VehicleTypeSyncService.class.getName(), sync.getComponent().getClassName());
        // onHandleIntent runs on the test thread, so the types are stored before the cursor below
        // is read.
        Robolectric.buildIntentService(VehicleTypeSyncService.class, sync).create().get().onHandleIntent(sync);
        Cursor types = AmberDataHelper.getVehicleTypes();
        assertEquals(6, types.getCount());
        types.close();
        AppRunner.next(splash);

        // Starts from the four-passenger fare; choosing a type should change it.
        Intent intent = AppRunner.bookingFromStationToKirkgate(splash, TestServer.stationToKirkgateFare("", 4));
        Activity booking = Robolectric.buildActivity(BookingActivity.class, intent).setup().get();
        AppRunner.idle(1000);
        TextView button = (TextView) booking.findViewById(R.id.passengersTextButton);
        // With vehicle types on, the passengers button is relabelled for choosing a type.
        assertEquals("Vehicle type", button.getText().toString());

        booking.findViewById(R.id.btn_passengers).performClick();
        AppRunner.idle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Saloon, Estate, Wheelchair accessible, Executive, MPV, Minibus]",
                Arrays.toString(shadowOf(dialog).getItems()));
        // Item 3 is Executive; the label changes at once, while the fare only updates after the
        // idle.
        shadowOf(dialog).clickOnItem(3);
        assertEquals("Executive", button.getText().toString());
        AppRunner.idle(1000);
        assertEquals(String.format(Locale.US, "%.2f", TestServer.stationToKirkgateFare("executive", 4)),
                ((TextView) booking.findViewById(R.id.txt_fare)).getText().toString());

        booking.findViewById(R.id.btn_book).performClick();
        // Booking and then paying cash leads to the completion screen, whose fare extra must match
        // the executive quote to within 0.001.
        booking.findViewById(R.id.btn_pay_cash).performClick();
        Intent done = AppRunner.nextIntent(booking);
        assertEquals(CompletionActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(TestServer.stationToKirkgateFare("executive", 4), done.getDoubleExtra("double_fare_estimate_amount", 0), 0.001);
    }
}
