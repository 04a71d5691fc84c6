/*
 * Logs the consultation pages. A Builder gathers the operation, source, brand id, online-advisor
 * flag and tab, and send builds the event, which lays them over the base parameters and then adds
 * the static registerPage. sendEnter is a shortcut for the ENTER operation.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * "YMK_1to1_Consultation": the one-to-one consultation pages (brand wall, user page) and how the
 * user got there.
 */
public class YMKOneToOneConsultationEvent extends FlurryEvent {

    public enum Operation {
        ENTER("enter"),
        SHOW("show"),
        NO_ONLINE_SHOW("no_online_show"),
        RECENT_SHOW("recent_show"),
        BRAND_SHOW("brand_show"),
        INTRO_VIDEO("intro_video"),
        REMIND_ME("remind_me"),
        CANCEL_REMINDER("cancel_reminder"),
        CALL_NOW("call_now"),
        EL_WEB_MESSAGE("el_web_message"),
        SHOP_CART("shop_cart"),
        BALANCE("balance"),
        RATING("rating"),
        BACK("back");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        LIVE_CAM("livecam"),
        LAUNCHER_TILE("launcher_tile"),
        ONE_ON_ONE_HISTORY("1to1_history"),
        AFTER_CALL("after_call");

        private final String name;

        Source(String name) {
            this.name = name;
        }

        /**
         * Source and Tab expose their strings through getters because the builder's source and
         * setTab take plain strings.
         */
        public String getName() {
            return name;
        }
    }

    public enum Tab {
        CALL("call"), RECENT_SHOW("recent_show");

        private final String name;

        Tab(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Its value, not the enum itself, is what gets stored in registerPage.
     */
    public enum RegisterPage {
        YES("yes"), NO("no");

        private final String value;

        RegisterPage(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Whether the user came through the register page; sent with every event until changed.
     */
    public static String registerPage = RegisterPage.NO.getValue();

    private YMKOneToOneConsultationEvent(Map<String, String> params) {
        super("YMK_1to1_Consultation", "6");
        final Map<String, String> all = createBaseParams();
        all.putAll(params);
        // This is added last, so the static flag overrides any builder value under the same key,
        // and every event reports the register state current when it is built.
        all.put("register_page", registerPage);
        setParams(all);
    }

    /**
     * The user entered the consultation from a source; a null brand id is left out.
     */
    public static void sendEnter(String source, String brandId) {
        // The source is taken as a string, so callers pass a Source getName value.
        new Builder(Operation.ENTER).source(source).brandId(brandId).send();
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(Operation operation) {
            params.put("operation", operation.name);
        }

        /**
         * Package-private, so only this package can set the source; sendEnter is the public route
         * to it.
         */
        Builder source(String source) {
            params.put("source", source);
            return this;
        }

        public Builder brandId(String brandId) {
            params.put("brand_id", brandId);
            return this;
        }

        public Builder hasOnlineBa(boolean online) {
            params.put("online_ba", yesNo(online));
            return this;
        }

        /**
         * Expects a Tab getName value; any string is stored as given.
         */
        public Builder setTab(String tab) {
            params.put("tab", tab);
            return this;
        }

        public void send() {
            new YMKOneToOneConsultationEvent(params).send();
        }
    }
}
