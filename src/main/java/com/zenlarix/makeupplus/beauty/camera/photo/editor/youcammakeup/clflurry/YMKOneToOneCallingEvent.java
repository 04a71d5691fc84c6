/*
 * Reports how a call to a beauty advisor ended. A Builder starts from success, adds optional
 * fields such as fail reason, wait time and the user, advisor and call ids, and send builds the
 * event. The constructor merges those over the base parameters and then adds the static
 * previousPage, so callers set that field before sending.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * "YMK_1to1_Calling": the result of a call attempt to a beauty advisor. The page the call started
 * from is shared by every event until it is set again.
 */
public class YMKOneToOneCallingEvent extends FlurryEvent {

    public enum Success {
        YES("yes"), NO("no");

        private final String name;

        Success(String name) {
            this.name = name;
        }
    }

    public enum FailReason {
        USER_ABANDON("user_abandon"),
        USER_MISSED("user_missed"),
        ALL_BUSY("all_busy"),
        NETWORK_ERROR("network_error"),
        BLACKLIST("blacklist");

        private final String name;

        FailReason(String name) {
            this.name = name;
        }
    }

    public enum PreviousPage {
        ONE_TO_ONE("1to1"), BA_NO_ONLINE("ba_no_online"), HISTORY("history");

        public final String name;

        PreviousPage(String name) {
            this.name = name;
        }
    }

    /**
     * This value is shared by all later events and read in the constructor, so it must be
     * assigned, usually from a PreviousPage name, before send. It keeps its value until
     * reassigned.
     */
    public static String previousPage = "";

    private YMKOneToOneCallingEvent(Map<String, String> params) {
        super("YMK_1to1_Calling", "5");
        final Map<String, String> all = createBaseParams();
        all.putAll(params);
        // This is put after putAll, so the static value wins over any builder entry with the same
        // key.
        all.put("previous_page", previousPage);
        setParams(all);
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(Success success) {
            params.put("success", success.name);
        }

        public Builder failReason(FailReason reason) {
            params.put("fail_reason", reason.name);
            return this;
        }

        public Builder ringWaitOpened(boolean opened) {
            params.put("ring_wait", yesNo(opened));
            return this;
        }

        /**
         * Takes the time already formatted as a string; no conversion happens here.
         */
        public Builder waitTime(String millis) {
            params.put("wait_time", millis);
            return this;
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

        public void send() {
            new YMKOneToOneCallingEvent(params).send();
        }
    }
}
