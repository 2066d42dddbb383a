/*
 * A business-account payment is tested from start to finish. Two accounts are verified first, and
 * the stored password of one is changed, so paying with it must open the login dialog again. Then
 * come the booking screen, the account picker, the login dialog and the further-details dialog.
 * That dialog rejects an empty order number before it accepts the answers. The end checks the
 * completion screen and the answers and password saved on the Realm account.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import uk.co.beldanor.lib.AppRunner;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.accounts.BusinessAccountsActivity;
import uk.co.beldanor.lib.activities.accounts.BusinessAccountsTest;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.db.account_models.Account;

/** Paying a booking by business account, from the booking screen's account button to completion. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class BookingAccountTest {

    @Test
    public void payByAccountAfterLoggingInAgain() throws Exception {
        BusinessAccountsActivity accounts = BusinessAccountsTest.verifiedAccount("ACME", "Jane", "jane123");
        // Adds a second account to the same screen, so the picker below offers two.
        BusinessAccountsTest.verifiedAccount(accounts, "GLOBEX", "Ana", "ana123");
        // The company changed Jane's password since she logged in on this phone.
        final Account acme = Realm.getDefaultInstance().where(Account.class).equalTo("id", "101").findFirst();
        // Realm objects can only be changed inside a write transaction.
        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                acme.currentUser.password = "old";
            }
        });

        Activity home = AppRunner.openFromDrawer(accounts, R.id.nav_home);
        LocationDetails pickup = AppRunner.place("Leeds Railway Station, New Station Street, Leeds LS1 4DY", 53.7950, -1.5474);
        BookingActivity.show(home, pickup);
        final BookingActivity booking = (BookingActivity) AppRunner.next(home);
        // Idling lets the new booking screen finish its start-up work before Book is tapped.
        AppRunner.idle(3000);
        booking.findViewById(R.id.btn_book).performClick();
        AppRunner.idle(1000);
        booking.findViewById(R.id.btn_pay_account).performClick();

        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner spinner = (Spinner) picker.findViewById(R.id.account_picker);
        // Both verified accounts are listed, and the first one is selected without any user
        // choice.
        assertEquals(2, spinner.getCount());
        assertEquals(0, spinner.getSelectedItemPosition());
        AppRunner.idle(100);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The login dialog is a fragment added later, so the test waits until the tag can be
        // found.
        AppRunner.waitFor(() -> dialog(booking, "AuthDialog") != null);
        View login = dialog(booking, "AuthDialog").getView();
        TextInputLayout password = (TextInputLayout) login.findViewById(R.id.account_password_wrapper);
        // The login form is filled in from the stored password, which the test changed to "old".
        assertEquals("old", password.getEditText().getText().toString());
        password.getEditText().setText("jane123");
        login.findViewById(R.id.account_verify_btn).performClick();

        AppRunner.waitFor(() -> dialog(booking, "DetailsDialog") != null);
        View details = dialog(booking, "DetailsDialog").getView();
        LinearLayout fields = (LinearLayout) details.findViewById(R.id.account_further_detail_container);
        // The account asks two further questions: row 0 is a text field (the order number) and row
        // 1 is a spinner (the department).
        assertEquals(2, fields.getChildCount());
        TextInputLayout po = (TextInputLayout) fields.getChildAt(0).findViewById(R.id.account_further_detail_wrapper);
        Spinner dept = (Spinner) fields.getChildAt(1).findViewById(R.id.account_spinner);
        details.findViewById(R.id.account_further_verify_btn).performClick();
        // Submitting with the order number empty sets the required_field error, and the dialog
        // stays open.
        assertEquals(booking.getString(R.string.required_field), po.getError());
        assertTrue(dialog(booking, "DetailsDialog").isVisible());

        po.getEditText().setText("PO-77");
        // Spinner position 2 is the department that the final checks expect as "Finance".
        dept.setSelection(2);
        details.findViewById(R.id.account_further_verify_btn).performClick();

        Activity done = AppRunner.next(booking);
        assertTrue(done instanceof CompletionActivity);
        assertEquals(booking.getString(R.string.payment_type_account),
                ((TextView) done.findViewById(R.id.numberCard)).getText().toString());
        // acme is a managed Realm object, so these reads see the answers and password that the
        // payment flow saved.
        assertEquals("PO-77", acme.account_fields.get(0).answer);
        assertEquals("Finance", acme.account_fields.get(1).answer);
        assertEquals("jane123", acme.currentUser.password);
        assertTrue(acme.currentUser.isAuthenticated);
    }

    private static DialogFragment dialog(BookingActivity booking, String tag) {
        // Returns null until a fragment with this tag has been added.
        return (DialogFragment) booking.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
