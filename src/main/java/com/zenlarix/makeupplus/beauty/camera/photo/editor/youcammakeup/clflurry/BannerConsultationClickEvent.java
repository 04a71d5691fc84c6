/*
 * Builds the event for consultation button clicks from a banner, carrying the type and both SKU
 * identifiers; setParams drops any null argument before sending.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

public class BannerConsultationClickEvent extends FlurryEvent {
    public BannerConsultationClickEvent(String type, String skuGUID, String skuItemGUID) {
        super("Clicks of consultation button from banner");
        Map<String, String> params = new HashMap<>();

        params.put("type", type);
        params.put("skuGUID", skuGUID);
        params.put("skuItemGUID", skuItemGUID);

        this.setParams(params);
    }
}
