/*
 * Shows a splash screen, then sends the user to confirmation, card onboarding, home or
 * registration. onCreate starts a timer message and push registration side by side. Both post to
 * one Handler whose callback, handleMessage, moves on only once the timer flag and the volatile
 * registration flag are both set. Registration either reuses a stored id whose app version
 * matches, or runs an AsyncTask that re-registers, reports the id to the backend for signed-in
 * users and saves it. Without Play Services only a toast is shown, and no timer or registration is
 * started.
 */
package uk.co.beldanor.lib.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.appsee.Appsee;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.onboarding.CardActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.gcm.AmberGCMUtilites;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.services.VehicleTypeSyncService;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.DevUtils;

public class SplashActivity extends AmberActivity implements Handler.Callback {

    /**
     * Handler message code meaning the minimum display time is over.
     */
    private static final int MSG_TIMEOUT = 0;
    /**
     * Minimum splash durations in milliseconds; LONG_TIMEOUT is used when the delay_splash string
     * resource reads true.
     */
    private static final int TIMEOUT = 1000;
    private static final int LONG_TIMEOUT = 2000;
    /**
     * Sent when push registration has finished, whether it used a cached id or ran the background
     * task.
     */
    private static final int MSG_REGISTER_PUSH_NOTIFICATION = 1;

    private static Handler mHandler;
    private boolean isTimeGone = false;
    /**
     * Volatile because the background registration task writes it while handleMessage reads it on
     * the main thread.
     */
    private volatile boolean isRegistered = false;

    GoogleCloudMessaging gcm;
    Context context;
    String regid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any message is sent; this activity is its callback, so every message
        // lands in handleMessage on the main thread.
        mHandler = new Handler(this);

        // Runs before the Play Services check, so the vehicle type sync can start even when the
        // splash goes no further.
        syncVehicleSelector();

