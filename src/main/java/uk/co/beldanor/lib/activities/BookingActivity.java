package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.todddavies.components.progressbar.ProgressWheel;

import io.realm.Realm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import rx.functions.Action1;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.accounts.fragments.BusinessAccountAuthFragment;
import uk.co.beldanor.lib.activities.accounts.fragments.BusinessAccountFurtherDetailsFragment;
import uk.co.beldanor.lib.activities.dialogs.OutOfAreaDialog;
import uk.co.beldanor.lib.activities.onboarding.CardActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.activities.promos.PromotionRepository;
import uk.co.beldanor.lib.activities.promos.PromotionRepositoryImpl;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.activities.tasks.zoneinfo.OnZoneInfoTaskListener;
import uk.co.beldanor.lib.activities.tasks.zoneinfo.ZoneInfoLoadTask;
import uk.co.beldanor.lib.activities.vehicleselector.VehicleSelectorActivity;
import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesRequest;
import uk.co.beldanor.lib.adapters.DayArrayAdapter;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.db.account_models.Account;
import uk.co.beldanor.lib.db.account_models.AccountUser;
import uk.co.beldanor.lib.db.account_models.AccountUserResponse;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.accounts.BusinessAccountsRepository;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.CallHelper;
import uk.co.beldanor.lib.utils.DevUtils;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.utils.ZoneInfo;
import uk.co.beldanor.lib.view.AccountPickerDialog;
import uk.co.beldanor.lib.view.ChoosePassengerDialogFragment;
import uk.co.beldanor.lib.view.ChooseVehicleDialogFragment;
import uk.co.beldanor.lib.view.SearchEditText;
import uk.co.beldanor.lib.view.dateslider.SliderContainer;

