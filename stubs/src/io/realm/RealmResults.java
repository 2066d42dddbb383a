// Stand-in for Realm Java's io.realm.RealmResults: a live, read-only view of a query on the
// in-memory store (each read runs the query again).
package io.realm;

import java.util.AbstractList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int location) {
        return query.find().get(location);
    }

    @Override
    public int size() {
        return query.find().size();
    }

    /** Throws IndexOutOfBoundsException when there are no results. */
    public E first() {
        return get(0);
    }
}
