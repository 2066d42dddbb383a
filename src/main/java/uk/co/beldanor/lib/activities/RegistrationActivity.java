/*
 * Collects a phone number, a name, an optional email and an optional referral code, validates them
 * while the user types, and posts them to the server's registration endpoint on a background task.
 * After any edit, the text watchers recheck all fields and show the done button only when every
 * field passes. Tapping that button, or pressing Enter in the last visible field, calls onConfirm,
 * which rebuilds the shared mParams map and starts RegistrationTask. When the reply reports
 * success, the sent values are saved to Settings, any voucher is stored in Realm, and
 * ConfirmationActivity opens; otherwise ErrorActivity shows a message. A privacy policy panel
 * slides over the form, and while it is open the done button, back and Up close it instead of
 * acting.
 */
package uk.co.beldanor.lib.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.service.MarketService;

import io.realm.Realm;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.activities.promos.PromotionRepositoryImpl;
import uk.co.beldanor.lib.activities.promos.api.model.Discount;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.gcm.AmberGCMUtilites;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.DevUtils;
import uk.co.beldanor.lib.utils.UiUtils;

/**
 * Acts as its own animation listener so the action bar title can follow the policy panel once a
 * slide animation ends.
 */
public class RegistrationActivity extends AmberActivity implements Animation.AnimationListener
{
	private static final String TAG = "RegistrationActivity";
    private EditText mName;
    private EditText mNumber;
    private EditText mEmail;
    private EditText mEtReferralCode;
    private TextView txtTitle;
    private TextView mPrivacyPolicy;
    private ImageView mIvReferral;
    private TextView mTvReferralOptional;
    private ActionBar mActionBar;
    private Realm mRealm;

