/*
 * Holds the skincare products from one reply, each with an id and a timestamp, and never hands
 * callers a null list.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.pf.common.annotation.KeepAnnotation;

import java.util.Collections;
import java.util.List;

/**
 * Skincare products, read with Gson, or rebuilt from the cached items.
 */
@KeepAnnotation
public class SkincareProductList extends GsonResponse {
    /**
     * May be null, for example when the constructor is given null; getItems covers that case.
     */
    private final List<SkincareProduct> items;

    public SkincareProductList(List<SkincareProduct> items) {
        this.items = items;
    }

    public List<SkincareProduct> getItems() {
        // A null list becomes an immutable empty list, so callers can loop without a null check; a
        // non-null list is returned as is, and changes to it show through.
        return items != null ? items : Collections.<SkincareProduct>emptyList();
    }

    @KeepAnnotation
    public static class SkincareProduct {
        private String id;
        private long timestamp;

        public String getId() {
            return id;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
