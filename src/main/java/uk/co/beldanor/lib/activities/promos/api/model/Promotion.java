/*
 * Realm-persisted, Gson-mapped promo voucher that combines display text, a unique code, a validity
 * flag, an optional expiry and a nested Discount. The discount's integer type drives
 * getDiscountType and decides whether getDescription adds a currency prefix. The argument
 * constructor null-checks its references, while the no-argument constructor and the setters let
 * Gson and Realm fill fields directly.
 */
package uk.co.beldanor.lib.activities.promos.api.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.networking.RequiredNonNull;

public class Promotion extends RealmObject {
    @SerializedName("discount")
    @RequiredNonNull
    private Discount mDiscount;

    @SerializedName("title")
    @RequiredNonNull
    @Required
    private String mTitle;

    @SerializedName("description")
    @RequiredNonNull
    @Required
    private String mDescription;

    @SerializedName("code")
    @RequiredNonNull
    @Required
    @PrimaryKey
    private String mCode;

    @SerializedName("valid")
    @RequiredNonNull
    private boolean mIsValid;

    /**
     * Expiration is left null by the argument constructor and is set only through setExpiration or
     * by Gson.
     */
    @SerializedName("expiration")
    @Nullable
    private Date mExpiration;

    @SerializedName("type")
    @RequiredNonNull
    private int mType;

    public Promotion() {
    }

    /**
     * Each reference argument goes through Preconditions.checkNotNull. Expiration stays null and
     * mType stays 0.
     */
    public Promotion(@NonNull String title,
                     @NonNull String description,
                     @NonNull String code,
                     boolean isValid,
                     @NonNull Discount discount) {
        mTitle = Preconditions.checkNotNull(title, "title");
        mDescription = Preconditions.checkNotNull(description, "description");
        mCode = Preconditions.checkNotNull(code, "code");
        mIsValid = isValid;
        mDiscount = Preconditions.checkNotNull(discount, "discount");
    }

    @NonNull
    public DiscountType getDiscountType () {
        // The lookup goes by ordinal, so a discount type of 0 gives the first DiscountType
        // constant. A type outside the enum's range throws ArrayIndexOutOfBoundsException, and a
        // null discount throws NullPointerException.
        return DiscountType.values()[mDiscount.getType()];
    }

    @NonNull
    public String getTitle() {
        return mTitle;
    }

    @NonNull
    public String getDescription() {
        // For amount-off discounts the app's currency_symbol string resource is prepended, so a
        // stored description "5" is returned as that symbol followed by "5". This needs the
        // AmberApp singleton to be initialised; other discount types return the text unchanged.
        if (DiscountType.AMOUNT_OFF.ordinal() == mDiscount.getType()) {
            return AmberApp.getInstance().getApplicationContext().getString(R.string.currency_symbol) + mDescription;
        }
        return mDescription;
    }

    @NonNull
    public String getCode() {
        return mCode;
    }

    public boolean isPromoValid() {
        return mIsValid;
    }

    @Nullable
    public Date getExpiration() {
        return mExpiration;
    }

    @NonNull
    public Discount getDiscount() {
        return mDiscount;
    }

    public void setTitle(@NonNull String title) {
        mTitle = title;
    }

    public void setDescription(@NonNull String description) {
        mDescription = description;
    }

    public void setCode(@NonNull String code) {
        mCode = code;
    }

    public void setExpiration(@Nullable Date expiration) {
        mExpiration = expiration;
    }

    public void setValid(boolean valid) {
        mIsValid = valid;
    }

    public void setType(int type) {
        mType = type;
    }

    public void setDiscount(Discount discount) {
        mDiscount = discount;
    }
}
