/*
 * CursorAdapter over location rows: newView inflates item_location, and bindView fills it from the
 * current row's description and house columns through the LocationDetails helpers. The
 * selected-ids set is held by reference rather than copied, so ids the caller adds or removes
 * change the highlight at the next bind.
 */
package uk.co.beldanor.lib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import java.util.Set;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.utils.UiUtils;

/**
 * Rows of the stored "location" table: title and subtitle built from the description and house.
 * Rows whose _id is in the caller's set are highlighted.
 */
public class LocationCursorAdapter extends CursorAdapter {

    private final Set<Long> mSelectedItem;

    public LocationCursorAdapter(Context context, Cursor c, boolean autoRequery, Set<Long> selected) {
        super(context, c, autoRequery);
        mSelectedItem = selected;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_location, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String description = cursor.getString(cursor.getColumnIndex("description"));
        String house = cursor.getString(cursor.getColumnIndex("house"));
        UiUtils.setText(view, R.id.txt_title, LocationDetails.createTitle(description, house));
        UiUtils.setText(view, R.id.txt_subtitle, LocationDetails.createSubTitle(description));
        // The background is set in both branches, so a recycled row that was highlighted is reset
        // when it is bound to an unselected one.
        view.setBackgroundResource(mSelectedItem.contains(cursor.getLong(cursor.getColumnIndex("_id")))
                ? R.drawable.lv_item_selected : R.drawable.bg_list_item);
    }
}
