// Stand-in for Realm Java's io.realm.RealmSchema: a plain map of class name to class schema. The
// in-memory store does not read it; it only accepts a migration's calls.
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class RealmSchema {

    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    public RealmObjectSchema create(String className) {
        RealmObjectSchema objectSchema = new RealmObjectSchema();
        classes.put(className, objectSchema);
        return objectSchema;
    }

    /** Returns null when the class is not in the schema. */
    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }
}
