/* Stand-in for the maker's common library: com.pf.common.rx.hangup.RxHangUpSingle. The transformer
 * drops the upstream result once the owner's check (an ActivityUtils.EffectTask, e.g. "activity
 * still alive") no longer passes: nothing is delivered downstream then. */
package com.pf.common.rx.hangup;

import com.pf.common.utility.ActivityUtils;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.functions.Predicate;

public final class RxHangUpSingle<T> implements SingleTransformer<T, T> {
    private final ActivityUtils.EffectTask check;

    private RxHangUpSingle(ActivityUtils.EffectTask check) {
        this.check = check;
    }

    public static <T> RxHangUpSingle<T> create(ActivityUtils.EffectTask check) {
        return new RxHangUpSingle<>(check);
    }

    public static <T> RxHangUpSingle<T> of(ActivityUtils.EffectTask check) {
        return new RxHangUpSingle<>(check);
    }

    public static <T> RxHangUpSingle<T> a(ActivityUtils.EffectTask check) {
        return new RxHangUpSingle<>(check);
    }

    public static <T> RxHangUpSingle<T> bind(ActivityUtils.EffectTask check) {
        return new RxHangUpSingle<>(check);
    }

    public static <T> RxHangUpSingle<T> bindTo(ActivityUtils.EffectTask check) {
        return new RxHangUpSingle<>(check);
    }

    public static <T> RxHangUpSingle<T> wrap(ActivityUtils.EffectTask check) {
        return new RxHangUpSingle<>(check);
    }


    @Override
    public SingleSource<T> apply(Single<T> upstream) {
        return upstream.filter(new Predicate<T>() {
            @Override
            public boolean test(T value) {
                return check.pass();
            }
        }).switchIfEmpty(Single.<T>never());
    }
}
