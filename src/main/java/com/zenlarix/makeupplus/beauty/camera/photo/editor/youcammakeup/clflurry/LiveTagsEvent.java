package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * The series seen in the hair cam since the list was opened: per series its count and customer.
 */
public class LiveTagsEvent extends FlurryEvent {

    public LiveTagsEvent(final Map<String, Integer> showSeries, final Map<String, String> series) {
        super("YMK_Click_HairCam_Series_List");

        final Map<String, String> params = new HashMap<>();
        final String formattedStr = FeatureRoomBrandListEvent.formatVendorCustomer(showSeries, series);
        // series_customer is left out on an empty result.
        if (!formattedStr.isEmpty()) {
            params.put("series_customer", formattedStr);
        }
        params.put("ver", "1");
        setParams(params);
    }
}
