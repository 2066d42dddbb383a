/*
 * Sends named app events to Flurry and, when the appsee_active string resource reads "true", to
 * Appsee as well; it also sends the current user's details to CrashlyticsWrapper. Event names are
 * the upper-snake constants. Before reaching Appsee, each name is put into title case by replacing
 * underscores with spaces, lowercasing it and passing it through uppercaseFirstLetters.
 * logEvent(Context, String) wraps its event in its own Flurry session, while the other methods log
 * without starting or ending one.
 */
package uk.co.beldanor.lib.utils;

import android.content.Context;
import android.view.View;

import com.appsee.Appsee;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;

/**
 * Facade for Flurry
 */
public class Analytics {

    private static final String TAG = "Analytics";
    public static final String REGISTRATION_SUCCESSFUL = "REGISTRATION_SUCCESSFUL";
    public static final String REGISTRATION_FAILED = "REGISTRATION_FAILED";
    public static final String REGISTRATION_CARD_FAILED = "REGISTRATION_CARD_FAILED";
    public static final String BOOKING_SUCCESSFUL = "BOOKING_SUCCESSFUL";
    public static final String BOOKING_DETAILS_REG_API_FAILED = "BOOKING_DETAILS_REG_API_FAILED";
    public static final String SEARCH_FOR_ADDRESS = "SEARCH_FOR_ADDRESS";
    public static final String NO_SEARCH_RESULTS_FOUND = "NO_SEARCH_RESULTS_FOUND";
    public static final String PUSH_REGISTRATION_FAIL = "PUSH_REGISTRATION_FAIL";
    public static final String PUSH_OPENED = "PUSH_OPENED";
    public static final String BOOKING_CANCELLED = "BOOKING_CANCELLED";
    public static final String INBOX_VIEWED = "INBOX_VIEWED";
    public static final String RECENT_BOOKINGS_VIEWED = "RECENT_BOOKINGS_VIEWED";
    public static final String BOOKING_VIEWED = "BOOKING_VIEWED";
    public static final String ABORTED_ADDING_CARD = "ABORTED_ADDING_CARD";
    public static final String STARTED_ADDING_CARD = "STARTED_ADDING_CARD";
    public static final String CARD_ADDED_SUCCESSFULLY = "CARD_ADDED_SUCCESSFULLY";
    public static final String CHOSE_TO_PAY_CARD = "CHOSE_TO_PAY_CARD";
    public static final String CHOSE_TO_PAY_CASH = "CHOSE_TO_PAY_CASH";
    public static final String CHOSE_TO_PAY_ACCOUNT = "CHOSE_TO_PAY_ACCOUNT";
    public static final String CALL_DRIVER_TAPPED = "CALL_DRIVER_TAPPED";
    public static final String SUBMIT_FEEDBACK_BUTTON = "SUBMIT_FEEDBACK_BUTTON";
    public static final String FULLY_BOOKED_ALERT = "FULLY_BOOKED_ALERT";
    public static final String OPPS_ERROR_MESSAGE = "OPPS_ERROR_MESSAGE";
    public static final String PASSCODE_CANCELLED = "PASSCODE_CANCELLED";
    public static final String VIEWING_MAP_SUCCESS = "VIEWING_MAP_SUCCESS";
    public static final String VIEWING_MAP_ERROR = "VIEWING_MAP_ERROR";
    public static final String VIEWING_MAP_NO_ACTIVE_BOOKINGS = "VIEWING_MAP_NO_ACTIVE_BOOKINGS";
    public static final String VIEWING_MAP_NOT_DISPATCHED = "VIEWING_MAP_NOT_DISPATCHED";
    public static final String ERROR_UPDATING_API_DEVICE_TOKEN = "ERROR_UPDATING_API_DEVICE_TOKEN";


    /**
     * Cached on the first onStartSession call, so the string resource is read only once per
     * process.
     */
    private static String sFlurryId;

    /**
     * Each call starts a Flurry session for the given context, using the cached key.
     */
    public static void onStartSession(Context context) {
        if (sFlurryId == null) sFlurryId = context.getString(R.string.flurry_api_key);
        FlurryAgent.onStartSession(context, sFlurryId);
        AmberLog.d(TAG, "onStartSession for " + context.getClass().getName());
    }

    public static  void onEndSession(Context context) {
        AmberLog.d(TAG, "onEndSession for " + context.getClass().getName());
        FlurryAgent.onEndSession(context);
    }

