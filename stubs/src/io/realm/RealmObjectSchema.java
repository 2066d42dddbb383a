// Stand-in for Realm Java's io.realm.RealmObjectSchema: records each field's nullability, as Realm
// does (primitives and REQUIRED fields are not nullable, links always are). Nothing else reads it.
package io.realm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RealmObjectSchema {

    private final Map<String, Boolean> nullable = new HashMap<>();

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        nullable.put(fieldName, !fieldType.isPrimitive() && !Arrays.asList(attributes).contains(FieldAttribute.REQUIRED));
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        nullable.put(fieldName, true);
        return this;
    }

    public boolean isNullable(String fieldName) {
        return Boolean.TRUE.equals(nullable.get(fieldName));
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        this.nullable.put(fieldName, nullable);
        return this;
    }
}
