/* Stand-in for the maker's makeup model library: the product (SKU) feature types, whose string
   form is the SKU type name the item data and deep links use, and the feature modes that split a
   type by sub-type (eyelashes/mascara, highlight/contour). */
package com.pf.ymk.model;

public final class SkuBeautyMode {

    private SkuBeautyMode() {
    }

    public enum FeatureType {
        UNDEFINED(""),
        EYE_SHADOW("eye_shadow"),
        EYE_LINE("eye_line"),
        EYE_LASH("eye_lash"),
        EYE_BROW("eye_brow"),
        EYE_CONTACT("eye_contact"),
        LIPSTICK("lipstick"),
        BLUSH("blush"),
        SKIN_TONE("skin_toner"),
        FACE_CONTOUR_PATTERN("face_contour_pattern"),
        HAIR_DYE("hair_dye"),
        SKIN_CARE("skin_care"),
        WIG("wig"),
        EYE_WEAR("eye_wear"),
        HAIR_BAND("hair_band"),
        NECKLACE("necklace"),
        EARRINGS("earrings"),
        HAT("hat"),
        FACE_ART("face_art"),
        MUSTACHE("mustache"),
        EYE_LID("eye_lid");

        private final String typeName;

        FeatureType(String typeName) {
            this.typeName = typeName;
        }

        /** The SKU type name, e.g. "lipstick". */
        @Override
        public String toString() {
            return typeName;
        }
    }

    public enum FeatureMode {
        UNDEFINED(FeatureType.UNDEFINED),
        EYE_SHADOW(FeatureType.EYE_SHADOW),
        EYE_LINE(FeatureType.EYE_LINE),
        EYE_LASHES(FeatureType.EYE_LASH),
        MASCARA(FeatureType.EYE_LASH),
        EYE_BROW(FeatureType.EYE_BROW),
        EYE_CONTACT(FeatureType.EYE_CONTACT),
        LIPSTICK(FeatureType.LIPSTICK),
        BLUSH(FeatureType.BLUSH),
        SKIN_TONE(FeatureType.SKIN_TONE),
        FACE_CONTOUR_PATTERN(FeatureType.FACE_CONTOUR_PATTERN),
        FACE_HIGHLIGHT(FeatureType.FACE_CONTOUR_PATTERN),
        HAIR_DYE(FeatureType.HAIR_DYE);

        private final FeatureType featureType;

        FeatureMode(FeatureType featureType) {
            this.featureType = featureType;
        }

        /**
         * The mode of a feature type and sub-type: mascara and highlight are told apart by
         * sub-type; a type with no mode of its own gives UNDEFINED.
         */
        public static FeatureMode of(FeatureType type, ItemSubType subType) {
            if (type == FeatureType.EYE_LASH) {
                return subType == ItemSubType.MASCARA ? MASCARA : EYE_LASHES;
            }
            if (type == FeatureType.FACE_CONTOUR_PATTERN) {
                return subType == ItemSubType.HIGHLIGHT ? FACE_HIGHLIGHT : FACE_CONTOUR_PATTERN;
            }
            for (FeatureMode mode : values()) {
                if (mode.featureType == type) {
                    return mode;
                }
            }
            return UNDEFINED;
        }

        public FeatureType getFeatureType() {
            return featureType;
        }

        /** The sub-type that splits this mode's feature type; NONE for modes that are not split. */
        public ItemSubType getItemSubType() {
            switch (this) {
                case EYE_LASHES:
                    return ItemSubType.EYELASHES;
                case MASCARA:
                    return ItemSubType.MASCARA;
                case FACE_CONTOUR_PATTERN:
                    return ItemSubType.CONTOUR;
                case FACE_HIGHLIGHT:
                    return ItemSubType.HIGHLIGHT;
                default:
                    return ItemSubType.NONE;
            }
        }
    }
}
