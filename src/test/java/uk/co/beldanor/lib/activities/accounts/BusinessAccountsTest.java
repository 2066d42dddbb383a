/*
 * Robolectric tests for the business accounts screen, where a signed-in user adds an account by
 * its identifier, picks a user, enters that user's password, and can later delete the account.
 * Each screen is reached by signing in and choosing the accounts entry in the home drawer. Tests
 * find the page in use through shown, which returns the fragment in the container. Each account
 * request is followed by AppRunner.waitFor until that page changes or an error appears. Accounts
 * are read back from Realm. The public verifiedAccount helpers and accountsScreen let other tests
 * start from a verified account.
 */
package uk.co.beldanor.lib.activities.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import io.realm.Realm;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import uk.co.beldanor.lib.AppRunner;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.accounts.fragments.BusinessAccountAuthFragment;
import uk.co.beldanor.lib.activities.accounts.fragments.BusinessListFragment;
import uk.co.beldanor.lib.activities.accounts.fragments.WelcomeFragment;
import uk.co.beldanor.lib.db.account_models.Account;

/** The business accounts screen, reached from the drawer of the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class BusinessAccountsTest {

    @Test
    public void addAccountByIdentifier() throws Exception {
        BusinessAccountsActivity screen = accountsScreen();
        assertTrue(shown(screen) instanceof WelcomeFragment);
        // A separate screen is rebuilt through recreate, and its container must still hold a
        // single child view after the rebuild.
        BusinessAccountsActivity turned = Robolectric.buildActivity(BusinessAccountsActivity.class).setup().recreate().get();
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.fragment_container)).getChildCount());

        shown(screen).getView().findViewById(R.id.welcome_add_account_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextInputLayout wrapper = (TextInputLayout) dialog.findViewById(R.id.account_id_wrapper);
        // Confirming with an empty identifier shows enter_account on the field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(screen.getString(R.string.enter_account), wrapper.getError());

        wrapper.getEditText().setText("NOSUCH");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An unknown identifier gets account_error once the server replies; the dialog stays open
        // so another identifier can be tried.
        AppRunner.waitFor(() -> screen.getString(R.string.account_error).equals(String.valueOf(wrapper.getError())));

        wrapper.getEditText().setText("ACME");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A known identifier closes the dialog, opens the verify page and stores the account, with
        // its two users, in Realm under id "101".
        AppRunner.waitFor(() -> shown(screen) instanceof BusinessAccountAuthFragment);
        assertTrue(!dialog.isShowing());
        Account stored = Realm.getDefaultInstance().where(Account.class).equalTo("id", "101").findFirst();
        assertEquals("ACME", stored.account_identifier);
        assertEquals(2, stored.users.size());
        assertEquals("Acme Logistics Ltd",
                ((TextView) shown(screen).getView().findViewById(R.id.header_account_name)).getText().toString());
    }

    @Test
    public void listOpensAccountAndAddsAnother() throws Exception {
        // After an account exists, leaving for home and coming back through the drawer shows the
        // list page instead of the welcome page.
        BusinessAccountsActivity screen = (BusinessAccountsActivity) AppRunner.openFromDrawer(
                AppRunner.openFromDrawer(screenWithAccount("ACME"), R.id.nav_home), R.id.nav_accounts);
        assertTrue(shown(screen) instanceof BusinessListFragment);
        ListView list = (ListView) shown(screen).getView().findViewById(R.id.business_list);
        assertEquals("Acme Logistics Ltd", list.getAdapter().getItem(0));

        shown(screen).getView().findViewById(R.id.business_list_add_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Cancel closes the add dialog without adding anything.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Clicking the first row opens the verify page for that account.
        list.performItemClick(null, 0, 0);
        AppRunner.idle(100);
        assertTrue(shown(screen) instanceof BusinessAccountAuthFragment);
        assertEquals("Acme Logistics Ltd",
                ((TextView) shown(screen).getView().findViewById(R.id.header_account_name)).getText().toString());
    }

    @Test
    public void verifyUser() throws Exception {
        BusinessAccountsActivity screen = screenWithAccount("ACME");
        TextInputLayout password = (TextInputLayout) shown(screen).getView().findViewById(R.id.account_password_wrapper);
        AutoCompleteTextView user = (AutoCompleteTextView) shown(screen).getView().findViewById(R.id.account_spinner);
        // Verifying with no user chosen puts account_error on the password field.
        shown(screen).getView().findViewById(R.id.account_verify_btn).performClick();
        assertEquals(screen.getString(R.string.account_error), password.getError());

        chooseUser(user, "Tom");
        shown(screen).getView().findViewById(R.id.account_verify_btn).performClick();
        // With a user chosen but no password, the field shows enter_password instead.
        assertEquals(screen.getString(R.string.enter_password), password.getError());

        password.getEditText().setText("wrong");
        shown(screen).getView().findViewById(R.id.account_verify_btn).performClick();
        // A wrong password is rejected by the server with account_error.
        AppRunner.waitFor(() -> screen.getString(R.string.account_error).equals(String.valueOf(password.getError())));

        password.getEditText().setText("tom123");
        shown(screen).getView().findViewById(R.id.account_verify_btn).performClick();
        // A right password returns to the list and stores that user as the account's current user,
        // authenticated, with the password given.
        AppRunner.waitFor(() -> shown(screen) instanceof BusinessListFragment);
        Account stored = Realm.getDefaultInstance().where(Account.class).equalTo("id", "101").findFirst();
        assertEquals("8", stored.currentUser.user_id);
        assertTrue(stored.currentUser.isAuthenticated);
        assertEquals("tom123", stored.currentUser.password);
    }

    @Test
    public void deleteAccount() throws Exception {
        BusinessAccountsActivity screen = screenWithAccount("ACME");
        AppRunner.idle(100);
        ((Toolbar) screen.findViewById(R.id.actionBar)).getMenu().performIdentifierAction(R.id.action_delete, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle(100);
        // The account is gone from Realm, and the list page shows no rows.
        assertNull(Realm.getDefaultInstance().where(Account.class).equalTo("id", "101").findFirst());
        assertTrue(shown(screen) instanceof BusinessListFragment);
        ListView list = (ListView) shown(screen).getView().findViewById(R.id.business_list);
        assertEquals(0, list.getAdapter().getCount());
    }

    /** Types the start of a user's name and picks the name it offers. */
    private static void chooseUser(AutoCompleteTextView user, String start) {
        // Focus and the typed text let the suggestions filter; the idle lets filtering finish
        // before the drop-down opens.
        user.requestFocus();
        user.setText(start);
        AppRunner.idle(100);
        user.showDropDown();
        // The latest popup window holds the drop-down list, and its first row, the first name
        // matching the start, is clicked.
        ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.performItemClick(popup.getAdapter().getView(0, null, popup), 0, 0);
    }

    /** Opens the accounts screen, adds the account and verifies the user; the list then shows. */
    public static BusinessAccountsActivity verifiedAccount(String identifier, String user, String password)
            throws Exception {
        // Returns with the list page showing and the user verified.
        BusinessAccountsActivity screen = screenWithAccount(identifier);
        verify(screen, user, password);
        return screen;
    }

    /** Adds another account from the list shown on the screen, and verifies its user. */
    public static void verifiedAccount(BusinessAccountsActivity screen, String identifier, String user,
                                       String password) {
        // Starts from the list page, so it works only after an account has been verified.
        shown(screen).getView().findViewById(R.id.business_list_add_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputLayout) dialog.findViewById(R.id.account_id_wrapper)).getEditText().setText(identifier);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> shown(screen) instanceof BusinessAccountAuthFragment);
        verify(screen, user, password);
    }

    /**
     * Picks the user, enters the password and waits until the list page replaces the verify page.
     */
    private static void verify(BusinessAccountsActivity screen, String user, String password) {
        View page = shown(screen).getView();
        chooseUser((AutoCompleteTextView) page.findViewById(R.id.account_spinner), user);
        ((TextInputLayout) page.findViewById(R.id.account_password_wrapper)).getEditText().setText(password);
        page.findViewById(R.id.account_verify_btn).performClick();
        AppRunner.waitFor(() -> shown(screen) instanceof BusinessListFragment);
    }

    /** Adds the account through the welcome page, leaving its verify page showing. */
    private static BusinessAccountsActivity screenWithAccount(String identifier) throws Exception {
        // Returns on the verify page of the new account, with no user chosen yet.
        BusinessAccountsActivity screen = accountsScreen();
        shown(screen).getView().findViewById(R.id.welcome_add_account_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputLayout) dialog.findViewById(R.id.account_id_wrapper)).getEditText().setText(identifier);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> shown(screen) instanceof BusinessAccountAuthFragment);
        return screen;
    }

    /** Signs in, starts the app and chooses the drawer's accounts entry on the home screen. */
    static BusinessAccountsActivity accountsScreen() throws Exception {
        // The number is "07700900" plus a value from 100 to 899, so a new sign-in number is likely
        // on each run.
        AppRunner.signIn("07700900" + (100 + (int) (Math.random() * 800)), "Jo Bloggs", "jo@example.com");
        return (BusinessAccountsActivity) AppRunner.openFromDrawer(AppRunner.next(AppRunner.launch()), R.id.nav_accounts);
    }

    static Fragment shown(BusinessAccountsActivity screen) {
        // Whatever fragment the container holds at the time of the call, so the page is read again
        // after every change.
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
