/* Stand-in for the maker's makeup model library: the beauty modes (one per makeup or beautify
   feature) with the deep-link / SKU type name, analytics feature, SKU feature type and menu group of
   each, and lookups from the type strings that intents, deep links and item data carry. */
package com.pf.ymk.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum BeautyMode {
    UNDEFINED("", YMKFeatures.EventFeature.UNDEFINED, SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.UNDEFINED),
    LIP_STICK("lipstick", YMKFeatures.EventFeature.LipColor, SkuBeautyMode.FeatureType.LIPSTICK, MakeupMode.MOUTH),
    TEETH_WHITENER("teeth_whitener", YMKFeatures.EventFeature.TeethWhitener, SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.MOUTH),
    SKIN_SMOOTHER("skin_smoother", YMKFeatures.EventFeature.SkinSmoothener, SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.FACE),
    SKIN_TONER("skin_toner", YMKFeatures.EventFeature.Foundation, SkuBeautyMode.FeatureType.SKIN_TONE, MakeupMode.FACE),
    BLUSH("blush", YMKFeatures.EventFeature.Blush, SkuBeautyMode.FeatureType.BLUSH, MakeupMode.FACE),
    FACE_CONTOUR("face_contour_pattern", YMKFeatures.EventFeature.FaceContourPattern, SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN, MakeupMode.FACE),
    FACE_ART("face_art", YMKFeatures.EventFeature.FaceArt, SkuBeautyMode.FeatureType.FACE_ART, MakeupMode.FACE),
    FACE_ART_LAYER_2("face_art_layer_2", YMKFeatures.EventFeature.FaceArt, SkuBeautyMode.FeatureType.FACE_ART, MakeupMode.FACE),
    MUSTACHE("mustache", YMKFeatures.EventFeature.FaceArt, SkuBeautyMode.FeatureType.MUSTACHE, MakeupMode.FACE),
    FACE_RESHAPER("face_reshaper", YMKFeatures.EventFeature.FaceReshaper, SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.FACE),
    CONTOUR_NOSE("contour_nose", YMKFeatures.EventFeature.NoseEnhance, SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.FACE),
    BLEMISH_REMOVAL("blemish_removal", YMKFeatures.EventFeature.BlemishRemoval, SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.FACE),
    SHINE_REMOVAL("shine_removal", YMKFeatures.EventFeature.ShineRemoval, SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.FACE),
    EYE_LINES("eye_line", YMKFeatures.EventFeature.EyeLiner, SkuBeautyMode.FeatureType.EYE_LINE, MakeupMode.EYE),
    EYE_LASHES("eye_lash", YMKFeatures.EventFeature.Eyelashes, SkuBeautyMode.FeatureType.EYE_LASH, MakeupMode.EYE),
    EYE_SHADOW("eye_shadow", YMKFeatures.EventFeature.EyeShadow, SkuBeautyMode.FeatureType.EYE_SHADOW, MakeupMode.EYE),
    EYE_BROW("eye_brow", YMKFeatures.EventFeature.Eyebrows, SkuBeautyMode.FeatureType.EYE_BROW, MakeupMode.EYE),
    EYE_CONTACT("eye_contact", YMKFeatures.EventFeature.EyeColor, SkuBeautyMode.FeatureType.EYE_CONTACT, MakeupMode.EYE),
    EYE_BAG_REMOVAL("eye_bag_removal", YMKFeatures.EventFeature.EyeBagRemoval, SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.EYE),
    EYE_ENLARGER("eye_enlarger", YMKFeatures.EventFeature.EyeEnlarger, SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.EYE),
    EYE_SPARKLE("eye_sparkle", YMKFeatures.EventFeature.EyeSparkle, SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.EYE),
    DOUBLE_EYELID("eye_lid", YMKFeatures.EventFeature.DoubleEyelid, SkuBeautyMode.FeatureType.EYE_LID, MakeupMode.EYE),
    RED_EYE_REMOVAL("red_eye_removal", YMKFeatures.EventFeature.RedEyeRemoval, SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.EYE),
    HAIR_DYE("hair_dye", YMKFeatures.EventFeature.HairDye, SkuBeautyMode.FeatureType.HAIR_DYE, MakeupMode.WIG),
    WIG("wig", YMKFeatures.EventFeature.Wig, SkuBeautyMode.FeatureType.WIG, MakeupMode.WIG),
    EYE_WEAR("eye_wear", YMKFeatures.EventFeature.EyeWear, SkuBeautyMode.FeatureType.EYE_WEAR, MakeupMode.ACCESSORY),
    HAIR_BAND("hair_band", YMKFeatures.EventFeature.HairBand, SkuBeautyMode.FeatureType.HAIR_BAND, MakeupMode.ACCESSORY),
    NECKLACE("necklace", YMKFeatures.EventFeature.Necklace, SkuBeautyMode.FeatureType.NECKLACE, MakeupMode.ACCESSORY),
    EARRINGS("earrings", YMKFeatures.EventFeature.Earrings, SkuBeautyMode.FeatureType.EARRINGS, MakeupMode.ACCESSORY),
    HAT("hat", YMKFeatures.EventFeature.Hat, SkuBeautyMode.FeatureType.HAT, MakeupMode.ACCESSORY),
    COLOR_EFFECT("color_effect", YMKFeatures.EventFeature.UNDEFINED, SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.UNDEFINED);

    private final String deepLinkType;
    private final YMKFeatures.EventFeature eventFeature;
    private final SkuBeautyMode.FeatureType featureType;
    private final MakeupMode makeupMode;

    BeautyMode(String deepLinkType, YMKFeatures.EventFeature eventFeature,
               SkuBeautyMode.FeatureType featureType, MakeupMode makeupMode) {
        this.deepLinkType = deepLinkType;
        this.eventFeature = eventFeature;
        this.featureType = featureType;
        this.makeupMode = makeupMode;
    }

    /** The makeup cache slot of the mode, as the engine's cache keys it: the mode's position here. */
    public int getMakeupCacheMode() {
        return ordinal();
    }

    public String getDeepLinkType() {
        return deepLinkType;
    }

    public YMKFeatures.EventFeature getEventFeature() {
        return eventFeature;
    }

    public SkuBeautyMode.FeatureType getFeatureType() {
        return featureType;
    }

    public MakeupMode getMakeupMode() {
        return makeupMode;
    }

    /** Eyewear, hair band, necklace, earrings and hat. */
    public boolean isAccessory() {
        return makeupMode == MakeupMode.ACCESSORY;
    }

    /** Modes that apply a product (they have an SKU feature type) belong in a saved look. */
    public boolean shouldBeSavedToLook() {
        return featureType != SkuBeautyMode.FeatureType.UNDEFINED;
    }

    /**
     * Every feature mode has general settings (purchases, template) that its panel prepares before
     * use, the beautify sliders included; UNDEFINED has none.
     */
    public boolean hasGeneralSetting() {
        return this != UNDEFINED;
    }

    /** The modes that carry products, in declaration order. */
    public static List<BeautyMode> getSkuFeatures() {
        final List<BeautyMode> modes = new ArrayList<>();
        for (BeautyMode mode : values()) {
            if (mode.featureType != SkuBeautyMode.FeatureType.UNDEFINED && mode != FACE_ART_LAYER_2) {
                modes.add(mode);
            }
        }
        return Collections.unmodifiableList(modes);
    }

    /**
     * The mode named by a deep-link type (case-insensitive, by type name or constant name);
     * UNDEFINED for null, empty or unknown names.
     */
    public static BeautyMode valueOfDeepLinkType(String type) {
        if (type == null || type.isEmpty()) {
            return UNDEFINED;
        }
        for (BeautyMode mode : values()) {
            if (mode != UNDEFINED && mode.deepLinkType.equalsIgnoreCase(type)) {
                return mode;
            }
        }
        for (BeautyMode mode : values()) {
            if (mode.name().equalsIgnoreCase(type)) {
                return mode;
            }
        }
        return UNDEFINED;
    }

    /** The mode of an SKU type name such as "lipstick". */
    public static BeautyMode valueOfSkuType(String skuType) {
        return valueOfDeepLinkType(skuType);
    }

    /** The mode of a makeup item type name. */
    public static BeautyMode valueOfMakeupItemType(String itemType) {
        return valueOfDeepLinkType(itemType);
    }
}
