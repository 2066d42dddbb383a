/*
 * Gson-mapped fare pair giving the total before and after a promo discount; both values are final
 * and set only through the constructor.
 */
package uk.co.beldanor.lib.activities.promos.api.model;

import com.google.gson.annotations.SerializedName;

import uk.co.beldanor.lib.networking.RequiredNonNull;

public class PromoCalculatedFare {
    @SerializedName("total_after_discount")
    @RequiredNonNull
    private final double mTotalAfterDiscount;
    @SerializedName("total")
    @RequiredNonNull
    private final double mTotal;

    /**
     * The parameters come in the order total then discounted total, the reverse of the field
     * declarations.
     */
    public PromoCalculatedFare(double mTotal, double mTotalAfterDiscount) {

        this.mTotal = mTotal;
        this.mTotalAfterDiscount = mTotalAfterDiscount;
    }
}
