/*
 * Holds one vehicle option for display: id and labels, a price range, seat capacity, feature flags
 * and a selection flag. All fields but the selection are fixed at construction. getFare turns the
 * price pair into a display string, and equals and hashCode compare every field, selection
 * included.
 */
package uk.co.beldanor.lib.activities.vehicleselector;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import uk.co.beldanor.lib.R;

import static uk.co.beldanor.lib.common.base.Preconditions.checkNotNull;

@SuppressWarnings("unused")
class VehicleSelectorViewModel {

    private final String mId, mTitle, mVehicleType;
    private final float mMinPrice, mMaxPrice;
    private final int mMaxPassengerNumber;
    private final boolean mExecutive, mSaloon, mWheelchair;
    /**
     * The only mutable field; it defaults to false, so every newly built model starts unselected
     * until a selection transformer sets it.
     */
    private boolean mVehicleSelected;

    public VehicleSelectorViewModel(@NonNull final String id,
                                    @NonNull final String title,
                                    @NonNull final String vehicleType,
                                    final float minPrice,
                                    final float maxPrice,
                                    final int maxPassengerNumber,
                                    final boolean executive,
                                    final boolean saloon,
                                    final boolean wheelchair){

        mId = checkNotNull(id, "id");
        mTitle = checkNotNull(title, "title");
        mVehicleType = checkNotNull(vehicleType, "vehicleType");
        mMinPrice = minPrice;
        mMaxPrice = maxPrice;
        mMaxPassengerNumber = maxPassengerNumber;
        mExecutive = executive;
        mSaloon = saloon;
        mWheelchair = wheelchair;


    }

    @NonNull
    String getId() {
        return mId;
    }

    @NonNull
    String getTitle() {
        return mTitle;
    }

    @NonNull
    String getVehicleType() {
        return mVehicleType;
    }

    @Nullable
    String getFare(Context context) {

        String priceRange = null;

        // Both prices at zero is how a missing quote arrives, and the method then returns null; a
        // single nonzero price is still shown.
        if(mMinPrice != 0 || mMaxPrice != 0){

            // The pattern gives at least one integer digit and exactly two decimals, with the
            // default locale's decimal separator. For example, 7.5 formats as 7.50, and 0.125
            // gives 0.12 under the default half-even rounding.
            final NumberFormat formatter = new DecimalFormat("#0.00");
            final String formattedMinPrice = formatter.format(mMinPrice);

            // Exact float comparison: min 12 and max 12 give the symbol followed by 12.00, while
            // min 10 and max 15.5 give the symbol and 10.00, a hyphen, then the symbol and 15.50.
            if(mMinPrice == mMaxPrice){

                priceRange = context.getString(R.string.currency_symbol) + formattedMinPrice;

            } else {

                final String formattedMaxPrice = formatter.format(mMaxPrice);

                priceRange = context.getString(R.string.currency_symbol) + formattedMinPrice +
                        "-" + context.getString(R.string.currency_symbol) + formattedMaxPrice;
            }

        }

        return priceRange;

    }

    int getMaxPassengerNumber() {
        return mMaxPassengerNumber;
    }

    boolean isVehicleSelected() {
        return mVehicleSelected;
    }

    public boolean isExecutive() {
        return mExecutive;
    }

    public boolean isSaloon() {
        return mSaloon;
    }

    boolean isWheelchair() {
        return mWheelchair;
    }

    /**
     * The service's selection transformer calls this on the instance held in the current list, so
     * the change is visible to everything holding that instance.
     */
    void setVehicleSelected(boolean vehicleSelected) {
        mVehicleSelected = vehicleSelected;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VehicleSelectorViewModel viewModel = (VehicleSelectorViewModel) o;

        // Float.compare treats NaN as equal to NaN and keeps 0.0 apart from -0.0, unlike ==.
        if (Float.compare(viewModel.mMinPrice, mMinPrice) != 0) return false;
        if (Float.compare(viewModel.mMaxPrice, mMaxPrice) != 0) return false;
        if (mMaxPassengerNumber != viewModel.mMaxPassengerNumber) return false;
        if (mExecutive != viewModel.mExecutive) return false;
        if (mSaloon != viewModel.mSaloon) return false;
        if (mWheelchair != viewModel.mWheelchair) return false;
        // Because selection is part of equality, toggling a model changes its equals and hashCode
        // results. Two models for the same vehicle stop being equal when only one is selected.
        if (mVehicleSelected != viewModel.mVehicleSelected) return false;
        if (mId != null ? !mId.equals(viewModel.mId) : viewModel.mId != null) return false;
        if (mTitle != null ? !mTitle.equals(viewModel.mTitle) : viewModel.mTitle != null)
            return false;
        return !(mVehicleType != null ? !mVehicleType.equals(viewModel.mVehicleType) : viewModel.mVehicleType != null);

    }

    @Override
    public int hashCode() {

        int result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mVehicleType != null ? mVehicleType.hashCode() : 0);
        // -0.0f compares equal to +0.0f here, so both hash to 0 even though equals tells them
        // apart; this keeps equal objects with equal hashes.
        result = 31 * result + (mMinPrice != +0.0f ? Float.floatToIntBits(mMinPrice) : 0);
        result = 31 * result + (mMaxPrice != +0.0f ? Float.floatToIntBits(mMaxPrice) : 0);
        result = 31 * result + mMaxPassengerNumber;
        result = 31 * result + (mExecutive ? 1 : 0);
        result = 31 * result + (mSaloon ? 1 : 0);
        result = 31 * result + (mWheelchair ? 1 : 0);
        result = 31 * result + (mVehicleSelected ? 1 : 0);
        return result;

    }

}
