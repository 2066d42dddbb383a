// Stand-in for Google Play services' com.google.android.gms.location.places.Places (not served by
// any registry). GeoDataApi searches the small list of named places in KnownPlaces.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {

    public static final Api GEO_DATA_API = new Api();

    public static final GeoDataApi GeoDataApi = new KnownPlaces();

    private Places() {
    }
}
