/*
 * Shows a login form for one saved business account, either embedded in BusinessAccountsActivity
 * or as a full-screen dialog over BookingActivity, depending on an argument. Only the account id
 * travels in the arguments; onCreateView takes the repository from the host activity, reloads the
 * account and builds the header, the user-name autocomplete and the verify button. Picking a name
 * sets currentUser. Verify maps that name to a user id by its index in the unsorted name list and
 * hands it to the host listener, which reports back through setError or removeError. In embedded
 * mode, an options-menu delete asks for confirmation and then asks the host to delete the account.
 */
package uk.co.beldanor.lib.activities.accounts.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.BookingActivity;
import uk.co.beldanor.lib.activities.accounts.BusinessAccountsActivity;
import uk.co.beldanor.lib.db.account_models.Account;
import uk.co.beldanor.lib.db.account_models.AccountUser;
import uk.co.beldanor.lib.networking.accounts.BusinessAccountsRepository;
import uk.co.beldanor.lib.utils.UiUtils;

/**
 * {@link DialogFragment} subclass.
 */


public class BusinessAccountAuthFragment extends DialogFragment {

    /**
     * Argument keys: the account id, and whether to show the fragment as a dialog.
     */
    private static final String ARG_ACCOUNT = "arg_account";
    private static final String ARG_DIALOG = "arg_dialog";

    private OnFragmentInteractionListener mListener;
    private Account account;
    private boolean isShownAsDialog;
    private String accountId;
    /**
     * Holds the selected user's display name, not an id; validateField turns it into an id.
     */
    private String currentUser;
    private TextInputLayout accountPasswordWrapper;
    /**
     * Kept in the same order as account.users, so an index into this list is also an index into
     * users.
     */
    private List<String> userNames;
    private BusinessAccountsRepository businessAccountsRepository;

    public BusinessAccountAuthFragment() {
        // Required empty public constructor
    }

    /**
     * Only the id is stored, so after recreation the account is reloaded from the repository
     * rather than restored from the arguments.
     */
    public static BusinessAccountAuthFragment newInstance(Account account, boolean isShownAsDialog) {
        BusinessAccountAuthFragment fragment = new BusinessAccountAuthFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACCOUNT, account.id);
        args.putBoolean(ARG_DIALOG, isShownAsDialog);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            accountId = args.getString(ARG_ACCOUNT);
            isShownAsDialog = args.getBoolean(ARG_DIALOG, false);
            // With false, the DialogFragment behaves as an ordinary fragment inside the host's
            // container.
            setShowsDialog(isShownAsDialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        // The cast follows the flag: dialog mode expects a BookingActivity host and embedded mode
        // a BusinessAccountsActivity host, and any other host makes the cast throw.
        if (isShownAsDialog) {
            businessAccountsRepository = ((BookingActivity)getActivity()).businessAccountsRepository;
        } else {
            businessAccountsRepository = ((BusinessAccountsActivity)getActivity()).businessAccountsRepository;
            ((BusinessAccountsActivity)getActivity()).drawerHelper.setTitle(R.string.verify_details);
            // The options menu with the delete action exists only in embedded mode.
            setHasOptionsMenu(true);
        }


        // The account must already be saved under this id, which the host does before creating
        // this fragment.
        account = businessAccountsRepository.findAccountById(accountId);
        // Unsorted, so indexes line up with account.users for validateField; the dropdown adapter
        // also uses this list.
        userNames = getUsernamesFromAccount(false);

        View parentLayout = inflater.inflate(R.layout.fragment_business_account_auth, container, false);
        if (isShownAsDialog) {
            setupToolbar(parentLayout);
        }

        setupAccountHeader(parentLayout);

        // Must run before setupSpinner and setupVerificationButton, because it assigns
        // accountPasswordWrapper, which those paths use.
        tintDrawables(parentLayout);

        setupSpinner(parentLayout);
        setupVerificationButton(parentLayout);
        return parentLayout;
    }

    private void tintDrawables(View parentLayout) {
        accountPasswordWrapper = (TextInputLayout) parentLayout.findViewById(R.id.account_password_wrapper);
        Drawable lock = UiUtils.getTintedDrawable(getContext(), getResources(), R.drawable.ic_lock, R.color.accent);
        // setCompoundDrawables draws nothing without bounds, so each icon is given 60x60 pixels.
        lock.setBounds(0, 0, 60, 60);
        if (accountPasswordWrapper.getEditText() != null) {
            accountPasswordWrapper.getEditText().setCompoundDrawables(lock, null, null, null);
        }

        Drawable personDrawable = UiUtils.getTintedDrawable(getContext(), getResources(), R.drawable.ic_person, R.color.accent);
        AutoCompleteTextView userSpinner = (AutoCompleteTextView) parentLayout.findViewById(R.id.account_spinner);
        personDrawable.setBounds(0, 0, 60, 60);
        userSpinner.setCompoundDrawables(personDrawable, null, null, null);
    }

