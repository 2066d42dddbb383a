/*
 * Connects a promotions screen to local storage and the promotion service through RxJava streams.
 * bind builds three flows. The first loads stored promo codes when the view asks and revalidates
 * each code with the server. The second fetches the referral code when none is stored. The third
 * validates a code the user enters. Valid promotions are stored and shown, stored codes that fail
 * revalidation are deleted, and loading states go to the view's consumer functions. The returned
 * CompositeSubscription holds every binding, and the caller must unsubscribe it to stop them.
 */
package uk.co.beldanor.lib.activities.promos;

import android.support.annotation.NonNull;

import java.util.List;

import org.apache.commons.lang3.tuple.Triple;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.activities.promos.api.model.Referral;
import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.common.rx.filters.FilterNotNull;
import uk.co.beldanor.lib.common.rx.filters.FilterNull;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;
import uk.co.beldanor.lib.common.rx.ui.RxUi;

/**
 * Holds no state beyond its two collaborators, so each bind call builds independent streams and
 * returns its own subscription.
 */
class PromoPresenter {

    private final PromotionService mPromotionService;
    private final PromotionRepository mPromotionRepository;

    PromoPresenter(@NonNull PromotionService promotionService,
                   @NonNull PromotionRepository promotionRepository) {
        mPromotionService = Preconditions.checkNotNull(promotionService, "promotionService");
        mPromotionRepository = Preconditions.checkNotNull(promotionRepository, "promotionRepository");
    }

