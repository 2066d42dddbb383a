package uk.co.beldanor.lib.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import uk.co.beldanor.lib.R;

/**
 * Phones the company: places the call when CALL_PHONE is granted, otherwise opens the dialer with
 * the number filled in.
 */
public class CallHelper {

    private final Activity mActivity;

    public CallHelper(Activity activity) {
        mActivity = activity;
    }

    public void callSupport() {
        call(mActivity.getString(R.string.support_num));
    }

    /**
     * The app has no driver's own number, so this dials the company's driver line.
     */
    public void callDriver() {
        Analytics.logEvent(Analytics.CALL_DRIVER_TAPPED);
        call(mActivity.getString(R.string.driver_num));
    }

    private void call(String number) {
        boolean canCall = ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        Intent intent = new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        mActivity.startActivity(intent);
    }
}
