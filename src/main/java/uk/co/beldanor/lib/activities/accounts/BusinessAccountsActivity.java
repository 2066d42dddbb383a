/*
 * Hosts the business-account screens in a single fragment container, switching between a welcome
 * screen, a list of saved accounts and a login screen for one account. onCreate opens the default
 * Realm, builds the repository on it and loads the saved accounts, which decide the first
 * fragment. An account identifier entered in the dialog is looked up through the repository's
 * Retrofit callbacks; on success the account is saved and its login screen is pushed. A successful
 * login marks the user as authenticated inside a Realm transaction, then clears the back stack and
 * shows the list. The Realm opened in onCreate is shared with the fragments through the repository
 * and is closed in onDestroy.
 */
package uk.co.beldanor.lib.activities.accounts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.accounts.fragments.BusinessAccountAuthFragment;
import uk.co.beldanor.lib.activities.accounts.fragments.BusinessListFragment;
import uk.co.beldanor.lib.activities.accounts.fragments.WelcomeFragment;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.db.account_models.Account;
import uk.co.beldanor.lib.db.account_models.AccountResponse;
import uk.co.beldanor.lib.db.account_models.AccountUser;
import uk.co.beldanor.lib.db.account_models.AccountUserResponse;
import uk.co.beldanor.lib.networking.accounts.BusinessAccountsRepository;
import uk.co.beldanor.lib.utils.CrashlyticsWrapper;
import uk.co.beldanor.lib.view.AccountIDDialog;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

/**
 * Implements the listener interfaces of the welcome, list and auth fragments, so those fragments
 * call back into this activity for navigation, lookups and logins.
 */
public class BusinessAccountsActivity extends AmberActivity implements WelcomeFragment.OnFragmentInteractionListener, BusinessListFragment.OnListFragmentInteractionListener, BusinessAccountAuthFragment.OnFragmentInteractionListener {

    /**
     * Public because BusinessAccountAuthFragment reads drawerHelper and businessAccountsRepository
     * from its host activity when it is embedded here.
     */
    public DrawerHelper drawerHelper;
    public Realm realm;
    public BusinessAccountsRepository businessAccountsRepository;

    /**
     * Set whenever the account-ID prompt is opened; both callbacks in getAccountByID use it to
     * show errors and to close the prompt.
     */
    private AccountIDDialog dialog;
    private List<Account> accounts = new ArrayList<>();

    /**
     * Starts this activity from any Context.
     */
    public static void show(Context context) {
        context.startActivity(new Intent(context, BusinessAccountsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_business_account);

        realm = Realm.getDefaultInstance();
        // With auto-refresh on, this looper-thread Realm picks up writes committed elsewhere, so
        // later repository queries see fresh data.
        realm.setAutoRefresh(true);
        businessAccountsRepository = new BusinessAccountsRepository(realm);
        accounts = businessAccountsRepository.findAccounts();
        drawerHelper = bootstrapDrawer();
        drawerHelper.setTitle(getString(R.string.business_account));
        // A recreated screen gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            setupFragment();
        }

    }

