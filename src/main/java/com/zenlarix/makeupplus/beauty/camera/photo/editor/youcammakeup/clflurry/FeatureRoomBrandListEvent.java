package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * The series seen in a feature room since it was opened.
 */
public class FeatureRoomBrandListEvent extends FlurryEvent {

    public FeatureRoomBrandListEvent(final Map<Long, Integer> seriesCounts, final Map<String, Integer> showSeries, final Map<String, String> series, final YMKFeatures.EventFeature feature) {
        super("YMK_Click_FeatureRoom_Brand_List");

        final Map<String, String> params = new HashMap<>();
        params.put("series_count", String.valueOf(seriesCounts.size()));
        final String formattedStr = formatVendorCustomer(showSeries, series);
        // series_customer is left out on an empty result.
        if (!formattedStr.isEmpty()) {
            params.put("series_customer", formattedStr);
        }
        params.put("FeatureName", feature.getName());
        params.put("ver", "1");
        setParams(params);
    }

    /**
     * One "name:count:customer" entry per counted name, joined by commas; a name without a stored
     * customer has an empty customer. Empty counts give "".
     */
    static String formatVendorCustomer(final Map<String, Integer> counts, final Map<String, String> customers) {
        final StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            final String customer = customers.get(entry.getKey());
            builder.append(entry.getKey()).append(':').append(entry.getValue()).append(':').append(customer != null ? customer : "");
        }
        return builder.toString();
    }
}
