package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

public class TryItNowClickEvent extends FlurryEvent {
    /**
     * A null type or GUID is dropped by setParams, not sent.
     */
    public TryItNowClickEvent(String type, String skuGUID, String skuItemGUID) {
        super("Clicks of Try it now");
        Map<String, String> params = new HashMap<>();

        params.put("type", type);
        params.put("skuGUID", skuGUID);
        params.put("skuItemGUID", skuItemGUID);

        this.setParams(params);
    }
}
