/*
 * Maps a group index and item index to asset paths for filter thumbnails and live preset files,
 * using parallel lists whose group order is set in the static block. The region check that picks
 * alternate portrait thumbnails runs once, when the class loads. It also keeps the name of the
 * current effect so callers can ask whether it is the original one.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.selfie;

import com.pf.common.utility.LocaleHelper;

import java.util.ArrayList;

public class EffectUtility {
    /**
     * Fifteen entries that match presetPortraitItems index for index; the other groups have twelve
     * each.
     */
    private static String[] thumbPortraitItems = {"Original.jpg", "Candy.jpg", "Aesthetic.jpg", "Gentle.jpg", "Cool.jpg", "Retro.jpg", "Forest.jpg", "Fresh.jpg", "Elegant.jpg", "Softlight.jpg", "Vintage.jpg", "BlackWhite.jpg", "Red.jpg", "Warm.jpg", "Light.jpg"};
    private static String[] thumbArtisticItems = {"artistic_orchid.jpg", "artistic_newage.jpg", "artistic_crescent.jpg", "artistic_gloom.jpg", "artistic_hippie.jpg", "artistic_coffee.jpg", "artistic_nostalgia.jpg", "artistic_modern.jpg", "artistic_matrix.jpg", "artistic_memory.jpg", "artistic_noir.jpg", "artistic_ochre.jpg"};
    private static String[] thumbFoodItems = {"food_cake.jpg", "food_savory.jpg", "food_cuisine.jpg", "food_teatime.jpg", "food_redscale.jpg", "food_feast.jpg", "food_divine.jpg", "food_hazel.jpg", "food_smoked.jpg", "food_flavorful.jpg", "food_tempting.jpg", "food_past.jpg"};
    private static String[] thumbSceneryItems = {"scenery_film.jpg", "scenery_london.jpg", "scenery_spring.jpg", "scenery_autumn.jpg", "scenery_zephyr.jpg", "scenery_process.jpg", "scenery_tinted.jpg", "scenery_crystal.jpg", "scenery_verdant.jpg", "scenery_ancient.jpg", "scenery_dawn.jpg", "scenery_dusk.jpg"};
    /**
     * Slot 0 holds "NATURAL", which getPresetPath returns bare instead of as an asset path.
     */
    private static String[] presetPortraitItems = {"NATURAL", "Candy.pdadj", "Aesthetic.pdadj", "Gentle.pdadj", "Cool.pdadj", "Retro.pdadj", "Forest.pdadj", "Fresh.pdadj", "Elegant.pdadj", "Softlight.pdadj", "Vintage.pdadj", "BlackWhite.pdadj", "Red.pdadj", "Warm.pdadj", "Light.pdadj"};
    private static String[] presetArtisticItems = {"artistic_orchid.pdadj", "artistic_newage.pdadj", "artistic_crescent.pdadj", "artistic_gloom.pdadj", "artistic_hippie.pdadj", "artistic_coffee.pdadj", "artistic_nostalgia.pdadj", "artistic_modern.pdadj", "artistic_matrix.pdadj", "artistic_memory.pdadj", "artistic_noir.pdadj", "artistic_ochre.pdadj"};
    private static String[] presetFoodItems = {"food_cake.pdadj", "food_savory.pdadj", "food_cuisine.pdadj", "food_teatime.pdadj", "food_redscale.pdadj", "food_feast.pdadj", "food_divine.pdadj", "food_hazel.pdadj", "food_smoked.pdadj", "food_flavorful.pdadj", "food_tempting.pdadj", "food_past.pdadj"};
    private static String[] presetSceneryItems = {"scenery_film.pdadj", "scenery_london.pdadj", "scenery_spring.pdadj", "scenery_autumn.pdadj", "scenery_zephyr.pdadj", "scenery_process.pdadj", "scenery_tinted.pdadj", "scenery_crystal.pdadj", "scenery_verdant.pdadj", "scenery_ancient.pdadj", "scenery_dawn.pdadj", "scenery_dusk.pdadj"};
    private static ArrayList<String[]> thumbnailGroups;
    private static ArrayList<String[]> presetGroups;
    /**
     * Set once in the static block, so a locale change after class load is not seen.
     */
    private static boolean isEastRegion;
    private static String effectName;

    static {
        thumbnailGroups = null;
        presetGroups = null;
        isEastRegion = false;
        // The add order fixes the group indexes for both lists: 0 scenery, 1 portrait, 2 food, 3
        // artistic.
        thumbnailGroups = new ArrayList<>();
        thumbnailGroups.add(thumbSceneryItems);
        thumbnailGroups.add(thumbPortraitItems);
        thumbnailGroups.add(thumbFoodItems);
        thumbnailGroups.add(thumbArtisticItems);
        presetGroups = new ArrayList<>();
        presetGroups.add(presetSceneryItems);
        presetGroups.add(presetPortraitItems);
        presetGroups.add(presetFoodItems);
        presetGroups.add(presetArtisticItems);
        isEastRegion = isEastCountry();
        effectName = "original";
    }

    public enum EffectMode {
        Edit,
        Live,
        Capture,
        LiveEdit,
        CaptureEdit
    }

    public static String getThumbnailPath(final int groupIndex, final int itemIndex) {
        // Only itemIndex is range-checked; for example (2, 12) falls back to Original.jpg, while a
        // bad groupIndex makes get throw.
        if (itemIndex < 0 || itemIndex >= EffectUtility.thumbnailGroups.get(groupIndex).length) {
            return "assets://livePreview/thumbnail/Original.jpg";
        }
        // Group 1 (portrait) uses separate thumbnails for East Asian regions
        if (groupIndex == 1 && EffectUtility.isEastRegion) {
            return "assets://livePreview/thumbnail/East/" + EffectUtility.thumbnailGroups.get(groupIndex)[itemIndex];
        }
        return "assets://livePreview/thumbnail/" + EffectUtility.thumbnailGroups.get(groupIndex)[itemIndex];
    }

    public static String getPresetPath(final EffectMode effectMode, final int groupIndex, final int itemIndex) {
        // Every mode except Live yields an empty string; the indexes are not range-checked here.
        if (effectMode != EffectMode.Live) {
            return "";
        }
        if ("ORIGINAL".equals(EffectUtility.presetGroups.get(groupIndex)[itemIndex]) || "NATURAL".equals(EffectUtility.presetGroups.get(groupIndex)[itemIndex])) {
            return EffectUtility.presetGroups.get(groupIndex)[itemIndex];
        }
        return "assets://livePreview/pdadj/" + EffectUtility.presetGroups.get(groupIndex)[itemIndex];
    }

    public static boolean isOriginalEffect() {
        // The comparison is case-sensitive, and a null name gives false.
        return "original".equals(EffectUtility.effectName);
    }

    public static void setEffectName(final String name) {
        EffectUtility.effectName = name;
    }

    /**
     * Flattens the groups in index order into 51 paths (12 + 15 + 12 + 12), starting with scenery.
     */
    public static ArrayList<String> getThumbnailPaths() {
        final ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < EffectUtility.thumbnailGroups.size(); ++i) {
            for (int j = 0; j < EffectUtility.thumbnailGroups.get(i).length; ++j) {
                list.add(getThumbnailPath(i, j));
            }
        }
        return list;
    }

    /**
     * Uses the same order and count as getThumbnailPaths, so entry n here pairs with thumbnail n.
     */
    public static ArrayList<String> getPresetPaths() {
        final ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < EffectUtility.presetGroups.size(); ++i) {
            for (int j = 0; j < EffectUtility.presetGroups.get(i).length; ++j) {
                list.add(getPresetPath(EffectMode.Live, i, j));
            }
        }
        return list;
    }

    /**
     * Country codes are compared case-insensitively, and a null country counts as not east.
     */
    public static boolean isEastCountry() {
        final String country = LocaleHelper.getLocale().getCountry();
        return country != null && (country.equalsIgnoreCase("CN") || country.equalsIgnoreCase("HK") || country.equalsIgnoreCase("TW") || country.equalsIgnoreCase("SG") || country.equalsIgnoreCase("JP") || country.equalsIgnoreCase("KR"));
    }
}
