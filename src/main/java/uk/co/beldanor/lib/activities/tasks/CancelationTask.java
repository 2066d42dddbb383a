/*
 * Posts a cancel request for one booking on a background thread and calls the listener on the main
 * thread before and after. The request carries the device uuid, the company id and the booking
 * reference. A successful reply marks the local row cancelled and logs an analytics event. Any
 * reply, successful or not, goes to the listener unchanged, so the listener must check for success
 * itself.
 */
package uk.co.beldanor.lib.activities.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.Analytics;

/**
 * Cancels a booking on the server by its reference; on success the booking is marked cancelled
 * locally. The listener gets the reply, or null when offline or on failure.
 */
public class CancelationTask extends AsyncTask<Booking, Void, JSONObject> {

	private final Context mContext;
	private final OnTaskExecutionListener mListener;

	public CancelationTask(Context context, OnTaskExecutionListener listener) {
		mContext = context;
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		mListener.onTaskPreExecute();
	}

	@Override
	protected JSONObject doInBackground(Booking... params) {
		// Offline yields null before any request is made, which is the same value the listener
		// gets for a failed call.
		if (!ServerFacade.isOnline(mContext)) {
			return null;
		}
		Booking booking = params[0];
		HashMap<String, String> request = new HashMap<String, String>();
		request.put(APIURL.Params.KEY_UUID, AmberApp.getSettings().obtainUuid());
		request.put(APIURL.Params.KEY_TAXI_COMPANY_ID, AmberApp.getSettings().getTaxiCompanyId());
		request.put(APIURL.JsonResponse.Cancelation.KEY_REFERENCE, booking.reference);
		try {
			JSONObject response = ServerFacade.requestJson(ServerFacade.StoreMethod.POST, APIURL.CANCEL_BOOKING, request);
			if (APIURL.isResponseSuccessful(response)) {
				// The local row changes only after the server confirms, so a refused cancel leaves
				// it as it was.
				AmberDataHelper.markBookingCanceled(booking._id);
				Analytics.logEvent(Analytics.BOOKING_CANCELLED);
			}
			return response;
		} catch (IOException | JSONException | HttpFailException e) {
			Timber.e(e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject response) {
		mListener.onTaskPostExecute(response);
	}
}
