/*
 * Builds "YMK_LiveCam" events for the live makeup camera. Both public constructors first run the
 * private one, which fills in the operation, the static source, the current look name, the last
 * chosen feature and the two click flags, then passes the map to putNetwork. Each public
 * constructor then adds either the mode and tab or the look and SKU, and setProduct or
 * setLookCounts can add more. The source, feature and flags are static and written by their
 * setters. setLiveCamStarted(false) clears all of them except the source at the start of a
 * session.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import android.content.Intent;
import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCategoryCtrl;
import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * "YMK_LiveCam": what the user does in the live makeup camera. The source page, the feature last
 * chosen and the click flags are static and shared by every event of one camera session.
 */
public class YMKLiveCamEvent extends FlurryEvent {

    public enum Operation {
        EFFECT("effect"),
        LOOKS("looks"),
        MAKEUP("makeup"),
        FEATURE_CLICK("feature_click"),
        FEATURE_SLIP("feature_slip"),
        COLOR_INTENSITY("color_intensity"),
        SHINE_INTENSITY("shine_intensity"),
        EFFECT_CLICK("effect_click"),
        EFFECT_SLIP("effect_slip"),
        LONG_PRESS_TO_FAVORITE("long_press_to_favorite"),
        REMOVE_FROM_FAVORITE("remove_from_favorite"),
        MORE_PREMIUM("more_premium"),
        TAB_PAGE_SHOW("tab_page_show"),
        ADD_TO_CART("add_to_cart"),
        ADD_TO_CART_ON_BALL("add_to_cart_on_ball"),
        SCAN_PRODUCT("scan_product"),
        BUY_NOW("buy_now"),
        ONE_TO_ONE_ICON("1to1_icon"),
        ONE_TO_ONE_LINK("1to1_link");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Mode {
        NONE(""), CAMERA("camera");

        private final String name;

        Mode(String name) {
            this.name = name;
        }
    }

    /**
     * How a shop button leads to the product: A and B open a page, C does not.
     */
    public enum ButtonRoute {
        A, B, C
    }

    public enum Source {
        LAUNCHER("launcher"),
        PREVIEW_PAGE("preview_page"),
        AI_CAM("ai_cam"),
        BARCODE_SCAN("barcode_scan"),
        ALBUM_CAM("album_cam"),
        ONE_TO_ONE_HISTORY("1to1_history");

        private static final String EXTRA_SOURCE = "YMK_LIVE_CAM_EVENT_SOURCE";

        private final String name;

        Source(String name) {
            this.name = name;
        }

        /**
         * Stores the constant's Java name, such as "PREVIEW_PAGE", which is what updateFromIntent
         * matches, so the round trip restores PREVIEW_PAGE.
         */
        public void putToIntent(Intent intent) {
            intent.putExtra(EXTRA_SOURCE, name());
        }

        /**
         * Takes the source put by putToIntent; an intent without one, or with an unknown one,
         * leaves the current source.
         */
        public static void updateFromIntent(Intent intent) {
            if (intent == null) {
                return;
            }
            final String value = intent.getStringExtra(EXTRA_SOURCE);
            if (TextUtils.isEmpty(value)) {
                return;
            }
            for (Source s : values()) {
                if (s.name().equals(value)) {
                    // Assigns the outer class's static source, which every event built afterwards
                    // reads.
                    source = s;
                    return;
                }
            }
        }
    }

    private static Source source = Source.LAUNCHER;

    private static String featureName = "";

    private static boolean featureClicked;

    private static boolean tabClicked;

    private final Map<String, String> eventParams;

    public YMKLiveCamEvent(Operation operation, Mode mode, LiveCategoryCtrl.TabCategory tab) {
        this(operation);
        // Mode NONE still writes the mode key, with an empty value, unlike the builders elsewhere
        // that skip NONE.
        eventParams.put("mode", mode.name);
        eventParams.put("tab", tab.getEventName());
    }

    public YMKLiveCamEvent(Operation operation, String lookGuid, String skuGuid) {
        this(operation);
        eventParams.put("look_guid", lookGuid);
        eventParams.put("sku_guid", skuGuid);
    }

    private YMKLiveCamEvent(Operation operation) {
        super("YMK_LiveCam", "12");
        eventParams = createParams(operation.name);
        eventParams.put("source", source.name);
        eventParams.put("look_guid", EventHelper.getLookName());
        // The key is left out while no feature is set, which is the case after
        // setLiveCamStarted(false) resets featureName to "".
        if (!TextUtils.isEmpty(featureName)) {
            eventParams.put("feature", featureName);
        }
        // The flags are read when the event is built, so a later setFeatureClicked or
        // setTabClicked leaves this event unchanged.
        eventParams.put("feature_click", yesNo(featureClicked));
        eventParams.put("tab_click", yesNo(tabClicked));
        putNetwork(eventParams);
        setParams(eventParams);
    }

    public YMKLiveCamEvent setProduct(YMKFeatures.EventFeature feature, String skuGuid, String skuItemGuid) {
        // Overwrites the feature taken from the static featureName with the product's own feature.
        eventParams.put("feature", feature.getName());
        eventParams.put("sku_guid", skuGuid);
        eventParams.put("item_guid", skuItemGuid);
        setParams(eventParams);
        return this;
    }

    public YMKLiveCamEvent setLookCounts(int favoriteCount, int pfLookCount, int myLookCount) {
        // Counts go in as decimal strings, so 3 favorites gives favorite_count "3".
        eventParams.put("favorite_count", String.valueOf(favoriteCount));
        eventParams.put("pf_look_count", String.valueOf(pfLookCount));
        eventParams.put("my_look_count", String.valueOf(myLookCount));
        setParams(eventParams);
        return this;
    }

    public static void setSource(Source newSource) {
        source = newSource;
    }

    public static void setFeatureName(String name) {
        featureName = name;
    }

    public static void setFeatureClicked(boolean clicked) {
        featureClicked = clicked;
    }

    public static void setTabClicked(boolean clicked) {
        tabClicked = clicked;
    }

    /**
     * False at the start of a camera session: the feature and the click flags of an earlier
     * session are cleared.
     */
    public static void setLiveCamStarted(boolean started) {
        // Passing true changes nothing, and the source is kept in both cases.
        if (!started) {
            featureName = "";
            featureClicked = false;
            tabClicked = false;
        }
    }
}
