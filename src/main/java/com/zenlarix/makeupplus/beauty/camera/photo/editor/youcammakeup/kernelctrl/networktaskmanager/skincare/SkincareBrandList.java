/*
 * Wraps a list of brands, each an id with a timestamp, that Gson fills or a caller passes in;
 * getItems() replaces a null list with an empty one.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.pf.common.annotation.KeepAnnotation;

import java.util.Collections;
import java.util.List;

/**
 * Skincare brands, read with Gson, or rebuilt from the cached items.
 */
@KeepAnnotation
public class SkincareBrandList extends GsonResponse {
    private final List<SkincareBrand> items;

    public SkincareBrandList(List<SkincareBrand> items) {
        // Keeps the given list itself, so later changes to it show through getItems().
        this.items = items;
    }

    public List<SkincareBrand> getItems() {
        return items != null ? items : Collections.<SkincareBrand>emptyList();
    }

    @KeepAnnotation
    public static class SkincareBrand {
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
