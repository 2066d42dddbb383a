/*
 * Shows message rows from a cursor: the title rendered as HTML, the received time, bold text for
 * unread messages and a highlight for selected ids. newView inflates a row, sets its two tinted
 * icons once and stores a ViewHolder in the view's tag. CursorAdapter calls bindView after newView
 * for new rows and on its own for recycled ones; bindView reads that holder and fills it from the
 * current cursor row. Column indexes for title, time and action are looked up on the first newView
 * and kept for later binds.
 */
package uk.co.beldanor.lib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Set;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.DbUtils;
import uk.co.beldanor.lib.gcm.PushAction;
import uk.co.beldanor.lib.utils.UiUtils;

public class MessageCursorAdapter extends CursorAdapter {

    private Set<Long> mSelectedItem;

    private final LayoutInflater mInflater;
    private Integer mTextIndex;
    private Integer mDateTimeIndex;
    private Integer mActionIndex;

    public MessageCursorAdapter(Context context, Cursor cursor, boolean autoRequery, Set<Long> selected) {
        super(context, cursor, autoRequery);
        mInflater = LayoutInflater.from(context);
        this.mSelectedItem = selected;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The indexes are cached from the first cursor seen. Null means they have not been looked
        // up yet, which is why the fields are boxed Integers.
        if (mTextIndex == null) {
            mTextIndex = cursor.getColumnIndex("title");
            mDateTimeIndex = cursor.getColumnIndex("received_time");
            mActionIndex = cursor.getColumnIndex("pushAction");
        }
        View rowView = mInflater.inflate(R.layout.item_message, parent, false);
        ViewHolder holder = new ViewHolder();

        Drawable drawable = UiUtils.getTintedDrawable(context,
                context.getResources(), R.drawable.new_ic_message_open, R.color.orange);
        ((ImageView) rowView.findViewById(R.id.anc_img1)).setImageDrawable(drawable);

        Drawable arrow = UiUtils.getTintedDrawable(mContext,
                mContext.getResources(), R.drawable.ic_arrow, R.color.orange);
        ((ImageView) rowView.findViewById(R.id.anc_img2)).setImageDrawable(arrow);

        holder.text = (TextView) rowView.findViewById(R.id.message_text);
        holder.dateTime = (TextView) rowView.findViewById(R.id.message_received_datetime);

        rowView.setTag(holder);
        return rowView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        boolean isRead = DbUtils.getBoolean(cursor, "is_read");
        if (isRead) {
            holder.text.setTypeface(null, Typeface.NORMAL);
        } else {
            holder.text.setTypeface(null, Typeface.BOLD);
        }
        // Unlike the cached columns, _id is looked up on every bind; the Set belongs to the caller
        // and is only read here.
        if (mSelectedItem.contains(cursor.getLong(cursor.getColumnIndex("_id")))) {
            view.setBackgroundResource(R.drawable.lv_item_selected);
        } else {
            view.setBackgroundResource(R.drawable.bg_list_item);
        }
        if (cursor.getString(mTextIndex) != null) {
            holder.text.setText(Html.fromHtml(cursor.getString(mTextIndex)));
        } else {
            holder.text.setText("");
        }

        // The stored number is used as a PushAction ordinal. An out-of-range value, such as 99 or
        // a negative number, falls back to the first constant and is logged instead of failing the
        // bind.
        try {
            int index = cursor.getInt(mActionIndex);
            holder.action = PushAction.values()[index];
        } catch (ArrayIndexOutOfBoundsException e) {
            holder.action = PushAction.values()[0];
            Timber.e(e);
        }

        long dateTime = cursor.getLong(mDateTimeIndex);

        holder.dateTime.setText(UiUtils.formatMessageTime(dateTime));
    }

    /**
     * Lets code holding a row view get the message's action through getTag without rereading the
     * cursor.
     */
    public class ViewHolder {
        TextView text;
        TextView dateTime;
        PushAction action;

        public PushAction getAction() {
            return action;
        }
    }

}
