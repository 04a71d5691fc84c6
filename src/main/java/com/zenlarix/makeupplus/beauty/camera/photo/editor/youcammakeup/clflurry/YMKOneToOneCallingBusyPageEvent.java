/*
 * Logs the busy page of a call. A Builder keeps the required operation and an optional advisor id
 * in a map, and send builds an event that lays those entries over the base parameters.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * "YMK_1to1_Calling_Busy_Page": a popup or page of the consultation call flow, and the button chosen.
 */
public class YMKOneToOneCallingBusyPageEvent extends FlurryEvent {

    public enum Operation {
        SHOW("show"),
        CALL_OTHER_BA("call_other_ba"),
        EL_WEB_MESSAGE("el_web_message"),
        BUSY_REMINDER("busy_reminder");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private YMKOneToOneCallingBusyPageEvent(Map<String, String> params) {
        super("YMK_1to1_Calling_Busy_Page", "1");
        final Map<String, String> all = createBaseParams();
        all.putAll(params);
        setParams(all);
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(Operation operation) {
            // Every event carries an operation, so it is set in the constructor. baId is optional,
            // and a second call replaces the first value.
            params.put("operation", operation.name);
        }

        public Builder baId(String value) {
            params.put("ba_id", value);
            return this;
        }

        public void send() {
            new YMKOneToOneCallingBusyPageEvent(params).send();
        }
    }
}
