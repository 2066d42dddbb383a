/*
 * With no user signed in, launching the app is expected to go from the splash screen to
 * registration. Native graphics mode lets each screen be drawn, and each one is saved under
 * target/screens, named by its activity's simple class name.
 */
package uk.co.beldanor.lib;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import uk.co.beldanor.lib.activities.RegistrationActivity;
import uk.co.beldanor.lib.activities.SplashActivity;

/** The start command: starts the app from its launcher and pictures each screen it reaches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartAppTest {

    @Test
    public void newUserGoesFromSplashToRegistration() throws Exception {
        Activity splash = AppRunner.launch();
        show(splash);
        // AppRunner.next returns the activity that the splash screen started.
        Activity next = AppRunner.next(splash);
        show(next);
        assertTrue(splash instanceof SplashActivity);
        assertTrue(next instanceof RegistrationActivity);
    }

    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        // The picture file is named after the class, so a second screen of the same class would
        // overwrite the first.
        AppRunner.picture(activity, name);
        System.out.println("Showing: " + name + " (target/screens/" + name + ".png)");
    }
}
