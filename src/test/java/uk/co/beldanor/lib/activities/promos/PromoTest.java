/*
 * Runs the promotions screen against the test server and the default Realm in two scenarios. In
 * the first, a user with no saved codes adds codes through the dialog and shares a referral. In
 * the second, the screen opens with a saved code that the server cannot check until the friend who
 * issued it has registered. The helpers type into the dialog and poll for its error, read the
 * invite menu item, and lay out the list to read the codes it shows. The tests assert stored
 * Promotion and Referral rows in Realm directly, next to what the screen shows.
 */
package uk.co.beldanor.lib.activities.promos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import uk.co.beldanor.lib.AppRunner;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.TestServer;
import uk.co.beldanor.lib.activities.promos.api.model.Discount;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.activities.promos.api.model.Referral;
import uk.co.beldanor.lib.networking.ServerFacade;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PromoTest {

    /** Empty state, referral fetched and shared, codes added; reopened, only valid ones listed. */
    @Test
    public void promoCodesAreAddedRevalidatedAndTheReferralShared() throws Exception {
        AppRunner.signIn("07700900123", "Pia Promo", "pia@example.com");
        // Goes from launch to the screen after the splash, then through the drawer's promos entry.
        Activity promos = AppRunner.openFromDrawer(AppRunner.next(AppRunner.launch()), R.id.nav_promos);
        assertTrue(promos instanceof PromoActivity);
        // The invite item becoming visible is the signal the test waits on before it checks the
        // first load.
        AppRunner.waitFor(() -> shareItemVisible(promos));
        // With no codes saved, the error layout is the empty state: it is shown, its retry
        // subtitle stays hidden and the list is gone.
        assertEquals(View.VISIBLE, promos.findViewById(R.id.errorLayout).getVisibility());
        assertEquals(View.GONE, promos.findViewById(R.id.tvErrorSubtitle).getVisibility());
        assertEquals(View.GONE, promos.findViewById(R.id.rvPromos).getVisibility());
        // The referral is stored in Realm, not only displayed.
        assertEquals("PIAP0123", Realm.getDefaultInstance().where(Referral.class).findAll().first().getReferralCode());

        shadowOf(promos).clickMenuItem(R.id.action_invite);
        // The started activity is a chooser, and the actual share intent sits inside its
        // EXTRA_INTENT.
        Intent share = shadowOf(promos).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("Pia Promo invites .*PIAP0123.*"));

        promos.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each call returns the field's error or null; the dialog stays open across the first
        // three calls.
        assertEquals("Enter a promo code", enter(dialog, ""));
        assertEquals("Invalid promo code", enter(dialog, "NOSUCH"));
        assertEquals("This promo code is not valid", enter(dialog, "SUMMER19"));
        // Only the accepted code closes the dialog and saves a row, which leaves exactly one
        // Promotion.
        assertEquals(null, enter(dialog, "WELCOME5"));
        assertFalse(dialog.isShowing());
        assertEquals(1, Realm.getDefaultInstance().where(Promotion.class).findAll().size());

        // Opened again: each saved code is checked; SUMMER19, saved before it expired, is dropped.
        Discount off = new Discount();
        // Stores SUMMER19 directly, bypassing the dialog, so the reopened screen has two saved
        // codes to revalidate.
        off.setType(1);
        off.setOff(3);
        new PromotionRepositoryImpl(Realm.getDefaultInstance()).storePromotion(
                new Promotion("Summer 2019", "3.00 off summer rides", "SUMMER19", true, off));
        Activity again = Robolectric.buildActivity(PromoActivity.class).setup().get();
        // Two separate waits, because rows can appear before the rejected code has been deleted
        // from Realm.
        AppRunner.waitFor(() -> !codes(again).isEmpty());
        AppRunner.waitFor(() -> Realm.getDefaultInstance().where(Promotion.class).findAll().size() == 1);
        assertEquals("[WELCOME5]", codes(again).toString());
        assertEquals(1, Realm.getDefaultInstance().where(Promotion.class).findAll().size());
        assertTrue(shareItemVisible(again));
    }

    /** A saved code the server cannot check shows the error; its retry loads the list again. */
    @Test
    public void failedLoadShowsTheErrorAndRetries() throws Exception {
        AppRunner.signIn("07700900124", "Rob Retry", "rob@example.com");
        // A friend's invitation code, saved before the friend's sign-up reached the server.
        Discount off = new Discount();
        off.setType(1);
        off.setOff(5);
        new PromotionRepositoryImpl(Realm.getDefaultInstance()).storePromotion(
                new Promotion("Invited by Fay", "5.00 off your first ride", "FAYF0125", true, off));
        Activity promos = Robolectric.buildActivity(PromoActivity.class).setup().get();
        // On this failure path the retry subtitle becomes visible, which is what tells it apart
        // from the empty state.
        AppRunner.waitFor(() -> promos.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
        TextView retry = (TextView) promos.findViewById(R.id.tvErrorSubtitle);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.GONE, promos.findViewById(R.id.rvPromos).getVisibility());

        // Registers the friend's number and then confirms it with the code the server issued for
        // it, after which the saved code passes the check.
        HashMap<String, String> params = new HashMap<>();
        params.put("telephone", "07700900125");
        params.put("name", "Fay Friend");
        params.put("uuid", "fay-android");
        ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/register", params);
        params.put("registrationCode", TestServer.codeFor("07700900125"));
        ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/registercodev1", params);
        // Retry reloads the same activity, which then shows rows and hides the error.
        retry.performClick();
        AppRunner.waitFor(() -> !codes(promos).isEmpty());
        assertEquals(View.VISIBLE, promos.findViewById(R.id.rvPromos).getVisibility());
        assertEquals(View.GONE, promos.findViewById(R.id.errorLayout).getVisibility());
    }

    /** Types the code, presses OK and returns the field's error. */
    private static String enter(AlertDialog dialog, String code) {
        TextInputLayout wrapper = (TextInputLayout) dialog.findViewById(R.id.promo_code_wrapper);
        // Clears the previous error first; otherwise the poll below would stop at once on the last
        // call's message.
        wrapper.setError(null);
        wrapper.getEditText().setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls up to 100 × 100 ms, about 10 s, and stops when the dialog closes or an error
        // appears. A timeout also yields null, so callers confirm success with isShowing.
        for (int i = 0; i < 100 && dialog.isShowing() && wrapper.getError() == null; i++) {
            AppRunner.idle(100);
        }
        return wrapper.getError() == null ? null : wrapper.getError().toString();
    }

    private static boolean shareItemVisible(Activity activity) {
        // A missing item counts as not visible.
        android.view.MenuItem item = ((Toolbar) activity.findViewById(R.id.actionBar)).getMenu().findItem(R.id.action_invite);
        return item != null && item.isVisible();
    }

    private static List<String> codes(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvPromos);
        // The list is measured and laid out by hand at 1080×1920 so RecyclerView creates its child
        // rows; only those laid-out children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            codes.add(((TextView) list.getChildAt(i).findViewById(R.id.tvCode)).getText().toString());
        }
        return codes;
    }
}
