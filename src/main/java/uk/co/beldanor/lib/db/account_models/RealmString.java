package uk.co.beldanor.lib.db.account_models;

import io.realm.RealmObject;

/**
 * One value of a select field; Realm lists cannot hold plain strings.
 */
public class RealmString extends RealmObject {
    private String val;

    public String getVal() {
        return val;
    }
}