    /**
     * With at least one saved account the list is shown, otherwise the welcome screen. Neither is
     * put on the back stack, so pressing back from either one leaves the activity.
     */
    void setupFragment() {
        if(accounts.size() > 0) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, BusinessListFragment.newInstance(),
                    BusinessListFragment.class.getSimpleName()).commit();
        } else {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, WelcomeFragment.newInstance(),
                    WelcomeFragment.class.getSimpleName()).commit();
        }
    }

    /**
     * Each fragment is tagged with its class's simple name, which is how
     * onBusinessAuth_ValidateLogin finds the auth fragment again. The back-stack name is only a
     * label, because moveToListFragment pops every entry regardless of name.
     */
    void moveToFragment(Fragment fragment, String backstack) {
        getSupportFragmentManager().beginTransaction().addToBackStack(backstack).replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName()).commit();
    }

    /**
     * Resolves an identifier typed into the prompt. On success the account is saved, the prompt is
     * cleared and closed, and the login screen is pushed. On failure the prompt stays open and
     * shows an error.
     */
    public void getAccountByID(final String account_identifier) {
        businessAccountsRepository.getAccountByIdentifier(account_identifier, new Callback<AccountResponse>() {
            @Override
            public void onResponse(Call<AccountResponse> call, Response<AccountResponse> response) {

                AccountResponse accountResponse = response.body();
                Account account = accountResponse.account;
                // Stores the identifier the user typed on the account before it is saved.
                account.account_identifier = account_identifier;
                businessAccountsRepository.saveAccount(account);
                dialog.removeAccountIDError();
                dialog.dismissAccountIDDialog();
                // Saving must come first, because the auth fragment receives only account.id and
                // reloads the account from the repository. The false argument shows it embedded in
                // this activity's container rather than as a dialog.
                moveToFragment(BusinessAccountAuthFragment.newInstance(account, false), String.valueOf(WelcomeFragment.class));


            }

            @Override
            public void onFailure(Call<AccountResponse> call, Throwable t) {
                dialog.setAccountIDError(getString(R.string.account_error));
                CrashlyticsWrapper.logException(t);
            }
        });
    }

    // Auth Fragment


    public void getAccountUserByPW(final Account account, String userid, final String password, final BusinessAccountAuthFragment fragment) {

        // Sends the account id, user id and password to the repository; the response callbacks
        // update the fragment that asked.
        businessAccountsRepository.validateAccountUser(account.id, userid, password, new Callback<AccountUserResponse>() {
            @Override
            public void onResponse(Call<AccountUserResponse> call, Response<AccountUserResponse> response) {

                    final AccountUserResponse accountUserResponse = response.body();

                    try {
                        // If saving or the transaction throws, the exception is only logged, and
                        // the code below still clears the error and returns to the list.
                        businessAccountsRepository.saveAccountUser(accountUserResponse.accountUser);

                        businessAccountsRepository.realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // Looks the saved user up again inside the transaction, so setting
                                // the flag, the password and the account's current user are
                                // committed together.
                                AccountUser user = businessAccountsRepository.findUserById(accountUserResponse.accountUser.user_id);
                                user.isAuthenticated = true;
                                // The stored password is what the auth fragment later pre-fills
                                // through addCurrentDetailsToView.
                                user.password = password;
                                account.currentUser = user;
                            }
                        });
                    } catch (Exception e) {
                        Timber.d(e.getMessage());
                    }
                fragment.removeError();

                moveToListFragment();

            }

            @Override
            public void onFailure(Call<AccountUserResponse> call, Throwable t) {
                fragment.setError(getString(R.string.account_error));
                CrashlyticsWrapper.logException(t);
            }
        });
    }

    /* Auth Fragment Callbacks */


    @Override
    public void onBusinessAuth_ValidateLogin(Account account, String userID, String password) {

        // Found by the simple-name tag that moveToFragment gives it.
        BusinessAccountAuthFragment fragment = ((BusinessAccountAuthFragment) this.getSupportFragmentManager().findFragmentByTag(BusinessAccountAuthFragment.class.getSimpleName()));

        // An empty password never reaches the network; the fragment shows the enter_password error
        // instead.
        if (password.length() > 0) {
            getAccountUserByPW(account, userID, password, fragment);
        } else {
            fragment.setError(getString(R.string.enter_password));
        }

    }


    @Override
    public void onBusinessListFragmentInteraction(Account account) {
        // Pushes the login screen for the chosen account, so pressing back returns to the list.
        moveToFragment(BusinessAccountAuthFragment.newInstance(account, false), String.valueOf(BusinessListFragment.class));
    }

    @Override
    public void onBusinessListFragmentAdd() {
        // With accounts present, the ID prompt opens over the list. With none, the welcome screen
        // is pushed instead.
        if (accounts.size() > 0) {
            dialog = AccountIDDialog.setupAccountIDDialog(this, new AccountIDDialog.Callback() {
                @Override
                public void onSuccess(String accountID) {
                    getAccountByID(accountID);
                }
            });
        } else {
            moveToFragment(WelcomeFragment.newInstance(), String.valueOf(BusinessListFragment.class));
        }
    }

    @Override
    public void onBusinessAuth_deleteAccount(Account account) {

        // After the account is deleted, the list is rebuilt from scratch.
        businessAccountsRepository.deleteAccount(account);
        moveToListFragment();
    }

    private void moveToListFragment() {
        // CLEAR BACKSTACK AND REPLACE
        hideKeyboard();
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // Passing a null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry. The
        // replace below is not added to the stack, so pressing back from the list leaves the
        // activity.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, BusinessListFragment.newInstance()).commit();
    }


    private void hideKeyboard() {
        // The focused view supplies the window token. If nothing has focus, there is no keyboard
        // to hide.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }




    /* Welcome Fragment Callbacks */

    @Override
    public void onWelcomeFragment_promptForAccountID() {

        // Same prompt and lookup path as onBusinessListFragmentAdd when accounts exist.
        dialog = AccountIDDialog.setupAccountIDDialog(this, new AccountIDDialog.Callback() {
            @Override
            public void onSuccess(String accountID) {
                getAccountByID(accountID);
            }
        });

    }

    @Override
    public void checkPermissions() {

    }

    @Override
    public void onPermissionDenied(String permission) {

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the Realm opened in onCreate, which the repository and the fragments share.
        realm.close();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Restores the list title after popping, since the embedded auth fragment changes the
        // drawer title to verify_details.
        drawerHelper.setTitle(getString(R.string.business_accounts));
    }
}
