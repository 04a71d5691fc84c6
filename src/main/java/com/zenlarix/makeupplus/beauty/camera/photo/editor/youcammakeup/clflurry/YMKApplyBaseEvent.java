package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.YMKFeatures;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Base of the events that report an applied effect (tryout, capture). The source, the look and
 * whether the user changed the effect by hand are shared static state, set by the pages and
 * panels and read by every event built afterwards.
 */
public class YMKApplyBaseEvent extends FlurryEvent {

    public enum Source {
        LIVE_CAM("livecam", "livecam"),
        AI_TRANSFER("livecam", "ai_transfer"),
        BARCODE_SCAN("barcode_scan", "barcode_scan"),
        SHADE_FINDER_CAM("livecam", "shadefinder_cam"),
        CM_GENERIC("livecam", "cm_generic");

        private final String source;
        private final String detail;

        Source(String source, String detail) {
            this.source = source;
            this.detail = detail;
        }

        void putSource(Map<String, String> params) {
            params.put("source", source);
        }

        /**
         * Replaces the plain source with the detailed one, e.g. AI_TRANSFER reports "ai_transfer".
         */
        void putDetail(Map<String, String> params) {
            params.put("source", detail);
        }
    }

    public enum FavoriteUse {
        NO("no"), MY_LOOK("my_look"), PF_LOOK("pf_look");

        private final String name;

        FavoriteUse(String name) {
            this.name = name;
        }
    }

    static Source source = Source.LIVE_CAM;

    private static String lookGuid = "";

    private static FavoriteUse favoriteUse = FavoriteUse.NO;

    /**
     * Set by every user-driven change of an effect; cleared by reset.
     */
    private static boolean userApplied;

    private YMKFeatures.EventFeature feature;

    YMKApplyBaseEvent(String name) {
        super(name);
        params = new HashMap<>();
    }

    YMKApplyBaseEvent(String name, YMKFeatures.EventFeature feature) {
        this(name);
        this.feature = feature;
    }

    public static void setSource(Source newSource) {
        source = newSource;
    }

    public static void setLookGuid(String guid) {
        lookGuid = guid;
    }

    public static void setFavoriteUse(FavoriteUse use) {
        favoriteUse = use;
    }

    /**
     * Called before each change the user makes to an effect.
     */
    public static void markApplied() {
        userApplied = true;
    }

    /**
     * Clears the look and the applied flag at the start of a camera or editing session; the source
     * is set again by the caller.
     */
    public static void reset() {
        lookGuid = "";
        favoriteUse = FavoriteUse.NO;
        userApplied = false;
    }

    void setFeature(YMKFeatures.EventFeature feature) {
        this.feature = feature;
    }

    /**
     * The look guid and favorite use in effect now.
     */
    void putExtraParams() {
        params.put("look_guid", lookGuid);
        params.put("favorite_use", favoriteUse.name);
    }

    void putCommonParams() {
        if (feature != null) {
            params.put("feature", feature.getName());
        }
        params.put("user_applied", yesNo(userApplied));
    }

    void putVersion() {
        putCommonParams();
    }

    /**
     * Adds the common params and the version, then hands the params to the base class, which
     * drops null values. Returns this event for send().
     */
    public YMKApplyBaseEvent prepare() {
        putVersion();
        setParams(params);
        return this;
    }

    /**
     * Puts the palette and pattern of the feature's edit data into the event. A null edit is
     * ignored.
     */
    public static void fillEventData(YMKFeatures.EventFeature feature, DataEditCenter.EditCenterListener edit, YMKApplyBaseEvent event) {
        event.setFeature(feature);
        if (edit != null) {
            event.params.put("palette_guid", Objects.toString(edit.getPaletteGuid(), null));
            event.params.put("pattern_guid", Objects.toString(edit.getPatternGuid(), null));
        }
    }

    /**
     * For features made of several parts (e.g. highlight and contour): the guids of all parts are
     * joined with commas, in order; null parts are skipped.
     */
    public static void fillEventData(YMKFeatures.EventFeature feature, List<DataEditCenter.EditCenterListener> edits, YMKApplyBaseEvent event) {
        event.setFeature(feature);
        final Collection<String> palettes = new ArrayList<>();
        final Collection<String> patterns = new ArrayList<>();
        for (DataEditCenter.EditCenterListener edit : edits) {
            if (edit != null) {
                palettes.add(Objects.toString(edit.getPaletteGuid(), ""));
                patterns.add(Objects.toString(edit.getPatternGuid(), ""));
            }
        }
        event.params.put("palette_guid", join(palettes));
        event.params.put("pattern_guid", join(patterns));
    }

    private static String join(Collection<String> values) {
        final StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(value);
        }
        return builder.toString();
    }
}
