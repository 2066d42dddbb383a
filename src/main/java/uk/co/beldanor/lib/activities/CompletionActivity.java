/*
 * Shows the summary screen for a finished booking. show() copies the booking's fields into Intent
 * extras. onCreate reads those extras back by the same keys and fills the address, pickup time,
 * payment method, passengers, fare and destination views, and passes the booking time and
 * reference to NotificationIntentService. The screen can be left for HomeActivity, which clears
 * the activities above it, or for the feedback screen. Every key written in show() must be read
 * back with the same literal and a matching type.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

import uk.co.beldanor.lib.NotificationIntentService;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.utils.UiUtils;

public class CompletionActivity extends AmberActivity {

    private ActionBar mActionBar;
    private FrameLayout mRootView;

    /**
     * Shared by show() and the readers in onCreate and determinePickupMessage; the other extras
     * use inline literals that must match on both sides.
     */
    private static final String EXTRA_BOOKING_TOTAL = "double_fare_estimate_amount";
    private static final String WAIT_TIME = "waitTime";
    private static final String IS_PAID_BY_ACCOUNT = "isPaidByAccount";

    /**
     * Extras are read back by type, so a type change here silently gives the reader its default.
     * "passengers" is read with getIntExtra while "num_passengers" is read with getStringExtra.
     */
    public static void show(Activity pActivity, Booking booking) {
        Intent intent = new Intent(pActivity, CompletionActivity.class);
        intent.putExtra("destination", booking.address);
        intent.putExtra("post_code", booking.postCode);
        intent.putExtra("reference", booking.bookCustomerReference);
        intent.putExtra("bookingReference", booking.reference);
        intent.putExtra("booking_time", booking.bookingTime);
        intent.putExtra("num_passengers", booking.getPassengers());
        intent.putExtra("passengers", booking.numberOfPassengers);
        intent.putExtra("vehicleTypeName", booking.vehicleTypeName);

        intent.putExtra("paymentType", booking.paymentType);
        intent.putExtra("cardId", booking.cardId);

        intent.putExtra("destinationAddress",booking.destinationAddress);
        intent.putExtra("destinationPostcode",booking.destinationPostcode);
        intent.putExtra("isPaidByAccount",booking.isPaidByAccount);

        intent.putExtra(EXTRA_BOOKING_TOTAL, booking.dTotal);

        intent.putExtra(WAIT_TIME, booking.waitTime);
        pActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_completion);
        // The content frame is the lookup root for UiUtils.setText and the anchor for the
        // permission checks.
        mRootView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);

        Toolbar actionBar = (Toolbar)findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.lt_custom_abs_normal);

        TextView lb_title = (TextView)findViewById(R.id.ab_title);
        lb_title.setText(R.string.lb_booking_complete);
        UiUtils.setText(mRootView, R.id.txt_address, getIntent().getStringExtra("destination"));
        Integer passengers = getIntent().getIntExtra("passengers", 0);
        Integer paymentType = getIntent().getIntExtra("paymentType", -1);
        long cardId = getIntent().getLongExtra("cardId", -1 );
        // cardId defaults to -1 when the extra is absent, and the returned card is dereferenced
        // only in the paymentType branch below.
        Card card = AmberDataHelper.getCardFromDataBase(cardId);
        Long bookingTime = getIntent().getLongExtra("booking_time", 0);

        // Yields either the "as soon as possible" text or a formatted time; see
        // determinePickupMessage.
        String pickupMessage = determinePickupMessage(bookingTime);

        UiUtils.setText(mRootView, R.id.txt_booking_time, pickupMessage);

        UiUtils.setText(mRootView, R.id.txt_post_code, getIntent().getStringExtra("post_code"));

        String bookingReference = getIntent().getStringExtra("bookingReference");
        NotificationIntentService.generateNotificationInTime(this, this.getString(R.string.lb_rate_your_journey), getIntent().getLongExtra("booking_time", 0), bookingReference);

        boolean isPaidByAccount = getIntent().getBooleanExtra(IS_PAID_BY_ACCOUNT, false);

        // There are three display cases: card whenever paymentType was supplied (anything but the
        // -1 default), then account, then cash. In the card case " Card" is appended unless the
        // name already contains "card" in any case, so "Visa" becomes "Visa Card" while "Debit
        // card" stays as it is.
        if (paymentType != -1) {
            findViewById(R.id.separator).setVisibility(View.VISIBLE);
            ImageView imv = (ImageView) findViewById(R.id.ic_card);
            imv.setImageResource(card.getTypeCompletion());
            if (card.cardName.toLowerCase().contains("card")){
                ((TextView)findViewById(R.id.nameCard)).setText(getString(R.string.payment_method) + " " + card.cardName);
            } else {
                ((TextView)findViewById(R.id.nameCard)).setText(getString(R.string.payment_method) + " " + card.cardName + " Card");
            }
            ((TextView)findViewById(R.id.numberCard)).setText("**** " + card.cardLastfour);
        } else if (isPaidByAccount) {
            findViewById(R.id.ic_card).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.numberCard)).setText(R.string.payment_type_account);
        } else {
            findViewById(R.id.ic_card).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.numberCard)).setText(R.string.payment_type_cash);
        }

        // Boolean.valueOf is true only for the text "true" in any case, so any other resource
        // value falls through to the passenger count. For example, 3 passengers shows "1-4" plus
        // the label, and 6 shows the num_passengers string.
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.show_vehicle_type))) {
            UiUtils.setText(mRootView, R.id.txt_passengers,
                    (getIntent().getStringExtra("vehicleTypeName")));
        } else if (passengers < 5) {
            UiUtils.setText(mRootView, R.id.txt_passengers,
                    "1-4" + getString(R.string.lb_passengers_space));
        } else {
            UiUtils.setText(mRootView, R.id.txt_passengers,
                    getIntent().getStringExtra("num_passengers") + getString(R.string.lb_passengers_space));
        }

        // A missing total defaults to -1, which hides the fare row. The fare_estimate resource
        // must also read "true" for the row to appear.
        Double bookingTotal = getIntent().getDoubleExtra(EXTRA_BOOKING_TOTAL, -1);
        boolean showFare = Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate));
        if (bookingTotal < 0 || !showFare) {
            findViewById(R.id.lyFare).setVisibility(View.GONE);
        } else {
            findViewById(R.id.separator).setVisibility(View.VISIBLE);
            findViewById(R.id.lyFare).setVisibility(View.VISIBLE);

            String total = getTotal(bookingTotal);
            // With prepay on, a booking with no card (cardId left at -1) that is not on account
            // shows the metered-fare text in place of the amount.
            if (Boolean.valueOf(this.getString(R.string.prepay_enabled)) && cardId == -1 && !isPaidByAccount) {
                total = getString(R.string.metered_fare);
            }

            TextView tvTotal = (TextView) findViewById(R.id.tv_total);
            tvTotal.setVisibility(View.VISIBLE);
            tvTotal.setText(total);
        }

        String destinationPostcode = getIntent().getStringExtra("destinationPostcode");
        String destinationAddress = getIntent().getStringExtra("destinationAddress");
        // The destination rows appear only when both the address and the postcode are non-empty;
        // otherwise all three views are hidden.
        if (!destinationAddress.isEmpty() && !destinationPostcode.isEmpty()) {
            findViewById(R.id.lb_to).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_address_dest).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_post_code_dest).setVisibility(View.VISIBLE);
            UiUtils.setText(mRootView, R.id.txt_address_dest, destinationAddress);
            UiUtils.setText(mRootView, R.id.txt_post_code_dest, destinationPostcode);
        } else {
            findViewById(R.id.lb_to).setVisibility(View.GONE);
            findViewById(R.id.txt_address_dest).setVisibility(View.GONE);
            findViewById(R.id.txt_post_code_dest).setVisibility(View.GONE);
        }

    }

    /**
     * An ASAP booking with a positive wait shows the booking time plus that many minutes, so a
     * 12-minute wait shows a time 12 minutes after bookingTime. An ASAP booking without a wait
     * keeps the default text, and a scheduled booking shows its own time.
     */
    private String determinePickupMessage (Long bookingTime) {
        String pickupMessage = getString(R.string.msg_as_soon_as_possible);

        if (Booking.isAsap(bookingTime)) {
            int waitTime = getIntent().getIntExtra(WAIT_TIME, 0);
            if (waitTime > 0) {
                final Calendar pickupTime = Calendar.getInstance();
                pickupTime.setTimeInMillis(bookingTime);
                pickupTime.add(Calendar.MINUTE, waitTime);
                pickupMessage = UiUtils.convertDate(pickupTime.getTimeInMillis(), this);
            }
        } else {
            pickupMessage = UiUtils.convertDate(bookingTime, this);
        }

        return pickupMessage;
    }



    /**
     * The toolbar's home item leaves the screen the same way as the Done button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onDone(null);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * CLEAR_TOP returns to an existing HomeActivity and drops the activities above it, and
     * finish() removes this screen as well.
     */
    public void onDone(View button) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Finishing here keeps Back on the feedback screen from returning to this summary.
     */
    public void onFeedBackClicked(View button) {
        LeaveFeedbackActivity.show(this);
        finish();
    }

    @Override
    public void checkPermissions() {
        _checkAllPermissions(this, mRootView, DangerousPermissionGroup.ALL);
    }

    @Override
    public void onPermissionDenied(String permission) {

    }

    /**
     * Returns an empty string for null, NaN or negative values; onCreate only calls it once the
     * total is known to be non-negative.
     */
    private String getTotal(Double dFareEstimate) {
        final StringBuilder sb = new StringBuilder();
        if (dFareEstimate != null && !dFareEstimate.isNaN() && dFareEstimate >= 0) {
            sb.append(UiUtils.formatAmount(dFareEstimate));
        }
        return sb.toString();
    }

}
