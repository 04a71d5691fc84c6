package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * "YMK_Click_FeatureRoom_Promotion_Button": a product's purchase, free sample, more info or review
 * button was clicked. The page (live cam or feature room) is shared by every event until it is set
 * again; the browser that opens the link reports its loading state through a BrowserCallback.
 */
public class YMKClickFeatureRoomPromotionButtonEvent extends FlurryEvent {

    public enum Page {
        LIVE_CAM("livecam"), FEATURE_ROOM("featureroom");

        private final String name;

        Page(String name) {
            this.name = name;
        }
    }

    public enum BrowserType {
        WEBVIEW("webview"), CHROMETAB("chrometab");

        private final String name;

        BrowserType(String name) {
            this.name = name;
        }
    }

    public enum BrowserStatus {
        NONE(""), LOADING("loading"), LOADED("loaded");

        private final String name;

        BrowserStatus(String name) {
            this.name = name;
        }
    }

    private static Page page = Page.FEATURE_ROOM;

    private final HashMap<String, String> eventParams;

    private YMKClickFeatureRoomPromotionButtonEvent(Map<String, String> values) {
        super("YMK_Click_FeatureRoom_Promotion_Button", "6");
        eventParams = new HashMap<>(createBaseParams());
        eventParams.putAll(values);
        setParams(new HashMap<>(eventParams));
    }

    public static void setPage(Page newPage) {
        page = newPage;
    }

    public YMKClickFeatureRoomPromotionButtonEvent setFeature(YMKFeatures.EventFeature feature) {
        eventParams.put("FeatureName", feature.getName());
        setParams(new HashMap<>(eventParams));
        return this;
    }

    /**
     * The event's values, to hand to the page that opens the link.
     */
    public HashMap<String, String> toMap() {
        return new HashMap<>(eventParams);
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(String skuGuid, String itemGuid, String button) {
            params.put("sku_guid", skuGuid);
            params.put("item_guid", itemGuid);
            params.put("button", button);
            params.put("page", page.name);
        }

        public Builder setLinkAvailable(boolean available) {
            params.put("link_available", yesNo(available));
            return this;
        }

        public Builder setEventFeature(YMKFeatures.EventFeature feature) {
            params.put("FeatureName", feature.getName());
            return this;
        }

        public Builder fromFeatureRoom() {
            params.put("page", Page.FEATURE_ROOM.name);
            return this;
        }

        /**
         * Sets the browser type and status on top of the builder's values.
         */
        Builder setBrowser(BrowserType type, BrowserStatus status) {
            if (type != null) {
                params.put("browser_type", type.name);
            }
            params.put("browser_status", status.name);
            return this;
        }

        public YMKClickFeatureRoomPromotionButtonEvent build() {
            return new YMKClickFeatureRoomPromotionButtonEvent(params);
        }
    }

    /**
     * Follows the browser that opened a promotion link; apply reports the state set last.
     */
    public static class BrowserCallback {
        private final Builder builder;
        private BrowserType browserType;
        private BrowserStatus browserStatus = BrowserStatus.NONE;

        public BrowserCallback(Builder builder) {
            this.builder = builder;
        }

        public BrowserStatus getStatus() {
            return browserStatus;
        }

        public void setBrowserType(BrowserType type) {
            browserType = type;
        }

        public BrowserCallback setBrowserStatus(BrowserStatus status) {
            browserStatus = status;
            return this;
        }

        public BrowserCallback update() {
            builder.setBrowser(browserType, browserStatus);
            return this;
        }

        public void apply() {
            update();
            builder.build().send();
        }
    }
}
