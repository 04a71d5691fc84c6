/*
 * Logs the ring-wait popup. A Builder keeps the required operation and an optional advisor id in a
 * map, and send builds an event that lays those entries over the base parameters.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * "YMK_1to1_Ring_Wait_Popup": a popup or page of the consultation call flow, and the button chosen.
 */
public class YMKOneToOneRingWaitPopupEvent extends FlurryEvent {

    public enum Operation {
        SHOW("show"),
        WAIT("wait"),
        HANG_UP("hang_up");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private YMKOneToOneRingWaitPopupEvent(Map<String, String> params) {
        super("YMK_1to1_Ring_Wait_Popup", "1");
        final Map<String, String> all = createBaseParams();
        all.putAll(params);
        setParams(all);
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(Operation operation) {
            // The operation is the one entry every event has, so the constructor sets it. baId may
            // be skipped or overwritten.
            params.put("operation", operation.name);
        }

        public Builder baId(String value) {
            params.put("ba_id", value);
            return this;
        }

        public void send() {
            new YMKOneToOneRingWaitPopupEvent(params).send();
        }
    }
}
