package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer;

/**
 * Names of the buffers the viewer loads and how a load is done.
 */
public final class ImageLoader {
    private ImageLoader() {
    }

    public enum BufferName {
        /**
         * The picture shown in the viewer now.
         */
        curView
    }

    public static class Options {
        /**
         * Load again from the view engine even when the viewer holds the picture.
         */
        public boolean forceReload;
    }
}
