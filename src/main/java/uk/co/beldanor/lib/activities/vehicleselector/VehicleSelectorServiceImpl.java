/*
 * Fetches the vehicle types for a pickup point, with a destination when one is given, and exposes
 * them as a chain of RxJava observables held in fields: the replayed loading states, the full list
 * of vehicle view models, a list filtered by passenger count, and the selected vehicle. Calls must
 * come in order: loadGetVehicleType first, then getVehicleTypesListIfAvailable, then optionally
 * getFilteredVehiclesIfAvailable, setVehicleSelected and getSelectedVehicle, each checking the
 * field the previous step set. Only the network states are cached. Every derived list is rebuilt
 * on each subscription, and selections are kept as transformers appended to the chains.
 */
package uk.co.beldanor.lib.activities.vehicleselector;

import android.support.annotation.NonNull;

import java.util.List;

import retrofit2.Response;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Func1;

import uk.co.beldanor.lib.activities.vehicleselector.api.VehicleSelectorAPI;
import uk.co.beldanor.lib.activities.vehicleselector.api.model.Vehicle;
import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesRequest;
import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesResponse;
import uk.co.beldanor.lib.common.rx.filters.FilterNotNull;
import uk.co.beldanor.lib.common.rx.loaders.stateful.RxStatefulLoadingTransformer;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;

import static rx.Observable.just;
import static uk.co.beldanor.lib.common.base.Preconditions.checkNotNull;

class VehicleSelectorServiceImpl implements VehicleSelectorService {

    private final VehicleSelectorAPI mVehicleSelectorAPI;
    private final Scheduler mIoScheduler;
    /**
     * Replaced on every loadGetVehicleType call; observables already derived from an earlier
     * instance keep using it until getVehicleTypesListIfAvailable is called again.
     */
    private Observable<State> mVehicleTypesResponseObservable;
    /**
     * Rebuilt on each subscription from the replayed states; setVehicleSelected wraps it in one
     * more transformer on every call.
     */
    private Observable<List<VehicleSelectorViewModel>> mVehicleViewModelListObservable;
    /**
     * Starts out equal to the full list, so selection and getSelectedVehicle work before any
     * passenger filter has been applied.
     */
    private Observable<List<VehicleSelectorViewModel>> mFilteredVehicleViewModelListObservable;

    VehicleSelectorServiceImpl(@NonNull final VehicleSelectorAPI vehicleSelectorAPI,
                               @NonNull final Scheduler ioScheduler){
        super();
        mVehicleSelectorAPI = checkNotNull(vehicleSelectorAPI, "vehicleSelectorAPI");
        mIoScheduler = checkNotNull(ioScheduler, "ioScheduler");
    }

    @Override
    public Observable<State> loadGetVehicleType(@NonNull final VehicleTypesRequest request) {

        checkNotNull(request, "request");

        //Set up the Vehicle Types call
        Observable<Response<VehicleTypesResponse>> getVehicleTypeObservable;

        // The destination variant is used only when both coordinates are present; a latitude
        // without a longitude falls back to the pickup-only call.
        if(request.getDestinationLatitude() != null && request.getDestinationLongitude() != null){

            getVehicleTypeObservable = mVehicleSelectorAPI.getVehicleTypes(request.getPickupLatitude(), request.getPickupLongitude(),
                    request.getDestinationLatitude(), request.getDestinationLongitude(), request.getUuid(),
                    request.getCompanyId());

        } else {

            getVehicleTypeObservable = mVehicleSelectorAPI.getVehicleTypes(request.getPickupLatitude(), request.getPickupLongitude(),
                    request.getUuid(), request.getCompanyId());

        }

        // The transformer wraps the response in loading states, and the function given here yields
        // a FetchingError with a bare Exception, so no detail from the response reaches
        // subscribers. replay().autoConnect() starts the request on the first subscription and
        // replays every state to later subscribers, so the lists derived below share one request
        // instead of each issuing its own.
        mVehicleTypesResponseObservable  = getVehicleTypeObservable
                .compose(new RxStatefulLoadingTransformer<>(new Func1<Response<VehicleTypesResponse>, Observable<? extends State>>() {
                    @Override
                    public Observable<? extends State> call(Response<VehicleTypesResponse> error) {
                        return just(new FetchingError(new Exception()));
                    }

                }))
                .subscribeOn(mIoScheduler)
                .replay()
                .autoConnect();

        return mVehicleTypesResponseObservable;

    }