    /**
     * taxiCompanyId and uuid go into every server request, while phoneNumber is used only for the
     * referral request. The stored referral code is read during bind itself, because the
     * repository queries storage when getReferralCode is called.
     */
    Subscription bind(@NonNull PromoView view, @NonNull String taxiCompanyId, @NonNull final String uuid, @NonNull final String phoneNumber) {
        Preconditions.checkNotNull(view, "view");
        Preconditions.checkNotNull(taxiCompanyId, "taxiCompanyId");
        Preconditions.checkNotNull(uuid, "uuid");
        Preconditions.checkNotNull(phoneNumber, "phoneNumber");

        // Collects every binding so that one unsubscribe stops all flows together.
        CompositeSubscription subscription = new CompositeSubscription();

        //get local promos and show to user
        Observable<List<PromoViewModel>> promoViewModelResult = view.loadPromoCodes()
                .flatMap(new Func1<Void, Observable<List<PromoViewModel>>>() {
                    @Override
                    public Observable<List<PromoViewModel>> call(Void aVoid) {
                        // Each loadPromoCodes event reads storage again, so a second event
                        // revalidates whatever is stored at that moment.
                        return mPromotionRepository.getLocalPromoViewModels();
                    }
                })
                .share();

        // promoViewModelResult is shared, so this empty branch and the non-empty branch receive
        // the same list from one repository read instead of each reading separately.
        Observable<List<PromoViewModel>> emptyPromoResult = promoViewModelResult
                .filter(new Func1<List<PromoViewModel>, Boolean>() {
                    @Override
                    public Boolean call(List<PromoViewModel> promoViewModels) {
                        return promoViewModels.isEmpty();
                    }
                });

        Observable<List<PromoViewModel>> notEmptyPromoResult = promoViewModelResult
                .filter(new Func1<List<PromoViewModel>, Boolean>() {
                    @Override
                    public Boolean call(List<PromoViewModel> promoViewModels) {
                        return !promoViewModels.isEmpty();
                    }
                });

        // An empty list goes only to showEmptyPromoCodes, and no server request is made for it.
        subscription.add(RxUi.bind(emptyPromoResult, view.showEmptyPromoCodes()));

        Observable<State> loadPromotionCodesListResult = notEmptyPromoResult
                .flatMap(new Func1<List<PromoViewModel>, Observable<PromoViewModel>>() {
                    @Override
                    public Observable<PromoViewModel> call(List<PromoViewModel> promoViewModels) {
                        // Splits the list so that each stored code gets its own request. With
                        // three stored codes, flatMap merges three loadValidatePromoCode streams,
                        // and their states interleave in the order they arrive.
                        return Observable.from(promoViewModels);
                    }
                })
                .flatMap(new Func1<PromoViewModel, Observable<State>>() {
                    @Override
                    public Observable<State> call(PromoViewModel promoViewModel) {
                        // The Triple order is code, company id, uuid, which is the order the
                        // service unpacks it in.
                        return mPromotionService.loadValidatePromoCode(Triple.of(promoViewModel.getCode(), taxiCompanyId, uuid));
                    }
                })
                .share();


        subscription.add(RxUi.bind(loadPromotionCodesListResult
                .ofType(FetchingStart.class), view.validateVoucherStarted()));
        // Errors on this revalidation path go to validatePromotionsError, while the entry path
        // below uses validateVoucherError. Both paths report their start to
        // validateVoucherStarted.
        subscription.add(RxUi.bind(loadPromotionCodesListResult
                .ofType(FetchingError.class), view.validatePromotionsError()));

        // Shared so that the valid and invalid branches below read one converted promotion for
        // each completed state.
        Observable<Promotion> validatePromotionObservableResult = loadPromotionCodesListResult
                .ofType(FetchingComplete.class)
                .flatMap(new Func1<FetchingComplete, Observable<Promotion>>() {
                    @Override
                    public Observable<Promotion> call(FetchingComplete fetchingComplete) {
                        return mPromotionService.validatePromoCode(fetchingComplete);
                    }
                })
                .share();


        // Nulls are dropped here, so a stored code whose response carries no promotion is neither
        // stored again nor deleted.
        Observable<PromoViewModel> validPromotionViewModelResult = validatePromotionObservableResult
                .filter(new FilterNotNull<Promotion>())
                .filter(new Func1<Promotion, Boolean>() {
                    @Override
                    public Boolean call(Promotion promotion) {
                        return promotion.isPromoValid();
                    }
                })
                .flatMap(new Func1<Promotion, Observable<PromoViewModel>>() {
                    @Override
                    public Observable<PromoViewModel> call(Promotion promotion) {
                        // The server's version is written to storage before the view model is
                        // built, so storage follows the latest validation.
                        mPromotionRepository.storePromotion(promotion);
                        return Observable.just(new PromoViewModel(promotion));
                    }
                });

        subscription.add(RxUi.bind(validPromotionViewModelResult, view.showValidPromoCode()));

        // Promotions the server now reports as not valid are removed from storage. This branch has
        // no view binding, so the view is not told about them.
        subscription.add(validatePromotionObservableResult
                .filter(new FilterNotNull<Promotion>())
                .filter(new Func1<Promotion, Boolean>() {
                    @Override
                    public Boolean call(Promotion promotion) {
                        return !promotion.isPromoValid();
                    }
                })
                .flatMap(new Func1<Promotion, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(Promotion promotion) {
                        mPromotionRepository.deletePromotion(promotion);
                        // The emitted null only ends this flatMap step. subscribe() without
                        // callbacks just activates the chain.
                        return Observable.just(null);
                    }
                })
                .subscribe());

        // Shared so that one lookup feeds both the null branch, which fetches from the server, and
        // the non-null branch, which shows the stored code.
        Observable<String> findReferralCodeResult = mPromotionRepository.getReferralCode().share();

        // fetch the referral code from the server only when none is stored locally
        Observable<State> loadReferralCodeResult = findReferralCodeResult
                .filter(new FilterNull<String>())
                .flatMap(new Func1<String, Observable<State>>() {
                    @Override
                    public Observable<State> call(String referralCode) {
                        // The Triple order here is phone, company id, uuid.
                        return mPromotionService.loadReferralCode(Triple.of(phoneNumber, taxiCompanyId, uuid));
                    }
                })
                .share();

