package uk.co.beldanor.lib.activities.vehicleselector;

import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;

import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;

/**
 * UI side of the vehicle selector. The Observable methods are user events; the Func1 methods are
 * sinks that take a stream and return the Subscription the presenter keeps.
 */
interface VehicleSelectorView {

    Func1<Observable<Integer>, Subscription> populateSeekBarMaxPassengers();

    Observable<String[]> retrievedPassengerArray();

    Observable<Void> loadVehicleTypes();

    Func1<Observable<FetchingStart>, Subscription> loadVehicleTypesStarted();

    Func1<Observable<FetchingError>, Subscription> loadVehicleTypesError();

    Func1<Observable<List<VehicleSelectorViewModel>>, Subscription> showNoAvailableVehicles();

    Func1<Observable<List<VehicleSelectorViewModel>>, Subscription> showVehicleTypeList();

    Observable<Integer> passengerNumberChanged();

    Observable<VehicleSelectorViewModel> vehicleSelected();

    Observable<Void> doneClicked();

    Func1<Observable<VehicleSelectorViewModel>, Subscription> executeNoSelectedVehicle();

    Func1<Observable<VehicleSelectorViewModel>, Subscription> executeHasSelectedVehicle();
}
