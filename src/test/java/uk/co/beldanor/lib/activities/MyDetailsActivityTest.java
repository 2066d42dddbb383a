/*
 * Robolectric tests for the screen where a signed-in user edits their name and email, opened by
 * clicking the header of the home drawer. The first test signs in through AppRunner and reaches
 * home. It saves new details and checks the result in four places: the finish of the screen, the
 * toast, the values in Settings, and the push id that TestServer holds for the device's uuid. The
 * second test switches the shadow network off and back on around saves, then destroys a second
 * screen while its save is running and checks the progress dialog.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.beldanor.lib.AppRunner;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.TestServer;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.gcm.AmberGCMUtilites;
import uk.co.beldanor.lib.networking.ServerFacade;

/** My details, opened from the drawer header of Home: the user changes name and email. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MyDetailsActivityTest {

    @Test
    public void savedDetailsAreKeptWithThePushIdTheSplashRegistered() throws Exception {
        // The number is "07700" followed by a six-digit value from 100000 to 999998 (Math.random
        // stays below 1), so each run signs in with a fresh number.
        AppRunner.signIn("07700" + (100000 + (int) (Math.random() * 899999)), "Dan Details", "dan@example.com");
        Activity home = AppRunner.next(AppRunner.launch());
        String uuid = AmberApp.getSettings().obtainUuid();
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("notificationDeviceId", "an-older-id");
        // The server first gets a device id that differs from the one in the GCM preferences, so
        // the check after the save can only pass if the save sent the stored id.
        ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/updatenotificationdeviceid", params);

        // Lets the request above and any pending main-looper work finish before the drawer header
        // is clicked.
        AppRunner.idle(100);
        home.findViewById(R.id.nav_header).performClick();
        Activity details = AppRunner.next(home);
        assertTrue(details instanceof MyDetailsActivity);
        assertEquals("Dan Details", ((EditText) details.findViewById(R.id.etxt_name)).getText().toString());
        // The phone number is shown but cannot be edited on this screen.
        assertFalse(details.findViewById(R.id.etxt_number).isEnabled());
        ((EditText) details.findViewById(R.id.etxt_name)).setText("Daniel Details");
        ((EditText) details.findViewById(R.id.etxt_email)).setText("daniel@example.com");
        details.findViewById(R.id.btn_save).performClick();

        // Idles in 100 ms steps, at most 100 times, until the save reply makes the screen finish;
        // the assertion below fails if it never does.
        for (int i = 0; i < 100 && !details.isFinishing(); i++) {
            AppRunner.idle(100);
        }
        assertTrue(details.isFinishing());
        assertEquals(details.getString(R.string.msg_changes_made), ShadowToast.getTextOfLatestToast());
        Settings settings = AmberApp.getSettings();
        assertEquals("Daniel Details", settings.getUserName());
        assertEquals("daniel@example.com", settings.getEmail());
        // The id in the GCM preferences must now be the one the server holds for this uuid,
        // replacing "an-older-id".
        assertEquals(AmberGCMUtilites.getGCMPreferences(details).getString("regId", ""), TestServer.deviceIdFor(uuid));

        // The push id is refreshed later; the next save sends the new one.
        AmberGCMUtilites.getGCMPreferences(home).edit().putString("regId", "a-newer-id").commit();
        // The screen is reopened and saved with no field changed, so the only new value it can
        // send is the refreshed push id.
        home.findViewById(R.id.nav_header).performClick();
        details = AppRunner.next(home);
        details.findViewById(R.id.btn_save).performClick();
        for (int i = 0; i < 100 && !details.isFinishing(); i++) {
            AppRunner.idle(100);
        }
        // The server's record for the uuid follows the newer id in the preferences.
        assertEquals("a-newer-id", TestServer.deviceIdFor(uuid));
    }

    @Test
    public void aSaveFailedOfflineLeavesNoEmailBehindAndLeavingMidSaveDismissesTheProgress() throws Exception {
        AppRunner.signIn("07700" + (100000 + (int) (Math.random() * 899999)), "Eli Offline", "eli@example.com");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the live network info so the network can be restored after the save that runs with
        // no network.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        Activity details = Robolectric.buildActivity(MyDetailsActivity.class).setup().get();
        EditText email = (EditText) details.findViewById(R.id.etxt_email);
        // This address is typed only while the app sees no network, and the save that follows must
        // not store it.
        email.setText("eli@example.con");
        // With a null active network the app sees itself as offline when save is clicked.
        network.setActiveNetworkInfo(null);
        details.findViewById(R.id.btn_save).performClick();
        network.setActiveNetworkInfo(online);
        // With the network back, the field is emptied and saved again, and Settings must still
        // hold the email given at sign-in.
        email.setText("");
        details.findViewById(R.id.btn_save).performClick();
        AppRunner.waitFor(details::isFinishing);
        assertEquals("eli@example.com", AmberApp.getSettings().getEmail());

        // A fresh screen is saved and then destroyed with no idling in between, so its request is
        // still pending when it goes away; the latest dialog, its progress, must then be
        // dismissed.
        ActivityController<MyDetailsActivity> again = Robolectric.buildActivity(MyDetailsActivity.class).setup();
        again.get().findViewById(R.id.btn_save).performClick();
        again.destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
