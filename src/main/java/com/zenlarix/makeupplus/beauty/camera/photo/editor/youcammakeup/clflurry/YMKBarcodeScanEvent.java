/*
 * Reports barcode scan results. The public constructor sends the operation and barcode alone. The
 * Builder adds a feature and item guid, and it passes campaign, customer and store ids to
 * FlurryEvent's static setters. Both paths build their map with newParams, then merge it into the
 * base params.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * "YMK_Barcode_Scan": a scanned barcode, found or not. A successful scan also records the
 * campaign, customer and store it came with; those stay with every later barcode_scan event.
 */
public class YMKBarcodeScanEvent extends FlurryEvent {

    public enum Operation {
        SUCCESS("success"), FAILED("failed");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKBarcodeScanEvent(Operation operation, String barcode) {
        this(newParams(operation, barcode));
    }

    private YMKBarcodeScanEvent(Map<String, String> params) {
        super("YMK_Barcode_Scan", "2");
        final Map<String, String> all = createBaseParams();
        // putAll runs after createBaseParams, so any builder key that has the same name as a base
        // key replaces the base value.
        all.putAll(params);
        setParams(all);
    }

    private static Map<String, String> newParams(Operation operation, String barcode) {
        final Map<String, String> params = new HashMap<>();
        params.put("operation", operation.name);
        params.put("barcode", barcode);
        // Every barcode event has the same fixed source, whatever operation it reports.
        params.put("source", "barcode_scan");
        return params;
    }

    public static final class Builder {
        private final Map<String, String> params;

        public Builder(Operation operation, String barcode) {
            params = newParams(operation, barcode);
        }

        /**
         * This and the next two setters write through FlurryEvent's static setters, not into this
         * builder's map. They run as soon as they are called, even if send() never follows.
         */
        public Builder setCampaignId(String campaignId) {
            FlurryEvent.setCampaignId(campaignId);
            return this;
        }

        public Builder setCustomerId(String customerId) {
            FlurryEvent.setCustomerId(customerId);
            return this;
        }

        public Builder setStoreId(String storeId) {
            FlurryEvent.setStoreId(storeId);
            return this;
        }

        /**
         * Both values go straight into the map, so calling this again replaces the earlier feature
         * and item guid.
         */
        public Builder setFeature(String featureName, String skuItemGuid) {
            params.put("FeatureName", featureName);
            params.put("item_guid", skuItemGuid);
            return this;
        }

        /**
         * Each call builds a new event from the same map, so calling send() twice sends identical
         * params twice.
         */
        public void send() {
            new YMKBarcodeScanEvent(params).send();
        }
    }
}
