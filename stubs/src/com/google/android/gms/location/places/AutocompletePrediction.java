// Stand-in for Google Play services' com.google.android.gms.location.places.AutocompletePrediction
// (not served by any registry; old Places API with getDescription()).
package com.google.android.gms.location.places;

public interface AutocompletePrediction {

    String getPlaceId();

    String getDescription();
}
