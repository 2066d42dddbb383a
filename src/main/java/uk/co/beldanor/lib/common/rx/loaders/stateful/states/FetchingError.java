/*
 * Immutable state holding the throwable that ended a fetch; the constructor rejects null, so
 * getError never returns null.
 */
package uk.co.beldanor.lib.common.rx.loaders.stateful.states;

import android.support.annotation.NonNull;

import uk.co.beldanor.lib.common.base.Preconditions;

/**
 * Fetching error state class.
 */
public final class FetchingError implements State {
    @NonNull
    private final Throwable mError;

    public FetchingError(@NonNull final Throwable error) {
        Preconditions.checkNotNull(error, "error"); // Check for null.
        mError = error;
    }

    @NonNull
    public Throwable getError() {
        return mError;
    }
}
