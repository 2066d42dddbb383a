/*
 * Realm-persisted, Gson-mapped holder for a single referral code, which is also its primary key.
 */
package uk.co.beldanor.lib.activities.promos.api.model;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.networking.RequiredNonNull;

public class Referral extends RealmObject {
    @SerializedName("code")
    @RequiredNonNull
    @Required
    @PrimaryKey
    private String mReferralCode;
    /**
     * Realm needs a public no-argument constructor to create managed instances, and Gson can also
     * use it.
     */
    public Referral() {
    }

    public Referral(@NonNull String referralCode) {
        mReferralCode = Preconditions.checkNotNull(referralCode, "referralCode");
    }

    @NonNull
    public String getReferralCode() {
        return mReferralCode;
    }
}
