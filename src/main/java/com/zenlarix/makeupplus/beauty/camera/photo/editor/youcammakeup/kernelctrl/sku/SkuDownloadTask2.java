/*
 * Wraps a cancellable runnable with a priority and the sku metadata it downloads, so a prioritized
 * queue can run it. Identity comes from the sku id alone: tasks for the same sku compare equal
 * whatever their priority or delegate. withPriority builds a new task around the same delegate, so
 * cancelDelegate on either copy sets the one shared flag.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.objects.ObjectUtils;

final class SkuDownloadTask2 extends PrioritizedTask implements Runnable {

    private final SkuMetadata skuMetadata;
    private final CancellableTask delegate;

    SkuDownloadTask2(final CancellableTask task, SkuMetadata skuMetadata, NetworkTaskManager.TaskPriority priority) {
        super(priority);
        this.delegate = task;
        this.skuMetadata = skuMetadata;
    }

    @Override
    public void run() {
        delegate.run();
    }

    SkuMetadata getSkuMetadata() {
        return skuMetadata;
    }

    @Override
    public boolean equals(Object object) {
        // Priority and delegate play no part here, and TextUtils.equals treats two null sku ids as
        // equal.
        return object instanceof SkuDownloadTask2 && TextUtils.equals(skuMetadata.getSkuId(), ((SkuDownloadTask2)object).skuMetadata.getSkuId());
    }

    @Override
    public int hashCode() {
        // Hashes the same sku id that equals compares, so tasks that are equal also hash alike.
        return ObjectUtils.hash(skuMetadata.getSkuId());
    }

    /**
     * Any exception thrown by cancel is swallowed, so callers never need to handle a cancel
     * failure.
     */
    void cancelDelegate() {
        try {
            delegate.cancel();
        } catch (Exception e) {
            //ignored
        }
    }

    /**
     * The new task shares the old one's delegate, so cancelling either sets the same flag.
     */
    static SkuDownloadTask2 withPriority(SkuDownloadTask2 oldTask, NetworkTaskManager.TaskPriority priority) {
        return new SkuDownloadTask2(oldTask.delegate, oldTask.skuMetadata, priority);
    }

    abstract static class CancellableTask implements Cancellable, Runnable {
        /**
         * Volatile so that a cancel set on one thread is visible to the delegate running on
         * another.
         */
        private volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

}
