/*
 * Reads the references of active bookings from the local database and, if there are any, runs a
 * LocateTask that asks the locate endpoint about each one in turn. The task joins one line of text
 * per booking and writes the result into txt_car_location. With no active bookings, that view gets
 * a fixed message and no request is made. mTask is kept so onDestroy can cancel a running lookup.
 */
package uk.co.beldanor.lib.activities.wheresmycar;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.UiUtils;

/**
 * For each active booking asks the server where its car is (locatevehicle) and shows the
 * position as text.
 */
public class TrackMyCarActivity extends AmberActivity {

	private LocateTask mTask;

	public static void show(Activity pActivity) {
		pActivity.startActivity(new Intent(pActivity, TrackMyCarActivity.class));
		pActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actv_track_my_car);
		bootstrapDrawer().setTitle(R.string.nav_track_my_car);

		ArrayList<String> references = new ArrayList<String>();
		Cursor c = AmberDataHelper.getActiveBookings();
		// The cursor starts before the first row, so moveToNext both advances and ends the loop,
		// and an empty cursor yields an empty list.
		while (c.moveToNext()) {
			references.add(c.getString(c.getColumnIndex("reference")));
		}
		c.close();

		if (references.isEmpty()) {
			UiUtils.setText(findViewById(android.R.id.content), R.id.txt_car_location, R.string.msg_no_active_bookings);
			Analytics.logEvent(Analytics.VIEWING_MAP_NO_ACTIVE_BOOKINGS);
		} else {
			mTask = new LocateTask();
			mTask.execute(references.toArray(new String[references.size()]));
		}
	}

	@Override
	protected void onDestroy() {
		if (mTask != null) {
			// cancel(true) interrupts the worker, and a cancelled AsyncTask skips onPostExecute,
			// so the views of a destroyed screen are not written.
			mTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		backOrHome();
	}

	@Override
	public void checkPermissions() {
		// With a null root view no Snackbar appears, and onPermissionDenied below ignores
		// refusals, so this screen carries on either way.
		_checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
	}

	@Override
	public void onPermissionDenied(String permission) {
	}

	private class LocateTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... references) {
			StringBuilder text = new StringBuilder();
			for (String reference : references) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(APIURL.Params.KEY_UUID, AmberApp.getSettings().obtainUuid());
				params.put(APIURL.Params.KEY_TAXI_COMPANY_ID, AmberApp.getSettings().getTaxiCompanyId());
				params.put(APIURL.JsonResponse.Booking.KEY_REFERENCE, reference);
				String line;
				try {
					// A failure for one reference changes only that reference's line, and the loop
					// goes on with the next.
					JSONObject json = ServerFacade.requestJson(ServerFacade.StoreMethod.POST, APIURL.LOCATE_VEHICLE, params);
					if (APIURL.isResponseSuccessful(json)) {
						// optString gives an empty registration when the key is absent, but a
						// missing latitude or longitude throws JSONException, and the failure line
						// is used instead.
						line = getString(R.string.msg_car_location, reference, json.optString("vehicleRegistration"),
								json.getDouble(APIURL.Params.KEY_LATITUDE), json.getDouble(APIURL.Params.KEY_LONGITUDE));
						Analytics.logEvent(Analytics.VIEWING_MAP_SUCCESS);
					} else {
						line = getString(R.string.msg_car_not_dispatched, reference);
						Analytics.logEvent(Analytics.VIEWING_MAP_NOT_DISPATCHED);
					}
				} catch (IOException | JSONException | HttpFailException e) {
					Timber.e(e);
					line = getString(R.string.msg_car_location_failed, reference);
					Analytics.logEvent(Analytics.VIEWING_MAP_ERROR);
				}
				text.append(line).append('\n');
			}
			// trim drops the newline appended after the last line.
			return text.toString().trim();
		}

		@Override
		protected void onPostExecute(String text) {
			UiUtils.setText(findViewById(android.R.id.content), R.id.txt_car_location, text);
		}
	}
}