    /**
     * Method to return a List of VehicleSelectorViewModel objects from the VehicleTypesResponse List.
     */
    @Override
    public Observable<List<VehicleSelectorViewModel>> getVehicleTypesListIfAvailable(){

        // Requires loadGetVehicleType to have run; the chain below is built from whichever states
        // observable it stored last.
        checkNotNull(mVehicleTypesResponseObservable, "Error - need to retrieve api first");

        // Keeps only completed states, drops a null response or an empty vehicle list, then
        // flattens to vehicles and skips any with a null id. toList emits only once the replayed
        // source completes, and the result is one item: a non-empty list or null. For example,
        // three vehicles with one null id give a list of two, while an empty vehicle list gives
        // null through defaultIfEmpty.
        mVehicleViewModelListObservable = mVehicleTypesResponseObservable
                .ofType(FetchingComplete.class)
                .map(new Func1<FetchingComplete, VehicleTypesResponse>() {
                    @Override
                    public VehicleTypesResponse call(FetchingComplete fetchingComplete) {
                        return (VehicleTypesResponse)fetchingComplete.getContent();
                    }
                })
                .filter(new FilterNotNull<VehicleTypesResponse>())
                .filter(new Func1<VehicleTypesResponse, Boolean>() {
                    @Override
                    public Boolean call(VehicleTypesResponse vehicleTypesResponse) {
                        return !vehicleTypesResponse.getVehicleList().isEmpty();
                    }
                })
                .flatMap(new Func1<VehicleTypesResponse, Observable<Vehicle>>() {
                    @Override
                    public Observable<Vehicle> call(VehicleTypesResponse vehicleTypesResponse) {
                        return Observable.from(vehicleTypesResponse.getVehicleList());
                    }
                })
                .filter(new Func1<Vehicle, Boolean>() {
                    @Override
                    public Boolean call(Vehicle vehicle) {
                        return vehicle.getId() != null;
                    }
                })
                .map(new Func1<Vehicle, VehicleSelectorViewModel>() {
                    @Override
                    public VehicleSelectorViewModel call(Vehicle vehicle) {

                        // A vehicle without a quote gets 0 for both prices, which getFare treats
                        // as having no fare.
                        float minPrice = 0;
                        float maxPrice = 0;

                        if(vehicle.getQuote() != null){

                            minPrice = vehicle.getQuote().getMinimumPrice();
                            maxPrice = vehicle.getQuote().getMaximumPrice();

                        }

                        // A new view model is built on every subscription, so selections survive
                        // only because setVehicleSelected appends transformers that run again on
                        // each new list.
                        return new VehicleSelectorViewModel(vehicle.getId(), vehicle.getTitle(), vehicle.getKey(),
                                minPrice, maxPrice, vehicle.getSeats(), vehicle.getExecutive(), vehicle.getSaloon(),
                                vehicle.getWheelChair());
                    }
                })
                .toList()
                .filter(new Func1<List<VehicleSelectorViewModel>, Boolean>() {
                    @Override
                    public Boolean call(List<VehicleSelectorViewModel> vehicleSelectorViewModels) {
                        return !vehicleSelectorViewModels.isEmpty();
                    }
                })
                .defaultIfEmpty(null);

        // Resets the filtered chain to the full list, dropping any earlier passenger filter and
        // any selections appended only to that chain.
        mFilteredVehicleViewModelListObservable = mVehicleViewModelListObservable;

        return mVehicleViewModelListObservable;

    }

    /**
     * Method to return the filtered List of VehicleSelectorViewModel (if there is one).
     *
     * @return The filtered list
     */
    @Override
    public Observable<List<VehicleSelectorViewModel>> getFilteredVehiclesIfAvailable(@NonNull final Integer passengerNumber){

        checkNotNull(mVehicleViewModelListObservable, "Error - need to populate view model list first");
        checkNotNull(passengerNumber, "passengerNumber");

        // Built from the full list, including any selections already appended to it. It keeps
        // vehicles whose seat count is at least passengerNumber. For example, 5 passengers with
        // vehicles of 4 and 6 seats keeps only the 6-seat one, and if none qualify the observable
        // emits null.
        mFilteredVehicleViewModelListObservable = mVehicleViewModelListObservable
                .filter(new FilterNotNull<List<VehicleSelectorViewModel>>())
                .flatMap(new Func1<List<VehicleSelectorViewModel>, Observable<VehicleSelectorViewModel>>() {
                    @Override
                    public Observable<VehicleSelectorViewModel> call(List<VehicleSelectorViewModel> vehicleSelectorViewModels) {
                        return Observable.from(vehicleSelectorViewModels);
                    }
                })
                .filter(new Func1<VehicleSelectorViewModel, Boolean>() {
                    @Override
                    public Boolean call(VehicleSelectorViewModel viewModel) {
                        return viewModel.getMaxPassengerNumber() >= passengerNumber;
                    }
                })
                .toList()
                .filter(new Func1<List<VehicleSelectorViewModel>, Boolean>() {
                    @Override
                    public Boolean call(List<VehicleSelectorViewModel> vehicleSelectorViewModels) {
                        return !vehicleSelectorViewModels.isEmpty();
                    }
                })
                .defaultIfEmpty(null);

        return mFilteredVehicleViewModelListObservable;

    }

