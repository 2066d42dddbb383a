// Stand-in for Realm Java's io.realm.Realm: an in-memory object store shared by every instance in
// the process. Objects are kept per class; a class with a @PrimaryKey field holds one object per key.
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.realm.annotations.PrimaryKey;

public class Realm {

    private static final Map<Class<?>, List<RealmObject>> STORE = new ConcurrentHashMap<>();
    private static RealmConfiguration defaultConfiguration;

    private Realm() {
    }

    public static void init(Context context) {
        // Nothing to prepare: the data is kept in memory, not in a file under the app's files dir.
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static boolean compactRealm(RealmConfiguration configuration) {
        // There is no file to compact.
        return true;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    public void setAutoRefresh(boolean autoRefresh) {
        // Query results always read the current store, so they never need a refresh.
    }

    public void close() {
        // The store belongs to the process and outlives every instance; there is nothing to release.
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /** Runs the transaction at once on this thread. Changes made before an exception are kept. */
    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return copy(object);
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Returns the stored (managed) object for an unmanaged one: the stored object with the same
     * primary key gets all its fields overwritten, otherwise a new object is stored. Linked objects
     * and list elements are copied the same way. Managed objects and non-Realm values are returned
     * as they are.
     */
    @SuppressWarnings("unchecked")
    static <E> E copy(E object) {
        if (!(object instanceof RealmObject) || ((RealmObject) object).managed) {
            return object;
        }
        Class<?> clazz = object.getClass();
        List<RealmObject> table = table(clazz);
        RealmObject managed = null;
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                managed = findFirst(table, field, value(field, object));
            }
        }
        try {
            if (managed == null) {
                managed = (RealmObject) clazz.getDeclaredConstructor().newInstance();
                managed.managed = true;
                table.add(managed);
            }
            for (Field field : fields(clazz)) {
                Object value = field.get(object);
                if (RealmList.class.isAssignableFrom(field.getType())) {
                    // A managed list is never null, and keeps its identity across updates.
                    RealmList<Object> list = (RealmList<Object>) field.get(managed);
                    if (list == null) {
                        list = new RealmList<>();
                        list.managed = true;
                    }
                    List<Object> elements = value == null ? new ArrayList<>() : new ArrayList<>((List<Object>) value);
                    list.clear();
                    list.addAll(elements);
                    value = list;
                } else {
                    value = copy(value);
                }
                field.set(managed, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return (E) managed;
    }

    static List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = STORE.get(clazz);
        if (table == null) {
            STORE.putIfAbsent(clazz, new CopyOnWriteArrayList<RealmObject>());
            table = STORE.get(clazz);
        }
        return table;
    }

    static RealmObject findFirst(List<RealmObject> table, Field field, Object value) {
        for (RealmObject object : table) {
            Object stored = value(field, object);
            if (stored == null ? value == null : stored.equals(value)) {
                return object;
            }
        }
        return null;
    }

    /** The fields Realm stores: every non-static, non-transient field of the model class. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Field field(Class<?> clazz, String fieldName) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + clazz.getSimpleName());
    }

    static Object value(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
