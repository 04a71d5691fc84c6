/*
 * Builds the event for album clicks from a banner promotion, carrying the type and both SKU
 * identifiers; setParams drops any null argument before sending.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

public class BannerAlbumClickEvent extends FlurryEvent {
    public BannerAlbumClickEvent(String type, String skuGUID, String skuItemGUID) {
        super("Clicks of Album from BannerPromo");
        Map<String, String> params = new HashMap<>();

        params.put("type", type);
        params.put("skuGUID", skuGUID);
        params.put("skuItemGUID", skuItemGUID);

        this.setParams(params);
    }
}
