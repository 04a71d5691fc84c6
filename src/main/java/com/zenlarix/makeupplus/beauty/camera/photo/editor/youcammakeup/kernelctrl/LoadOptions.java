package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

/**
 * Options of one image load of an image loader. No option is set by the callers yet, so a load
 * with these options is a plain load.
 */
public final class LoadOptions {
}
