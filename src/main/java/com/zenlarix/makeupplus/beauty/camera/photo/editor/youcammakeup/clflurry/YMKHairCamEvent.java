/*
 * Builds "YMK_HairCam" events for the hair dye camera: each constructor call takes the operation,
 * the static source page and the current look name, and setProduct can add the product afterwards.
 * The source is shared state written by setSource or by Source.updateFromIntent. It is read at
 * construction, so changing it later leaves events already built as they were.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import android.content.Intent;
import android.text.TextUtils;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * "YMK_HairCam": what the user does in the hair dye camera. The page the camera was opened from is
 * shared by all events until it is set again.
 */
public class YMKHairCamEvent extends FlurryEvent {

    public enum Operation {
        COLOR_INTENSITY("color_intensity"),
        SHINE_INTENSITY("shine_intensity"),
        ADD_TO_CART("add_to_cart"),
        BUY_NOW("buy_now");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        LAUNCHER("launcher"),
        PREVIEW_PAGE("preview_page");

        private static final String EXTRA_SOURCE = "YMK_HAIR_CAM_EVENT_SOURCE";

        private final String name;

        Source(String name) {
            this.name = name;
        }

        /**
         * An intent without a known source leaves the current one.
         */
        public static void updateFromIntent(Intent intent) {
            if (intent == null) {
                return;
            }
            // The extra must hold the constant's Java name, such as "PREVIEW_PAGE"; the lowercase
            // reported value "preview_page" matches nothing and leaves the source unchanged.
            final String value = intent.getStringExtra(EXTRA_SOURCE);
            if (TextUtils.isEmpty(value)) {
                return;
            }
            for (Source s : values()) {
                if (s.name().equals(value)) {
                    // Writes the outer class's static source, the same field setSource writes.
                    source = s;
                    return;
                }
            }
        }
    }

    private static Source source = Source.LAUNCHER;

    private final Map<String, String> eventParams;

    public YMKHairCamEvent(Operation operation) {
        super("YMK_HairCam", "4");
        eventParams = createParams(operation.name);
        eventParams.put("source", source.name);
        eventParams.put("look_guid", EventHelper.getLookName());
        setParams(eventParams);
    }

    public YMKHairCamEvent setProduct(YMKFeatures.EventFeature feature, String skuGuid, String skuItemGuid) {
        eventParams.put("feature", feature.getName());
        eventParams.put("sku_guid", skuGuid);
        eventParams.put("item_guid", skuItemGuid);
        // setParams runs again after the product keys are added, so they are handed on together
        // with the keys the constructor set.
        setParams(eventParams);
        return this;
    }

    public static void setSource(Source newSource) {
        source = newSource;
    }
}
