/*
 * Declares one asynchronous lookup that yields a single BeautifierTaskInfo through a Guava
 * ListenableFuture, and the type is marked deprecated.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel;

import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;

@Deprecated
public interface BeautifierTaskProvider {
    ListenableFuture<BeautifierTaskInfo> getBeautifierTask();
}
