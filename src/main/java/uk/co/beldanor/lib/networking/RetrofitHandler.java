package uk.co.beldanor.lib.networking;

import uk.co.beldanor.lib.networking.accounts.ICabbiAPI;

/**
 * Builds the business accounts API, whose methods return Retrofit Calls.
 */
public class RetrofitHandler {

    public static ICabbiAPI setupAPI() {
        return ICabbiServiceProvider.createService(ICabbiAPI.class);
    }
}