        context = getApplicationContext();
        // Only with Play Services available does the splash lay out, start the timer and register;
        // otherwise no message is ever posted to the handler.
        if(DevUtils.checkPlayServices(context, this)){
            setContentView(R.layout.actv_splash);

            // Boolean.valueOf yields true only for the text "true" in any letter case, so any
            // other resource value leaves Appsee off.
            if(Boolean.valueOf(getString(R.string.appsee_active))){
                Appsee.start(context.getString(R.string.appsee_api_key));
            }

            ((ImageView)findViewById(R.id.splash)).setBackgroundResource(R.drawable.splash);

            if ((Boolean.valueOf(AmberApp.getInstance().getString(R.string.delay_splash)).booleanValue()))
            {
                mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, LONG_TIMEOUT);
            }
            else
            {
                mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT);
            }

            registerForPushNotification();
        } else {
            Toast.makeText(this, R.string.msg_no_play, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_TIMEOUT)
        {
            // The timer sets its flag here, while the registration flag is set before its message
            // is posted, so either message can be the one that finds both set.
            isTimeGone = true;
        }

        // Only the later of the two messages can pass. A registration that failed with an
        // I/O error also counts as ended, so the splash still moves on.
        if (isTimeGone && isRegistered)
        {
            // A signed-in user still waiting for a code goes to confirmation before the plain
            // signed-in checks are reached.
            if (AmberApp.getSettings().isSignedIn() && AmberApp.getSettings().isWaitingForCode())
            {
                Intent intent = new Intent(this, ConfirmationActivity.class);
                startActivity(intent);
            }
            else if (AmberApp.getSettings().isSignedIn())
            {
                AmberApp.checkAppseeUserId();
                // Card onboarding is shown only when payments are enabled by resource and the
                // settings still mark the card's first launch.
                if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.payments_active)).booleanValue()
                        && AmberApp.getSettings().getCardFirstLaunch()) {

                    startOnBoarding();

                } else {

                    startHomeActivity();
                }
            }
            else
            {
                startRegistration();
            }

            // Finishing removes the splash from the back stack, so Back from the next screen does
            // not return here.
            finish();
        }

        // Returning false passes the message on to the Handler's own handleMessage, which does
        // nothing for a plain Handler.
        return false;
    }

    private void startHomeActivity()
    {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.do_nothing);
    }

    private void startOnBoarding()
    {
        Intent intent = new Intent(this, CardActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.do_nothing);
    }

    private void startRegistration()
    {
        Class target = RegistrationActivity.class;

        // A user who is not signed in but is waiting for a code resumes at confirmation instead of
        // starting registration over.
        if (AmberApp.getSettings().isWaitingForCode()) {
            target = ConfirmationActivity.class;
        }

        Intent intent = new Intent(this, target);
        startActivity(intent);
    }

    private void registerForPushNotification() {

        gcm = GoogleCloudMessaging.getInstance(this);
        regid = getRegistrationId(context);
        AmberLog.d("AMBER GCM", "Registration code is " + (regid.isEmpty() ? "missing" : "present"));

        // An empty id means none was stored or it belongs to another app version, so a fresh
        // registration is needed; it is still attempted after the offline toast.
        if (regid.isEmpty()) {

            if(!ServerFacade.isOnline(this))
            {
                Toast.makeText(this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            }

            registerInBackground();
        }
        else
        {
            // With a usable cached id the flag is set before the message is posted, so
            // handleMessage can move on if the timer has already fired.
            isRegistered = true;

            mHandler.sendEmptyMessage(MSG_REGISTER_PUSH_NOTIFICATION);
        }
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = AmberGCMUtilites.getGCMPreferences(context);
        String registrationId = prefs.getString("regId", "");

        if (registrationId.isEmpty()) {
            registrationId = "";
        } else {
            // A missing version defaults to Integer.MIN_VALUE so it does not match a real version
            // code; for example, an id stored under version 12 is dropped once the app is at 13,
            // which forces re-registration.
            int registeredVersion = prefs.getInt("appVersion",
                    Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                registrationId = "";
            }
        }
        return registrationId;
    }

    private static int getAppVersion(Context context){
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // The version code is stored next to the id and compared on later launches; failing to
            // look up this app's own package is rethrown unchecked.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // Any earlier registration is dropped before a new id is requested from the
                    // configured sender.
                    gcm.unregister();
                    regid = gcm.register(AmberApp.getSettings().getGCMSender());
                    Log.d("AMBER", "SENDER " + AmberApp.getSettings().getGCMSender());
                    Log.d("AMBER", "REG ID " + (regid != null ? "received" : "missing"));
                    msg = "Device registered, registration ID=" + regid;

                    // Only signed-in users report the id to the backend here; the id is saved
                    // locally either way.
                    if(AmberApp.getSettings().isSignedIn()){

                        sendRegistrationIdToBackend(regid);
                    }

                    // On success it is storeRegistrationId that sets isRegistered, after the id
                    // and version are committed.
                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    isRegistered = true;
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // Runs on the main thread after either outcome; posting the message makes
                // handleMessage check the gate again.
                mHandler.sendEmptyMessage(MSG_REGISTER_PUSH_NOTIFICATION);
            }
        }.execute(null, null, null);
    }

    /**
     * Posts the id with the device uuid, OS version and app version, and returns the parsed JSON
     * reply, or null when the request, HTTP status or JSON parse fails; appVersion is left out if
     * the package lookup fails.
     */
    public JSONObject sendRegistrationIdToBackend(String regid){

        HashMap<String,String> params = new HashMap<>();
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("notificationDeviceId", regid);
        params.put("os", "0");
        params.put("osVersion", AmberApp.getSettings().getOsVersion());
        try {
            params.put("appVersion", String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            return ServerFacade.requestJson(ServerFacade.StoreMethod.POST,
                    "private/mobileapp/updatenotificationdeviceid", params);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (HttpFailException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = AmberGCMUtilites.getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("regId", regId);
        editor.putInt("appVersion", appVersion);
        // commit writes synchronously; its only caller runs on the background task, so the main
        // thread does not wait on it.
        editor.commit();

        isRegistered = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the Play Services check each time the screen returns to the foreground, using
        // the context stored in onCreate.
        DevUtils.checkPlayServices(context, this);
    }

    @Override
    public void checkPermissions() {
        _checkAllPermissions(this, null, DangerousPermissionGroup.ALL);

    }

    @Override
    public void onPermissionDenied(String permission) {

    }
    public void syncVehicleSelector() {

        // Starts the vehicle type sync service with the device uuid and taxi company id only when
        // show_vehicle_type reads true.
        if (Boolean.valueOf(getString(R.string.show_vehicle_type))) {

            Intent intent = new Intent(getApplicationContext(), VehicleTypeSyncService.class);
            intent.putExtra("uuid", AmberApp.getSettings().obtainUuid());
            intent.putExtra("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());

            startService(intent);

        }
    }

}
