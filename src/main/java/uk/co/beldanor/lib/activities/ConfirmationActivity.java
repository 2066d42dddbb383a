/*
 * Collects a four-digit registration code in four one-character fields and sends it to the server.
 * CustomTextWatcher keeps each field to a single character and, after a short delay, re-sets the
 * text so the passcode is re-checked, while FocusForwardDelegate moves focus along the fields.
 * Once four characters are present the Done button appears, and onConfirm posts the phone number,
 * code and uuid through ConfirmationTask. A reply whose "success" is "1" marks the user signed in,
 * clears the waiting-for-code flag set in onCreate, and moves on to card onboarding or home.
 */
package uk.co.beldanor.lib.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.onboarding.CardActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.tools.FocusForwardDelegate;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.DevUtils;
import uk.co.beldanor.lib.view.PasscodeEditText;

public class ConfirmationActivity extends AmberActivity implements View.OnFocusChangeListener {

    /**
     * Milliseconds the typed character stays as entered before the watcher re-sets the field's
     * text.
     */
    private static final int CHARACTER_VISIBILITY_INTERVAL = 120;
    private PasscodeEditText mDigit3;
    private PasscodeEditText mDigit2;
    private PasscodeEditText mDigit1;
    private PasscodeEditText mDigit4;

    private LinearLayout mRootView;
    private ActionBar mActionBar;

    private Button btnRegister;
    private ProgressDialog pd;

