/*
 * Stores promotions and the referral code in Realm. Read methods query the Realm instance given to
 * the constructor at call time and wrap the results in an Observable. Write methods each open the
 * default Realm instance, run one transaction and close it, so writes never touch the injected
 * instance. Stored promotions become PromoViewModel lists for the presenter, and the referral
 * lookup returns the first stored referral's code, or null when there is none.
 */
package uk.co.beldanor.lib.activities.promos;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.activities.promos.api.model.Referral;
import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.common.rx.filters.FilterNotNull;

public class PromotionRepositoryImpl implements PromotionRepository {

    /**
     * Only the read methods use this instance. They query it directly, so they must run on the
     * thread that owns it.
     */
    private final Realm mRealm;

    public PromotionRepositoryImpl(@NonNull Realm realm) {
        mRealm = Preconditions.checkNotNull(realm, "realm");
    }

    @Override
    public void storePromotion(@NonNull final Promotion promotion) {
        Preconditions.checkNotNull(promotion, "promotion");
        // This local variable shadows the field, so the write goes to a fresh default instance
        // that is closed afterwards.
        Realm mRealm = Realm.getDefaultInstance();
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // copyToRealmOrUpdate inserts the promotion, or overwrites the stored object with
                // the same primary key.
                realm.copyToRealmOrUpdate(promotion);
            }
        });
        mRealm.close();
    }

    @Override
    public void deletePromotion(@NonNull final Promotion promotion) {
        Preconditions.checkNotNull(promotion, "promotion");
        Realm mRealm = Realm.getDefaultInstance();
        try {
            mRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // The promotion may be the server's unmanaged copy, so the stored one with
                    // its code is deleted.
                    realm.where(Promotion.class).equalTo("mCode", promotion.getCode()).findFirst().deleteFromRealm();
                }
            });
        } finally {
            // Closed in finally, so the instance is released even when the transaction throws.
            mRealm.close();
        }
    }

    @Override
    public Observable<List<Promotion>> findAllPromotions() {
        // Observable.just receives results that are already queried, so the query runs when this
        // method is called, not when the Observable is subscribed.
        return Observable
                .just(mRealm.where(Promotion.class).findAll())
                .map(new Func1<List<Promotion>, List<Promotion>>() {
                    @Override
                    public List<Promotion> call(List<Promotion> promotions) {
                        return promotions;
                    }
                })
                .defaultIfEmpty(Collections.<Promotion>emptyList());
    }

    @Override
    public Observable<List<PromoViewModel>> getLocalPromoViewModels() {
        // With zero stored promotions, toList emits an empty list, which the presenter routes to
        // showEmptyPromoCodes.
        return findAllPromotions()
                .flatMap(new Func1<List<Promotion>, Observable<Promotion>>() {
                    @Override
                    public Observable<Promotion> call(List<Promotion> promotions) {
                        return Observable.from(promotions);
                    }
                })
                .map(new Func1<Promotion, PromoViewModel>() {
                    @Override
                    public PromoViewModel call(Promotion promotion) {
                        // A stored promotion that lacks a required field fails the PromoViewModel
                        // constructor's checks and ends this stream with an error.
                        return new PromoViewModel(promotion);
                    }
                })
                .toList()
                .defaultIfEmpty(Collections.<PromoViewModel>emptyList());
    }

    @Override
    public void storeReferralCode(@NonNull final Referral referral) {
        Preconditions.checkNotNull(referral, "referral");
        Realm mRealm = Realm.getDefaultInstance();
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Inserts or overwrites by primary key, in the same way as storePromotion.
                realm.copyToRealmOrUpdate(referral);
            }
        });
        mRealm.close();
    }

    @Override
    @Nullable
    public Observable<String> getReferralCode() {
        // Queried at call time, like findAllPromotions. With no stored referral, the filters drop
        // the results and defaultIfEmpty emits a single null, which the presenter takes as the cue
        // to fetch from the server.
        return Observable.just(mRealm.where(Referral.class).findAll())
                .filter(new FilterNotNull<RealmResults<Referral>>())
                .filter(new Func1<RealmResults<Referral>, Boolean>() {
                    @Override
                    public Boolean call(RealmResults<Referral> referrals) {
                        return !referrals.isEmpty();
                    }
                }).
                        map(new Func1<RealmResults<Referral>, String>() {
                            @Override
                            public String call(RealmResults<Referral> referrals) {
                                // Only the first stored referral is read, so any others are
                                // ignored.
                                return referrals.first().getReferralCode();
                            }
                        })
                .defaultIfEmpty(null);
    }
}
