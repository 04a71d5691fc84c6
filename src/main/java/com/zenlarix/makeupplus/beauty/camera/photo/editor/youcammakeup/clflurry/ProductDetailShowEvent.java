/*
 * Builds the skin care product detail event from the skin feature's name and the product id, with
 * version "1". The feature is stored under "feature", not "FeatureName".
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * A skin care product detail was shown for a skin feature.
 */
public class ProductDetailShowEvent extends FlurryEvent {

    public ProductDetailShowEvent(final SkinCareFeatureName feature, final String productId) {
        super("YMK_Skincare_Product_Detail_Show");

        final Map<String, String> params = new HashMap<>();
        params.put("feature", feature.getName());
        params.put("product_id", productId);
        params.put("ver", "1");
        setParams(params);
    }
}
