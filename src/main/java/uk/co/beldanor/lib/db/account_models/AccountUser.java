package uk.co.beldanor.lib.db.account_models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A user of a business account. The server sends user_id and name; password and isAuthenticated
 * are set locally after a login.
 */
public class AccountUser extends RealmObject {
    @PrimaryKey
    public String user_id;
    public String name;
    public String password;
    public boolean isAuthenticated;
}
