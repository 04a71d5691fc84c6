package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

/**
 * Work that can be cancelled; long SKU requests check it between their steps.
 */
public interface Cancellable {

    boolean isCancelled();
}
