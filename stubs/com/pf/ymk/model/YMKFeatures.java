/* Stand-in for the maker's makeup model library: the feature names used in analytics events, and
   the mapping from a beauty mode (and sub-type) to its event feature. */
package com.pf.ymk.model;

public final class YMKFeatures {

    private YMKFeatures() {
    }

    public enum EventFeature {
        UNDEFINED("undefined"),
        Looks("looks"),
        LipColor("lip_color"),
        TeethWhitener("teeth_whitener"),
        SkinSmoothener("skin_smoothener"),
        Foundation("foundation"),
        Blush("blush"),
        FaceContourPattern("face_contour_pattern"),
        FaceHighlight("face_highlight"),
        FaceArt("face_art"),
        FaceReshaper("face_reshaper"),
        NoseEnhance("nose_enhance"),
        BlemishRemoval("blemish_removal"),
        ShineRemoval("shine_removal"),
        EyeLiner("eye_liner"),
        Eyelashes("eyelashes"),
        FakeEyelashes("fake_eyelashes"),
        EyeShadow("eye_shadow"),
        Eyebrows("eyebrows"),
        EyeColor("eye_color"),
        EyeBagRemoval("eye_bag_removal"),
        EyeEnlarger("eye_enlarger"),
        EyeSparkle("eye_sparkle"),
        DoubleEyelid("double_eyelid"),
        RedEyeRemoval("red_eye_removal"),
        HairDye("hair_dye"),
        Wig("wig"),
        EyeWear("eye_wear"),
        HairBand("hair_band"),
        Necklace("necklace"),
        Earrings("earrings"),
        Hat("hat");

        private final String name;

        EventFeature(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Eyelash sessions report fake eyelashes or mascara by sub-type, face contour reports
     * highlight or contour pattern; every other mode reports its own feature.
     */
    public static EventFeature getEventFeature(BeautyMode beautyMode, ItemSubType subType) {
        if (beautyMode == null) {
            return EventFeature.UNDEFINED;
        }
        if (subType != null && subType != ItemSubType.NONE) {
            EventFeature bySubType = subType.getEventFeature();
            if (bySubType != EventFeature.UNDEFINED) {
                return bySubType;
            }
        }
        return beautyMode.getEventFeature();
    }
}
