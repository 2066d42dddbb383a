// Stand-in for the GCM client helper com.google.android.gcm.GCMBroadcastReceiver (gcm.jar, not
// served by any registry). It takes the broadcasts that GCM sends the app
// (com.google.android.c2dm.intent.RECEIVE and REGISTRATION) and hands each one, as it is, to the
// app's GCMBaseIntentService, named by getGCMIntentServiceClassName (by default
// <package>.GCMIntentService, as in gcm.jar).
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(intent);
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
