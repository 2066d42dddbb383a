// Stand-in for Appsee's com.appsee.Appsee session recording (not served by any registry): the
// session, user id, events and sensitive views only go to android.util.Log.
package com.appsee;

import android.util.Log;
import android.view.View;

import java.util.Map;

public final class Appsee {

    private static final String TAG = "Appsee";

    private Appsee() {
    }

    public static void start(String apiKey) {
        Log.i(TAG, "start session");
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "user id " + userId);
    }

    public static void addEvent(String eventName) {
        Log.i(TAG, "event " + eventName);
    }

    public static void addEvent(String eventName, Map<String, Object> properties) {
        Log.i(TAG, "event " + eventName + " " + properties);
    }

    public static void markViewAsSensitive(View view) {
        Log.i(TAG, "sensitive view " + view);
    }
}
