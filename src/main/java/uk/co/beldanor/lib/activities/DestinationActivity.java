/*
 * Lets the user choose a destination for a pickup passed in through the launching intent, then
 * fetches a fare quote and hands both points on. The list first shows saved locations from the
 * local "location" table, leaving out the pickup. Pressing Enter runs either a Places autocomplete
 * search or a server search, depending on the google_search resource flag. Tapping an entry
 * resolves its coordinates (through a Places lookup in Google mode), and FareTask posts them with
 * the pickup to the quote endpoint. moveToBooking then either opens BookingActivity or returns the
 * result to the caller, depending on fromHouse. The GoogleApiClient connects and disconnects with
 * the lifecycle, and each connection reloads the list ordered by nearness to the last known
 * location; the AsyncTasks share the progress dialog, the locations list and the
 * isNetworkAvailable flag.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberListActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.adapters.LocationCursorAdapter;
import uk.co.beldanor.lib.adapters.LocationListAdapter;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.CrashlyticsWrapper;
import uk.co.beldanor.lib.utils.DevUtils;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.view.SearchEditText;

public class DestinationActivity extends AmberListActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Intent keys under which moveToBooking passes the raw minimum and maximum prices as doubles;
     * the formatted strings go under the separate "minimumPrice" and "maximumPrice" keys.
     */
    public static final String EXTRA_MIN_PRICE = "extraMinPrice";
    public static final String EXTRA_MAX_PRICE = "extraMaxPrice";
    /**
     * JSON key read from the first entry of the quote response's "prices" array; its value travels
     * on under EXTRA_PRICE_AFTER_DISCOUNT.
     */
    private static final String PRICE_AFTER_DISCOUNT = "priceAfterDiscount";
    public static final String EXTRA_PRICE_AFTER_DISCOUNT = "extraPriceAfterDiscount";

    private static final String TAG = "DestinationActivity";

    /**
     * Holds the latest server search or fare quote task, so that a new search, a cleared field or
     * a list tap can cancel it first.
     */
    private AsyncTask<HashMap<String, String>, Void, String> mTask;
    /**
     * Holds the latest Places autocomplete task started by startSearchTask.
     */
    private AsyncTask<HashMap<String, String>, Void, ArrayList<LocationDetails>> mTaskGoogle;

    private Context context;
    /**
     * Read from the launch intent; true sends the quote on to BookingActivity, while false returns
     * it to the caller as a result and makes Back run the exit animations.
     */
    private boolean fromHouse;
    /**
     * The pickup passed in by show; its _id is excluded from the saved-location query, and its
     * coordinates and passenger count go into the quote request.
     */
    private LocationDetails pickupLocation;

    /**
     * Current search results shown through LocationListAdapter; the Google task swaps in a fresh
     * list, while the server search clears and refills this one.
     */
    private ArrayList<LocationDetails> locations;
    /**
     * The entry tapped in onListItemClick; for Google entries its coordinates are overwritten from
     * the place lookup before the quote is requested.
     */
    private LocationDetails destinationLocation;

    private RelativeLayout mRootView;

    private ProgressDialog pd;
    /**
     * Written by each task's onPreExecute on the UI thread and read by its doInBackground, so it
     * reflects the online check made just before that task ran.
     */
    private boolean isNetworkAvailable;
    /**
     * Set when the Places prediction call fails, and reset in onPostExecute once the error has
     * been shown.
     */
    private boolean isErrorHappened;
    private SearchEditText mSearchField;

    protected GoogleApiClient mGoogleApiClient;
    private ListView mListView;

    private LocationDetails mLocationDetails;
    protected Location mLastLocation;
    /**
     * Copy of the last fix that initListView uses to order by nearness; it stays null until
     * onConnected gets a location.
     */
    private Location location;
    /**
     * Cursor over the saved locations; it is replaced on each initListView and read when the
     * list's slide-up animation ends.
     */
    private Cursor mCursor;

    private LocationCursorAdapter mAdapter;

    /**
     * Passed to LocationCursorAdapter and kept as a field, so every adapter built in initListView
     * gets the same set.
     */
    private Set<Long> mSelected = new HashSet<>();

    /**
     * Stays 0.0 until a quote response carries the discount key; a later quote without that key
     * keeps the older value.
     */
    private double mPriceAfterDiscount;

    /**
     * Rectangle that biases Places autocomplete toward an area; it is built in onCreate from
     * resource strings.
     */
    private LatLngBounds BOUNDS;

    /**
     * Starts this screen with the pickup and the fromHouse flag under the keys onCreate reads
     * back, and slides it in from the right.
     */
    public static void show(Activity pActivity, LocationDetails pData, boolean fromHouse) {
        Intent intent = new Intent(pActivity, DestinationActivity.class);
        intent.putExtra("pickupLocation", pData);
        intent.putExtra("fromHouse", fromHouse);
        pActivity.startActivity(intent);
        pActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnecting the client invalidates it. Without Play Services there is no client.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        //Now lets connect to the API
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult baseConnectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects straight away after a suspension, so that the place lookups and location
        // calls have a connected client again.
        mGoogleApiClient.connect();
    }

    /**
     * Called when the Activity is restarted, even before it becomes visible.
     */
    @Override
    protected void onRestart() {
        // Rebuilding here replaces the client that onStop disconnected; onStart runs after
        // onRestart and connects the new client.
        super.onRestart();

        // Check device for Play Services APK.
        if (DevUtils.checkPlayServices(context, this)) {
            // Building the GoogleApi client
            buildGoogleApiClient();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause disconnects, and a screen over this one (the error dialog) pauses it without
        // stopping it, so the client connects again here.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Builds a GoogleApiClient. Uses the addApi() method to request the
     * Places and LocationServices APIs.
     */
    protected synchronized void buildGoogleApiClient() {
        // Registers this activity for both connection callbacks but does not connect; onStart and
        // onResume call connect.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_destination);
        Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);
        // Custom-view mode shows only the layout set next; the screen title goes into its ab_title
        // view.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.lt_custom_abs_normal);

        ((TextView) findViewById(R.id.ab_title)).setText(R.string.lb_destination);

        // Tints the back arrow with the navbar text colour; SRC_ATOP keeps the arrow's shape and
        // replaces its colour.
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(getResources().getColor(R.color.navbar_text), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        context = getApplicationContext();
        mListView = getListView();

        TextView noFavourites = (TextView) findViewById(R.id.noFavourites);
        noFavourites.setText(Html.fromHtml(getString(R.string.favourites_empty_state)));

        mRootView = (RelativeLayout) findViewById(R.id.main_layout);

        // Must be read before initListView, which needs the pickup's _id, and before
        // initAnimations, which reads its houseRequired.
        pickupLocation = getIntent().getParcelableExtra("pickupLocation");
        fromHouse = getIntent().getBooleanExtra("fromHouse", false);

        mSearchField = (SearchEditText) findViewById(R.id.etxt_searchField);


        pd = new ProgressDialog(this);

        Drawable img = UiUtils.getTintedDrawable(context, getResources(), R.drawable.new_ic_search_small, R.color.orange);
        img.setBounds(0, 0, 60, 60);

        mSearchField.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        mSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Clearing the text, as deleteSearchResults does, lands here and drops the cross,
                // so the right-hand drawable is shown only while there is text to clear.
                if (TextUtils.isEmpty(s)) {
                    Drawable img = UiUtils.getTintedDrawable(context, getResources(), R.drawable.new_ic_search_small, R.color.orange);
                    img.setBounds(0, 0, 60, 60);
                    mSearchField.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                } else {
                    Drawable img = UiUtils.getTintedDrawable(context, getResources(), R.drawable.new_ic_search_small, R.color.orange);
                    img.setBounds(0, 0, 60, 60);
                    Drawable cross = UiUtils.getTintedDrawable(context, getResources(), R.drawable.ic_cross, R.color.orange);
                    mSearchField.setCompoundDrawablesWithIntrinsicBounds(img, null, cross, null);
                }
            }
        });

        mSearchField.setDrawableClickListener(new SearchEditText.DrawableClickListener() {

            @Override
            public void onClick(DrawablePosition target) {
                // The right-hand drawable is the clear cross, so tapping it wipes the search and
                // brings the keyboard back; taps on any other drawable do nothing.
                switch (target) {
                    case RIGHT:
                        deleteSearchResults();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mSearchField, 0);
                        break;
                    default:
                        break;
                }
            }

        });

        mSearchField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter starts a search, so one press runs it once;
                // returning false lets the field still handle the key itself.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    startSearchTask();
                }
                return false;
            }
        });

        // Check device for Play Services APK.
        if (DevUtils.checkPlayServices(context, this)) {
            // Building the GoogleApi client
            buildGoogleApiClient();
        }


        // initListView must run before initAnimations, because the list's slide-up end handler
        // reads mCursor; with no location yet the list is ordered by count.
        initListView();
        initAnimations();

        // Created after initListView, so deleteSearchResults and onSearchSuccess always have a
        // list to clear.
        locations = new ArrayList<>();

        // LatLngBounds takes the southwest corner first and the northeast corner second, so bound1
        // must be the southwest point; Double.valueOf throws NumberFormatException if a resource
        // is not a number.
        BOUNDS = new LatLngBounds(
                new LatLng(
                        Double.valueOf(getString(R.string.bound1_latitude)),
                        Double.valueOf(getString(R.string.bound1_longitude))),
                new LatLng(
                        Double.valueOf(getString(R.string.bound2_latitude)),
                        Double.valueOf(getString(R.string.bound2_longitude))));
    }

    private void initAnimations() {
        Animation expand = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
        Animation expand2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
        Animation expandOnlyX = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_only_x);
        Animation up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up5);

        up.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The separators appear once the list has slid in, and only when the
                // saved-location cursor has rows, so an empty list shows no divider lines.
                if (mCursor.getCount() > 0) {
                    findViewById(R.id.separator).setVisibility(View.VISIBLE);
                    findViewById(R.id.separator2).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        expand.setDuration(200);
        expandOnlyX.setDuration(200);
        expand2.setDuration(200);

        // Boolean.valueOf is true only for the text "true" in any letter case, so any other value
        // of the resource falls through to the pickup-based branches, which differ in which header
        // views show and which one animates.
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate))) {
            findViewById(R.id.lb_eg).setVisibility(View.VISIBLE);
            findViewById(R.id.lb_destination).setVisibility(View.VISIBLE);
            findViewById(R.id.etxt_searchField).setVisibility(View.VISIBLE);
            findViewById(R.id.etxt_searchField).startAnimation(expandOnlyX);
        } else if (pickupLocation.houseRequired) {
            findViewById(R.id.lb_destination).setVisibility(View.VISIBLE);
            findViewById(R.id.etxt_searchField).setVisibility(View.VISIBLE);
            findViewById(R.id.lb_eg).setVisibility(View.VISIBLE);
            findViewById(R.id.lb_destination).startAnimation(expand);
        } else {
            findViewById(R.id.etxt_searchField).setVisibility(View.VISIBLE);
            findViewById(R.id.etxt_searchField).startAnimation(expand);
            findViewById(R.id.lb_eg).setVisibility(View.VISIBLE);
            findViewById(R.id.lb_eg).startAnimation(expand2);
        }

        findViewById(android.R.id.list).setVisibility(View.VISIBLE);
        findViewById(android.R.id.list).startAnimation(up);

    }

    /**
     * The search field's collapse drives the exit. When it ends, next is started if it is given,
     * and the activity finishes with a fade; with null, the screen simply closes.
     */
    private void exitAnimations(final Intent next) {
        Animation collapse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapse_from_zero);
        Animation down2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down3);
        Animation down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down3);

        down.setDuration(200);
        down2.setDuration(200);
        collapse.setDuration(100);

        collapse.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (next != null) {
                    startActivity(next);
                }

                finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        findViewById(R.id.separator2).setVisibility(View.INVISIBLE);
        findViewById(R.id.etxt_searchField).setVisibility(View.INVISIBLE);
        findViewById(R.id.etxt_searchField).startAnimation(collapse);

        findViewById(R.id.separator).setVisibility(View.INVISIBLE);

        findViewById(android.R.id.list).setVisibility(View.INVISIBLE);
        findViewById(android.R.id.list).startAnimation(down);


    }

    /**
     * Cancels the pending server task, empties the field and puts an empty LocationListAdapter on
     * the list; the saved-location cursor adapter is not restored here.
     */
    private void deleteSearchResults() {
        findViewById(R.id.separator).setVisibility(View.GONE);
        findViewById(R.id.separator2).setVisibility(View.GONE);
        if (mTask != null) {
            mTask.cancel(true);
        }
        setSupportProgressBarIndeterminateVisibility(false);
        mSearchField.setText("");

        if (locations != null) {
            locations.clear();
            getListView().setAdapter(new LocationListAdapter(locations, this));
        }
    }

    private void startSearchTask() {
        // Cancelling the earlier task stops its late result from replacing the list once the new
        // search is running.
        if (mTask != null) {
            mTask.cancel(true);
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);


        String searchText = mSearchField.getText().toString();

        HashMap<String, String> params = new HashMap<>();
        // The query text goes under "findPickup", the key both search tasks read back in
        // doInBackground.
        params.put("findPickup", searchText);
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());

        // Same flag parsing as elsewhere: true sends the text to Places autocomplete through the
        // client, and anything else sends it to the server endpoint.
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.google_search))) {
            mTaskGoogle = new SearchTaskGoogle().execute(params);
        } else {
            mTask = new SearchTask().execute(params);
        }

    }

    @Override
    public void onConnected(Bundle dataBundle) {
        // Provides a simple way of getting a device's location and is well suited for
        // applications that do not require a fine-grained location and that do not need location
        // updates. Gets the best and most recent location currently available, which may be null
        // in rare cases when a location is not available.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);

        // Without a fix, location keeps its previous value, so the list rebuilt below keeps its
        // previous ordering rule.
        if (mLastLocation != null) {

            location = mLastLocation;

            mLocationDetails = new LocationDetails();
            mLocationDetails.latitude = location.getLatitude();
            mLocationDetails.longitude = location.getLongitude();
        }
        // Rebuilds the cursor and adapter on every connection, and onResume reconnects after each
        // pause, so the order follows the latest fix.
        initListView();
    }

    private void initListView() {
        // Loads every saved location except the pickup row. With a known position, rows sort by
        // the summed latitude and longitude differences in degrees: from 51.50, -0.10, a row at
        // 51.60, -0.30 scores 0.10 + 0.20 = 0.30 and comes before one scoring 0.40. Without a
        // position, rows sort by the count column, highest first.
        if (location != null) {
            // The current coordinates are joined into the ORDER BY text as numbers, while the
            // pickup id goes in as a bound argument.
            mCursor = DataBaseHelper.getDB().query(
                    "location",
                    null,
                    "_id <> ?",
                    new String[]{
                            String.valueOf(pickupLocation._id)
                    },
                    null,
                    null,
                    "ABS(" + location.getLatitude() + "- latitude) + ABS(" + location.getLongitude() + "-longitude) ASC");
        } else {
            mCursor = DataBaseHelper.getDB().query(
                    "location",
                    null,
                    "_id <> ?",
                    new String[]{
                            String.valueOf(pickupLocation._id)
                    },
                    null,
                    null,
                    "count DESC");
        }

        mAdapter = new LocationCursorAdapter(this, mCursor, true, mSelected);

        mListView.setAdapter(mAdapter);
        // Hands the cursor to the activity, which deactivates, requeries and closes it along with
        // its own lifecycle.
        startManagingCursor(mCursor);
    }

    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {
        // Cancels a pending search or quote so that its result cannot act after the tap.
        if (mTask != null) {
            mTask.cancel(true);
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);

        // Search-result adapters hold LocationDetails items; when the cast fails, the row id is
        // used to load the place from the database instead.
        try {
            destinationLocation = ((LocationDetails) getListView().getAdapter().getItem(position));
        } catch (Exception e) {
            destinationLocation = AmberDataHelper.getPlaceFromDatabase(id);
        }

        // In Google mode every tapped entry is looked up by its googleId before the quote. On
        // success the place's coordinates replace the entry's; on failure the entry keeps its own,
        // and the quote still runs.
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.google_search))) {
            // Getting the place for the placeId.


            pd.setMessage(getString(R.string.lb_preparing_booking));
            pd.show();

            try {
                PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, destinationLocation.googleId);
                placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {

                    @Override
                    public void onResult(PlaceBuffer places) {

                        if (places.getStatus().isSuccess()) {
                            Log.d(TAG, "PLACE FOUND");
                            final Place myPlace = places.get(0);

                            destinationLocation.longitude = myPlace.getLatLng().longitude;
                            destinationLocation.latitude = myPlace.getLatLng().latitude;
                        }

                        // The buffer is released whatever the status, and the dialog closes before
                        // the quote task opens its own.
                        places.release();
                        pd.dismiss();
                        callFareEstimateTask();
                    }
                });
            } catch (IllegalArgumentException e) {
                pd.dismiss();
                if (destinationLocation != null) {
                    callFareEstimateTask();
                } else {
                    Toast.makeText(this, getString(R.string.location_problem_message), Toast.LENGTH_LONG).show();
                    CrashlyticsWrapper.log(e);
                }
            }
        } else {
            callFareEstimateTask();
        }
    }

    /**
     * Sends both points and the passenger count as strings, so destinationLocation must already be
     * set. The task goes into mTask, so a later tap or search can cancel it.
     */
    private void callFareEstimateTask() {
        HashMap<String, String> params = new HashMap<>();

        params.put("pickupLatitude", String.valueOf(pickupLocation.latitude));
        params.put("pickupLongitude", String.valueOf(pickupLocation.longitude));

        params.put("destLatitude", String.valueOf(destinationLocation.latitude));
        params.put("destLongitude", String.valueOf(destinationLocation.longitude));

        params.put("numberOfPassengers", String.valueOf(pickupLocation.numberOfPassengers));
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());

        mTask = new FareTask().execute(params);
    }

    @Override
    public void onBackPressed() {

        // When fromHouse is false, Back runs the exit animation, which finishes without setting a
        // result; otherwise the default Back handling applies.
        if (!fromHouse) {
            exitAnimations(null);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves exactly like Back.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Passes the destination and the fare estimate on, either to the booking
     * screen or back to the calling activity as a result.
     */
    public void moveToBooking(double minimumPrice, double maximumPrice) {
        if (fromHouse) {
            Intent intent = new Intent(this, BookingActivity.class);
            intent.putExtra(EXTRA_PRICE_AFTER_DISCOUNT, mPriceAfterDiscount);
            intent.putExtra(EXTRA_MIN_PRICE, minimumPrice);
            intent.putExtra(EXTRA_MAX_PRICE, maximumPrice);

            // The prices are formatted only when both are positive; otherwise they are passed as
            // plain numbers, so the failure values (-1, -1) arrive as "-1.0" each.
            if (minimumPrice > 0 && maximumPrice > 0) {

                intent.putExtra("minimumPrice", UiUtils.formatAmount(minimumPrice));
                intent.putExtra("maximumPrice", UiUtils.formatAmount(maximumPrice));

            } else {
                intent.putExtra("minimumPrice", String.valueOf(minimumPrice));
                intent.putExtra("maximumPrice", String.valueOf(maximumPrice));
            }

            intent.putExtra("destination", destinationLocation);
            intent.putExtra("location_item", pickupLocation);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            // Finishing after the start removes this screen from the back stack, so Back from the
            // booking screen skips it.
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_PRICE_AFTER_DISCOUNT, mPriceAfterDiscount);
            intent.putExtra(EXTRA_MIN_PRICE, minimumPrice);
            intent.putExtra(EXTRA_MAX_PRICE, maximumPrice);
            if (minimumPrice > 0 && maximumPrice > 0) {
                intent.putExtra("minimumPrice", UiUtils.formatAmount(minimumPrice));
                intent.putExtra("maximumPrice", UiUtils.formatAmount(maximumPrice));
            } else {
                intent.putExtra("minimumPrice", String.valueOf(minimumPrice));
                intent.putExtra("maximumPrice", String.valueOf(maximumPrice));
            }

            intent.putExtra("destination", destinationLocation);
            intent.putExtra("location_item", pickupLocation);
            // The caller sees result code 999. exitAnimations then finishes this screen, which
            // delivers the result.
            setResult(999, intent);
            exitAnimations(null);
        }
    }

    /**
     * Rebuilds the result list from the server's "findAddresses" array, taking each entry's
     * coordinates and description and marking it houseRequired false. An entry that fails to parse
     * is skipped, and the rest are still shown.
     */
    public void onSearchSuccess(JSONArray jsonArray) {
        if (locations != null) {
            locations.clear();
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject item = jsonArray.getJSONObject(i);

                LocationDetails place = new LocationDetails();
                place.longitude = item.getDouble("longitude");
                place.latitude = item.getDouble("latitude");
                place.description = extractStringValue(item, "description");
                place.houseRequired = false;

                locations.add(place);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The separators show only when at least one result parsed.
        if (locations.size() > 0) {
            findViewById(R.id.separator).setVisibility(View.VISIBLE);
            findViewById(R.id.separator2).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.separator).setVisibility(View.GONE);
            findViewById(R.id.separator2).setVisibility(View.GONE);
        }

        getListView().setAdapter(new LocationListAdapter(locations, this));
    }

    /**
     * Turns an empty string or the JSON null literal into Java null; a missing key still throws
     * JSONException to the caller.
     */
    private String extractStringValue(JSONObject pObject, String pKey) throws JSONException {
        String result = pObject.getString(pKey);
        if (TextUtils.isEmpty(result) || result.equalsIgnoreCase(JSONObject.NULL.toString())) {
            result = null;
        }
        return result;
    }

    @Override
    public void onPermissionDenied(String permission) {
    }

    @Override
    public void checkPermissions() {
        // Delegates to the base class for the whole ALL permission group, passing the root layout
        // along.
        _checkAllPermissions(this, mRootView, DangerousPermissionGroup.ALL);
    }

    /**
     * Searches Places autocomplete inside BOUNDS for the typed text and fills the list with
     * predictions that have no coordinates yet; those are fetched on tap.
     */
    class SearchTaskGoogle extends AsyncTask<HashMap<String, String>, Void, ArrayList<LocationDetails>> {

        private String mSearchText = null;

        @Override
        protected void onPreExecute() {
            // The message is set even when offline, but the dialog shows only when online; the
            // field stays disabled until onPostExecute re-enables it.
            pd.setMessage(getString(R.string.lb_searching_location));

            if (!ServerFacade.isOnline(DestinationActivity.this)) {
                isNetworkAvailable = false;
            } else {
                isNetworkAvailable = true;

                UiUtils.hideSoftKeyboard(mSearchField);
                mSearchField.setEnabled(false);
                pd.show();
            }
        }

        @Override
        protected ArrayList<LocationDetails> doInBackground(HashMap<String, String>... pParams) {
            if (!isNetworkAvailable) {
                return null;
            } else {


                mSearchText = pParams[0].get("findPickup");

                // A blocking await is allowed here because doInBackground runs off the main
                // thread; it waits up to 60 seconds for the predictions.
                PendingResult<AutocompletePredictionBuffer> results =
                        Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient, mSearchText,
                                BOUNDS, null);


                // Wait for predictions, set the timeout.
                AutocompletePredictionBuffer autocompletePredictions = results
                        .await(60, TimeUnit.SECONDS);
                // On failure the buffer is released before returning, and isErrorHappened tells
                // onPostExecute to show the error.
                final com.google.android.gms.common.api.Status status = autocompletePredictions.getStatus();
                if (!status.isSuccess()) {
                    Log.e(TAG, "Error getting autocomplete prediction API call: " + status.toString());
                    autocompletePredictions.release();
                    isErrorHappened = true;
                    return null;
                }

                Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();


                // A new list, so the adapter on screen keeps its own until onPostExecute.
                if (locations != null) {
                    locations = new ArrayList<>();
                }

                while (iterator.hasNext()) {
                    AutocompletePrediction value = iterator.next();
                    Log.d(TAG, "ID = " + value.getPlaceId());
                    Log.d(TAG, "DESCRIPTION = " + value.getDescription());

                    // Predictions carry no coordinates, so latitude and longitude start at 0 and
                    // are filled in by onListItemClick through the googleId lookup.
                    final LocationDetails place = new LocationDetails();
                    place.longitude = 0;
                    place.latitude = 0;

                    place.houseRequired = true;
                    place.googleId = value.getPlaceId();

                    List<Integer> types = new ArrayList<Integer>();
                    types.add(1007);
                    types.add(1020);


                    place.description = value.getDescription();


                    locations.add(place);
                }
                // Released only after the place ids and descriptions have been copied out into
                // LocationDetails.
                autocompletePredictions.release();

                Log.d(TAG, "Locations lenght " + locations.size());
                return locations;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<LocationDetails> pResponse) {
            pd.dismiss();
            mSearchField.setEnabled(true);

            // A failed call, no results and no network all lead to the same error screen; only the
            // online case also logs the no-results event. The flag reset lets the next search
            // start clean.
            if (isErrorHappened || pResponse == null || pResponse.size() == 0) {
                isErrorHappened = false;

                if (!isNetworkAvailable) {

                    ErrorActivity.show(DestinationActivity.this, getString(R.string.lb_no_location), true, false);
                } else {
                    Analytics.logEvent("NO_SEARCH_RESULTS_FOUND");
                    ErrorActivity.show(DestinationActivity.this, getString(R.string.lb_no_location), true, false);
                }
            } else {
                // Shows the list built in doInBackground, which is the same list passed in as
                // pResponse.
                getListView().setAdapter(new LocationListAdapter(locations, context));
            }
        }
    }

    /**
     * Posts the search text to the server's find endpoint and, on a successful reply, rebuilds the
     * list through onSearchSuccess.
     */
    class SearchTask extends AsyncTask<HashMap<String, String>, Void, String> {

        private String mSearchText = null;

        @Override
        protected void onPreExecute() {
            pd.setMessage(getString(R.string.lb_searching_location));

            if (!ServerFacade.isOnline(DestinationActivity.this)) {
                isNetworkAvailable = false;
            } else {
                isNetworkAvailable = true;

                UiUtils.hideSoftKeyboard(mSearchField);

                pd.show();
            }
        }

        @Override
        protected String doInBackground(HashMap<String, String>... pParams) {
            if (!isNetworkAvailable) {
                return null;
            } else {
                String response = null;
                try {
                    mSearchText = pParams[0].get("findPickup");
                    // On IOException or HttpFailException the exception message becomes the
                    // response. A null message leads to the generic error; any other text usually
                    // fails to parse and shows the no-location error.
                    response = ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/findv1", pParams[0]);
                } catch (IOException e) {
                    response = e.getMessage();
                } catch (HttpFailException e) {
                    isNetworkAvailable = false;
                    response = e.getMessage();
                }

                return response;
            }
        }

        @Override
        protected void onPostExecute(String pResponse) {
            pd.dismiss();
            // A null response means the device was offline when the task started.
            if (pResponse == null) {
                ErrorActivity.show(DestinationActivity.this, getString(R.string.smth_wrong_booking), true, false);
            } else {
                try {
                    JSONObject jResponse = new JSONObject(pResponse);

                    if (APIURL.isResponseSuccessful(jResponse)) {
                        onSearchSuccess(jResponse.getJSONArray("findAddresses"));
                        Analytics.logEventSearchAdress(mSearchText);
                    } else if (!"null".equals(jResponse.getString("description"))) {

                        ErrorActivity.show(DestinationActivity.this, jResponse.getString("description"), true, true);
                    } else {
                        ErrorActivity.show(DestinationActivity.this, getString(R.string.lb_no_location), true, false);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    ErrorActivity.show(DestinationActivity.this, getString(R.string.lb_no_location), true, false);
                }
            }
        }
    }

    /**
     * Requests a quote and always ends in moveToBooking: with the parsed prices on success, and
     * with (-1, -1) when offline, on a failed reply or on unparsable JSON.
     */
    class FareTask extends AsyncTask<HashMap<String, String>, Void, String> {

        @Override
        protected void onPreExecute() {
            pd.setMessage(getString(R.string.booking_processing_booking));

            if (!ServerFacade.isOnline(DestinationActivity.this)) {
                isNetworkAvailable = false;
            } else {
                isNetworkAvailable = true;

                UiUtils.hideSoftKeyboard(mSearchField);

                // The dialog is shown and dismissed under the same flag, so the two always pair.
                if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate))) {
                    pd.show();
                }
            }
        }

        @Override
        protected String doInBackground(HashMap<String, String>... pParams) {
            if (!isNetworkAvailable) {
                return null;
            } else {

                String response = null;
                try {
                    response = ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/quotev1", pParams[0]);
                } catch (IOException e) {
                    response = e.getMessage();
                } catch (HttpFailException e) {
                    isNetworkAvailable = false;
                    response = e.getMessage();
                }

                return response;
            }
        }

        @Override
        protected void onPostExecute(String pResponse) {
            if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate))) {
                pd.dismiss();
            }

            if (pResponse == null) {
                moveToBooking(-1, -1);
            } else {
                try {
                    JSONObject jResponse = new JSONObject(pResponse);

                    if (APIURL.isResponseSuccessful(jResponse)) {
                        JSONArray jsonArray = jResponse.getJSONArray("prices");

                        // The first entry's prices are the defaults; an empty "prices" array makes
                        // getJSONObject(0) throw, which sends the flow to the (-1, -1) fallback.
                        double minimumPrice = jsonArray.getJSONObject(0).getDouble("minimumPrice");
                        double maximumPrice = jsonArray.getJSONObject(0).getDouble("maximumPrice");

                        try {
                            // The discount is read in its own try, so a bad value logs a warning
                            // without losing the prices already read.
                            if (jsonArray.getJSONObject(0).has(PRICE_AFTER_DISCOUNT)) {
                                mPriceAfterDiscount = jsonArray
                                        .getJSONObject(0)
                                        .getDouble(PRICE_AFTER_DISCOUNT);
                            }
                        } catch (JSONException e) {
                            Timber.w(e, "Couldn't extract promo fields from JSON");
                        }

                        // With 4 passengers, an entry described "4 Seater" overrides the defaults.
                        // If several entries match, the last one wins; if none match, the first
                        // entry's prices stand.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            // The count compared here is the pickup's numberOfPassengers, as sent.
                            if (object.getString("description").equals(pickupLocation.numberOfPassengers + " Seater")) {
                                minimumPrice = object.getDouble("minimumPrice");
                                maximumPrice = object.getDouble("maximumPrice");
                            }
                        }

                        moveToBooking(minimumPrice, maximumPrice);
                    } else {
                        moveToBooking(-1, -1);
                    }
                } catch (JSONException e) {
                    moveToBooking(-1, -1);
                }
            }
        }
    }
}
