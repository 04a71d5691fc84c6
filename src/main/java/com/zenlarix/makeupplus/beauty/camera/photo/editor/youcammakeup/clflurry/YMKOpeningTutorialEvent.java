/*
 * Logs the opening tutorial. A Builder holds the operation and an optional page number, and send
 * builds an event that lays them over the base parameters.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * "YMK_Opening_Tutorial": the opening tutorial pages shown and the get-started button.
 */
public class YMKOpeningTutorialEvent extends FlurryEvent {

    public enum Operation {
        SHOW("show"), GET_STARTED("get_started");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private YMKOpeningTutorialEvent(Map<String, String> params) {
        super("YMK_Opening_Tutorial", "2");
        final Map<String, String> all = createBaseParams();
        all.putAll(params);
        setParams(all);
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(Operation operation) {
            params.put("operation", operation.name);
        }

        public Builder setPage(int page) {
            // The page number is stored as its decimal string, so page 3 becomes "3". Calling
            // setPage again replaces it.
            params.put("page", String.valueOf(page));
            return this;
        }

        public void send() {
            new YMKOpeningTutorialEvent(params).send();
        }
    }
}
