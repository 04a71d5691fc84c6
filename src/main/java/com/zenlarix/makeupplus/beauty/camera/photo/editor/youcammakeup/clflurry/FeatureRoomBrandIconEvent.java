package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * Clicks on a Brand Icon in FeatureRoom
 */
public class FeatureRoomBrandIconEvent extends FlurryEvent
{
    /**
     * @param skuGuid guid of the sku or product.
     */
    public FeatureRoomBrandIconEvent(final String skuGuid, final YMKFeatures.EventFeature feature)
    {
        super("YMK_Click_FeatureRoom_Brand_Icon");

        final Map<String, String> params = new HashMap<>();
        // A null sku is sent as "Perfect Style", so it cannot be told apart from that literal.
        params.put("sku_guid", skuGuid != null ? skuGuid : "Perfect Style");
        params.put("FeatureName", feature.getName());
        params.put("ver", "8");
        setParams(params);
    }
}
