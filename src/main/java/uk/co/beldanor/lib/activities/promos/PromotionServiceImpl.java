/*
 * Calls PromotionAPI for promo validation and referral lookup, and turns each response into
 * loading states through RxStatefulLoadingTransformer. Each load runs on the injected IO scheduler
 * and is replayed, so every subscriber sees the states of one upstream subscription.
 * validatePromoCode extracts the promotion from a completed state. getReferralCode reads the
 * referral from the stream stored by the last loadReferralCode call, so those two methods must be
 * called in that order.
 */
package uk.co.beldanor.lib.activities.promos;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.apache.commons.lang3.tuple.Triple;

import retrofit2.Response;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Func1;

import uk.co.beldanor.lib.activities.promos.api.PromotionAPI;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.activities.promos.api.model.Referral;
import uk.co.beldanor.lib.activities.promos.api.model.responses.ReferralResponse;
import uk.co.beldanor.lib.activities.promos.api.model.responses.ValidateResponse;
import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.common.rx.filters.FilterNotNull;
import uk.co.beldanor.lib.common.rx.loaders.stateful.RxStatefulLoadingTransformer;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;

class PromotionServiceImpl implements PromotionService {

    private final PromotionAPI mPromotionAPI;
    private final Scheduler mIoScheduler;
    /**
     * Set by loadReferralCode and read by getReferralCode. Each loadReferralCode call replaces it,
     * so getReferralCode follows only the latest request, and before the first load it is null.
     */
    private Observable<State> mLoadReferralCodeObservable;

    PromotionServiceImpl(@NonNull PromotionAPI promotionAPI,
                         @NonNull Scheduler ioScheduler) {
        mPromotionAPI = Preconditions.checkNotNull(promotionAPI, "mPromotionAPI");
        mIoScheduler = Preconditions.checkNotNull(ioScheduler, "ioScheduler");
    }

    @Override
    public Observable<State> loadValidatePromoCode(@NonNull Triple<String, String, String> verifyRequest) {

        // The triple is unpacked as code, company id, uuid.
        String voucherCode = Preconditions.checkNotNull(String.valueOf(verifyRequest.getLeft()), "voucherCode");
        String taxiCompanyId = Preconditions.checkNotNull(String.valueOf(verifyRequest.getMiddle()), "taxiCompanyId");
        String uuid = Preconditions.checkNotNull(String.valueOf(verifyRequest.getRight()), "uuid");

        // replay().autoConnect() subscribes upstream when the first subscriber arrives and replays
        // every state to later ones. This lets the presenter's several ofType branches all see the
        // start, error or completion of a single request.
        return mPromotionAPI
                .validatePromoCode(voucherCode, taxiCompanyId, uuid)
                .compose(new RxStatefulLoadingTransformer<>(new Func1<Response<ValidateResponse>, Observable<? extends State>>() {
                    @Override
                    public Observable<? extends State> call(Response<ValidateResponse> validateResponseResponse) {
                        // The function given to the transformer maps a response to a FetchingError
                        // that wraps a new Exception with no message, so that error carries no
                        // detail from the response.
                        return Observable.just(new FetchingError(new Exception()));
                    }
                }))
                .subscribeOn(mIoScheduler)
                .replay()
                .autoConnect();
    }

    @Override
    public Observable<Promotion> validatePromoCode(@NonNull FetchingComplete fetchingComplete) {
        Preconditions.checkNotNull(fetchingComplete, "fetchingComplete");
        // Casts the completed content to ValidateResponse. Null content, or a response without a
        // promotion, empties the chain, and defaultIfEmpty then emits a single null, so each call
        // emits exactly one item.
        return Observable.just(fetchingComplete)
                .map(new Func1<FetchingComplete, ValidateResponse>() {
                    @Override
                    @Nullable
                    public ValidateResponse call(FetchingComplete fetchingComplete) {
                        return (ValidateResponse) fetchingComplete.getContent();
                    }
                })
                .filter(new FilterNotNull<ValidateResponse>())
                .map(new Func1<ValidateResponse, Promotion>() {
                    @Override
                    @Nullable
                    public Promotion call(ValidateResponse validateResponse) {
                        return validateResponse.getPromotion();
                    }
                })
                .filter(new FilterNotNull<Promotion>())
                .defaultIfEmpty(null);
    }

    @Override
    public Observable<State> loadReferralCode(@NonNull Triple<String, String, String> referralRequest) {

        String telephone = Preconditions.checkNotNull(String.valueOf(referralRequest.getLeft()), "telephone");
        String taxiCompanyId = Preconditions.checkNotNull(String.valueOf(referralRequest.getMiddle()), "taxiCompanyId");
        String uuid = Preconditions.checkNotNull(String.valueOf(referralRequest.getRight()), "uuid");

        // The API argument order is company id, uuid, telephone, unlike the triple's order of
        // telephone, company id, uuid.
        mLoadReferralCodeObservable = mPromotionAPI
                .getReferralCode(taxiCompanyId, uuid, telephone)
                .compose(new RxStatefulLoadingTransformer<>(new Func1<Response<ReferralResponse>, Observable<? extends State>>() {
                    @Override
                    public Observable<? extends State> call(Response<ReferralResponse> referralCodeResponseResponse) {
                        return Observable.just(new FetchingError(new Exception()));
                    }
                }))
                .subscribeOn(mIoScheduler)
                .replay()
                .autoConnect();

        return mLoadReferralCodeObservable;
    }

    @Override
    public Observable<Referral> getReferralCode() {
        // Because the stored stream is replayed, subscribing here after the presenter has already
        // seen FetchingComplete still receives it, without starting a new request.
        return mLoadReferralCodeObservable
                .ofType(FetchingComplete.class)
                .map(new Func1<FetchingComplete, ReferralResponse>() {
                    @Override@Nullable
                    public ReferralResponse call(FetchingComplete fetchingComplete) {
                        // Null content, or a response without a referral, leads to a single null
                        // through defaultIfEmpty.
                        return (ReferralResponse) fetchingComplete.getContent();
                    }
                })
                .filter(new FilterNotNull<ReferralResponse>())
                .map(new Func1<ReferralResponse, Referral>() {
                    @Override@Nullable
                    public Referral call(ReferralResponse referralResponse) {
                        return referralResponse.getReferral();
                    }
                })
                .filter(new FilterNotNull<Referral>())
                .defaultIfEmpty(null);
    }
}
