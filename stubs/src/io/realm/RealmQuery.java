// Stand-in for Realm Java's io.realm.RealmQuery: filters the in-memory store on field values.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        fields.add(Realm.field(clazz, fieldName));
        values.add(value);
        return this;
    }

    /** The result is live: it runs this query again each time it is read. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    /** Returns null when no stored object matches. */
    public E findFirst() {
        List<E> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    /** The stored objects of the class, in insertion order, whose fields equal every given value. */
    List<E> find() {
        List<E> found = new ArrayList<>();
        for (RealmObject object : Realm.table(clazz)) {
            boolean matches = true;
            for (int i = 0; i < fields.size() && matches; i++) {
                Object stored = Realm.value(fields.get(i), object);
                matches = stored == null ? values.get(i) == null : stored.equals(values.get(i));
            }
            if (matches) {
                found.add(clazz.cast(object));
            }
        }
        return found;
    }
}
