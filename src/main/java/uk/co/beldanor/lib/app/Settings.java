/*
 * Process-wide store of user and app state, backed by one private SharedPreferences file: profile
 * details, sign-in and first-use flags, tip defaults, the taxi company id, a persistent device
 * UUID and a periodically re-rolled average car wait time. get() creates the single instance
 * lazily, and its constructor reads resources through AmberApp.getInstance(), so this class must
 * not be reached before AmberApp.onCreate. Getters fall back to defaults when a key is missing.
 * Most setters write with commit(), so a read straight afterwards sees the new value, while the
 * fixed-fare flag is written with apply().
 */
package uk.co.beldanor.lib.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.appsee.Appsee;

import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

import uk.co.beldanor.lib.R;

public class Settings {

    public static final String GCM_SERVER_URL = "http://192.168.1.132:9292";

    private static final String PREF_NAME = "Personal Details";
    private static final String TAG = "Settings";

    private static final String PREF_DEFAULT_TIP = "default_tip";
    private static final String PREF_DEFAULT_TIP_ENABLED = "default_tip_enabled";

    private static Settings sInstance;

    /**
     * Filled from the gcm_sender_id string resource when the instance is built.
     */
    public String GCM_SENDER_ID = "";

    private SharedPreferences mPreferences;

    //Adding some variation in wait times
    private static final int GENERATION_PERIOD_MIN = 1;
    /**
     * Inclusive bounds, in minutes, for the generated wait time: nextInt(8 - 6 + 1) + 6 yields 6,
     * 7 or 8.
     */
    private static final int MIN_WAIT_TIME = 6; // min
    private static final int MAX_WAIT_TIME = 8; // max

