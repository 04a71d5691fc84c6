/*
 * Builds the feature room select event from a product's sku guid and version "2", then hands the
 * map to setParams; there is no feature name.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * A product was selected in a feature room.
 */
public class FeatureRoomSelectEvent extends FlurryEvent {

    public FeatureRoomSelectEvent(final String skuGuid) {
        super("YMK_Click_FeatureRoom_Select");

        final Map<String, String> params = new HashMap<>();
        params.put("sku_guid", skuGuid);
        params.put("ver", "2");
        setParams(params);
    }
}
