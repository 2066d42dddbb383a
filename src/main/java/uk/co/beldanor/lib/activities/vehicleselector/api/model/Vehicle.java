/*
 * Describes one selectable vehicle type from the multiquote response: title, key, seat count,
 * wheelchair, executive and saloon flags, plus an optional id and quote. Gson fills it using the
 * JSON names in SerializedName. Code that builds it directly goes through the constructor, which
 * checks the six required values and lets id and quote be null. The getters return the stored
 * values unchanged.
 */
package uk.co.beldanor.lib.activities.vehicleselector.api.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.networking.RequiredNonNull;

public final class Vehicle {

    @Nullable
    @SerializedName("id")
    private final String mId;

    @RequiredNonNull
    @SerializedName("title")
    private final String mTitle;

    @RequiredNonNull
    @SerializedName("key")
    private final String mKey;

    /**
     * Null when the response carries no quote for this vehicle, so callers must check getQuote
     * before reading prices.
     */
    @Nullable
    @SerializedName("quote")
    private final Quote mQuote;

    @RequiredNonNull
    @SerializedName("seats")
    private final Integer mSeats;

    @RequiredNonNull
    @SerializedName("wheelchair")
    private final Boolean mWheelChair;

    @RequiredNonNull
    @SerializedName("executive")
    private final Boolean mExecutive;

    @RequiredNonNull
    @SerializedName("saloon")
    private final Boolean mSaloon;

    /**
     * id and quote are stored as given; every other argument goes through
     * Preconditions.checkNotNull, and the value it returns is what is kept.
     */
    public Vehicle(@Nullable String id,
                   @NonNull String title,
                   @NonNull String key,
                   @Nullable Quote quote,
                   @NonNull Integer seats,
                   @NonNull Boolean wheelChair,
                   @NonNull Boolean executive,
                   @NonNull Boolean saloon) {
        mId = id;
        mTitle = Preconditions.checkNotNull(title, "title");
        mKey = Preconditions.checkNotNull(key, "key");
        mQuote = quote;
        mSeats = Preconditions.checkNotNull(seats, "seats");
        mWheelChair = Preconditions.checkNotNull(wheelChair, "wheelChair");
        mExecutive = Preconditions.checkNotNull(executive, "executive");
        mSaloon = Preconditions.checkNotNull(saloon, "saloon");
    }

    @Nullable
    public String getId() {
        return mId;
    }

    @NonNull
    public String getTitle() {
        return mTitle;
    }

    @NonNull
    public String getKey() {
        return mKey;
    }

    @Nullable
    public Quote getQuote() {
        return mQuote;
    }

    @NonNull
    public Integer getSeats() {
        return mSeats;
    }

    @NonNull
    public Boolean getWheelChair() {
        return mWheelChair;
    }

    @NonNull
    public Boolean getExecutive() {
        return mExecutive;
    }

    @NonNull
    public Boolean getSaloon() {
        return mSaloon;
    }
}