    private Button btnRegister;
    private RelativeLayout lyDone;
    /**
     * Held so onDestroy can cancel a request still in flight; null until the first confirm.
     */
    private AsyncTask<HashMap<String, String>, Void, String> mTask;
    private ProgressDialog pd;
    private FrameLayout mRootView;
    /**
     * Application context, set in onCreate and used by onConfirm to read the GCM preferences.
     */
    public Context context;
    /**
     * Request body built by onConfirm. It is a field because onRegistrationSuccess reads the sent
     * telephone, name, email and referralCode back from it rather than from the edit texts.
     */
    private HashMap<String, String> mParams = new HashMap<>();
    /**
     * True while the policy panel is open; the done button's click listener checks it to close the
     * panel instead of submitting.
     */
    private boolean showPrivacyPolicy = false;
    /**
     * Last result of the watchers' validation; hidePolicy keeps the done button only when this is
     * true.
     */
    private boolean isValidated = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
    	// Window features must be requested before content is added, so this comes before
    	// setContentView.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
		setContentView(R.layout.actv_registration);
        Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);

        context = getApplicationContext();
        // The content frame is the root that UiUtils searches by view id and that the permission
        // check uses.
        mRootView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    	mActionBar.setCustomView(R.layout.lt_custom_abs_normal);

        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.lb_register_progress));
        ((TextView) findViewById(R.id.ab_title)).setText(R.string.lb_registration);

        mPrivacyPolicy = (TextView) findViewById(R.id.txt_privacy);
        txtTitle = (TextView) findViewById(R.id.actionbar_title);
        mNumber = (EditText) findViewById(R.id.etxt_number);
        mName = (EditText) findViewById(R.id.etxt_name);
        mEmail = (EditText) findViewById(R.id.etxt_email);
        mIvReferral = ((ImageView) findViewById(R.id.ic_gift));
        mEtReferralCode = ((EditText) findViewById(R.id.etReferralCode));
        mTvReferralOptional = ((TextView) findViewById(R.id.tvReferallOptional));
        lyDone = (RelativeLayout) findViewById(R.id.ly_done);
        lyDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // The same button closes the policy, because showPolicy makes it visible even when
                // the form has not validated.
                if (showPrivacyPolicy)
                    hidePolicy();
                else
                    onConfirm(null);
            }
        });
        // Each field gets its own watcher, but every watcher revalidates all three fields, so the
        // done button reflects the whole form after any edit.
        mNumber.addTextChangedListener(new CustomTextWatcher());
        mName.addTextChangedListener(new CustomTextWatcher());
        mEmail.addTextChangedListener(new CustomTextWatcher());

        btnRegister = (Button) findViewById(R.id.btn_register);
        // The register button stays hidden; submission goes through the done layout or the Enter
        // key.
        btnRegister.setVisibility(View.GONE);

        txtTitle.setText(getString(R.string.lb_registration));
        mPrivacyPolicy.setMovementMethod(new ScrollingMovementMethod());

        new MarketService(this).level(MarketService.REVISION).checkVersion();

        initUI();

        makeHomeButtonClickable();

        // Opened after initUI and closed in onDestroy; storePromotionCode needs this instance
        // open.
        mRealm = Realm.getDefaultInstance();

    }

    /**
     * Stores the promotion code
     * @param rawPromo the raw json object containing the voucher
     */
    private void storePromotionCode(JSONObject rawPromo) {
        // Missing string fields become empty strings through optString, and missing valid or type
        // become false or 0.
        Promotion promo = new Promotion();
        promo.setTitle(rawPromo.optString("title"));
        promo.setDescription(rawPromo.optString("description"));
        promo.setCode(rawPromo.optString("code"));

        String dateStr = rawPromo.optString("expiration");
        // The server sends English month abbreviations, whatever the device's locale. If parsing
        // fails, the expiration is left unset and the promotion is still stored.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.US);
        try {
            sdf.parse(dateStr);
            promo.setExpiration(sdf.parse(dateStr));
        } catch (ParseException pe) {
            Timber.e(pe);
        }
        promo.setValid(rawPromo.optBoolean("valid"));
        promo.setType(rawPromo.optInt("type"));

        // A missing or malformed discount object leaves the discount unset, and the promotion is
        // still stored.
        try {
            JSONObject discount = rawPromo.getJSONObject("discount");
            Discount discountObj = new Discount();
            discountObj.setOff(discount.getDouble("off"));
            discountObj.setType(discount.getInt("type"));
            promo.setDiscount(discountObj);

        } catch (JSONException jsonEx) {
            Timber.e(jsonEx);
        }
        // The repository writes through the activity's Realm instance, so this must run while the
        // activity is alive.
        PromotionRepositoryImpl promotionRepo = new PromotionRepositoryImpl(mRealm);
        promotionRepo.storePromotion(promo);

    }

    @Override
    public void checkPermissions() {
        _checkAllPermissions(this, mRootView, DangerousPermissionGroup.ALL);
    }

    /**
     * The task is cancelled before teardown so onPostExecute never runs against a destroyed
     * activity. cancel(true) interrupts the worker, which ends the two-second sleep with an
     * InterruptedException that is only logged. The progress dialog is dismissed here, since
     * onPostExecute no longer does it.
     */
    protected void onDestroy() {
        if (mTask != null) {
            mTask.cancel(true);
        }
        pd.dismiss();
        super.onDestroy();
        mRealm.close();
    }

    private void makeHomeButtonClickable()
    {
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
    }

    private void setReferralCodeVisible()
    {
        // Boolean.valueOf accepts only a case-insensitive "true", so any other value of the
        // resource leaves these views at their layout visibility.
        if (Boolean.valueOf(getString(R.string.app_promos_is_enabled))) {
            mEtReferralCode.setVisibility(View.VISIBLE);
            mIvReferral.setVisibility(View.VISIBLE);
            mTvReferralOptional.setVisibility(View.VISIBLE);
        }
    }

    private void initUI() {
        Drawable phone = UiUtils.getTintedDrawable(this, getResources(),
                R.drawable.ic_phone, R.color.registration_icons);
        Drawable name = UiUtils.getTintedDrawable(this, getResources(),
                R.drawable.ic_name, R.color.registration_icons);
        Drawable done = UiUtils.getTintedDrawable(this, getResources(),
                R.drawable.new_ic_action_accept, R.color.navbar_icons);

        ((ImageView) findViewById(R.id.imgDone))
                .setImageDrawable(done);
        ((ImageView) findViewById(R.id.phone_ic))
                .setImageDrawable(phone);
        ((ImageView) findViewById(R.id.name_ic))
                .setImageDrawable(name);
        final ImageView emailIcon = (ImageView) findViewById(R.id.email_ic);

        setReferralCodeVisible();


        // The watchers are already attached, so setting prefilled text fires them and valid saved
        // values can show the done button straight away. The values come from Settings, which
        // onRegistrationSuccess writes.
        Settings settings = AmberApp.getSettings();
        mNumber.setText(settings.getPhoneNumber());
        mName.setText(settings.getUserName());
        TextView tvPrivacy = (TextView) findViewById(R.id.txt_privacy);
        // The policy string is a format with two placeholders, filled with the company's full and
        // short names and then rendered as HTML.
        tvPrivacy.setText(Html.fromHtml(String.format(getString(R.string.privacyPolicy),
                getString(R.string.company_name), getString(R.string.company_short_name))));

        // Hide or change appearance of user e-mail.
        if (!Boolean.valueOf(getString(R.string.app_user_email_is_shown))) {
            mEmail.setVisibility(View.GONE);
            emailIcon.setVisibility(View.GONE);
            // With email hidden, name is the last field, so Enter on it submits.
            mName.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        onConfirm(null);
                    }
                    // Returning false lets the key event continue to default handling even after
                    // submitting.
                    return false;
                }
            });
        } else {
            mEmail.setText(settings.getEmail());
            Drawable email = UiUtils.getTintedDrawable(this, getResources(),
                    R.drawable.ic_email, R.color.registration_icons);
            emailIcon.setImageDrawable(email);
            // With email shown, Enter in the email field submits instead.
            mEmail.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        onConfirm(null);
                    }
                    return false;
                }
            });
        }

        DevUtils.showKeyboard(R.id.etxt_number, this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
            case android.R.id.home:
            	// Up closes the policy panel first, the same way back does.
            	if (mPrivacyPolicy.getVisibility() == View.VISIBLE) {
            		hidePolicy();
            		result = true;
            		break;
            	}
            	// Falls through to the default handling when the policy is hidden
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void onHome(View v) {
        ;
    }

    /**
     * Any failed field check throws ValidationException, which is only logged, so no request is
     * sent.
     */
    public void onConfirm(View view) {
        try {
            mParams.clear();
            String number = UiUtils.getValidMobileNumber(mRootView, R.id.etxt_number, getString(R.string.err_wrong_mobile), false);
            String name = UiUtils.getValidName(mRootView, R.id.etxt_name, getString(R.string.err_wrong_name), false);

            // Email is validated and sent only when the form shows it; an empty result leaves the
            // key out of the request.
            if (Boolean.valueOf(getString(R.string.app_user_email_is_shown))) {
                String mail = UiUtils.getValidEmail(mRootView, R.id.etxt_email, getString(R.string.err_wrong_email), false, false);
                if (!TextUtils.isEmpty(mail)) {
                    mParams.put("email", mail);
                }
            }

            // mParams is cleared above, so an email or referralCode put on an earlier attempt is
            // not sent again once that field is empty.
            mParams.put("name", name);
            mParams.put("telephone", number);

            SharedPreferences prefs = AmberGCMUtilites.getGCMPreferences(context);
            // An empty string is sent when no push registration id has been stored yet.
            String registrationId = prefs.getString("regId", "");
            mParams.put("notificationDeviceId", registrationId);

            mParams.put("os", "0");
            mParams.put("osVersion", AmberApp.getSettings().getOsVersion());
            mParams.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
            mParams.put("uuid", AmberApp.getSettings().obtainUuid());

            // The code is sent as typed. A blank field leaves the key out, which also makes
            // onRegistrationSuccess skip voucher handling.
            if (!TextUtils.isEmpty(mEtReferralCode.getText())) {
                mParams.put("referralCode", mEtReferralCode.getText().toString());
            }

            // A missing package entry only drops appVersion; the request still goes out.
            try {
                PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                mParams.put("appVersion", String.valueOf(pInfo.versionCode));
            } catch (PackageManager.NameNotFoundException e) {
                AmberLog.e(TAG, "onConfirm", e);
            }

            // Each confirm starts a new task and overwrites mTask. The map passed is the same
            // field instance that success handling reads later.
            mTask = new RegistrationTask().execute(mParams);
        } catch (UiUtils.ValidationException e) {
            AmberLog.e(TAG, "onConfirm", e);
        }
    }

    /**
     * Saves what was sent, not what is in the fields now.
     */
    private void onRegistrationSuccess(JSONObject response) {
        Settings settings = AmberApp.getSettings();
        settings.setPhoneNumber(mParams.get("telephone"));
        settings.setUserName(mParams.get("name"));

        // Email is overwritten only when one was sent, so a hidden or empty email keeps the stored
        // one.
        if (mParams.get("email") != null) {
            settings.setUserMail(mParams.get("email"));
        }

        // A voucher is read only when a referral code was sent. A reply without a voucher object
        // is logged, and registration still continues to confirmation.
        if (mParams.get("referralCode") != null) {
            try {
                storePromotionCode(response.getJSONObject("voucher"));
            } catch (JSONException jsonEx) {
                Timber.e(jsonEx);
            }
        }

        Intent i = new Intent(this, ConfirmationActivity.class);
        startActivity(i);
        // Finishing removes this screen from the back stack, so back from confirmation does not
        // return to the form.
        finish();
    }

    /**
     * Null falls back to the generic registration message; either way the failure is logged as an
     * analytics event.
     */
    private void onRegistrationFailed(@Nullable String additionalInfo) {
        if (additionalInfo == null) {
            ErrorActivity.show(this, getString(R.string.smth_wrong_register), true, false);
        } else {
            ErrorActivity.show(this, additionalInfo, true, false);
        }
        Analytics.logEvent("REGISTRATION_FAILED");
    }

    public void onPolicyClick(View view)
    {
        // Opens the panel only when it is hidden, so repeated taps do not restart the slide.
        if (mPrivacyPolicy.getVisibility() == View.GONE)
            showPolicy();
    }

    @Override
    public void onBackPressed()
    {
    	if (mPrivacyPolicy.getVisibility() == View.VISIBLE)
    		hidePolicy();
    	else
    		super.onBackPressed();
    }

    private void showPolicy()
    {
        // Focus and error markers are cleared on each field before the panel covers the form.
        mNumber.clearFocus();
        mNumber.setError(null);
        mName.clearFocus();
        mName.setError(null);
        mEmail.clearFocus();
        mEmail.setError(null);

    	DevUtils.hideKeyboard(R.id.etxt_number, this);
        // The done button is shown whatever the validation state, so it can serve as the close
        // control.
        lyDone.setVisibility(View.VISIBLE);
    	mPrivacyPolicy.setVisibility(View.VISIBLE);
	    Animation a = AnimationUtils.loadAnimation(this, R.anim.slide_up );
	    a.setDuration(500);
	    a.setAnimationListener(this);
	    mPrivacyPolicy.startAnimation(a);
	    showPrivacyPolicy = true;
	    invalidateOptionsMenu();
    }

    private void hidePolicy()
    {
	    Animation a = AnimationUtils.loadAnimation(this, R.anim.slide_down );
	    a.setDuration(500);
	    a.setAnimationListener(this);
	    mPrivacyPolicy.startAnimation(a);
	    mPrivacyPolicy.setVisibility(View.GONE);
	    // The button is hidden again unless the form had validated, restoring the state the
	    // watchers last computed.
	    if (!isValidated) {
            lyDone.setVisibility(View.GONE);
        }
        showPrivacyPolicy = false;
        invalidateOptionsMenu();
    }

    public void onAnimationEnd(Animation animation)
    {
	    // Runs after either slide. Show and hide set the panel's visibility before starting the
	    // animation, so the title here matches the final state.
	    if (mPrivacyPolicy.getVisibility() == View.VISIBLE)
	    	mActionBar.setTitle(R.string.lb_privacy_policy);
	    else
	    	mActionBar.setTitle(R.string.lb_registration);
    }

    public void onAnimationRepeat(Animation animation)
    {
    	// not implemented
	}

    public void onAnimationStart(Animation animation)
    {
    	// not implemented
	}

    @Override
    public void onPermissionDenied(String permission) {
        ;
    }

    /**
     * Disabled by RegistrationTask while a request runs and re-enabled in onPostExecute; ly_done
     * is included so it cannot start a second request meanwhile.
     */
    public void setUiEnabled(boolean enabled)
    {
        UiUtils.setViewEnabled(mRootView, R.id.etxt_name, enabled);
        UiUtils.setViewEnabled(mRootView, R.id.etxt_number, enabled);
        UiUtils.setViewEnabled(mRootView, R.id.etxt_email, enabled);
        UiUtils.setViewEnabled(mRootView, R.id.btn_register, enabled);
        UiUtils.setViewEnabled(mRootView, R.id.ly_done, enabled);
    }

    /**
     * Pre and post steps run on the UI thread and the post runs in the background; the result is
     * the raw response body, or null.
     */
    class RegistrationTask extends AsyncTask<HashMap<String, String>, Void, String> {
        /**
         * Set in onPreExecute and read in doInBackground; when false the request is skipped and
         * null is returned.
         */
        private boolean isNetworkAvailable = false;

        @Override
        protected void onPreExecute()
        {
            // When offline, only a toast appears, the form stays enabled and no dialog is shown.
            // onPostExecute still runs with null and reports the server as unavailable.
            if (!ServerFacade.isOnline(RegistrationActivity.this)) {
                isNetworkAvailable = false;
                Toast.makeText(RegistrationActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            } else {
                isNetworkAvailable = true;
                setUiEnabled(false);
                pd.show();
            }
        }

    	@Override
		protected String doInBackground(HashMap<String, String>... params){
            String response = null;
            if (isNetworkAvailable) {
                try {
                    // A fixed two-second pause comes before every request.
                    Thread.sleep(2000);
                    response = ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/register", params[0]);
                } catch (IOException e) {
                    AmberLog.e(TAG, "RegistrationTask.doInBackground", e);
                } catch (HttpFailException e) {
                    AmberLog.e(TAG, "RegistrationTask.doInBackground", e);
                } catch (InterruptedException e) {
                    AmberLog.e(TAG, "RegistrationTask.doInBackground", e);
                }
            }
            return response;
    	}

    	@Override
		protected void onPostExecute(String aResponse)
		{
            AmberLog.d(TAG, "Response: " + aResponse);
			pd.dismiss();
            setUiEnabled(true);
			if (aResponse == null) {
                onRegistrationFailed("Server unavailable");
            } else {
				JSONObject response;
				try {
					response = new JSONObject(aResponse);
					// Only a success value of exactly 1 counts as success. A reply that is not
					// JSON, or lacks a numeric field, throws, and the catch below shows the
					// generic error.
					if (response.getInt("success") == 1) {
                        onRegistrationSuccess(response);
					} else {
                        // Uses the server's message when present, otherwise the generic
                        // registration error.
                        String additionalInfo = response.optString("message", getString(R.string.smth_wrong_register));
                        onRegistrationFailed(additionalInfo);
					}
				} catch (JSONException e) {
                    AmberLog.e(TAG, "RegistrationTask.onPostExecuteError", e);
                    onRegistrationFailed(null);
				}
			}
		}
    }

    /**
     * Shared validator for all three fields: after any edit it rechecks the number, name and
     * email, then sets the done button's visibility and isValidated together.
     */
    private class CustomTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // A helper result of "-1", or a thrown ValidationException, counts as invalid;
                // either one hides the done button.
                String number = UiUtils.getValidMobileNumber(mRootView, R.id.etxt_number, getString(R.string.err_wrong_mobile), true);
                String name = UiUtils.getValidName(mRootView, R.id.etxt_name, getString(R.string.err_wrong_name), true);
                String email = UiUtils.getValidEmail(mRootView, R.id.etxt_email, getString(R.string.err_wrong_email), false, true);

                if (!number.equals("-1") && !name.equals("-1") && !email.equals("-1")) {
                    lyDone.setVisibility(View.VISIBLE);
                    isValidated = true;
                } else {
                    lyDone.setVisibility(View.GONE);
                    isValidated = false;
                }

            } catch (UiUtils.ValidationException e) {
                lyDone.setVisibility(View.GONE);
                isValidated = false;
            }
        }
    }

}
