package uk.co.beldanor.lib.common.subscriptions;

import android.support.annotation.Nullable;

import rx.Subscription;

/**
 * Subscription helpers.
 */
public final class SubscriptionUtils {
    private SubscriptionUtils() {}

    /**
     * Does nothing for null or an already unsubscribed subscription.
     */
    public static void unsubscribe(@Nullable final Subscription subscription) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
