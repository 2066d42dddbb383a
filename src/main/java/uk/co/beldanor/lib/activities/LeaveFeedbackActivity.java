/*
 * Collects a star rating and a free-text comment, posts them with device and company identifiers
 * to the feedback endpoint on a background task, and opens the home screen on success. show()
 * starts the screen with a flag that picks the toolbar style (drawer, or a custom bar with a done
 * icon) and decides whether Back reopens home. Tapping the done layout runs sendFeedBack, which
 * builds the parameter map and starts FeedbackTask. onPreExecute checks connectivity and locks the
 * form, doInBackground posts, and onPostExecute unlocks it and reads the reply. The progress
 * dialog and the latest task are shared with onDestroy so both are torn down with the screen.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.activities.patterns.Dialog;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.networking.http.model.MobitexiResponse;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.CrashlyticsWrapper;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

public class LeaveFeedbackActivity extends AmberActivity {
    private AsyncTask<HashMap<String, String>, Void, String> mTask;
    private TextView counter;
    private EditText comment;
    /**
     * True while the form is locked for a send; setUiEnabled is the only writer.
     */
    private boolean isSending;
    private FrameLayout mRootView;
    private ProgressDialog pd;
    private RelativeLayout lyDone;
    /**
     * Read from the launch intent in onCreate and fixed for the screen's lifetime.
     */
    private boolean isNavigateToHomeOnBack = false;
    /**
     * onCreate overwrites this with the "bookingRef" extra, which is null when the extra is
     * absent, so later code checks for null rather than relying on this empty default.
     */
    private String bookingReference = "";

    /**
     * Opens the screen so that Back just closes it, without relaunching the home screen.
     */
    public static void show(Activity previousActivity) {
        show(previousActivity, false);
    }

    public static void show(Activity previousActivity, boolean navigateToHomeOnBackClicked) {
        Intent intent = new Intent(previousActivity, LeaveFeedbackActivity.class);
        // The key must match the one onCreate reads back.
        intent.putExtra("navigateToHomeOnBackClicked", navigateToHomeOnBackClicked);
        previousActivity.startActivity(intent);
        previousActivity.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_feedback);
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        isNavigateToHomeOnBack = getIntent().getBooleanExtra("navigateToHomeOnBackClicked", false);
        bookingReference = getIntent().getStringExtra("bookingRef");
        comment = (EditText) findViewById(R.id.etxt_comment);
        counter = (TextView) findViewById(R.id.txt_counter);
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.lb_feedback_progress));

        // With the flag set, the screen uses the navigation drawer; otherwise it gets a custom
        // action bar.
        if (isNavigateToHomeOnBack) {
            new DrawerHelper(this, actionBar, toolbar).setTitleFeedback(R.string.leave_feedback_lowercase);
            DrawerLayout dl = (DrawerLayout) findViewById(R.id.drawer_layout);
            dl.setDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View view, float slideOffset) {
                    // The keyboard is hidden as soon as the drawer starts sliding so it does not
                    // sit over the drawer.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(comment.getWindowToken(), 0);
                }

                @Override
                public void onDrawerOpened(View view) {

                }

                @Override
                public void onDrawerClosed(View view) {

                }

                @Override
                public void onDrawerStateChanged(int newState) {

                }
            });
        } else {
            // Reuses a shared bar layout: its register button is hidden and the done icon is
            // tinted orange.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_with_button);
            findViewById(R.id.btn_register).setVisibility(View.GONE);
            Drawable drawable = UiUtils.getTintedDrawable(
                    this, getResources(), R.drawable.new_ic_action_accept, R.color.orange);
            ((ImageView) findViewById(R.id.imgDone))
                    .setImageDrawable(drawable);
            ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.lb_leave_feedback);
        }
        // Content frame that sendFeedBack passes to UiUtils.getText to read the comment field.
        mRootView = (FrameLayout) getWindow().getDecorView()
                .findViewById(android.R.id.content);
        ((TextView) findViewById(R.id.done_title)).setText(R.string.submit);
        lyDone = (RelativeLayout) findViewById(R.id.ly_done);
        lyDone.setVisibility(View.VISIBLE);
        // Each tap starts a new FeedbackTask through sendFeedBack.
        lyDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedBack();
            }
        });

        comment.addTextChangedListener(mTextEditorWatcher);
        // Puts the cursor after any text already in the field.
        comment.setSelection(comment.getText().length());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Any supplied booking reference, even a blank one, switches the title to the
        // journey-rating wording, although sendFeedBack sends only non-blank references.
        if (bookingReference != null) {
            TextView title = (TextView) findViewById(R.id.anc_title);
            title.setText(getString(R.string.lb_rate_your_journey));
        }

    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onPostExecute from touching the dialog and views after the activity is
        // gone, so the dialog is dismissed here. Only the most recently started task is held here.
        if (mTask != null) {
            mTask.cancel(true);
        }
        pd.dismiss();
        super.onDestroy();
    }

    public void sendFeedBack() {
        // This local shadows the comment field and holds the plain text read through mRootView.
        String comment = UiUtils.getText(mRootView, R.id.etxt_comment);
        float rating = ((RatingBar) findViewById(R.id.rating)).getRating();
        // The bar's float value is rounded half-up, so 3.5 becomes "4" and 2.4 becomes "2".
        int roundedRating = Math.round(rating);
        HashMap<String, String> params = new HashMap<String, String>();
        // Blank references are left out, so "  " sends no reference key at all.
        if(bookingReference != null && !bookingReference.trim().isEmpty()) {
            params.put("reference", bookingReference);
        }
        params.put("feedback", comment);
        params.put("rating", String.valueOf(roundedRating));
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        // A fresh task is needed because an AsyncTask instance can be executed only once.
        mTask = new FeedbackTask();
        mTask.execute(params);
    }

    private void setUiEnabled(boolean isEnabled) {
        findViewById(R.id.etxt_comment).setEnabled(isEnabled);
        findViewById(R.id.rating).setEnabled(isEnabled);
        isSending = !isEnabled;
        // Rebuilds the options menu so it reflects the new sending state.
        invalidateOptionsMenu();
    }

    private void onFeedbackSuccess(String message) {
        // Home is started and this screen finished before the confirmation dialog is shown with
        // this activity as its context.
        HomeActivity.show(this);
        finish();
        Dialog.show(this, message, getString(R.string.lb_fb_confirmed), false);
    }

    private void onFeedbackFailed(String message) {
        // Shows a short toast; the form has already been re-enabled, so the user can tap submit
        // again.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void onHome(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // super finishes the screen first, and then home is brought to the front when the flag was
        // set.
        super.onBackPressed();
        if (isNavigateToHomeOnBack) {
            HomeActivity.showOnTop(this);
        }
    }

    @Override
    public void checkPermissions() {
        // Checks every dangerous permission group and passes no callback.
        _checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
    }

    @Override
    public void onPermissionDenied(String permission) {

    }

    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Shows how many characters remain against 200; for example, 150 typed characters
            // display "50".
            int counting = 200 - s.length();
            counter.setText(String.valueOf(counting));
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    class FeedbackTask extends AsyncTask<HashMap<String, String>, Void, String> {
        /**
         * Set on the UI thread in onPreExecute and read by the later steps, so an offline attempt,
         * which has already shown its toast, is told apart from a server failure.
         */
        private boolean isNetworkAvailable = false;

        @Override
        protected void onPreExecute() {
            // When offline, the form stays enabled and no dialog appears; doInBackground then
            // returns null, and onPostExecute adds no second message.
            if (!ServerFacade.isOnline(LeaveFeedbackActivity.this)) {
                isNetworkAvailable = false;
                Toast.makeText(LeaveFeedbackActivity.this, R.string.msg_newtwork_unavailable,
                        Toast.LENGTH_SHORT).show();
            } else {
                Analytics.logEvent("SUBMIT_FEEDBACK_BUTTON");
                isNetworkAvailable = true;
                UiUtils.hideSoftKeyboard((EditText) LeaveFeedbackActivity.this.findViewById(R.id.etxt_comment));
                setUiEnabled(false);
                pd.show();
            }
        }

        @Override
        protected String doInBackground(HashMap<String, String>... params) {
            String reply = null;
            if (isNetworkAvailable) {
                try {
                    // The two-second pause comes before the request, so the progress dialog stays
                    // up at least that long when online.
                    Thread.sleep(2000);
                    // Only the first map is posted; sendFeedBack always passes exactly one.
                    reply = ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/feedback", params[0]);
                } catch (IOException e) {
                    // Any of these failures leaves reply null, which onPostExecute reports as
                    // "Server unavailable".
                    e.printStackTrace();
                } catch (HttpFailException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return reply;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on every result, including the offline case, where the dialog and form were
            // never changed.
            pd.dismiss();
            setUiEnabled(true);
            if (result == null) {
                if (isNetworkAvailable) {
                    onFeedbackFailed("Server unavailable");
                }
            } else {
                // This thank-you string is kept only if parsing throws before the reply is read.
                String response = getString(R.string.msg_thakx_for_feedback);
                try {
                    Gson gson = new Gson();
                    MobitexiResponse mobitexiResponse = gson.fromJson(result, MobitexiResponse.class);
                    response = mobitexiResponse.getReply();
                } catch (Exception e) {
                    // A parse failure is logged but still counts as a success, using the default
                    // message.
                    CrashlyticsWrapper.log(e);
                }
                onFeedbackSuccess(response);
            }
        }
    }
}
