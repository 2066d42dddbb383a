/*
 * Keeps business accounts and their users in a Realm database, and fetches or authenticates them
 * through ICabbiAPI. Local reads, saves and deletes all go through the Realm passed to the
 * constructor, and every write is wrapped in executeTransaction. The two network methods enqueue
 * Retrofit calls that carry the uuid and taxi company id read from Settings at construction. They
 * post every outcome to the main looper, and turn non-2xx replies, and bodies whose success field
 * is "0", into onFailure calls. updateAccountFields replaces a stored account's field list but
 * keeps the answers already held for fields with the same id.
 */
package uk.co.beldanor.lib.networking.accounts;

import android.os.Handler;

import io.realm.Realm;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.db.account_models.Account;
import uk.co.beldanor.lib.db.account_models.AccountDetail;
import uk.co.beldanor.lib.db.account_models.AccountResponse;
import uk.co.beldanor.lib.db.account_models.AccountUser;
import uk.co.beldanor.lib.db.account_models.AccountUserResponse;
import uk.co.beldanor.lib.networking.RetrofitHandler;

public class BusinessAccountsRepository {

    /**
     * Read once in the constructor and sent with every API request, so later changes to Settings
     * do not reach an existing repository.
     */
    private final String uuid, taxiCompanyId;
    private Settings settings = AmberApp.getSettings();
    private ICabbiAPI iCabbiAPI;

    /**
     * Every query and transaction here uses this instance; Realm instances are thread-confined, so
     * the repository must be used on the thread that opened it.
     */
    public Realm realm;

    public BusinessAccountsRepository(Realm realm) {
        this.realm = realm;
        this.iCabbiAPI = RetrofitHandler.setupAPI();
        this.uuid = settings.obtainUuid();
        this.taxiCompanyId = AmberApp.getSettings().getTaxiCompanyId();
    }

    /**
     * Returns the first Account whose id matches, or null when none is stored.
     */
    public Account findAccountById(String id) {
        return realm.where(Account.class).equalTo("id", id).findFirst();
    }

    /**
     * The account must be a managed object from this realm, because deleteFromRealm fails on an
     * unmanaged copy.
     */
    public void deleteAccount(final Account account) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                account.deleteFromRealm();
            }
        });
    }

    /**
     * Returns Realm's live results, which reflect later writes to the same realm.
     */
    public List<Account> findAccounts() {
        return realm.where(Account.class).findAll();
    }

    public AccountUser findUserById(String user_id) {
        return realm.where(AccountUser.class).equalTo("user_id", user_id).findFirst();
    }

    /**
     * copyToRealmOrUpdate inserts the account, or overwrites the stored one with the same primary
     * key, together with its linked objects.
     */
    public void saveAccount(final Account account) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(account);
            }
        });
    }

    /**
     * Example: stored fields A(answer "x") and B(answer "y"), update fields B(no answer) and C. B
     * takes "y" from the stored copy, C keeps its own answer, and the stored list becomes B, C, so
     * A is dropped.
     */
    public void updateAccountFields(final Account updateAccount) {
        // If no stored account has this id, originalAccount is null and the transaction throws on
        // first use.
        final Account originalAccount = realm.where(Account.class).equalTo("id", updateAccount.id).findFirst();
        realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // Must run before clear(), since clearing removes the stored details whose
                        // answers are copied over.
                        getValuesFromMatchingDetails();
                        originalAccount.account_fields.clear();
                        for (AccountDetail detail : updateAccount.account_fields) {
                            originalAccount.account_fields.add(detail);
                        }
                    }

                    private void getValuesFromMatchingDetails() {
                        for (int i = 0; i < updateAccount.account_fields.size(); i++) {
                            AccountDetail updateDetail = updateAccount.account_fields.get(i);
                            // Searches the stored list linearly by id and takes the first match;
                            // unmatched update details keep their own answer.
                            AccountDetail matchingAccountDetail = findMatchingAccountDetail(i, updateDetail.id);
                            if (matchingAccountDetail != null) {
                                updateDetail.answer = matchingAccountDetail.answer;
                            }
                        }
                    }

                    private AccountDetail findMatchingAccountDetail(int i, String id) {
                        AccountDetail detail;
                        for (int j = 0; j < originalAccount.account_fields.size(); j++) {
                            detail = originalAccount.account_fields.get(j);
                            // Calls equals on the update detail's id, so that id must not be null.
                            if (id.equals(detail.id)) {
                                return detail;
                            }
                        }
                        return null;
                    }
                }
        );
    }

    public void saveAccountUser(final AccountUser userToSave) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(userToSave);
            }
        });
    }

    /**
     * Gets the associated account for an account id, using the API.
     */
    public void getAccountByIdentifier(String accountIdentifier, final retrofit2.Callback<AccountResponse> callback) {
        // The identifier is sent together with the stored uuid and taxi company id as query
        // parameters.
        Call<AccountResponse> getAccountCall = iCabbiAPI.loadAccount(accountIdentifier, uuid, taxiCompanyId);
        getAccountCall.enqueue(new retrofit2.Callback<AccountResponse>() {
            // All results are posted through this main-looper Handler, so the caller's callback
            // runs on the UI thread.
            Handler mainHandler = new Handler(AmberApp.getInstance().getMainLooper());

            @Override
            public void onResponse(final Call<AccountResponse> call, final Response<AccountResponse> response) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        // Any non-2xx HTTP status is reported as a "Failed Network" failure,
                        // without reading the body.
                        if (!response.isSuccessful()) {
                            callback.onFailure(call, new Throwable("Failed Network"));
                        } else {
                            AccountResponse accountResponse = response.body();
                            // A body whose success field equals "0", ignoring case, counts as a
                            // rejected identifier; any other value is passed on as a success.
                            if (accountResponse.success.equalsIgnoreCase("0")) {
                                callback.onFailure(call, new Throwable("Invalid Account"));
                            } else {
                                callback.onResponse(call, response);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<AccountResponse> call, final Throwable throwable) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Transport errors pass through unchanged, but the callback receives null
                        // in place of the Call.
                        callback.onFailure(null, throwable);
                    }
                });
            }
        });
    }

    /**
     * Authenticates a user for an account, using the API.
     */
    public void validateAccountUser(String accountID, String userID, String password, final retrofit2.Callback<AccountUserResponse> callback) {
        // Credentials travel as form fields in a POST, alongside the stored uuid and taxi company
        // id.
        Call<AccountUserResponse> authenticateAccountUser = iCabbiAPI.authenticateAccountUser(accountID, uuid, taxiCompanyId, userID, password);
        authenticateAccountUser.enqueue(new retrofit2.Callback<AccountUserResponse>() {
            Handler mainHandler = new Handler(AmberApp.getInstance().getMainLooper());

            @Override
            public void onResponse(final Call<AccountUserResponse> call, final Response<AccountUserResponse> response) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (!response.isSuccessful()) {
                            callback.onFailure(call, new Throwable("Failed Network"));
                        } else {
                            AccountUserResponse accountUserResponse = response.body();
                            // The same success-field rule as for accounts applies here, but it
                            // reports "Invalid User".
                            if (accountUserResponse.success.equalsIgnoreCase("0")) {
                                callback.onFailure(call, new Throwable("Invalid User"));
                            } else {
                                callback.onResponse(call, response);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<AccountUserResponse> call, final Throwable throwable) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // As with account lookups, a transport failure reaches the caller with a
                        // null Call.
                        callback.onFailure(null, throwable);
                    }
                });
            }
        });
    }
}