//  This has also the location information, the job is to capture details and pass to Server
// Which could get Destination location
public class BookingActivity extends AmberActivity implements SliderContainer.OnTimeChangeListener,
                                                              ChoosePassengerDialogFragment.Callback,
                                                              ChooseVehicleDialogFragment.Callback,
                                                              OnZoneInfoTaskListener,
                                                              BusinessAccountFurtherDetailsFragment.OnFragmentInteractionListener,
                                                              BusinessAccountAuthFragment.OnFragmentInteractionListener {
    /**
     * Request code for the vehicle selector screen; onActivityResult matches it to read back the
     * chosen vehicle type and passenger number.
     */
    private static final int VEHICLE_SELECTOR_REQUEST_CODE = 100;

    /**
     * Moment the screen was built; initUi takes it again, and nothing refreshes it after that.
     * Every "is this time still in the future" check and the minimum wait in getBookingTime
     * measure from this moment, not from the live clock.
     */
    private Calendar mNow = Calendar.getInstance();
    /**
     * hour is 0-23, but minute holds the minute wheel index, not minutes: the real minute is
     * minute * 5, so index 3 means :15 and index 11 means :55.
     */
    private int hour, minute;
    /**
     * Static countdown shown on the timer while zone info loads. mTimerAnimator shows it and then
     * decrements it, and puts it back to 99 once it reaches 0, so the display runs 99 down to 1
     * and repeats.
     */
    private static int sMinCounter = 99;
    /**
     * Main-thread handler on which mTimerAnimator reposts itself every 10 ms until
     * stopTimerAnimation removes it.
     */
    private Handler mHandler = new Handler();
    /**
     * True while the driver note editor covers the booking form; the back key and the home arrow
     * close the note instead of leaving while it is set.
     */
    private boolean showNote = false;

    /**
     * Chosen in onCreate: the v1 pair when the pickup has coordinates, the plain pair otherwise.
     * BookingTask posts to URL_BOOK, and when that reply fails with the description text "null" it
     * posts the same parameters again to URL_RETRIEVE.
     */
    private String URL_BOOK;
    private String URL_RETRIEVE;

    /**
     * Pixel values computed in initUi from 6 dp, 13 dp and -14 dp. changeNumPassengers uses them
     * to place the passenger count badge, using the 6 dp left margin for two-digit counts so the
     * wider number still fits.
     */
    private static int pixels_1;
    private static int pixels_4;
    private static int pixels_m7;

    /**
     * Each adapter's current value marks the highlighted item. When a listener refuses a choice,
     * it puts the adapter back to the stored hour or minute index.
     */
    private NumericWheelAdapter hourAdapter;
    private NumericWheelAdapter minAdapter;
    private TextView counter;

    /**
     * Day wheel adapter built from mCalendar; item 0 is today and item 1 is tomorrow, matching the
     * day offset that updateDays adds to mNow.
     */
    private DayArrayAdapter daysAdapter;

    private RelativeLayout btnNote;
    private RelativeLayout btnPassengers;
    /**
     * Filled from DevUtils in onCreate. initUi compares them with "normal" and "MDPI" and shows
     * only three wheel items on such screens.
     */
    private String screen_size;
    private String screen_resolution;
    /**
     * Set when the user accepts the more-than-four-passengers warning, so the payByCard call that
     * follows skips the warning. payByCard clears it again once it goes on to the booking checks.
     */
    private boolean popupShown;

    /**
     * Business accounts loaded from Realm in onCreate. A non-empty list shows the account button
     * and also counts as a payment method in onBook's "no payment method" check.
     */
    private List<Account> accounts;
    /**
     * True when the pickup has both a non-zero latitude and a non-zero longitude. It selects the
     * endpoints, the zone info parameters and the rule used by isLocationUnidentified.
     */
    private boolean bookByLocation;


    /**
     * Starts this screen with the pickup under the location_item extra, which onCreate reads back,
     * and plays the slide-in-from-right transition.
     */
    static public void show(Activity pActivity, LocationDetails pData) {
        Intent intent = new Intent(pActivity, BookingActivity.class);
        intent.putExtra("location_item", pData);

        pActivity.startActivity(intent);
        pActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Repository for the business accounts
     */
    public BusinessAccountsRepository businessAccountsRepository;

    /**
     * Keys shared by the quote reply and the booking parameters. PRICE_AFTER_DISCOUNT is read from
     * the first entry of a quote's prices array. TIP and the two TOTAL_TO_PAY keys go into cash
     * and card bookings when a default tip applies; the totals alone also go into account bookings
     * and into prepaid card bookings.
     */
    protected static final String MINIMUM_PRICE = "minimumPrice";
    protected static final String MAXIMUM_PRICE = "maximumPrice";
    protected static final String PRICE_AFTER_DISCOUNT = "priceAfterDiscount";
    /**
     * Only setupAccountPaymentParams uses these three keys; PAYMENT_TYPE is always sent as an
     * empty string.
     */
    private static final String ACCOUNT_ID = "account_id";
    private static final String PAYMENT_TYPE = "payment_type";
    private static final String ACCOUNT_FIELDS = "account_fields";
    protected static final String TIP = "tip_estimate";
    private static final String TOTAL_TO_PAY_PRE_DISCOUNT = "total_to_pay_pre_discount";
    private static final String TOTAL_TO_PAY_POST_DISCOUNT = "total_to_pay_post_discount";
    /**
     * Track the account that was most recently selected to pay for current booking
     */
    private Account mPaymentAccount;

    /**
     * The "Pay By Account" button
     */
    private Button mPayByAccountButton;
    /**
     * The window's content frame. UiUtils reads and writes the address, house number and note
     * fields through it, and a tap anywhere on it ends house number entry through
     * animateFareEstimate.
     */
    private FrameLayout mRootView;
    /**
     * Holds the FareTask most recently started by newFareEstimate.
     */
    private AsyncTask<HashMap<String, String>, Void, String> mTask;
    /**
     * Pickup read from the intent and changed in place as the user works: house, note, lastUsed,
     * cardId, passenger count and vehicle type. preparePostParams turns it into the booking
     * request, and onBookingSuccess stores it.
     */
    private LocationDetails mLocationDetails;
    /**
     * Fare, tip and total views. showDefaultTipsFields shows or hides the tip and total rows and
     * their labels as one group.
     */
    private TextView mFareEstimateTextView;
    private TextView mFareTipTextView;
    private TextView mTotalFareAmountTextView;
    private TextView fareTipLabelTextView;
    private TextView fareTotalLabelTextView;

    private static final String TAG = "BookingActivity";

    /**
     * enablePaymentButtons disables these together with the account button while a booking request
     * is running, and enables them again when it ends.
     */
    private Button mPayByCashButton;
    private RelativeLayout mPayByCardLayout;
    /**
     * Arrow pointing at the house number field. It flashes while input is needed, flashes again
     * when validation fails or the field is cleared, and hides once text is entered.
     */
    private ImageView imgArrow;
    /**
     * Progress wheel that counts down while zone info loads, and afterwards shows minutes of
     * waiting taken from the zone info.
     */
    private ProgressWheel mTimer;
    private RelativeLayout lyTimer;
    /**
     * Button that leads to the destination screen. It starts hidden, appears once the house number
     * is settled if fare estimates are enabled, and is hidden again when a quote arrives.
     */
    private RelativeLayout btnFareEstimate;
    /**
     * The running booking request; onDestroy cancels it so its callbacks do not touch a destroyed
     * screen.
     */
    private AsyncTask<HashMap<String, String>, String, JSONObject> mBookingTask;
    /**
     * House number input. It is shown only when isLocationUnidentified says the pickup needs one.
     */
    private SearchEditText searchText;
    /**
     * Set to this in initUi; listeners use it to build tinted drawables and load animations.
     */
    private Context ctx;
    /**
     * Progress dialog shared by FareTask and BookingTask. FareTask replaces the message set in
     * onCreate, so a booking started after any quote shows the processing text instead.
     */
    private ProgressDialog pd;
    private ActionBar actionBar;
    /**
     * Filled by the subscription in getPromoCodes. setupPromoSpinner reads it in initUi, and
     * spinner position p maps to index p - 1.
     */
    private List<Promotion> mPromotionCodes;
    private Realm mRealm;
    /**
     * Promotion chosen in the spinner, or null for none. Its code goes with quotes and card
     * bookings; cash and account payments must first drop it through showPromoPayAlert.
     */
    private Promotion mActivePromotion;

    /**
     * Request code checked in onActivityResult; a RESULT_OK reply under it places a call to
     * support.
     */
    private static final int REQUEST_CALL = 10;
    /**
     * Destination from the intent or from the destination screen. While it is non-null, any change
     * of time, passenger count, vehicle or promotion requests a new quote.
     */
    private LocationDetails mLocationDetailsDest;

    /**
     * Selected collection time. updateDays replaces it with a fresh clone whenever a wheel
     * changes, and isTimeSelectable writes the candidate hour and minute into it while checking.
     */
    private Calendar mCalendar = Calendar.getInstance();
    /**
     * Result of ZoneInfoLoadTask; it is null until that task returns. While it is null, the
     * fully-booked, out-of-area and minimum-wait checks all pass without effect.
     */
    private ZoneInfo mZoneInfo;

    /**
     * The card confirmation panel and the normal payment row; onBook and doCancelPayment swap
     * between them with collapse and expand animations.
     */
    private RelativeLayout payByCard;
    private LinearLayout lyPayNormal;
    /**
     * Card picked by payByCard. onBookingSuccess stores it and takes the booking's payment type
     * and card id from it; doPayWithCash sets it back to null.
     */
    private Card card;
    /**
     * Index into cards of the card being offered. onBook resets it to 0 and refills cards and
     * cardsTotal; switchCards cycles it.
     */
    private int cardSelected = 0;
    private int cardsTotal;
    private List<Card> cards = new ArrayList<>();
    /**
     * Animations loaded once in onCreate. switchCards replays expand_zero on the card row, and
     * onBook and doCancelPayment fade the overlay behind the card panel in and out with alpha and
     * alpha_reverse.
     */
    private Animation expand_zero;
    private Animation expand_zero_1;
    private Animation expand_zero_2;
    private Animation expand_zero_3;
    private Animation expand_zero_4;
    private Animation expand_zero_5;
    private Animation alpha_reverse;
    private Animation alpha;
    private AsyncTask<HashMap<String, String>, String, JSONObject> mZoneInfoTask;
    /**
     * Used as the request code when opening the destination screen. onActivityResult compares it
     * with the result code, so the destination screen has to finish with 999 for its destination
     * and prices to be read.
     */
    private int RESULT_FARE = 999;
    /**
     * Formatted fare text. It stays empty until a quote is shown, and while it is empty a tap on
     * the address reopens house number entry and animateFareEstimate can close it.
     */
    private String fareEstimate = "";
    /**
     * Default tip worked out by setDefaultTipAmount as a percentage of the fare. Bookings include
     * it only when it is a number and greater than 0.
     */
    private Double tip = 0.0;
    /**
     * Set at the end of onDestroy. Below API 17, where Activity.isDestroyed is not available,
     * enablePaymentButtons checks this flag instead.
     */
    private boolean isDestroyed = false;
    /**
     * Prices from the last quote or from intent extras. They are sent as the two TOTAL_TO_PAY
     * values, and the pre-discount price becomes the fare text when a promotion is dropped.
     */
    private double mPriceAfterDiscount;
    private double mPriceBeforeDiscount;
    private Double dFareEstimate;


    /**
     * The order of steps matters: the window feature is requested before super.onCreate; Realm is
     * opened before the promotion and account reads that use it; the layout is set before any
     * findViewById; and the pickup extra is read before anything touches mLocationDetails. initUi
     * runs last because it needs the views, adapters and flags set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Start loading title progress

        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        // Opened here and closed in onDestroy. Both the promotion and the business account
        // repositories share this instance.
        mRealm = Realm.getDefaultInstance();
        // Stores the promotion list through a subscription. setupPromoSpinner, at the end of
        // initUi, is the first code that reads it.
        getPromoCodes();

        // Six separate copies of the same grow animation, so several views can run it at once
        // without sharing timing.
        expand_zero = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
        expand_zero_1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
        expand_zero_2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
        expand_zero_3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
        expand_zero_4 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
        expand_zero_5 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
        alpha = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha);
        alpha_reverse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_reverse);

        // The overlay stays visible while the reverse fade plays and is removed only when it ends;
        // doCancelPayment starts this fade.
        alpha_reverse.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // anything you want
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // anything you want
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.transparentOverlay).setVisibility(View.GONE);
            }
        });


        // Every findViewById below depends on this layout being set.
        setContentView(R.layout.actv_booking);
        // Also creates businessAccountsRepository, which validateAccount and the authentication
        // callbacks use later.
        accounts = getBusinessAccounts();

        setSupportProgressBarIndeterminateVisibility(false);

        // The toolbar becomes the support action bar with a custom title view; setNoteVisibility
        // swaps that custom view while the note editor is open.
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.lt_custom_abs_normal);

        ((TextView) findViewById(R.id.ab_title)).setText(R.string.lb_collection_time);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The back arrow is tinted with the navigation bar text colour before it is installed as
        // the up indicator.
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        upArrow.setColorFilter(getResources().getColor(R.color.navbar_text), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        Intent intent = getIntent();
        // show() puts the pickup under this key; everything below reads mLocationDetails directly.
        mLocationDetails = (LocationDetails) intent.getParcelableExtra("location_item");


        note = (EditText) findViewById(R.id.etxt_notes);
        counter = (TextView) findViewById(R.id.txt_counter);

        btnFareEstimate = (RelativeLayout) findViewById(R.id.fareEstimateButton);
        btnFareEstimate.setVisibility(View.GONE);
        mFareTipTextView = (TextView) findViewById(R.id.txt_tip_amount);
        mTotalFareAmountTextView = (TextView) findViewById(R.id.txt_total_amount);
        fareTipLabelTextView = (TextView) findViewById(R.id.txt_tip_est);
        fareTotalLabelTextView = (TextView) findViewById(R.id.txt_total_est);

        // Keeps the remaining-characters counter next to the note up to date.
        note.addTextChangedListener(mTextEditorWatcher);

        // Both coordinates must be non-zero. A pickup with latitude 0 and any longitude falls to
        // the id-based endpoints.
        if (mLocationDetails.latitude != 0 && mLocationDetails.longitude != 0) {
            // we have the lat long set, use it
            bookByLocation = true;
            URL_BOOK = "private/mobileapp/bookv1";
            URL_RETRIEVE = "private/mobileapp/retrievebookingv1";
        }
        else {
            bookByLocation = false;
            URL_BOOK = "private/mobileapp/book";
            URL_RETRIEVE = "private/mobileapp/retrievebooking";
        }

        // Read once here for the visible-item rule in initUi.
        screen_size = DevUtils.getSizeName(this);
        screen_resolution = DevUtils.getDeviceResolution(this);

        // Created once and reused by every quote and booking request.
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.lb_booking_progress));
        // Default number of passengers
        mLocationDetails.numberOfPassengers = 4;

        // Boolean.valueOf is true only for the text "true", ignoring case, so any other value in
        // these resources turns the option off. With vehicle types on, the passengers button
        // becomes a vehicle type button and starts at "Any Vehicle"; otherwise a vehicle selector
        // may replace the passengers button.
        if (Boolean.valueOf(getString(R.string.show_vehicle_type))) {
            mLocationDetails.vehicleTypeName = "Any Vehicle";
            TextView vehicleTypeButton = (TextView) findViewById(R.id.passengersTextButton);
            vehicleTypeButton.setText(getString(R.string.bt_select_vehicle_type));
        } else if (Boolean.valueOf(getString(R.string.show_vehicle_selector))) {
            findViewById(R.id.flVehicleSelectorButtonWrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.rlPassengersButtonWrapper).setVisibility(View.GONE);
        }

        // The content frame is used as the root for UiUtils lookups and as a tap target.
        mRootView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);

        // Taps on the background, the address, the postcode and the house area all go to
        // animateFareEstimate, which does something only while no fare is shown and the house
        // field is visible.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateFareEstimate(v);
            }
        });

        findViewById(R.id.txt_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateFareEstimate(v);
            }
        });

        findViewById(R.id.txt_post_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateFareEstimate(v);
            }
        });

        findViewById(R.id.houseLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateFareEstimate(v);
            }
        });



        // Timer and payment panel views, needed by the zone info callbacks and the payment
        // animations.
        mTimer = (ProgressWheel) findViewById(R.id.timer_wait_car);
        lyTimer = (RelativeLayout) findViewById(R.id.ly_timer);
        payByCard = (RelativeLayout) findViewById(R.id.lyPayByCard);
        lyPayNormal = (LinearLayout) findViewById(R.id.lyPayNormal);

        // Fare text view, filled in by setFareEstimate.
        mFareEstimateTextView = (TextView) findViewById(R.id.txt_fare);

        // Load Zone Info when preparing to Book
        mZoneInfoTask = new ZoneInfoLoadTask(this, this);
        // Zone info drives the wait bar and the fully-booked and out-of-area checks. Its
        // parameters follow the same coordinate or id choice as the endpoints above.
        if(bookByLocation) {
            mZoneInfoTask.execute(mLocationDetails.prepareZoneInfoParamsLocation());
        } else {
            mZoneInfoTask.execute(mLocationDetails.prepareZoneInfoParams());
        }

        // Kept as fields for changeNumPassengers and for the note button styling.
        btnPassengers = (RelativeLayout) findViewById(R.id.btn_passengers);
        btnNote = (RelativeLayout) findViewById(R.id.btn_note);
        popupShown = false;

        // Runs after the zone task has started, so the wheels are built while zone info loads.
        initUi();
    }

    /**
     * Puts a placeholder at position 0 and then one entry per stored promotion, so position p maps
     * to mPromotionCodes.get(p - 1). The whole section is hidden, and the time slider given its
     * space, when there are no promotions or the promotion flag is off.
     */
    private void setupPromoSpinner() {
        final Spinner spinner = (Spinner) findViewById(R.id.promo_spinner);
        List<String> strings = new ArrayList<>();
        strings.add(getString(R.string.no_promos_selected));

        // The placeholder is added before this check, so the list always has at least one row even
        // when the section is hidden.
        if(mPromotionCodes.isEmpty() || !Boolean.valueOf(AmberApp.getInstance().getString(R.string.app_promos_is_enabled))) {
            hidePromoSection();
        } else {
            for(Promotion promotion : mPromotionCodes) {
                strings.add(promotion.getDescription());
            }
            // The adapter keeps the placeholder grey. In the open list it reads "remove promotion"
            // while one is active and "cancel" otherwise. Every row is centred in both the closed
            // and the open view.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, strings) {
                @Override
                public boolean isEnabled(int position) {
                    // Every row is enabled, the placeholder too, so picking position 0 is how a
                    // promotion is removed.
                    return true;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    TextView tv = (TextView) view;
                    if(position == 0) {
                        tv.setTextColor(Color.GRAY);
                        if(mActivePromotion != null) {
                            tv.setText(R.string.remove_promo);
                        } else {
                            tv.setText(R.string.cancel);
                        }
                    } else {
                        tv.setTextColor(Color.BLACK);
                    }
                    setCentered(view);
                    return view;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The closed spinner goes through the same centring as the open list rows.
                    return setCentered(super.getView(position, convertView, parent));
                }

                // Both views use the platform row layout, whose text view has the id text1.
                private View setCentered(View view) {
                    TextView textView = (TextView) view.findViewById(android.R.id.text1);
                    textView.setGravity(Gravity.CENTER);
                    return view;
                }
            };
            // The open list uses the same platform row as the adapter.
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The selected view is the platform row text; wrap-content sizing lets the
                    // icon sit right next to the text.
                    TextView tv = (TextView) view;
                    tv.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Every selection, including the placeholder, requests a new fare when a
                    // destination is set, so the price shown reflects the promotion.
                    if(i == 0) {
                        mActivePromotion = null;
                        tv.setTextColor(Color.GRAY);
                        setTintedCompoundDrawable(tv, R.drawable.ic_add, R.color.text_gray);
                    } else {
                        tv.setTextColor(Color.BLACK);
                        // -1 because of initial option
                        mActivePromotion = mPromotionCodes.get(i - 1);
                        // The gift icon is scaled to half the row height: a 60 px tall row gets a
                        // 30 x 30 px icon.
                        setResizedTintedCompoundDrawable(tv, R.drawable.ic_gift, R.color.accent);
                    }
                    if (mLocationDetailsDest != null) {
                        newFareEstimate();
                    }
                }

                // Wraps the drawable so the tint applies to this copy, then places it on the left
                // at its own size.
                private void setTintedCompoundDrawable(TextView tv, @DrawableRes int res, @ColorRes int tintColor) {
                    Drawable wrapDrawable = DrawableCompat.wrap(getResources().getDrawable(res));
                    DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getApplicationContext(), tintColor));

                    tv.setCompoundDrawablesWithIntrinsicBounds(wrapDrawable, null, null, null);
                }

                // Same as the plain version but uses the scaled gift bitmap and a 20 px gap
                // between icon and text.
                private void setResizedTintedCompoundDrawable(TextView tv, @DrawableRes int res, @ColorRes int tintColor) {

                    Drawable resize = resize(tv.getHeight()/2, tv.getHeight()/2);
                    Drawable wrapDrawable = DrawableCompat.wrap(resize);
                    DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getApplicationContext(), tintColor));
                    tv.setCompoundDrawablePadding(20);
                    tv.setCompoundDrawablesWithIntrinsicBounds(wrapDrawable, null, null, null);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // Starts on the placeholder, so no promotion applies until the user picks one.
            spinner.setSelection(0);
        }
    }

    /**
     * Always decodes the gift icon, whatever the arguments, and scales it to the given pixel size
     * without filtering.
     */
    private Drawable resize(int width, int height) {
        Bitmap imageBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_gift);
        Bitmap bitmapResized = Bitmap.createScaledBitmap(imageBitmap, width, height, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    /**
     * Besides hiding the promotion container, sets the time slider's layout weight to 8 so it
     * takes the freed space.
     */
    private void hidePromoSection() {
        findViewById(R.id.promo_code_container).setVisibility(View.GONE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(R.id.ac_slider).getLayoutParams();
        params.weight = 8f;
    }

    /**
     * The repository reads promotions stored in this screen's Realm instance; the callback only
     * stores the list.
     */
    private void getPromoCodes() {
        PromotionRepository promotionRepository = new PromotionRepositoryImpl(mRealm);
        promotionRepository.findAllPromotions()
                .subscribe(new Action1<List<Promotion>>() {
                    @Override
                    public void call(List<Promotion> promotions) {
                        mPromotionCodes = promotions;
                    }
                });
    }

    /**
     * Creates the repository and keeps it in the public field, so the validation calls later use
     * the same Realm instance.
     */
    private List<Account> getBusinessAccounts() {
        businessAccountsRepository = new BusinessAccountsRepository(mRealm);
        return businessAccountsRepository.findAccounts();
    }

    /**
     * Cancels both tasks first so their callbacks do not touch a torn-down screen, then hides the
     * keyboard and stops the timer. Realm is closed only after super.onDestroy, and isDestroyed is
     * set last.
     */
    @Override
    protected void onDestroy() {

        if (mBookingTask != null) {
            mBookingTask.cancel(true);
        }

        if(mZoneInfoTask != null) {
            mZoneInfoTask.cancel(true);
        }

        /**
         * Hide Software keyboard
         */
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the house number field's window token.
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

        // Removes the 10 ms timer callback; without this the handler would keep reposting
        // mTimerAnimator after the screen is gone.
        stopTimerAnimation(false);

        super.onDestroy();
        // Both repositories use this instance, so no Realm call can follow this line.
        mRealm.close();
        isDestroyed = true;

    }

    /**
     * Back closes the note editor first; only a second press leaves, with the reverse slide
     * transition.
     */
    @Override
    public void onBackPressed() {
        if (showNote) {
            setNoteVisibility(false);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Binds the payment views and builds the day, hour and minute wheels starting at the next
     * five-minute slot, then adds their listeners. It then decides whether a house number must be
     * typed and applies a destination and prices passed in the intent. Last it shows the account
     * button, sets up the promotion spinner and hides cash when cash is disabled.
     */
    private void initUi() {
        ctx = this;
        mPayByCashButton = (Button) findViewById(R.id.btn_pay_cash);
        mPayByCardLayout = (RelativeLayout) findViewById(R.id.lyCard);
        mPayByAccountButton = (Button) findViewById(R.id.btn_pay_account);
        // These locals look up the same ids as the fields set in onCreate and get the same tinted
        // background.
        RelativeLayout btnNote = (RelativeLayout) findViewById(R.id.btn_note);
        RelativeLayout btnPassengers = (RelativeLayout) findViewById(R.id.btn_passengers);

        // A single tinted drawable is shared as the background of both buttons.
        Drawable drawable = UiUtils.getTintedDrawable(BookingActivity.this , getResources(), R.drawable.btn_booking_other_normal, R.color.button_passengers_background);
        btnNote.setBackground(drawable);
        btnPassengers.setBackground(drawable);
        /**
         * Day Initialisation ...
         */
        int days = 0;
        // Both calendars start at the same current time; the wheels are measured from mNow from
        // here on.
        mCalendar = Calendar.getInstance();
        mNow = Calendar.getInstance();
        hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = mCalendar.get(Calendar.MINUTE);
        imgArrow = (ImageView) findViewById(R.id.img_arrow);
        searchText = (SearchEditText) findViewById(R.id.etxt_house_no);

        // The first offered slot is the next whole five minutes, strictly after now. At 14:37, 37
        // / 5 = 7 and 7 + 1 = 8, giving index 8 (:40); at 14:35 the result is also :40, so an
        // exact slot is skipped.
        int nextSlot = currentMinute / 5 + 1;


        // Index 12 would be :60, so the time rolls into the next hour: at 14:57 it becomes 15:00.
        // At 23:57 the hour becomes 24, which wraps to 0 with the day wheel set to tomorrow.
        if (nextSlot == 12) {
            minute = 0;
            ++hour;
            if (hour > 23) {
                hour = 0;
                days = 1;
            }
        } else {
            minute = nextSlot;
        }

        // Badge margins are converted from dp once here and reused by changeNumPassengers.
        pixels_4 = UiUtils.dipToPixels(13, this);
        pixels_m7 = UiUtils.dipToPixels(-14, this);
        pixels_1 = UiUtils.dipToPixels(6, this);

        final WheelView hours = (WheelView) findViewById(R.id.hour);
        final WheelView mins = (WheelView) findViewById(R.id.mins);
        final WheelView day = (WheelView) findViewById(R.id.day);

        // Small normal-size, medium-density screens show three rows per wheel.
        if ((screen_size.equals("normal") &&  screen_resolution.equals("MDPI"))) {
            hours.setVisibleItems(3);
            mins.setVisibleItems(3);
            day.setVisibleItems(3);
        }

        // Hours 0-23 shown with two digits, starting on the computed hour.
        hourAdapter = new NumericWheelAdapter(this, 0, 23, "%02d");
        hourAdapter.setItemResource(R.layout.wheel_text_item);
        hourAdapter.setCurrentValue(hour);
        hourAdapter.setItemTextResource(R.id.text);

        hours.setViewAdapter(hourAdapter);
        hours.setCyclic(true);

        // Items are 5 minutes apart, so index i shows i * 5 (twelve items, 00 to 55). This matches
        // the minute * 5 used by the checks.
        minAdapter = new NumericWheelAdapter(this, 0, 59, "%02d", 5);
        minAdapter.setItemResource(R.layout.wheel_text_item);
        minAdapter.setItemTextResource(R.id.text);
        minAdapter.setCurrentValue(minute);

        mins.setViewAdapter(minAdapter);
        mins.setCyclic(true);

        // Positions are set before any listener is added, so these first moves do not run the
        // selectability checks.
        hours.setCurrentItem(this.hour);
        mins.setCurrentItem(this.minute);

        // Day wheel starts on today, or on tomorrow when the first slot rolled past midnight.
        daysAdapter = new DayArrayAdapter(this, mCalendar);
        day.setViewAdapter(daysAdapter);
        daysAdapter.setCurrentValue(days);
        day.setCurrentItem(days, false);

        // When the chosen day at the stored hour and minute is not after mNow, the whole selection
        // is reset to the first slot after mNow, the same way initUi computes it. The day wheel is
        // then moved to that slot's day.
        day.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int days = 0;
                // A later day passes for any hour; going back to today is refused only if the
                // stored time has already passed.
                if (isDateSelectable(newValue)) {
                    daysAdapter.setCurrentValue(newValue);
                } else {
                    // Recomputed from mNow, not the live clock. With mNow 14:37 this gives 14:40
                    // on today again.
                    hour = mNow.get(Calendar.HOUR_OF_DAY);
                    minute = mNow.get(Calendar.MINUTE);
                    int nextSlot = minute / 5 + 1;
                    if (nextSlot == 12) {
                        minute = 0;
                        ++hour;
                        if (hour > 23) {
                            hour = 0;
                            days = 1;
                        }
                    } else {
                        minute = nextSlot;
                    }
                    hours.setCurrentItem(hour);
                    hourAdapter.setCurrentValue(hour);

                    mins.setCurrentItem(minute);
                    minAdapter.setCurrentValue(minute);

                    daysAdapter.setCurrentValue(days);
                    wheel.setCurrentItem(days, false);

                    mins.invalidateWheel(true);
                    hours.invalidateWheel(true);
                }
                wheel.invalidateWheel(true);
                // Rebuilds mCalendar from the three wheel positions after every change, accepted
                // or not.
                updateDays(day, hours, mins);
            }
        });
        // Adds the scroll-finished listener that requests a new quote once the wheel stops.
        onDateScrollFinished(day);

        // Accepts the new hour only if it, together with the current minute slot, is after mNow on
        // mCalendar's date. Otherwise the wheel goes back to the stored hour. With mNow 14:37 and
        // slot :40 on today, hour 13 checks 13:41 and is refused; on tomorrow any hour passes.
        hours.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (isTimeSelectable(newValue, minute * 5)) {
                    hourAdapter.setCurrentValue(newValue);
                    hour = newValue;
                }else{
                    hourAdapter.setCurrentValue(hour);
                    wheel.setCurrentItem(hour,false);
                }
                wheel.invalidateWheel(true);
                updateDays(day, hours, mins);
            }
        });
        onDateScrollFinished(hours);

        mins.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The wheel gives an index; times 5 gives the real minute tested, so index 9 tests
                // :45 (as :46).
                int minutesReal = newValue * 5;
                // Tested against the stored hour, not the hour wheel's live position. A refused
                // minute puts the wheel back on the stored index.
                if (isTimeSelectable(hour, minutesReal)) {
                    minAdapter.setCurrentValue(newValue);
                    minute = newValue;
                }
                else{
                    minAdapter.setCurrentValue(minute);
                    wheel.setCurrentItem(minute,false);
                }
                wheel.invalidateWheel(true);
                updateDays(day, hours, mins);
            }
        });
        onDateScrollFinished(mins);
        // Shows the pickup address and postcode before the house number decision below.
        updateTitleAndSubTitle();
        /**
         * Check for house number ...
         */
        if (isLocationUnidentified()) {
            // Simulate a tap so the house number field gets the focus
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delay lets the field lay out before the down and up events at its
                    // top-left corner arrive.
                    searchText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    searchText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, 300);
            // The field is shown at once; the simulated tap follows 300 ms later.
            searchText.setVisibility(View.VISIBLE);
            // Enter with some text ends entry through animateFareEstimate; returning false lets
            // the field handle the key as well.
            searchText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER && !TextUtils.isEmpty(searchText.getText().toString())) {
                        animateFareEstimate(v);
                    }
                    return false;
                }
            });


            // Replaces the address listener set in onCreate. While no fare is shown, tapping the
            // address clears the stored house number and reopens the field with a clear cross and
            // the cursor at the end.
            findViewById(R.id.txt_address).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Once a quote is shown, the house number can no longer be reopened from the
                    // address.
                    if (fareEstimate.isEmpty()) {
                        mLocationDetails.house = "";
                        searchText.setVisibility(View.VISIBLE);

                        Drawable cross = UiUtils.getTintedDrawable(ctx, getResources(), R.drawable.ic_cross, R.color.orange);
                        searchText.setCompoundDrawablesWithIntrinsicBounds(null, null, cross, null);
                        // Padding is in raw pixels: 50 on the left and 20 on the right, leaving
                        // room for the cross.
                        searchText.setPadding(50, 0, 20, 0);
                        updateTitleAndSubTitle();
                        // A shorter 150 ms delay here, then the cursor is moved to the end of the
                        // text.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                searchText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                                searchText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                                searchText.setSelection(searchText.getText().length());

                            }
                        }, 150);

                    }
                }
            });

            // The flashing arrow draws attention to the empty field until afterTextChanged hides
            // it.
            imgArrow.setVisibility(View.VISIBLE);
            final Animation animation = AnimationUtils.loadAnimation(this, R.anim.flashing);
            imgArrow.startAnimation(animation);
            // Adds the house number watcher and the clear-cross handler.
            initInputField();

        } else {
            // No house number needed: the field and arrow are hidden, and the fare button appears
            // at once when fare estimates are enabled.
            imgArrow.setVisibility(View.GONE);
            searchText.setVisibility(View.GONE);
            if ( Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate))) {
                btnFareEstimate.setVisibility(View.VISIBLE);
            }
        }

        // A destination may come with the intent together with prices, so the quote is shown
        // without a request.
        mLocationDetailsDest = (LocationDetails) getIntent().getParcelableExtra("destination");

        if (mLocationDetailsDest != null) {
            // The minimum price is also kept as the pre-discount price; the after-discount price
            // defaults to 0.0 when the extra is absent.
            setFareEstimate(getIntent().getDoubleExtra("extraMinPrice", 0.0), getIntent().getDoubleExtra("extraMaxPrice", 0.0), false);
            mPriceAfterDiscount = getIntent().getDoubleExtra("extraPriceAfterDiscount", 0.0);
            mPriceBeforeDiscount = getIntent().getDoubleExtra("extraMinPrice", 0.0);
        }

        // A null or empty list leaves the account button and its separator hidden, so
        // chooseAccount only runs with at least one account.
        if ( accounts != null && !accounts.isEmpty() ) {
            mPayByAccountButton.setVisibility(View.VISIBLE);
            findViewById(R.id.separator3).setVisibility(View.VISIBLE);
        }
        // Runs after the destination is read, so promotion selections can request quotes from the
        // start.
        setupPromoSpinner();

        // With cash payments disabled, the cash button and the separator before it are removed.
        if ( !Boolean.valueOf(getString(R.string.cash_payments_enabled)) ) {
            View separator = findViewById(R.id.separator1);
            separator.setVisibility(View.GONE);
            mPayByCashButton.setVisibility(View.GONE);
        }
    }

    /**
     * Listener to detect, when scrolling wheel has finished - change fare estimate
     *
     * @param av the wheel to listen to
     */
    private void onDateScrollFinished(WheelView av) {

        // Quotes are requested only when a wheel stops, not on every step, and only when there is
        // a destination and either fare estimates or booking with destination is enabled.
        av.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate)) || Boolean.valueOf(AmberApp.getInstance().getString(R.string.book_with_destination))) {
                    if ( mLocationDetailsDest != null ) {
                        newFareEstimate();
                    }

                }
            }
        });
    }

    /**
     * Does something only while no fare is shown and the house field is visible. It then validates
     * and stores the house number, hides the field, refreshes the address and, with fare estimates
     * on, brings in the fare button with grow animations before hiding the keyboard. Any
     * exception, including a failed validation, is printed and leaves the field visible.
     */
    public void animateFareEstimate(View v) {
        try {
            if ( fareEstimate.isEmpty() && searchText.getVisibility() == View.VISIBLE ) {
                // getValidValue throws when the field is invalid, which jumps to the catch before
                // the field is hidden.
                mLocationDetails.house = UiUtils.getValidValue(mRootView, R.id.etxt_house_no, null, false);
                searchText.setVisibility(View.GONE);
                updateTitleAndSubTitle();

                if ( Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate)) ) {

                    // Fresh local animations each time; only expand_zero_5, on the fare text,
                    // starts 100 ms after the others.
                    Animation expand_zero = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);

                    Animation expand_zero_1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
                    Animation expand_zero_3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
                    Animation expand_zero_4 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
                    Animation expand_zero_5 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);

                    expand_zero.setDuration(200);
                    expand_zero_3.setDuration(200);
                    expand_zero_1.setDuration(200);
                    expand_zero_5.setDuration(200);
                    expand_zero_5.setStartOffset(100);
                    expand_zero_4.setDuration(200);

                    findViewById(R.id.txt_address).startAnimation(expand_zero_1);
                    findViewById(R.id.txt_post_code).startAnimation(expand_zero_3);
                    findViewById(R.id.currencySymbol).startAnimation(expand_zero_4);
                    findViewById(R.id.fareText).startAnimation(expand_zero_5);

                    btnFareEstimate.setVisibility(View.VISIBLE);
                    btnFareEstimate.startAnimation(expand_zero);
                }
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden with the token of whichever view triggered this.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * A day counts as selectable when that day, at the stored hour and with the slot's real minutes
     * (index times 5) plus 1, is after mNow. Day 0 is today, so day 1 or later passes for any hour.
     */
    public boolean isDateSelectable(int day) {
        Calendar now = (Calendar) mNow.clone();
        Calendar calendar = (Calendar) mNow.clone();

        calendar.add(Calendar.DATE, day);
        // The minute set is the slot's real minute plus 1, so the slot counts as future only if it
        // is at least a minute after mNow. Example: mNow 14:37, hour 14, index 8 gives 14:41
        // today, which passes; hour 13 gives 13:41, which fails.
        calendar.set(Calendar.MINUTE, minute * 5 + 1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        return calendar.after(now);
    }

    /**
     * Tests a candidate hour and real minute against mNow on the date held in mCalendar, again
     * adding one minute. It writes into mCalendar itself, not a copy; each wheel listener calls
     * updateDays right after, which rebuilds mCalendar from the wheels.
     */
    public boolean isTimeSelectable(int hour, int min) {
        Calendar now = (Calendar) mNow.clone();
        Calendar calendar = mCalendar;
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min + 1);
        return calendar.after(now);
    }

    // Update the mCalendar based on Date, Hour and Minute
    public void updateDays(WheelView day, WheelView hours, WheelView mins) {
        // Built from a clone of mNow, so seconds and milliseconds stay those of mNow. Day 1, hour
        // 9 and minute index 3 give tomorrow at 09:15.
        Calendar calendar = (Calendar) mNow.clone();
        final int d = day.getCurrentItem();
        calendar.add(Calendar.DATE, d);
        calendar.set(Calendar.MINUTE, mins.getCurrentItem() * 5);
        calendar.set(Calendar.HOUR_OF_DAY, hours.getCurrentItem());
        mCalendar = calendar;
    }

    /**
     * Only closes the editor and the keyboard; the text stays in the note field and is read by
     * UiUtils.getText when booking.
     */
    private void saveNote() {
        setNoteVisibility(false);
        EditText input = (EditText) findViewById(R.id.etxt_notes);
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * Tapping the right-hand cross empties the field, which makes mHouseNoListener remove the
     * cross and show the arrow; the arrow then flashes again.
     */
    private void initInputField() {
        searchText.addTextChangedListener(mHouseNoListener);
        searchText.setDrawableClickListener(new SearchEditText.DrawableClickListener() {
            @Override
            public void onClick(DrawablePosition target) {
                switch (target) {
                    case RIGHT:

                        searchText.setText("");
                        final Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.flashing);
                        imgArrow.startAnimation(animation);

                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Shows the destination rows and, with fare estimates on, the fare title and tinted info
     * button, titled as a fixed fare when prepay is enabled. setFareEstimate calls this for every
     * quote, so the fare button is hidden again each time.
     */
    private void initInputFieldDestination() {
        findViewById(R.id.txt_destination).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_post_code_dest).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_to).setVisibility(View.VISIBLE);

        if ( Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate)) ) {
            mFareEstimateTextView.setVisibility(View.VISIBLE);

            TextView fareTitleTextView = (TextView) findViewById(R.id.txt_fare_est);
            fareTitleTextView.setVisibility(View.VISIBLE);

            final ImageView fareInfo = (ImageView) findViewById(R.id.fareInfoButton);
            Drawable drawable = UiUtils.getTintedDrawable(BookingActivity.this , getResources(), R.drawable.ic_white_info, R.color.fare_info);

            fareInfo.setVisibility(View.VISIBLE);
            fareInfo.setImageDrawable(drawable);

            if ( Boolean.valueOf(getString(R.string.prepay_enabled)) ) {
                fareTitleTextView.setText(R.string.fixed_fare_title);
            }
        }
        btnFareEstimate.setVisibility(View.GONE);
        updateTitleAndSubTitleDest();
    }

    /**
     * Coordinate pickups need a house number only when the location marks it as required and none
     * is stored. Id-based pickups need one when the pickup id is negative and the house is empty,
     * or whenever teleAtlasId is anything other than -1.
     */
    private boolean isLocationUnidentified() {
        boolean result;
        if (bookByLocation) {
            result = mLocationDetails.houseRequired && TextUtils.isEmpty(mLocationDetails.house);
        }
        else {
            result = (mLocationDetails.bookPickupId < 0 && TextUtils.isEmpty(mLocationDetails.house)) || mLocationDetails.teleAtlasId != -1;
        }
        return result;
    }

    /**
     * The home arrow acts like back: it closes the note editor if open, otherwise hides the
     * keyboard and finishes with the reverse slide.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                if (showNote) {
                    setNoteVisibility(false);
                } else {
                /*
                 * Hide Software keyboard
                 */
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Checks run in order: a fully booked slot opens the nearest free time; with the out-of-area
     * check on, a wait time of 0 or less or zone "-1" shows the out-of-area dialog. Otherwise the
     * house number is validated, time and note are stored and cards reloaded. The screen then
     * either books without a card or switches to the card panel.
     */
    public void onBook(View view) {
        if (isFullyBooked()) {
            // Uses mCalendar, the chosen time, not the adjusted booking time.
            FullyBookedActivity.show(this, mZoneInfo.getNearestAvailableBookTime(mCalendar.getTimeInMillis()));
        }
        else if (Boolean.valueOf(getString(R.string.out_of_area_active)) && mZoneInfo != null && (mZoneInfo.getWaitTime() <= 0 || "-1".equalsIgnoreCase(mZoneInfo.getZone()))) {
            // Shown only when zone info has arrived; without it this check is skipped.
            OutOfAreaDialog mydialog = new OutOfAreaDialog(this);
            mydialog.show();
        } else {

            try {
                // A house number still being typed is validated here too, in case the user pressed
                // book without leaving the field.
                if (searchText.getVisibility() == View.VISIBLE) {
                    mLocationDetails.house = UiUtils.getValidValue(mRootView, R.id.etxt_house_no, null, false);
                    updateTitleAndSubTitle();

                    searchText.setVisibility(View.GONE);
                    setNoteVisibility(false);
                }


                // May move the time later to respect the zone's minimum wait; the result is stored
                // as the location's lastUsed time.
                Calendar bookingTime = getBookingTime();
                mLocationDetails.lastUsed = UiUtils.convertTimeToString(bookingTime);
                mLocationDetails.note = UiUtils.getText(mRootView, R.id.etxt_notes);

                // cards is refilled from the stored cards on every call, and the first one is
                // selected again. switchCards and payByCard only use indexes below cardsTotal.
                final Cursor CardsCursor = AmberDataHelper.getCardsLastUsed();
                // cardsTotal comes from the cursor count before the loop, so it matches the number
                // of cards added below.
                cardsTotal = CardsCursor.getCount();
                cards.clear();
                cardSelected = 0;
                while (CardsCursor.moveToNext()) {

                    // Each row gives only an _id; the full card is loaded by that id.
                    cards.add(AmberDataHelper.getCardFromDataBase(CardsCursor.getLong(CardsCursor.getColumnIndex("_id"))));
                }
                // Closed right after reading, before any early return below.
                CardsCursor.close();

                boolean hasNoStoredCards = cardsTotal == 0;
                boolean hasNoAvailableAccounts = accounts == null || accounts.isEmpty();

                /**
                 * Without cash payments, stored cards or business accounts the user is asked to add a card first.
                 */
                if ( !Boolean.valueOf(getString(R.string.cash_payments_enabled)) && hasNoStoredCards && hasNoAvailableAccounts ) {

                    AlertDialog.Builder noPaymentMethodAlert = new AlertDialog.Builder(BookingActivity.this);
                    noPaymentMethodAlert.setTitle(getString(R.string.alert_title_no_payment_method));
                    noPaymentMethodAlert.setMessage(getString(R.string.alert_message_no_payment_method));
                    noPaymentMethodAlert.setPositiveButton(getString(R.string.alert_add_button_no_payment_method), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The card screen opens on top with a flag saying it came from
                            // booking; this screen stays underneath.
                            Intent cardIntent = new Intent(BookingActivity.this, CardActivity.class);
                            cardIntent.putExtra("fromBooking", true);
                            startActivity(cardIntent);
                        }
                    });
                    noPaymentMethodAlert.setNeutralButton(android.R.string.cancel, null);
                    noPaymentMethodAlert.show();
                    // Nothing is posted; the user has to add a card or cancel.
                    return;
                }


                // Books straight away without a card only when there are no cards and accounts is
                // null. An empty but non-null account list still opens the panel, with the card
                // row hidden. Example: cash on, no cards, no accounts stored gives the panel with
                // only cash.
                if (cardsTotal <= 0 && accounts == null) {
                    HashMap<String, String> params = mLocationDetails.preparePostParams(null, mLocationDetailsDest);

                    // preparePostParams with no card builds a cardless request.
                    mBookingTask = new BookingTask().execute(params);
                    // Called after execute, which has already run onPreExecute.
                    enablePaymentButtons(false);
                } else {
                    if (cardsTotal > 0) {
                        // Shows the first card. With exactly one card there is nothing to cycle,
                        // so the change button is removed.
                        changeCard(cards.get(0));
                        if (cardsTotal == 1) {
                            findViewById(R.id.change).setVisibility(View.GONE);
                        }
                    } else {
                        // No cards: the panel opens with only cash or account options.
                        findViewById(R.id.cardRow).setVisibility(View.GONE);
                    }

                    // Chained animations: the normal row collapses; when it ends it is hidden, the
                    // card panel grows in and the overlay fades in. The card panel is marked
                    // visible only when its grow animation finishes.
                    final Animation expand = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand);
                    expand.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // anything you want
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // anything you want
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            payByCard.setVisibility(View.VISIBLE);
                        }
                    });

                    final Animation collapse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapse);
                    collapse.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // anything you want
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // anything you want
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            lyPayNormal.setVisibility(View.GONE);

                            payByCard.startAnimation(expand);

                            findViewById(R.id.transparentOverlay).setVisibility(View.VISIBLE);
                            findViewById(R.id.transparentOverlay).startAnimation(alpha);


                        }
                    });
                    // Starting the collapse begins the chain above.
                    lyPayNormal.startAnimation(collapse);
                }


            }
            catch (UiUtils.ValidationException ex) {
                // A rejected house number leaves the field visible with a red background and
                // flashes the arrow; nothing is posted.
                Timber.e(ex);
                setNoteVisibility(false);

                searchText.setBackgroundResource(R.drawable.bg_etxt_amber_red);

                final Animation animation = AnimationUtils.loadAnimation(this, R.anim.flashing);
                imgArrow.startAnimation(animation);
            }
        }
    }

    /**
     * Returns mCalendar itself unless immediate dispatch is configured off and zone info has a
     * wait of 0 or more. In that case a chosen time earlier than mNow plus the wait is replaced by
     * that later time. Example: mNow 14:37, wait 15 and chosen 14:40 send 14:52; chosen 15:00
     * stays 15:00.
     */
    public Calendar getBookingTime() {
        Calendar bookingTime = mCalendar;
        boolean dispatchAsap = Boolean.valueOf(AmberApp.getInstance().getString(R.string.dispatch_asap));

        if (!dispatchAsap && mZoneInfo != null && mZoneInfo.getWaitTime() >= 0) {
            Calendar waitTime = (Calendar) mNow.clone();
            waitTime.add(Calendar.MINUTE, mZoneInfo.getWaitTime());
            if (mCalendar.before(waitTime)) bookingTime = waitTime;
        }

        return bookingTime;
    }


    /**
     *
     * @param isPayingCash - With cash or through business account?
     */
    public void showPromoPayAlert(final boolean isPayingCash) {
        // Warns that the promotion will be dropped, worded for cash or for an account.
        AlertDialog.Builder builder = new AlertDialog.Builder(BookingActivity.this);

        String continueText;
        if ( isPayingCash ) {
            builder.setTitle(getString(R.string.cash_promo_warning_title));
            builder.setMessage(String.format(getString(R.string.cash_promo_warning), mActivePromotion.getDescription()));
            continueText = getString(R.string.promo_continue_with_cash);
        } else {
            builder.setTitle(getString(R.string.business_account_warning_title));
            builder.setMessage(String.format(getString(R.string.business_account_promo_warning), mActivePromotion.getDescription()));
            continueText = getString(R.string.promo_continue_with_account);
        }

        // Continuing drops the promotion and shows the pre-discount price as the fare text, then
        // re-enters the same payment method, which now passes the promotion check.
        builder.setPositiveButton(continueText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mActivePromotion = null;
                fareEstimate = UiUtils.formatAmount(mPriceBeforeDiscount);

                if ( isPayingCash ) {
                    doPayWithCash();
                } else {
                    payByAccount();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel runs the same panel swap as the card panel's cancel button.
                doCancelPayment();
            }
        });
        builder.create().show();
    }

    /**
     * Click handler for the cash button.
     */
    public void payByCash(View v) {
        doPayWithCash();
    }

    /**
     * The promotion check comes first, so cash never goes out with an active promotion. Then the
     * fully-booked check, then validation and the request.
     */
    private void doPayWithCash() {

        if (mActivePromotion != null) {
            showPromoPayAlert(true);

        } else if (isFullyBooked()) {
            FullyBookedActivity.show(this, mZoneInfo.getNearestAvailableBookTime(mCalendar.getTimeInMillis()));

        } else {

            try {
                if (searchText.getVisibility() == View.VISIBLE) {
                    mLocationDetails.house = UiUtils.getValidValue(mRootView, R.id.etxt_house_no, null, false);
                    updateTitleAndSubTitle();

                    searchText.setVisibility(View.GONE);
                    setNoteVisibility(false);

                }

                Calendar bookingTime = getBookingTime();

                mLocationDetails.lastUsed = UiUtils.convertTimeToString(bookingTime);
                mLocationDetails.note = UiUtils.getText(mRootView, R.id.etxt_notes);
                // Logged only after validation has passed.
                Analytics.logEvent("CHOSE_TO_PAY_CASH");
                // An earlier card attempt leaves its card behind; a cash booking carries none.
                card = null;
                mLocationDetails.cardId = null;

                // Cash uses the cardless request plus the destination.
                HashMap<String, String> cashParams = mLocationDetails.preparePostParams(null, mLocationDetailsDest);

                // The tip keys go in only when default tips are on and tip is a positive number; a
                // tip of 0 sends none of the three keys.
                if (DevUtils.isDefaultTipEnabled()) {
                    if(!tip.isNaN()) {
                        if(tip > 0) {
                            cashParams.put(TIP, String.valueOf(tip));
                            cashParams.put(TOTAL_TO_PAY_PRE_DISCOUNT, String.valueOf(mPriceBeforeDiscount));
                            cashParams.put(TOTAL_TO_PAY_POST_DISCOUNT, String.valueOf(mPriceAfterDiscount));
                        }
                    }
                }

                // The button lockout follows the start of the request; onPostExecute enables the
                // buttons again.
                mBookingTask = new BookingTask().execute(cashParams);
                enablePaymentButtons(false);

            } catch (UiUtils.ValidationException ex) {
                Timber.e(ex);
                setNoteVisibility(false);

                searchText.setBackgroundResource(R.drawable.bg_etxt_amber_red);

                final Animation animation = AnimationUtils.loadAnimation(this, R.anim.flashing);
                imgArrow.startAnimation(animation);
            }
        }
    }

    public void chooseAccount(View v) {
        // The account button is visible only when accounts is non-empty, so the single-account
        // branch always has an element at 0.
        boolean moreThanOneAccountExists = accounts.size() > 1;
        // If there are multiple accounts allow one to be selected
        if (moreThanOneAccountExists) {
            AccountPickerDialog
                    .setupAccountPickerDialog(BookingActivity.this, accounts, new AccountPickerDialog.Callback() {
                        @Override
                        public void onAccountSelected(Account account) {
                            try {
                                // Any exception while starting validation opens the booking error
                                // screen instead.
                                validateAccount(account);
                            } catch (Exception e) {
                                Timber.e(e);
                                ErrorActivity.show(BookingActivity.this, getString(R.string.smth_wrong_booking), true, false);
                            }
                        }
                    });
        }
        // If there is a single account then proceed directly to the next screen
        else {
            Account account  = accounts.get(0);
            try {
                validateAccount(account);
            } catch (Exception e) {
                Timber.e(e);
                ErrorActivity.show(BookingActivity.this, getString(R.string.smth_wrong_booking), true, false);
            }
        }
    }

    /**
     * Authenticates account user. If successful decides on fragment to display (shows further details form
     * on valid authentication attempt, the validation form otherwise).
     * @param account the account to validate
     */
    private void validateAccount(final Account account) {

        /**
         * Confirm the account is authenticated before confirming the booking
         */
        businessAccountsRepository.validateAccountUser(account.id, account.currentUser.user_id, account.currentUser.password,
                new retrofit2.Callback<AccountUserResponse>() {
                    @Override
                    public void onResponse(Call<AccountUserResponse> call, Response<AccountUserResponse> response) {
                        // The repository hands an error status or a "0" success flag to
                        // onFailure, so only an accepted login marks the user authenticated and
                        // opens the further details form. executeTransaction runs
                        // synchronously, so the flag is stored before the form opens.
                        businessAccountsRepository.realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                businessAccountsRepository.findUserById(account.currentUser.user_id)
                                        .isAuthenticated = true;
                            }
                        });
                        displayFurtherDetailsFragment(account);
                    }
                    @Override
                    public void onFailure(Call<AccountUserResponse> call, Throwable t) {
                        // A rejected login opens the login form; its submit comes back through
                        // onBusinessAuth_ValidateLogin, which tries validateAccount again.
                        displayValidationFragment(account);
                        Timber.d("Failed to authenticate Business Account at time of booking");
                    }
                });
    }

    /**
     * Displays the further details fragment. From where capturing further information
     * needed to make a business account booking will take place.
     * @param account the account to book with
     */
    private void displayFurtherDetailsFragment(Account account) {
        // The "DetailsDialog" tag is what onBusinessDetailsFragmentInteraction_bookNow looks up to
        // dismiss this dialog.
        BusinessAccountFurtherDetailsFragment detailsFragment = BusinessAccountFurtherDetailsFragment.newInstance(account);
        detailsFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog);
        detailsFragment.show(getSupportFragmentManager(), "DetailsDialog");
    }

    /**
     * Displays the validation fragment. From which an attempt will be made to validate
     * the fetched account user.
     */
    private void displayValidationFragment(Account account) {
        // The "AuthDialog" tag is what onBusinessAuth_ValidateLogin looks up to dismiss this form.
        BusinessAccountAuthFragment authFragment = BusinessAccountAuthFragment.newInstance(account, true);
        authFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog);
        authFragment.show(getSupportFragmentManager(), "AuthDialog");
    }

    /**
     * Runs after the details form has stored mPaymentAccount, or again from showPromoPayAlert. It
     * follows the same promotion, fully-booked and validation steps as cash, and posts only when
     * the account's current user is marked authenticated.
     */
    public void payByAccount() {

        if (mActivePromotion != null) {
            showPromoPayAlert(false);

        } else if (isFullyBooked()) {
            FullyBookedActivity.show(this, mZoneInfo.getNearestAvailableBookTime(mCalendar.getTimeInMillis()));
        } else {

            try {
                if (searchText.getVisibility() == View.VISIBLE) {
                    mLocationDetails.house = UiUtils.getValidValue(mRootView, R.id.etxt_house_no, null, false);
                    updateTitleAndSubTitle();

                    searchText.setVisibility(View.GONE);
                    setNoteVisibility(false);

                }

                Calendar bookingTime = getBookingTime();

                mLocationDetails.lastUsed = UiUtils.convertTimeToString(bookingTime);
                mLocationDetails.note = UiUtils.getText(mRootView, R.id.etxt_notes);

                // Logged before the authentication check, so it is recorded even when nothing is
                // posted.
                Analytics.logEvent("CHOSE_TO_PAY_ACCOUNT");
                /**
                 * Make our booking request once we're satisfied that the current business account user is
                 * authenticated
                 */
                if (mPaymentAccount.currentUser.isAuthenticated) {
                    // The request carries the account fields gathered by the details form.
                    HashMap<String, String> accountParams = setupAccountPaymentParams(mPaymentAccount);
                    mBookingTask = new BookingTask().execute(accountParams);
                    enablePaymentButtons(false);
                }

            } catch (UiUtils.ValidationException ex) {
                Timber.e(ex);

                setNoteVisibility(false);
                searchText.setBackgroundResource(R.drawable.bg_etxt_amber_red);

                final Animation animation = AnimationUtils.loadAnimation(this, R.anim.flashing);
                imgArrow.startAnimation(animation);

            }
        }
    }

    /**
     * Adds the account id, an empty payment type, the account's collected details as JSON text and
     * both totals to the standard cardless request. The totals are those of the last quote or of
     * the intent extras.
     */
    @NonNull
    private HashMap<String, String> setupAccountPaymentParams(Account account) {
        HashMap<String, String> params = mLocationDetails.preparePostParams(null, mLocationDetailsDest);
        params.put(ACCOUNT_ID, account.id);
        params.put(PAYMENT_TYPE, "");
        // We package up all the account specific details collected and send the server a JSON array
        params.put(ACCOUNT_FIELDS, account.detailsToJsonObject());
        params.put(TOTAL_TO_PAY_PRE_DISCOUNT, String.valueOf(mPriceBeforeDiscount));
        params.put(TOTAL_TO_PAY_POST_DISCOUNT, String.valueOf(mPriceAfterDiscount));
        return params;
    }

    /**
     * Steps in order: more than four passengers asks once (popupShown); the first card payment
     * ever shows an explanation whose OK calls back in; then the fully-booked check, validation
     * and the request. The card is read from cards at cardSelected first, so onBook must have
     * filled the list.
     */
    public void payByCard(View v) {
        card = cards.get(cardSelected);

        // Five or more passengers with no earlier confirmation opens the warning; its yes button
        // sets popupShown and calls back in.
        if (mLocationDetails.numberOfPassengers > 4 && !popupShown) {

            PassengersPayCard mydialog = new PassengersPayCard(this);
            mydialog.show();
        } else {
            // The setting is cleared before the dialog shows, so the explanation appears once per
            // install of the setting.
            if (AmberApp.getSettings().getCardFirstPay()) {
                AmberApp.getSettings().setCardFirstPay(false);
                FirstTimePay mydialog = new FirstTimePay(this);
                mydialog.show();
            } else {
                // Cleared so that a later attempt asks about passengers again.
                popupShown = false;

                if (isFullyBooked()) {
                    FullyBookedActivity.show(this, mZoneInfo.getNearestAvailableBookTime(mCalendar.getTimeInMillis()));
                } else {

                    try {
                        if (searchText.getVisibility() == View.VISIBLE) {
                            mLocationDetails.house = UiUtils.getValidValue(mRootView, R.id.etxt_house_no, null, false);
                            updateTitleAndSubTitle();
                            searchText.setVisibility(View.GONE);
                            setNoteVisibility(false);
                        }

                        Calendar bookingTime = getBookingTime();

                        mLocationDetails.lastUsed = UiUtils.convertTimeToString(bookingTime);
                        mLocationDetails.note = UiUtils.getText(mRootView, R.id.etxt_notes);
                        // The card id is stored on the location, which onBookingSuccess saves.
                        mLocationDetails.cardId = card.cardId;

                        Analytics.logEvent("CHOSE_TO_PAY_CARD");


                        // The card is passed so its details go into the request.
                        HashMap<String, String> cardParams = mLocationDetails.preparePostParams(card, mLocationDetailsDest);
                        // Same tip rule as cash: only a positive, numeric tip adds the three keys.
                        if (DevUtils.isDefaultTipEnabled()) {
                            if(!tip.isNaN()) {
                                if(tip > 0) {
                                    cardParams.put(TIP, String.valueOf(tip));
                                    cardParams.put(TOTAL_TO_PAY_PRE_DISCOUNT, String.valueOf(mPriceBeforeDiscount));
                                    cardParams.put(TOTAL_TO_PAY_POST_DISCOUNT, String.valueOf(mPriceAfterDiscount));
                                }
                            }
                        }
                        // With prepay on, both totals are sent even when no tip applies,
                        // overwriting the tip branch's values with the same numbers.
                        if (Boolean.valueOf(getString(R.string.prepay_enabled))) {
                            cardParams.put(TOTAL_TO_PAY_PRE_DISCOUNT, String.valueOf(mPriceBeforeDiscount));
                            cardParams.put(TOTAL_TO_PAY_POST_DISCOUNT, String.valueOf(mPriceAfterDiscount));
                        }
                        // Card payment is the only booking path that sends the promotion code.
                        if (mActivePromotion != null) {
                            cardParams.put("voucherify_code", mActivePromotion.getCode());
                        }

                        // The button lockout follows the start of the request, as in the other
                        // paths.
                        mBookingTask = new BookingTask().execute(cardParams);
                        enablePaymentButtons(false);

                    } catch (UiUtils.ValidationException ex) {
                        Timber.e(ex);
                        setNoteVisibility(false);

                        searchText.setBackgroundResource(R.drawable.bg_etxt_amber_red);

                        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.flashing);
                        imgArrow.startAnimation(animation);
                    }
                }
            }
        }
    }

    /**
     * Warning dialog for card payment with more than four passengers. No closes it; yes marks it
     * as accepted and either shows the first-payment explanation or goes straight back into
     * payByCard.
     */
    public class PassengersPayCard extends Dialog implements View.OnClickListener {

        public Button yes, no;
        public Dialog dialog;

        public PassengersPayCard(Activity a) {
            super(a);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_pay_passengers);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            yes = (Button) findViewById(R.id.btn_yes);
            no = (Button) findViewById(R.id.btn_no);

            yes.setOnClickListener(this);
            no.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_no) {
                dismiss();
            } else if (v.getId() == R.id.btn_yes) {

                // Must be set before payByCard runs, or the warning would open again.
                popupShown = true;

                // Clears the first-payment setting here as payByCard would, so only one
                // explanation is ever shown.
                if (AmberApp.getSettings().getCardFirstPay()) {
                    AmberApp.getSettings().setCardFirstPay(false);
                    FirstTimePay mydialog = new FirstTimePay(BookingActivity.this);
                    mydialog.show();
                } else {
                    payByCard(null);
                }


                // Dismissed after the next step has been started.
                dismiss();
            }
        }
    }

    // Pay Card First Time
    public class FirstTimePay extends Dialog implements View.OnClickListener {

        public Button yes;
        public Dialog dialog;

        public FirstTimePay(Activity a) {
            super(a);
        }

        /**
         * Shows the prepay or standard fare wording and, unless the service charge is hidden by
         * config, the charge of the card chosen in payByCard.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_first_pay);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView fareTextView = (TextView) findViewById(R.id.fareText);
            if (Boolean.valueOf(getString(R.string.prepay_enabled))) {
                fareTextView.setText(Html.fromHtml(getString(R.string.prepay_fare)));
            }
            else {
                fareTextView.setText(Html.fromHtml(getString(R.string.fare)));
            }

            if (!Boolean.valueOf(getString(R.string.hide_service_charge))) {
                displayServiceCharge();
            }

            yes = (Button) findViewById(R.id.btn_ok);
            yes.setOnClickListener(this);

        }

        /**
         * Display the service charge if available.
         */
        private void displayServiceCharge() {
            // check if we have a service charge
            if (card.serviceChargeType == null || card.serviceChargeType.isEmpty() || card.serviceCharge.equals("null")) {
                ((TextView) findViewById(R.id.exampleFareText)).setText(Html.fromHtml(getString(R.string.add_card_no_service_charge)));
            } else {
                // check if charge is in pence or percentage
                if (card.serviceChargeType.equals("ABSOLUTE")) {
                    // An ABSOLUTE charge below 1 is shown in pence: "0.25" times 100 gives "+
                    // 25p". A charge of 1 or more is shown after the currency symbol as stored,
                    // such as "1.50". Any other type is shown as a percentage.
                    if (Float.parseFloat(card.serviceCharge) < 1) {
                        float total = Float.parseFloat(card.serviceCharge) * 100;
                        ((TextView) findViewById(R.id.exampleFareText)).setText(Html.fromHtml("<b>+ " + String.format("%.0f", total) + "p " + getString(R.string.service_charge) + "</b>"));
                    } else
                    ((TextView) findViewById(R.id.exampleFareText)).setText(Html.fromHtml("<b>+ " + getString(R.string.currency_symbol) + card.serviceCharge + " " + getString(R.string.service_charge) + "</b>"));
                } else {
                    ((TextView) findViewById(R.id.exampleFareText)).setText(Html.fromHtml("<b>+ " + card.serviceCharge + "% " + getString(R.string.service_charge) + "</b>"));
                }

            }


        }

        @Override
        public void onClick(View v) {
            // The first-payment setting is already cleared, so this payByCard call goes on to the
            // booking checks.
            if (v.getId() == R.id.btn_ok) {
                payByCard(null);
                dismiss();
            }
        }
    }

    // Fare estimate details
    public class FareEstimate extends Dialog implements View.OnClickListener {

        public Button yes;
        public Dialog dialog;
        public Spannable fareEstimate;
        public boolean unavailable = false;

        /**
         * The text is a copy of the fare view taken when the quote was shown; unavailable hides
         * the example fare and shows the error note instead.
         */
        public FareEstimate(Activity a, Spannable fareEstimate, boolean unavailable) {
            super(a);
            this.fareEstimate = fareEstimate;
            this.unavailable = unavailable;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setContentView(R.layout.dialog_fare_estimate);

            TextView fareTitle = (TextView) findViewById(R.id.fareText);
            TextView fareNote = (TextView) findViewById(R.id.fareNote);

            TextView exampleFare = (TextView) findViewById(R.id.exampleFare);

            // Prepay uses fixed-fare wording for the title and the note.
            if ( Boolean.valueOf(getString(R.string.prepay_enabled)) ) {
                fareTitle.setText(getString(R.string.fixed_fare));
                fareNote.setText(getString(R.string.lb_fare_note_fixed));
            }

            if (unavailable) {
                exampleFare.setVisibility(View.GONE);
                fareNote.setText(getString(R.string.fare_error));
            } else {
                exampleFare.setText(fareEstimate);
            }

            yes = (Button) findViewById(R.id.btn_ok);
            yes.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_ok) {
                dismiss();
            }
        }
    }

    /**
     * Cycles through the cards loaded by onBook: with three cards the index goes 0, 1, 2, 0.
     */
    public void switchCards(View v) {
        cardSelected++;

        // Wraps at cardsTotal, the count read in onBook.
        if (cardSelected == cardsTotal) {
            cardSelected = 0;
        }



        // The grow animation on the icon, name and number marks the change.
        changeCard(cards.get(cardSelected));

        ((ImageView) findViewById(R.id.imgCard)).startAnimation(expand_zero);
        ((TextView) findViewById(R.id.nameCard)).startAnimation(expand_zero);
        ((TextView) findViewById(R.id.numberCard)).startAnimation(expand_zero);


    }

    /**
     * Shows the card type icon, the card name and the last four digits after a mask.
     */
    public void changeCard(Card card) {
        ((ImageView) findViewById(R.id.imgCard)).setImageResource(card.getTypeCompletion());
        ((TextView) findViewById(R.id.nameCard)).setText(card.cardName);
        ((TextView) findViewById(R.id.numberCard)).setText("**** " + card.cardLastfour);

    }

    /**
     * Click handler for the card panel's cancel.
     */
    public void cancelPayment(View v) {
        doCancelPayment();
    }

    /**
     * Reverse of onBook's swap: the card panel collapses; when it ends it is hidden, the normal
     * row grows back and the overlay fades out. alpha_reverse's own listener removes the overlay
     * at the end of the fade, and the row is marked visible when its grow ends.
     */
    private void doCancelPayment() {
        final Animation expand = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand);
        expand.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // anything you want
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // anything you want
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lyPayNormal.setVisibility(View.VISIBLE);
            }
        });

        final Animation collapse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapse);
        collapse.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // anything you want
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // anything you want
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                payByCard.setVisibility(View.GONE);
                lyPayNormal.startAnimation(expand);

                findViewById(R.id.transparentOverlay).startAnimation(alpha_reverse);


            }
        });

        payByCard.startAnimation(collapse);
    }

    /**
     * False while zone info is unknown. Tests the chosen mCalendar time, not the wait-adjusted
     * time.
     */
    private boolean isFullyBooked() {
        return mZoneInfo != null && mZoneInfo.isInFullyBookedZone(mCalendar.getTimeInMillis());
    }

    /**
     * Click handler for the note button.
     */
    public void onNoteClicked(View button) {
        setNoteVisibility(true);
    }

    /**
     * Opening swaps in an action bar with a done button, shows the note editor, taps into it after
     * 200 ms and hides the note and book buttons. Closing restores the normal bar and styles the
     * note button as saved when there is text. Both end by refreshing the options menu.
     */
    private void setNoteVisibility(boolean isVisible) {

        View layoutNote = findViewById(R.id.lt_note);
        View buttonNote = findViewById(R.id.btn_note);
        View buttonBook = findViewById(R.id.btn_book);

        if (isVisible) {
            actionBar.setCustomView(R.layout.action_bar_with_button);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            // The custom bar's register button is not used for the note editor.
            findViewById(R.id.btn_register).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.lb_note_nto_driver);


            RelativeLayout lyDone = (RelativeLayout) findViewById(R.id.ly_done);
            Drawable drawable = UiUtils.getTintedDrawable(BookingActivity.this, getResources(), R.drawable.new_ic_action_accept, R.color.navbar_icons);
            ((ImageView) findViewById(R.id.imgDone)).setImageDrawable(drawable);

            lyDone.setVisibility(View.VISIBLE);
            // Done closes the editor through saveNote, which also hides the keyboard.
            lyDone.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    saveNote();
                }
            });

            layoutNote.setVisibility(View.VISIBLE);
            // Delayed like the house number field, so the editor is laid out before the simulated
            // tap.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    EditText input = (EditText) findViewById(R.id.etxt_notes);
                    input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, 200);

            buttonNote.setVisibility(View.GONE);
            buttonBook.setVisibility(View.GONE);
            // Read by back and the home arrow to close the note first.
            showNote = true;


        } else {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.lt_custom_abs_normal);

            ((TextView) findViewById(R.id.ab_title)).setText(R.string.lb_collection_time);
            actionBar.setDisplayHomeAsUpEnabled(true);

            TextView textButton = (TextView) findViewById(R.id.textButtonNote);
            RelativeLayout noteButtonLayout = (RelativeLayout) findViewById(R.id.btn_note);


            // Any text at all marks the note as saved with a tick badge and a tinted background;
            // empty text puts the plain button back.
            if (note.getText().length() > 0) {

                Drawable drawable = UiUtils.getTintedDrawable(BookingActivity.this, getResources(), R.drawable.bg_passengers_added, R.color.orange);
                Drawable tick = UiUtils.getTintedDrawable(BookingActivity.this, getResources(), R.drawable.ic_action_action_done, R.color.tick);

                ImageView tickImage = (ImageView) findViewById(R.id.tickImage);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tickImage.getLayoutParams();
                // Tick badge placed -4 dp to the left and -14 dp above so it overlaps the button's
                // corner.
                params.setMargins(UiUtils.dipToPixels(-4, this), pixels_m7, 0, 0);
                tickImage.setLayoutParams(params);

                tickImage.setVisibility(View.VISIBLE);
                tickImage.setImageDrawable(tick);

                noteButtonLayout.setBackground(drawable);
                noteButtonLayout.setPadding(UiUtils.dipToPixels(10, this), 0, 0, 0);

                textButton.setText("Note saved");
                findViewById(R.id.tickImage).setVisibility(View.VISIBLE);
            } else {
                Drawable drawable = UiUtils.getTintedDrawable(BookingActivity.this, getResources(), R.drawable.btn_booking_other_normal, R.color.orange);

                noteButtonLayout.setBackground(drawable);
                noteButtonLayout.setPadding(0, 0, 0, 0);
                textButton.setText(R.string.lb_note_nto_driver);

                findViewById(R.id.tickImage).setVisibility(View.GONE);


            }

            layoutNote.setVisibility(View.GONE);
            buttonNote.setVisibility(View.VISIBLE);
            buttonBook.setVisibility(View.VISIBLE);
            showNote = false;
        }
        // The menu is rebuilt for the changed action bar.
        invalidateOptionsMenu();
    }

    /*
     * Update the address the Location
     */
    private void updateTitleAndSubTitle() {
        // Called after each change to the house number, so the address rows show the current
        // mLocationDetails.
        UiUtils.setText(mRootView, R.id.txt_address, mLocationDetails.getTitle(true));
        UiUtils.setText(mRootView, R.id.txt_post_code, "" + mLocationDetails.getSubTitle(true));
    }

    /**
     * Update Destination address
     */
    private void updateTitleAndSubTitleDest() {
        // Called from initInputFieldDestination once a destination is known.
        UiUtils.setText(mRootView, R.id.txt_destination, mLocationDetailsDest.getTitle(true));
        UiUtils.setText(mRootView, R.id.txt_post_code_dest, "" + mLocationDetailsDest.getSubTitle(true));
    }

    /**
     * The counter shows 120 minus the text length: 15 characters shows 105. The watcher does not
     * limit the input.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int counting = 120 - s.length();
            counter.setText(String.valueOf(counting));
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Text present: the normal background returns (clearing any red error), the arrow stops and
     * hides, and a clear cross appears. Empty: the cross goes, the arrow shows, and the fare
     * button collapses away until entry is ended again.
     */
    private TextWatcher mHouseNoListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String houseNo = s.toString();

            boolean fillAClearButton = !TextUtils.isEmpty(houseNo);

            if (fillAClearButton) {
                // Replaces the red error background that a failed validation set.
                searchText.setBackgroundResource(R.drawable.edit_search_normal);

                imgArrow.clearAnimation();

                Drawable cross = UiUtils.getTintedDrawable(ctx, getResources(), R.drawable.ic_cross, R.color.orange);

                searchText.setCompoundDrawablesWithIntrinsicBounds(null, null, cross, null);
                searchText.setPadding(50, 0, 20, 0);

                imgArrow.setVisibility(View.GONE);
            } else {
                searchText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                imgArrow.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapse);
                anim.setDuration(300);
                // Hidden before the collapse plays, so it is gone as soon as the field is empty.
                btnFareEstimate.setVisibility(View.GONE);
                btnFareEstimate.startAnimation(anim);
            }

        }
    };

    
    /**
     * The destination version of mHouseNoListener, working on searchTextDest and imgArrowDest,
     * with no fare button step.
     */
    private TextWatcher mHouseNoListenerDest = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            String houseNo = s.toString();

            boolean fillAClearButton = !TextUtils.isEmpty(houseNo);

            if (fillAClearButton) {
                searchTextDest.setBackgroundResource(R.drawable.edit_search_normal);

                imgArrowDest.clearAnimation();

                Drawable cross = UiUtils.getTintedDrawable(ctx, getResources(), R.drawable.ic_cross, R.color.orange);
                searchTextDest.setCompoundDrawablesWithIntrinsicBounds(null, null, cross, null);
                searchTextDest.setPadding(50, 0, 20, 0);

                imgArrowDest.setVisibility(View.GONE);
            } else {

                searchTextDest.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                imgArrowDest.setVisibility(View.VISIBLE);
            }

        }
    };

    private SearchEditText searchTextDest;
    private ImageView imgArrowDest;
    /**
     * Driver note field, bound in onCreate before initUi; setNoteVisibility checks its length.
     */
    private EditText note;



    /**
     * Three cases: a call request approved, a destination returned (matched by result code 999),
     * or the vehicle selector returning. The destination case uses the same extra names as the
     * launching intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == REQUEST_CALL && resultCode == RESULT_OK) {
            // Places the support call once the earlier request came back OK.
            new CallHelper(this).callSupport();
        } else if (resultCode == RESULT_FARE) {
            // The returned destination replaces any earlier one, and setFareEstimate redraws the
            // destination rows.
            mLocationDetailsDest = (LocationDetails) data.getParcelableExtra("destination");

            setFareEstimate(data.getDoubleExtra("extraMinPrice", 0.0), data.getDoubleExtra("extraMaxPrice", 0.0), false);
            mPriceAfterDiscount = data.getDoubleExtra("extraPriceAfterDiscount", 0.0);
            // The minimum price is kept as the pre-discount price, as in initUi.
            mPriceBeforeDiscount = data.getDoubleExtra("extraMinPrice", 0.0);
        }
        else if (requestCode == VEHICLE_SELECTOR_REQUEST_CODE) {
            // If the selection didn't happen, they might have hit the back button
            if (resultCode == RESULT_OK) {

                findViewById(R.id.ivVehicleSelected).setVisibility(View.VISIBLE);

                // The vehicle type is changed only when the selector sent one.
                if (data.hasExtra("VehicleType")) {
                    mLocationDetails.vehicleType = data.getStringExtra("VehicleType");
                }

                int passengerNumber = data.getIntExtra("PassengerNumber", 0);
                // Only counts above 4 replace the stored number; a returned 3 leaves the current
                // count, 4 by default.
                if (passengerNumber > 4) {
                    mLocationDetails.numberOfPassengers = passengerNumber;
                }

                // A new vehicle or passenger count means a new quote when a destination is known.
                if (mLocationDetailsDest != null) {
                    newFareEstimate();
                }

            } else {
                findViewById(R.id.ivVehicleSelected).setVisibility(View.GONE);
                // Backing out of the selector hides the tick and puts the passenger count back to
                // 4.
                mLocationDetails.numberOfPassengers = 4;
            }
        }
    }

    // Show information about booking
    private void onBookingSuccess(JSONObject response) {
        // Saves the pickup with its new lastUsed time and note, and updates the card used; cash
        // bookings have card null and skip this.
        AmberDataHelper.addOrUpdateLocation(mLocationDetails);
        if (card != null ) {
            AmberDataHelper.updateCard(card);
        }
        // The booking record is built from the reply plus the screen's pickup, destination and
        // payment state.
        Booking bookingItem = extractBookingItem(response);
        // The wait time is recorded only when zone info arrived.
        if(mZoneInfo!=null)
            bookingItem.waitTime = mZoneInfo.getWaitTime();
        // Stored linked to the saved pickup before the completion screen opens.
        AmberDataHelper.insertBookingItem(bookingItem, mLocationDetails);

        CompletionActivity.show(this, bookingItem);
        Analytics.logEvent("BOOKING_SUCCESSFUL");
        // Finishing removes this screen, so going back from the completion screen does not return
        // to it.
        finish();

    }

    private Booking extractBookingItem(JSONObject response) {
        // Missing reply fields give an empty string through optString, or NaN through optDouble
        // for the total. A missing card gives -1 for both payment type and card id, and a missing
        // destination gives 0.0 coordinates and empty address text.
        Booking result = new Booking();
        result.bookCustomerReference = response.optString("bookCustomerReference");
        result.reference = response.optString("bookReference");
        result.pickupLatitude = mLocationDetails.latitude;
        result.pickupLongitude = mLocationDetails.longitude;
        result.destinationLatitude = mLocationDetailsDest == null ? 0.0 : mLocationDetailsDest.latitude;
        result.destinationLongitude = mLocationDetailsDest == null ? 0.0 : mLocationDetailsDest.longitude;
        result.numberOfPassengers = mLocationDetails.numberOfPassengers;
        result.vehicleTypeName = mLocationDetails.vehicleTypeName;
        result.paymentType = card == null ? -1 : card.cardType;
        result.cardId = card == null ? -1 : card._id;
        result.isPaidByAccount = mPaymentAccount != null;
        result.dTotal = response.optDouble("bookingTotal");

        String input = response.optString("bookTime");
        // The first dd/mm/yyyy group and the first hh:mm group anywhere in bookTime are taken. If
        // either is missing, bookingTime is left unset.
        String dayPattern = "\\b\\d{2}/\\d{2}/\\d{4}\\b";
        String hourPattern = "\\b\\d{2}:\\d{2}\\b";

        Pattern r = Pattern.compile(dayPattern);
        Matcher m = r.matcher(input);
        String day= null;
        String time= null;
        if (m.find()) {
            day = m.group();
        }

        r = Pattern.compile(hourPattern);
        m = r.matcher(input);
        if (m.find()) {
            time = m.group();
        }

        Calendar calendar = Calendar.getInstance();

        if (time != null && day != null) {
            String[] date = day.split("/");
            String[] times = time.split(":");


            // Calendar months start at 0, so the parsed month is reduced by one. Seconds keep the
            // current clock's value.
            calendar.set(Integer.parseInt(date[2]), Integer.parseInt(date[1])-1, Integer.parseInt(date[0]));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(times[1]));

            result.bookingTime = calendar.getTimeInMillis();
        }

        // Address text as the location gives it with no argument.
        result.address = mLocationDetails.getTitle();
        result.postCode = mLocationDetails.getSubTitle();
        result.destinationAddress = mLocationDetailsDest == null ? "" : mLocationDetailsDest.getTitle();
        result.destinationPostcode = mLocationDetailsDest == null ? "" : mLocationDetailsDest.getSubTitle();

        return result;
    }

    /**
     * Posts the countdown runnable, plays the beating animation on the timer area and swaps the
     * hint for the wait bar while zone info loads.
     */
    private void startTimerAnimation() {
        mHandler.post(mTimerAnimator);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.beating);
        lyTimer.startAnimation(animation);


        findViewById(R.id.txt_wait_hint).setVisibility(View.GONE);
        findViewById(R.id.lt_wait_bar).setVisibility(View.VISIBLE);

    }


    /**
     * Removes the runnable and fills the wheel to 360; only with true does it also bring back the
     * hint in place of the bar.
     */
    private void stopTimerAnimation(boolean isHideWaitBar) {
        mHandler.removeCallbacks(mTimerAnimator);
        mTimer.setProgress(360);

        if (isHideWaitBar) {
            findViewById(R.id.txt_wait_hint).setVisibility(View.VISIBLE);
            findViewById(R.id.lt_wait_bar).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Every 10 ms it advances the wheel one step and shows the counter. The displayed value runs
     * 99 down to 1; when the counter reaches 0 it is put back to 99 before display, so 0 is never
     * shown.
     */
    private Runnable mTimerAnimator = new Runnable() {
        @Override
        public void run() {
            if (sMinCounter <= 0) {
                sMinCounter = 99;
            }
            int countdownValue = sMinCounter--;

            mTimer.incrementProgress();
            mTimer.setText(String.valueOf(countdownValue));
            mHandler.postDelayed(this, 10);
        }
    };

    /**
     * Called by the vehicle dialog: stores the vehicle key and label, shows the label and requests
     * a quote when a destination is known.
     */
    @Override
    public void changeVehicleType(String label, String key) {
        mLocationDetails.vehicleType = key;
        mLocationDetails.vehicleTypeName = label;
        TextView passengersTextButton = (TextView) findViewById(R.id.passengersTextButton);
        passengersTextButton.setText(label);

        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate)) || Boolean.valueOf(AmberApp.getInstance().getString(R.string.book_with_destination))) {
            if ( mLocationDetailsDest != null ) {

                newFareEstimate();
            }

        }

    }

    @Override
    public void onTimeChange(Calendar time) {
    }

    /**
     * Fully booked at the given time: shows minutes to the next free period and the hint.
     * Otherwise, when the zone has a wait of 0 or more and the time is sooner than now plus the
     * wait, shows the wait (7 shown as "07") with the bar; in any other case the hint. This uses
     * the live clock, not mNow.
     */
    private void updateWaitBar(Calendar time) {
        if (mZoneInfo == null) return;

        if (this.mZoneInfo.isInFullyBookedZone(time.getTimeInMillis())) {

            long nearestBookingTime = mZoneInfo.getNearestAvailableBookTime(time.getTimeInMillis());
            long waitTime = this.mZoneInfo.getNearestFBBTimeInterval(time.getTimeInMillis());
            // TimeUnit conversion drops the remainder: 150000 ms gives 2 minutes.
            int wtMin = (int) TimeUnit.MINUTES.convert(waitTime, TimeUnit.MILLISECONDS);
            mTimer.setText(String.valueOf(wtMin));

            findViewById(R.id.txt_wait_hint).setVisibility(View.VISIBLE);
            findViewById(R.id.lt_wait_bar).setVisibility(View.INVISIBLE);

        } else {

            // A negative wait skips straight to the hint.
            if (this.mZoneInfo.getWaitTime() >= 0) {
                Calendar waitTime = Calendar.getInstance();
                waitTime.setTimeInMillis(System.currentTimeMillis());
                waitTime.add(Calendar.MINUTE, this.mZoneInfo.getWaitTime());

                if (time.before(waitTime)) {

                    // Waits under 10 are padded to two digits.
                    if (mZoneInfo.getWaitTime() < 10) {
                        mTimer.setText("0" + String.valueOf(this.mZoneInfo.getWaitTime()));
                    } else {
                        mTimer.setText(String.valueOf(this.mZoneInfo.getWaitTime()));
                    }

                    // Returns here so the hint branch below does not undo the bar.
                    setWaitBarVisibility(true);

                    return;

                }

            }
            // only show "Please wait ..." if the selected time is more than "wait_time" minutes else hide
            setWaitBarVisibility(false);


        }

    }

    /**
     * Hint and bar are shown one at a time; INVISIBLE keeps the hidden one's space so the layout
     * does not jump.
     */
    private void setWaitBarVisibility(boolean isVisible) {
        if (isVisible) {
            findViewById(R.id.txt_wait_hint).setVisibility(View.INVISIBLE);
            findViewById(R.id.lt_wait_bar).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.txt_wait_hint).setVisibility(View.VISIBLE);
            findViewById(R.id.lt_wait_bar).setVisibility(View.INVISIBLE);
        }
    }

    /***
     * Passengers Dialog Fragment
     *
     */

    public void onPassengersClicked(View v) {
        // The vehicle dialog answers through changeVehicleType; the passenger dialog through
        // changeNumPassengers or showDialogPassengers.
        DialogFragment dialog;
        // Check if we need to show vehicle type
        if (Boolean.valueOf(getString(R.string.show_vehicle_type))) {
            dialog = new ChooseVehicleDialogFragment();
            ((ChooseVehicleDialogFragment) dialog).setCallback(this);
            dialog.show(getSupportFragmentManager(), "ChooseVehicleDialogFragment");
        } else {
            dialog = new ChoosePassengerDialogFragment();
            ((ChoosePassengerDialogFragment) dialog).setCallback(this);
            dialog.show(getSupportFragmentManager(), "ChoosePassengerDialogFragment");
        }
    }

    /**
     * The request carries the pickup coordinates, the destination's when one is known, the device
     * id and the company id. The answer arrives in onActivityResult under
     * VEHICLE_SELECTOR_REQUEST_CODE.
     */
    public void onVehicleSelectorClicked(View view) {

        Intent vehicleSelectorIntent = new Intent(this, VehicleSelectorActivity.class);
        VehicleTypesRequest request;
        if (mLocationDetailsDest != null) {
            request = new VehicleTypesRequest(
                    String.valueOf(mLocationDetails.latitude),
                    String.valueOf(mLocationDetails.longitude),
                    String.valueOf(mLocationDetailsDest.latitude),
                    String.valueOf(mLocationDetailsDest.longitude),
                    AmberApp.getSettings().obtainUuid(),
                    AmberApp.getSettings().getTaxiCompanyId());
        } else {
            request = new VehicleTypesRequest(
                    String.valueOf(mLocationDetails.latitude),
                    String.valueOf(mLocationDetails.longitude),
                    AmberApp.getSettings().obtainUuid(),
                    AmberApp.getSettings().getTaxiCompanyId()
            );
        }
        vehicleSelectorIntent.putExtra("vehicleTypesRequest", request);
        startActivityForResult(vehicleSelectorIntent, VEHICLE_SELECTOR_REQUEST_CODE);
    }

    /**
     * Marks the passengers button as set, places the count badge, stores the count and requests a
     * quote when a destination is known.
     */
    @Override
    public void changeNumPassengers(int total) {

        Drawable drawable = UiUtils.getTintedDrawable(BookingActivity.this, getResources(), R.drawable.bg_passengers_added, R.color.orange);
        btnPassengers.setBackground(drawable);

        TextView passengersTextButton = (TextView) findViewById(R.id.passengersTextButton);
        passengersTextButton.setText(getString(R.string.lb_passengers));

        TextView numPassengers = (TextView) findViewById(R.id.numPassengers);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) numPassengers.getLayoutParams();


        // Counts of 10 or more use the 6 dp left margin instead of 13 dp so two digits fit; the
        // top margin is -14 dp in both cases.
        if (total > 9) {
            params.setMargins(pixels_1, pixels_m7, 0, 0);
        } else {
            params.setMargins(pixels_4, pixels_m7, 0, 0);
        }
        numPassengers.setLayoutParams(params);

        numPassengers.setVisibility(View.VISIBLE);
        // This count is what quotes, bookings and the more-than-four card warning use.
        mLocationDetails.numberOfPassengers = total;
        numPassengers.setText(String.valueOf(total));

        // Same requote rule as the wheel and vehicle changes.
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate)) || Boolean.valueOf(AmberApp.getInstance().getString(R.string.book_with_destination))) {
            if ( mLocationDetailsDest != null ) {
                newFareEstimate();
            }
        }
    }

    /**
     * The passenger dialog's request for the larger-vehicle question; the chosen count travels
     * with the dialog.
     */
    @Override
    public void showDialogPassengers(int total) {
        PassengersDialog mydialog = new PassengersDialog(this);
        mydialog.total = total;
        mydialog.show();
    }

    /**
     * No applies the count through changeNumPassengers; yes only closes the dialog, leaving the
     * count unchanged.
     */
    public class PassengersDialog extends Dialog implements View.OnClickListener {

        public Button yes, no;
        public Dialog dialog;
        public Activity activity;
        public int total;


        public PassengersDialog(Activity a) {
            super(a);
            activity = a;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setContentView(R.layout.dialog_more_passengers);

            Drawable drawable = UiUtils.getTintedDrawable(activity, getResources(), R.drawable.new_ic_minibus, R.color.minibus);
            ((ImageView) findViewById(R.id.img_minibus)).setImageDrawable(drawable);


            yes = (Button) findViewById(R.id.btn_yes);
            no = (Button) findViewById(R.id.btn_no);

            yes.setOnClickListener(this);
            no.setOnClickListener(this);

            isDestroyed = false;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_no) {
                changeNumPassengers(total);
                dismiss();
            } else if (v.getId() == R.id.btn_yes) {
                dismiss();
            }

        }
    }

    /**
     * Do the new fare estimate
     */
    public void newFareEstimate() {

        // The request has pickup and destination coordinates, the passenger count, the chosen
        // mCalendar time (not getBookingTime), the vehicle type when a vehicle option is on, and
        // the device and company ids. The promotion code is added when promotions are enabled.
        // Every caller checks mLocationDetailsDest first.
        HashMap<String, String> params = new HashMap<>();
        params.put("pickupLatitude", String.valueOf(mLocationDetails.latitude));
        params.put("pickupLongitude", String.valueOf(mLocationDetails.longitude));

        params.put("destLatitude", String.valueOf(mLocationDetailsDest.latitude));
        params.put("destLongitude", String.valueOf(mLocationDetailsDest.longitude));
        params.put("destLongitude", String.valueOf(mLocationDetailsDest.longitude));

        params.put("numberOfPassengers", String.valueOf(mLocationDetails.numberOfPassengers));
        // The date is the wheel selection, so a time within the minimum wait is quoted as chosen.
        params.put("date", UiUtils.convertTimeToString(mCalendar));
        if (mLocationDetails.vehicleType != null && (Boolean.valueOf(getString(R.string.show_vehicle_type)) || Boolean.valueOf(getString(R.string.show_vehicle_selector))) ) {
            params.put("vehicle_type", String.valueOf(mLocationDetails.vehicleType));
        }

        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());

        if ( Boolean.valueOf(getString(R.string.app_promos_is_enabled)) ) {
            if (mActivePromotion != null) {
                params.put("voucherify_code", mActivePromotion.getCode());
            }
        }

        // Runs on the platform's default executor; the reply arrives in onPostExecute on the main
        // thread.
        mTask = new FareTask().execute(params);
    }

    /**
     * Task to Serve Fare Estimate
     */
    class FareTask extends AsyncTask<HashMap<String, String>, Void, String> {
        /**
         * Decided on the main thread before the request; doInBackground returns null at once when
         * it is false.
         */
        private boolean isNetworkAvailable = false;

        @Override
        protected void onPreExecute() {
            // Replaces the dialog message for this and any later request.
            pd.setMessage(getString(R.string.booking_processing_booking));

            if (!ServerFacade.isOnline(BookingActivity.this)) {
                isNetworkAvailable = false;
            } else {
                isNetworkAvailable = true;

                // The progress dialog appears only when fare estimates are enabled; onPostExecute
                // dismisses it under the same condition.
                if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate))){
                    pd.show();
                }
            }
        }

        @Override
        protected String doInBackground(HashMap<String, String>... params) {
            if (!isNetworkAvailable) {
                return null;
            }

            String result = null;
            try {
                // POST to the quote endpoint with the parameters built in newFareEstimate.
                result = ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/quotev1", params[0]);

            } catch (IOException ex) {
                // An error message becomes the result text; onPostExecute then fails to parse it
                // as JSON and shows the fare as unavailable.
                result = ex.getMessage();

            } catch (HttpFailException ex) {
                result = ex.getMessage();
                isNetworkAvailable = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate))) {
                pd.dismiss();
            }

            // No network or no result shows the fare as unavailable through the -1 prices.
            if (result == null) {
                setFareEstimate(-1.0, -1.0, false);
            } else {
                JSONObject jResponse;
                try {
                    jResponse = new JSONObject(result);
                    if (APIURL.isResponseSuccessful(jResponse)) {

                        // The first price entry is the default; an entry whose description is the
                        // passenger count followed by " Seater" replaces it. With 6 passengers and
                        // entries "4 Seater" and "6 Seater", the second is used.
                        JSONArray jsonArray = jResponse.getJSONArray("prices");

                        double minimumPrice = jsonArray.getJSONObject(0).getDouble("minimumPrice");
                        double maximumPrice = jsonArray.getJSONObject(0).getDouble("maximumPrice");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);

                            if (object.getString("description").equals(mLocationDetails.numberOfPassengers + " Seater")) {
                                minimumPrice = object.getDouble("minimumPrice");
                                maximumPrice = object.getDouble("maximumPrice");
                                break;
                            }
                        }

                        try {
                            // The discounted price is read only from the first entry, while the
                            // pre-discount price is the minimum chosen above. When the key is
                            // absent, both keep their earlier values.
                            if (jsonArray.getJSONObject(0).has(PRICE_AFTER_DISCOUNT)) {
                                mPriceAfterDiscount = jsonArray.getJSONObject(0).getDouble(PRICE_AFTER_DISCOUNT);
                                mPriceBeforeDiscount = minimumPrice;
                            }
                        } catch (JSONException e) {
                            Timber.w(e, "Couldn't extract promo fields from JSON");
                        }

                        // With a promotion active, the minimum is shown struck through next to the
                        // discounted price; otherwise the normal minimum and maximum are shown.
                        if (mPriceAfterDiscount >= 0 && mActivePromotion != null) {
                            setFareEstimate(minimumPrice, mPriceAfterDiscount, true);
                        } else {
                            setFareEstimate(minimumPrice, maximumPrice, false);
                        }

                    } else {
                        // A reply the API helper does not count as successful gives the
                        // unavailable display too.
                        setFareEstimate(-1.0, -1.0, false);
                    }
                } catch (JSONException ex) {
                    setFareEstimate(-1.0, -1.0, false);
                }


            }
        }


    }

    /**
     * Three displays: a promotion shows the struck-through original and the discounted price;
     * differing minimum and maximum without prepay show a range such as "10.00 - 14.00"; anything
     * else shows the minimum alone. A minimum of 0 or less then overrides the text as unavailable
     * and hides the tips. Each call installs an info button handler holding this quote's text.
     */
    public void setFareEstimate(final Double minPrice, Double maxPrice, boolean isPromo) {
        // Every quote shows the destination rows and hides the fare button again.
        initInputFieldDestination();

        boolean unavailable = false;
        String minPriceString = UiUtils.formatAmount(minPrice);
        String maxPriceString = UiUtils.formatAmount(maxPrice);
        final Spannable fare;
        if (isPromo) {
            // With a promotion, the discounted price becomes the fare text used by later steps.
            fareEstimate = maxPriceString;
            dFareEstimate = minPrice;
            strikeThroughText(
                    mFareEstimateTextView,
                    getString(R.string.promo_strike_line_text, minPriceString, maxPriceString),
                    minPriceString);
            // The info dialog gets a copy of the text as displayed, strike-through included.
            fare = new SpannableString(mFareEstimateTextView.getText());

            if(DevUtils.isDefaultTipEnabled()) {
                // The tip is worked on the undiscounted minimum, but the total adds it to the
                // discounted price.
                setDefaultTipAmount(minPrice, true, maxPrice);
            }
        } else if (!minPrice.equals(maxPrice) && !Boolean.valueOf(getString(R.string.prepay_enabled))) {
            // The range case computes the tip from the minimum only.
            dFareEstimate = minPrice;
            if(DevUtils.isDefaultTipEnabled()) {
                setDefaultTipAmount(minPrice, false, minPrice);
            }
            fareEstimate = minPriceString + " - " + maxPriceString;
            mFareEstimateTextView.setText(fareEstimate);
            fare = new SpannableString(mFareEstimateTextView.getText());
        } else {
            fareEstimate = minPriceString;
            dFareEstimate = minPrice;
            mFareEstimateTextView.setText(fareEstimate);
            fare = new SpannableString(mFareEstimateTextView.getText());
            if(DevUtils.isDefaultTipEnabled()) {
                setDefaultTipAmount(minPrice, false, minPrice);
            }
        }

        // Catches the -1 prices of a failed quote and any zero price, replacing the text and
        // hiding the tip rows.
        if (minPrice <=0) {
            unavailable = true;
            mFareEstimateTextView.setText(getString(R.string.fare_unavailable));
            showDefaultTipsFields(false);
        }
        final boolean isFareUnavailable = unavailable;


        // Replaces any earlier handler, so the dialog always shows the latest quote.
        findViewById(R.id.fareInfoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                FareEstimate mydialog = new FareEstimate(BookingActivity.this, fare, isFareUnavailable);
                mydialog.show();

            }
        });
    }

    /**
     * Tip and total rows and their labels change together; the colours follow.
     */
    private void showDefaultTipsFields(boolean showFields) {
        if(showFields) {
            fareTipLabelTextView.setVisibility(View.VISIBLE);
            fareTotalLabelTextView.setVisibility(View.VISIBLE);
            mFareTipTextView.setVisibility(View.VISIBLE);
            mTotalFareAmountTextView.setVisibility(View.VISIBLE);
        } else {
            fareTipLabelTextView.setVisibility(View.GONE);
            fareTotalLabelTextView.setVisibility(View.GONE);
            mFareTipTextView.setVisibility(View.GONE);
            mTotalFareAmountTextView.setVisibility(View.GONE);
        }

        setDefaultTipFieldsColor(showFields);
    }

    /**
     * A negative fare hides the tip rows. A positive fare sets tip to the configured percentage of
     * it: fare 20.00 at 10% gives tip 2.00 and total 22.00, or 17.00 when the discounted price is
     * 15.00. A fare of exactly 0 shows the rows with empty text and leaves tip as it was.
     */
    private void setDefaultTipAmount(Double fareEstimate, boolean isPromo, Double priceAfterDiscount) {
        if(fareEstimate < 0) {
            showDefaultTipsFields(false);
        } else {
            Integer defTipPercentage = AmberApp.getSettings().getDefaultTipPercentage();

            String tipAmount = "";
            String totalAmount = "";

            if (fareEstimate != null) {
                if (fareEstimate > 0) {
                    // The whole-number percentage is unboxed and multiplied by the fare before
                    // dividing by 100.
                    tip = (fareEstimate * defTipPercentage) / 100;
                    tipAmount = UiUtils.formatAmount(tip);
                    if(isPromo) {
                        totalAmount = UiUtils.formatAmount(priceAfterDiscount + tip);
                    } else {
                        totalAmount = UiUtils.formatAmount(fareEstimate + tip);
                    }
                }
            }

            showDefaultTipsFields(true);

            mFareTipTextView.setText(tipAmount);
            mTotalFareAmountTextView.setText(totalAmount);
            // The label shows the percentage read from settings.
            fareTipLabelTextView.setText(String.format(getString(R.string.actv_booking_txt_label_tip_estimate), AmberApp.getSettings().getDefaultTipPercentage()));

        }
    }

    /**
     * Shown rows give the tip and fare the fare colour; hidden rows put only the fare back to the
     * normal font colour. Below Android M the resource colour is read without a theme.
     */
    private void setDefaultTipFieldsColor(boolean showFields) {
        if(showFields) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mFareTipTextView.setTextColor(getResources().getColor(R.color.booking_fare));
                mFareEstimateTextView.setTextColor(getResources().getColor(R.color.booking_fare));
            } else {
                mFareTipTextView.setTextColor(getResources().getColor(R.color.booking_fare, this.getTheme()));
                mFareEstimateTextView.setTextColor(getResources().getColor(R.color.booking_fare, this.getTheme()));
            }
        } else {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mFareEstimateTextView.setTextColor(getResources().getColor(R.color.fontcolor));
            } else {
                mFareEstimateTextView.setTextColor(getResources().getColor(R.color.fontcolor, this.getTheme()));
            }
        }
    }

    /**
     * The SPANNABLE buffer type lets the text be cast to Spannable. The strike covers the first
     * strikeText.length() characters, so the formatted text has to begin with the original price:
     * for "12.00 9.00" and "12.00", the first five characters are struck.
     */
    private static void strikeThroughText(TextView description, String textContent, String strikeText) {
        description.setText(textContent, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) description.getText();
        spannable.setSpan(new StrikethroughSpan(), 0, strikeText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /**
     * Task to Book LocationDetails
     */
    private class BookingTask extends AsyncTask<HashMap<String, String>, String, JSONObject> {
        /**
         * Set on the main thread in onPreExecute; when false, no request is made.
         */
        private boolean isNetworkAvailable = false;



        @Override
        protected void onPreExecute() {

            if (!ServerFacade.isOnline(BookingActivity.this)) {
                // execute runs onPreExecute before it returns, so the callers'
                // enablePaymentButtons(false) comes after this; onPostExecute enables the buttons
                // again in every case.
                enablePaymentButtons(true);
                isNetworkAvailable = false;
                Toast.makeText(BookingActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            } else {
                isNetworkAvailable = true;
                // Shows whichever message the dialog last had.
                pd.show();
            }
        }

        @Nullable
        @SafeVarargs
        @Override
        protected final JSONObject doInBackground(HashMap<String, String>... params) {
            // A null result leads to the generic error in onPostExecute.
            if (!isNetworkAvailable) {
                return null;
            }
            JSONObject result;

            try {
                HashMap<String, String> bookingParams = params[0];
                // The booking endpoint chosen in onCreate.
                result = ServerFacade.requestJson(URL_BOOK, bookingParams);

                // A failed reply shows a "taking longer" toast. When its description is exactly
                // the text "null", the same parameters are posted to the retrieve endpoint and
                // that reply is used instead.
                if (!APIURL.isResponseSuccessful(result)) {
                    publishProgress(getString(R.string.msg_long_booking));

                    if ("null".equals(result.getString("description"))) {
                        result = ServerFacade.requestJson(URL_RETRIEVE, bookingParams);
                    }
                }

            } catch (IOException | JSONException | HttpFailException e) {
                // Views may only be touched on the main thread, so the re-enable is posted there
                // from the worker.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enablePaymentButtons(true);
                    }
                });
                Timber.e(e);
                // A failure gives a null result, which onPostExecute treats as an error.
                result = null;
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Shows the message passed to publishProgress from the worker.
            Toast.makeText(BookingActivity.this, values[0], Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            Timber.tag(TAG).d("Response: "+response);
            // Buttons are enabled and the dialog dismissed before either outcome is handled.
            enablePaymentButtons(true);
            pd.dismiss();

            // A successful reply saves the booking and opens the completion screen.
            if (APIURL.isResponseSuccessful(response)) {
                onBookingSuccess(response);
            } else {
                try {
                    // A description other than the text "null" is shown as the error. A null
                    // response throws inside this try, and the catch shows the generic message.
                    if (!"null".equals(response.getString("description"))) {
                        ErrorActivity.show(BookingActivity.this, response.getString("description"), true, true);
                    } else {
                        ErrorActivity.show(BookingActivity.this, getString(R.string.smth_wrong_booking), true, false);
                    }
                } catch (Exception e) {
                    Timber.e(e);
                    ErrorActivity.show(BookingActivity.this, getString(R.string.smth_wrong_booking), true, false);
                }
            }
        }

    }

    @Override
    public void onBusinessDetailsFragmentInteraction_bookNow(Account account) {
        // Closes the details form found by the tag used in displayFurtherDetailsFragment before
        // booking.
        DialogFragment currentFragment = (DialogFragment)getSupportFragmentManager().findFragmentByTag("DetailsDialog");
        currentFragment.dismiss();

        // payByAccount books with this account, provided its current user is authenticated.
        mPaymentAccount = account;

        payByAccount();

    }

    /**
     * Marks the user as not authenticated and stores the new password inside a Realm transaction,
     * and makes that user the account's current user. It then closes the login form and validates
     * again; a successful reply sets the flag back to true and opens the details form.
     */
    @Override
    public void onBusinessAuth_ValidateLogin(final Account account, final String userid, final String password) {

        /**
         * Set to not authenticated as this is a new validation attempt
         */
        businessAccountsRepository.realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                AccountUser user = businessAccountsRepository.findUserById(userid);
                user.isAuthenticated = false;
                user.password = password;
                account.currentUser = user;
            }
        });

        // Found by the tag used in displayValidationFragment.
        DialogFragment currentFragment = (DialogFragment)getSupportFragmentManager().findFragmentByTag("AuthDialog");
        currentFragment.dismiss();

        validateAccount(account);

    }

    @Override
    public void onBusinessAuth_deleteAccount(Account account) {

    }

    /**
     * Toggle Enable/Disable for the payment buttons
     * @param doEnable - Enable ?
     */
    private void enablePaymentButtons(boolean doEnable) {

        // Activity.isDestroyed exists from API 17 (JELLY_BEAN_MR1); older versions check the
        // isDestroyed field. Either way, the buttons are not touched once the screen is destroyed.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ) {

            if ( !isDestroyed ) {

                mPayByAccountButton.setEnabled(doEnable);
                mPayByCardLayout.setEnabled(doEnable);
                mPayByCashButton.setEnabled(doEnable);
            }

        } else if ( !isDestroyed() ) {

            mPayByAccountButton.setEnabled(doEnable);
            mPayByCardLayout.setEnabled(doEnable);
            mPayByCashButton.setEnabled(doEnable);
        }
    }
    /**
     * The fare button bounces, then collapses and hides. The wait hint or bar slides up, the
     * description and note area collapse, and the visible payment panel slides down. When that
     * slide ends, the destination screen opens for a result. The 150 ms animations start 200 ms
     * in, after the bounce has begun.
     */
    public void onFareEstimateCLick(View view) {
        Animation slide_up4 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up4);
        Animation collapseall = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapseall);
        Animation collapseDescription = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapseall);
        Animation slide_down3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down3);
        Animation fare = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapseallbounce);
        final Animation fare2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapseall);

        fare.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // anything you want
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // anything you want
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                btnFareEstimate.startAnimation(fare2);
                btnFareEstimate.setVisibility(View.GONE);
            }
        });



        // Starts the bounce; its listener runs the final collapse and hides the button.
        btnFareEstimate.startAnimation(fare);

        slide_up4.setDuration(150);
        slide_up4.setStartOffset(200);

        slide_down3.setDuration(150);
        slide_down3.setStartOffset(200);

        collapseall.setDuration(150);
        collapseall.setStartOffset(200);

        collapseDescription.setDuration(150);
        collapseDescription.setStartOffset(200);

        slide_down3.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // anything you want
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // anything you want
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the pickup is sent; the destination and prices come back through
                // onActivityResult.
                Intent intent = new Intent(BookingActivity.this, DestinationActivity.class);
                intent.putExtra("pickupLocation", mLocationDetails);
                // Uses 999 as the request code, the same value onActivityResult compares with the
                // result code.
                startActivityForResult(intent, RESULT_FARE);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });

        // Slides away whichever of the hint or the bar is currently shown.
        if (findViewById(R.id.txt_wait_hint).getVisibility() == View.VISIBLE) {
            findViewById(R.id.txt_wait_hint).setVisibility(View.GONE);
            findViewById(R.id.txt_wait_hint).startAnimation(slide_up4);
        } else {
            findViewById(R.id.lt_wait_bar).setVisibility(View.GONE);
            findViewById(R.id.lt_wait_bar).startAnimation(slide_up4);
        }

        findViewById(R.id.anc_description).setVisibility(View.GONE);
        findViewById(R.id.anc_description).startAnimation(collapseDescription);

        findViewById(R.id.ly_note_driver).setVisibility(View.GONE);
        findViewById(R.id.ly_note_driver).startAnimation(collapseall);

        // Slides away whichever payment panel is visible; the end of this slide opens the
        // destination screen.
        if (findViewById(R.id.lyPayNormal).getVisibility() == View.VISIBLE) {
            findViewById(R.id.lyPayNormal).setVisibility(View.GONE);
            findViewById(R.id.lyPayNormal).startAnimation(slide_down3);
        } else {
            findViewById(R.id.lyPayByCard).setVisibility(View.GONE);
            findViewById(R.id.lyPayByCard).startAnimation(slide_down3);
        }
    }

    /**
     * When the note area is hidden, as after onFareEstimateCLick, everything is brought back with
     * short animations. The fare button comes back only if fare estimates are enabled and no
     * destination row is showing yet.
     */
    @Override
    public void onResume() {

        super.onResume();

        if (findViewById(R.id.ly_note_driver).getVisibility() == View.GONE) {

            // A visible destination row means a quote is already shown, so the fare button stays
            // hidden.
            if ( Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate)) && findViewById(R.id.txt_to).getVisibility() == View.GONE ) {

                Animation expand_zero = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
                Animation expand_zero_4 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
                Animation expand_zero_5 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);

                expand_zero.setDuration(150);
                expand_zero_5.setDuration(150);
                expand_zero_5.setStartOffset(100);
                expand_zero_4.setDuration(150);

                findViewById(R.id.currencySymbol).startAnimation(expand_zero_4);
                findViewById(R.id.fareText).startAnimation(expand_zero_5);

                btnFareEstimate.setVisibility(View.VISIBLE);
                btnFareEstimate.startAnimation(expand_zero);

            }

            Animation slide_down5 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down5);
            Animation expand_zero = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);

            Animation expand2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
            Animation slide_up3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up3);

            slide_down5.setDuration(150);
            slide_up3.setDuration(150);
            expand2.setDuration(150);
            expand_zero.setDuration(150);

            // The wait bar slides back in whichever of hint or bar was hidden before.
            findViewById(R.id.lt_wait_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.lt_wait_bar).startAnimation(slide_down5);

            findViewById(R.id.anc_description).setVisibility(View.VISIBLE);
            findViewById(R.id.anc_description).startAnimation(expand_zero);

            findViewById(R.id.ly_note_driver).setVisibility(View.VISIBLE);
            findViewById(R.id.ly_note_driver).startAnimation(expand2);

            // The normal payment row grows back in place.
            findViewById(R.id.lyPayNormal).setVisibility(View.VISIBLE);
            findViewById(R.id.lyPayNormal).startAnimation(slide_up3);
        }
    }


    /**
     * The countdown runs while zone info loads.
     */
    @Override
    public void onZoneInfoTaskPreExecute() {
        startTimerAnimation();
    }

    @Override
    public void onZoneInfoTaskPostExecute(ZoneInfo zoneInfo) {
        // The countdown stops without bringing back the hint, and the zone info is stored even
        // when the load did not succeed.
        stopTimerAnimation(false);
        this.mZoneInfo = zoneInfo;
        // The wait bar is worked out only for a successful load with a wait above 0; a wait of 0
        // or a failed load shows the hint.
        if (zoneInfo.isSuccess() && zoneInfo.getWaitTime() > 0) {
            updateWaitBar(mCalendar);
        } else {
            displayWaitBarHint();
        }
    }

    @Override
    public void onNoNetworkError() {
        // The zone load is cancelled when there is no network, so mZoneInfo stays null and the
        // checks that need it are skipped.
        mZoneInfoTask.cancel(true);
    }

    /**
     * Shows the hint in place of the wait bar.
     */
    private void displayWaitBarHint() {
        findViewById(R.id.txt_wait_hint).setVisibility(View.VISIBLE);
        findViewById(R.id.lt_wait_bar).setVisibility(View.INVISIBLE);
    }

    /**
     * @param permission for now has no use at all
     */
    @Override
    public void onPermissionDenied(String permission) {

    }

    /**
     * Runs the base activity's check for every dangerous permission group, with the root view as
     * the anchor.
     */
    @Override
    public void checkPermissions() {
        _checkAllPermissions(this, mRootView, DangerousPermissionGroup.ALL);
    }
}
