/*
 * Carries the parameters of a vehicle-types lookup as strings so it can travel between Android
 * components inside a Parcel: pickup coordinates, optional destination coordinates, uuid and
 * company id. The public constructors check the required values. The private Parcel constructor
 * restores the six fields in the same order that writeToParcel writes them, and skips those
 * checks. The getters line up with the query parameters of the two VehicleSelectorAPI overloads.
 */
package uk.co.beldanor.lib.activities.vehicleselector.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import uk.co.beldanor.lib.common.base.Preconditions;

public final class VehicleTypesRequest implements Parcelable {

    private final String mPickupLatitude;
    private final String mPickupLongitude;
    private final String mDestinationLatitude;
    private final String mDestinationLongitude;
    private final String mUuid;
    private final String mCompanyId;

    /**
     * Pickup-only request: the destination latitude and longitude are stored as null.
     */
    public VehicleTypesRequest(@NonNull String pickupLatitude,
                               @NonNull String pickupLongitude,
                               @NonNull String uuid,
                               @NonNull String companyId) {
        this(pickupLatitude, pickupLongitude, null, null, uuid, companyId);
    }

    /**
     * The destination values are optional and stored unchecked; the other four go through
     * Preconditions.checkNotNull.
     */
    public VehicleTypesRequest(@NonNull String pickupLatitude,
                       @NonNull String pickupLongitude,
                       @Nullable String destinationLatitude,
                       @Nullable String destinationLongitude,
                       @NonNull String uuid,
                       @NonNull String companyId) {
        mPickupLatitude = Preconditions.checkNotNull(pickupLatitude, "pickupLatitude");
        mPickupLongitude = Preconditions.checkNotNull(pickupLongitude, "pickupLongitude");
        mDestinationLatitude = destinationLatitude;
        mDestinationLongitude = destinationLongitude;
        mUuid = Preconditions.checkNotNull(uuid, "uuid");
        mCompanyId = Preconditions.checkNotNull(companyId, "companyId");
    }

    @NonNull
    public String getPickupLatitude() {
        return mPickupLatitude;
    }

    @NonNull
    public String getPickupLongitude() {
        return mPickupLongitude;
    }

    @Nullable
    public String getDestinationLatitude() {
        return mDestinationLatitude;
    }

    @Nullable
    public String getDestinationLongitude() {
        return mDestinationLongitude;
    }

    @NonNull
    public String getUuid() {
        return mUuid;
    }

    @NonNull
    public String getCompanyId() {
        return mCompanyId;
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the wire format. The private constructor reads the strings back in
     * exactly this order, so adding, removing or reordering a field must change both methods.
     * Parcel.writeString accepts null, so a pickup-only request round-trips with null
     * destinations.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mPickupLatitude);
        dest.writeString(this.mPickupLongitude);
        dest.writeString(this.mDestinationLatitude);
        dest.writeString(this.mDestinationLongitude);
        dest.writeString(this.mUuid);
        dest.writeString(this.mCompanyId);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances, and newArray
     * supports typed arrays of requests.
     */
    public static final Parcelable.Creator<VehicleTypesRequest> CREATOR = new Parcelable.Creator<VehicleTypesRequest>() {
        @Override
        public VehicleTypesRequest createFromParcel(Parcel source) {
            return new VehicleTypesRequest(source);
        }

        @Override
        public VehicleTypesRequest[] newArray(int size) {
            return new VehicleTypesRequest[size];
        }
    };

    private VehicleTypesRequest(Parcel in) {
        this.mPickupLatitude = in.readString();
        this.mPickupLongitude = in.readString();
        this.mDestinationLatitude = in.readString();
        this.mDestinationLongitude = in.readString();
        this.mUuid = in.readString();
        this.mCompanyId = in.readString();
    }
}
