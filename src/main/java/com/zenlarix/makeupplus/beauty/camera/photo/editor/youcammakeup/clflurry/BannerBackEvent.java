/*
 * Builds the event for the back action on a banner promotion page, with the type and both SKU
 * identifiers; setParams leaves out null arguments.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

public class BannerBackEvent extends FlurryEvent {
    public BannerBackEvent(String type, String skuGUID, String skuItemGUID) {
        super("Clicks of BannerPromoPage Back");
        Map<String, String> params = new HashMap<>();

        params.put("type", type);
        params.put("skuGUID", skuGUID);
        params.put("skuItemGUID", skuItemGUID);

        this.setParams(params);
    }
}
