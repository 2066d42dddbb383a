/*
 * Shows an alert dialog with one text field for an account ID and hands a non-empty entry to a
 * Callback. The factory stores the callback before calling show, which builds the view and then
 * replaces the button listeners. The dialog stays open after a valid entry, so the caller closes
 * it with dismissAccountIDDialog and can clear errors with removeAccountIDError.
 */
package uk.co.beldanor.lib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import uk.co.beldanor.lib.R;

public class AccountIDDialog extends AlertDialog.Builder {

    private final Context            mContext;
    public        Callback           mCallback;
    public        AlertDialog        mAlertDialog;
    private       TextInputLayout    accountIDWrapper;

    protected AccountIDDialog(Context context) {

        super(context);

        mContext = context;
    }

    public static AccountIDDialog setupAccountIDDialog(Context context,
                                                     Callback callback) {

        AccountIDDialog builder = new AccountIDDialog(context);
        // The callback must be in place before OK is pressed, since the click handler calls it
        // without a null check.
        builder.mCallback = callback;
        builder.show();

        return builder;
    }

    @Override
    @SuppressLint("InflateParams")
    public AlertDialog show() {

        setTitle(getContext().getString(R.string.add_new_account));

        // inflate view
        View viewInflated = LayoutInflater.from(mContext).inflate(R.layout.dialog_account_id, null, false);

        // set up edit text
        accountIDWrapper = (TextInputLayout) viewInflated.findViewById(R.id.account_id_wrapper);

        setView(viewInflated);

        // Null listeners here only create the buttons. The real handlers are attached after show,
        // because AlertDialog closes itself when a builder-set listener runs, and these handlers
        // must be able to keep it open.
        setPositiveButton(android.R.string.ok, null);
        setNegativeButton(android.R.string.cancel, null);

        mAlertDialog = super.show();

        // Buttons exist only once the dialog is shown, so this must come after super.show(). Empty
        // text shows the error and leaves the dialog open.
        mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String accountID = accountIDWrapper.getEditText().getText().toString();

                if (accountID.length() > 0) {

                    mCallback.onSuccess(accountID);
                }
                else {

                    setAccountIDError(mContext.getString(R.string.enter_account));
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

    public void setAccountIDError(String error) {

        accountIDWrapper.setErrorEnabled(true);
        accountIDWrapper.setError(error);
        // The error is set on both the wrapper and its inner EditText, so the layout and the field
        // itself both display it.
        accountIDWrapper.getEditText().setError(error);
    }

    public void removeAccountIDError() {

        accountIDWrapper.setError(null);
        accountIDWrapper.setErrorEnabled(false);
    }

    public void dismissAccountIDDialog() {

        // mAlertDialog is only set once show has run, so this does nothing before then.
        if (mAlertDialog != null) {

            mAlertDialog.dismiss();
        }
    }

    public interface Callback {

        void onSuccess(String accountID);
    }

}
