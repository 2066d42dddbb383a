/*
 * Wraps the list of vehicles parsed from the "vehicles" JSON array. getVehicleList turns a null
 * list, such as when that key is absent, into an immutable empty list, so callers can iterate
 * without a null check.
 */
package uk.co.beldanor.lib.activities.vehicleselector.api.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public final class VehicleTypesResponse {

    @Nullable
    @SerializedName("vehicles")
    private final List<Vehicle> mVehicleList;

    public VehicleTypesResponse(@Nullable List<Vehicle> vehicleList) {
        mVehicleList = vehicleList;
    }

    @NonNull
    public List<Vehicle> getVehicleList() {
        return mVehicleList == null ? Collections.<Vehicle>emptyList() : mVehicleList;
    }
}
