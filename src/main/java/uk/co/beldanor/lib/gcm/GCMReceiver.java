/*
 * Supplies the class name the GCM base receiver uses to pick its intent service, so
 * NotificationIntentService does the work for this receiver.
 */
package uk.co.beldanor.lib.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

import uk.co.beldanor.lib.NotificationIntentService;

/**
 * Takes GCM's broadcasts and hands them to NotificationIntentService.
 */
public class GCMReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return NotificationIntentService.class.getName();
    }
}