    private void setupToolbar(View parentLayout) {

        Toolbar toolbar = (Toolbar) parentLayout.findViewById(R.id.auth_toolbar);
        toolbar.setTitle(getString(R.string.verify_details));
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setVisibility(View.VISIBLE);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Any toolbar menu item closes the dialog, just like the close icon.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                dismiss();
                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is non-null only in dialog mode; the window is then stretched to fill the
        // screen.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }


    private void setupAccountHeader(View parentLayout) {
        TextView accountName = (TextView) parentLayout.findViewById(R.id.header_account_name);
        accountName.setText(account.name);
    }

    private void setupVerificationButton(View parentLayout) {
        final Button accountVerifyBtn = (Button) parentLayout.findViewById(R.id.account_verify_btn);
        accountVerifyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    validateField(accountPasswordWrapper);
                }
        });
    }



    boolean validateField(TextInputLayout field) {

        String password = field.getEditText().getText().toString();


        // Example: names [Bob, Ann] with currentUser "Ann" give index 1, so users.get(1).user_id
        // is sent. A name that matches no entry gives -1 and an error. With duplicate names, the
        // first matching user is used.
        int indexOfUser = userNames.indexOf(currentUser);
        if (indexOfUser == -1) {
            setError(getString(R.string.account_error));
            return false;
        } else {
            // Returning true only means the request was handed to the host, not that login
            // succeeded.
            mListener.onBusinessAuth_ValidateLogin(account, account.users.get(indexOfUser).user_id, password);
            return true;
        }
    }

    public void setError(String title) {
        accountPasswordWrapper.setErrorEnabled(true);
        accountPasswordWrapper.setError(title);
        // The error is also set on the EditText itself.
        accountPasswordWrapper.getEditText().setError(title);

    }

    public void removeError() {
        accountPasswordWrapper.setError(null);
        accountPasswordWrapper.setErrorEnabled(false);

    }


    private void setupSpinner(View parentLayout) {

        final AutoCompleteTextView userSpinner = (AutoCompleteTextView) parentLayout.findViewById(R.id.account_spinner);

        // Suggestions appear after one typed character.
        userSpinner.setThreshold(1);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, userNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        userSpinner.setAdapter(adapter);

        // for click
        userSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentUser = (String) parent.getItemAtPosition(position);
            }
        });

        // for keypress
        userSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                currentUser = (String) parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The sorted list is passed here, but the pre-fill below reads only the account's current
        // user.
        addCurrentDetailsToView(userSpinner, getUsernamesFromAccount(true));
    }

    @NonNull
    private List<String> getUsernamesFromAccount(boolean sorted) {
        List<String> userNames = new ArrayList<>();
        for (AccountUser user : account.users) {
            userNames.add(user.name);
        }
        if (sorted) {
            Collections.sort(userNames);
        }

        return userNames;
    }

    private void addCurrentDetailsToView(AutoCompleteTextView userSpinner, List<String> userNames) {
        // Once a login has succeeded, the host has set account.currentUser. The name and password
        // are pre-filled, and currentUser is set so that verify works without picking the name
        // again.
        if (account.currentUser != null) {
            currentUser = account.currentUser.name;
            userSpinner.setText(account.currentUser.name);
            accountPasswordWrapper.getEditText().setText(account.currentUser.password);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other host makes attachment fail at once.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so callbacks cannot reach a host that has gone.
        mListener = null;
    }


    /**
     * Implemented by the host activity: one call performs the login, the other deletes an account.
     */
    public interface OnFragmentInteractionListener {
        void onBusinessAuth_ValidateLogin(Account account, String userID, String password);

        void onBusinessAuth_deleteAccount(Account account);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        tintBinItem(menu, inflater);


    }

    /**
     * Inflates account_update_menu, which supplies the action_delete item handled in
     * onOptionsItemSelected.
     */
    private void tintBinItem(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.account_update_menu, menu);
        Drawable drawable = menu.findItem(R.id.action_delete).getIcon();

        drawable = DrawableCompat.wrap(drawable);

        menu.findItem(R.id.action_delete).setIcon(drawable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delete goes through a confirmation dialog first.
        if (item.getItemId() == R.id.action_delete) {
            showAlertDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    public void showAlertDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.delete_account))
                .setMessage(getString(R.string.account_are_you_sure))

                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Confirming asks the host to delete the account; in
                        // BusinessAccountsActivity that also returns to the account list.
                        mListener.onBusinessAuth_deleteAccount(account);

                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }


}
