/*
 * Turns a stream of Retrofit responses into a stream of loading states. A start state is emitted
 * first, and only after it does concat subscribe to the responses. Each successful response
 * becomes a completion state carrying its body, each unsuccessful one is handed to the caller's
 * API error converter, and any error in the stream becomes one error state that ends it.
 */
package uk.co.beldanor.lib.common.rx.loaders.stateful;

import android.support.annotation.NonNull;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Func1;

import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;

public class RxStatefulLoadingTransformer<T> implements Observable.Transformer<Response<T>, State> {
    @NonNull
    private final Func1<Response<T>, Observable<? extends State>> mApiErrorConverter;
    @NonNull
    private final Func1<Throwable, Observable<? extends State>> mErrorConverter;

    /**
     * Null-checking here makes a missing converter fail at construction instead of at the first
     * failed response.
     */
    public RxStatefulLoadingTransformer(@NonNull final Func1<Response<T>, Observable<? extends State>> apiErrorConverter) {
        mApiErrorConverter = Preconditions.checkNotNull(apiErrorConverter, "apiErrorConverter");

        mErrorConverter = new Func1<Throwable, Observable<? extends State>>() {
            @Override
            public Observable<? extends State> call(final Throwable throwable) {
                // Failures are emitted as a state and the stream then completes, so subscribers
                // never receive onError for them, including errors thrown inside the API error
                // converter.
                return Observable.just(new FetchingError(throwable));
            }
        };
    }

    @Override
    public Observable<State> call(final Observable<Response<T>> observable) {
        return Observable.concat(Observable.just(new FetchingStart()),
                observable
                        .flatMap(new Func1<Response<T>, Observable<? extends State>>() {
                            @Override
                            public Observable<? extends State> call(final Response<T> response) {
                                // A 404, for example, is not successful, so its states come from
                                // whatever observable the API error converter returns, which may
                                // emit several states or none.
                                return response.isSuccessful()
                                        ? Observable.just(new FetchingComplete(response.body()))
                                        : mApiErrorConverter.call(response);
                            }
                        })
                        .onErrorResumeNext(mErrorConverter));
    }
}
