// Stand-in for Google Play services' com.google.android.gms.location.places.PlaceBuffer (not served
// by any registry).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

/**
 * The places and status are kept exactly as given, where the library's buffer is filled by Play
 * services from a DataHolder.
 */
public class PlaceBuffer extends AbstractDataBuffer<Place> implements Result {

    private final Status mStatus;

    public PlaceBuffer(Status status, List<? extends Place> places) {
        super(places);
        mStatus = status;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }
}
