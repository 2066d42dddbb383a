/*
 * Defines the screen the presenter binds to. The two Observable methods supply user events: a
 * submitted code and a request to load stored codes. Each Func1 method returns a consumer that
 * takes a presenter stream and hands back the Subscription it made.
 */
package uk.co.beldanor.lib.activities.promos;

import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;

import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;

interface PromoView {

    Observable<String> validateClicked();

    Observable<Void> loadPromoCodes();

    Func1<Observable<PromoViewModel>, Subscription> showValidPromoCode();

    /**
     * Receives a null when the server response had no promotion, as well as promotions the server
     * marks as not valid.
     */
    Func1<Observable<Promotion>, Subscription> showPromoNotValid();

    Func1<Observable<List<PromoViewModel>>, Subscription> showEmptyPromoCodes();

    Func1<Observable<FetchingStart>, Subscription> validateVoucherStarted();

    Func1<Observable<FetchingError>, Subscription> validateVoucherError();

    Func1<Observable<FetchingError>, Subscription> validatePromotionsError();

    Func1<Observable<String>, Subscription> showReferralCode();
}
