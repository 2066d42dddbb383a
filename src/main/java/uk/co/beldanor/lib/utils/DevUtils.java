package uk.co.beldanor.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;

/**
 * Device helpers: Play services check, soft keyboard and screen buckets.
 */
public class DevUtils {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Returns true when Google Play services are usable. Otherwise shows Google's dialog for a
     * resolvable problem and returns false.
     */
    public static boolean checkPlayServices(Context context, Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(resultCode)) {
                availability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    public static void showKeyboard(int viewId, Activity activity) {
        View view = activity.findViewById(viewId);
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(int viewId, Activity activity) {
        UiUtils.hideSoftKeyboard(activity.findViewById(viewId));
    }

    /**
     * Screen size bucket: "small", "normal", "large", "xlarge" or "undefined".
     */
    public static String getSizeName(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    /**
     * Density bucket in upper case: "LDPI", "MDPI", "HDPI", "XHDPI", "XXHDPI" or "XXXHDPI"; a
     * density between buckets gets the next higher one.
     */
    public static String getDeviceResolution(Context context) {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        if (density <= DisplayMetrics.DENSITY_LOW) return "LDPI";
        if (density <= DisplayMetrics.DENSITY_MEDIUM) return "MDPI";
        if (density <= DisplayMetrics.DENSITY_HIGH) return "HDPI";
        if (density <= DisplayMetrics.DENSITY_XHIGH) return "XHDPI";
        if (density <= DisplayMetrics.DENSITY_XXHIGH) return "XXHDPI";
        return "XXXHDPI";
    }

    /**
     * True when the company offers default tips and the user has switched them on.
     */
    public static boolean isDefaultTipEnabled() {
        return Boolean.valueOf(AmberApp.getInstance().getString(R.string.default_tips_enabled))
                && AmberApp.getSettings().getDefaultTipEnabled();
    }
}
