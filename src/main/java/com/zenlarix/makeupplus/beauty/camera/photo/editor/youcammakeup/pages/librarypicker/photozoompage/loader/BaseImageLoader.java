package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photozoompage.loader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.pf.common.utility.Log;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.LoadOptions;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photozoompage.transform.ImageTransforms;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into image views off the main thread. A subclass decodes (processBitmap); results
 * go to the memory cache, if one is added, and to the view unless the view was given another
 * image in the meantime.
 */
public abstract class BaseImageLoader {
    private static final String TAG = "BaseImageLoader";
    private static final int FADE_IN_MILLIS = 200;
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    protected final Resources resources;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The key each view is waiting for; a view given another image drops the older result. */
    private final Map<ImageView, String> pending = new WeakHashMap<>();
    private ImageCache imageCache;
    /** Whether an image loaded off the main thread fades in over the view's old one. */
    private boolean enabled = true;

    protected BaseImageLoader(Context context) {
        this.resources = context.getResources();
    }

    /** Decodes the image of data; null when it can't. Runs on a worker thread. */
    public abstract Bitmap processBitmap(Object data, boolean requestLayoutNeeded);

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams params) {
        imageCache = ImageCache.getInstance(fragmentManager, params);
    }

    /** Turns the fade-in of newly loaded images on or off; images from the memory cache never fade. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    public String getCacheKey(String path) {
        return path;
    }

    /** param, when a Boolean, says whether the view asks for a layout after the image is set. */
    @Deprecated
    public void loadImage(Object data, ImageView imageView, Object param) {
        load(data, imageView, param instanceof Boolean && (Boolean) param, null);
    }

    public void loadImage(Object data, ImageView imageView, LoadOptions options) {
        load(data, imageView, false, null);
    }

    /** Shows the image at path, changed by the transform. */
    public void display(String path, ImageView imageView, ImageTransforms.Transform transform) {
        load(path, imageView, false, transform);
    }

    private void load(final Object data, final ImageView imageView, final boolean requestLayoutNeeded, final ImageTransforms.Transform transform) {
        if (data == null || imageView == null) {
            return;
        }
        final String key = transform == null ? getCacheKey(String.valueOf(data)) : getCacheKey(String.valueOf(data)) + "#" + transform.getKey();
        final BitmapDrawable cached = imageCache != null ? imageCache.getBitmapFromMemCache(key) : null;
        if (cached != null) {
            pending.remove(imageView);
            imageView.setImageDrawable(cached);
            return;
        }
        pending.put(imageView, key);
        EXECUTOR.execute(() -> {
            Bitmap bitmap;
            try {
                bitmap = processBitmap(data, requestLayoutNeeded);
                if (bitmap != null && transform != null) {
                    bitmap = transform.apply(bitmap);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "load " + data, e);
                bitmap = null;
            }
            final BitmapDrawable drawable = bitmap != null ? new BitmapDrawable(resources, bitmap) : null;
            mainHandler.post(() -> {
                if (drawable != null && imageCache != null) {
                    imageCache.addBitmapToCache(key, drawable);
                }
                if (key.equals(pending.get(imageView))) {
                    pending.remove(imageView);
                    if (drawable != null) {
                        if (enabled) {
                            final TransitionDrawable fade = new TransitionDrawable(new Drawable[]{
                                    new ColorDrawable(Color.TRANSPARENT), drawable});
                            imageView.setImageDrawable(fade);
                            fade.startTransition(FADE_IN_MILLIS);
                        } else {
                            imageView.setImageDrawable(drawable);
                        }
                        if (requestLayoutNeeded) {
                            imageView.requestLayout();
                        }
                    }
                }
            });
        });
    }
}
