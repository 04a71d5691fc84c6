/* Stand-in for the maker's common library: com.pf.common.cache.BoundedLruCache, an LruCache of
 * bitmaps holding up to maxSize entries. By default a missing Integer key is decoded as a drawable
 * resource of the app, a String key as an image file path. */
package com.pf.common.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.pf.common.AppContext;

public class BoundedLruCache<K> extends LruCache<K, Bitmap> {
    public BoundedLruCache(int maxSize) {
        this(maxSize, "BoundedLruCache");
    }

    /** The name only labels the cache for its owner. */
    public BoundedLruCache(int maxSize, String name) {
        super(maxSize);
    }

    @Override
    protected Bitmap create(K key) {
        if (key instanceof Integer) {
            return BitmapFactory.decodeResource(AppContext.get().getResources(), (Integer) key);
        }
        if (key instanceof String) {
            return BitmapFactory.decodeFile((String) key);
        }
        return null;
    }
}
