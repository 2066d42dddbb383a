// Stand-in for Fabric's io.fabric.sdk.android.Fabric (not served by any registry): starting the
// kits only logs them (android.util.Log).
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    private static Fabric sInstance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
            for (Kit kit : kits) {
                Log.i(TAG, "Initializing " + kit.getIdentifier() + " for " + context.getPackageName());
            }
        }
        return sInstance;
    }
}
