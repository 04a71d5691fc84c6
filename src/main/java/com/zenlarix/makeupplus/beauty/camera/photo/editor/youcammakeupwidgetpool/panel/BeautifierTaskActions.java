/*
 * Declares four asynchronous lookups, for the default, palette, custom and SKU tasks, each of
 * which yields a BeautifierTaskInfo through a Guava ListenableFuture.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel;

import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;

public interface BeautifierTaskActions {
    ListenableFuture<BeautifierTaskInfo> getDefaultTask();

    ListenableFuture<BeautifierTaskInfo> getPaletteTask();

    ListenableFuture<BeautifierTaskInfo> getCustomTask();

    ListenableFuture<BeautifierTaskInfo> getSkuTask();
}
