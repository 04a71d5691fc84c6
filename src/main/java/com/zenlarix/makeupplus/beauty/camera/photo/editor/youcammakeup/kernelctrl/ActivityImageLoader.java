/*
 * Keeps one image loader per Activity in a static map, each with its disk cache turned off and its
 * memory cache set through setMemCacheSizePercent(0.15f). Bitmaps come from passing the string
 * form of the request object to AssetUtils.b. getDrawable reads synchronously: it checks the
 * memory cache, decodes on a miss and caches the result. display and the loadImage overloads hand
 * work to the base class. A loader stays in the map until removeInstance is called for its
 * Activity.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photozoompage.loader.BaseImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photozoompage.loader.ImageCache;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.utility.AssetUtils;

import java.util.Map;

public class ActivityImageLoader extends BaseImageLoader {
    /**
     * The HashMap holds strong references to each Activity and its loader until removeInstance
     * drops the entry.
     */
    private static final Map<Activity, ActivityImageLoader> instances = new java.util.HashMap<>();

    /**
     * The view's context must itself be an Activity, or the cast throws ClassCastException.
     */
    public static ActivityImageLoader getInstance(View context) {
        return getInstance((Activity) context.getContext());
    }

    /**
     * Creates the loader lazily on the first request for an activity and returns the same one
     * later; checkNotNull rejects a null activity before the lookup.
     */
    public static ActivityImageLoader getInstance(Activity activity) {
        ActivityImageLoader loader = instances.get(ObjectUtils.checkNotNull(activity));
        if (loader == null) {
            loader = createInstance(activity);
            instances.put(activity, loader);
        }
        return loader;
    }

    /**
     * Returns a fresh loader without putting it in the map, so callers of this method keep their
     * own instance; the activity must be a FragmentActivity because the cache is attached through
     * its support fragment manager.
     */
    public static ActivityImageLoader createInstance(Activity activity) {
        ImageCache.ImageCacheParams builder = new ImageCache.ImageCacheParams(activity, null);
        builder.diskCacheEnabled = false;
        builder.setMemCacheSizePercent(0.15f);
        ActivityImageLoader instance = new ActivityImageLoader(activity);
        instance.addImageCache(((FragmentActivity) activity).getSupportFragmentManager(), builder);
        return instance;
    }

    public static void removeInstance(Activity activity) {
        ActivityImageLoader loader = instances.get(ObjectUtils.checkNotNull(activity));
        if (loader != null) {
            instances.remove(ObjectUtils.checkNotNull(activity));
        }
    }

    private ActivityImageLoader(Activity activity) {
        super(activity);
    }

    @Override
    public Bitmap processBitmap(Object obj, boolean requestLayoutNeeded) {
        // The request object is turned into a string first, so a null obj reaches AssetUtils.b as
        // the text "null"; requestLayoutNeeded is not used here.
        return AssetUtils.b(String.valueOf(obj));
    }

    public static void display(ImageView imageView, String path) {
        getInstance(imageView).display(path, imageView);
    }

    @Override
    @Deprecated
    public void loadImage(Object obj, ImageView iv, Object p) {
        super.loadImage(obj, iv, p);
    }

    /**
     * Returns null for a null or empty path, and also when processBitmap gives no bitmap, in which
     * case nothing is cached.
     */
    public BitmapDrawable getDrawable(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        BitmapDrawable ret = null;

        ImageCache c = getImageCache();
        if (c != null) ret = c.getBitmapFromMemCache(getCacheKey(path));
        if (ret == null) {
            Bitmap bm = processBitmap(path, false);
            if (bm != null) {
                ret = new BitmapDrawable(resources, bm);
                // Stored under the same cache key that was looked up, so the next call for this
                // path is a memory hit.
                if (c != null) c.addBitmapToCache(getCacheKey(path), ret);
            }
        }

        return ret;
    }

    public void display(String filePath, ImageView imageView) {
        // The third argument is a Boolean rather than a LoadOptions, so this call resolves to the
        // deprecated loadImage(Object, ImageView, Object) overload.
        loadImage(filePath, imageView, false);
    }

    public void loadImage(String imagePath, ImageView imageView, LoadOptions options) {
        super.loadImage(imagePath, imageView, options);
    }
}
