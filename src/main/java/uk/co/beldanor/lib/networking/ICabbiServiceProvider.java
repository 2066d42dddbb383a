package uk.co.beldanor.lib.networking;

import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit services on the mobile API whose methods return rx Observables.
 */
public class ICabbiServiceProvider {

    static final String BASE_URL = "https://mobile.dispatch.example/api/";

    /**
     * Dates are read in the form the server uses for voucher expirations, e.g.
     * "2025-Dec-31 23:59:59".
     */
    private static final Retrofit sRetrofit = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                    .setDateFormat("yyyy-MMM-dd HH:mm:ss")
                    .create()))
            .build();

    public static <S> S createService(Class<S> serviceClass) {
        return sRetrofit.create(serviceClass);
    }
}
