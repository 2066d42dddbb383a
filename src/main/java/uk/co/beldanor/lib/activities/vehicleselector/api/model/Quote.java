/*
 * Holds one vehicle's price quote as parsed by Gson: a fixed-fare flag and a minimum and maximum
 * price. The constructor passes every value through Preconditions.checkNotNull and stores what it
 * returns. Gson can fill the fields without running that constructor, so those checks cover only
 * objects built in code.
 */
package uk.co.beldanor.lib.activities.vehicleselector.api.model;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.networking.RequiredNonNull;

public class Quote {

    @RequiredNonNull
    @SerializedName("fixedFare")
    private final Boolean mFixedFare;

    @RequiredNonNull
    @SerializedName("maximumPrice")
    private final Float mMaximumPrice;

    @RequiredNonNull
    @SerializedName("minimumPrice")
    private final Float mMinimumPrice;

    public Quote(@NonNull Boolean fixedFare,
                 @NonNull Float maximumPrice,
                 @NonNull Float minimumPrice) {
        mFixedFare = Preconditions.checkNotNull(fixedFare, "fixedFare");
        mMaximumPrice = Preconditions.checkNotNull(maximumPrice, "maximumPrice");
        mMinimumPrice = Preconditions.checkNotNull(minimumPrice, "minimumPrice");
    }

    public Boolean getFixedFare() {
        return mFixedFare;
    }

    public Float getMaximumPrice() {
        return mMaximumPrice;
    }

    public Float getMinimumPrice() {
        return mMinimumPrice;
    }
}
