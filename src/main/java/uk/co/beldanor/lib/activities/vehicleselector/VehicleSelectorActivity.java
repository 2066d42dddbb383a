/*
 * Hosts a vehicle-type picker with a passenger-count seek bar and acts as the view half of an Rx
 * presenter. User actions are pushed into four PublishSubjects that the presenter subscribes to in
 * bind. The presenter answers through the Func1 callbacks, which update the list, the seek bar and
 * the screen state, or finish the activity with a result. The vehicle list lives in
 * mAvailableVehicleList, which showVehicleTypeList and the inner adapter share. setState decides
 * which of the list, progress bar and error overlay show and whether the Done item is visible;
 * onCreateOptionsMenu reads that back after each invalidateOptionsMenu.
 */
package uk.co.beldanor.lib.activities.vehicleselector;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xw.repo.BubbleSeekBar;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.vehicleselector.api.VehicleSelectorAPI;
import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesRequest;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.common.rx.ui.RxUi;
import uk.co.beldanor.lib.common.subscriptions.SubscriptionUtils;
import uk.co.beldanor.lib.networking.ICabbiServiceProvider;
import uk.co.beldanor.lib.view.DividerItemDecoration;
import uk.co.beldanor.lib.widget.OverlayErrorLayout;

public class VehicleSelectorActivity extends AppCompatActivity implements VehicleSelectorView {
    /**
     * Screen states passed to setState; the IntDef below limits callers to these four values, and
     * any other value makes setState throw.
     */
    private static final int STATE_HAS_CONTENT = 0;
    private static final int STATE_PROGRESS = 1;
    private static final int STATE_ERROR = 2;
    private static final int STATE_NO_ITEMS = 3;
    /**
     * A PublishSubject replays nothing, so an event sent before the presenter subscribes is lost;
     * bindView relies on binding first and emitting second.
     */
    private final PublishSubject<Void> mLoadVehicleTypesSubject = PublishSubject.create();
    private final PublishSubject<Integer> mPassengerNumberSubject = PublishSubject.create();
    private final PublishSubject<VehicleSelectorViewModel> mVehicleSelectedSubject = PublishSubject.create();
    private final PublishSubject<Void> mDoneClickedSubject = PublishSubject.create();
    /**
     * Backing list for the adapter; showVehicleTypeList refills it in place, so the adapter always
     * reads this same instance.
     */
    private final List<VehicleSelectorViewModel> mAvailableVehicleList = new ArrayList<>();
    private CompositeSubscription mSubscriptions;
    private Toolbar mTbVehicleSelector;
    private TextView mTvPassengerNumber;
    private BubbleSeekBar mSbPassengerNumber;
    private RecyclerView mRvVehicleType;
    private ProgressBar mProgressBar;
    private OverlayErrorLayout mErrorLayout;
    private VehicleSelectorRecyclerViewAdapter mAdapter;
    /**
     * Read by onCreateOptionsMenu and set only in setState, which then calls invalidateOptionsMenu
     * so the menu is rebuilt with the new value.
     */
    private boolean mShowDoneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_selector);

        // Order matters: views must be found before the adapter and toolbar are set up, and
        // bindView comes last because it emits the first load request, whose callbacks use these
        // views and the adapter.
        initViews();
        setupRecyclerView();
        setupToolbar();
        bindView();
    }

    private void initViews() {
        mTbVehicleSelector = findViewById(R.id.tbVehicleSelector);
        mTvPassengerNumber = findViewById(R.id.tvPassengerNumber);
        mSbPassengerNumber = findViewById(R.id.sbPassengerNumber);
        mRvVehicleType = findViewById(R.id.rvVehicleType);
        mProgressBar = findViewById(R.id.progressBar);
        mErrorLayout = findViewById(R.id.errorLayout);
    }

    private void setupRecyclerView() {
        mAdapter = new VehicleSelectorRecyclerViewAdapter();
        // Vertical, non-reversed list with a divider drawn from list_divider_mat; the two boolean
        // flags are passed to DividerItemDecoration as they stand.
        mRvVehicleType.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRvVehicleType.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(this, R.drawable.list_divider_mat), true,
                true));
        mRvVehicleType.setAdapter(mAdapter);
    }

    private void setupToolbar() {
        // The navigation icon is a close icon, and pressing it goes to onSupportNavigateUp, which
        // cancels the screen.
        mTbVehicleSelector.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_close));
        setSupportActionBar(mTbVehicleSelector);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Called once the presenter has derived the maximum from the passengers string array; the
     * label starts at the plural form for one passenger to match the minimum.
     */
    private void setupSeekBar(final int maxPassengerNumber) {
        mTvPassengerNumber.setText(getResources().getQuantityString(R.plurals.vehicle_selector_passenger_number, 1, 1));

        // One section per whole passenger count: with a maximum of 8 the bar runs 1 to 8 in 7
        // sections, and seekBySection snaps the thumb to them.
        mSbPassengerNumber.getConfigBuilder()
                .min(1)
                .max(maxPassengerNumber)
                .sectionCount(maxPassengerNumber - 1)
                .seekBySection()
                .showSectionText()
                .build();
        mSbPassengerNumber.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress, float progressFloat) {
                // Only the label follows the thumb while dragging; the presenter is not told until
                // the final value arrives.
                mTvPassengerNumber.setText(getResources().getQuantityString(R.plurals.vehicle_selector_passenger_number, progress, progress));
            }

            @Override
            public void getProgressOnActionUp(int progress, float progressFloat) {
                // Do Nothing
            }

            @Override
            public void getProgressOnFinally(int progress, float progressFloat) {
                // Pushes the settled count to the presenter, which re-filters the vehicles by it
                // and answers through showNoAvailableVehicles or showVehicleTypeList.
                mPassengerNumberSubject.onNext(progress);
            }
        });
    }

    /**
     * Builds the presenter with a service backed by VehicleSelectorAPI and the IO scheduler, binds
     * it to this view, wires retry, then fires the first load.
     */
    private void bindView() {
        mSubscriptions = new CompositeSubscription();
        VehicleSelectorPresenter presenter = new VehicleSelectorPresenter(
                new VehicleSelectorServiceImpl(ICabbiServiceProvider.createService(VehicleSelectorAPI.class), Schedulers.io()));

        // The request comes from the launching intent under VEHICLE_TYPES_REQUEST and goes through
        // checkNotNull in the presenter's bind.
        VehicleTypesRequest request = getIntent().getParcelableExtra(VehicleSelectorConstants.VEHICLE_TYPES_REQUEST);
        mSubscriptions.add(presenter.bind(this, request));
        // Tapping the error overlay's subtitle re-sends the load request, so it works as a retry.
        mSubscriptions.add(mErrorLayout.getSubtitleClicksObservable().subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                mLoadVehicleTypesSubject.onNext(null);
            }
        }));
        // Must follow presenter.bind: because the subject is a PublishSubject, emitting earlier
        // would drop this initial load.
        mLoadVehicleTypesSubject.onNext(null);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closing without a choice reports RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vehicle_selector_menu, menu);
        MenuItem item = menu.findItem(R.id.action_done);
        // Stays hidden until setState reaches the content or no-items state.
        item.setVisible(mShowDoneButton);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_done:
                // Asks the presenter for the selected vehicle; it replies through
                // executeNoSelectedVehicle or executeHasSelectedVehicle, and both of those finish
                // the activity.
                mDoneClickedSubject.onNext(null);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the presenter's bindings and the retry-click subscription together, because
        // both were added to this composite.
        SubscriptionUtils.unsubscribe(mSubscriptions);
    }

    @Override
    public Func1<Observable<Integer>, Subscription> populateSeekBarMaxPassengers() {
        // Each callback passes the main-thread scheduler to RxUi.ui, since the work touches views.
        return RxUi.ui(new Action1<Integer>() {
            @Override
            public void call(Integer maxPassengerNumber) {
                setupSeekBar(maxPassengerNumber);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<String[]> retrievedPassengerArray() {
        // Emits the passengers string array once; the presenter reads its last entry to get the
        // seek bar maximum.
        return Observable.just(getResources().getStringArray(R.array.passengers_array));
    }

    @Override
    public Observable<Void> loadVehicleTypes() {
        return mLoadVehicleTypesSubject.asObservable();
    }

    @Override
    public Func1<Observable<FetchingStart>, Subscription> loadVehicleTypesStarted() {
        return RxUi.ui(new Action1<FetchingStart>() {
            @Override
            public void call(FetchingStart fetchingStart) {
                // While loading, the list stays visible under the spinner, but the seek bar is
                // disabled and Done is hidden.
                setState(STATE_PROGRESS);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<FetchingError>, Subscription> loadVehicleTypesError() {
        return RxUi.ui(new Action1<FetchingError>() {
            @Override
            public void call(FetchingError fetchingError) {
                setState(STATE_ERROR);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<List<VehicleSelectorViewModel>>, Subscription> showNoAvailableVehicles() {
        return RxUi.ui(new Action1<List<VehicleSelectorViewModel>>() {
            @Override
            public void call(List<VehicleSelectorViewModel> viewModelList) {
                setState(STATE_NO_ITEMS);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<List<VehicleSelectorViewModel>>, Subscription> showVehicleTypeList() {
        return RxUi.ui(new Action1<List<VehicleSelectorViewModel>>() {
            @Override
            public void call(List<VehicleSelectorViewModel> viewModelList) {
                // Replaces the list contents and refreshes the whole adapter; the initial,
                // filtered and selection updates all come through here.
                mAvailableVehicleList.clear();
                mAvailableVehicleList.addAll(viewModelList);
                mAdapter.notifyDataSetChanged();
                setState(STATE_HAS_CONTENT);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<Integer> passengerNumberChanged() {
        return mPassengerNumberSubject.asObservable();
    }

    @Override
    public Observable<VehicleSelectorViewModel> vehicleSelected() {
        return mVehicleSelectedSubject.asObservable();
    }

    @Override
    public Observable<Void> doneClicked() {
        return mDoneClickedSubject.asObservable();
    }

    @Override
    public Func1<Observable<VehicleSelectorViewModel>, Subscription> executeNoSelectedVehicle() {
        return RxUi.ui(new Action1<VehicleSelectorViewModel>() {
            @Override
            public void call(VehicleSelectorViewModel viewModel) {
                Intent noVehicleIntent = new Intent();
                // Only the seek bar's passenger count is returned, with RESULT_OK.
                noVehicleIntent.putExtra(VehicleSelectorConstants.PASSENGER_NUMBER, mSbPassengerNumber.getProgress());
                setResult(RESULT_OK, noVehicleIntent);
                finish();
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<VehicleSelectorViewModel>, Subscription> executeHasSelectedVehicle() {
        return RxUi.ui(new Action1<VehicleSelectorViewModel>() {
            @Override
            public void call(VehicleSelectorViewModel viewModel) {
                Intent hasVehicleIntent = new Intent();
                hasVehicleIntent.putExtra(VehicleSelectorConstants.PASSENGER_NUMBER, mSbPassengerNumber.getProgress());
                // Adds the chosen vehicle's type beside the passenger count.
                hasVehicleIntent.putExtra(VehicleSelectorConstants.VEHICLE_TYPE, viewModel.getVehicleType());
                setResult(RESULT_OK, hasVehicleIntent);
                finish();
            }
        }, AndroidSchedulers.mainThread());
    }

    /**
     * Controls all the states, showing/hiding the correct views.
     * @param state
     */
    private void setState(@VehicleSelectorLayoutState int state) {
        // Each branch sets the progress bar, error overlay and list visibility, the seek bar's
        // enabled flag and the Done flag, then rebuilds the menu.
        switch (state) {
            case STATE_HAS_CONTENT:
                mProgressBar.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);
                mRvVehicleType.setVisibility(View.VISIBLE);
                mSbPassengerNumber.setEnabled(true);
                mShowDoneButton = true;
                invalidateOptionsMenu();
                break;
            case STATE_PROGRESS:
                mProgressBar.setVisibility(View.VISIBLE);
                mRvVehicleType.setVisibility(View.VISIBLE);
                mErrorLayout.setVisibility(View.GONE);
                mSbPassengerNumber.setEnabled(false);
                mShowDoneButton = false;
                invalidateOptionsMenu();
                break;
            case STATE_ERROR:
                mProgressBar.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorLayout.setTitleMessage(R.string.oops_something_went_wrong);
                mRvVehicleType.setVisibility(View.GONE);
                mSbPassengerNumber.setEnabled(false);
                mShowDoneButton = false;
                invalidateOptionsMenu();
                break;
            // The no-items state still enables the seek bar and Done, so the user can change the
            // count or finish without a vehicle; the retry subtitle is hidden.
            case STATE_NO_ITEMS:
                mProgressBar.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorLayout.setTitleMessage(R.string.no_available_vehicles);
                mErrorLayout.setSubtitleVisible(false);
                mRvVehicleType.setVisibility(View.GONE);
                mSbPassengerNumber.setEnabled(true);
                mShowDoneButton = true;
                invalidateOptionsMenu();
                break;
            default:
                // Reached only if a value outside the IntDef is passed.
                throw new IllegalArgumentException("Illegal argument, use IntDef values.");
        }
    }

    /**
     * Source-only annotation: lint checks setState's argument, but nothing is kept at runtime.
     */
    @IntDef ({STATE_HAS_CONTENT, STATE_PROGRESS, STATE_ERROR, STATE_NO_ITEMS})
    @Retention(RetentionPolicy.SOURCE)
    @interface VehicleSelectorLayoutState {
    }

    /**
     * Adapter over the activity's mAvailableVehicleList; as an inner class it reads that list and
     * pushes row taps into mVehicleSelectedSubject.
     */
    private class VehicleSelectorRecyclerViewAdapter extends RecyclerView.Adapter<VehicleSelectorRecyclerViewAdapter.VehicleTypeViewHolder> {

        @Override
        public VehicleTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_vehicle_type, parent, false);
            return new VehicleTypeViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(VehicleTypeViewHolder holder, int position) {
            final VehicleSelectorViewModel vehicle = mAvailableVehicleList.get(position);
            // The listener is set again on every bind and captures this row's model, so a recycled
            // holder reports the vehicle it now shows.
            holder.mLayoutAvailableVehicle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mVehicleSelectedSubject.onNext(vehicle);
                }
            });
            holder.mIvCar.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_car));
            holder.mTvCarType.setText(vehicle.getTitle());

            // INVISIBLE rather than GONE keeps the icon's space in the row when the vehicle has no
            // wheelchair access.
            int wheelchairVisibility = View.INVISIBLE;
            if (vehicle.isWheelchair()) {
                wheelchairVisibility = View.VISIBLE;
            }
            holder.mIvWheelchair.setVisibility(wheelchairVisibility);
            holder.mTvSeatNumber.setText(getResources().getQuantityString(R.plurals.vehicle_selector_seat_number, vehicle.getMaxPassengerNumber(),
                    vehicle.getMaxPassengerNumber()));

            // The fare shows only when the model has one and the fare_estimate string resource
            // reads as true; Boolean.valueOf gives true only for "true", ignoring case.
            if (vehicle.getFare(getApplicationContext()) != null && Boolean.valueOf(getString(R.string.fare_estimate))) {
                holder.mTvFareEstimate.setVisibility(View.VISIBLE);
                holder.mTvFareEstimate.setText(getString(R.string.vehicle_selector_list_fare_estimate, vehicle.getFare(getApplicationContext())));
            } else {
                holder.mTvFareEstimate.setVisibility(View.INVISIBLE);
            }
            int checkVisibility = View.INVISIBLE;
            // The check mark follows the model's selected flag; after a tap the presenter sends
            // back a list through showVehicleTypeList, which rebinds the rows.
            if (vehicle.isVehicleSelected()) {
                checkVisibility = View.VISIBLE;
            }
            holder.mIvCheck.setVisibility(checkVisibility);
        }

        @Override
        public int getItemCount() {
            return mAvailableVehicleList.size();
        }

        /**
         * Looks up the row's child views once, so onBindViewHolder avoids repeated findViewById
         * calls.
         */
        class VehicleTypeViewHolder extends RecyclerView.ViewHolder {

            private final ImageView mIvCar;
            private final ImageView mIvWheelchair;
            private final TextView mTvCarType;
            private final TextView mTvSeatNumber;
            private final TextView mTvFareEstimate;
            private final ImageView mIvCheck;
            private final View mLayoutAvailableVehicle;

            VehicleTypeViewHolder(View itemView) {
                super(itemView);
                mIvCar = itemView.findViewById(R.id.ivCar);
                mIvWheelchair = itemView.findViewById(R.id.ivWheelchair);
                mTvCarType = itemView.findViewById(R.id.tvCarType);
                mTvSeatNumber = itemView.findViewById(R.id.tvSeatNumber);
                mTvFareEstimate = itemView.findViewById(R.id.tvFareEstimate);
                mIvCheck = itemView.findViewById(R.id.ivCheck);
                mLayoutAvailableVehicle = itemView.findViewById(R.id.layoutAvailableVehicle);
            }
        }
    }
}
