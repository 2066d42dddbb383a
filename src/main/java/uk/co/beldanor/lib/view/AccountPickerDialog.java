/*
 * Shows an alert dialog with a spinner of account names, passes the chosen Account to a Callback,
 * then closes. The factory must fill the accounts list and the callback before show runs, because
 * show reads the list to build the spinner and the OK handler calls the callback. Spinner
 * positions line up with list indices, which is how a picked name maps back to its Account.
 */
package uk.co.beldanor.lib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.account_models.Account;

public class AccountPickerDialog extends AlertDialog.Builder {

    private final Context mContext;
    public Callback mCallback;
    public AlertDialog mAlertDialog;

    private Spinner accountSpinner;
    private List<Account> accounts;
    /**
     * Stays null until the spinner reports a selection. With an empty accounts list it never does,
     * so OK only shows the toast.
     */
    private Account selectedAccount;

    protected AccountPickerDialog(Context context) {

        super(context);

        mContext = context;
    }

    public static AccountPickerDialog setupAccountPickerDialog(Context context, List<Account> accounts, Callback callback) {

        AccountPickerDialog builder = new AccountPickerDialog(context);
        builder.mCallback = callback;
        builder.accounts = accounts;
        builder.show();

        return builder;
    }

    @Override
    @SuppressLint("InflateParams")
    public AlertDialog show() {

        setTitle(getContext().getString(R.string.choose_account));

        // inflate view
        View viewInflated = LayoutInflater.from(mContext).inflate(R.layout.dialog_account_spinner, null, false);

        // set up account picker spinner
        accountSpinner = (Spinner) viewInflated.findViewById(R.id.account_picker);

        // Names are added in list order, so for accounts [A, B], position 1 in the spinner is B
        // and the listener reads accounts.get(1).
        List<String> strings = new ArrayList<>();

        for (Account account : accounts) {

            strings.add(account.name);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mContext,
                R.layout.spinner_text,strings);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountSpinner.setAdapter(dataAdapter);
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                selectedAccount = accounts.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {


            }
        });

        // The spinner starts on the first entry and reports it to the listener, so OK works
        // without the user touching the spinner.
        accountSpinner.setSelection(0);

        setView(viewInflated);

        setPositiveButton("PLACE BOOKING", null);
        setNegativeButton(android.R.string.cancel, null);

        mAlertDialog = super.show();

        // Handlers are attached after super.show() because the buttons exist only then, and
        // AlertDialog would close itself around builder-set listeners. Here the dialog closes only
        // after a successful callback.
        mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (selectedAccount != null) {

                    mCallback.onAccountSelected(selectedAccount);
                    mAlertDialog.dismiss();
                }
                else {

                    // show toast
                    Toast.makeText(mContext, "Please select an Account", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mAlertDialog.cancel();
            }
        });

        return mAlertDialog;
    }

    public interface Callback {

        void onAccountSelected(Account account);
    }

}
