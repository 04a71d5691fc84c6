/* Stand-in for the maker's common library: com.pf.common.glide.transformation.AlphaTransformation,
 * a Glide transformation that draws the bitmap with the given opacity (0 to 1). */
package com.pf.common.glide.transformation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class AlphaTransformation extends BitmapTransformation {
    private final double alpha;

    public AlphaTransformation(double alpha) {
        this.alpha = alpha;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap result = pool.get(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);
        result.eraseColor(0);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha((int) Math.round(Math.max(0, Math.min(1, alpha)) * 255));
        new Canvas(result).drawBitmap(toTransform, 0, 0, paint);
        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(("AlphaTransformation" + alpha).getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AlphaTransformation && ((AlphaTransformation) o).alpha == alpha;
    }

    @Override
    public int hashCode() {
        return Double.valueOf(alpha).hashCode();
    }
}
