/*
 * Gson envelope for the validatePromoCode response; the "voucher" key maps to a Promotion.
 */
package uk.co.beldanor.lib.activities.promos.api.model.responses;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.common.base.Preconditions;

public final class ValidateResponse {

    @SerializedName("voucher")
    private final Promotion mPromotion;

    /**
     * A null promotion is rejected here, but Gson parsing does not call this constructor, so
     * getPromotion may still return null.
     */
    public ValidateResponse(@Nullable final Promotion promotion) {
        super();
        mPromotion = Preconditions.checkNotNull(promotion, "promotion");
    }

    @Nullable
    public Promotion getPromotion() {
        return this.mPromotion;
    }
}
