/*
 * Retrofit interface for two GET endpoints, one that validates a promo code and one that fetches a
 * referral code. Each returns an RxJava Observable of the full Retrofit Response, so callers can
 * check the HTTP status as well as the parsed body.
 */
package uk.co.beldanor.lib.activities.promos.api;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

import uk.co.beldanor.lib.activities.promos.api.model.responses.ReferralResponse;
import uk.co.beldanor.lib.activities.promos.api.model.responses.ValidateResponse;

public interface PromotionAPI {
    @GET("private/promo/validate")
    Observable<Response<ValidateResponse>> validatePromoCode(@Query("voucherify_code") String voucher_code,
                                                             @Query("taxiCompanyId") String taxiCompanyId,
                                                             @Query("uuid") String uuid);
    /**
     * The telephone query value is sent alongside the company id and uuid that both endpoints
     * take.
     */
    @GET("private/promo/referral")
    Observable<Response<ReferralResponse>> getReferralCode(@Query("taxiCompanyId") String taxiCompanyId,
						      				   @Query("uuid") String uuid,
						     				   @Query("telephone") final String telephone);
}
