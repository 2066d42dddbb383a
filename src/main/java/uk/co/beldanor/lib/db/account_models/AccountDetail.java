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

    public String realmGet$title() {
        return title;
    }

    public String realmGet$description() {
        return description;
    }

    public String realmGet$type() {
        return type;
    }

    public int realmGet$required() {
        return required;
    }

    public RealmList<RealmString> realmGet$values() {
        return values;
    }

    public String realmGet$answer() {
        return answer;
    }

    public void realmSet$answer(String answer) {
        this.answer = answer;
    }
}
