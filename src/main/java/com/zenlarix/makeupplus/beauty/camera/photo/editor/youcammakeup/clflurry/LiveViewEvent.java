/*
 * Builds the live cam view event from the viewed product's sku guid, its feature's name and
 * version "2". It has the same keys as the feature room view event but a different event name.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * A product was viewed in the live cam.
 */
public class LiveViewEvent extends FlurryEvent {

    public LiveViewEvent(final String skuGuid, final YMKFeatures.EventFeature feature) {
        super("YMK_LiveCam_View");

        final Map<String, String> params = new HashMap<>();
        params.put("sku_guid", skuGuid);
        params.put("FeatureName", feature.getName());
        params.put("ver", "2");
        setParams(params);
    }
}
