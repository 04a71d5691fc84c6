/*
 * Groups the feature menu click event. ClickEvent accepts either an editor feature or a promotion
 * entry. Both go through one private string constructor, so both kinds are reported under the same
 * FeatureName key with version "3".
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * "YMK_All_Features_Clicks": a feature or a promotion entry was clicked in the editor's feature
 * menu.
 */
public final class YMKAllFeaturesClicksEvent {

    /**
     * The private constructor keeps the outer class from being instantiated; it only holds the
     * enum and ClickEvent.
     */
    private YMKAllFeaturesClicksEvent() {
    }

    public enum PromotionFeature {
        FUN_CAM("fun_cam"), NAILS("nails"), COVER_GIRL("cover_girl");

        private final String name;

        PromotionFeature(String name) {
            this.name = name;
        }
    }

    public static final class ClickEvent extends FlurryEvent {

        public ClickEvent(YMKFeatures.EventFeature feature) {
            this(feature.getName());
        }

        public ClickEvent(PromotionFeature feature) {
            this(feature.name);
        }

        /**
         * Both public constructors end here with a plain name, for example "nails" for
         * PromotionFeature.NAILS.
         */
        private ClickEvent(String featureName) {
            super("YMK_All_Features_Clicks", "3");
            final Map<String, String> params = createBaseParams();
            params.put("FeatureName", featureName);
            setParams(params);
        }
    }
}
