package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photozoompage.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

/**
 * A memory cache of decoded images, sized as a share of the app's memory class. The cache is kept
 * in a retained fragment of the activity, so it outlives a configuration change. Only the memory
 * cache is kept; diskCacheEnabled is recorded for the loaders that read it.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";

    /** How a cache is set up. */
    public static class ImageCacheParams {
        public final String uniqueName;
        public boolean diskCacheEnabled = true;
        private int memCacheSize;

        public ImageCacheParams(Context context, String uniqueName) {
            this.uniqueName = uniqueName;
            setMemCacheSizePercent(0.1f);
        }

        /** The share (0.01 to 0.8) of the app's memory the cache may hold. */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
            }
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private final LruCache<String, BitmapDrawable> memoryCache;

    private ImageCache(ImageCacheParams params) {
        memoryCache = new LruCache<String, BitmapDrawable>(Math.max(1, params.memCacheSize)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                final Bitmap bitmap = value.getBitmap();
                return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /** The cache kept by the fragment manager's activity, made with the params the first time. */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RetainFragment();
            fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        if (fragment.cache == null) {
            fragment.cache = new ImageCache(params);
        }
        return fragment.cache;
    }

    public void addBitmapToCache(String key, BitmapDrawable value) {
        if (key != null && value != null) {
            memoryCache.put(key, value);
        }
    }

    public BitmapDrawable getBitmapFromMemCache(String key) {
        return key == null ? null : memoryCache.get(key);
    }

    /** Holds the cache across configuration changes. */
    public static class RetainFragment extends Fragment {
        ImageCache cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
