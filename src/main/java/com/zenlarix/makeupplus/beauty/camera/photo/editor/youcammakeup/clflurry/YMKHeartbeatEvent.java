package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * "YMK_Heartbeat": sent periodically in consultation mode, before the queued events are flushed.
 */
public class YMKHeartbeatEvent extends FlurryEvent {

    public enum Operation {
        FLUSH("flush");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private YMKHeartbeatEvent(Map<String, String> params) {
        super("YMK_Heartbeat", "1");
        final Map<String, String> all = createBaseParams();
        all.putAll(params);
        setParams(all);
    }

    public static final class HeartbeatEventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public HeartbeatEventBuilder(Operation operation) {
            params.put("operation", operation.name);
        }

        /**
         * Only whether a token is present is reported, never the token itself.
         */
        public HeartbeatEventBuilder setAccessToken(String accessToken) {
            params.put("has_access_token", yesNo(accessToken != null && !accessToken.isEmpty()));
            return this;
        }

        public void send() {
            new YMKHeartbeatEvent(params).send();
        }
    }
}
