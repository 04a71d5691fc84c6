package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * The products and vendors seen in a feature room since it was opened.
 */
public class FeatureRoomBrandPairEvent extends FlurryEvent {

    public FeatureRoomBrandPairEvent(final Map<Long, Integer> skuCounts, final Map<String, Integer> vendorCounts, final Map<String, String> vendors, final YMKFeatures.EventFeature feature) {
        super("YMK_Click_FeatureRoom_Brand_Pair");

        final Map<String, String> params = new HashMap<>();
        params.put("sku_count", String.valueOf(skuCounts.size()));
        final String formattedStr = FeatureRoomBrandListEvent.formatVendorCustomer(vendorCounts, vendors);
        // vendor_customer is left out on an empty result.
        if (!formattedStr.isEmpty()) {
            params.put("vendor_customer", formattedStr);
        }
        params.put("FeatureName", feature.getName());
        params.put("ver", "1");
        setParams(params);
    }
}
