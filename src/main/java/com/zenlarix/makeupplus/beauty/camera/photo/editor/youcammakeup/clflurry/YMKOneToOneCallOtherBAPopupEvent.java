/*
 * Logs the other-advisor popup. A Builder collects the operation and an optional brand id in its
 * own map, and send builds the event, which merges that map over the base parameters.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * "YMK_1to1_Call_Other_BA_Popup": a popup or page of the consultation call flow, and the button chosen.
 */
public class YMKOneToOneCallOtherBAPopupEvent extends FlurryEvent {

    public enum Operation {
        SHOW("show"),
        CALL_NOW("call_now");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private YMKOneToOneCallOtherBAPopupEvent(Map<String, String> params) {
        super("YMK_1to1_Call_Other_BA_Popup", "1");
        final Map<String, String> all = createBaseParams();
        // putAll lets a builder key replace a base key of the same name. The entries are copied,
        // so later builder calls do not change this event.
        all.putAll(params);
        setParams(all);
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(Operation operation) {
            params.put("operation", operation.name);
        }

        public Builder brandId(String value) {
            params.put("brand_id", value);
            return this;
        }

        public void send() {
            new YMKOneToOneCallOtherBAPopupEvent(params).send();
        }
    }
}
