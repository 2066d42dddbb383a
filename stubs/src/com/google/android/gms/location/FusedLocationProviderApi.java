// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi (not
// served by any registry).
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /** The most recent fix of the device's enabled location providers, or null when none has one. */
    Location getLastLocation(GoogleApiClient client);
}
