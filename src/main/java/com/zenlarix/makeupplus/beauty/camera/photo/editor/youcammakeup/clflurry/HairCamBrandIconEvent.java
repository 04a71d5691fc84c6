/*
 * Logs a hair cam brand icon click with its sku guid, or "Perfect Style" when the guid is null,
 * and ver 2.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

public class HairCamBrandIconEvent extends FlurryEvent
{
    public HairCamBrandIconEvent( final String skuGuid )
    {
        super("YMK_Click_HairCam_Brand_Icon");

        final Map<String, String> params = new HashMap<>();
        params.put("sku_guid", skuGuid != null ? skuGuid : "Perfect Style");
        params.put("ver", "2");
        setParams(params);
    }
}
