/*
 * Logs the result page share popup. A Builder gathers the operation, an event id and an item key,
 * and send builds an event that lays them over the base parameters.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * "YMK_Result_Page_Popup": the share popup of an event (contest, free gift) on the result page.
 */
public class YMKResultPagePopupEvent extends FlurryEvent {

    public enum Operation {
        SHOW("show"), SHARE("share"), CANCEL("cancel");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private YMKResultPagePopupEvent(Map<String, String> params) {
        super("YMK_Result_Page_Popup", "1");
        final Map<String, String> all = createBaseParams();
        all.putAll(params);
        setParams(all);
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(Operation operation) {
            params.put("operation", operation.name);
        }

        /**
         * Both setters store the string as given. A second call replaces the earlier value, and a
         * value never set is simply absent from the builder map.
         */
        public Builder setEventId(String eventId) {
            params.put("event_id", eventId);
            return this;
        }

        public Builder setItemKey(String itemKey) {
            params.put("item_key", itemKey);
            return this;
        }

        public void send() {
            new YMKResultPagePopupEvent(params).send();
        }
    }
}
