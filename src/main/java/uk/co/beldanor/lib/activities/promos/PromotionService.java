/*
 * Describes the server side of promotions. The load methods take a request triple and return a
 * stream of loading states. The other two methods turn a finished load into the model object.
 */
package uk.co.beldanor.lib.activities.promos;

import android.support.annotation.NonNull;

import org.apache.commons.lang3.tuple.Triple;

import rx.Observable;

import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.activities.promos.api.model.Referral;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;

public interface PromotionService {

    /**
     * The triple holds code, company id and uuid, in that order.
     */
    Observable<State> loadValidatePromoCode(@NonNull Triple<String, String, String> verifyRequest);

    Observable<Promotion> validatePromoCode(@NonNull FetchingComplete fetchingComplete);

    Observable<State> loadReferralCode(@NonNull Triple<String, String, String> referralRequest);

    /**
     * Reads the result of the most recent loadReferralCode call, so it must be called after that
     * method.
     */
    Observable<Referral> getReferralCode();
}
