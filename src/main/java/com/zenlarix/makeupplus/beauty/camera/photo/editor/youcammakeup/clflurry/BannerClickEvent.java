package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * A SKU banner was clicked on a page (haircam, livecam or featureroom).
 */
public class BannerClickEvent extends FlurryEvent {

    public BannerClickEvent(final String adUnitItemId, final String page) {
        super("YMK_Click_Banner");

        final Map<String, String> params = new HashMap<>();
        params.put("ad_unit_item_id", adUnitItemId);
        params.put("page", page);
        params.put("ver", "1");
        setParams(params);
    }
}
