/*
 * Helpers for binding a stream to UI code: ui builds a function that moves emissions onto a given
 * scheduler and subscribes an action, and bind applies such a function to an observable, returning
 * the Subscription so the caller can unsubscribe later.
 */
package uk.co.beldanor.lib.common.rx.ui;

import android.support.annotation.NonNull;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * An Android UI helpers.
 */
public final class RxUi {
    private RxUi() {}

    public static <T> Subscription bind(@NonNull Observable<T> observable,
                                        @NonNull Func1<Observable<T>, Subscription> uiFunc) {
        return uiFunc.call(observable);
    }

    public static <T> Func1<Observable<T>, Subscription> ui(@NonNull final Action1<? super T> uiAction,
                                                        @NonNull final Scheduler observeOnScheduler) {
        return new Func1<Observable<T>, Subscription>() {
            @Override
            public Subscription call(final Observable<T> observable) {
                // observeOn sits before subscribe so uiAction runs on observeOnScheduler rather
                // than the emitting thread.
                return observable
                        .observeOn(observeOnScheduler)
                        .subscribe(uiAction);
            }
        };
    }
}
