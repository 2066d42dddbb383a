/*
 * Tests the message history list and the receipt screen, using pushes delivered through
 * NotificationIntentServiceTest.push, whose returned intent carries the stored message id. row
 * finds a message's adapter position by item id. The two text helpers read a visible row's message
 * view or any view of an activity. isRead reads is_read straight from the message_history table
 * and gives -1 once the row is gone. The first test covers bold unread rows, opening a message or
 * a receipt, deleting, and rows reused after scrolling. The second opens a receipt from its
 * notification, once as if relaunched from recents.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.beldanor.lib.AppRunner;
import uk.co.beldanor.lib.NotificationIntentServiceTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.entities.NotificationMessage;
import uk.co.beldanor.lib.gcm.PushNotificationType;

/** The message inbox and the receipt that a completed booking's push opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MessagesTest {

    @Test
    public void historyShowsUnreadInBoldOpensMessageOrReceiptAndDeletes() throws Exception {
        AppRunner.signIn("07700900121", "Cat", "cat@example.com");
        Activity home = AppRunner.next(AppRunner.launch());
        // The untitled push is stored before the fifteen offers and is reached later only by
        // scrolling down.
        long untitledId = NotificationIntentServiceTest.push("message", "Your driver is outside")
                .getLongExtra("message_id", -1);
        // Fifteen extra messages make the list longer than one screen, so scrolling recycles rows.
        for (int i = 0; i < 15; i++) {
            AmberDataHelper.insertMessage(new NotificationMessage(PushNotificationType.UNKNOWN, "Offer " + i,
                    "Ten percent off", null, null, null, null, null));
        }
        // As the clicks below check, this push opens MessageActivity, and the next one, with id 3
        // and an amount, opens the receipt screen.
        long messageId = NotificationIntentServiceTest.push("additional_info",
                "{\"id\":\"1\",\"title\":\"Car on its way\",\"body\":\"A blue Prius\"}").getLongExtra("message_id", -1);
        long receiptId = NotificationIntentServiceTest.push("additional_info",
                "{\"id\":\"3\",\"title\":\"Your receipt\",\"body\":\"Paid\",\"amount\":\"9\"}").getLongExtra("message_id", -1);

        Activity history = AppRunner.openFromDrawer(home, R.id.nav_message_history);
        ListView list = ((MessageHistoryListActivity) history).getListView();
        int messageRow = row(list, messageId), receiptRow = row(list, receiptId);
        // ANDing the style with BOLD tests the bold bit whatever other style bits are set. The
        // message has not been opened yet.
        assertEquals(Typeface.BOLD, text(list, messageRow).getTypeface().getStyle() & Typeface.BOLD);

        list.performItemClick(list.getChildAt(messageRow), messageRow, messageId);
        Activity message = AppRunner.next(history);
        assertTrue(message instanceof MessageActivity);
        assertEquals("A blue Prius", ((TextView) message.findViewById(R.id.message_text)).getText().toString());
        // Opening the message sets is_read to 1, and the data helper logs one row updated.
        assertEquals(1, isRead(messageId));
        assertTrue(NotificationIntentServiceTest.logged("AmberDataHelper", "1 NotificationMessages were updated to read."));

        list.performItemClick(list.getChildAt(receiptRow), receiptRow, receiptId);
        Intent receipt = AppRunner.nextIntent(history);
        assertEquals(ReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals(receiptId, receipt.getLongExtra(ReceiptActivity.MESSAGE_ID, -1));

        // Long-pressing the message row and pressing OK deletes it. Afterwards the database read
        // and the list lookup both give -1, and the receipt row is still listed.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(messageRow), messageRow, messageId);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(100);
        assertEquals(-1, isRead(messageId));
        assertEquals(-1, row(list, messageId));
        assertFalse(row(list, receiptId) < 0);
        assertTrue(NotificationIntentServiceTest.logged("AmberDataHelper", "1 NotificationMessages were deleted."));
        // Scrolled to the end, the untitled message's row (recycled from one above) shows no title.
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < row(list, untitledId); i++) {
            list.scrollListBy(list.getHeight() / 2);
            AppRunner.idle(100);
        }
        // row gives an adapter position. Subtracting the first visible position turns it into the
        // child index that text expects.
        assertEquals("", text(list, row(list, untitledId) - list.getFirstVisiblePosition()).getText().toString());
    }

    @Test
    public void receiptFromTheNotificationShowsAmountCardCarAndPlate() throws Exception {
        AppRunner.signIn("07700900122", "Dan", "dan@example.com");
        AppRunner.next(AppRunner.launch());
        Intent tap = NotificationIntentServiceTest.push("additional_info", "{\"id\":\"3\",\"title\":\"Journey complete\","
                + "\"body\":\"Thank you\",\"car\":\"Toyota Prius\",\"number_plate_label\":\"ab12cde\","
                + "\"amount\":\"0.5\",\"card_id\":\"visa\",\"booking_reference\":\"R931\"}");
        // The tap intent's ReceiptActivity.MESSAGE_ID extra holds the stored message id used by
        // isRead.
        long id = tap.getLongExtra(ReceiptActivity.MESSAGE_ID, -1);

        // Relaunched from recents, it goes back through the splash and leaves the message unread.
        Activity fromRecents = Robolectric.buildActivity(ReceiptActivity.class,
                new Intent(tap).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).setup().get();
        assertEquals(SplashActivity.class.getName(), AppRunner.nextIntent(fromRecents).getComponent().getClassName());
        AppRunner.idle(1000);
        assertEquals(0, isRead(id));

        Activity receipt = Robolectric.buildActivity(ReceiptActivity.class, tap).setup().get();
        // The read mark is written asynchronously, so the test polls up to 50 times at 100 ms.
        for (int i = 0; i < 50 && isRead(id) != 1; i++) {
            AppRunner.idle(100);
        }
        assertEquals(1, isRead(id));
        // The amount 0.5 is shown with two decimals after the currency symbol, as 0.50.
        assertEquals(receipt.getString(R.string.currency_symbol) + "0.50", text(receipt, R.id.amount));
        assertTrue(text(receipt, R.id.textBusinessCard).contains("VISA CARD"));
        // The plate ab12cde is shown upper-cased as AB12CDE, after the car name and a space.
        assertEquals("Toyota Prius AB12CDE", text(receipt, R.id.txt_receipt_car));
        assertEquals("R931", text(receipt, R.id.txt_receipt_reference));
    }

    /**
     * Linear scan of the adapter that returns -1 when no item has the id.
     */
    private static int row(ListView list, long id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * row here is a child index among the on-screen views, not an adapter position.
     */
    private static TextView text(ListView list, int row) {
        return (TextView) list.getChildAt(row).findViewById(R.id.message_text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns is_read as stored for that _id, or -1 when no row matches. The cursor is closed
     * before returning.
     */
    private static int isRead(long id) {
        Cursor c = DataBaseHelper.getDB().query("message_history", new String[] {"is_read"},
                "_id = ?", new String[] {String.valueOf(id)}, null, null, null);
        int read = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return read;
    }
}
