/*
 * Drives the card onboarding screen through both of its exits, each on a freshly built activity.
 * open builds the screen from an explicit intent and runs it to the resumed state. button finds
 * the exit's clickable view by its label. The test then checks which activity each exit starts and
 * that the card screen finishes behind it.
 */
package uk.co.beldanor.lib.activities.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.beldanor.lib.AppRunner;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.HomeActivity;
import uk.co.beldanor.lib.activities.ListCardsActivity;
import uk.co.beldanor.lib.app.AmberApp;

/** Card onboarding, as ConfirmationActivity and SplashActivity open it after the first sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CardActivityTest {

    @Test
    public void skipGoesHomeAndAddOpensTheCardsToPay() {
        Activity card = open();
        // Setting up the screen has already cleared the first-launch flag, before any button is
        // pressed.
        assertFalse(AmberApp.getSettings().getCardFirstLaunch());
        button(card, R.string.lb_skip).performClick();
        Intent home = AppRunner.nextIntent(card);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(card.isFinishing());

        // A second activity is built because the first one is already finishing after Skip.
        card = open();
        button(card, R.string.add_card).performClick();
        Intent cards = AppRunner.nextIntent(card);
        assertEquals(ListCardsActivity.class.getName(), cards.getComponent().getClassName());
        // The payment extra must be present and true; its false default makes a missing extra fail
        // here.
        assertTrue(cards.getBooleanExtra("payment", false));
        assertTrue(card.isFinishing());
    }

    private static Activity open() {
        // Permissions are granted before setup() so the lifecycle runs with them in place.
        AppRunner.grantPermissions();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // setup() runs create, start, post-create, resume and visible, so the views can be
        // searched as soon as this returns.
        return Robolectric.buildActivity(CardActivity.class, intent).setup().get();
    }

    private static View button(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches by the localized label, not by id; this matches every view whose text contains
        // the label, ignoring case, plain text views included, hence the clickable filter below.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isClickable()) {
                return view;
            }
        }
        // When nothing clickable matches, the test fails with the label in the message instead of
        // getting null.
        throw new AssertionError("No button " + activity.getString(text));
    }
}
