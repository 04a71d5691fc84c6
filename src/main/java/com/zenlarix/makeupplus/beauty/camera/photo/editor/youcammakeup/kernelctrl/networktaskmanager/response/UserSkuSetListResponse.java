/*
 * Holds the list that Gson fills into items, one Item per sku set id; getItems() returns an
 * immutable empty list when the reply has none.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.KeepAnnotation;

import java.util.Collections;
import java.util.List;

/**
 * The user's sku sets, read with Gson, in server order.
 */
@KeepAnnotation
public class UserSkuSetListResponse extends GsonResponse {
    private List<Item> items;

    public List<Item> getItems() {
        return items != null ? items : Collections.<Item>emptyList();
    }

    @KeepAnnotation
    public static class Item {
        public String skuSetId;
    }
}
