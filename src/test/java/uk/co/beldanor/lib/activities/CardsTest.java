/*
 * Robolectric tests of adding, listing, choosing and deleting payment cards, where card entry runs
 * Judo's RegisterCardActivity. Judo.testAcceptedCardNumber and testAcceptedCardExpiry are static
 * fields. When a test sets them, the Judo screen accepts that card. When they stay null, the third
 * test expects a decline. judoAnswers builds the Judo activity from the intent the caller started
 * and returns its result code and data to the caller. Stored cards are then checked through
 * AmberDataHelper's database queries.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.judopay.Judo;
import com.judopay.RegisterCardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.beldanor.lib.AppRunner;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.onboarding.CardActivity;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.Card;

/** The cards screen: adding a card through the Judo stand-in and the server, listing and deleting it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CardsTest {

    @After
    public void declineAgain() {
        Judo.testAcceptedCardNumber = null;
        Judo.testAcceptedCardExpiry = null;
    }

    @Test
    public void addsListsAndDeletesACardFromTheDrawer() throws Exception {
        AppRunner.signIn("07700900801", "Carla Card", "carla@example.com");
        // Launch leads to home, and the Payments drawer item must open ListCardsActivity, or the
        // cast fails.
        ListCardsActivity cards = (ListCardsActivity) AppRunner.openFromDrawer(AppRunner.next(AppRunner.launch()),
                R.id.nav_payments);

        Judo.testAcceptedCardNumber = "4111111111111111";
        Judo.testAcceptedCardExpiry = "1230";
        cards.findViewById(R.id.imgDone).performClick();
        judoAnswers(cards);
        ListView list = cards.getListView();
        // Adding goes through the server, so this waits until the list holds exactly one row.
        AppRunner.waitFor(() -> list.getCount() == 1);

        // The list's item id is the card's database id, which lets the stored row be read back.
        Card card = AmberDataHelper.getCardFromDataBase(list.getItemIdAtPosition(0));
        assertTrue(card.cardId.startsWith("CARD"));
        // The last four digits "1111" come from the accepted number 4111111111111111. The email
        // matches the signed-in user.
        assertEquals("1111", card.cardLastfour);
        assertEquals(Card.VISA, card.cardType);
        assertEquals("carla@example.com", card.email);
        assertEquals("0.50", card.serviceCharge);
        assertEquals("ABSOLUTE", card.serviceChargeType);

        // Tapping a card opens an AlertDialog, and its positive button confirms the delete.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> list.getCount() == 0);
        assertEquals(0, AmberDataHelper.getCards().getCount());
    }

    @Test
    public void paysABookingByCard() throws Exception {
        AppRunner.signIn("07700900802", "Paula Pay", "paula@example.com");
        Activity home = AppRunner.next(AppRunner.launch());
        Judo.testAcceptedCardNumber = "4111111111111111";
        Judo.testAcceptedCardExpiry = "1230";
        addCard(home, 1);
        // The expiry "1230" stays set, so only the number changes for the second card, and addCard
        // waits for 2 stored cards.
        Judo.testAcceptedCardNumber = "378282246310005";
        addCard(home, 2);

        Intent intent = new Intent(home, BookingActivity.class)
                .putExtra("location_item", AppRunner.place("Trinity Leeds, Albion Street, Leeds LS1 5AT", 53.7961, -1.5446))
                .putExtra("destination", AppRunner.place("Leeds General Infirmary, Great George Street, Leeds LS1 3EX", 53.8016, -1.5526))
                .putExtra("extraMinPrice", 6.0).putExtra("extraMaxPrice", 7.0).putExtra("extraPriceAfterDiscount", 6.0);
        // BookingActivity is built directly with pickup, destination and price extras, skipping
        // the map screens.
        BookingActivity booking = Robolectric.buildActivity(BookingActivity.class, intent).setup().get();
        AppRunner.idle(3000);
        booking.onVehicleSelectorClicked(null);
        // This answers the vehicle picker as if type "5" with 6 passengers had been chosen.
        shadowOf(booking).receiveResult(AppRunner.nextIntent(booking), Activity.RESULT_OK,
                new Intent().putExtra("VehicleType", "5").putExtra("PassengerNumber", 6));
        AppRunner.idle(2000);
        booking.findViewById(R.id.btn_book).performClick();
        AppRunner.idle(2000);
        assertEquals(View.VISIBLE, booking.findViewById(R.id.lyPayByCard).getVisibility());
        // The pay-by-card panel starts on "**** 1111", and change moves it to the card ending
        // 0005.
        assertEquals("**** 1111", text(booking, R.id.numberCard));
        booking.findViewById(R.id.change).performClick();
        assertEquals("**** 0005", text(booking, R.id.numberCard));

        booking.findViewById(R.id.lyCard).performClick();
        Dialog passengers = ShadowDialog.getLatestDialog();
        // Paying asks about passengers first. The first-payment dialog that follows must mention
        // the 2.5% example fare before OK continues.
        passengers.findViewById(R.id.btn_yes).performClick();
        Dialog firstPay = ShadowDialog.getLatestDialog();
        assertTrue(text(firstPay.getWindow().getDecorView(), R.id.exampleFareText).contains("2.5%"));
        firstPay.findViewById(R.id.btn_ok).performClick();

        Activity completion = AppRunner.next(booking);
        assertTrue(completion instanceof CompletionActivity);
        assertEquals("**** 0005", text(completion, R.id.numberCard));
        // The first row of getCardsLastUsed holds a card id in column 0, and that card must be the
        // one just paid with.
        Cursor lastUsed = AmberDataHelper.getCardsLastUsed();
        lastUsed.moveToFirst();
        assertEquals("0005", AmberDataHelper.getCardFromDataBase(lastUsed.getLong(0)).cardLastfour);
    }

    @Test
    public void fromBookingADeclinedCardIsNotStoredAndAnAddedOneReturnsThere() throws Exception {
        AppRunner.signIn("07700900803", "Dan Decline", "dan@example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardActivity.class).putExtra("fromBooking", true);
        CardActivity onboarding = Robolectric.buildActivity(CardActivity.class, intent).setup().get();
        // With "fromBooking" set, entering card details opens ListCardsActivity, which starts Judo
        // at once without a tap.
        onboarding.enterCardDetails(null);
        ListCardsActivity cards = (ListCardsActivity) AppRunner.next(onboarding);
        // No accepted card is set yet, so Judo declines. A toast shows, nothing is stored and the
        // screen stays open.
        judoAnswers(cards);
        AppRunner.idle(500);
        assertEquals(cards.getString(R.string.msg_card_not_added), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AmberDataHelper.getCards().getCount());
        assertFalse(cards.isFinishing());

        Judo.testAcceptedCardNumber = "5555555555554444";
        Judo.testAcceptedCardExpiry = "1230";
        cards.findViewById(R.id.imgDone).performClick();
        judoAnswers(cards);
        // After a successful add coming from booking, the cards screen closes itself to return
        // there.
        AppRunner.waitFor(cards::isFinishing);
        assertEquals(1, AmberDataHelper.getCards().getCount());
    }

    /** Adds a card as the onboarding card screen does, then waits until {@code count} cards are stored. */
    private static void addCard(Activity from, int count) {
        Intent intent = new Intent(from, ListCardsActivity.class).putExtra("payment", true);
        // The "payment" extra makes the cards screen start Judo straight away, so judoAnswers
        // needs no tap first.
        ListCardsActivity cards = Robolectric.buildActivity(ListCardsActivity.class, intent).setup().get();
        judoAnswers(cards);
        AppRunner.waitFor(() -> cards.getListView().getCount() == count);
    }

    private static String text(Activity activity, int id) {
        // The decor view is used so the same lookup also serves dialogs, as the fare check passes
        // a dialog's decor view.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the Judo card screen that {@code from} started and hands its answer back. */
    private static void judoAnswers(Activity from) {
        // AppRunner.nextIntent supplies the Judo intent the caller started. Building Judo from it
        // keeps the caller's request extras.
        Intent intent = AppRunner.nextIntent(from);
        Activity judo = Robolectric.buildActivity(RegisterCardActivity.class, intent).setup().get();
        shadowOf(from).receiveResult(intent, shadowOf(judo).getResultCode(), shadowOf(judo).getResultIntent());
    }
}
