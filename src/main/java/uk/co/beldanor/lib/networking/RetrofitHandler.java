package uk.co.beldanor.lib.networking;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import uk.co.beldanor.lib.networking.accounts.ICabbiAPI;

/**
 * Builds the business accounts API, whose methods return Retrofit Calls.
 */
public class RetrofitHandler {

    public static ICabbiAPI setupAPI() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ICabbiServiceProvider.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(ICabbiAPI.class);
    }
}
