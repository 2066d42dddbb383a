/*
 * Holds the display form of a Promotion, reading its values once in the constructor into final
 * fields. Title, description, code and discount type are required. The expiry may be missing, in
 * which case getExpiryDate returns null. equals and hashCode cover all six fields, so two view
 * models built from the same promotion values compare equal.
 */
package uk.co.beldanor.lib.activities.promos;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.beldanor.lib.activities.promos.api.model.DiscountType;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.common.base.Preconditions;

class PromoViewModel {

    private final String mTitle;
    private final String mDescription;
    private final String mCode;
    private final Date mExpiryDate;
    private final DiscountType mDiscountType;
    private final boolean mIsValid;

    /**
     * Rejects the promotion through checkNotNull if title, description, code or discount type is
     * null. Expiration and validity are taken as they are.
     */
    PromoViewModel(@NonNull final Promotion promotion) {
        mTitle = Preconditions.checkNotNull(promotion.getTitle(), "title");
        mDescription = Preconditions.checkNotNull(promotion.getDescription(), "description");
        mCode = Preconditions.checkNotNull(promotion.getCode(), "code");
        mExpiryDate = promotion.getExpiration();
        mDiscountType = Preconditions.checkNotNull(promotion.getDiscountType(), "discountType");
        mIsValid = promotion.isPromoValid();
    }

    @NonNull
    String getTitle() {
        return mTitle;
    }

    @NonNull
    public String getDescription() {
        return mDescription;
    }

    @NonNull
    String getCode() {
        return mCode;
    }

    boolean isValid() {
        return mIsValid;
    }

    @NonNull
    DiscountType getDiscountType() {
        return mDiscountType;
    }

    @Nullable
    String getExpiryDate() {
        // Formats the date on each call rather than caching it. The result is a two-digit day, a
        // two-digit month and a four-digit year separated by hyphens, using the default locale.
        return convertDateToString(mExpiryDate);
    }

    @Nullable
    private static String convertDateToString(@Nullable Date date) {
        String s = null;
        if (date != null) {
            // A new formatter is created on each call, so no SimpleDateFormat instance is shared
            // between threads.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            s = sdf.format(date);
        }
        return s;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so a subclass instance never equals a PromoViewModel.
        if (o == null || getClass() != o.getClass()) return false;

        PromoViewModel that = (PromoViewModel) o;

        if (mIsValid != that.mIsValid) return false;
        if (mTitle != null ? !mTitle.equals(that.mTitle) : that.mTitle != null) return false;
        if (mDescription != null ? !mDescription.equals(that.mDescription) : that.mDescription != null)
            return false;
        if (mCode != null ? !mCode.equals(that.mCode) : that.mCode != null) return false;
        if (mDiscountType != that.mDiscountType) return false;
        return mExpiryDate != null ? mExpiryDate.equals(that.mExpiryDate) : that.mExpiryDate == null;

    }

    @Override
    public int hashCode() {
        // Each step multiplies by 31 and adds the next field's hash. With field hashes h1 to h5,
        // the result is ((((h1*31+h2)*31+h3)*31+h4)*31+h5)*31, plus 1 when valid or 0 when not.
        int result = mTitle != null ? mTitle.hashCode() : 0;
        result = 31 * result + (mDescription != null ? mDescription.hashCode() : 0);
        result = 31 * result + (mCode != null ? mCode.hashCode() : 0);
        result = 31 * result + (mDiscountType != null ? mDiscountType.hashCode() : 0);
        result = 31 * result + (mExpiryDate != null ? mExpiryDate.hashCode() : 0);
        result = 31 * result + (mIsValid ? 1 : 0);
        return result;
    }
}
