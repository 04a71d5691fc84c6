/*
 * Contract for the four product actions an SKU item can trigger, each given the hosting Activity
 * and the cached item.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku;

import android.app.Activity;

public interface ItemAction {
    void openShoppingCart(Activity act, SkuUnit2.CachedItem<?> holder);

    void openFreeSample(Activity act, SkuUnit2.CachedItem<?> holder);

    void openMoreInfo(Activity act, SkuUnit2.CachedItem<?> holder);

    void openCommunity(Activity act, SkuUnit2.CachedItem<?> holder);
}
