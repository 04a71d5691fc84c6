/* Stand-in for the maker's common library: bitmap decoding, conversion and saving. */
package com.pf.common.utility;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ImageSaver {

    private ImageSaver() {
    }

    public static boolean isValid(Bitmap bitmap) {
        return Bitmaps.isValid(bitmap);
    }

    public static Paint newPaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    public static Paint createPaint() {
        return newPaint();
    }

    /**
     * Draws a drawable into a new ARGB bitmap of its intrinsic size (1x1 when it has none).
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap loadBitmap(Resources resources, int resId) {
        return BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * Wraps RGBA pixel bytes (4 bytes a pixel, row by row) in a new ARGB_8888 bitmap.
     */
    public static Bitmap createBitmap(byte[] rgba, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba, 0, width * height * 4));
        return bitmap;
    }

    /**
     * PNG bytes of the bitmap; the bitmap is recycled afterwards when asked.
     */
    public static byte[] toByteArray(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /**
     * Decodes a file at about the requested size: the largest power-of-two subsampling that keeps
     * both sides at least the requested ones and the pixel count at most {@code maxPixels}. With
     * {@code exactSize} the result is then scaled to exactly the requested size.
     */
    public static Bitmap decodeScaledBitmap(String path, int reqWidth, int reqHeight, int maxPixels, boolean exactSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while ((bounds.outWidth / (sample * 2) >= reqWidth && bounds.outHeight / (sample * 2) >= reqHeight)
                || (long) (bounds.outWidth / sample) * (bounds.outHeight / sample) > maxPixels) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null && exactSize && (bitmap.getWidth() != reqWidth || bitmap.getHeight() != reqHeight)) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    /**
     * Saves the bitmap to {@code path}; when {@code path} is a folder, to a new time-stamped file
     * in it. Failures are logged.
     */
    public static void save(Bitmap bitmap, Bitmap.CompressFormat format, String path) {
        File target = new File(path);
        if (target.isDirectory()) {
            String ext = format == Bitmap.CompressFormat.PNG ? ".png"
                    : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
            String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ext;
            target = new File(target, name);
        }
        try {
            Bitmaps.compressTo(bitmap, format, target);
        } catch (IOException e) {
            Log.e("ImageSaver", "save " + target, e);
        }
    }

    public static void saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, String path) {
        save(bitmap, format, path);
    }
}
