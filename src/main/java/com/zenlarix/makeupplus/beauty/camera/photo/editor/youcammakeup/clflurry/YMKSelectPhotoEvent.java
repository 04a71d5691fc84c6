/*
 * Sends the photo picker event through a builder: the Builder collects operation, page and ad type
 * into one map, and send() wraps that map in a new event. The event starts from the base
 * parameters and lays the builder's entries over them.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * "YMK_Select_Photo": the photo picker pages: leaving for the live cam, and ads shown there.
 */
public class YMKSelectPhotoEvent extends FlurryEvent {

    public enum Operation {
        LIVE_CAM("livecam"), AD_SHOW("ad_show");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Page {
        /**
         * NONE's name is never sent, because the Builder constructor skips the page entry for it.
         */
        NONE(""), SELECT_PHOTO("select_photo"), ALBUM("album");

        private final String name;

        Page(String name) {
            this.name = name;
        }
    }

    private YMKSelectPhotoEvent(Map<String, String> params) {
        super("YMK_Select_Photo", "3");
        final Map<String, String> all = createBaseParams();
        // putAll comes after createBaseParams, so a builder entry replaces a base entry with the
        // same key.
        all.putAll(params);
        setParams(all);
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();

        /**
         * Page NONE sends no page.
         */
        public Builder(Operation operation, Page page) {
            params.put("operation", operation.name);
            if (page != Page.NONE) {
                params.put("page", page.name);
            }
        }

        public Builder adType(String adType) {
            // Calling this again overwrites the previous ad type, since the map keeps one value
            // per key.
            params.put("ad_type", adType);
            return this;
        }

        public void send() {
            // Each call builds and sends a new event from the builder's current map, so calling
            // send twice sends two events.
            new YMKSelectPhotoEvent(params).send();
        }
    }
}
