/*
 * Describes the storage the promos screen uses. Writes take model objects and reads return
 * Observables. In the Realm implementation, getReferralCode emits null when nothing is stored.
 */
package uk.co.beldanor.lib.activities.promos;

import java.util.List;

import rx.Observable;

import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.activities.promos.api.model.Referral;

public interface PromotionRepository {

    void storePromotion(Promotion promotion);

    void deletePromotion(Promotion promotion);

    void storeReferralCode(Referral referralCode);

    Observable<List<Promotion>> findAllPromotions();

    Observable<List<PromoViewModel>> getLocalPromoViewModels();

    Observable<String> getReferralCode();
}
