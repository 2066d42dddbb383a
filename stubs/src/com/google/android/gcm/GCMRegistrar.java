// Stand-in for the GCM client helper com.google.android.gcm.GCMRegistrar (gcm.jar, not served by
// any registry). It keeps the registration in the same preferences file and keys as the original
// ("com.google.android.gcm": "regId", "appVersion", "onServer"). The app's
// uk.co.beldanor.lib.gcm.AmberGCMUtilites.getGCMPreferences returns that same file, so the id the
// splash stores is the id read here: there is one store of the registration id.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class GCMRegistrar {

    public static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** The stored id, or "" when none is stored or it was stored by another app version. */
    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String regId = prefs.getString(PROPERTY_REG_ID, "");
        if (!regId.isEmpty() && prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion(context)) {
            return "";
        }
        return regId;
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit()
                .putString(PROPERTY_REG_ID, regId)
                .putInt(PROPERTY_APP_VERSION, getAppVersion(context))
                .commit();
    }

    static void clearRegistrationId(Context context) {
        getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
