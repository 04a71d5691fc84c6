/*
 * Logs a hair cam brand list click: the summary from
 * FeatureRoomBrandListEvent.formatVendorCustomer is stored as vendor_customer only when non-null
 * and non-empty, while ver 2 is always added.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

public class HairCamBrandListEvent extends FlurryEvent
{
    public HairCamBrandListEvent( Map<String, Integer> showProducts, Map<String, String> brands )
    {
        super("YMK_Click_HairCam_Brand_List");

        final Map<String, String> params = new HashMap<>();

        final String formattedStr = FeatureRoomBrandListEvent.formatVendorCustomer( showProducts, brands );
        if( formattedStr != null && !formattedStr.isEmpty() )
        {
            params.put("vendor_customer", formattedStr);
        }

        params.put("ver", "2");
        setParams(params);
    }
}
