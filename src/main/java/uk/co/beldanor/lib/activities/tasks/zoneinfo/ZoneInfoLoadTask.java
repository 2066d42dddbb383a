/*
 * AsyncTask that loads zone info for the given request parameters and delivers it to a listener.
 * onPreExecute checks connectivity on the UI thread and records the result in a flag.
 * doInBackground reads that flag, picks one of two endpoint versions and fetches the JSON.
 * onPostExecute runs back on the UI thread, turns whatever JSON arrived into a ZoneInfo and passes
 * it to the listener. The listener gets onZoneInfoTaskPostExecute even when the task was offline
 * or the request failed, in which case ZoneInfo keeps its defaults.
 */
package uk.co.beldanor.lib.activities.tasks.zoneinfo;

import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.CrashlyticsWrapper;
import uk.co.beldanor.lib.utils.ZoneInfo;

public class ZoneInfoLoadTask extends AsyncTask<HashMap<String, String>, String, JSONObject> {

    /**
     * AsyncTask runs onPreExecute before doInBackground, so the value set there is visible when
     * the background work starts. It is also cleared when an HttpFailException occurs.
     */
    private boolean isNetworkAvailable = false;
 


    OnZoneInfoTaskListener listener;
    AmberActivity activity;

    public ZoneInfoLoadTask(OnZoneInfoTaskListener listener, AmberActivity activity)
    {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // When offline only a toast is shown and onZoneInfoTaskPreExecute is skipped, but the
        // listener still receives a default ZoneInfo in onPostExecute.
        if(!ServerFacade.isOnline(activity))
        {
            isNetworkAvailable = false;
            Toast.makeText(activity, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
        }
        else
        {
            isNetworkAvailable = true;
            listener.onZoneInfoTaskPreExecute();
        }
    }

    @Override
    protected JSONObject doInBackground(HashMap<String, String>... args) {
        if(!isNetworkAvailable)
            return null;

        String getRequestName = "private/mobileapp/zoneinfov1";

        // Only the first argument map is used, so callers must pass at least one when calling
        // execute.
        HashMap<String, String> parameters = args[0];
        if(parameters == null )
        	return null;

        // We request the JSON response from the server
        JSONObject jsonResponse = null;
        try {

            // if latitude and longitude are set, we choose the revised version of the zoneinfo api
            boolean isLatLonSet = parameters.containsKey("latitude") && parameters.containsKey("longitude");
            if (!isLatLonSet) {
                // else, we use the original version
                getRequestName = "private/mobileapp/zoneinfo";
            }

            jsonResponse = ServerFacade.requestJson(ServerFacade.StoreMethod.GET, getRequestName, parameters);
            while (jsonResponse == null ) {

                if(isCancelled())
                    return null;
            }

        }
        catch (IOException e) {
        	// After any caught exception the assignment above did not complete, so null is
        	// returned and onPostExecute builds a default ZoneInfo.
        	CrashlyticsWrapper.log(e);
        }
        catch(HttpFailException e)
        {
            isNetworkAvailable = false;
            // This callback runs on the background thread, not the UI thread, so the listener must
            // not touch views directly in it.
            listener.onNoNetworkError();
            CrashlyticsWrapper.log(e);
        }
        catch(JSONException e)
        {
            CrashlyticsWrapper.log(e);
        }

        return jsonResponse;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        // A ZoneInfo is always created, so the listener never receives null.
        ZoneInfo zoneInfo = new ZoneInfo();

        if(jsonObject != null)
        {
            // optInt returns 0 for a missing key, so {"success":1} marks success while
            // {"success":0} or no key leaves the default.
            if(jsonObject.optInt("success") != 0)
                zoneInfo.setSuccess(true);
            
            // Each has() guard leaves the ZoneInfo default in place when the server omits that
            // key.
            if(jsonObject.has("zone"))
                zoneInfo.setZone(jsonObject.optString("zone"));

            if(jsonObject.has("waitTime"))
                zoneInfo.setWaitTime(jsonObject.optInt("waitTime"));

            if(jsonObject.has("fullyBookedTimes"))
                zoneInfo.setFBIntervals(jsonObject.optString("fullyBookedTimes"));
        }

        listener.onZoneInfoTaskPostExecute(zoneInfo);
    }

}
