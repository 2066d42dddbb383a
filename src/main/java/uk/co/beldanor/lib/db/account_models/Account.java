/*
 * A Realm-stored account with its users, current user and detail answers; its one method flattens
 * those answers into a JSON string keyed by detail id.
 */
package uk.co.beldanor.lib.db.account_models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.HashMap;

import org.json.JSONObject;

public class Account extends RealmObject {
    @PrimaryKey
    public String id;
    public String name;
    public String type;
    public String ref;
    public RealmList<AccountUser> users;
    public RealmList<AccountDetail> account_fields;

    public AccountUser currentUser;
    public String account_identifier;

    /**
     * Returns an empty string, not "{}", when there are no details; if two details share an id,
     * the later answer wins in the map.
     */
    public String detailsToJsonObject(){
        HashMap<String, String> map = new HashMap<>();
        if(null == account_fields || account_fields.size() == 0)
            return "";
        for( AccountDetail ad : account_fields )
            map.put(ad.id, ad.answer);

        JSONObject json = new JSONObject(map);
        return json.toString();
    }
}
