package uk.co.beldanor.lib.common.rx.filters;

import rx.functions.Func1;

/**
 * Observable filter that lets through only null items.
 */
public final class FilterNull<T> implements Func1<T, Boolean> {
    @Override
    public Boolean call(final T t) {
        return t == null;
    }
}
