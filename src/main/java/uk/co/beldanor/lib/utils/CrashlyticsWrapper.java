package uk.co.beldanor.lib.utils;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

/**
 * Timber tree that sends every log line to Crashlytics, plus static shortcuts to Crashlytics for
 * code that does not go through Timber.
 */
public class CrashlyticsWrapper extends Timber.Tree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        Crashlytics.log(priority, tag, message);
        if (t != null) {
            Crashlytics.logException(t);
        }
    }

    public static void log(Throwable e) {
        Crashlytics.logException(e);
    }

    public static void logException(Throwable e) {
        Crashlytics.logException(e);
    }

    public static void log(int priority, String tag, String msg) {
        Crashlytics.log(priority, tag, msg);
    }

    public static void setString(String key, String value) {
        Crashlytics.setString(key, value);
    }

    public static void logUser(String phone, String email, String name) {
        Crashlytics.setUserIdentifier(phone);
        Crashlytics.setUserEmail(email);
        Crashlytics.setUserName(name);
    }
}
