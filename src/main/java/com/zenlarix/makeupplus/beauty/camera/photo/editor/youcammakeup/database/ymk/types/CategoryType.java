package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types;

import com.pf.ymk.model.BeautyMode;

/**
 * The download categories of makeup items. Each has the id and the name (also the name of its
 * download folder) the download pages and tasks use.
 */
public enum CategoryType {
    LOOKS(1, "looks", BeautyMode.UNDEFINED, false),
    EYE_SHADOWS(2, "eyeshadows", BeautyMode.EYE_SHADOW, false),
    EYE_LINES(3, "eyelines", BeautyMode.EYE_LINES, false),
    EYE_LASHES(4, "eyelashes", BeautyMode.EYE_LASHES, false),
    FACE_PAINT(5, "facepaint", BeautyMode.FACE_ART, false),
    WIGS(6, "wigs", BeautyMode.WIG, false),
    EYE_WEAR(7, "eyewear", BeautyMode.EYE_WEAR, true),
    HAIR_BAND(8, "hairband", BeautyMode.HAIR_BAND, true),
    HAT(9, "hat", BeautyMode.HAT, true),
    NECKLACE(10, "necklace", BeautyMode.NECKLACE, true),
    EARRINGS(11, "earrings", BeautyMode.EARRINGS, true);

    private final long id;
    private final String name;
    private final BeautyMode beautyMode;
    private final boolean categoryLevel;

    CategoryType(final long id, final String name, final BeautyMode beautyMode, final boolean categoryLevel) {
        this.id = id;
        this.name = name;
        this.beautyMode = beautyMode;
        this.categoryLevel = categoryLevel;
    }

    public static long toCategoryId(final CategoryType type) {
        return type.id;
    }

    public static String toCategoryName(final CategoryType type) {
        return type.name;
    }

    /** The category of a makeup feature, or null when the feature has none. */
    public static CategoryType fromBeautyMode(final BeautyMode beautyMode) {
        for (CategoryType type : values()) {
            if (type.beautyMode == beautyMode && beautyMode != BeautyMode.UNDEFINED) {
                return type;
            }
        }
        return null;
    }

    /** True for the categories (accessories) whose items are listed as whole categories. */
    public static boolean isCategoryLevel(final CategoryType type) {
        return type != null && type.categoryLevel;
    }
}
