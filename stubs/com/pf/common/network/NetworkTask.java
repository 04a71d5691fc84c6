/* Stand-in for the maker's common library: com.pf.common.network.NetworkTask, a running download:
 * its progress (0 to 1), its result as a Single or future, and cancellation. */
package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;

public interface NetworkTask {
    boolean isDone();

    Single<DownloadInfo.DownloadResult> toSingle();

    Single<DownloadInfo.DownloadResult> toSingle(Consumer<DownloadInfo.DownloadProgress> progress);

    Single<DownloadInfo.DownloadResult> toSingle(Consumer<DownloadInfo.DownloadProgress> progress, Scheduler scheduler);

    ListenableFuture<DownloadInfo.DownloadResult> toFuture(FutureOptions options);

    double getProgress();

    /** The result, with progress delivered to the consumer on the scheduler. */
    default Single<DownloadInfo.DownloadResult> withProgress(Consumer<DownloadInfo.DownloadProgress> progress, Scheduler scheduler) {
        return toSingle(progress, scheduler);
    }

    /** The result (also the completion report), with progress delivered to the consumer on the scheduler. */
    default Single<DownloadInfo.DownloadResult> observe(final Consumer<? super DownloadInfo.DownloadProgress> progress, Scheduler scheduler) {
        return toSingle(new Consumer<DownloadInfo.DownloadProgress>() {
            @Override
            public void accept(DownloadInfo.DownloadProgress p) throws Exception {
                progress.accept(p);
            }
        }, scheduler);
    }

    /** Stops the download; false when the task cannot be cancelled or is already done. */
    default boolean cancel() {
        return false;
    }
}
