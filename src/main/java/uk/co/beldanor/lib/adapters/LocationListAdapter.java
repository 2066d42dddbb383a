/*
 * BaseAdapter over a list of LocationDetails owned by the caller; it reuses convertView when one
 * is given and sets the title and subtitle on each row. The list is held by reference, so the
 * caller should call notifyDataSetChanged after changing it.
 */
package uk.co.beldanor.lib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.utils.UiUtils;

/**
 * Rows of search results; getItem returns the LocationDetails of the row.
 */
public class LocationListAdapter extends BaseAdapter {

    private final ArrayList<LocationDetails> mItems;
    private final LayoutInflater mInflater;

    public LocationListAdapter(ArrayList<LocationDetails> items, Context context) {
        mItems = items;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public LocationDetails getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes order or
        // size.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row is rebound in full, since both text fields are set for every position.
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.item_location, parent, false);
        LocationDetails item = getItem(position);
        UiUtils.setText(view, R.id.txt_title, item.getTitle());
        UiUtils.setText(view, R.id.txt_subtitle, item.getSubTitle());
        return view;
    }
}
