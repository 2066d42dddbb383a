/*
 * Wires a VehicleSelectorView's event streams to a VehicleSelectorService and routes each result
 * back to one of the view's callbacks. bind builds five chains: the seek bar maximum, the initial
 * load, the passenger filter, vehicle selection and Done. Every binding goes into one
 * CompositeSubscription that the caller must unsubscribe. Load results are split by state type,
 * and list or selection results are split into null and non-null branches that choose the view's
 * empty or content callback.
 */
package uk.co.beldanor.lib.activities.vehicleselector;

import android.support.annotation.NonNull;

import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesRequest;
import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.common.rx.filters.FilterNotNull;
import uk.co.beldanor.lib.common.rx.filters.FilterNull;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;
import uk.co.beldanor.lib.common.rx.ui.RxUi;

/**
 * RxJava Presenter for the Vehicles Type Selector.
 */

class VehicleSelectorPresenter {
    /**
     * The only state the presenter holds; all loading, filtering and selection go through it.
     */
    private final VehicleSelectorService mVehicleSelectorService;

    VehicleSelectorPresenter(@NonNull VehicleSelectorService vehicleSelectorService) {
        mVehicleSelectorService = Preconditions.checkNotNull(vehicleSelectorService, "vehicleSelectorService");
    }

    /**
     * Subscribes to the view's streams, so it must run before the view emits any event; the
     * returned subscription covers every binding made here.
     */
    Subscription bind(@NonNull VehicleSelectorView view, @NonNull VehicleTypesRequest request) {
        Preconditions.checkNotNull(view, "view");
        Preconditions.checkNotNull(request, "request");

        CompositeSubscription subscription = new CompositeSubscription();

        // Define what max passenger value the seekBar needs.
        Observable<Integer> getMaxPassengerNumberResult = view.retrievedPassengerArray()
                .map(new Func1<String[], Integer>() {
                    @Override
                    public Integer call(String[] passengersArray) {
                        return getMaxPassengerNumber(passengersArray);
                    }
                });
        // With the activity's Observable.just source, this runs once per bind and sets up the seek
        // bar once.
        subscription.add(RxUi.bind(getMaxPassengerNumberResult, view.populateSeekBarMaxPassengers()));

        // Get Vehicle Types that are available for the first time.
        Observable<State> getVehicleTypesResult = view.loadVehicleTypes()
                .flatMap(new Func1<Void, Observable<State>>() {
                    @Override
                    public Observable<State> call(Void aVoid) {
                        // Every load trigger, including retries, sends the request captured at
                        // bind time again.
                        return mVehicleSelectorService.loadGetVehicleType(request);
                    }
                }).share();

        subscription.add(RxUi.bind(getVehicleTypesResult.ofType(FetchingStart.class), view.loadVehicleTypesStarted()));
        subscription.add(RxUi.bind(getVehicleTypesResult.ofType(FetchingError.class), view.loadVehicleTypesError()));

        Observable<List<VehicleSelectorViewModel>> viewModelListResult = getVehicleTypesResult
                .ofType(FetchingComplete.class)
                .switchMap(new Func1<FetchingComplete, Observable<List<VehicleSelectorViewModel>>>() {
                    @Override
                    public Observable<List<VehicleSelectorViewModel>> call(FetchingComplete fetchingComplete) {
                        return mVehicleSelectorService.getVehicleTypesListIfAvailable();
                    }
                }).share();

        // The null branch goes to the no-vehicles callback and the non-null branch to the list;
        // the share above keeps both filters on a single lookup.
        Observable<List<VehicleSelectorViewModel>> noAvailableVehiclesResult = viewModelListResult
                .filter(new FilterNull());
        Observable<List<VehicleSelectorViewModel>> hasAvailableVehiclesResult = viewModelListResult
                .filter(new FilterNotNull());

        // The initial path and the filtered path feed the same two view callbacks.
        subscription.add(RxUi.bind(noAvailableVehiclesResult, view.showNoAvailableVehicles()));
        subscription.add(RxUi.bind(hasAvailableVehiclesResult, view.showVehicleTypeList()));

        // Get Vehicle Types that are available for the second time, after changing the passengers seek bar value.
        Observable<List<VehicleSelectorViewModel>> filteredViewModelListResult = view.passengerNumberChanged()
                .flatMap(new Func1<Integer, Observable<List<VehicleSelectorViewModel>>>() {
                    @Override
                    public Observable<List<VehicleSelectorViewModel>> call(Integer passengerNumber) {
                        // Each settled seek bar value filters again by that passenger count;
                        // flatMap keeps earlier lookups running, so overlapping answers arrive in
                        // the order they complete.
                        return mVehicleSelectorService.getFilteredVehiclesIfAvailable(passengerNumber);
                    }
                }).share();

        Observable<List<VehicleSelectorViewModel>> noFilteredAvailableVehiclesResult = filteredViewModelListResult
                .filter(new FilterNull());
        Observable<List<VehicleSelectorViewModel>> hasFilteredAvailableVehiclesResult = filteredViewModelListResult
                .filter(new FilterNotNull());

        subscription.add(RxUi.bind(noFilteredAvailableVehiclesResult, view.showNoAvailableVehicles()));
        subscription.add(RxUi.bind(hasFilteredAvailableVehiclesResult, view.showVehicleTypeList()));

        // Update the selected vehicle when a vehicle is selected on the view.
        Observable<List<VehicleSelectorViewModel>> selectedVehicleResult = view.vehicleSelected()
                .flatMap(new Func1<VehicleSelectorViewModel, Observable<List<VehicleSelectorViewModel>>>() {
                    @Override
                    public Observable<List<VehicleSelectorViewModel>> call(VehicleSelectorViewModel viewModel) {
                        // The service returns a refreshed list, which is shown through
                        // showVehicleTypeList so the check marks update.
                        return mVehicleSelectorService.setVehicleSelected(viewModel);
                    }
                });
        // This chain has a single subscriber, so it needs no share.
        subscription.add(RxUi.bind(selectedVehicleResult, view.showVehicleTypeList()));

        // Verify if a vehicle is selected and set the result value through the view.
        Observable<VehicleSelectorViewModel> retrievedSelectedVehicleResult = view.doneClicked()
                .flatMap(new Func1<Void, Observable<VehicleSelectorViewModel>>() {
                    @Override
                    public Observable<VehicleSelectorViewModel> call(Void aVoid) {
                        return mVehicleSelectorService.getSelectedVehicle();
                    }
                }).share();
        // A null from getSelectedVehicle means Done was pressed with no choice; each branch goes
        // to a view callback that, in the activity, sets the result and finishes.
        Observable<VehicleSelectorViewModel> noSelectedVehicleResult = retrievedSelectedVehicleResult
                .filter(new FilterNull());
        Observable<VehicleSelectorViewModel> hasSelectedVehicleResult = retrievedSelectedVehicleResult
                .filter(new FilterNotNull());

        subscription.add(RxUi.bind(noSelectedVehicleResult, view.executeNoSelectedVehicle()));
        subscription.add(RxUi.bind(hasSelectedVehicleResult, view.executeHasSelectedVehicle()));
        return subscription;
    }

