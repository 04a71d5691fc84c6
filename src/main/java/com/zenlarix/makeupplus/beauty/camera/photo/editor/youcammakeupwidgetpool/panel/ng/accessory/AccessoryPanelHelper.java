package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.accessory;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the color picker flags of the accessory panels and builds their editor states from the
 * stylist selection (its pattern and the mask chosen for it). The earrings, hat and eyewear flags
 * belong to one panel; the necklace and hair band flags are shared.
 */
final class AccessoryPanelHelper {
    private static final Map<String, Boolean> hairBandSelections = new HashMap<>();
    private static volatile boolean necklaceSelected;
    private static volatile boolean panelEnabled;

    private final Map<String, Boolean> leftPickerVisible = new HashMap<>();
    private final Map<String, Boolean> rightPickerVisible = new HashMap<>();
    private final Map<String, Boolean> leftPickerEnabled = new HashMap<>();
    private final Map<String, Boolean> rightPickerEnabled = new HashMap<>();
    private final Map<String, Boolean> hatPickerVisible = new HashMap<>();
    private final Map<String, Boolean> eyeWearPickerVisible = new HashMap<>();
    private boolean colorPickerReady;

    void setLeftColorPickerVisible(String styleName, boolean visible) {
        leftPickerVisible.put(styleName, visible);
    }

    void setRightColorPickerVisible(String styleName, boolean visible) {
        rightPickerVisible.put(styleName, visible);
    }

    void setLeftColorPickerEnabled(String styleName, boolean enabled) {
        leftPickerEnabled.put(styleName, enabled);
    }

    void setRightColorPickerEnabled(String styleName, boolean enabled) {
        rightPickerEnabled.put(styleName, enabled);
    }

    void setHatColorPickerVisible(String patternId, boolean visible) {
        hatPickerVisible.put(patternId, visible);
    }

    void setEyeWearColorPickerVisible(String patternId, boolean visible) {
        eyeWearPickerVisible.put(patternId, visible);
    }

    /**
     * Set once the stored picker flags have been pushed; until then every picker reads as hidden.
     */
    void setColorPickerReady(boolean ready) {
        colorPickerReady = ready;
    }

    /**
     * The earrings of the selected pattern with the picker flags kept for its style name. Both
     * sides take the pattern's own color.
     */
    DataEditCenter.EarringsEditor readEarringsState() {
        SkuUnit2.PatternHolder pattern = selectedPattern();
        String styleName = Stylist.toStyleName(pattern.getId());
        DataEditCenter.EarringsEditor editor = new DataEditCenter.EarringsEditor(pattern.getMetadata(), pattern.getId(),
                null, null,
                flag(leftPickerVisible, styleName), flag(rightPickerVisible, styleName),
                flag(leftPickerEnabled, styleName), flag(rightPickerEnabled, styleName));
        editor.setMask(Stylist.getInstance().getMask(pattern.getId()));
        return editor;
    }

    DataEditCenter.HatEditor readHatState() {
        SkuUnit2.PatternHolder pattern = selectedPattern();
        DataEditCenter.HatEditor editor = new DataEditCenter.HatEditor(pattern.getMetadata(), pattern.getId(), null,
                flag(hatPickerVisible, pattern.getId()));
        editor.setMask(Stylist.getInstance().getMask(pattern.getId()));
        return editor;
    }

    /**
     * The eyewear state reads its mask from the stylist itself.
     */
    DataEditCenter.EyeWearState readEyeWearState() {
        SkuUnit2.PatternHolder pattern = selectedPattern();
        return new DataEditCenter.EyeWearState(pattern.getMetadata(), pattern.getId(), null,
                flag(eyeWearPickerVisible, pattern.getId()));
    }

    private boolean flag(Map<String, Boolean> flags, String key) {
        return colorPickerReady && Boolean.TRUE.equals(flags.get(key));
    }

    static void setNecklaceSelected(boolean selected) {
        necklaceSelected = selected;
    }

    static void setHairBandSelection(String patternId, boolean selected) {
        synchronized (hairBandSelections) {
            hairBandSelections.put(patternId, selected);
        }
    }

    static void setPanelEnabled(boolean enabled) {
        panelEnabled = enabled;
    }

    /**
     * The necklace of the selected pattern; a necklace has no color picker and takes the
     * pattern's own color.
     */
    static DataEditCenter.NecklaceEditor createNecklaceEditor() {
        SkuUnit2.PatternHolder pattern = selectedPattern();
        DataEditCenter.NecklaceEditor editor = new DataEditCenter.NecklaceEditor(pattern.getMetadata(), pattern.getId(), null, false);
        editor.setMask(Stylist.getInstance().getMask(pattern.getId()));
        return editor;
    }

    /**
     * The hair band of the selected pattern; a hair band has no color picker and takes the
     * pattern's own color.
     */
    static DataEditCenter.HairBandEditor createHairBandEditor() {
        SkuUnit2.PatternHolder pattern = selectedPattern();
        DataEditCenter.HairBandEditor editor = new DataEditCenter.HairBandEditor(pattern.getMetadata(), pattern.getId(), null, false);
        editor.setMask(Stylist.getInstance().getMask(pattern.getId()));
        return editor;
    }

    private static SkuUnit2.PatternHolder selectedPattern() {
        SkuUnit2.PatternHolder pattern = Stylist.getInstance().getPattern();
        return pattern != null ? pattern : SkuUnit2.PatternHolder.EMPTY;
    }
}
