// Stand-in for Flurry Analytics' com.flurry.android.FlurryAgent (not served by any registry):
// sessions, page views and events go to android.util.Log instead of Flurry's servers, whatever
// withLogEnabled says (that flag is about Flurry's own debug output).
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static class Builder {
        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        public void build(Context context, String apiKey) {
            log("init " + context.getPackageName());
        }
    }

    public static void onStartSession(Context context, String apiKey) {
        log("start session");
    }

    public static void onEndSession(Context context) {
        log("end session");
    }

    public static void onPageView() {
        log("page view");
    }

    public static void logEvent(String eventId) {
        log("event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        log("event " + eventId + " " + parameters);
    }

    private static void log(String msg) {
        Log.i(TAG, msg);
    }
}
