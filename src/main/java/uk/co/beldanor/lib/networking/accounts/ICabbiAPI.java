/*
 * Retrofit interface for the account endpoints: loadAccount is a GET with query parameters, and
 * authenticateAccountUser is a form-encoded POST, so its credentials go in the request body, not
 * the URL.
 */
package uk.co.beldanor.lib.networking.accounts;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import uk.co.beldanor.lib.db.account_models.AccountResponse;
import uk.co.beldanor.lib.db.account_models.AccountUserResponse;

public interface ICabbiAPI {

    /**
     * The path is relative, so Retrofit resolves it against the base URL of the instance that
     * creates this interface.
     */
    @GET("private/mobileapp/account")
    Call<AccountResponse> loadAccount(@Query("account_identifier") String accountIdentifier, @Query("uuid") String uuid,
                                      @Query("taxiCompanyId") String taxiCompanyId);

    // Account user authentication
    @FormUrlEncoded
    @POST("private/mobileapp/accountuser")
    Call<AccountUserResponse> authenticateAccountUser(@Field("account_id") String account_id,
                                                      @Field("uuid") String uuid,
                                                      @Field("taxiCompanyId") String taxiCompanyId,
                                                      @Field("user_id") String user_id,
                                                      @Field("password") String password);
}
