/*
 * Downloads the vehicle types for a taxi company and replaces the locally stored list with them.
 * It runs on the IntentService worker thread and posts uuid and taxiCompanyId from the intent
 * extras to the vehicle endpoint when the device is online. Each array element is parsed with Gson
 * and given a default id if it has none, and it is inserted only if it passes isValid. Network and
 * JSON errors are logged to CrashlyticsWrapper, and the service then ends.
 */
package uk.co.beldanor.lib.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.VehicleType;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.CrashlyticsWrapper;

public class VehicleTypeSyncService extends IntentService {
    public VehicleTypeSyncService() {
        // Service name is used as the worker thread name
        super("VehicleTypeSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //noinspection TryWithIdenticalCatches
        try {
            // A missing extra puts null into the map for that key.
            HashMap<String, String> params = new HashMap<>();
            params.put("uuid", intent.getStringExtra("uuid"));
            params.put("taxiCompanyId", intent.getStringExtra("taxiCompanyId"));

            // When offline the service does nothing, and the stored vehicle types stay as they
            // were.
            if (ServerFacade.isOnline(this)) {
                String response = ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/vehicle", params);
                JSONObject jResponse = new JSONObject(response);
                if (APIURL.isResponseSuccessful(jResponse)) {
                    JSONArray jsonArray = jResponse.getJSONArray("vehicles");
                    // The table is cleared only if the reply holds at least one vehicle, so an
                    // empty array leaves the old types in place.
                    if (jsonArray.length() > 0)
                        AmberDataHelper.clearVehicleTypes();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        VehicleType vehicleType = new Gson().fromJson(object.toString(), VehicleType.class);
                        // Fall back to vehicle type id "1" when the API omits it
                        if (vehicleType.getVehicleTypeId() == null) vehicleType.setVehicleTypeId("1");
                        // Invalid entries are skipped silently. Because clearing has already
                        // happened, a reply whose entries all fail validation leaves no vehicle
                        // types stored.
                        if (vehicleType.isValid()) AmberDataHelper.insertVehicleType(vehicleType);
                    }
                }
            }
        } catch (HttpFailException e) {
            // A failure partway through the loop keeps whatever was cleared and inserted before
            // it.
            CrashlyticsWrapper.log(e);
        } catch (IOException e) {
            CrashlyticsWrapper.log(e);
        } catch (JSONException e) {
            CrashlyticsWrapper.log(e);
        }
    }
}
