/*
 * Shows the user's stored phone number read-only and lets them edit their name, plus their email
 * when a resource flag allows it. Changes are sent to the server. Saving validates the fields,
 * fills mPostParams and runs UpdatingTask, which posts off the main thread and, on success, stores
 * the returned name and email in Settings and closes the screen. A privacy policy text can slide
 * up over the form. Its visibility decides how back and home behave and, once an animation ends,
 * the toolbar title. A ProgressDialog and disabled inputs cover the request, and onDestroy cancels
 * a running task.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

public class MyDetailsActivity extends AmberActivity implements Animation.AnimationListener {

    /**
     * Log tag for the server response.
     */
    private static final String TAG = "MyDetailsActivity";
    /**
     * Reused for every save, and cleared at the start of each, so no key of an earlier save stays.
     */
    private HashMap<String, String> mPostParams = new HashMap<String, String>();
    private Settings mAppSettings;
    private TextView mTitle;
    private TextView mPrivacyPolicy;
    /**
     * Created once in onCreate, shown in onPreExecute when online, and dismissed in onPostExecute
     * and onDestroy.
     */
    private ProgressDialog pd;
    /**
     * The most recently started update, kept so onDestroy can cancel it.
     */
    private AsyncTask<HashMap<String, String>, Void, String> mTask;
    public static final int CONFIRMATION_CODE_REQUEST = 4242;
    private DrawerHelper mAmberDrawerActionBarHelper;
    private RelativeLayout lyDone;
    private FrameLayout mRootView;

    public static void show(Activity previousActivity) {
        previousActivity.startActivity(new Intent(previousActivity, MyDetailsActivity.class));
        previousActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
         // Must run before the content view is set, or Android throws.
         requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(pSavedInstanceState);
        setContentView(R.layout.actv_settings);

        Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);

        setSupportProgressBarIndeterminateVisibility(false);
        mAppSettings = AmberApp.getSettings();
        mAmberDrawerActionBarHelper = new DrawerHelper(this, getSupportActionBar(), actionBar);
        mAmberDrawerActionBarHelper.setTitleFeedback(R.string.my_details_lowercase);
        mPrivacyPolicy = (TextView) findViewById(R.id.txt_privacy);
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.lb_register_progress));
        DrawerLayout dl = (DrawerLayout) findViewById(R.id.drawer_layout);
        // As soon as the drawer moves, the soft keyboard is hidden. The policy view serves only as
        // a source of the window token.
        dl.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int pNewState) {

            }

            @Override
            public void onDrawerSlide(View pDrawerView, float pSlideOffset) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mPrivacyPolicy.getWindowToken(), 0);

            }

            @Override
            public void onDrawerOpened(View pDrawerView) {

            }

            @Override
            public void onDrawerClosed(View pDrawerView) {

            }
        });

        mTitle = (TextView) findViewById(R.id.ab_title);
        mPrivacyPolicy.setMovementMethod(new ScrollingMovementMethod());
        // The content frame, passed to UiUtils helpers to find and set the fields.
        mRootView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        lyDone = (RelativeLayout) findViewById(R.id.ly_done);
        // The done bar appears only together with the policy, and tapping it closes the policy.
        lyDone.setVisibility(View.GONE);
        lyDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hidePolicy();

            }
        });
        initUi();
    }

    @Override
    protected void onDestroy() {
        if (mTask != null) {
            // A cancelled AsyncTask does not get onPostExecute, so no UI of a destroyed activity
            // is touched, and the progress dialog is dismissed here instead.
            mTask.cancel(true);
        }
        // Dismissed before the activity goes away so no dialog window outlives it. Dismissing a
        // dialog that is not showing has no effect.
        pd.dismiss();
        super.onDestroy();
    }

    private void initUi() {
        // The phone number comes from Settings, cannot be edited, and is not sent on save.
        final EditText et_phone = ((EditText) findViewById(R.id.etxt_number));
        et_phone.setText(mAppSettings.getPhoneNumber());
        et_phone.setTextColor(getResources().getColor(R.color.registration_icons));
        et_phone.setEnabled(false);

        Drawable phone = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_phone, R.color.registration_icons);
        Drawable name = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_name, R.color.registration_icons);
        ((ImageView) findViewById(R.id.phone_ic)).setImageDrawable(phone);
        ((ImageView) findViewById(R.id.name_ic)).setImageDrawable(name);
        ImageView emailIcon = (ImageView) findViewById(R.id.email_ic);

        UiUtils.setText(mRootView, R.id.etxt_name, mAppSettings.getUserName());
        EditText emailEditText = ((EditText) findViewById(R.id.etxt_email));
        // Boolean.valueOf yields true only for "true", ignoring case. Any other flag value hides
        // both the email field and its icon.
        if (!(Boolean.valueOf(getString(R.string.app_user_email_is_shown)))) {
        	emailEditText.setVisibility(View.GONE);
        	emailIcon.setVisibility(View.GONE);
        } else {
        UiUtils.setText(mRootView, R.id.etxt_email, mAppSettings.getEmail());
        Drawable email = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_email, R.color.registration_icons);
        emailIcon.setImageDrawable(email);

        ((ImageView) findViewById(R.id.email_ic)).setImageDrawable(email);
        }

        TextView tvPrivacy = (TextView) findViewById(R.id.txt_privacy);
        // The policy text is the format string filled with the company name and short name, then
        // rendered from HTML.
        tvPrivacy.setText(Html.fromHtml(String.format(getString(R.string.privacyPolicy), getString(R.string.company_name),
                getString(R.string.company_short_name))));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        boolean isConsumed;
        switch (pItem.getItemId()) {
            case android.R.id.home :
                // Home is consumed only while the policy is open. Otherwise the method returns
                // false.
                if (mPrivacyPolicy.getVisibility() == View.VISIBLE) {
                    hidePolicy();
                    isConsumed = true;
                } else {
                    assert (false);
                    isConsumed = false;
                }
                break;

            default :
                isConsumed = super.onOptionsItemSelected(pItem);
                break;
        }
        return isConsumed;
    }

    @Override
    public void onBackPressed() {
        // Back closes the policy first. Only when the policy is hidden does it bring HomeActivity
        // forward and leave.
        if (mPrivacyPolicy.getVisibility() == View.VISIBLE) {
            hidePolicy();
        } else {
            HomeActivity.showOnTop(this);
            super.onBackPressed();
        }
    }

    /**
     * On changes saved click
     * 
     * @param view
     *            clicked button
     */
    public void onSaveChanges(View view) {
        try {
            mPostParams.clear();
            // The validation helpers get the error texts and throw ValidationException on bad
            // input. The catch only prints the trace, so no request is sent in that case.
            String name = UiUtils.getValidName(mRootView, R.id.etxt_name, getString(R.string.err_wrong_name), false);
            String mail = UiUtils.getValidEmail(mRootView, R.id.etxt_email, getString(R.string.err_wrong_email), true, false);
            mPostParams.put("name", name);
            // A blank email sends no email key at all.
            if (!TextUtils.isEmpty(mail)) {
                mPostParams.put("email", mail);
            }
            mPostParams.put("notificationDeviceId", APIURL.Params.getNotificationDeviceId());
            mPostParams.put("os", "0");
            mPostParams.put("osVersion", AmberApp.getSettings().getOsVersion());
            mPostParams.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
            mPostParams.put("uuid", AmberApp.getSettings().obtainUuid());

            // The task receives the field map itself.
            mTask = new UpdatingTask().execute(mPostParams);
        } catch (UiUtils.ValidationException e) {
            e.printStackTrace();
        }
    }


    /**
     * On privacy policy click
     * 
     * @param view
     *            clicked TextView
     */
    public void onPolicyClick(View view) {
        // Acts only while the policy is hidden, so repeated taps do not restart the slide.
        if (mPrivacyPolicy.getVisibility() == View.GONE) {
            showPolicy();
        }
    }


    /**
     * Hides the keyboard using the window token of the given field.
     */
    private void hideKeyboard(int etxtId) {
        EditText targetInput = (EditText) findViewById(etxtId);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(targetInput.getWindowToken(), 0);

    }


    /**
     * Drops focus and error marks on both fields and hides the keyboard before revealing the
     * policy. The view is made visible before the slide-up starts so the animation is drawn. The
     * title changes only in onAnimationEnd.
     */
    private void showPolicy() {
        findViewById(R.id.etxt_name).clearFocus();
        ((EditText) findViewById(R.id.etxt_name)).setError(null);
        findViewById(R.id.etxt_email).clearFocus();
        ((EditText) findViewById(R.id.etxt_email)).setError(null);
        hideKeyboard(R.id.etxt_name);
        mPrivacyPolicy.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        animation.setDuration(500); // duration - half a second
        animation.setAnimationListener(this); // for the animation start, end callback
        mPrivacyPolicy.startAnimation(animation);
        lyDone.setVisibility(View.VISIBLE);

    }

    /**
     * Visibility becomes GONE as soon as the slide-down starts, so onAnimationEnd sees GONE and
     * restores the form title.
     */
    private void hidePolicy() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        animation.setDuration(500); // duration - half a second
        animation.setAnimationListener(this); // for the animation start, end callback
        mPrivacyPolicy.startAnimation(animation);
        mPrivacyPolicy.setVisibility(View.GONE);
        lyDone.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationEnd(Animation pAnimation) {
        if (mPrivacyPolicy.getVisibility() == View.VISIBLE) {
            mTitle.setText(R.string.lb_privacy_policy);
        } else {
            mTitle.setText(R.string.my_details_lowercase);
        }
    }

    @Override
    public void onAnimationRepeat(Animation pAnimation) {
    }

    @Override
    public void onAnimationStart(Animation pAnimation) {
    }

    /**
     * Toggles the name field, the email field and the save button together.
     */
    public void setUiEnabled(boolean pIsEnabled) {
        UiUtils.setViewEnabled(mRootView, R.id.etxt_name, pIsEnabled);
        UiUtils.setViewEnabled(mRootView, R.id.etxt_email, pIsEnabled);
        UiUtils.setViewEnabled(mRootView, R.id.btn_save, pIsEnabled);
    }

    /**
     * getJSONObject and getString throw on missing keys, which ends in the failure toast. The name
     * is stored before the email is read, so a reply without an email still updates the stored
     * name before failing.
     */
    private void onUpdateSuccess(JSONObject pJson) {
        try {
            JSONObject user = pJson.getJSONObject("user");
            if (user != null) {

                // Obtaining data

                String name = user.getString("name");
                mAppSettings.setUserName(name);
                String email = user.getString("email");
                mAppSettings.setUserMail(email);


                Toast.makeText(this, R.string.msg_changes_made, Toast.LENGTH_SHORT).show();
                // Closes the screen only after both values are stored.
                finish();
            } else {
                onUpdateFailed(getString(R.string.error_saving_details));
            }

        } catch (JSONException e) {
            onUpdateFailed(getString(R.string.error_saving_details));
        }
    }

    private void onUpdateFailed(String pMsg) {
        Toast.makeText(MyDetailsActivity.this, pMsg, Toast.LENGTH_SHORT).show();
    }

    class UpdatingTask extends AsyncTask<HashMap<String, String>, Void, String> {

        /**
         * Written in onPreExecute on the main thread and read in doInBackground.
         */
        private boolean isNetworkAvailable = false;

        @Override
        protected void onPreExecute() {
            // When offline, only a toast is shown and no progress. doInBackground then returns
            // null, so onPostExecute also shows "Server unavailable".
            if (!ServerFacade.isOnline(MyDetailsActivity.this)) {
                isNetworkAvailable = false;
                Toast.makeText(MyDetailsActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            } else {
                isNetworkAvailable = true;
                setUiEnabled(false);
                setSupportProgress(Window.PROGRESS_END);
                setSupportProgressBarIndeterminateVisibility(true);
                pd.show();
            }

        }

        @Override
        protected String doInBackground(HashMap<String, String>... pArgs) {
            String result = null;
            if (isNetworkAvailable) {
                try {
                    // Posts the params map to the update endpoint. On an IOException or
                    // HttpFailException the trace is printed and the result stays null.
                    result = ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/updateUserDetails", pArgs[0]);
                } catch (IOException e) {
                    e.printStackTrace();

                } catch (HttpFailException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String pResult) {
            AmberLog.d(TAG, "Response: " + pResult);
            // Progress is cleared and inputs re-enabled before the reply is parsed, whatever the
            // outcome.
            pd.dismiss();

            setSupportProgressBarIndeterminateVisibility(false);
            setUiEnabled(true);
            if (pResult == null) {
                onUpdateFailed("Server unavailable");
            } else {
                try {
                    JSONObject resultJson = new JSONObject(pResult);
                    // getInt throws on a missing or non-numeric "success", as the constructor does
                    // on a reply that is not JSON. That ends in the catch below, which shows the
                    // failure.
                    if (resultJson.getInt("success") == 1) {
                        onUpdateSuccess(resultJson);
                    } else {
                        // Update unsuccessful
                        onUpdateFailed(getString(R.string.error_saving_details));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onUpdateFailed(getString(R.string.error_saving_details));
                }
            }
        }
    }

	@Override
	public void checkPermissions() {
		_checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
		
	}

	@Override
	public void onPermissionDenied(String name) {
	}
}
