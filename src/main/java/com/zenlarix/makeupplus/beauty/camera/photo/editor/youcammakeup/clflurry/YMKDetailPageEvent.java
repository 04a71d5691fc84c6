/*
 * Sends the "YMK_Detail_Page" event for the look detail page: an EventBuilder starts from the
 * required operation and may add the SKU id, and its send lays these over the base parameters in a
 * new event.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * "YMK_Detail_Page": the look detail page and its buttons.
 */
public class YMKDetailPageEvent extends FlurryEvent {

    public enum Operation {
        SHOW("show"),
        BACK("back"),
        TUTORIAL("tutorial"),
        SHARE_LOOK("share_look"),
        PURCHASE_ALL("purchase_all"),
        PURCHASE("purchase"),
        MORE_INFO("more_info");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /**
     * Builder keys are copied after the base parameters, so they replace any base key of the same
     * name.
     */
    private YMKDetailPageEvent(Map<String, String> params) {
        super("YMK_Detail_Page", "3");
        final Map<String, String> all = createBaseParams();
        all.putAll(params);
        setParams(all);
    }

    public static final class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public EventBuilder(Operation operation) {
            params.put("operation", operation.name);
        }

        /**
         * Optional; without it the event carries no sku_id key.
         */
        public EventBuilder setSkuId(String skuId) {
            params.put("sku_id", skuId);
            return this;
        }

        public void send() {
            new YMKDetailPageEvent(params).send();
        }
    }
}
