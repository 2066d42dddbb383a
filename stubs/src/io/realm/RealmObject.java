// Stand-in for Realm Java's io.realm.RealmObject, base class of the models kept by the in-memory
// Realm stand-in. The flags are transient so that Gson and the store's field copy skip them.
package io.realm;

public abstract class RealmObject {

    transient boolean managed;
    transient boolean deleted;

    public final void deleteFromRealm() {
        if (!managed) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        Realm.table(getClass()).remove(this);
        deleted = true;
    }

    /** False once the object has been deleted from the Realm; unmanaged objects are always valid. */
    public final boolean isValid() {
        return !deleted;
    }
}
