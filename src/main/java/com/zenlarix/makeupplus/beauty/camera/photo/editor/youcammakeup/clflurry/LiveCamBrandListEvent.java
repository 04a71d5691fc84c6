/*
 * Logs a live cam brand list click with the formatted vendor summary, kept only when non-null and
 * non-empty, the feature name and ver 5; feature must not be null because getName is called on it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class LiveCamBrandListEvent extends FlurryEvent
{
    public LiveCamBrandListEvent( final Map< String, Integer > showProducts, final Map< String, String > brands, YMKFeatures.EventFeature feature )
    {
        super("YMK_Click_LiveCam_Brand_List");

        final Map<String, String> params = new HashMap<>();

        final String formattedStr = FeatureRoomBrandListEvent.formatVendorCustomer( showProducts, brands );
        if( formattedStr != null && !formattedStr.isEmpty() )
        {
            params.put("vendor_customer", formattedStr);
        }

        params.put("FeatureName", feature.getName());
        params.put("ver", "5");
        setParams(params);
    }
}
