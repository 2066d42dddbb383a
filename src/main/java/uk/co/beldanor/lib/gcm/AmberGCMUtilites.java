package uk.co.beldanor.lib.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONException;

import java.io.IOException;
import java.util.HashMap;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.AmberLog;

/**
 * Push registration helpers. The registration id ("regId") and the app version it was stored for
 * ("appVersion") are kept in the GCM client's own preferences file, so GCMRegistrar reads the same
 * store the splash writes.
 */
public final class AmberGCMUtilites {

    public static final String ACTION_GCM_REGISTRATION_COMPLETE = "uk.co.beldanor.lib.gcm_registration_complete";
    public static final String ACTION_NOTIFICATION_RECEIVED = "uk.co.beldanor.lib.notification_received";

    private static final String TAG = "AmberGCMUtilites";

    private AmberGCMUtilites() {
        throw new AssertionError("Initializing utility class.");
    }

    public static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(GCMRegistrar.PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Sends the id to the server; runs on the GCM service's worker thread. Only a successful reply
     * marks the device as registered on the server.
     */
    public static void register(Context context, String regId) {
        if (sendNotificationDeviceId(context, regId)) {
            GCMRegistrar.setRegisteredOnServer(context, true);
        }
    }

    /**
     * Clears the device id on the server.
     */
    public static void unregister(Context context, String regId) {
        if (sendNotificationDeviceId(context, "")) {
            GCMRegistrar.setRegisteredOnServer(context, false);
        }
    }

    public static void notifyGCMRegistrationComplete(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_GCM_REGISTRATION_COMPLETE));
    }

    public static void notifyNotificationReceived(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_NOTIFICATION_RECEIVED));
    }

    private static boolean sendNotificationDeviceId(Context context, String regId) {
        HashMap<String, String> params = new HashMap<>();
        params.put(APIURL.Params.KEY_UUID, AmberApp.getSettings().obtainUuid());
        params.put(APIURL.Params.KEY_NOTIFICATION_DEV_ID, regId);
        params.put(APIURL.Params.KEY_OS, APIURL.Params.VALUE_OS);
        params.put(APIURL.Params.KEY_OS_VERSION, AmberApp.getSettings().getOsVersion());
        try {
            params.put(APIURL.Params.KEY_APP_VERSION,
                    String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
            return APIURL.isResponseSuccessful(ServerFacade.requestJson(ServerFacade.StoreMethod.POST,
                    APIURL.UPDATE_NOTIFICATION_ID, params));
        } catch (PackageManager.NameNotFoundException | IOException | HttpFailException | JSONException e) {
            AmberLog.e(TAG, "Sending the notification device id failed", e);
            return false;
        }
    }
}
