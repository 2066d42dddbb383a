// Stand-in for Realm Java's io.realm.FieldAttribute (used by the migration's schema calls).
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY,
    REQUIRED
}
