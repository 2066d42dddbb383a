// Stand-in for Realm Java's io.realm.RealmList. An unmanaged list is a plain list (Gson fills it);
// a list held by a stored object copies unmanaged objects added to it into the store, as Realm does.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmList<E> extends AbstractList<E> {

    private final List<E> elements = new ArrayList<>();
    transient boolean managed;

    public RealmList() {
    }

    @Override
    public E get(int location) {
        return elements.get(location);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public void add(int location, E object) {
        elements.add(location, managed ? Realm.copy(object) : object);
    }

    @Override
    public E set(int location, E object) {
        return elements.set(location, managed ? Realm.copy(object) : object);
    }

    @Override
    public E remove(int location) {
        return elements.remove(location);
    }
}
