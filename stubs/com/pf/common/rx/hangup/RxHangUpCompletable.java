/* Stand-in for the maker's common library: com.pf.common.rx.hangup.RxHangUpCompletable. The transformer
 * drops the upstream result once the owner's check (an ActivityUtils.EffectTask, e.g. "activity
 * still alive") no longer passes: nothing is delivered downstream then. */
package com.pf.common.rx.hangup;

import com.pf.common.utility.ActivityUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.CompletableTransformer;

public final class RxHangUpCompletable implements CompletableTransformer {
    private final ActivityUtils.EffectTask check;

    private RxHangUpCompletable(ActivityUtils.EffectTask check) {
        this.check = check;
    }

    public static RxHangUpCompletable create(ActivityUtils.EffectTask check) {
        return new RxHangUpCompletable(check);
    }

    public static RxHangUpCompletable of(ActivityUtils.EffectTask check) {
        return new RxHangUpCompletable(check);
    }


    @Override
    public CompletableSource apply(Completable upstream) {
        return upstream.andThen(Completable.defer(new java.util.concurrent.Callable<io.reactivex.CompletableSource>() {
            @Override
            public io.reactivex.CompletableSource call() {
                return check.pass() ? Completable.complete() : Completable.never();
            }
        }));
    }
}
