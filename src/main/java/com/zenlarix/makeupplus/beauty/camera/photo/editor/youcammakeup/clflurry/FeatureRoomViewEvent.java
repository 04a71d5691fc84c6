/*
 * Builds the feature room view event: the viewed product's sku guid, its feature's name and
 * version "2". Unlike the select event, it also carries FeatureName.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * A product was viewed in a feature room.
 */
public class FeatureRoomViewEvent extends FlurryEvent {

    public FeatureRoomViewEvent(final String skuGuid, final YMKFeatures.EventFeature feature) {
        super("YMK_FeatureRoom_View");

        final Map<String, String> params = new HashMap<>();
        params.put("sku_guid", skuGuid);
        // feature.getName() is called directly, so a null feature throws here before any params
        // are set.
        params.put("FeatureName", feature.getName());
        params.put("ver", "2");
        setParams(params);
    }
}
