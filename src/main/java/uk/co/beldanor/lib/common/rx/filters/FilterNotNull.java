package uk.co.beldanor.lib.common.rx.filters;

import rx.functions.Func1;

/**
 * Observable filter that lets through only non-null items.
 */
public final class FilterNotNull<T> implements Func1<T, Boolean> {
    @Override
    public Boolean call(final T t) {
        return t != null;
    }
}
