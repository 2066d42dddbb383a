/*
 * Realm-persisted, Gson-mapped discount holding an integer type and the amount taken off;
 * Promotion reads it to pick a DiscountType and format its description.
 */
package uk.co.beldanor.lib.activities.promos.api.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import uk.co.beldanor.lib.networking.RequiredNonNull;

public class Discount extends RealmObject {
    /**
     * Promotion uses this value as an index into DiscountType.values(), so it must be a valid
     * ordinal of that enum.
     */
    @SerializedName("type")
    @RequiredNonNull
    private int mType;

    @SerializedName("off")
    @RequiredNonNull
    private double mOff;

    public Discount() {
    }

    public double getOff() {
        return mOff;
    }

    public int getType() {
        return mType;
    }

    public void setOff(double off) {
        mOff = off;
    }

    public void setType(int type) {
        mType = type;
    }
}
