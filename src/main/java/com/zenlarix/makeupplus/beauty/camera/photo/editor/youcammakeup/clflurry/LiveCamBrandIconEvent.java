package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * Clicks on a Brand Icon in LiveCam
 */
public class LiveCamBrandIconEvent extends FlurryEvent
{
    /**
     * @param skuGuid guid of the sku or product.
     */
    public LiveCamBrandIconEvent(final String skuGuid, final YMKFeatures.EventFeature feature)
    {
        super("YMK_Click_LiveCam_Brand_Icon");

        final Map<String, String> params = new HashMap<>();
        // A null sku becomes "Perfect Style". feature must be non-null because getName is called
        // on it.
        params.put("sku_guid", skuGuid != null ? skuGuid : "Perfect Style");
        params.put("FeatureName", feature.getName());
        params.put("ver", "5");
        setParams(params);
    }
}
