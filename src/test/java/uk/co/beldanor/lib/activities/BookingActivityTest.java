/*
 * The booking screen is tested against the test server: zone info and the wait countdown, the time
 * wheels, house number and driver notes. Also covered are quotes, promotions, tips, payments,
 * reminders, fully booked slots, out-of-area pickups and existing bookings. Every test signs in
 * through home() and reaches the screen in one of two ways. open() hands it a pickup directly.
 * fromHome() searches and taps list rows on the home and destination screens. Expected fares are
 * asked from the server with the same quote parameters the screen should send, so the tests do not
 * hard-code prices. Waits go through AppRunner.waitFor polling, because the server answers in real
 * time.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.beldanor.lib.AppRunner.place;
import static uk.co.beldanor.lib.AppRunner.waitFor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Callable;

import io.realm.Realm;
import kankan.wheel.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.beldanor.lib.AppRunner;
import uk.co.beldanor.lib.Flags;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.TestServer;
import uk.co.beldanor.lib.activities.dialogs.OutOfAreaDialog;
import uk.co.beldanor.lib.activities.onboarding.CardActivity;
import uk.co.beldanor.lib.activities.promos.PromotionRepositoryImpl;
import uk.co.beldanor.lib.activities.promos.api.model.Discount;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.services.ReminderService;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.view.ChoosePassengerDialogFragment;

/** The booking screen's jobs, against the stand-in server (addresses from its Seed and KnownPlaces). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class BookingActivityTest {

    /**
     * Each array holds a latitude then a longitude: the airport pickup, and Temple Newsam, where
     * fillSlot books the whole fleet.
     */
    private static final double[] AIRPORT = {53.8659, -1.6606}, TEMPLE_NEWSAM = {53.7844, -1.4597};

    @Test
    public void zoneInfoRunsTheCountdownThenShowsTheWaitTime() throws Exception {
        LocationDetails pickup = place("Leeds Bradford Airport, Whitehouse Lane, Yeadon LS19 7TU", AIRPORT[0], AIRPORT[1]);
        BookingActivity booking = open(pickup);
        // Asks the server for the same pickup's zone info, to learn the wait it will report to the
        // screen.
        int wait = ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "private/mobileapp/zoneinfov1",
                pickup.prepareZoneInfoParamsLocation()).getInt("waitTime");
        waitForZoneInfo(booking);
        // A tolerance of 1 minute allows for the countdown ticking between the server's answer and
        // the read.
        assertEquals(wait, Integer.parseInt(timer(booking)), 1);
        assertEquals(View.VISIBLE, booking.findViewById(R.id.lt_wait_bar).getVisibility());
        assertFalse(booking.findViewById(R.id.txt_wait_hint).isShown());
    }

    @Test
    public void wheelsSetTheBookedTimeNotBeforeNowNorTheWait() throws Exception {
        BookingActivity booking = open(place("Leeds Bradford Airport, Whitehouse Lane, Yeadon LS19 7TU", AIRPORT[0], AIRPORT[1]));
        waitForZoneInfo(booking);
        int wait = Integer.parseInt(timer(booking));
        // The default booked time must be at least the wait from now, less one minute of slack;
        // with a wait of 12 that is now + 11 × 60,000 ms.
        assertTrue(booking.getBookingTime().getTimeInMillis() >= System.currentTimeMillis() + (wait - 1) * 60000L);

        WheelView day = (WheelView) booking.findViewById(R.id.day), hour = (WheelView) booking.findViewById(R.id.hour),
                mins = (WheelView) booking.findViewById(R.id.mins);
        // The screen's idea of now becomes 10:07 today. Moving the day wheel away and back then
        // makes the wheels check against it.
        nowAt(booking, 10, 7);
        day.setCurrentItem(1);
        day.setCurrentItem(0);
        int shown = hour.getCurrentItem();
        hour.setCurrentItem(9);
        // Hour item 9 is expected to be refused because it is before 10:07, so the wheel keeps the
        // hour it showed.
        assertEquals(shown, hour.getCurrentItem());

        day.setCurrentItem(1);
        hour.setCurrentItem(10);
        mins.setCurrentItem(6);
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DATE, 1);
        expected.set(Calendar.HOUR_OF_DAY, 10);
        expected.set(Calendar.MINUTE, 30);
        // On tomorrow nothing is in the past, so hour item 10 is 10 o'clock and minute item 6 is
        // expected to be :30, which means 6 slots of 5 minutes.
        assertEquals(UiUtils.convertTimeToString(expected), UiUtils.convertTimeToString(booking.getBookingTime()));
    }

    @Test
    public void dayWheelKeepsALaterSlotOfTheCurrentHour() throws Exception {
        BookingActivity booking = open(place("Trinity Leeds, Albion Street, Leeds LS1 5AT", 53.7961, -1.5446));
        WheelView day = (WheelView) booking.findViewById(R.id.day), mins = (WheelView) booking.findViewById(R.id.mins);
        // Now is set to minute 7 of the current hour, so slot 3 of this hour is still in the
        // future.
        nowAt(booking, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), 7);
        day.setCurrentItem(1);
        day.setCurrentItem(0);
        int slot = 3;
        mins.setCurrentItem(slot);
        day.setCurrentItem(1);
        day.setCurrentItem(0);
        // Changing the day and coming back keeps the chosen later slot, and day 0 stays selected.
        assertEquals(slot, mins.getCurrentItem());
        assertEquals(0, day.getCurrentItem());
    }

    @Test
    public void missingHouseNumberStopsTheBooking() throws Exception {
        LocationDetails pickup = place("Trinity Leeds, Albion Street, Leeds LS1 5AT, UK", 53.7966, -1.5441);
        // houseRequired makes the screen show the house number field and demand it.
        pickup.houseRequired = true;
        BookingActivity booking = open(pickup);
        EditText house = (EditText) booking.findViewById(R.id.etxt_house_no);
        assertEquals(View.VISIBLE, house.getVisibility());

        booking.findViewById(R.id.btn_book).performClick();
        AppRunner.idle(1000);
        // Booking without a house number marks the field with the red background and stays on the
        // normal pay layout.
        assertEquals(ContextCompat.getDrawable(booking, R.drawable.bg_etxt_amber_red).getConstantState(),
                house.getBackground().getConstantState());
        assertEquals(View.VISIBLE, booking.findViewById(R.id.lyPayNormal).getVisibility());

        house.setText("12");
        assertNotNull(house.getCompoundDrawables()[2]);
        // A touch-up 2 px inside the right edge lands on the right compound drawable, the clear
        // icon. It empties the field, and the icon goes away with the text.
        house.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, house.getWidth() - 2, 2, 0));
        assertEquals("", house.getText().toString());
        assertNull(house.getCompoundDrawables()[2]);

        house.setText("12");
        booking.findViewById(R.id.btn_book).performClick();
        assertEquals(View.GONE, house.getVisibility());
        // After a valid Book the field hides, and the number is put before the place name in the
        // shown address; the comparison ignores case.
        assertEquals("12, trinity leeds", text(booking, R.id.txt_address).toLowerCase());
        waitForPayment(booking);
    }

    @Test
    public void noteToTheDriverIsCountedAndSaved() throws Exception {
        BookingActivity booking = open(place("Trinity Leeds, Albion Street, Leeds LS1 5AT", 53.7961, -1.5446));
        booking.findViewById(R.id.btn_note).performClick();
        assertEquals(View.VISIBLE, booking.findViewById(R.id.lt_note).getVisibility());
        assertEquals(View.GONE, booking.findViewById(R.id.btn_book).getVisibility());
        EditText note = (EditText) booking.findViewById(R.id.etxt_notes);
        note.setText("Ring at the gate");
        // "Ring at the gate" has 16 characters, so the counter shows 104, which is 120 minus 16.
        assertEquals("104", ((TextView) booking.findViewById(R.id.txt_counter)).getText().toString());

        booking.findViewById(R.id.ly_done).performClick();
        assertEquals(View.GONE, booking.findViewById(R.id.lt_note).getVisibility());
        assertEquals("Note saved", ((TextView) booking.findViewById(R.id.textButtonNote)).getText().toString());
        assertEquals(View.VISIBLE, booking.findViewById(R.id.tickImage).getVisibility());

        booking.findViewById(R.id.btn_note).performClick();
        note.setText("");
        // With the note panel open, back closes the panel instead of the activity. The empty note
        // resets the button's label.
        booking.onBackPressed();
        assertFalse(booking.isFinishing());
        assertEquals(View.VISIBLE, booking.findViewById(R.id.btn_book).getVisibility());
        assertEquals(booking.getString(R.string.lb_note_nto_driver),
                ((TextView) booking.findViewById(R.id.textButtonNote)).getText().toString());
    }

    @Test
    public void vehicleAndPromotionChangesReQuote() throws Exception {
        storePromotion();
        final BookingActivity booking = (BookingActivity) fromHome("Trinity", "Headingley");
        Spinner promos = (Spinner) booking.findViewById(R.id.promo_spinner);
        HashMap<String, String> quote = trinityToHeadingleyForEight();
        // The expected quote after the vehicle selector returns a minibus for eight passengers.
        quote.put("vehicle_type", "minibus");

        ((View) booking.findViewById(R.id.ivVehicleSelected).getParent()).performClick();
        ShadowActivity.IntentForResult selector = shadowOf(booking).getNextStartedActivityForResult();
        assertEquals(100, selector.requestCode);
        assertTrue(selector.intent.hasExtra("vehicleTypesRequest"));
        // Feeds the selector's answer back under request code 100, as the real selector would
        // return it.
        shadowOf(booking).receiveResult(selector.intent, Activity.RESULT_OK,
                new Intent().putExtra("VehicleType", "minibus").putExtra("PassengerNumber", 8));
        // The expected fare is the server's minimumPrice for the same quote, formatted as the
        // screen shows it.
        final String minibus = UiUtils.formatAmount(prices(quote).getDouble("minimumPrice"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fare(booking).equals(minibus);
            }
        });

        promos.setSelection(1);
        quote.put("voucherify_code", "TENOFF");
        // With the promotion chosen, the fare is expected as the full price, a space, then the
        // discounted price.
        final String discounted = minibus + " " + UiUtils.formatAmount(prices(quote).getDouble("priceAfterDiscount"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fare(booking).equals(discounted);
            }
        });
    }

    @Test
    public void fareComesFromTheDestinationChosenWithTheTip() throws Exception {
        storePromotion();
        // Tips must be on before the screen opens, so that tip and total are shown.
        AmberApp.getSettings().setDefaultTipsEnabled(true);
        final BookingActivity booking = open(place("Trinity Leeds, Albion Street, Leeds LS1 5AT", 53.7961, -1.5446));
        booking.findViewById(R.id.fareEstimateButton).performClick();
        Intent intent = AppRunner.nextIntent(booking);
        // The fare estimate button opens DestinationActivity for result under request code 999.
        assertEquals(999, shadowOf(booking).getNextStartedActivityForResult().requestCode);
        // The started activity is not run by Robolectric, so it is built from the recorded intent.
        final Activity destination = Robolectric.buildActivity(DestinationActivity.class, intent).setup().get();
        choose(destination, "Headingley");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return destination.isFinishing();
            }
        });
        assertEquals(999, shadowOf(destination).getResultCode());
        // Hands the destination's result to the booking screen, the same result code and intent it
        // finished with.
        shadowOf(booking).receiveResult(intent, 999, shadowOf(destination).getResultIntent());

        assertEquals("Headingley Stadium", ((TextView) booking.findViewById(R.id.txt_destination)).getText().toString());
        double price = Double.parseDouble(fare(booking));
        java.lang.reflect.Field total = BookingActivity.class.getDeclaredField("mPriceBeforeDiscount");
        total.setAccessible(true);
        // The private mPriceBeforeDiscount is read by reflection. It must match the shown fare to
        // within 0.005.
        assertEquals(price, total.getDouble(booking), 0.005);
        // The tip is a tenth of the fare: for a fare of 12.00 the tip shows 1.20 and the total
        // 13.20.
        assertEquals(UiUtils.formatAmount(price / 10), ((TextView) booking.findViewById(R.id.txt_tip_amount)).getText().toString());
        assertEquals(UiUtils.formatAmount(price + price / 10), ((TextView) booking.findViewById(R.id.txt_total_amount)).getText().toString());

        booking.findViewById(R.id.fareInfoButton).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals(fare(booking), ((TextView) details.findViewById(R.id.exampleFare)).getText().toString());
        // The details dialog repeats the shown fare, with the note for a fixed fare.
        assertEquals(booking.getString(R.string.lb_fare_note_fixed), ((TextView) details.findViewById(R.id.fareNote)).getText().toString());
    }

    @Test
    public void cashBookingFromHomeReachesCompletion() throws Exception {
        Activity booking = fromHome("Trinity", "Headingley");
        waitForZoneInfo((BookingActivity) booking);
        booking.findViewById(R.id.btn_book).performClick();
        waitForPayment(booking);
        booking.findViewById(R.id.btn_pay_cash).performClick();
        Intent intent = AppRunner.nextIntent(booking);
        // Paying cash finishes the booking screen and starts CompletionActivity, which is built by
        // hand from that intent.
        assertTrue(booking.isFinishing());
        Activity done = Robolectric.buildActivity(CompletionActivity.class, intent).setup().get();

        String reference = intent.getStringExtra("bookingReference");
        assertEquals("Trinity Leeds", text(done, R.id.txt_address));
        assertEquals("Headingley Stadium", text(done, R.id.txt_address_dest));
        assertEquals(done.getString(R.string.payment_type_cash), text(done, R.id.numberCard));
        assertEquals("1-4 passengers", text(done, R.id.txt_passengers));
        // A cash booking without a set fare shows the metered_fare text as its total.
        assertEquals(done.getString(R.string.metered_fare), text(done, R.id.tv_total));
        assertFalse(text(done, R.id.txt_booking_time).isEmpty());
        boolean reminder = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) done.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            // Looks through every scheduled alarm for one that starts ReminderService with this
            // booking's reference.
            reminder |= fired.getComponent().getClassName().equals(ReminderService.class.getName())
                    && reference.equals(fired.getStringExtra("bookingRef"));
        }
        assertTrue(reminder);

        // Booking from the pickup is expected to have stored it in the location table with a use
        // count above zero.
        assertTrue(count("SELECT count(*) FROM location WHERE description LIKE 'Trinity%' AND count > 0") > 0);
        // Exactly one history row with this reference has an active_booking row.
        assertEquals(1, count("SELECT count(*) FROM history h JOIN active_booking a ON a.id_history = h._id"
                + " WHERE h.reference = '" + reference + "'"));
    }

    @Test
    public void bookingRefusedByTheServerShowsItsText() throws Exception {
        BookingActivity booking = open(place("Temple Newsam House, Temple Newsam Road, Leeds LS15 0AE", TEMPLE_NEWSAM[0], TEMPLE_NEWSAM[1]));
        waitForZoneInfo(booking);
        // The slot is filled only after the screen has loaded its zone info, at the time the
        // wheels give. Book then still reaches payment, and the server turns down the booking when
        // cash is chosen.
        fillSlot(setWheels(booking, 12, 15, 0));
        booking.findViewById(R.id.btn_book).performClick();
        waitForPayment(booking);
        booking.findViewById(R.id.btn_pay_cash).performClick();
        Intent error = AppRunner.nextIntent(booking);
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        // The server's refusal text is shown as it comes, on ErrorActivity with the server-message
        // title.
        assertEquals("Sorry, we are fully booked at that time", text(screen, R.id.txt_error));
        assertEquals(screen.getString(R.string.lb_server_message), screen.getTitle().toString());
    }

    @Test
    public void fullyBookedTimeOffersTheNearestBookableTime() throws Exception {
        Calendar slot = Calendar.getInstance();
        slot.add(Calendar.DATE, 10);
        slot.set(Calendar.HOUR_OF_DAY, 12);
        slot.set(Calendar.MINUTE, 0);
        // Here the slot is filled before the screen opens: ten days ahead, in the half hour from
        // 12:00.
        fillSlot(slot);
        BookingActivity booking = open(place("Temple Newsam House, Temple Newsam Road, Leeds LS15 0AE", TEMPLE_NEWSAM[0], TEMPLE_NEWSAM[1]));
        waitForZoneInfo(booking);
        // Day item 10, hour item 12 and slot 2 pick a time in that full half hour, so Book goes to
        // FullyBookedActivity instead of payment.
        setWheels(booking, 10, 12, 2);
        booking.findViewById(R.id.btn_book).performClick();
        Intent full = AppRunner.nextIntent(booking);
        assertEquals(FullyBookedActivity.class.getName(), full.getComponent().getClassName());
        slot.set(Calendar.MINUTE, 30);
        slot.set(Calendar.SECOND, 0);
        slot.set(Calendar.MILLISECOND, 0);
        // The nearest bookable time offered is expected at 12:30 that day, the next half hour,
        // with seconds and milliseconds at zero.
        assertEquals(slot.getTimeInMillis(), full.getLongExtra("nearestTime", 0));
        Activity screen = Robolectric.buildActivity(FullyBookedActivity.class, full).setup().get();
        assertTrue(text(screen, R.id.txt_fully_booked).contains(UiUtils.convertDate(slot.getTimeInMillis(), screen)));
    }

    @Test
    public void outOfAreaPickupHasNoFareNorWaitAndIsRefused() throws Exception {
        AmberApp.getSettings().setDefaultTipsEnabled(true);
        // Bradford is stored as a known location, so fromHome finds it in the list without a
        // search.
        AmberDataHelper.addOrUpdateLocation(place("Bradford Interchange, Bridge Street, Bradford BD1 1TU, UK", 53.7910, -1.7500));
        final BookingActivity booking = (BookingActivity) fromHome("Bradford", "Headingley");
        // Outside the served area the fare is shown as unavailable, and the tip is hidden even
        // though tips are on.
        assertEquals(booking.getString(R.string.fare_unavailable), fare(booking));
        assertEquals(View.GONE, booking.findViewById(R.id.txt_tip_amount).getVisibility());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return booking.findViewById(R.id.txt_wait_hint).getVisibility() == View.VISIBLE;
            }
        });
        // The wait hint replaces the wait bar, which is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, booking.findViewById(R.id.lt_wait_bar).getVisibility());
        booking.findViewById(R.id.btn_book).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof OutOfAreaDialog);
        // Book shows OutOfAreaDialog and starts no activity.
        assertNull(shadowOf(booking).getNextStartedActivity());
    }

    @Test
    @Config(shadows = Flags.class)
    public void passengersAboveFourAreAskedAboutThenReQuote() throws Exception {
        // Both flags hide the vehicle choice, so the passenger button is the only way to change
        // the passenger count.
        Flags.set(R.string.show_vehicle_selector, "false");
        Flags.set(R.string.show_vehicle_type, "false");
        final BookingActivity booking = (BookingActivity) fromHome("Trinity", "Headingley");
        booking.findViewById(R.id.btn_passengers).performClick();
        AppRunner.idle(100);
        Dialog chooser = ((ChoosePassengerDialogFragment) booking.getSupportFragmentManager()
                .findFragmentByTag("ChoosePassengerDialogFragment")).getDialog();
        ((android.app.AlertDialog) chooser).getListView().performItemClick(null, 4, 4);
        AppRunner.idle(100);
        Dialog more = ShadowDialog.getLatestDialog();
        assertTrue(more instanceof BookingActivity.PassengersDialog);
        more.findViewById(R.id.btn_no).performClick();
        // Answering no in PassengersDialog is expected to set eight passengers.
        assertEquals("8", text(booking, R.id.numPassengers));

        HashMap<String, String> quote = trinityToHeadingleyForEight();
        final String eightSeater = UiUtils.formatAmount(prices(quote).getDouble("minimumPrice"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fare(booking).equals(eightSeater);
            }
        });
    }

    @Test
    @Config(shadows = Flags.class)
    public void withNoWayToPayBookingOffersToAddACard() throws Exception {
        // With cash payments off and no card stored, there is no way to pay.
        Flags.set(R.string.cash_payments_enabled, "false");
        BookingActivity booking = open(place("Trinity Leeds, Albion Street, Leeds LS1 5AT", 53.7961, -1.5446));
        assertEquals(View.GONE, booking.findViewById(R.id.btn_pay_cash).getVisibility());
        booking.findViewById(R.id.btn_book).performClick();
        android.support.v7.app.AlertDialog alert = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(booking.getString(R.string.alert_message_no_payment_method), text(alert, android.R.id.message));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the no-payment alert is expected to open CardActivity.
        Activity card = AppRunner.next(booking);
        assertTrue(card instanceof CardActivity);
        ArrayList<View> add = new ArrayList<>();
        // Finds every view showing the add_card text and clicks only the buttons among them.
        card.getWindow().getDecorView().findViewsWithText(add, card.getString(R.string.add_card), View.FIND_VIEWS_WITH_TEXT);
        for (View view : add) {
            if (view instanceof Button) {
                view.performClick();
            }
        }
        Intent cards = AppRunner.nextIntent(card);
        assertEquals(ListCardsActivity.class.getName(), cards.getComponent().getClassName());
        // The card list is told that it was opened from a booking.
        assertTrue(cards.getBooleanExtra("fromBooking", false));
    }

    @Test
    public void aBookingTheServerAlreadyHoldsIsRetrieved() throws Exception {
        Activity home = home();
        LocationDetails pickup = place("Kirkgate Market, Vicar Lane, Leeds LS2 7HY", 53.7974, -1.5402);
        String[] references = new String[2];
        for (int i = 0; i < 2; i++) {
            BookingActivity.show(home, pickup);
            BookingActivity booking = (BookingActivity) AppRunner.next(home);
            // Each pass books the same pickup at day item 2, hour item 9, slot 0.
            setWheels(booking, 2, 9, 0);
            booking.findViewById(R.id.btn_book).performClick();
            waitForPayment(booking);
            booking.findViewById(R.id.btn_pay_cash).performClick();
            Intent done = AppRunner.nextIntent(booking);
            assertEquals(CompletionActivity.class.getName(), done.getComponent().getClassName());
            references[i] = done.getStringExtra("bookingReference");
        }
        // The second booking at the same place and time is expected to show the msg_long_booking
        // toast. It returns the reference of the first booking instead of making a new one.
        assertEquals(home.getString(R.string.msg_long_booking), ShadowToast.getTextOfLatestToast());
        assertEquals(references[0], references[1]);
    }

    @Test
    public void cashAfterARefusedCardIsBookedAndShownAsCash() throws Exception {
        BookingActivity booking = open(place("Trinity Leeds, Albion Street, Leeds LS1 5AT", 53.7961, -1.5446));
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            Card visa = new Card();
            // Both cards carry a card id the server does not know, so paying by card is refused
            // with "Unknown card".
            visa.cardId = "not-registered";
            visa.cardType = Card.VISA;
            visa.cardName = "Visa";
            visa.cardLastfour = i == 0 ? "4242" : "1881";
            ids[i] = AmberDataHelper.insertNewCard(visa);
        }
        booking.findViewById(R.id.btn_book).performClick();
        waitForPayment(booking);
        // The other card is chosen, the payment cancelled and the first card deleted: Book offers the one left.
        boolean first4242 = text(booking, R.id.numberCard).endsWith("4242");
        booking.findViewById(R.id.change).performClick();
        booking.cancelPayment(null);
        AppRunner.idle(1000);
        // Deletes the card that was shown first, index 0 when that was 4242, so the other one is
        // expected next.
        AmberDataHelper.deleteCardFromDataBase(ids[first4242 ? 0 : 1]);
        booking.findViewById(R.id.btn_book).performClick();
        waitForPayment(booking);
        assertEquals(first4242 ? "**** 1881" : "**** 4242", text(booking, R.id.numberCard));
        booking.findViewById(R.id.lyCard).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals("Unknown card", AppRunner.nextIntent(booking).getStringExtra("message"));

        booking.findViewById(R.id.btn_pay_cash).performClick();
        Intent done = AppRunner.nextIntent(booking);
        assertEquals(CompletionActivity.class.getName(), done.getComponent().getClassName());
        // Both extras default to 0 here, so -1 shows that the screen put the cash values in and
        // did not leave a card behind.
        assertEquals(-1, done.getIntExtra("paymentType", 0));
        assertEquals(-1, done.getLongExtra("cardId", 0));
    }

    // ---- helpers

    private static Activity home() throws Exception {
        // Each test signs in the same user again. next() moves from the first screen to the home
        // screen.
        AppRunner.signIn("07700900117", "Ann Booker", "ann@example.com");
        return AppRunner.next(AppRunner.launch());
    }

    /** Opens the booking screen for the pickup as BookingActivity.show does (Home without book_with_destination). */
    private static BookingActivity open(LocationDetails pickup) throws Exception {
        Activity home = home();
        BookingActivity.show(home, pickup);
        return (BookingActivity) AppRunner.next(home);
    }

    /** Home -> the pickup (searched, or stored) -> DestinationActivity -> the destination found -> booking screen. */
    private static Activity fromHome(String pickup, String destination) throws Exception {
        Activity home = home();
        // Bradford is only tapped, not searched. It must already be stored, as in
        // outOfAreaPickupHasNoFareNorWaitAndIsRefused.
        if (!pickup.equals("Bradford")) {
            search(home, pickup);
        }
        click(home, pickup);
        return choose(AppRunner.next(home), destination);
    }

    private static Activity choose(Activity destination, String text) {
        search(destination, text);
        click(destination, text);
        // Returns the booking screen only when the destination screen was opened with fromHouse;
        // otherwise it returns null.
        return destination.getIntent().getBooleanExtra("fromHouse", false) ? AppRunner.next(destination) : null;
    }

    private static void search(Activity screen, String text) {
        EditText field = (EditText) screen.findViewById(R.id.etxt_searchField);
        field.setText(text);
        // An Enter key-down submits the search, as from the keyboard.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Taps the first row of the screen's list that shows the text. */
    private static void click(final Activity screen, final String text) {
        final ListView list = (ListView) screen.findViewById(android.R.id.list);
        final int[] row = {-1};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Rows are Cursor rows (read by their description column) or LocationDetails. The
                // scan stops at the first row whose text holds the search text.
                for (int i = 0; i < list.getCount() && row[0] < 0; i++) {
                    Object item = list.getAdapter().getItem(i);
                    String shown = item instanceof Cursor ? ((Cursor) item).getString(((Cursor) item).getColumnIndex("description"))
                            : ((LocationDetails) item).description;
                    row[0] = shown.contains(text) ? i : -1;
                }
                // Polling goes on until a matching row shows up, since the list fills only after
                // the search returns.
                return row[0] >= 0;
            }
        });
        // Taps the matching row with the adapter's own item id.
        list.performItemClick(null, row[0], list.getAdapter().getItemId(row[0]));
    }

    private static void waitForZoneInfo(final BookingActivity booking) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String before = timer(booking);
                AppRunner.idle(200);
                // Zone info counts as loaded when the timer text is not empty and did not change
                // over 200 ms of idling.
                return !before.isEmpty() && before.equals(timer(booking));
            }
        });
    }

    private static void waitForPayment(final Activity booking) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The pay-by-card layout becomes visible when the payment step is reached.
                return booking.findViewById(R.id.lyPayByCard).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** Sets the time the screen takes as now (its wheels check against it) to today at hour:minute. */
    private static void nowAt(Activity booking, int hour, int minute) throws ReflectiveOperationException {
        java.lang.reflect.Field field = BookingActivity.class.getDeclaredField("mNow");
        field.setAccessible(true);
        // The Calendar held by the screen is changed in place, so nothing needs to be written
        // back.
        Calendar now = (Calendar) field.get(booking);
        now.set(Calendar.HOUR_OF_DAY, hour);
        now.set(Calendar.MINUTE, minute);
    }

    /** The text in the middle of the wait-time ring (the stand-in ProgressWheel keeps it in mText). */
    private static String timer(Activity booking) {
        try {
            // The view's mText field is read by reflection. A missing field fails the test as an
            // AssertionError.
            java.lang.reflect.Field text = booking.findViewById(R.id.timer_wait_car).getClass().getDeclaredField("mText");
            text.setAccessible(true);
            return (String) text.get(booking.findViewById(R.id.timer_wait_car));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String fare(Activity booking) {
        return text(booking, R.id.txt_fare);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Calendar setWheels(BookingActivity booking, int day, int hour, int slot) {
        ((WheelView) booking.findViewById(R.id.day)).setCurrentItem(day);
        ((WheelView) booking.findViewById(R.id.hour)).setCurrentItem(hour);
        ((WheelView) booking.findViewById(R.id.mins)).setCurrentItem(slot);
        // The arguments are item indexes on the day, hour and minute wheels. The screen's booking
        // time for them is returned.
        return booking.getBookingTime();
    }

    /** Books every car of the stand-in's fleet (Seed.CARS, 7) at Temple Newsam in the half hour of the time. */
    private static void fillSlot(Calendar time) throws Exception {
        // Makes sure the server has started before the direct requests below.
        TestServer.get();
        for (int i = 0; i < 7; i++) {
            HashMap<String, String> params = new HashMap<>();
            params.put("uuid", "other-device-" + i);
            // Each booking uses its own uuid and telephone number, so the server counts seven
            // different customers.
            params.put("telephone", "0770090020" + i);
            params.put("pickupDescription", "Temple Newsam House");
            params.put("pickupLatitude", String.valueOf(TEMPLE_NEWSAM[0]));
            params.put("pickupLongitude", String.valueOf(TEMPLE_NEWSAM[1]));
            params.put("bookTime", UiUtils.convertTimeToString(time));
            // Every one of the seven bookings must succeed, or the slot would not be full.
            assertEquals(1, ServerFacade.requestJson("private/mobileapp/bookv1", params).getInt("success"));
        }
    }

    /** A quote request from Trinity Leeds to Headingley Stadium for eight passengers. */
    private static HashMap<String, String> trinityToHeadingleyForEight() {
        HashMap<String, String> quote = new HashMap<>();
        quote.put("pickupLatitude", "53.7961");
        quote.put("pickupLongitude", "-1.5446");
        quote.put("destLatitude", "53.8176");
        quote.put("destLongitude", "-1.5822");
        quote.put("numberOfPassengers", "8");
        return quote;
    }

    private static JSONObject prices(HashMap<String, String> quote) throws Exception {
        // Sends the quote through ServerFacade.store and parses the answer. Only the first entry
        // of prices is used.
        JSONArray prices = new JSONObject(ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/quotev1", quote))
                .getJSONArray("prices");
        return prices.getJSONObject(0);
    }

    private static void storePromotion() {
        Discount tenPercent = new Discount();
        tenPercent.setType(2);
        tenPercent.setOff(10);
        // Stores the promotion with code TENOFF in Realm, so the booking screen's promotion
        // spinner can offer it.
        new PromotionRepositoryImpl(Realm.getDefaultInstance())
                .storePromotion(new Promotion("10% off", "10% off your next ride", "TENOFF", true, tenPercent));
    }

    private static long count(String sql) {
        // longForQuery returns the first column of the first row, here the count.
        return android.database.DatabaseUtils.longForQuery(DataBaseHelper.getDB(), sql, null);
    }
}
