// Stand-in for Google Play services' com.google.android.gms.common.data.AbstractDataBuffer (not
// served by any registry): a list of results that is emptied by release().
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractDataBuffer<T> implements Iterable<T> {

    private final List<T> mItems;

    protected AbstractDataBuffer(List<? extends T> items) {
        mItems = new ArrayList<T>(items);
    }

    public T get(int position) {
        return mItems.get(position);
    }

    @Override
    public Iterator<T> iterator() {
        return mItems.iterator();
    }

    public void release() {
        mItems.clear();
    }
}
