/* Stand-in for the maker's common library: com.pf.common.rx.Singles. successfulAsList gives the
 * values of the Singles that succeed, in order; failed ones are left out. */
package com.pf.common.rx;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.util.List;

public final class Singles {
    private Singles() {
    }

    public static <T> Single<List<T>> successfulAsList(Iterable<? extends Single<? extends T>> singles) {
        return Observable.fromIterable(singles).concatMapMaybe(new Function<Single<? extends T>, MaybeSource<T>>() {
            @Override
            public MaybeSource<T> apply(Single<? extends T> single) {
                Maybe<T> maybe = single.<T>map(new Function<Object, T>() {
                    @Override
                    public T apply(Object value) {
                        @SuppressWarnings("unchecked") T t = (T) value;
                        return t;
                    }
                }).toMaybe();
                return maybe.onErrorComplete();
            }
        }).toList();
    }
}
