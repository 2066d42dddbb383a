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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmResults;

import org.junit.Before;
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
import uk.co.beldanor.lib.view.drawer.DrawerMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PromoTest {

    /** The Realm stand-in keeps its data for the whole test JVM, as Realm keeps it across app starts. */
    @Before
    public void forgetSavedCodes() {
        RealmResults<Promotion> promotions = Realm.getDefaultInstance().where(Promotion.class).findAll();
        while (!promotions.isEmpty()) {
            promotions.first().deleteFromRealm();
        }
        RealmResults<Referral> referrals = Realm.getDefaultInstance().where(Referral.class).findAll();
        while (!referrals.isEmpty()) {
            referrals.first().deleteFromRealm();
        }
    }

    /**
     * From the drawer with nothing saved: the empty state, the referral code fetched and shared;
     * the add dialog refuses an empty and an unknown code and keeps a known one. Opened again,
     * the saved codes are revalidated and only those still valid are listed.
     */
    @Test
    public void promoCodesAreAddedRevalidatedAndTheReferralShared() throws Exception {
        AppRunner.signIn("07700900123", "Pia Promo", "pia@example.com");
        Activity home = AppRunner.next(AppRunner.launch());
        Activity promos = AppRunner.next(openDrawerItem(home, R.id.nav_promos));
        assertTrue(promos instanceof PromoActivity);
        waitFor(promos, new Check() {
            public boolean done(Activity a) {
                return shareItemVisible(a);
            }
        });
        assertEquals(View.VISIBLE, promos.findViewById(R.id.errorLayout).getVisibility());
        assertEquals(View.GONE, promos.findViewById(R.id.tvErrorSubtitle).getVisibility());
        assertEquals(View.GONE, promos.findViewById(R.id.rvPromos).getVisibility());
        assertEquals("PIAP0123", Realm.getDefaultInstance().where(Referral.class).findAll().first().getReferralCode());

        shadowOf(promos).clickMenuItem(R.id.action_invite);
        Intent chooser = shadowOf(promos).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Pia Promo")
                && share.getStringExtra(Intent.EXTRA_TEXT).contains("PIAP0123"));

        promos.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enter a promo code", enter(dialog, ""));
        assertEquals("Invalid promo code", enter(dialog, "NOSUCH"));
        assertEquals(null, enter(dialog, "SUMMER19"));
        promos.findViewById(R.id.fab).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(null, enter(dialog, "WELCOME5"));
        assertFalse(dialog.isShowing());
        assertEquals(2, Realm.getDefaultInstance().where(Promotion.class).findAll().size());

        // Opened again: each saved code is checked; SUMMER19 has expired, so only WELCOME5 shows.
        Activity again = Robolectric.buildActivity(PromoActivity.class).setup().get();
        waitFor(again, new Check() {
            public boolean done(Activity a) {
                return !codes(a).isEmpty();
            }
        });
        AppRunner.idle(1000);
        assertEquals("[WELCOME5]", codes(again).toString());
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
        waitFor(promos, new Check() {
            public boolean done(Activity a) {
                return a.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE;
            }
        });
        TextView retry = (TextView) promos.findViewById(R.id.tvErrorSubtitle);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.GONE, promos.findViewById(R.id.rvPromos).getVisibility());

        register("07700900125", "Fay Friend");
        retry.performClick();
        waitFor(promos, new Check() {
            public boolean done(Activity a) {
                return !codes(a).isEmpty();
            }
        });
        assertEquals(View.VISIBLE, promos.findViewById(R.id.rvPromos).getVisibility());
        assertEquals(View.GONE, promos.findViewById(R.id.errorLayout).getVisibility());
    }

    private interface Check {
        boolean done(Activity activity);
    }

    private static void waitFor(Activity activity, Check check) {
        for (int i = 0; i < 150 && !check.done(activity); i++) {
            AppRunner.idle(100);
        }
        assertTrue("the screen did not reach the state", check.done(activity));
    }

    /** Types the code, presses OK and returns the field's error. */
    private static String enter(AlertDialog dialog, String code) {
        TextInputLayout wrapper = (TextInputLayout) dialog.findViewById(R.id.promo_code_wrapper);
        wrapper.setError(null);
        wrapper.getEditText().setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && dialog.isShowing() && wrapper.getError() == null; i++) {
            AppRunner.idle(100);
        }
        return wrapper.getError() == null ? null : wrapper.getError().toString();
    }

    private static boolean shareItemVisible(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.actionBar);
        return toolbar.getMenu().findItem(R.id.action_invite) != null
                && toolbar.getMenu().findItem(R.id.action_invite).isVisible();
    }

    private static List<String> codes(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvPromos);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            codes.add(((TextView) list.getChildAt(i).findViewById(R.id.tvCode)).getText().toString());
        }
        return codes;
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

    /** Signs another user up on the server, from another device. */
    private static void register(String telephone, String name) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("telephone", telephone);
        params.put("name", name);
        params.put("uuid", telephone + "-android");
        ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/register", params);
        params.clear();
        params.put("telephone", telephone);
        params.put("registrationCode", TestServer.codeFor(telephone));
        params.put("uuid", telephone + "-android");
        ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/registercodev1", params);
    }
}
