package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colors.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Swatch of a two-colour item: the first bitmap fills the left half of the bounds and the second
 * the right half, each scaled to cover its half and cropped around its centre. A null bitmap
 * leaves its half empty.
 */
public class TwoBitmapDrawable extends Drawable {
    private final Bitmap first;
    private final Bitmap second;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect src = new Rect();
    private final Rect dst = new Rect();

    public TwoBitmapDrawable(Bitmap first, Bitmap second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        final int middle = bounds.left + bounds.width() / 2;
        drawHalf(canvas, first, bounds.left, bounds.top, middle, bounds.bottom);
        drawHalf(canvas, second, middle, bounds.top, bounds.right, bounds.bottom);
    }

    private void drawHalf(Canvas canvas, Bitmap bitmap, int left, int top, int right, int bottom) {
        if (bitmap == null || bitmap.isRecycled() || right <= left || bottom <= top) {
            return;
        }
        dst.set(left, top, right, bottom);
        // Centre crop: the largest part of the bitmap with the aspect ratio of the half.
        final float targetRatio = dst.width() / (float) dst.height();
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        if (width / (float) height > targetRatio) {
            final int cropWidth = Math.max(1, Math.round(height * targetRatio));
            final int x = (width - cropWidth) / 2;
            src.set(x, 0, x + cropWidth, height);
        } else {
            final int cropHeight = Math.max(1, Math.round(width / targetRatio));
            final int y = (height - cropHeight) / 2;
            src.set(0, y, width, y + cropHeight);
        }
        canvas.drawBitmap(bitmap, src, dst, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
