/*
 * Shows one booking, passed in as a parcelable extra, and lets the user cancel it, call, or track
 * the car. While the screen is in the foreground, a self-reposting runnable asks the server once a
 * minute for the car registration. That runnable is posted in onResume and removed in onPause,
 * onStop, or once a registration arrives. Cancelling goes through a confirmation dialog whose
 * result starts a CancelationTask with this activity as its listener. A success response sets the
 * booking canceled and redraws. updateUI derives every button's visibility from the booking's
 * canceled and complete flags.
 */
package uk.co.beldanor.lib.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.activities.patterns.Dialog;
import uk.co.beldanor.lib.activities.tasks.CancelationTask;
import uk.co.beldanor.lib.activities.tasks.OnTaskExecutionListener;
import uk.co.beldanor.lib.activities.wheresmycar.TrackMyCarActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.CallHelper;
import uk.co.beldanor.lib.utils.UiUtils;

public class BookingDetailsActivity extends AmberActivity implements OnTaskExecutionListener {
	/**
	 * Request codes tell the two dialog results apart in onActivityResult.
	 */
	private static final int REQUEST_CANCELING = 2;
	private static final int REQUEST_CALL = 4;
	/**
	 * 60 * 1000 ms, so one registration lookup per minute.
	 */
	private static final long REFRESH_TIME = 60 * 1000;

	private CancelationTask mCancelationTask;
	private Button mTrackMyCarButton;
	private Booking mBooking;
	private RelativeLayout contentView;

	private Handler mHandler = new Handler();

	private View mRootView;

	/**
	 * Each run starts a lookup and schedules the next one, so polling continues until the
	 * callbacks are removed.
	 */
	private Runnable mTimerRefresh = new Runnable() {

		@Override
		public void run() {
			startCarRegistrationTask();
			mHandler.postDelayed(this, REFRESH_TIME);

		}
	};

	private CarRegistrationTask mCarRegTask;

	/**
	 * The booking travels under "booking_item", the key onCreate reads back.
	 */
	public static void show(Activity pActivity, Booking pData) {
		Intent intent = new Intent(pActivity, BookingDetailsActivity.class);
		intent.putExtra("booking_item", pData);
		pActivity.startActivity(intent);
		pActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actv_details);

		contentView = (RelativeLayout) findViewById(R.id.content);

