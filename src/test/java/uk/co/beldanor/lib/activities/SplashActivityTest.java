/*
 * Robolectric tests for the launcher screen, each starting it through AppRunner.launch and
 * following it to the next screen or Intent. One test checks that a signed-in launch stores a push
 * id and app version in the GCM preferences and sends that id to TestServer. The others set flags
 * in Settings, or remove the network, and check which screen the launcher opens next.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.beldanor.lib.AppRunner;
import uk.co.beldanor.lib.TestServer;
import uk.co.beldanor.lib.activities.onboarding.CardActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.gcm.AmberGCMUtilites;

/** The launcher screen: push registration, and where it sends each kind of user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SplashActivityTest {

    @Test
    public void signedInUserGetsPushIdRegisteredAndReachesHome() throws Exception {
        AppRunner.signIn("07700" + (100000 + (int) (Math.random() * 899999)), "Jane Splash", "jane@example.com");

        Activity home = AppRunner.next(AppRunner.launch());

        assertTrue(home instanceof HomeActivity);
        // The preferences hold a non-empty push id and the app's versionCode; -1 is returned only
        // if no version was stored.
        SharedPreferences prefs = AmberGCMUtilites.getGCMPreferences(home);
        String regId = prefs.getString("regId", "");
        assertFalse(regId.isEmpty());
        assertEquals(home.getPackageManager().getPackageInfo(home.getPackageName(), 0).versionCode,
                prefs.getInt("appVersion", -1));
        // The server has the same push id for this install's uuid.
        assertEquals(regId, TestServer.deviceIdFor(AmberApp.getSettings().obtainUuid()));
    }

    @Test
    public void userWaitingForCodeGoesToConfirmationAndFirstSignedInLaunchToCardOnboarding() {
        Settings settings = AmberApp.getSettings();
        settings.setPhoneNumber("07700900123");
        // A number saved with the waiting-for-code flag set sends the launcher to the code screen.
        settings.setWaitingForCode(true);

        Intent confirm = AppRunner.nextIntent(AppRunner.launch());
        assertEquals(ConfirmationActivity.class.getName(), confirm.getComponent().getClassName());

        // Once the flags show a finished sign-up, the next launch opens card onboarding.
        settings.setWaitingForCode(false);
        settings.setSignedIn(true);
        Intent card = AppRunner.nextIntent(AppRunner.launch());
        assertEquals(CardActivity.class.getName(), card.getComponent().getClassName());
    }

    @Test
    public void offlineFirstLaunchStillOpensRegistration() {
        // With no active network the launch still reaches registration.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Intent next = AppRunner.nextIntent(AppRunner.launch());
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
    }
}
