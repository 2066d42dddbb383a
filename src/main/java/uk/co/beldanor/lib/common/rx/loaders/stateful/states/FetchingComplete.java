/*
 * Final state of a successful load; it carries the response body as an untyped Object that the
 * receiver must cast, and the body may be null.
 */
package uk.co.beldanor.lib.common.rx.loaders.stateful.states;

import android.support.annotation.Nullable;

/**
 * Fetching complete state class, holding the response body.
 */
public final class FetchingComplete implements State {
    @Nullable
    private final Object mContent;

    public FetchingComplete(@Nullable final Object content) {
        mContent = content;
    }

    @Nullable
    public Object getContent() {
        return mContent;
    }
}
