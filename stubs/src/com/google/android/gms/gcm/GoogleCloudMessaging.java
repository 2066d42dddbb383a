// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (not served by
// any registry). register() answers with a registration id derived from the app's package name and
// the sender ids, so the same app and senders always get the same id. Without a network it fails
// as GCM does, with SERVICE_NOT_AVAILABLE. It keeps no store: the app saves the id itself
// (AmberGCMUtilites' preferences, which GCMRegistrar reads).
package com.google.android.gms.gcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String TAG = "GoogleCloudMessaging";

    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context);
        }
        return sInstance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        for (String senderId : senderIds) {
            if (TextUtils.isEmpty(senderId)) {
                throw new IOException("INVALID_SENDER");
            }
        }
        NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        String source = mContext.getPackageName() + ":" + TextUtils.join(",", senderIds);
        String regId = "APA91" + UUID.nameUUIDFromBytes(source.getBytes(Charset.forName("UTF-8"))).toString().replace("-", "");
        Log.d(TAG, "registered " + mContext.getPackageName() + " for senders " + TextUtils.join(",", senderIds));
        return regId;
    }

    public void unregister() throws IOException {
        Log.d(TAG, "unregistered " + mContext.getPackageName());
    }
}