    /**
     * Method to set a Vehicle as selected
     *
     * @return the filtered list with update selection
     */
    @Override
    public Observable<List<VehicleSelectorViewModel>> setVehicleSelected(@NonNull final VehicleSelectorViewModel selectedVehicle){

        checkNotNull(mFilteredVehicleViewModelListObservable, "Error - need to populate view model list first");
        checkNotNull(selectedVehicle, "selectedVehicle");

        // Both chains get the same transformer, so a later getFilteredVehiclesIfAvailable, which
        // rebuilds from the full list, keeps the selection. Transformers pile up: selecting A
        // twice appends two toggles, and fresh view models passing through both end with A
        // deselected.
        mVehicleViewModelListObservable = mVehicleViewModelListObservable.compose(new SetSelectedTransformer(selectedVehicle));
        mFilteredVehicleViewModelListObservable = mFilteredVehicleViewModelListObservable
                .compose(new SetSelectedTransformer(selectedVehicle));

        return mFilteredVehicleViewModelListObservable;

    }

    /**
     * Method to return the Selected Vehicle View Model
     *
     * @return The selected vehicle (if there is one)
     */
    @Override
    public Observable<VehicleSelectorViewModel> getSelectedVehicle(){

        checkNotNull(mFilteredVehicleViewModelListObservable, "Error - need to populate view model list first");

        // Emits each selected view model from the filtered list, or a single null when none is
        // selected or the filtered list itself is null.
        return mFilteredVehicleViewModelListObservable
                .filter(new FilterNotNull<List<VehicleSelectorViewModel>>())
                .flatMap(new Func1<List<VehicleSelectorViewModel>, Observable<VehicleSelectorViewModel>>() {
                    @Override
                    public Observable<VehicleSelectorViewModel> call(List<VehicleSelectorViewModel> vehicleSelectorViewModels) {
                        return Observable.from(vehicleSelectorViewModels);
                    }
                })
                .filter(new Func1<VehicleSelectorViewModel, Boolean>() {
                    @Override
                    public Boolean call(VehicleSelectorViewModel viewModel) {
                        return viewModel.isVehicleSelected();
                    }
                })
                .defaultIfEmpty(null);

    }

    /**
     * Transformer that toggles the selection of the given vehicle and deselects all others
     */
    private static class SetSelectedTransformer implements Observable.Transformer<List<VehicleSelectorViewModel>, List<VehicleSelectorViewModel>> {

        /**
         * Only its id is used for matching, because equals also compares the selection flag that
         * this transformer changes.
         */
        private final VehicleSelectorViewModel mSelectedVehicle;

        private SetSelectedTransformer(@NonNull final VehicleSelectorViewModel selectedVehicle){
            super();
            mSelectedVehicle = checkNotNull(selectedVehicle, "selectedVehicle");

        }

        @Override
        public Observable<List<VehicleSelectorViewModel>> call(Observable<List<VehicleSelectorViewModel>> listObservable) {
            return listObservable
                    .flatMap(new Func1<List<VehicleSelectorViewModel>, Observable<VehicleSelectorViewModel>>() {
                        @Override
                        public Observable<VehicleSelectorViewModel> call(List<VehicleSelectorViewModel> vehicleSelectorViewModels) {
                            return Observable.from(vehicleSelectorViewModels);
                        }
                    })
                    .map(new Func1<VehicleSelectorViewModel, VehicleSelectorViewModel>() {
                        @Override
                        public VehicleSelectorViewModel call(VehicleSelectorViewModel viewModel) {

                            // A matching id flips the flag and every other vehicle is cleared. For
                            // example, with B selected, selecting A leaves A true and B false,
                            // while selecting B again leaves nothing selected. The view model is
                            // changed in place and the same instance is returned.
                            if(mSelectedVehicle.getId().equals(viewModel.getId()) && !viewModel.isVehicleSelected()){
                                viewModel.setVehicleSelected(true);
                            } else if (mSelectedVehicle.getId().equals(viewModel.getId()) && viewModel.isVehicleSelected()){
                                viewModel.setVehicleSelected(false);
                            } else {
                                viewModel.setVehicleSelected(false);
                            }

                            return viewModel;

                        }
                    })
                    .toList();
        }

    }

}
