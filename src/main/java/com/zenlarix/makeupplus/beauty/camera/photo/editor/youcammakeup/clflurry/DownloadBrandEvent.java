/*
 * Reports a brand download as a YMK_download_brand event. Callers fill a Builder with the feature
 * and the numeric brand, and send() builds the event, which copies both plus the current country
 * code into its parameters.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class DownloadBrandEvent extends FlurryEvent {
    public static final class Builder {
        private final int brand;
        private final YMKFeatures.EventFeature feature;

        public Builder(final YMKFeatures.EventFeature feature, final int brand) {
            this.feature = feature;
            this.brand = brand;
        }

        public void send() {
            new DownloadBrandEvent(this).send();
        }
    }

    /**
     * Private, so the Builder is the only way to create one; the brand int is sent as its decimal
     * string.
     */
    private DownloadBrandEvent(final Builder builder) {
        super("YMK_download_brand");
        final Map<String, String> params = new HashMap();
        params.put("ver", "2");
        params.put("brand", String.valueOf(builder.brand));
        params.put("feature", builder.feature.getName());
        params.put("app_country", CountrySettings.getCountryCode());
        setParams(params);
    }
}
