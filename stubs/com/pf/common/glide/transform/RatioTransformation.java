/* Stand-in for the maker's common library: com.pf.common.glide.transform.RatioTransformation, a
 * Glide transformation that center-crops the bitmap to the aspect ratio width / height. */
package com.pf.common.glide.transform;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class RatioTransformation extends BitmapTransformation {
    private final double ratio;

    public RatioTransformation(double ratio) {
        this.ratio = ratio;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int w = toTransform.getWidth();
        int h = toTransform.getHeight();
        int cropW = w;
        int cropH = (int) Math.round(w / ratio);
        if (cropH > h) {
            cropH = h;
            cropW = (int) Math.round(h * ratio);
        }
        if (cropW == w && cropH == h) {
            return toTransform;
        }
        return Bitmap.createBitmap(toTransform, (w - cropW) / 2, (h - cropH) / 2, Math.max(1, cropW), Math.max(1, cropH));
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(("RatioTransformation" + ratio).getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RatioTransformation && ((RatioTransformation) o).ratio == ratio;
    }

    @Override
    public int hashCode() {
        return Double.valueOf(ratio).hashCode();
    }
}
