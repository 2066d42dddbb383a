/*
 * Package-private contract for the vehicle selector's data side, with each method returning an
 * RxJava Observable. loadGetVehicleType streams load State values for a request. The list methods
 * give all types, the types filtered by passenger count, or the list after a selection is marked.
 */
package uk.co.beldanor.lib.activities.vehicleselector;

import android.support.annotation.NonNull;

import java.util.List;

import rx.Observable;

import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesRequest;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;

/**
 * Network side of the vehicle selector. The list methods emit null when no vehicle is available.
 */
interface VehicleSelectorService {

    Observable<State> loadGetVehicleType(@NonNull VehicleTypesRequest request);

    Observable<List<VehicleSelectorViewModel>> getVehicleTypesListIfAvailable();

    Observable<List<VehicleSelectorViewModel>> getFilteredVehiclesIfAvailable(@NonNull Integer passengerNumber);

    Observable<List<VehicleSelectorViewModel>> setVehicleSelected(@NonNull VehicleSelectorViewModel selectedVehicle);

    Observable<VehicleSelectorViewModel> getSelectedVehicle();
}
