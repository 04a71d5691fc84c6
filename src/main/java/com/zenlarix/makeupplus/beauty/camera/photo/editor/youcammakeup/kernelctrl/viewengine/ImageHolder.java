package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.cyberlink.youcammakeup.jniproxy.NativeImage;
import com.cyberlink.youcammakeup.jniproxy.a_2;
import com.cyberlink.youcammakeup.jniproxy.UIImageBuffer;
import com.cyberlink.youcammakeup.jniproxy.UIImageFormat;

/**
 * One image buffer handed out by the view engine. It holds the pixels as an ARGB_8888 bitmap and
 * counts references: retain() adds one, release() drops one, and the pixels are freed when the
 * last reference goes.
 */
public class ImageHolder {
    private Bitmap bitmap;
    private UIImageBuffer imageBuffer;
    private a_2 nativeBuffer;
    private int refCount = 1;

    public ImageHolder() {
    }

    public ImageHolder(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    /**
     * Makes an empty buffer of the given size. The format is kept by the engine; the pixels are
     * always ARGB_8888 here.
     */
    public synchronized void allocate(long width, long height, UIImageFormat format) {
        freePixels();
        bitmap = Bitmap.createBitmap((int) Math.max(1L, width), (int) Math.max(1L, height), Bitmap.Config.ARGB_8888);
        imageBuffer = new UIImageBuffer(bitmap);
    }

    public synchronized long getWidth() {
        return bitmap != null ? bitmap.getWidth() : 0L;
    }

    public synchronized long getHeight() {
        return bitmap != null ? bitmap.getHeight() : 0L;
    }

    /**
     * The native buffer over the pixels, or null when nothing is allocated.
     */
    public synchronized UIImageBuffer getImageBuffer() {
        return imageBuffer;
    }

    /**
     * The pixels, owned by this holder; null when nothing is allocated.
     */
    public synchronized Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The engine's buffer over the pixels, or null when nothing is allocated.
     */
    public synchronized a_2 getNativeBuffer() {
        if (bitmap == null) {
            return null;
        }
        if (nativeBuffer == null) {
            nativeBuffer = new a_2();
        }
        return nativeBuffer;
    }

    public synchronized NativeImage getNativeImage() {
        return bitmap != null ? new NativeImage(bitmap) : null;
    }

    /**
     * Copies the given bitmap into this holder, resizing the buffer to its size.
     */
    public synchronized void setBitmap(Bitmap source) {
        freePixels();
        if (source == null) {
            return;
        }
        bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        imageBuffer = new UIImageBuffer(bitmap);
    }

    /**
     * Same as {@link #setBitmap(Bitmap)}: the current frame becomes this holder's image.
     */
    public void setImage(Bitmap frame) {
        setBitmap(frame);
    }

    /**
     * Draws this holder's pixels into the target, scaled to the target's size.
     */
    public synchronized void copyToBitmap(Bitmap target) {
        if (bitmap == null || target == null) {
            return;
        }
        new Canvas(target).drawBitmap(bitmap, null, new Rect(0, 0, target.getWidth(), target.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * A new holder with this image scaled by the factor, or null when nothing is allocated.
     */
    public synchronized ImageHolder scale(double factor) {
        if (bitmap == null) {
            return null;
        }
        final int w = (int) Math.max(1L, Math.round(bitmap.getWidth() * factor));
        final int h = (int) Math.max(1L, Math.round(bitmap.getHeight() * factor));
        final ImageHolder holder = new ImageHolder();
        holder.bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        if (holder.bitmap == bitmap) {
            holder.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        holder.imageBuffer = new UIImageBuffer(holder.bitmap);
        return holder;
    }

    public synchronized void retain() {
        refCount++;
    }

    /**
     * Drops one reference. The pixels are freed with the last one.
     */
    public synchronized void release() {
        if (refCount > 0) {
            refCount--;
        }
        if (refCount == 0) {
            freePixels();
        }
    }

    /**
     * Frees the pixels at once, whatever the reference count.
     */
    public synchronized void recycle() {
        refCount = 0;
        freePixels();
    }

    private void freePixels() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        imageBuffer = null;
        if (nativeBuffer != null) {
            nativeBuffer.d();
            nativeBuffer = null;
        }
    }
}
