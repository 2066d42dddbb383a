/*
 * Robolectric tests for sign-up: the registration form, its field checks and the server's replies,
 * then the four-digit code on the confirmation screen. Some tests drive the screens that AppRunner
 * launches and read the next started Intent. Others call the server directly through ServerFacade,
 * using the private helpers register, confirm and bookFromAnEarlierPhone to set up state first.
 * Settings and the Realm and SQLite stores are then checked for what the app saved. Each test
 * makes new phone numbers with newPhone, so registrations made by different tests use different
 * numbers.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.beldanor.lib.AppRunner;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.TestServer;
import uk.co.beldanor.lib.activities.onboarding.CardActivity;
import uk.co.beldanor.lib.activities.promos.api.model.DiscountType;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.networking.ServerFacade;

/** A new user registers (RegistrationActivity) and confirms the SMS code (ConfirmationActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SignUpTest {

    @Test
    public void newUserRegistersAndIsAskedForTheCode() {
        Activity registration = AppRunner.next(AppRunner.launch());
        // The registration toolbar has a navigation icon.
        assertNotNull(((Toolbar) registration.findViewById(R.id.actionBar)).getNavigationIcon());
        String phone = newPhone();
        type(registration, R.id.etxt_number, phone);
        type(registration, R.id.etxt_name, "Ann Newcomer");
        type(registration, R.id.etxt_email, "ann@example.com");

        // The done area shows only once all three fields are valid; the next test shows it hidden
        // for a short number.
        View done = registration.findViewById(R.id.ly_done);
        assertTrue(done.isShown());
        done.performClick();
        // The done area is disabled right after the click, while the registration request runs.
        assertFalse(done.isEnabled());

        // The next Intent started must be for ConfirmationActivity, after the server has issued a
        // code for the number.
        Intent confirm = AppRunner.nextIntent(registration);
        assertEquals(ConfirmationActivity.class.getName(), confirm.getComponent().getClassName());
        assertNotNull(TestServer.codeFor(phone));
        Settings settings = AmberApp.getSettings();
        // Registration stores the number, name and email in Settings before the code is entered.
        assertEquals(phone, settings.getPhoneNumber());
        assertEquals("Ann Newcomer", settings.getUserName());
        assertEquals("ann@example.com", settings.getEmail());
    }

    @Test
    public void badFieldSendsNothingAndAFailedReplyShowsTheServersText() {
        Activity registration = AppRunner.next(AppRunner.launch());
        // "0770" is too short for a mobile number, so the done area stays hidden.
        type(registration, R.id.etxt_number, "0770");
        type(registration, R.id.etxt_name, "Bob Badnumber");
        type(registration, R.id.etxt_email, "bob@example.com");
        assertFalse(registration.findViewById(R.id.ly_done).isShown());

        EditText email = (EditText) registration.findViewById(R.id.etxt_email);
        // Enter on the email field still runs the checks; the error lands on the number field and
        // no dialog opens, so no request is sent.
        email.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(registration.getString(R.string.err_wrong_mobile),
                String.valueOf(((EditText) registration.findViewById(R.id.etxt_number)).getError()));
        assertNull(ShadowDialog.getLatestDialog());

        type(registration, R.id.etxt_number, newPhone());
        // An unknown referral code makes the server fail the request, and ErrorActivity receives
        // the server's own text in its "message" extra.
        type(registration, R.id.etReferralCode, "NOSUCH99");
        registration.findViewById(R.id.ly_done).performClick();
        Intent error = AppRunner.nextIntent(registration);
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("Referral code NOSUCH99 is not valid", error.getStringExtra("message"));

        // With the referral field cleared, the same form goes through to ConfirmationActivity.
        type(registration, R.id.etReferralCode, "");
        registration.findViewById(R.id.ly_done).performClick();
        assertEquals(ConfirmationActivity.class.getName(), AppRunner.nextIntent(registration).getComponent().getClassName());
    }

    @Test
    public void referralVoucherIsKeptAsAPromotionWithItsDiscount() throws Exception {
        TestServer.get();
        String friend = newPhone();
        String friendUuid = UUID.randomUUID().toString();
        // The friend registers and confirms directly through the server so that a referral code
        // can be requested under the friend's uuid.
        register(friend, "Fred Friend", friendUuid);
        confirm(friend, TestServer.codeFor(friend), friendUuid);
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", friendUuid);
        String code = ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/promo/referral", params)
                .getJSONObject("referral").getString("code");

        Activity registration = AppRunner.next(AppRunner.launch());
        type(registration, R.id.etxt_number, newPhone());
        type(registration, R.id.etxt_name, "Ann Invited");
        type(registration, R.id.etxt_email, "ann.invited@example.com");
        type(registration, R.id.etReferralCode, code);
        Locale locale = Locale.getDefault();
        // France is set as the default locale while the referral is applied; the description must
        // still end in "5.00", with a dot where a French format would use a comma.
        Locale.setDefault(Locale.FRANCE);
        try {
            registration.findViewById(R.id.ly_done).performClick();
            // Waits for the started Intent, which comes after the registration reply and its
            // voucher are handled.
            AppRunner.nextIntent(registration);
        } finally {
            Locale.setDefault(locale);
        }

        // The voucher is looked up in Realm by its code, kept in the field mCode.
        Promotion promo = Realm.getDefaultInstance().where(Promotion.class).equalTo("mCode", code).findFirst();
        assertNotNull(promo.getExpiration());
        assertEquals(DiscountType.AMOUNT_OFF, promo.getDiscountType());
        assertEquals(5.0, promo.getDiscount().getOff(), 0.001);
        assertTrue(promo.getDescription().endsWith("5.00 off your first ride"));
    }

    @Test
    public void rightCodeSignsInFillsThePickupsAndOpensCardOnboarding() throws Exception {
        String phone = newPhone();
        String pickup = "Kirkgate Market, Vicar Lane, Leeds LS2 7HY";
        // A booking made under this number with a different uuid; after confirming, its pickup
        // must appear once in the app's location table.
        bookFromAnEarlierPhone(phone, pickup);
        Activity confirmation = registered(phone);

        typeCode(confirmation, TestServer.codeFor(phone));
        View done = confirmation.findViewById(R.id.btn_register);
        // Once all four digit fields are filled, the register button is shown and enabled.
        assertTrue(done.isShown() && done.isEnabled());
        done.performClick();
        assertFalse(done.isEnabled());

        // A right code signs the user in, clears the waiting-for-code flag and opens card
        // onboarding.
        Intent next = AppRunner.nextIntent(confirmation);
        assertEquals(CardActivity.class.getName(), next.getComponent().getClassName());
        Settings settings = AmberApp.getSettings();
        assertTrue(settings.isSignedIn());
        assertFalse(settings.isWaitingForCode());
        Cursor rows = DataBaseHelper.getDB().query("location", null, "description = ?", new String[] {pickup},
                null, null, null);
        assertEquals(1, rows.getCount());
        rows.close();
    }

    @Test
    public void wrongCodeShowsItsToastAndStays() throws Exception {
        String phone = newPhone();
        Activity confirmation = registered(phone);
        ((EditText) confirmation.findViewById(R.id.etxt1)).setText("1");
        AppRunner.idle(200);
        confirmation.findViewById(R.id.etxt4).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertNull(ShadowDialog.getLatestDialog());

        // Builds a code that always differs from the right one: the server's code plus one,
        // wrapped with % 10000 and zero-padded to four digits. For example, "0420" gives "0421"
        // and "9999" gives "0000".
        typeCode(confirmation, String.format(Locale.UK, "%04d", (Integer.parseInt(TestServer.codeFor(phone)) + 1) % 10000));
        confirmation.findViewById(R.id.btn_register).performClick();

        // Idles in 100 ms steps, at most 100 times, until the server's reply produces a toast.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            AppRunner.idle(100);
        }
        assertEquals("Wrong passcode", ShadowToast.getTextOfLatestToast());
        // A wrong code starts no activity, keeps the screen open and leaves the user signed out.
        assertNull(shadowOf(confirmation).getNextStartedActivity());
        assertFalse(confirmation.isFinishing());
        assertFalse(AmberApp.getSettings().isSignedIn());
    }

    @Test
    public void leavingDuringARequestDismissesItsProgress() throws Exception {
        String phone = newPhone();
        registered(phone);
        // A second confirmation screen is built for the same number; the one returned by
        // registered is not used.
        ActivityController<ConfirmationActivity> confirmation = Robolectric.buildActivity(ConfirmationActivity.class).setup();
        typeCode(confirmation.get(), TestServer.codeFor(phone));
        confirmation.get().findViewById(R.id.btn_register).performClick();
        // Destroying before any idling leaves the code request pending, and its progress dialog
        // must be dismissed.
        confirmation.destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ActivityController<RegistrationActivity> registration = Robolectric.buildActivity(RegistrationActivity.class).setup();
        type(registration.get(), R.id.etxt_number, newPhone());
        type(registration.get(), R.id.etxt_name, "Lea Leaving");
        type(registration.get(), R.id.etxt_email, "lea@example.com");
        // The registration screen is also destroyed straight after the click, while its request is
        // still pending.
        registration.get().findViewById(R.id.ly_done).performClick();
        registration.destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The confirmation screen as RegistrationActivity opens it after the server took the number. */
    private static Activity registered(String phone) throws Exception {
        TestServer.get();
        AppRunner.grantPermissions();
        Settings settings = AmberApp.getSettings();
        // Registers under the app's own uuid, so the server issues a code for this phone before
        // the screen opens.
        register(phone, "Carl Coder", settings.obtainUuid());
        settings.setPhoneNumber(phone);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfirmationActivity.class);
        return Robolectric.buildActivity(ConfirmationActivity.class, intent).setup().get();
    }

    /**
     * Posts the number, name, uuid and the app's taxi company id to the registration endpoint; the
     * reply is ignored.
     */
    private static void register(String phone, String name, String uuid) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("telephone", phone);
        params.put("name", name);
        params.put("uuid", uuid);
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/register", params);
    }

    /**
     * Posts the SMS code for the number and uuid, and returns the server's JSON reply.
     */
    private static JSONObject confirm(String phone, String code, String uuid) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("telephone", phone);
        params.put("registrationCode", code);
        params.put("uuid", uuid);
        return ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/registercodev1", params);
    }

    /** A booking this number made on another phone, some day ahead. */
    private static void bookFromAnEarlierPhone(String phone, String pickup) throws Exception {
        TestServer.get();
        HashMap<String, String> params = new HashMap<>();
        params.put("telephone", phone);
        // A random uuid stands for a phone other than the one the test signs in on.
        params.put("uuid", UUID.randomUUID().toString());
        params.put("pickupDescription", pickup);
        params.put("numberOfPassengers", "1");
        // The booking time is formatted in UK day/month order, between 30 and 329 whole days ahead
        // (86400000 ms per day). For example, Math.random() of 0.5 gives 180 days.
        params.put("bookTime", new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK)
                .format(System.currentTimeMillis() + (long) (Math.random() * 300 + 30) * 86400000L));
        // optInt returns 0 when "success" is missing, so the booking must have been accepted
        // outright.
        assertEquals(1, ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/bookv1", params)
                .optInt("success"));
    }

    /**
     * Puts one character of the code in each digit field, idling 200 ms after each; the code needs
     * at least four characters, or substring throws.
     */
    private static void typeCode(Activity confirmation, String code) {
        int[] digits = {R.id.etxt1, R.id.etxt2, R.id.etxt3, R.id.etxt4};
        for (int i = 0; i < 4; i++) {
            ((EditText) confirmation.findViewById(digits[i])).setText(code.substring(i, i + 1));
            AppRunner.idle(200);
        }
    }

    /**
     * Sets a field's text and idles 10 ms so the screen's watchers react before the next step.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        AppRunner.idle(10);
    }

    /**
     * Same form as the numbers in the other tests: "07700" plus a value from 100000 to 999998.
     */
    private static String newPhone() {
        return "07700" + (100000 + (int) (Math.random() * 899999));
    }
}
