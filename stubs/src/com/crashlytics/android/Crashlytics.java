// Stand-in for Fabric Crashlytics' com.crashlytics.android.Crashlytics (not served by any
// registry): crash reports, logs and keys only go to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    /**
     * Real Crashlytics sends the throwable as a non-fatal report; here it is only logged at error
     * level.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }

    public static void setString(String key, String value) {
        Log.v(TAG, "key " + key + " = " + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.v(TAG, "user identifier = " + identifier);
    }

    public static void setUserEmail(String email) {
        Log.v(TAG, "user email = " + email);
    }

    public static void setUserName(String name) {
        Log.v(TAG, "user name = " + name);
    }
}
