/*
 * Shows a full-screen dialog that collects the extra details a business account asks for before a
 * booking can go ahead. It loads the account by id from the repository held by the hosting
 * BookingActivity and starts an API request for a newer account definition. It then builds one
 * input per account field: a spinner when the field has a list of values, a text input otherwise.
 * The views go into `fields` in the same order as account.account_fields, so validation pairs them
 * by index. Pressing verify writes every answer into the Realm objects and, unless a required text
 * field is empty, hands the account to the host through OnFragmentInteractionListener.
 */
package uk.co.beldanor.lib.activities.accounts.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.BookingActivity;
import uk.co.beldanor.lib.db.account_models.Account;
import uk.co.beldanor.lib.db.account_models.AccountDetail;
import uk.co.beldanor.lib.db.account_models.AccountResponse;
import uk.co.beldanor.lib.db.account_models.RealmString;
import uk.co.beldanor.lib.networking.accounts.BusinessAccountsRepository;
import uk.co.beldanor.lib.utils.CrashlyticsWrapper;

public class BusinessAccountFurtherDetailsFragment extends DialogFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Argument key under which newInstance stores the account id and onCreate reads it back.
     */
    private static final String ARG_ACCOUNT = "param_account";

    private String accountId;
    private Account account;
    private OnFragmentInteractionListener mListener;
    /**
     * Read from a string resource in onCreate; when false, stored answers are never copied into
     * the inputs.
     */
    private Boolean isPrepopulateFieldsEnabled;


    /**
     * Holds one TextInputLayout or Spinner per account field, in field order; validateForm relies
     * on index i here matching index i in account.account_fields.
     */
    List<View> fields = new ArrayList<>();
    private BusinessAccountsRepository businessAccountsRepository;

    /**
     * Creates a new instance of this fragment for the given account.
     *
     * @param account the account whose further details are requested
     * @return fragment
     */
    public static BusinessAccountFurtherDetailsFragment newInstance(Account account) {
        // Only the id goes into the arguments; the Account itself is looked up again from the
        // repository in onCreateView.
        BusinessAccountFurtherDetailsFragment fragment = new BusinessAccountFurtherDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACCOUNT, account.id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            accountId = args.getString(ARG_ACCOUNT);
            setShowsDialog(true);
        }
        // Boolean.valueOf(String) gives true only for "true" in any letter case, so any other
        // resource text turns prepopulation off.
        isPrepopulateFieldsEnabled = Boolean.valueOf(getActivity().getString(R.string.app_business_account_populate_account_fields));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // The header and field-building steps below read `account`, so this lookup has to run
        // before them.
        if (((BookingActivity) getActivity()).businessAccountsRepository != null) {
            businessAccountsRepository = ((BookingActivity) getActivity()).businessAccountsRepository;
            this.account = businessAccountsRepository.findAccountById(accountId);

            // fetch any updated account definition
            checkForAccountDetailChanges(account);
        }

        // Inflate the layout for this fragment
        RelativeLayout parentLayout = (RelativeLayout) inflater.inflate(
                R.layout.fragment_business_account_further_details, container, false);

        setupToolbar(parentLayout);

        setupAccountHeader(parentLayout);

        final LinearLayout containerView = (LinearLayout) parentLayout.findViewById(R.id.account_further_detail_container);

        // Builds the inputs from the account as it stands now; the refresh started above completes
        // later and nothing here rebuilds these views when it does.
        prepopulatedFields(inflater, container, containerView);

        setupVerifyButton(parentLayout);
        return parentLayout;
    }

    /**
     * A field with a non-empty values list becomes a spinner, and one with a null or empty list
     * becomes a text input. Each field adds exactly one view, which keeps `fields` aligned with
     * account_fields.
     */
    private void prepopulatedFields(LayoutInflater inflater, ViewGroup container, LinearLayout containerView) {
        for (final AccountDetail detail : account.account_fields) {
            if (detail.values != null &&
                    !detail.values.isEmpty()) {
                fields.add(addSpinnerToView(inflater, container, containerView, detail));
            } else {
                fields.add(addTextWrapperToView(inflater, container, containerView, detail));
            }
        }
    }

    private void setupToolbar(RelativeLayout parentLayout) {
        // Setup toolbar
        Toolbar toolbar = (Toolbar) parentLayout.findViewById(R.id.details_toolbar);
        toolbar.setTitle(getString(R.string.further_details));
        toolbar.setNavigationIcon(R.drawable.ic_close);

        // Both the close icon and any toolbar menu item simply dismiss the dialog without saving.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                dismiss();
                return true;
            }
        });
    }

    private void setupVerifyButton(RelativeLayout parentLayout) {
        final Button accountVerifyBtn = (Button) parentLayout.findViewById(
                R.id.account_further_verify_btn);
        // The listener is only called when validateForm returns true; mListener is set in onAttach
        // and cleared in onDetach.
        accountVerifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validate form fields
                boolean validForm = validateForm(account.account_fields);
                if (validForm) {
                    mListener.onBusinessDetailsFragmentInteraction_bookNow(account);
                }
            }
        });
    }

    private void setupAccountHeader(View parentLayout) {
        RelativeLayout accountHeaderContainer = (RelativeLayout) parentLayout.findViewById(
                R.id.account_further_detail_rel_container);
        TextView accountName = (TextView) accountHeaderContainer.findViewById(R.id.account_header)
                .findViewById(R.id.header_account_name);
        accountName.setText(account.name);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed because the layout's own toolbar shows the title;
        // requestFeature has to be called before the window's content is set, which is why it runs
        // here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Does not stop at the first failure, so every empty required text field gets its error shown.
     * For example, with a spinner, an empty required text field and an empty optional one, the
     * spinner's choice is stored, the second shows an error, the third stores "" and the result is
     * false.
     */
    private boolean validateForm(List<AccountDetail> accountDetails) {
        boolean validForm = true;

        for (int i=0; i<accountDetails.size(); i++) {
            final AccountDetail detail = accountDetails.get(i);
            // A field built as a spinner (one with values) always stores the chosen item and
            // never counts as invalid.
            if (fields.get(i) instanceof Spinner) {
                Spinner spinner = (Spinner) fields.get(i);
                final String text = spinner.getSelectedItem().toString();
                // Realm-managed objects can only be changed inside a write transaction, so the
                // answer is written through executeTransaction.
                businessAccountsRepository.realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        detail.answer = text;
                    }
                });
            } else {
                TextInputLayout field = (TextInputLayout) fields.get(i);
                boolean isFieldValid = validateField(field, detail);

                if (!isFieldValid) {
                    validForm = false;
                }
            }
        }
        return validForm;
    }

    /**
     * Inflates with containerView for layout params but without attaching, then adds the row
     * explicitly. It returns the inner TextInputLayout rather than the row, because validateField
     * works on that.
     */
    private TextInputLayout addTextWrapperToView(LayoutInflater inflater, ViewGroup container, LinearLayout containerView, AccountDetail detail) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.account_text, containerView, false);
        TextInputLayout inputLayout = (TextInputLayout) layout.findViewById(R.id.account_further_detail_wrapper);
        inputLayout.setHint(detail.title);
        if (detail.answer != null && isPrepopulateFieldsEnabled) {
            inputLayout.getEditText().setText(detail.answer);
        }
        TextView desc = (TextView) layout.findViewById(R.id.account_further_detail_desc);
        // Only a value of exactly 1 marks a field as required, and the description then gets a
        // trailing " *", e.g. "Cost centre" becomes "Cost centre *".
        if (detail.required == 1) {
            desc.setText(detail.description + " *");
        } else {
            desc.setText(detail.description);
        }
        containerView.addView(layout);
        return inputLayout;
    }

    /**
     * Fills an adapter from the field's values and preselects the stored answer; with no usable
     * answer the spinner shows its first item, which is what verify would store.
     */
    private Spinner addSpinnerToView(LayoutInflater inflater, ViewGroup container, LinearLayout containerView, AccountDetail detail) {

        // Spinner holds select values
        View spinnerLayout = inflater.inflate(R.layout.account_spinner, container, false);
        Spinner spinner = (Spinner) spinnerLayout.findViewById(R.id.account_spinner);
        containerView.addView(spinnerLayout);

        List<String> strings = new ArrayList<>();
        for (RealmString string : detail.values) {
            strings.add(string.getVal());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, strings);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The listener methods do nothing; the selection is only read when verify is pressed.
        spinner.setOnItemSelectedListener(this);
        // The contains check keeps indexOf from returning -1, so an answer that is no longer among
        // the values is ignored.
        if (detail.answer != null && strings.contains(detail.answer) && isPrepopulateFieldsEnabled) {
            int index = strings.indexOf(detail.answer);
            spinner.setSelection(index);
        }

        return spinner;
    }

    /**
     * Validate TextInputLayout field and store its value as the detail's answer when valid.
     * @return true if the field is valid
     */
    boolean validateField(TextInputLayout field, final AccountDetail detail) {
        boolean valid = false;
        String value = field.getEditText().getText().toString();
        boolean isRequiredAndEmpty = (detail.required == 1) &&
                value.length() == 0;

        if (isRequiredAndEmpty) {
            setError(getString(R.string.required_field), field);
        } else {
            businessAccountsRepository.realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    detail.answer = field.getEditText().getText().toString();
                }
            });

            removeError(field);
            valid = true;
        }
        return valid;
    }

    void setError(String title, TextInputLayout field) {
        // The error is set both on the wrapper and on the EditText itself.
        field.setErrorEnabled(true);
        field.setError(title);
        field.getEditText().setError(title);
    }

    void removeError(TextInputLayout field) {
        field.setError(null);
        field.setErrorEnabled(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time when the host lacks the listener, so the verify button can assume
        // mListener is set while attached.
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
        mListener = null;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // No implementation needed for onItemSelected
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // No implementation needed for onNothingSelected
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onBusinessDetailsFragmentInteraction_bookNow(Account account);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog() returns null when the fragment is shown as an embedded view rather than as a
        // dialog, hence the check before sizing the window to fill the screen.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * Make a call to the API and check for any changes to the account details and fields.
     * The fetched account is used to update the fields in the local database.
     */
    public void checkForAccountDetailChanges(final Account account) {
        // The lookup uses account_identifier, not the id used for the local lookup. Retrofit gives
        // a null body for unsuccessful responses, and those are ignored. Failures are only logged
        // and never shown to the user.
        this.businessAccountsRepository.getAccountByIdentifier(
                account.account_identifier, new Callback<AccountResponse>() {
                    @Override
                    public void onResponse(Call<AccountResponse> call,
                                           Response<AccountResponse> response) {
                        AccountResponse accountResponse = response.body();
                        if (accountResponse == null) {
                            return;
                        }
                        Account fetchedAccount = accountResponse.account;
                        businessAccountsRepository.updateAccountFields(fetchedAccount);
                    }
                    @Override
                    public void onFailure(Call<AccountResponse> call, Throwable t) {
                        CrashlyticsWrapper.logException(t);
                    }
                });

    }

}
