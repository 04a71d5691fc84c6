/* Stand-in for the maker's makeup model library: the sub-types that split one beauty mode
   (eyelashes/mascara under eyelashes, highlight/contour under face contour), parsed from the
   sub-type names that SKU data and deep links carry. */
package com.pf.ymk.model;

public enum ItemSubType {
    NONE(BeautyMode.UNDEFINED, "", YMKFeatures.EventFeature.UNDEFINED),
    EYELASHES(BeautyMode.EYE_LASHES, "eyelashes", YMKFeatures.EventFeature.FakeEyelashes),
    MASCARA(BeautyMode.EYE_LASHES, "mascara", YMKFeatures.EventFeature.Eyelashes),
    HIGHLIGHT(BeautyMode.FACE_CONTOUR, "highlight", YMKFeatures.EventFeature.FaceHighlight),
    CONTOUR(BeautyMode.FACE_CONTOUR, "contour", YMKFeatures.EventFeature.FaceContourPattern),
    HIGHLIGHT_CONTOUR(BeautyMode.FACE_CONTOUR, "highlight_contour", YMKFeatures.EventFeature.FaceContourPattern);

    private final BeautyMode beautyMode;
    private final String typeName;
    private final YMKFeatures.EventFeature eventFeature;

    ItemSubType(BeautyMode beautyMode, String typeName, YMKFeatures.EventFeature eventFeature) {
        this.beautyMode = beautyMode;
        this.typeName = typeName;
        this.eventFeature = eventFeature;
    }

    public String getName() {
        return typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getDeepLinkType() {
        return typeName;
    }

    public YMKFeatures.EventFeature getEventFeature() {
        return eventFeature;
    }

    /**
     * The sub-type of the given mode whose name matches (case-insensitive, by type name or
     * constant name); NONE when the mode has no such sub-type.
     */
    public static ItemSubType parse(BeautyMode beautyMode, String name) {
        if (name == null || name.isEmpty()) {
            return NONE;
        }
        for (ItemSubType subType : values()) {
            if (subType == NONE || subType.beautyMode != beautyMode) {
                continue;
            }
            if (subType.typeName.equalsIgnoreCase(name) || subType.name().equalsIgnoreCase(name)) {
                return subType;
            }
        }
        return NONE;
    }

    public static ItemSubType fromName(BeautyMode beautyMode, String name) {
        return parse(beautyMode, name);
    }

    public static ItemSubType fromSkuSubtype(BeautyMode beautyMode, String subType) {
        return parse(beautyMode, subType);
    }

    public static ItemSubType of(BeautyMode beautyMode, String subType) {
        return parse(beautyMode, subType);
    }

    public static ItemSubType a(BeautyMode beautyMode, String subType) {
        return parse(beautyMode, subType);
    }

    /**
     * The sub-type of the mode's SKU with the given guid. This stand-in holds no SKU data, so no
     * SKU's sub-type is known here: NONE, which callers read as the mode's plain kind.
     */
    public static ItemSubType fromSku(BeautyMode beautyMode, String skuGuid) {
        return NONE;
    }
}