    /**
     * Opens a session, logs, then closes it, so the event is recorded even from a context with no
     * session running.
     */
    public static void logEvent(Context context, String event) {
        onStartSession(context);
        FlurryAgent.logEvent(event);
        // Example: "BOOKING_CANCELLED" becomes "BOOKING CANCELLED", then "booking cancelled", and
        // Appsee receives "Booking Cancelled".
        String s = event.replace('_', ' ');
        // Boolean.valueOf is true only for "true" in any case, so any other resource value, or an
        // empty one, turns Appsee off.
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active)))
            Appsee.addEvent(uppercaseFirstLetters(s.toLowerCase()));
        onEndSession(context);
    }

    /**
     * Unlike the Context overload, this logs to AmberLog and does not open or close a Flurry
     * session.
     */
    public static void logEvent(String event) {
        AmberLog.d(TAG, event);
        FlurryAgent.logEvent(event);
        String s = event.replace('_', ' ');
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active)))
            Appsee.addEvent(uppercaseFirstLetters(s.toLowerCase()));
    }

    /**
     * Goes to Flurry only, with the route id as a decimal string parameter; Appsee is not called.
     */
    public static void logRouteEvent(String event, long routeId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("route_id", Long.toString(routeId));
        FlurryAgent.logEvent(event, params);
    }

    public static void onPageView() {
        FlurryAgent.onPageView();
    }

    /**
     * The same reference goes into two maps because the Flurry call takes String values and the
     * Appsee call takes Object values.
     */
    public static void logViewBooking(String reference){
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, Object> params2 = new HashMap<>();
        params.put("BOOKING_REF", reference);
        params2.put("BOOKING_REF", reference);
        FlurryAgent.logEvent(Analytics.BOOKING_VIEWED, params);
        String s = Analytics.BOOKING_VIEWED.replace('_', ' ');
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active)))
            Appsee.addEvent(uppercaseFirstLetters(s.toLowerCase()), params2 );
    }

    /**
     * Appsee receives "Search For Address" with the raw search text attached under SEARCH_TEXT.
     */
    public static void logEventSearchAdress(String searchText){
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, Object> params2 = new HashMap<>();
        params.put("SEARCH_TEXT", searchText);
        params2.put("SEARCH_TEXT", searchText);
        FlurryAgent.logEvent(Analytics.SEARCH_FOR_ADDRESS, params);
        String s = Analytics.SEARCH_FOR_ADDRESS.replace('_', ' ');
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active)))
            Appsee.addEvent(uppercaseFirstLetters(s.toLowerCase()), params2 );
    }

    /**
     * Built the same way as the address search event, but sent under NO_SEARCH_RESULTS_FOUND.
     */
    public static void logEventNoSearchFound(String searchText){
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, Object> params2 = new HashMap<>();
        params.put("SEARCH_TEXT", searchText);
        params2.put("SEARCH_TEXT", searchText);
        FlurryAgent.logEvent(Analytics.NO_SEARCH_RESULTS_FOUND, params);
        String s = Analytics.NO_SEARCH_RESULTS_FOUND.replace('_', ' ');
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active)))
            Appsee.addEvent(uppercaseFirstLetters(s.toLowerCase()), params2 );
    }

    /**
     * The flag is sent as the string "true" or "false" to both Flurry and Appsee.
     */
    public static void logPushOpened(boolean isAppActive){
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, Object> params2 = new HashMap<>();
        params.put("APP_ACTIVE", String.valueOf(isAppActive));
        params2.put("APP_ACTIVE", String.valueOf(isAppActive));
        FlurryAgent.logEvent(Analytics.PUSH_OPENED, params);
        String s = Analytics.PUSH_OPENED.replace('_', ' ');
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active)))
            Appsee.addEvent(uppercaseFirstLetters(s.toLowerCase()), params2 );
    }


    /**
     * Does nothing unless Appsee is active, so the view is marked only when Appsee is recording.
     */
    public static void markSensitiveView(View v){
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active)))
            Appsee.markViewAsSensitive(v);
    }

    /**
     * Capitalises a letter only if it starts the text or follows whitespace. Any other non-letter
     * clears the flag, so "2nd place" gives "2nd Place" and "x-ray" gives "X-ray". Letters that
     * are already capitals stay as they are.
     */
    public static String uppercaseFirstLetters(String text) {
        boolean prevWasWhiteSp = true;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (Character.isLetter(chars[i])) {
                if (prevWasWhiteSp) {
                    chars[i] = Character.toUpperCase(chars[i]);
                }
                prevWasWhiteSp = false;
            } else {
                prevWasWhiteSp = Character.isWhitespace(chars[i]);
            }
        }
        return new String(chars);
    }

    /**
     * Reads the phone number, email and user name from Settings at call time, so it must be called
     * again after they change.
     */
    public static void logUserAtCrashlytics(){
        Settings mAppSettings = AmberApp.getSettings();
        String phone = mAppSettings.getPhoneNumber();
        String email = mAppSettings.getEmail();
        String name = mAppSettings.getUserName();
        CrashlyticsWrapper.logUser(phone, email, name);
    }
}
