package uk.co.beldanor.lib.db.account_models;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * An extra field an account asks for when booking. A "select" field offers its values; answer is
 * set locally. No primary key: ids are only unique within one account.
 */
public class AccountDetail extends RealmObject {
    public String id;
    public String title;
    public String description;
    public String type;
    public int required;
    public RealmList<RealmString> values;
    public String answer;
}