		setSupportProgressBarIndeterminateVisibility(false);

		Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
		setSupportActionBar(actionBar);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.lt_custom_abs_normal);
		((TextView) findViewById(R.id.ab_title)).setText(R.string.lb_booking_details);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// set custom drawable for the 'Up' icon
		Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		// SRC_ATOP tints the arrow with the navbar text colour while keeping its own transparency.
		upArrow.setColorFilter(getResources().getColor(R.color.navbar_text), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);

		// Every later step reads mBooking, so this screen depends on the extra that show() puts
		// in.
		mBooking = getIntent().getParcelableExtra("booking_item");

		mRootView = getWindow().getDecorView().findViewById(android.R.id.content);
		mTrackMyCarButton = (Button) findViewById(R.id.btn_where_is);

		// The first draw uses only local data; the server lookup starts from onResume.
		updateUI();

		Analytics.logViewBooking(mBooking.reference);
	}

	private void startCarRegistrationTask() {
		// Canceled or completed bookings start no task, though the runnable keeps rescheduling
		// itself.
		if (!mBooking.isCanceled && !mBooking.isComplete) {
			mCarRegTask = new CarRegistrationTask();
			mCarRegTask.execute(mBooking);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Polling stops whenever the screen leaves the foreground; onResume restarts it.
		mHandler.removeCallbacks(mTimerRefresh);
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mTimerRefresh);
	}

	@Override
	protected void onDestroy() {
		// Cancelling with interrupt stops in-flight work so no result is delivered to a destroyed
		// activity.
		if (mCancelationTask != null) {
			mCancelationTask.cancel(true);
		}
		if (mCarRegTask != null) {
			mCarRegTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// It is posted with no delay, so a lookup runs at once on every resume; the earlier
		// removal keeps this to a single chain.
		mHandler.post(mTimerRefresh);
	}

	private void updateUI() {
		UiUtils.setText(mRootView, R.id.txt_address, mBooking.address);
		UiUtils.setText(mRootView, R.id.txt_post_code, mBooking.postCode);
		UiUtils.setText(mRootView, R.id.txt_reference, mBooking.reference);

		
		UiUtils.setText(mRootView, R.id.txt_booked_for, UiUtils.convertDate(mBooking.bookingTime, this));
		UiUtils.setText(mRootView, R.id.txt_car_reg, mBooking.getCarRegPlateLabel());
		// The track button is revealed here only when a registration already exists; the lookup
		// task can reveal it later.
		if (mBooking.isCarRegExist()) {
			mTrackMyCarButton.setVisibility(View.VISIBLE);
		}
		
		// Boolean.valueOf is true only for the text "true", ignoring case; any other value shows
		// the passenger count instead.
		if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.show_vehicle_type))) {
		UiUtils.setText(mRootView, R.id.txt_passengers, mBooking.getVehicleTypeName());
		} else {
			UiUtils.setText(mRootView, R.id.txt_passengers, mBooking.getPassengers()+ getString(R.string.lb_passengers_space));
		}
		
		

		// A booking time of 0 means no scheduled time; INVISIBLE hides the label and value but
		// keeps their layout space.
		if (mBooking.bookingTime == 0) {
			findViewById(R.id.anc3).setVisibility(View.INVISIBLE);
			findViewById(R.id.txt_booked_for).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.anc3).setVisibility(View.VISIBLE);
			findViewById(R.id.txt_booked_for).setVisibility(View.VISIBLE);
		}
		// show/hide button depending on state
		if (!mBooking.isCanceled && !mBooking.isComplete) {
			findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
			findViewById(R.id.txt_hint).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_cancel).setVisibility(View.GONE);
			findViewById(R.id.txt_hint).setVisibility(View.VISIBLE);

			// Canceled is checked first, so a booking flagged both canceled and complete shows the
			// canceled stamp.
			if (mBooking.isCanceled) {
				UiUtils.setText(mRootView, R.id.txt_hint, R.string.msg_booking_has_been_canceled);
				UiUtils.setTextColor(mRootView, R.id.txt_hint, getResources().getColor(R.color.text_red));
				mTrackMyCarButton.setVisibility(View.GONE);
				findViewById(R.id.btn_call_driver).setVisibility(View.GONE);
				findViewById(R.id.img_stamp_cancel).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.img_stamp_cancel).setVisibility(View.GONE);
				if (!mBooking.isComplete) {
					UiUtils.setText(mRootView, R.id.txt_hint, R.string.lb_booking_cannot_be_canceled);
					UiUtils.setTextColor(mRootView, R.id.txt_hint, getResources().getColor(R.color.text_gray));
				} else {
					findViewById(R.id.txt_hint).setVisibility(View.GONE);
					mTrackMyCarButton.setVisibility(View.GONE);
					findViewById(R.id.btn_call_driver).setVisibility(View.GONE);
				}
			}
		}
	}

	@SuppressLint("DefaultLocale")
	private String formatTime() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(mBooking.bookingTime);
		return String.format("%1$td %1$tb. %1$tY, %1$tH:%1$tM", c);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The Up button closes the screen with the same reverse slide as Back.
		if (item.getItemId() == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	public void onMakeCall(View v) {
		// Confirming this dialog returns REQUEST_CALL with RESULT_OK, which rings support.
		Dialog.show(this, R.string.support_num, R.string.lb_make_a_call, REQUEST_CALL);
	}

	public void onCancelBooking(View v) {

		// The dialog gets its title, message and yes/no labels as extras; only a "yes" comes back
		// as RESULT_OK.
		Intent intent = new Intent(this, Dialog.class);
		intent.putExtra("extra_dialog_title", getString(R.string.dlg_title_cancel_booking));
		intent.putExtra("extra_dialog_content", getString(R.string.msg_your_booking_will_be_cancelled));
		intent.putExtra("extra_ok_button", getString(R.string.yes));
		intent.putExtra("extra_cancel_button", getString(R.string.no));
		startActivityForResult(intent, REQUEST_CANCELING);
	}

	public void onTrackCar(View v) {
		TrackMyCarActivity.show(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CANCELING && resultCode == RESULT_OK) {

			// The activity is both context and listener, so the task reports back through
			// onTaskPreExecute and onTaskPostExecute.
			mCancelationTask = new CancelationTask(this, this);
			mCancelationTask.execute(mBooking);
		}
		if (requestCode == REQUEST_CALL && resultCode == RESULT_OK) {
			CallHelper ch = new CallHelper(this);
			ch.callSupport();
		}
	}

	/**
	 * Only the cancel button is toggled; the call and track buttons stay usable during a request.
	 */
	private void setUiEnabled(boolean isEnabled) {
		findViewById(R.id.btn_cancel).setEnabled(isEnabled);
	}

	/**
	 * Event handler to show when task start.
	 * 
	 */
	@Override
	public void onTaskPreExecute() {
		// Disabling cancel while the request runs prevents a second cancellation from being sent.
		setUiEnabled(false);
		setSupportProgress(Window.PROGRESS_END);
		setSupportProgressBarIndeterminateVisibility(true);
	}

	/**
	 * Event handler to show when task finish.
	 * 
	 */
	@Override
	public void onTaskPostExecute(JSONObject response) {
		setSupportProgressBarIndeterminateVisibility(false);
		setUiEnabled(true);

		// optInt gives 0 for a missing key, so only an explicit 1 marks the booking canceled;
		// polling then stops starting tasks because of the canceled flag.
		if (response != null) {
			int success = response.optInt("success");
			if (success == 1) {
				mBooking.isCanceled = true;
				updateUI();
			}
		}

	}

	public void onCallDriver(View v) {
		CallHelper ch = new CallHelper(this);
		ch.callDriver();
	}

	/**
	 * Looks up the car registration for the booking; the connectivity check runs on the UI thread
	 * and its result is kept in a flag that the background step reads.
	 */
	private class CarRegistrationTask extends AsyncTask<Booking, Void, JSONObject> {

		private boolean isNetworkAvailable = false;

		@Override
		protected void onPreExecute() {
			if (!ServerFacade.isOnline(BookingDetailsActivity.this)) {
				isNetworkAvailable = false;
			} else {
				setSupportProgress(Window.PROGRESS_END);
				setSupportProgressBarIndeterminateVisibility(true);
				isNetworkAvailable = true;
			}
		}

		@Override
		protected JSONObject doInBackground(Booking... params) {
			JSONObject res = null;

			// When offline or cancelled, the task returns null and onPostExecute only hides the
			// spinner.
			if (isNetworkAvailable && !isCancelled()) {
				try {
					// The query sends the device uuid, company id and booking reference built by
					// getParams.
					res = ServerFacade.requestJson(ServerFacade.StoreMethod.GET,
							"private/mobileapp/retrievebookingreference", getParams());
				} catch (IOException e) {
					// Every failure type logs the same event and leaves res null, so the next
					// minute simply tries again.
					Analytics.logEvent("BOOKING_DETAILS_REG_API_FAILED");
					e.printStackTrace();
				} catch (HttpFailException e) {
					Analytics.logEvent("BOOKING_DETAILS_REG_API_FAILED");
					e.printStackTrace();
				} catch (JSONException e) {
					Analytics.logEvent("BOOKING_DETAILS_REG_API_FAILED");
					e.printStackTrace();
				}
			}

			return res;
		}

		/**
		 * Event handler to show when task finish.
		 * 
		 */
		@Override
		protected void onPostExecute(JSONObject response) {
			setSupportProgressBarIndeterminateVisibility(false);
			if (response != null && !isCancelled()) {
				int success = response.optInt("success");
				// "-1" means no car has been assigned yet; a missing key gives an empty string,
				// which passes this check.
				if (success == 1 && !response.optString("vehicleRegistration").equals("-1")) {
					mBooking.updateCarReg(response.optString("vehicleRegistration"));
					UiUtils.setText(mRootView, R.id.txt_car_reg, mBooking.getCarRegPlateLabel());
					if (mTrackMyCarButton != null) {
						mTrackMyCarButton.setVisibility(View.VISIBLE);
					}

					// Once a registration is shown, polling stops until the next onResume posts
					// the runnable again.
					mHandler.removeCallbacks(mTimerRefresh);
				}
			}

		}

		private HashMap<String, String> getParams() {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("uuid", AmberApp.getSettings().obtainUuid());
			params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
			params.put("reference", mBooking.reference);
			return params;
		}

	}

	@Override
	public void checkPermissions() {
		// All dangerous permission groups are checked, with the content view passed along to the
		// helper.
		_checkAllPermissions(this, contentView, DangerousPermissionGroup.ALL);
	}

	@Override
	public void onPermissionDenied(String permission) {
	}

}
