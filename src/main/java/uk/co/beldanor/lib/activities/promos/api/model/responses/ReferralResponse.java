package uk.co.beldanor.lib.activities.promos.api.model.responses;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import uk.co.beldanor.lib.activities.promos.api.model.Referral;

/**
 * The referral sits under the JSON key "referral", e.g. {"referral":{"code":"JOHN123"}}. It is
 * null when the reply has none.
 */
public final class ReferralResponse {

    @SerializedName("referral")
    private Referral mReferral;

    @Nullable
    public Referral getReferral() {
        return mReferral;
    }
}
