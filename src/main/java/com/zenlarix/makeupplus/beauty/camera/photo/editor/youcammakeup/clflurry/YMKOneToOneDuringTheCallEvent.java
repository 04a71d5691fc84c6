/*
 * Logs actions during a consultation call. A Builder collects the operation plus optional user,
 * advisor and call ids, the side, the duration and the teaching-mode flag, and send builds an
 * event that lays them over the base parameters. The same builder serves both the customer and the
 * advisor side, told apart by isBa.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * "YMK_1to1_During_The_Call": what either side does during a consultation call.
 */
public class YMKOneToOneDuringTheCallEvent extends FlurryEvent {

    public enum Operation {
        SHOW("show"),
        END_CALL("end_call"),
        CART("cart"),
        PANEL("panel"),
        MUTE("mute"),
        UNMUTE("unmute"),
        TURN_ON_CAM("turn_on_cam"),
        TURN_OFF_CAM("turn_off_cam"),
        SWITCH_CAM("switch_cam"),
        SWITCH_PIP("switch_pip");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private YMKOneToOneDuringTheCallEvent(Map<String, String> params) {
        super("YMK_1to1_During_The_Call", "4");
        final Map<String, String> all = createBaseParams();
        // Builder entries overwrite any base entry with the same key. They are copied, so changing
        // the builder afterwards does not alter this event.
        all.putAll(params);
        setParams(all);
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(Operation operation) {
            params.put("operation", operation.name);
        }

        public Builder userId(String userId) {
            params.put("user_id", userId);
            return this;
        }

        public Builder baAccountId(String baAccountId) {
            params.put("ba_account_id", baAccountId);
            return this;
        }

        public Builder baId(String baId) {
            params.put("ba_id", baId);
            return this;
        }

        public Builder callId(String callId) {
            params.put("call_id", callId);
            return this;
        }

        public Builder isBa(boolean ba) {
            params.put("is_ba", yesNo(ba));
            return this;
        }

        /**
         * Stored as the given string, with no unit conversion.
         */
        public Builder duration(String duration) {
            params.put("duration", duration);
            return this;
        }

        /**
         * The boolean is turned into a string by yesNo before it is stored.
         */
        public Builder teachingMode(boolean entered) {
            params.put("teaching_mode", yesNo(entered));
            return this;
        }

        public void send() {
            new YMKOneToOneDuringTheCallEvent(params).send();
        }
    }
}