        Observable<Referral> referralObjectResult = loadReferralCodeResult
                .ofType(FetchingComplete.class)
                .flatMap(new Func1<FetchingComplete, Observable<Referral>>() {
                    @Override
                    public Observable<Referral> call(FetchingComplete fetchingComplete) {
                        // The service's getReferralCode reads the stream that loadReferralCode
                        // stored. This step runs only after that stream has emitted
                        // FetchingComplete, so loadReferralCode has always been called first.
                        return mPromotionService.getReferralCode();
                    }
                })
                .share();
        Observable<String> referralCodeResult = referralObjectResult
                .filter(new FilterNotNull<Referral>())
                .map(new Func1<Referral, String>() {
                    @Override
                    public String call(Referral referral) {
                        // The fetched referral is saved, so the next bind finds it locally and
                        // skips the server request.
                        mPromotionRepository.storeReferralCode(referral);
                        return referral.getReferralCode();
                    }
                });

        // The stored code and the fetched code reach the same showReferralCode consumer. A fetch
        // starts only when the stored value is null, so one bind shows either the stored code or
        // the fetched one.
        subscription.add(RxUi.bind(findReferralCodeResult.filter(new FilterNotNull<String>()), view.showReferralCode()));
        subscription.add(RxUi.bind(referralCodeResult, view.showReferralCode()));

        // Each code the user submits starts a new validation request, and flatMap keeps earlier
        // requests running alongside it.
        Observable<State> loadPromoCodeResult = view.validateClicked()
                .flatMap(new Func1<String, Observable<State>>() {
                    @Override
                    public Observable<State> call(String promotionCode) {
                        return mPromotionService.loadValidatePromoCode(Triple.of(promotionCode, taxiCompanyId, uuid));
                    }
                })
                .share();

        subscription.add(RxUi.bind(loadPromoCodeResult
                .ofType(FetchingStart.class), view.validateVoucherStarted()));
        subscription.add(RxUi.bind(loadPromoCodeResult
                .ofType(FetchingError.class), view.validateVoucherError()));

        Observable<Promotion> promotionObservableResult = loadPromoCodeResult
                .ofType(FetchingComplete.class)
                .flatMap(new Func1<FetchingComplete, Observable<Promotion>>() {
                    @Override
                    public Observable<Promotion> call(FetchingComplete fetchingComplete) {
                        return mPromotionService.validatePromoCode(fetchingComplete);
                    }
                })
                .share();

        // validatePromoCode emits null when the response has no promotion. That null, or a
        // promotion that the server marks not valid, is the signal for showPromoNotValid.
        subscription.add(RxUi.bind(promotionObservableResult.filter(new Func1<Promotion, Boolean>() {
            @Override
            public Boolean call(Promotion promotion) {
                return promotion == null || !promotion.isPromoValid();
            }
        }), view.showPromoNotValid()));

        // Follows the revalidation path: a valid entered code is stored and shown. Unlike that
        // path, an invalid entered code is only reported through showPromoNotValid and is never
        // deleted.
        Observable<PromoViewModel> promotionViewModelResult = promotionObservableResult
                .filter(new FilterNotNull<Promotion>())
                .filter(new Func1<Promotion, Boolean>() {
                    @Override
                    public Boolean call(Promotion promotion) {
                        return promotion.isPromoValid();
                    }
                })
                .flatMap(new Func1<Promotion, Observable<PromoViewModel>>() {
                    @Override
                    public Observable<PromoViewModel> call(Promotion promotion) {
                        mPromotionRepository.storePromotion(promotion);
                        return Observable.just(new PromoViewModel(promotion));
                    }
                });

        subscription.add(RxUi.bind(promotionViewModelResult, view.showValidPromoCode()));

        // The caller owns this subscription and must unsubscribe it when the view goes away.
        return subscription;
    }
}
