/*
 * Binds rows of a bookings cursor into list items that show address, postcode, booking time and a
 * status icon. The cursor must supply address, postCode, bookingTime, isCanceled and isComplete
 * columns, plus the _id column that CursorAdapter needs for row ids. The constructor resolves
 * colours and icon resource ids once, and bindView reuses them. Selection state lives in a Set of
 * row ids shared with the caller and is read on each bind, so highlights change only when rows are
 * rebound.
 */
package uk.co.beldanor.lib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import java.util.Set;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.MyBookingsActivity;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.utils.UiUtils;

public class BookingsHistoryAdapter extends CursorAdapter {

    public static final String TAG = "BookingsHistoryAdapter";

    /**
     * Row ids owned by the caller; this adapter only reads the set, on every bind.
     */
    private final Set<Long> mSelectedItem;

    private final MyBookingsActivity mActivity;

    private final int mColorTextRed;
    private final int mColorTextGrey;
    private final int mColorTextGreen;
    private final int mColorTextPrimLight;
    private final int mColorTextSecLight;
    private final int mClock;
    private final int mCancelled;
    private final int mActive;

    public BookingsHistoryAdapter(Context context, Cursor c, boolean autoRequery, Set<Long> selected,
                                  MyBookingsActivity activity) {
        super(context, c, autoRequery);
        mSelectedItem = selected;
        mActivity = activity;

        mColorTextRed = context.getResources().getColor(R.color.item_booking_cancel);
        mColorTextGrey = context.getResources().getColor(R.color.item_booking_normal);
        mColorTextGreen = context.getResources().getColor(R.color.item_booking_booked);

        mColorTextPrimLight = context.getResources().getColor(android.R.color.primary_text_light);
        mColorTextSecLight = context.getResources().getColor(android.R.color.secondary_text_light);

        mClock = R.drawable.new_ic_clock;
        mCancelled = R.drawable.new_ic_cancelled;
        mActive = R.drawable.new_ic_active_booking;

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // getItemId returns the row id at the cursor's current position, so the highlight follows
        // the booking rather than the list slot.
        if (mSelectedItem.contains(getItemId(cursor.getPosition()))) {
            view.setBackgroundResource(R.drawable.lv_item_selected);
        } else {
            view.setBackgroundResource(R.drawable.bg_list_item);
        }
        UiUtils.setText(view, R.id.txt_title,
                cursor.getString(cursor.getColumnIndex("address")));
        UiUtils.setText(view, R.id.txt_subtitle,
                cursor.getString(cursor.getColumnIndex("postCode")));
        long bookingTime = cursor.getLong(cursor.getColumnIndex("bookingTime"));
        // Only a stored value of 1 counts as true; 0 or any other number reads as false.
        boolean isCanceled = cursor.getInt(
                cursor.getColumnIndex("isCanceled")) == 1 ? true : false;
        boolean isComplete = cursor.getInt(
                cursor.getColumnIndex("isComplete")) == 1 ? true : false;
        // Live or upcoming bookings keep the normal text colours and older ones are greyed. This
        // runs before the status branch below, so a cancelled booking's red time text overrides
        // either colour.
        if (Booking.inLiveInterval(bookingTime) || UiUtils.isFutureTime(bookingTime)) {
            restoreContentColor(view);
        } else {
            grayTheContent(view);
        }
        ImageView img = ((ImageView) view.findViewById(R.id.anc_img1));
        Drawable drawable = UiUtils.getTintedDrawable(mActivity,
                mActivity.getResources(), R.drawable.ic_arrow, R.color.orange);
        ((ImageView) view.findViewById(R.id.anc_img2)).setImageDrawable(drawable);
        if (isCanceled) {
            img.setImageResource(mCancelled);
            UiUtils.setText(view, R.id.txt_booking_time, R.string.lb_canceled);
            UiUtils.setTextColor(view, R.id.txt_booking_time, mColorTextRed);
        } else if (bookingTime > 0) {
            if ((bookingTime > System.currentTimeMillis() || isComplete)) {
                img.setImageResource(mActive);
            } else {
                img.setImageResource(mClock);
            }
            UiUtils.setText(view, R.id.txt_booking_time, UiUtils.formatBookingTime(bookingTime));
        } else {
            // No booking time: a recycled row must not keep another booking's icon and time.
            img.setImageDrawable(null);
            UiUtils.setText(view, R.id.txt_booking_time, "");
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_booking, null);
    }

    private void grayTheContent(View view) {
        UiUtils.setTextColor(view, R.id.txt_title, mColorTextGrey);
        UiUtils.setTextColor(view, R.id.txt_subtitle, mColorTextGrey);
        UiUtils.setTextColor(view, R.id.txt_booking_time, mColorTextGrey);
    }

    /**
     * Pairs with grayTheContent. Both set all three text views, so a recycled row never keeps the
     * colours of its previous booking.
     */
    private void restoreContentColor(View view) {
        UiUtils.setTextColor(view, R.id.txt_title, mColorTextPrimLight);
        UiUtils.setTextColor(view, R.id.txt_subtitle, mColorTextSecLight);
        UiUtils.setTextColor(view, R.id.txt_booking_time, mColorTextGreen);
    }

}
