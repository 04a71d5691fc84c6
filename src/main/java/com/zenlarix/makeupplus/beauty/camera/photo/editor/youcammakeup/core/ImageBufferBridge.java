package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.core;

import android.graphics.Bitmap;

import com.cyberlink.youcammakeup.jniproxy.UIImageBuffer;

/**
 * Turns the engine's image buffers into Android bitmaps.
 */
public final class ImageBufferBridge {

    private ImageBufferBridge() {
    }

    /**
     * A new ARGB_8888 bitmap with the pixels of the buffer. It does not share memory with the
     * buffer, so the buffer may be released afterwards. Null for a null or empty buffer, or when
     * the copy cannot be allocated.
     */
    public static Bitmap toBitmap(UIImageBuffer buffer) {
        if (buffer == null || buffer.getBitmap() == null || buffer.getBitmap().isRecycled()) {
            return null;
        }
        try {
            return buffer.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