    /**
     * Takes the array's last entry and reads the number between a dash and the first space, or the
     * leading number when there is no dash. For example, "2-6 passengers" gives indexOf("-")=1 and
     * indexOf(" ")=3, so substring(2,3) is "6", and "4 passengers" gives substring(0,1), which is
     * "4".
     */
    private static int getMaxPassengerNumber(String[] passengersArray) {
        // This default is returned when parsing fails with a NumberFormatException, which is
        // logged through Timber.
        int maxPassengerNumber = 4;
        try {
            String lastObjectStringWithMaxPassenger = passengersArray[passengersArray.length - 1];
            if (lastObjectStringWithMaxPassenger.contains("-")) {
                int startPosition = lastObjectStringWithMaxPassenger.indexOf("-");
                int endPosition = lastObjectStringWithMaxPassenger.indexOf(" ");
                String maxPassengerNumberString = lastObjectStringWithMaxPassenger.substring(startPosition + 1, endPosition);
                maxPassengerNumber = Integer.parseInt(maxPassengerNumberString);
            } else {
                int endPosition = lastObjectStringWithMaxPassenger.indexOf(" ");
                String maxPassengerNumberString = lastObjectStringWithMaxPassenger.substring(0, endPosition);
                maxPassengerNumber = Integer.parseInt(maxPassengerNumberString);
            }
        } catch (NumberFormatException exception) {
            Timber.e(exception);
        }
        return maxPassengerNumber;
    }

}