    public Settings() {
        GCM_SENDER_ID = AmberApp.getInstance().getString(R.string.gcm_sender_id);
        mPreferences = AmberApp.getInstance().getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
    public String getGCMSender() {
        return GCM_SENDER_ID;
    }

    /**
     * Synchronized so that concurrent first calls still create just one instance.
     */
    static synchronized Settings get() {
        if (null == sInstance) {
            sInstance = new Settings();
        }
        return sInstance;
    }

    public String getAccessToken() {
        return null;
    }

    public boolean getCardFirstLaunch() {
        return mPreferences.getBoolean("card_first_launch", true);
    }

    public boolean getCardFirstPay() {
        return mPreferences.getBoolean("card_first_pay", true);
    }

    public String getUserName() {
        return mPreferences.getString("user_name", "");
    }

    public String getPhoneNumber() {
        return mPreferences.getString("user_phone", "");
    }

    public boolean getDefaultTipEnabled() {
        return mPreferences.getBoolean(PREF_DEFAULT_TIP_ENABLED, false);
    }

    public Integer getDefaultTipPercentage() {
        //get default tip percentage value from strings.xml, if we not found this in Shared Preferences
        Integer tipPercent = 15;
        // 15 is kept when the resource text does not parse as an integer (for example "ten"), and
        // the error is logged. A stored preference overrides both, so with resource "10" and
        // nothing stored the result is 10.
        try {
            tipPercent = Integer.parseInt(AmberApp.getInstance().getString(R.string.init_default_tip_value));
        } catch (Exception e) {
            Timber.e(e);
        }
        return mPreferences.getInt(PREF_DEFAULT_TIP, tipPercent);
    }

    public String getEmail() {
        return mPreferences.getString("user_email", "");
    }

    public String getTaxiCompanyId() {
        String taxiCompanyId = mPreferences.getString("taxi_company_id", "");
        // With no stored id, the first entry of the taxi_company_id array is saved and read back;
        // commit() is synchronous, so the re-read sees it.
        if (taxiCompanyId.isEmpty()) {
            Resources res = AmberApp.getInstance().getApplicationContext().getResources();
            String[] taxiCompanyIds = res.getStringArray(R.array.taxi_company_id);
            AmberApp.getSettings().setTaxiCompanyId(taxiCompanyIds[0]);
            taxiCompanyId = mPreferences.getString("taxi_company_id", "");
        }
        return taxiCompanyId;
    }

    public String getAppseeUserId(){
        return mPreferences.getString("appsee_user_id", "");
    }

    public boolean getHasShownFixedFareDialog() {
        return mPreferences.getBoolean("fixed_fare_dialog", false);
    }

    public void setHasShownFixedFareDialog(boolean hasShown) {
        mPreferences.edit().putBoolean("fixed_fare_dialog", hasShown).apply();
    }

    public void setUserName(String pUserName) {
        mPreferences.edit()
                .putString("user_name", pUserName)
                .commit();
    }

    public void setCardFirstLaunch(boolean cardFirstLaunch) {
        mPreferences.edit()
                .putBoolean("card_first_launch", cardFirstLaunch)
                .commit();
    }

    public void setCardFirstPay(boolean cardFirstPay) {
        mPreferences.edit()
                .putBoolean("card_first_pay", cardFirstPay)
                .commit();
    }

    public void setPhoneNumber(String pPhone) {
        mPreferences.edit()
                .putString("user_phone", pPhone)
                .commit();
    }

    public void setDefaultTipsEnabled(boolean enabled) {
        mPreferences.edit().putBoolean(PREF_DEFAULT_TIP_ENABLED, enabled).commit();
    }

    public void setDefaultTipPercentage(Integer defaultTipsPercentage) {
        mPreferences.edit().putInt(PREF_DEFAULT_TIP, defaultTipsPercentage).commit();
    }

    public void setUserMail(String pEmail) {
        mPreferences.edit()
                .putString("user_email", pEmail)
                .commit();
    }

    public void setTaxiCompanyId(String pTaxiCompanyId) {
        mPreferences.edit()
                .putString("taxi_company_id", pTaxiCompanyId)
                .commit();
        Log.i(TAG, "setted taxi comp. ID: " + pTaxiCompanyId);
    }

    /**
     * constructAppseeUserId is called twice, but both calls return the same text: the first call
     * to obtainUuid persists the UUID, and the second reads it back.
     */
    public void setAppseeUserId() {
        mPreferences.edit()
                .putString("appsee_user_id", constructAppseeUserId())
                .commit();
        Appsee.setUserId(constructAppseeUserId());
        Log.i(TAG, "set appsee user id: " + getAppseeUserId());
    }

    /**
     * The format is "<phone>/<uuid><suffix>"; with no phone stored, the id begins with "/".
     */
    public String constructAppseeUserId() {
        return new StringBuilder(getPhoneNumber()).append("/").append(obtainUuid()).toString();
    }

    public boolean isWaitingForCode() {
        return mPreferences.getBoolean("is_waitingCode", false);
    }

    public void setWaitingForCode(boolean isWaitingCode) {
        mPreferences.edit()
                .putBoolean("is_waitingCode", isWaitingCode)
                .commit();
    }

    public boolean isSignedIn() {
        return mPreferences.getBoolean("is_signedIn", false);
    }

    public void setSignedIn(boolean isSignedIn) {
        mPreferences.edit()
                .putBoolean("is_signedIn", isSignedIn)
                .commit();
    }

    /**
     * @return Unique string UUID, taken from preferences, if possible, created - otherwise.
         */
    public String obtainUuid() {
        String obtainedId = mPreferences.getString("uuid", null);
        String postfix = AmberApp.getInstance().getString(R.string.uuid_sufix);
        UUID uuid;
        Context context = AmberApp.getInstance();

        // A stored UUID is reused as is; otherwise one is derived and saved below, so the value
        // stays fixed across calls and launches even when it was random.
        if (obtainedId != null) {
            uuid = UUID.fromString(obtainedId);
        } else {

            final String androidId = Secure.getString(context.getContentResolver(),
                    Secure.ANDROID_ID);
            try {
                // ANDROID_ID is used unless it is null or equals this fixed value. In that case
                // the telephony device id is turned into a name-based (type 3) UUID instead, and a
                // random UUID is the last resort.
                if (androidId == null || "9774d56d682e549c".equals(androidId)) {
                    // Use the IMEI.
                    final String deviceId = ((TelephonyManager) context.getSystemService(
                            Context.TELEPHONY_SERVICE)).getDeviceId();
                    if (deviceId != null)
                        uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
                    else
                        uuid = UUID.randomUUID();
                } else {
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                }
            } catch (UnsupportedEncodingException e) {
                // The checked encoding exception is rethrown unchecked; "utf8" names UTF-8, which
                // every Java platform supports.
                throw new RuntimeException(e);
            }

            mPreferences.edit().putString("uuid", uuid.toString()).commit();
        }
        // The resource suffix is appended on each call but never stored, so a changed suffix takes
        // effect while the UUID itself stays the same.
        String result = uuid.toString() + postfix;
        Log.i(TAG, "obtained UUID: " + result);
        return result;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public boolean isAppActive() {
        return mPreferences.getBoolean("isAppActive", false);
    }

    public void setAppActive(boolean isActive) {
        mPreferences.edit()
                .putBoolean("isAppActive", isActive)
                .commit();
    }

    public int getAverageCarWaitTimeMin() {
        int waitTime;
        // With nothing stored, generatedAt reads 0, so the first call always generates a value.
        // After that a new value is rolled only once more than a minute has passed: a value
        // generated at time t is returned until t + 60000 ms and replaced on the next call after
        // that.
        if(shouldRegenerateWaitTime()) {
            waitTime = new Random().nextInt(MAX_WAIT_TIME - MIN_WAIT_TIME + 1) + MIN_WAIT_TIME;
            setLastAverageWaitTime(waitTime);
            setTimeOfAverageGeneration(System.currentTimeMillis());
        } else {
            waitTime = getLastAverageWaitTime();
        }
        return waitTime;
    }

    private boolean shouldRegenerateWaitTime() {
        long generationTime = getTimeOfAverageWaitGeneration();
        // The check is strictly greater than 60000 ms. If the clock goes back, the difference is
        // negative and the stored value keeps being returned.
        return System.currentTimeMillis() - generationTime > TimeUnit.MILLISECONDS.convert(GENERATION_PERIOD_MIN, TimeUnit.MINUTES);
    }

    private int getLastAverageWaitTime() {
        return mPreferences.getInt("averageCarWaitTime", 0);
    }

    private void setLastAverageWaitTime(int timeMin) {
        mPreferences.edit().putInt("averageCarWaitTime", timeMin).commit();
    }

    private long getTimeOfAverageWaitGeneration() {
        return mPreferences.getLong("generatedAt", 0);
    }

    private void setTimeOfAverageGeneration(long timeMilliseconds) {
        mPreferences.edit().putLong("generatedAt", timeMilliseconds).commit();
    }
}