    private static final String TAG = "ConfirmationActivity";
    private boolean isEnteredPassCode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_confirmation);

        Toolbar actionBar = (Toolbar)findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Stays true until onConfirmed clears it after a successful reply.
        AmberApp.getSettings().setWaitingForCode(true);

        mActionBar = getSupportActionBar();

        mActionBar.setTitle(R.string.lb_confirmation);

        mDigit1 = (PasscodeEditText) findViewById(R.id.etxt1);
        mDigit2 = (PasscodeEditText) findViewById(R.id.etxt2);
        mDigit3 = (PasscodeEditText) findViewById(R.id.etxt3);
        mDigit4 = (PasscodeEditText) findViewById(R.id.etxt4);

        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.lb_register_progress));

        btnRegister = (Button) findViewById(R.id.btn_register);
        btnRegister.setText(getString(R.string.lb_done));
        // Hidden and disabled until onPassCodeEntered sees four characters.
        btnRegister.setEnabled(false);
        btnRegister.setVisibility(View.GONE);
        mDigit4.next = mDigit3;
        mDigit3.next = mDigit2;
        mDigit2.next = mDigit1;

        initListeners();

        // Starts entry in the first field with the keyboard already open.
        mDigit1.requestFocus();
        DevUtils.showKeyboard(R.id.etxt1, this);


        btnRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onConfirm(btnRegister);
            }
        });

        mRootView = (LinearLayout) findViewById(R.id.content);

    }

    public void onHome(View v) {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A running ConfirmationTask still reaches onPostExecute, where dismissing a dialog of a
        // destroyed activity would throw, so the dialog is dismissed here first.
        pd.dismiss();
        super.onDestroy();
    }

    /**
     * The HashMap is handed to the generic varargs AsyncTask, hence the unchecked suppression.
     * Only the parameter keys are logged, not the code or phone number.
     */
    @SuppressWarnings("unchecked")
    public void onConfirm(View button) {
        DevUtils.hideKeyboard(R.id.etxt4,this);
        HashMap<String, String> params = new HashMap<String, String>();
        String telephone = AmberApp.getSettings().getPhoneNumber();
        params.put("telephone", telephone);
        String passCode = getPassCode();
        params.put("registrationCode", passCode);
        params.put("uuid", AmberApp.getSettings().obtainUuid());

        Log.d(TAG, "sending params: " + params.keySet().toString());

        new ConfirmationTask().execute(params);
    }

    /**
     * super is not called, so Back, and onHome which routes here, only logs the event and keeps
     * the user on this screen.
     */
    @Override
    public void onBackPressed() {

        Analytics.logEvent("PASSCODE_CANCELLED");
    }

    /**
     * Addresses are saved only when the array is non-empty. A reply without "registerAddresses"
     * throws, is logged, and the sign-in steps below still run.
     */
    private void onConfirmed(JSONObject registration) {
        try{
            JSONArray arrayJson=registration.getJSONArray("registerAddresses");
            if(arrayJson.length()>0){
                AmberDataHelper.updateLocationsFromJson(arrayJson);

            }
        }catch (JSONException e){
            AmberLog.e(TAG, "onConfirmed", e);
        }



        Settings settings = AmberApp.getSettings();
        settings.setSignedIn(true);
        settings.setWaitingForCode(false);

        Analytics.logUserAtCrashlytics();
        Analytics.logEvent("REGISTRATION_SUCCESSFUL");

        // Card onboarding runs only when the payments_active resource reads "true" and the
        // card-first-launch flag is set; otherwise the user goes straight to home.
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.payments_active)) && AmberApp.getSettings().getCardFirstLaunch()) {

            startOnBoarding();

        } else {
            startHomeActivity();


        }
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active))) {
            AmberApp.checkAppseeUserId();
        }

    }

    private void startHomeActivity() {
        // Move to home activity
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void startOnBoarding () {
        // Move to onboarding activity
        Intent intent = new Intent(this, CardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker. When the
     * device is offline, the toast is the only message: the request is skipped, and the null
     * result is not reported again because isNetworkAvailable stays false.
     */
    class ConfirmationTask extends AsyncTask<HashMap<String, String>, Void, String> {

        private boolean isNetworkAvailable=false;

        @Override
        protected void onPreExecute() {
            if (!ServerFacade.isOnline(ConfirmationActivity.this)) {
                isNetworkAvailable = false;
                Toast.makeText(ConfirmationActivity.this,R.string.msg_newtwork_unavailable,Toast.LENGTH_SHORT).show();

            }else{
                isNetworkAvailable=true;
                setUiEnabled(false);
                pd.show();

            }


        }

        @Override
        protected String doInBackground(HashMap<String, String>... params) {

            String response = null;
            if (isNetworkAvailable) {
                try {
                    Thread.sleep(2000);
                    // Posts the first parameter map. Any IO, HTTP or interrupt failure is logged
                    // and leaves the response null, which onPostExecute reports as "Server
                    // unavailable".
                    response = ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/registercodev1", params[0]);
                } catch (IOException e) {
                    AmberLog.e(TAG, "ConfirmationTask.doInBackground", e);
                } catch (HttpFailException e) {
                    AmberLog.e(TAG, "ConfirmationTask.doInBackground", e);
                } catch (InterruptedException e) {
                    AmberLog.e(TAG, "ConfirmationTask.doInBackground", e);
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "Response: " + result);

            pd.dismiss();
            // This also sets isEnteredPassCode to true; see setUiEnabled.
            setUiEnabled(true);
            if (result == null) {
                if(isNetworkAvailable) {
                    onConfirmationFailed("Server unavailable");
                }
            } else {
                try {
                    JSONObject registration = new JSONObject(result);
                    // "success" is compared as the string "1"; any other value counts as a wrong
                    // code. A reply that is not JSON, or lacks the key, throws JSONException, and
                    // the catch below shows the generic error.
                    if(registration.getString("success").equals("1")) {
                        onConfirmed(registration);
                    }
                    else {
                        onConfirmationFailed("Wrong passcode");
                    }
                } catch (JSONException e) {
                    AmberLog.e(TAG, "ConfirmationTask.onPostExecute", e);
                    onConfirmationFailed(getString(R.string.smth_wrong_register));
                }

            }
        }

    }

    /**
     * Uses setBackgroundDrawable below API 16 (JELLY_BEAN) and setBackground from 16 on.
     */
    public void changeBackground(EditText editText, Drawable drawable) {
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            editText.setBackgroundDrawable(drawable);
        } else {
            editText.setBackground(drawable);
        }
    }

    public void onConfirmationFailed(String pMessage) {
        Toast.makeText(this, pMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each field gets a one-character watcher plus a delegate that moves focus forward. Pressing
     * Enter on the last field submits once all four digits are in.
     */
    private void initListeners() {
        mDigit3.addTextChangedListener(new CustomTextWatcher(mDigit3));
        mDigit2.addTextChangedListener(new CustomTextWatcher(mDigit2));
        mDigit1.addTextChangedListener(new CustomTextWatcher(mDigit1));
        // The last field skips the delayed re-set, so its character updates the passcode check at
        // once.
        mDigit4.addTextChangedListener(new CustomTextWatcher(mDigit4, false));
        mDigit1.addTextChangedListener(new FocusForwardDelegate(mDigit2));
        mDigit2.addTextChangedListener(new FocusForwardDelegate(mDigit3));
        mDigit3.addTextChangedListener(new FocusForwardDelegate(mDigit4));
        mDigit4.addTextChangedListener(new FocusForwardDelegate(null));
        mDigit1.setOnFocusChangeListener(this);
        mDigit2.setOnFocusChangeListener(this);
        mDigit3.setOnFocusChangeListener(this);
        mDigit4.setOnFocusChangeListener(this);

        mDigit4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER
                        && getPassCode().length() == 4) {
                    onConfirm(null);
                }
                // Returning false leaves the key event to the field's normal handling.
                return false;
            }
        });
    }

    /**
     * Placing the cursor at the end makes a new keystroke append after the existing character,
     * which the watcher then trims away.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v instanceof AppCompatEditText) {
            AppCompatEditText editText = (AppCompatEditText)v;
            int position = editText.getText().length();
            editText.setSelection(position);
        }
    }

    /**
     * The result has length 4 only when every field holds exactly one character, since the watcher
     * never leaves more than one in a field.
     */
    private String getPassCode() {
        StringBuilder sb = new StringBuilder();
        sb.append(mDigit1.getText().toString())
                .append(mDigit2.getText().toString())
                .append(mDigit3.getText().toString())
                .append(mDigit4.getText().toString());

        return sb.toString();
    }

    /**
     * The button is hidden again only if it had been shown; its enabled state then follows the
     * flag in both cases.
     */
    private void onPassCodeEntered(String passCode) {
        Log.d(TAG, "PASSCODE length: " + passCode.length());
        if (passCode.length() == 4) {
            isEnteredPassCode = true;
            btnRegister.setVisibility(View.VISIBLE);
        } else if (isEnteredPassCode) {
            isEnteredPassCode = false;
            btnRegister.setVisibility(View.GONE);
        }
        btnRegister.setEnabled(isEnteredPassCode);

    }

    /**
     * The flag is set to the enabled state as well, so after a reply the next watcher pass with
     * fewer than four characters hides the button again.
     */
    public void setUiEnabled(boolean isEnabled) {
        mDigit1.setEnabled(isEnabled);
        mDigit2.setEnabled(isEnabled);
        mDigit3.setEnabled(isEnabled);
        mDigit4.setEnabled(isEnabled);
        btnRegister.setEnabled(isEnabled);
        isEnteredPassCode = isEnabled;
        invalidateOptionsMenu();
    }

    /**
     * beforeTextChanged stores the old text, and afterTextChanged keeps a single character: the
     * new text with the old removed. For example, old "3" and new "37" leaves "7". When removing
     * the old leaves nothing, as with "33" and "3", it falls back to the last character, "3".
     * Editing s inside afterTextChanged triggers the watchers again.
     */
    private class CustomTextWatcher implements TextWatcher {

        private EditText mSubject;
        private String mPrevString;
        private volatile String mCurrentChar;

        private boolean isFromKeybord = true;
        private boolean isUseHack = true;

        /**
         * Clears isFromKeybord before setText, so the afterTextChanged call it triggers takes the
         * passcode-check branch, which sets the flag back to true.
         */
        private Runnable mUpdator = new Runnable() {
            public void run() {
                isFromKeybord = false;
                mSubject.setText(mCurrentChar);
            };
        };

        private CustomTextWatcher(EditText pSubject) {
            mSubject = pSubject;
        }

        public CustomTextWatcher(EditText pSubject, boolean pIsUseHack) {
            mSubject = pSubject;
            isUseHack = pIsUseHack;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mPrevString = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            Drawable bgEditCodeFull = getResources().getDrawable(R.drawable.bg_edit_code_full);
            mCurrentChar = s.toString();
            if (s.length() == 0) {
                Drawable bgEditCode = getResources().getDrawable(R.drawable.bg_edit_code);
            }
            if (s.length() > 1) {
                mCurrentChar = mCurrentChar.replace(mPrevString, "");
                char chr;
                if (TextUtils.isEmpty(mCurrentChar)) {
                    chr = s.charAt(s.length() - 1);
                } else {
                    chr = mCurrentChar.charAt(0);
                }
                s.clear();
                s.append(chr);
            }

            if (!(s.length() < 0)) {
                // Keyboard input on a field that uses the delay starts a thread that sleeps
                // CHARACTER_VISIBILITY_INTERVAL and then runs mUpdator on the UI thread.
                // Programmatic updates, and the last field, check the passcode directly.
                if (isFromKeybord && isUseHack) {
                    // Re-set the text after a short delay so the typed character stays visible briefly
                    new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(CHARACTER_VISIBILITY_INTERVAL);
                                runOnUiThread(mUpdator);
                            } catch (InterruptedException e) {
                                AmberLog.e(TAG, "CustomTextWatcher.afterTextChanged", e);
                            }
                        };
                    }.start();
                } else {
                    String passCode = getPassCode();
                    onPassCodeEntered(passCode);
                    isFromKeybord = true;
                }
            }
        }
    }

    /**
     * Checks every dangerous permission group, using the content layout as the anchor view.
     */
    @Override
    public void checkPermissions() {
        _checkAllPermissions(this, mRootView, DangerousPermissionGroup.ALL);
    }

    @Override
    public void onPermissionDenied(String permission) {

    }


}
