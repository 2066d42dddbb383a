// Stand-in for android-wheel's kankan.wheel.widget.adapters.WheelViewAdapter (not served by any
// registry).
package kankan.wheel.widget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {

    int getItemsCount();

    /** The view of item index, or null when index is out of range. */
    View getItem(int index, View convertView, ViewGroup parent);

    /** The view for a slot with no item (ends of a non-cyclic wheel); may be null. */
    View getEmptyItem(View convertView, ViewGroup parent);

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);
}
