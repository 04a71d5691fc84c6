package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter;

import android.graphics.Color;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.NativeColor;
import com.cyberlink.youcammakeup.jniproxy.ay;
import com.pf.makeupcam.camera.HairDyeEffect;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSaveEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The edit state of a photo: which makeup of which beauty mode is applied, with its settings.
 * Each beauty mode has its edit item; the look and the feature settings are kept by name. The
 * copy constructor copies every item, so a copy can be changed without touching the original.
 */
public class DataEditCenter {

    /**
     * Base of the edit items: each can be copied.
     */
    public abstract static class Item implements Cloneable {
        public Item copy() {
            try {
                return (Item) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private final Map<String, Object> settings = new HashMap<>();
    private final Map<BeautyMode, EditCenterListener> editItems = new EnumMap<>(BeautyMode.class);
    /**
     * The face of the photo the edit is put on; -1000 while no face is chosen.
     */
    private int faceIndex = -1000;

    /**
     * The modes whose edit this class can hold, in the order of BeautyMode.
     */
    public static final List<BeautyMode> BEAUTY_MODES;

    static {
        final List<BeautyMode> modes = new ArrayList<>(Arrays.asList(BeautyMode.values()));
        modes.remove(BeautyMode.UNDEFINED);
        BEAUTY_MODES = Collections.unmodifiableList(modes);
    }

    public DataEditCenter() {
    }

    public DataEditCenter(DataEditCenter other) {
        if (other == null) {
            return;
        }
        faceIndex = other.faceIndex;
        final Map<Object, Object> copies = new IdentityHashMap<>();
        for (Map.Entry<String, Object> e : other.settings.entrySet()) {
            copies.put(e.getValue(), copyOf(e.getValue()));
            settings.put(e.getKey(), copies.get(e.getValue()));
        }
        for (Map.Entry<BeautyMode, EditCenterListener> e : other.editItems.entrySet()) {
            // An item that is also a named setting (the edit state) stays one object in the copy.
            final Object copy = copies.get(e.getValue());
            editItems.put(e.getKey(), (EditCenterListener) (copy != null ? copy : copyOf(e.getValue())));
        }
    }

    /**
     * The edit of the look on top of the base (a copy of it; an empty center for null): each
     * effect of the look becomes the item of its mode, built from the palette the effect names:
     * its SKU, its first pattern, its colours and the first colour's intensity.
     */
    public static DataEditCenter getLook(YMKPrimitiveData.LookData look, DataEditCenter base) {
        final DataEditCenter center = new DataEditCenter(base);
        if (look == null) {
            return center;
        }
        center.put("lookGuid", look.getGuid());
        for (YMKPrimitiveData.Effect effect : PanelDataCenter.getEffectsOfLook(look)) {
            if (isSupported(effect.beautyMode)) {
                final YMKPrimitiveData.Palette palette = PanelDataCenter.getPalette(effect.productGuid);
                final List<String> patterns = PanelDataCenter.getPatternIdsByPalette(effect.productGuid, null);
                final List<YMKPrimitiveData.ColorValue> colors = PanelDataCenter.getProductColors(palette);
                final EditCenterListener item = new EditCenterListener(SkuManager2.getInstance().getSku(palette.getSkuId(), false),
                        patterns.isEmpty() ? "" : patterns.get(0), effect.productGuid, null, colors, colors.isEmpty() ? 0 : colors.get(0).getIntensity());
                if (effect.beautyMode == BeautyMode.HAIR_DYE) {
                    // Hair colour is read as the hair dye edit (its shine the first colour's), as the hair colour panel stores it.
                    center.setHairDyeData(new HairDyeEditData(item, colors.isEmpty() ? 0 : colors.get(0).getShine()));
                } else {
                    center.setEditItem(effect.beautyMode, item);
                }
            }
        }
        return center;
    }

    /**
     * The edit of the look of that guid on top of the base.
     */
    public static DataEditCenter fromLookGuid(String lookGuid, DataEditCenter base) {
        return getLook(PanelDataCenter.getLook(lookGuid), base);
    }

    /**
     * Takes over the settings a look does not set from the other center: its skin smoother and
     * double eyelid edits, each when asked for.
     */
    public void copySpecificSetting(DataEditCenter other, boolean copySkinSmoother, boolean copyDoubleEyelid) {
        if (copySkinSmoother) {
            setEditItem(BeautyMode.SKIN_SMOOTHER, other.getEditItem(BeautyMode.SKIN_SMOOTHER));
        }
        if (copyDoubleEyelid) {
            setEditItem(BeautyMode.DOUBLE_EYELID, other.getEditItem(BeautyMode.DOUBLE_EYELID));
        }
    }

    private static Object copyOf(Object value) {
        if (value instanceof Item) {
            return ((Item) value).copy();
        }
        if (value instanceof List) {
            return new ArrayList<>((List<?>) value);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String key) {
        return (T) settings.get(key);
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String key, T defaultValue) {
        final Object value = settings.get(key);
        return value != null ? (T) value : defaultValue;
    }

    private void put(String key, Object value) {
        if (value == null) {
            settings.remove(key);
        } else {
            settings.put(key, value);
        }
    }

    /**
     * The edit item of the mode, or null when the mode has no edit.
     */
    public EditCenterListener getEditItem(BeautyMode mode) {
        return editItems.get(mode);
    }

    public void setEditItem(BeautyMode mode, EditCenterListener item) {
        if (item == null) {
            editItems.remove(mode);
        } else {
            editItems.put(mode, item);
            // A premium item put on the photo is kept by its SKU (or its own guid) for the premium hint.
            final String premiumGuid = premiumGuidOf(mode, item);
            if (premiumGuid != null) {
                put("premiumSkuGuid", premiumGuid);
            }
        }
    }

    /** The guid of the item when its palette or pattern comes from the premium store, else null. */
    private static String premiumGuidOf(BeautyMode mode, EditCenterListener item) {
        final String palette = item.getPaletteGuid();
        final String pattern = item.getPatternGuid();
        final boolean premium = !TextUtils.isEmpty(palette)
                && PanelDataCenter.getPaletteIdsBySource(mode, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM, 0).contains(palette)
                || !TextUtils.isEmpty(pattern)
                && PanelDataCenter.getPatternIdsBySource(mode, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM).contains(pattern);
        if (!premium) {
            return null;
        }
        return !SkuManager2.isSkuBound(item.getSkuMetadata()) ? item.getSkuMetadata().getGuid() : !TextUtils.isEmpty(palette) ? palette : pattern;
    }

    public int getFaceIndex() {
        return faceIndex;
    }

    public void setFaceIndex(int faceIndex) {
        this.faceIndex = faceIndex;
    }

    /**
     * The edit item of the color picker (the live camera's makeup of the panel), or null.
     */
    public DataEditItem getItem() {
        return get("item");
    }

    public void setItem(DataEditItem item) {
        put("item", item);
    }

    /**
     * The effect settings of this edit: the edit item of each mode that has one.
     */
    public Map<BeautyMode, EditCenterListener> getEffectSetting() {
        return new EnumMap<>(editItems);
    }

    /**
     * The modes that have an edit, in the order of BeautyMode (face contour when its contour or
     * highlight slot holds one).
     */
    public List<BeautyMode> getModes() {
        final Set<BeautyMode> modes = EnumSet.noneOf(BeautyMode.class);
        modes.addAll(editItems.keySet());
        if (getContour() != null || getHighlight() != null) {
            modes.add(BeautyMode.FACE_CONTOUR);
        }
        return new ArrayList<>(modes);
    }

    public boolean hasMode(BeautyMode mode) {
        return editItems.containsKey(mode);
    }

    /**
     * The modes whose edit is applied.
     */
    public List<BeautyMode> getActiveModes() {
        return getModes();
    }

    /**
     * A copy holding the applied edits.
     */
    public DataEditCenter getActiveData() {
        return new DataEditCenter(this);
    }

    public DataEditCenter getData() {
        return getActiveData();
    }

    public EditCenterListener getListener(BeautyMode mode) {
        return getEditItem(mode);
    }

    /**
     * The edit is kept in the saved look when the user asked for it.
     */
    public boolean shouldSaveToLook() {
        return isSaveToLook();
    }

    /**
     * Modes that the quick launch can open straight into (the ones with their own edit panel), while quick launch is on.
     */
    public static boolean supportsQuickLaunch(BeautyMode mode) {
        return mode != null && mode != BeautyMode.UNDEFINED && QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
    }

    /**
     * Modes whose edit this class can hold.
     */
    public static boolean isSupported(BeautyMode mode) {
        return mode != null && mode != BeautyMode.UNDEFINED;
    }

    /**
     * Whether the edit item puts a SKU on the photo: it has SKU metadata other than the "no SKU"
     * one.
     */
    public static boolean hasSku(EditCenterListener item) {
        return item != null && item.getSkuMetadata() != null && !SkuManager2.isNoSku(item.getSkuMetadata());
    }

    public boolean hasEffects() {
        return !editItems.isEmpty();
    }
    public EditState getEditState() {
        return get("editState");
    }

    /**
     * The setting of the feature room open now, as the panels hand it to PanelDataCenter with a
     * palette: the edit state.
     */
    public EditState getSessionInfo() {
        return getEditState();
    }

    /**
     * The edit as it stands now: a copy holding the applied edits.
     */
    public DataEditCenter getCurrentState() {
        return getActiveData();
    }

    public String getLookGuid() {
        return get("lookGuid");
    }

    public void setLookGuid(String lookGuid) {
        put("lookGuid", lookGuid);
    }

    /**
     * Marks the edit as a look the user saved.
     */
    public void setCustomLook(boolean customLook) {
        put("customLook", customLook);
    }

    /**
     * The effects of this edit as a saved look keeps them: each mode with its product, the item
     * id of an item made from a look or else the sku guid.
     */
    public List<YMKPrimitiveData.Effect> getLookSettings() {
        final List<YMKPrimitiveData.Effect> effects = new ArrayList<>();
        for (Map.Entry<BeautyMode, EditCenterListener> e : editItems.entrySet()) {
            final EditCenterListener item = e.getValue();
            effects.add(new YMKPrimitiveData.Effect(e.getKey(), item.getPrimaryId() != null ? item.getPrimaryId() : item.getSkuGuid()));
        }
        return effects;
    }

    /**
     * The SKU set of the edit: the SKU set guid of the first edit item that came from one, or null.
     */
    public String getSkuSet() {
        for (EditCenterListener item : editItems.values()) {
            if (item.getSkuSetGuid() != null) {
                return item.getSkuSetGuid();
            }
        }
        return null;
    }

    public EyeWearState getEyeWearState() {
        return get("eyeWearState");
    }

    public void setEyeWearState(EyeWearState eyeWearState) {
        put("eyeWearState", eyeWearState);
        setEditItem(BeautyMode.EYE_WEAR, eyeWearState);
    }

    public boolean isKeepLook() {
        return get("keepLook", false);
    }

    public void setKeepLook(boolean keepLook) {
        put("keepLook", keepLook);
    }

    public boolean isSaveToLook() {
        return get("saveToLook", false);
    }

    public void setLookPosition(int lookPosition) {
        put("lookPosition", lookPosition);
    }

    /**
     * The intensity, 0 to 100, the look of this center is put on at.
     */
    public void setLookIntensity(float lookIntensity) {
        put("lookIntensity", lookIntensity);
    }

    /**
     * The setting of the look this center was made from, kept by reference through copies; null
     * when the center was not made from a look.
     */
    public DataEditCenter getLookSetting() {
        return get("lookSetting");
    }

    public void setLookSetting(DataEditCenter lookSetting) {
        put("lookSetting", lookSetting);
    }

    public String getPremiumSkuGuid() {
        return get("premiumSkuGuid");
    }



    public void setEditing(boolean editing) {
        put("editing", editing);
    }

    public void setDirty(boolean dirty) {
        put("dirty", dirty);
    }

    /**
     * The save event that whoever saves the photo of this edit sends; null when none was set.
     */
    public YMKSaveEvent getSaveEvent() {
        return get("saveEvent");
    }

    public void setSaveEvent(YMKSaveEvent saveEvent) {
        put("saveEvent", saveEvent);
    }

    /**
     * The pattern of the eyebrow edit; its id is empty while the photo has no eyebrow edit.
     */
    public PatternInfo getPatternInfo() {
        final EditCenterListener eyebrow = getEditItem(BeautyMode.EYE_BROW);
        return new PatternInfo(eyebrow != null ? eyebrow.getPatternGuid() : "");
    }

    /**
     * Null until the blemish removal toggle has been saved for this edit.
     */
    public Boolean getBlemishRemoval() {
        return get("blemishRemoval");
    }

    public void setBlemishRemoval(boolean on) {
        put("blemishRemoval", on);
    }

    /**
     * Null until the red-eye removal toggle has been saved for this edit.
     */
    public Boolean getRedEyeRemoval() {
        return get("redEyeRemoval");
    }

    public void setRedEyeRemoval(boolean on) {
        put("redEyeRemoval", on);
    }

    public HairDyeEditData getHairDyeSetting() {
        return get("hairDyeSetting");
    }

    public void setHairDyeSetting(HairDyeEditData hairDyeSetting) {
        put("hairDyeSetting", hairDyeSetting);
        setEditItem(BeautyMode.HAIR_DYE, hairDyeSetting);
    }

    /**
     * The hair dye edit: the item of HAIR_DYE.
     */
    public HairDyeEditData getHairDyeData() {
        final EditCenterListener item = getEditItem(BeautyMode.HAIR_DYE);
        return item instanceof HairDyeEditData ? (HairDyeEditData) item : null;
    }

    public void setHairDyeData(HairDyeEditData hairDyeData) {
        setHairDyeSetting(hairDyeData);
    }

    /**
     * The double eyelid edit: the item of DOUBLE_EYELID.
     */
    public EditData getEditData() {
        final EditCenterListener item = getEditItem(BeautyMode.DOUBLE_EYELID);
        return item instanceof EditData ? (EditData) item : null;
    }

    public void setEditData(EditData editData) {
        setEditItem(BeautyMode.DOUBLE_EYELID, editData);
    }
























    public HairDyeEditData getHairDyeSource() {
        return getHairDyeData();
    }

    /** The contour the photo editor or the live camera put on: its colour slot, once it holds a palette; else null. */
    public EditCenterData getContour() {
        return applied(getContourColor());
    }

    /** The highlight the photo editor or the live camera put on: its colour slot, once it holds a palette; else null. */
    public EditCenterData getHighlight() {
        return applied(getHighlightColor());
    }

    private static ColorSlot applied(ColorSlot slot) {
        return slot != null && !TextUtils.isEmpty(slot.getPaletteGuid()) ? slot : null;
    }

    public ColorSlot getContourColor() {
        return get("contourColor");
    }

    public void setContourColor(ColorSlot contourColor) {
        put("contourColor", contourColor);
    }

    public ColorSlot getHighlightColor() {
        return get("highlightColor");
    }

    public void setHighlightColor(ColorSlot highlightColor) {
        put("highlightColor", highlightColor);
    }

    public FaceArtLayers getFaceArt() {
        return get("faceArtLayers");
    }

    public HairBandEditor getHairBand() {
        return get("hairBand");
    }

    /**
     * The face paint patterns the user picked; null until the face paint panel stores one.
     */
    public PatternState getFacePaintState() {
        return get("facePaintState");
    }

    public void setFacePaintState(PatternState facePaintState) {
        put("facePaintState", facePaintState);
    }

    public HatEditor getHat() {
        return get("hat");
    }

    public WigSetting getWig() {
        return get("wigSetting");
    }

    /** The eyebrow edit: the EYE_BROW item, whether set here or as the brow room's edit state. */
    public EditState getEyebrow() {
        final EditCenterListener eyebrow = getEditItem(BeautyMode.EYE_BROW);
        return eyebrow instanceof EditState ? (EditState) eyebrow : null;
    }

    public EyeContactEditor getEyeContact() {
        return get("eyeContact");
    }

    /**
     * The ids of the SKUs the edit items use, one per sku feature that has an edit with a SKU.
     */
    public List<Long> getSkuIds() {
        final List<Long> ids = new ArrayList<>();
        for (BeautyMode mode : BeautyMode.getSkuFeatures()) {
            final EditCenterListener item = getEditItem(mode);
            if (hasSku(item)) {
                ids.add(item.getSkuMetadata().getId());
            }
        }
        return ids;
    }


    public String getLookId() {
        return get("lookId");
    }

    public void setLookId(String lookId) {
        put("lookId", lookId);
    }

    /**
     * Whether the user has changed the state since it was built; a freshly applied look is not.
     */
    public void setEdited(boolean edited) {
        put("edited", edited);
    }

    /**
     * Whether the user has changed the makeup by hand rather than only applying a look.
     */
    public boolean isCustomized() {
        return get("edited", false);
    }

    /**
     * Whether the edit is a try of a shared look (try-look mode): such a look is posted without
     * uploading its look file. Off unless set.
     */
    public boolean isTryLookMode() {
        return get("tryLookMode", false);
    }

    public void setTryLookMode(boolean tryLookMode) {
        put("tryLookMode", tryLookMode);
    }

    public boolean isLiveSession() {
        return get("liveSession", false);
    }

    public boolean isLivePreview() {
        return get("livePreview", false);
    }

    public void setFoundationIntensity(float foundationIntensity) {
        put("foundationIntensity", foundationIntensity);
    }

    public void setLookName(String lookName) {
        put("lookName", lookName);
    }

    public void setWhitening(int whitening) {
        put("whitening", whitening);
    }

    public void setSmoothing(int smoothing) {
        put("smoothing", smoothing);
    }

    public void setLookEnabled(boolean lookEnabled) {
        put("lookEnabled", lookEnabled);
    }

    /**
     * Whether a look is put on in this edit, as set by setLookEnabled.
     */
    public boolean isLookEnabled() {
        return get("lookEnabled", false);
    }

    public void setShade(int shade) {
        put("shade", shade);
    }

    public void setFaceReshape(float faceReshape) {
        put("faceReshape", faceReshape);
    }

    public void setEyeEnlarge(float eyeEnlarge) {
        put("eyeEnlarge", eyeEnlarge);
    }

    /**
     * A slider level stored under the key, or -1 when it was never set.
     */
    private float getLevel(String key) {
        return ((Number) get(key, -1f)).floatValue();
    }

    /**
     * The face reshaper slider level; -1000 when it was never set.
     */
    public int getFaceReshaperLevel() {
        return ((Number) get("faceReshape", -1000)).intValue();
    }

    public void setFaceReshaperLevel(int level) {
        put("faceReshape", level);
    }

    /**
     * What the face reshaper has to apply: the slider level stored in this edit.
     */
    public FaceReshapeInfo getFaceReshapeInfo() {
        return new FaceReshapeInfo(getFaceReshaperLevel());
    }

    /**
     * The face reshaper settings of an edit.
     */
    public static class FaceReshapeInfo {
        private final int level;

        FaceReshapeInfo(int level) {
            this.level = level;
        }

        /**
         * Valid once a level was set; levels at or below -1000 mean never set.
         */
        public boolean isValid() {
            return level > -1000;
        }
    }

    /**
     * The eye enlarger slider level; -1000 when it was never set.
     */
    public int getEyeEnlargerLevel() {
        return ((Number) get("eyeEnlarge", -1000)).intValue();
    }

    public void setEyeEnlargerLevel(int level) {
        put("eyeEnlarge", level);
    }

    public void setEyeBagRemovalLevel(float level) {
        put("eyeBagRemoval", level);
    }

    public float getEyeBagRemovalLevel() {
        return getLevel("eyeBagRemoval");
    }

    public void setEyeSparkleLevel(int level) {
        put("eyeSparkle", level);
    }

    public float getEyeSparkleLevel() {
        return getLevel("eyeSparkle");
    }

    public void setNoseContourLevel(int level) {
        put("noseContour", level);
    }

    public float getNoseContourLevel() {
        return getLevel("noseContour");
    }

    public void setShineRemovalLevel(float level) {
        put("shineRemoval", level);
    }

    public float getShineRemovalLevel() {
        return getLevel("shineRemoval");
    }

    public void setSkinSmoothLevel(float level) {
        put("smoothing", level);
    }

    public float getSkinSmoothLevel() {
        return getLevel("smoothing");
    }

    public void setTeethWhitenLevel(int level) {
        put("teethWhiten", level);
    }

    public float getTeethWhitenLevel() {
        return getLevel("teethWhiten");
    }

    public void setSkinToner(FoundationSettings skinToner) {
        put("skinToner", skinToner);
        setEditItem(BeautyMode.SKIN_TONER, skinToner);
    }

    /**
     * The foundation edit: the same setting as the skin toner.
     */
    public FoundationSettings getFoundationSettings() {
        return get("skinToner");
    }

    public void setFoundationSettings(FoundationSettings foundationSettings) {
        setSkinToner(foundationSettings);
    }

    public void setHairDye(HairDyeEditData hairDye) {
        put("hairDye", hairDye);
        setEditItem(BeautyMode.HAIR_DYE, hairDye);
    }

    public void setEyeLines(EditCenterListener eyeLines) {
        put("eyeLines", eyeLines);
        setEditItem(BeautyMode.EYE_LINES, eyeLines);
    }

    public void setEyeLashes(EditCenterListener eyeLashes) {
        put("eyeLashes", eyeLashes);
        setEditItem(BeautyMode.EYE_LASHES, eyeLashes);
    }

    public void setBlush(EditCenterListener blush) {
        put("blush", blush);
        setEditItem(BeautyMode.BLUSH, blush);
    }

    public void setHairBand(HairBandEditor hairBand) {
        put("hairBand", hairBand);
        setEditItem(BeautyMode.HAIR_BAND, hairBand);
    }

    public NecklaceEditor getNecklace() {
        return get("necklace");
    }

    public void setNecklace(NecklaceEditor necklace) {
        put("necklace", necklace);
        setEditItem(BeautyMode.NECKLACE, necklace);
    }


    public boolean isEditAvailable() {
        return get("editAvailable", false);
    }

    public void setEditState(EditState editState) {
        put("editState", editState);
        // The edit state is the edit of the feature room open now: it is kept as that mode's item.
        final BeautyMode mode = StatusManager.getInstance().getBeautyMode();
        if (isSupported(mode)) {
            setEditItem(mode, editState);
        }
    }

    /**
     * The edit of a sku becomes the edit state: its sku, pattern, palette, colors and intensity.
     */
    public void setEditState(EditCenterListener edit) {
        setEditState(edit instanceof EditState || edit == null ? (EditState) edit
                : new EditState(edit.getSkuMetadata(), edit.getPatternGuid(), edit.getPaletteGuid(),
                        edit.getColors(), edit.getIntensity(), 0));
    }

    public <T extends EditCenterState> T getState() {
        return get("state");
    }

    public void setState(EditCenterState state) {
        put("state", state);
        // Like the edit state, the state is the edit of the feature room open now.
        final BeautyMode mode = StatusManager.getInstance().getBeautyMode();
        if (isSupported(mode)) {
            setEditItem(mode, state);
        }
    }

    public WigSetting getWigSetting() {
        return get("wigSetting");
    }

    public void setWigSetting(WigSetting wigSetting) {
        put("wigSetting", wigSetting);
        setEditItem(BeautyMode.WIG, wigSetting);
    }

    public void setSaveToLook(boolean saveToLook) {
        put("saveToLook", saveToLook);
    }

    public void setShouldSaveToLook(boolean shouldSaveToLook) {
        put("saveToLook", shouldSaveToLook);
    }


    public void setEyeShadow(EyeShadowData eyeShadow) {
        put("eyeShadow", eyeShadow);
        setEditItem(BeautyMode.EYE_SHADOW, eyeShadow);
    }

    public void setLipstick(LipstickData lipstick) {
        put("lipstick", lipstick);
        setEditItem(BeautyMode.LIP_STICK, lipstick);
    }

    /**
     * The lipstick edit of the photo: the item of LIP_STICK when it is one.
     */
    public LipstickInfo getLipstickInfo() {
        final EditCenterListener item = getEditItem(BeautyMode.LIP_STICK);
        return item instanceof LipstickInfo ? (LipstickInfo) item : null;
    }

    public void setLipstickInfo(LipstickInfo lipstickInfo) {
        setEditItem(BeautyMode.LIP_STICK, lipstickInfo);
    }

    public void setEyeBrow(EyeBrowEditor eyeBrow) {
        put("eyeBrow", eyeBrow);
        setEditItem(BeautyMode.EYE_BROW, eyeBrow);
    }

    public void setEyeContact(EyeContactEditor eyeContact) {
        put("eyeContact", eyeContact);
        setEditItem(BeautyMode.EYE_CONTACT, eyeContact);
    }

    public EyeWearEditor getEyeWear() {
        return get("eyeWear");
    }

    public void setEyeWear(EyeWearEditor eyeWear) {
        put("eyeWear", eyeWear);
        setEditItem(BeautyMode.EYE_WEAR, eyeWear);
    }

    public EarringsEditor getEarrings() {
        return get("earrings");
    }

    public void setEarrings(EarringsEditor earrings) {
        put("earrings", earrings);
        setEditItem(BeautyMode.EARRINGS, earrings);
    }

    public void setHat(HatEditor hat) {
        put("hat", hat);
        setEditItem(BeautyMode.HAT, hat);
    }

    public void setHighlight(FaceContourEditor highlight) {
        put("highlightColor", highlight);
    }

    public void setContour(FaceContourEditor contour) {
        put("contourColor", contour);
    }

    public void setFaceArtLayers(FaceArtLayers faceArtLayers) {
        put("faceArtLayers", faceArtLayers);
        setEditItem(BeautyMode.FACE_ART, faceArtLayers);
    }

    /*
     * The edit of each makeup mode, as the setters above keep it (null without one).
     */

    public EditCenterListener getBlush() {
        return getEditItem(BeautyMode.BLUSH);
    }

    public EditCenterListener getSkinToner() {
        return getEditItem(BeautyMode.SKIN_TONER);
    }

    public EditCenterListener getEyeShadow() {
        return getEditItem(BeautyMode.EYE_SHADOW);
    }

    public EditCenterListener getEyeLiner() {
        return getEditItem(BeautyMode.EYE_LINES);
    }

    public EditCenterListener getEyeLash() {
        return getEditItem(BeautyMode.EYE_LASHES);
    }

    public EditCenterListener getLipstick() {
        return getEditItem(BeautyMode.LIP_STICK);
    }

    public EditCenterListener getHairDye() {
        return getEditItem(BeautyMode.HAIR_DYE);
    }

    public EditCenterListener getDoubleEyelid() {
        return getEditItem(BeautyMode.DOUBLE_EYELID);
    }

    public static class ColorEdit extends EditCenterListener {

    }

    /**
     * The style of a lipstick color: its style type and the levels of its upper lip, lower lip
     * and highlight.
     */
    public static class ColorStyle extends Item {
        private final int styleType;
        private final int upperLevel;
        private final int lowerLevel;
        private final int highlightLevel;

        public ColorStyle(int styleType, int upperLevel, int lowerLevel, int highlightLevel) {
            this.styleType = styleType;
            this.upperLevel = upperLevel;
            this.lowerLevel = lowerLevel;
            this.highlightLevel = highlightLevel;
        }
    }

    /**
     * The edit of the color picker in the live camera: the pattern and palette of the makeup, its
     * colors and intensity, with the brightness level of its colors and its color style.
     */
    public static class DataEditItem extends EditCenterListener {
        private int levelOfBrightness;
        private ColorStyle colorStyle;

        public DataEditItem(SkuMetadata skuMetadata, String patternGuid, String paletteGuid,
                            List<YMKPrimitiveData.ColorValue> colors, float intensity) {
            super(skuMetadata, patternGuid, paletteGuid, null, colors, intensity);
        }

        public void setLevelOfBrightness(int levelOfBrightness) {
            this.levelOfBrightness = levelOfBrightness;
        }

        public void setColorStyle(ColorStyle colorStyle) {
            this.colorStyle = colorStyle;
        }

        /**
         * The color info of the item: the one stored for its pattern and palette, with the item's
         * color style and intensity put in when set.
         */
        public YmkDatabase.LipstickColors.LipstickColorInfo getColorInfo() {
            final YmkDatabase.LipstickColors.LipstickColorInfo stored =
                    PanelDataCenter.getColorInfo(getPatternGuid(), getPaletteGuid());
            final ColorStyle style = colorStyle;
            return new YmkDatabase.LipstickColors.LipstickColorInfo(
                    stored.getId(),
                    stored.getColors(),
                    stored.getColorIndexes(),
                    slot(stored.getGloss(), -1000),
                    slot(stored.getShine(), -1000),
                    slot(stored.getShimmerIntensity(), -1000),
                    slot(stored.getShimmerGranularity(), -1000),
                    slot(stored.getShimmerDensity(), -1000),
                    slot(stored.getSparkleLevel(), -1000),
                    slot(style != null ? style.styleType : stored.getStyleType(), -1),
                    slot(style != null ? style.upperLevel : stored.getUpperLevel(), -1000),
                    slot(style != null ? style.lowerLevel : stored.getLowerLevel(), -1000),
                    slot(style != null ? style.highlightLevel : stored.getHighlightLevel(), -1000),
                    String.valueOf((int) getIntensity()));
        }

        private static String slot(int value, int unset) {
            return value == unset ? "" : String.valueOf(value);
        }
    }

    /**
     * The edit of a palette kept as entries (eye shadow): its sku and one entry per color slot
     * of the palette it uses, in the order of the color picker.
     */
    public static class DataEditState extends EditCenterState {
        private SkuMetadata sku = SkuManager2.NO_SKU_METADATA;
        private List<EditEntry> editEntries = new ArrayList<>();

        public DataEditState() {
        }

        public DataEditState(SkuMetadata sku, List<EditEntry> editEntries) {
            this.sku = sku;
            this.editEntries = editEntries != null ? editEntries : new ArrayList<EditEntry>();
        }

        @Override
        public SkuMetadata getSku() {
            return sku;
        }

        @Override
        public SkuMetadata getSkuMetadata() {
            return sku;
        }

        public List<EditEntry> getEditEntries() {
            return editEntries;
        }

        public void setEditEntries(List<EditEntry> editEntries) {
            this.editEntries = editEntries != null ? editEntries : new ArrayList<EditEntry>();
        }

        /**
         * The colors in use: the color of each entry at its index in the palette's colors; without
         * entries the colors set last, or none.
         */
        @Override
        public List<YMKPrimitiveData.ColorValue> getColors() {
            if (editEntries.isEmpty()) {
                return super.getColors() != null ? super.getColors() : new ArrayList<YMKPrimitiveData.ColorValue>();
            }
            final List<YMKPrimitiveData.ColorValue> colors = new ArrayList<>();
            for (EditEntry entry : editEntries) {
                colors.add(entry.getColors().get(entry.getColorIndex()));
            }
            return colors;
        }

        /**
         * The colors of a whole palette: each color is one entry, at its own index.
         */
        @Override
        public void setColors(List<YMKPrimitiveData.ColorValue> colors) {
            super.setColors(colors);
            final List<EditEntry> entries = new ArrayList<>();
            for (int i = 0; colors != null && i < colors.size(); i++) {
                entries.add(new EditEntry(getPatternGuid(), getPaletteGuid(), i, i, colors));
            }
            editEntries = entries;
        }

        /**
         * One color slot of the edit: the pattern and palette, the slot's index in the palette's
         * colors, its position in the color picker and the palette's colors.
         */
        public static class EditEntry {
            private final String patternGuid;
            private final String paletteGuid;
            private final int colorIndex;
            private final int position;
            private final List<YMKPrimitiveData.ColorValue> colors;

            public EditEntry(String patternGuid, String paletteGuid, int colorIndex, int position,
                             List<YMKPrimitiveData.ColorValue> colors) {
                this.patternGuid = patternGuid;
                this.paletteGuid = paletteGuid;
                this.colorIndex = colorIndex;
                this.position = position;
                this.colors = colors;
            }

            public String getPatternGuid() {
                return patternGuid;
            }

            public String getPaletteGuid() {
                return paletteGuid;
            }

            public int getColorIndex() {
                return colorIndex;
            }

            public int getPosition() {
                return position;
            }

            public List<YMKPrimitiveData.ColorValue> getColors() {
                return colors;
            }

            /**
             * Whether the other entry is the same slot of the same pattern and palette with the
             * same color.
             */
            public boolean isSame(EditEntry other) {
                if (other == null || colorIndex != other.colorIndex || position != other.position
                        || !TextUtils.equals(patternGuid, other.patternGuid)
                        || !TextUtils.equals(paletteGuid, other.paletteGuid)) {
                    return false;
                }
                final YMKPrimitiveData.ColorValue color = colors.get(colorIndex);
                final YMKPrimitiveData.ColorValue otherColor = other.colors.get(other.colorIndex);
                return Objects.equals(color, otherColor)
                        && color.getIntensity() == otherColor.getIntensity();
            }
        }
    }

    /**
     * The edit of an accessory: its pattern and the mask chosen for it. It is worn while its
     * pattern is set.
     */
    public abstract static class DataEditorState extends EditCenterListener {
        public abstract String getPatternId();

        @Override
        public String getPatternGuid() {
            return getPatternId();
        }

        public abstract void setPatternId(String patternId);

        public abstract YMKPrimitiveData.Mask getMask();

        public boolean isEnabled() {
            return !TextUtils.isEmpty(getPatternId());
        }
    }

    public static class EarringsState extends Item {

    }

    public static class EditCenterData extends EditCenterListener {
        private int selectedIndex;

        public EditCenterData() {
        }

        public EditCenterData(SkuMetadata skuMetadata, String patternGuid, String paletteGuid,
                              List<YMKPrimitiveData.ColorValue> initialColors,
                              List<YMKPrimitiveData.ColorValue> colors, float intensity) {
            super(skuMetadata, patternGuid, paletteGuid, initialColors, colors, intensity);
        }

        /** The index of the edit's colour among its colours. */
        public int getSelectedIndex() {
            return selectedIndex;
        }
    }

    public static class EditCenterListener extends Item {
        private String paletteGuid;
        private String patternGuid;
        private String skuSetGuid;
        private List<YMKPrimitiveData.ColorValue> initialColors;
        private List<YMKPrimitiveData.ColorValue> colorValues;
        private SkuMetadata skuMetadata;
        private float intensityValue;
        private float value;
        private SkuMetadata sku;
        private String primaryId;
        private String secondaryId;
        private String texture;
        private String lipstickStyle;

        public EditCenterListener() {
        }

        /**
         * The color info of the color picker's shimmer values: the gloss, the shimmer's intensity,
         * granularity and density, and the red, green and blue of the shimmer color.
         */
        public static YmkDatabase.LipstickColors.LipstickColorInfo createColorInfo(int gloss, int shimmerIntensity,
                                                                                   int shimmerGranularity,
                                                                                   int shimmerDensity, int shimmerR,
                                                                                   int shimmerG, int shimmerB) {
            return new YmkDatabase.LipstickColors.LipstickColorInfo("",
                    String.valueOf(Color.rgb(shimmerR, shimmerG, shimmerB)), "",
                    String.valueOf(gloss), "",
                    String.valueOf(shimmerIntensity),
                    String.valueOf(shimmerGranularity),
                    String.valueOf(shimmerDensity),
                    "", "", "", "", "", "");
        }

        /**
         * The live makeup of a mode: its sku, item and sub item ids, texture, lipstick style (null
         * for other modes), colors and color value.
         */
        public EditCenterListener(SkuMetadata sku, String primaryId, String secondaryId, String texture,
                                  String lipstickStyle, List<YMKPrimitiveData.ColorValue> colorValues, float value) {
            this.sku = sku;
            this.skuMetadata = sku;
            this.primaryId = primaryId;
            this.secondaryId = secondaryId;
            this.texture = texture;
            this.lipstickStyle = lipstickStyle;
            this.colorValues = colorValues;
            this.value = value;
        }

        /**
         * The edit of a sku: its pattern and palette, the colors it started with (null for the
         * palette's own), the colors and the intensity.
         */
        public EditCenterListener(SkuMetadata skuMetadata, String patternGuid, String paletteGuid,
                                  List<YMKPrimitiveData.ColorValue> initialColors,
                                  List<YMKPrimitiveData.ColorValue> colors, float intensity) {
            this.skuMetadata = skuMetadata;
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            this.initialColors = initialColors;
            this.colorValues = colors;
            this.intensityValue = intensity;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public void setPaletteGuid(String paletteGuid) {
            this.paletteGuid = paletteGuid;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public void setPatternGuid(String patternGuid) {
            this.patternGuid = patternGuid;
        }

        public void setSkuSetGuid(String skuSetGuid) {
            this.skuSetGuid = skuSetGuid;
        }

        public String getSkuSetGuid() {
            return skuSetGuid;
        }

        public List<YMKPrimitiveData.ColorValue> getColors() {
            return colorValues;
        }

        public void setColors(List<YMKPrimitiveData.ColorValue> colors) {
            this.colorValues = colors;
        }

        public float getIntensity() {
            return intensityValue;
        }

        public void setIntensity(float intensity) {
            this.intensityValue = intensity;
        }

        /**
         * The guid of the edit's SKU; empty without one.
         */
        public String getSkuGuid() {
            return getSkuMetadata() != null ? getSkuMetadata().getSkuGuid() : "";
        }

        /**
         * The guid of the SKU item (the palette) the edit uses.
         */
        public String getSkuItemGuid() {
            return getPaletteGuid();
        }

        /**
         * The first of the edit's colors, or null when it has none.
         */
        public YMKPrimitiveData.ColorValue getPrimaryColor() {
            final List<YMKPrimitiveData.ColorValue> colors = getColors();
            return colors != null && !colors.isEmpty() ? colors.get(0) : null;
        }

        public List<YMKPrimitiveData.ColorValue> getInitialColors() {
            return initialColors;
        }

        /** The product the edit shows: its palette (the SKU item's colours). */
        public String getProductKey() {
            return getPaletteGuid();
        }

        /** The panel item the edit shows: its pattern. */
        public String getItemKey() {
            return getPatternGuid();
        }

        /** The edit's colours, as the kind of edit keeps them (getColors). */
        public List<YMKPrimitiveData.ColorValue> getColorValues() {
            return getColors();
        }

        public SkuMetadata getSkuMetadata() {
            return skuMetadata;
        }

        public float getIntensityValue() {
            return getIntensity();
        }

        public float getValue() {
            return value;
        }

        public SkuMetadata getSku() {
            return sku;
        }

        public String getPrimaryId() {
            return primaryId;
        }

        public String getSecondaryId() {
            return secondaryId;
        }

        public String getTexture() {
            return texture;
        }

        /**
         * The lipstick style of the edit; null for other modes.
         */
        public String getStyleGuid() {
            return lipstickStyle;
        }

        /**
         * Whether the other edit puts the same makeup on: the same sku, item ids, pattern and
         * palette.
         */
        public boolean isSameAs(EditCenterListener other) {
            return other != null
                    && Objects.equals(getSkuGuid(), other.getSkuGuid())
                    && Objects.equals(getPrimaryId(), other.getPrimaryId())
                    && Objects.equals(getSecondaryId(), other.getSecondaryId())
                    && Objects.equals(getPatternGuid(), other.getPatternGuid())
                    && Objects.equals(getPaletteGuid(), other.getPaletteGuid());
        }
    }

    public static class EditCenterState extends EditCenterListener {
        private String patternGuid;
        private String paletteGuid;
        private int mode;
        private int positionX;
        private int positionY;
        private int rotationStart;
        private int rotationEnd;
        private int sizeA;
        private int sizeB;
        private int rotate;
        private List<YMKPrimitiveData.ColorValue> colors;
        private float intensity;
        private int shape;
        private boolean edited;
        private Object makeupItem;
        private boolean threeD;
        private int defaultShape;

        public EditCenterState() {
        }

        /**
         * The state of a pattern and palette with its colors and intensity.
         */
        public EditCenterState(String patternGuid, String paletteGuid, List<YMKPrimitiveData.ColorValue> colors,
                               float intensity) {
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            this.colors = colors;
            this.intensity = intensity;
        }

        public void setSizeA(int sizeA) {
            this.sizeA = sizeA;
        }

        public void setSizeB(int sizeB) {
            this.sizeB = sizeB;
        }

        public void setRotate(int rotate) {
            this.rotate = rotate;
        }

        public void setEdited(boolean edited) {
            this.edited = edited;
        }

        public void setMakeupItem(Object makeupItem) {
            this.makeupItem = makeupItem;
        }

        public void setThreeD(boolean threeD) {
            this.threeD = threeD;
        }

        public void setDefaultShape(int defaultShape) {
            this.defaultShape = defaultShape;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public void setPatternGuid(String patternGuid) {
            this.patternGuid = patternGuid;
        }

        public void setPaletteGuid(String paletteGuid) {
            this.paletteGuid = paletteGuid;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public void setPositionX(int positionX) {
            this.positionX = positionX;
        }

        public void setPositionY(int positionY) {
            this.positionY = positionY;
        }

        public void setRotationStart(int rotationStart) {
            this.rotationStart = rotationStart;
        }

        public void setRotationEnd(int rotationEnd) {
            this.rotationEnd = rotationEnd;
        }

        public int getPositionX() {
            return positionX;
        }

        public int getPositionY() {
            return positionY;
        }

        public int getMode() {
            return mode;
        }

        public int getSizeA() {
            return sizeA;
        }

        public int getSizeB() {
            return sizeB;
        }

        public int getRotate() {
            return rotate;
        }

        public int getRotationStart() {
            return rotationStart;
        }

        public int getRotationEnd() {
            return rotationEnd;
        }

        public List<YMKPrimitiveData.ColorValue> getColors() {
            return colors;
        }

        public void setColors(List<YMKPrimitiveData.ColorValue> colors) {
            this.colors = colors;
        }

        public void setIntensity(float intensity) {
            this.intensity = intensity;
        }

        public void setShape(int shape) {
            this.shape = shape;
        }

        public float getIntensity() {
            return intensity;
        }

        public boolean isEdited() {
            return edited;
        }

        public Object getMakeupItem() {
            return makeupItem;
        }

        public boolean isThreeD() {
            return threeD;
        }

        public int getDefaultShape() {
            return defaultShape;
        }
    }

    /**
     * The double eyelid edit: the pattern ("" for none), its intensity and its color, whose alpha
     * follows the intensity.
     */
    public static class EditData extends EditCenterListener {
        private String patternId;
        private final YMKPrimitiveData.ColorValue colorValue;

        public EditData(String patternId, float intensity, YMKPrimitiveData.ColorValue colorValue) {
            this.patternId = patternId;
            this.colorValue = colorValue;
            setIntensity(intensity);
        }

        public String getPatternId() {
            return patternId;
        }

        public void setPatternId(String patternId) {
            this.patternId = patternId;
        }

        public YMKPrimitiveData.ColorValue getColorValue() {
            return colorValue;
        }

        /** The edit's colours: its one colour. */
        @Override
        public List<YMKPrimitiveData.ColorValue> getColors() {
            return Collections.singletonList(colorValue);
        }
    }

    public static class EditItem extends Item {

    }

    public static class EditState extends EditCenterListener {
        private SkuMetadata skuMetadata;
        private YMKPrimitiveData.ColorValue color;
        private float intensity;
        private int arch;
        private int thickness;
        private int v3dShape;
        private int eyeLeftOffset;
        private int eyeTopOffset;
        private String patternGuid;
        private String paletteGuid;
        private int horizontalOffset;
        private int verticalOffset;
        private int archIndex;
        private List<YMKPrimitiveData.ColorValue> colors;
        private boolean symmetric;
        private boolean mirrored;
        private float colorIntensity;
        private int shape;
        private float baseValue;
        private float intensityValue;
        private boolean simpleMode;
        private float shapeIntensity;
        private float archIntensity;
        private float thicknessIntensity;
        private int definition;
        private int hiddenIntensity;

        public EditState() {
        }

        /**
         * A copy of the other state; the color list is copied, the colors themselves are shared.
         */
        public EditState(EditState other) {
            skuMetadata = other.skuMetadata;
            color = other.color;
            intensity = other.intensity;
            arch = other.arch;
            thickness = other.thickness;
            v3dShape = other.v3dShape;
            eyeLeftOffset = other.eyeLeftOffset;
            eyeTopOffset = other.eyeTopOffset;
            patternGuid = other.patternGuid;
            paletteGuid = other.paletteGuid;
            horizontalOffset = other.horizontalOffset;
            verticalOffset = other.verticalOffset;
            archIndex = other.archIndex;
            colors = other.colors != null ? new ArrayList<>(other.colors) : null;
            symmetric = other.symmetric;
            mirrored = other.mirrored;
            colorIntensity = other.colorIntensity;
            shape = other.shape;
            baseValue = other.baseValue;
            intensityValue = other.intensityValue;
            simpleMode = other.simpleMode;
            shapeIntensity = other.shapeIntensity;
            archIntensity = other.archIntensity;
            thicknessIntensity = other.thicknessIntensity;
            definition = other.definition;
            hiddenIntensity = other.hiddenIntensity;
        }

        /**
         * An empty state of the sku.
         */
        public EditState(SkuMetadata skuMetadata) {
            this.skuMetadata = skuMetadata;
        }

        /**
         * A 2D state: pattern, palette, colors, intensity and shape.
         */
        public EditState(SkuMetadata skuMetadata, String patternGuid, String paletteGuid,
                         List<YMKPrimitiveData.ColorValue> colors, float intensity, int shape) {
            this.skuMetadata = skuMetadata;
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            this.colors = colors;
            this.intensity = intensity;
            this.shape = shape;
        }

        /**
         * A 3D state: besides the 2D values, arch, thickness, the horizontal and vertical offsets,
         * the 3D shape, the arch index, the eye offsets and the symmetry and mirror switches.
         */
        public EditState(SkuMetadata skuMetadata, String patternGuid, String paletteGuid,
                         List<YMKPrimitiveData.ColorValue> colors, float intensity,
                         int arch, int thickness, int horizontalOffset, int verticalOffset,
                         int v3dShape, int archIndex, int eyeLeftOffset, int eyeTopOffset,
                         boolean symmetric, boolean mirrored) {
            this(skuMetadata, patternGuid, paletteGuid, colors, intensity, v3dShape);
            this.arch = arch;
            this.thickness = thickness;
            this.horizontalOffset = horizontalOffset;
            this.verticalOffset = verticalOffset;
            this.v3dShape = v3dShape;
            this.archIndex = archIndex;
            this.eyeLeftOffset = eyeLeftOffset;
            this.eyeTopOffset = eyeTopOffset;
            this.symmetric = symmetric;
            this.mirrored = mirrored;
        }

        public SkuMetadata getSkuMetadata() {
            return skuMetadata;
        }

        public YMKPrimitiveData.ColorValue getColor() {
            return color;
        }

        public void setColor(YMKPrimitiveData.ColorValue color) {
            this.color = color;
        }

        public float getIntensity() {
            return intensity;
        }

        public void setIntensity(float intensity) {
            this.intensity = intensity;
        }

        public void setPatternGuid(String patternGuid) {
            this.patternGuid = patternGuid;
        }

        public void setPaletteGuid(String paletteGuid) {
            this.paletteGuid = paletteGuid;
        }

        public int getArch() {
            return arch;
        }

        public int getThickness() {
            return thickness;
        }

        public int get3dShape() {
            return v3dShape;
        }

        public int getEyeLeftOffset() {
            return eyeLeftOffset;
        }

        public int getEyeTopOffset() {
            return eyeTopOffset;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public int getHorizontalOffset() {
            return horizontalOffset;
        }

        public int getVerticalOffset() {
            return verticalOffset;
        }

        public int getArchIndex() {
            return archIndex;
        }

        public List<YMKPrimitiveData.ColorValue> getColors() {
            return colors;
        }

        public boolean isSymmetric() {
            return symmetric;
        }

        public boolean isMirrored() {
            return mirrored;
        }

        public void setColors(List<YMKPrimitiveData.ColorValue> colors) {
            this.colors = colors;
        }

        /** The colours; an edit that keeps one colour (setColor, as blush does) has that one. */
        @Override
        public List<YMKPrimitiveData.ColorValue> getColorValues() {
            return colors != null || color == null ? colors : Collections.singletonList(color);
        }

        public void setColorIntensity(float colorIntensity) {
            this.colorIntensity = colorIntensity;
        }

        public void setArch(int arch) {
            this.arch = arch;
        }

        public void setThickness(int thickness) {
            this.thickness = thickness;
        }

        public void set3dShape(int v3dShape) {
            this.v3dShape = v3dShape;
        }

        public void setEyeLeftOffset(int eyeLeftOffset) {
            this.eyeLeftOffset = eyeLeftOffset;
        }

        public void setEyeTopOffset(int eyeTopOffset) {
            this.eyeTopOffset = eyeTopOffset;
        }

        public float getColorIntensity() {
            return colorIntensity;
        }

        public int getShape() {
            return shape;
        }

        public float getBaseValue() {
            return shape;
        }

        public float getIntensityValue() {
            return intensity;
        }

        public boolean isSimpleMode() {
            return simpleMode;
        }

        /**
         * Whether the brow shape is adjusted: any of arch, thickness and the offsets moved from
         * its neutral 0.
         */
        public boolean hasShapeAdjustment() {
            return arch != 0 || thickness != 0 || horizontalOffset != 0 || verticalOffset != 0;
        }

        /**
         * The brow definition adjustment; 0 (no change) unless set.
         */
        public int getDefinition() {
            return definition;
        }

        /**
         * How strongly the original brows are hidden; 0 (not hidden) unless set.
         */
        public int getHiddenIntensity() {
            return hiddenIntensity;
        }

        public float getShapeIntensity() {
            return shapeIntensity;
        }

        public float getArchIntensity() {
            return archIntensity;
        }

        public float getThicknessIntensity() {
            return thicknessIntensity;
        }
    }

    public static class EyeWearState extends DataEditorState {
        private final SkuMetadata skuMetadata;
        private String patternId;
        private final NativeColor color;
        private final boolean colorPickerVisible;

        /**
         * The eyewear of the sku: its pattern, color and whether its color picker is shown.
         */
        public EyeWearState(SkuMetadata skuMetadata, String patternId, NativeColor color, boolean colorPickerVisible) {
            this.skuMetadata = skuMetadata;
            this.patternId = patternId;
            this.color = color;
            this.colorPickerVisible = colorPickerVisible;
        }

        @Override
        public SkuMetadata getSkuMetadata() {
            return skuMetadata;
        }

        public String getPatternId() {
            return patternId;
        }

        public void setPatternId(String patternId) {
            this.patternId = patternId;
        }

        public boolean isColorPickerVisible() {
            return colorPickerVisible;
        }

        /**
         * The mask chosen for the eyewear's pattern; null while none is chosen.
         */
        public YMKPrimitiveData.Mask getMask() {
            return Stylist.getInstance().getMask(patternId);
        }
    }

    public static class FeatureData extends Item {

    }

    public static class FoundationSettings extends EditCenterListener {
        private final SkuMetadata skuMetadata;
        private String paletteGuid;
        private String texture;
        private List<YMKPrimitiveData.ColorValue> colors;
        private YMKPrimitiveData.FoundationIntensityMode intensityMode;
        private float intensity;

        public FoundationSettings(SkuMetadata skuMetadata) {
            this.skuMetadata = skuMetadata;
        }

        /**
         * The foundation of the sku: its palette, texture, colors and how its intensity is read.
         */
        public FoundationSettings(SkuMetadata skuMetadata, String paletteGuid, String texture,
                                  List<YMKPrimitiveData.ColorValue> colors,
                                  YMKPrimitiveData.FoundationIntensityMode intensityMode) {
            this.skuMetadata = skuMetadata;
            this.paletteGuid = paletteGuid;
            this.texture = texture;
            this.colors = colors;
            this.intensityMode = intensityMode;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public void setPaletteGuid(String paletteGuid) {
            this.paletteGuid = paletteGuid;
        }

        @Override
        public SkuMetadata getSkuMetadata() {
            return skuMetadata;
        }

        public List<YMKPrimitiveData.ColorValue> getColors() {
            return colors;
        }

        public void setColors(List<YMKPrimitiveData.ColorValue> colors) {
            this.colors = colors;
        }

        /** The foundation of a single color. */
        public void setColor(YMKPrimitiveData.ColorValue color) {
            final List<YMKPrimitiveData.ColorValue> list = new ArrayList<>();
            list.add(color);
            this.colors = list;
        }

        public float getIntensity() {
            return intensity;
        }

        public void setIntensity(float intensity) {
            this.intensity = intensity;
        }

        public YMKPrimitiveData.FoundationIntensityMode getIntensityMode() {
            return intensityMode;
        }

        public void setIntensityMode(YMKPrimitiveData.FoundationIntensityMode intensityMode) {
            this.intensityMode = intensityMode;
        }
    }

    public static class HairBandEditor extends AccessoryEditor {
        public HairBandEditor(SkuMetadata skuMetadata, String patternId, com.cyberlink.youcammakeup.jniproxy.ColorBlenderParams color, boolean colorPickerVisible) {
            super(skuMetadata, patternId, color, colorPickerVisible);
        }
    }

    public static class HairDyeEditData extends EditCenterListener {
        private List<YMKPrimitiveData.ColorValue> colors;
        private SkuMetadata skuMetadata;
        private String itemGuid;
        private float ombreRange;
        private float ombreLineOffset;
        private List<String> paletteGuids;
        private List<Integer> colorIntensities;
        private List<Integer> shineIntensities;
        private int shine;
        private Object effectOptions;
        private String patternGuid;
        private List<String> ids;
        private boolean applyMakeup;
        private boolean reversed;

        /**
         * The hair dye of the listener's sku, pattern, colors and intensity, with the given shine.
         */
        public HairDyeEditData(EditCenterListener listener, int shine) {
            this.skuMetadata = listener.getSkuMetadata();
            this.patternGuid = listener.getPatternGuid();
            this.itemGuid = listener.getPaletteGuid();
            this.colors = listener.getColorValues();
            setIntensity(listener.getIntensity());
            this.shine = shine;
        }

        /**
         * The hair dye of the listener's sku, pattern and colors, with the options of the live
         * camera's hair dye effect.
         */
        public HairDyeEditData(EditCenterListener listener, HairDyeEffect effect) {
            this.skuMetadata = listener.getSkuMetadata();
            this.patternGuid = listener.getPatternGuid();
            this.itemGuid = listener.getPaletteGuid();
            this.colors = listener.getColorValues();
            this.effectOptions = effect;
        }

        public List<YMKPrimitiveData.ColorValue> getColors() {
            return colors;
        }

        public SkuMetadata getSkuMetadata() {
            return skuMetadata;
        }

        public String getItemGuid() {
            return itemGuid;
        }

        /**
         * The palette of the dye: its item guid.
         */
        @Override
        public String getPaletteGuid() {
            return itemGuid;
        }

        public void setOmbreRange(float ombreRange) {
            this.ombreRange = ombreRange;
        }

        public void setOmbreLineOffset(float ombreLineOffset) {
            this.ombreLineOffset = ombreLineOffset;
        }

        public void setPaletteGuids(List<String> paletteGuids) {
            this.paletteGuids = paletteGuids;
        }

        public void setColorIntensities(List<Integer> colorIntensities) {
            this.colorIntensities = colorIntensities;
        }

        public void setShineIntensities(List<Integer> shineIntensities) {
            this.shineIntensities = shineIntensities;
        }

        public void setColors(List<YMKPrimitiveData.ColorValue> colors) {
            this.colors = colors;
        }

        public void setShine(int shine) {
            this.shine = shine;
        }

        public int getShine() {
            return shine;
        }

        public List<String> getPaletteGuids() {
            return paletteGuids;
        }

        public List<Integer> getColorIntensities() {
            return colorIntensities;
        }

        public List<Integer> getShineIntensities() {
            return shineIntensities;
        }

        public float getOmbreLineOffset() {
            return ombreLineOffset;
        }

        public float getOmbreRange() {
            return ombreRange;
        }

        public Object getEffectOptions() {
            return effectOptions;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public void setPatternGuid(String patternGuid) {
            this.patternGuid = patternGuid;
        }

        /**
         * Whether this hair dye was applied together with the perfect style's makeup.
         */
        public boolean isApplyMakeup() {
            return applyMakeup;
        }

        public void setApplyMakeup(boolean applyMakeup) {
            this.applyMakeup = applyMakeup;
        }

        /**
         * Whether the colors are laid on from the last to the first.
         */
        public boolean isReversed() {
            return reversed;
        }

        public List<String> getIds() {
            return ids;
        }
    }

    public static class HatState extends EditCenterListener {
        private Object mask;

        public Object getMask() {
            return mask;
        }
    }

    public static class LipstickInfo extends EditCenterListener {
        private final SkuMetadata skuMetadata;
        private String patternGuid;
        private final String paletteGuid;
        private String lipstickStyle;
        private List<YMKPrimitiveData.ColorValue> colors;
        private int intensity;
        private int opacity;
        private TextureInfo textureInfo;

        /**
         * The lipstick of the sku: pattern, palette, style data (null for none), colors,
         * intensity, opacity and texture.
         */
        public LipstickInfo(SkuMetadata skuMetadata, String patternGuid, String paletteGuid, String lipstickStyle,
                            List<YMKPrimitiveData.ColorValue> colors, int intensity, int opacity, TextureInfo textureInfo) {
            this.skuMetadata = skuMetadata;
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            this.lipstickStyle = lipstickStyle;
            this.colors = colors;
            this.intensity = intensity;
            this.opacity = opacity;
            this.textureInfo = textureInfo;
        }

        /**
         * The stored color of a lipstick: its palette id, gloss and shine levels and opacity.
         */
        public LipstickInfo(String paletteGuid, int gloss, int shine, int opacity) {
            this(null, null, paletteGuid, null, null, 0, opacity, new TextureInfo(gloss, shine, 0, 0));
        }

        public SkuMetadata getSkuMetadata() {
            return skuMetadata;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public void setPatternGuid(String patternGuid) {
            this.patternGuid = patternGuid;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        /**
         * The color info stored for this lipstick's pattern and palette.
         */
        public YmkDatabase.LipstickColors.LipstickColorInfo getColorInfo() {
            return PanelDataCenter.getColorInfo(patternGuid, paletteGuid);
        }

        public void setLipstickStyle(String lipstickStyle) {
            this.lipstickStyle = lipstickStyle;
        }

        @Override
        public String getStyleGuid() {
            return lipstickStyle;
        }

        public List<YMKPrimitiveData.ColorValue> getColors() {
            return colors;
        }

        public void setColors(List<YMKPrimitiveData.ColorValue> colors) {
            this.colors = colors;
        }

        public void setIntensity(int intensity) {
            this.intensity = intensity;
        }

        @Override
        public float getIntensity() {
            return intensity;
        }

        public void setOpacity(int opacity) {
            this.opacity = opacity;
        }

        public void setTextureInfo(TextureInfo textureInfo) {
            this.textureInfo = textureInfo;
        }
    }

    public static class ModeSetting extends Item {

    }

    public static class NecklaceEditor extends AccessoryEditor {
        public NecklaceEditor(SkuMetadata skuMetadata, String patternId, com.cyberlink.youcammakeup.jniproxy.ColorBlenderParams color, boolean colorPickerVisible) {
            super(skuMetadata, patternId, color, colorPickerVisible);
        }

    }

    /**
     * The id of a pattern the edit is drawn with.
     */
    public static class PatternInfo extends Item {
        private final String patternId;

        public PatternInfo(String patternId) {
            this.patternId = patternId;
        }

        public String getPatternId() {
            return patternId;
        }
    }

    public static class PatternState extends Item {
        private List<String> patternIds = Collections.emptyList();

        /**
         * The ids of the applied patterns, in the order they were applied.
         */
        public List<String> getPatternIds() {
            return patternIds;
        }

        public void setPatternIds(List<String> patternIds) {
            this.patternIds = patternIds == null ? Collections.<String>emptyList() : new ArrayList<>(patternIds);
        }
    }

    public static class TextureInfo extends Item {
        private final int gloss;
        private final int shine;
        private final int shimmer;
        private final int sparkle;

        /**
         * The levels of the lipstick's gloss, shine, shimmer and sparkle.
         */
        public TextureInfo(int gloss, int shine, int shimmer, int sparkle) {
            this.gloss = gloss;
            this.shine = shine;
            this.shimmer = shimmer;
            this.sparkle = sparkle;
        }
    }

    public static class WigSetting extends EditCenterListener {
        private String patternGuid;
        private String paletteGuid;
        private float intensity;
        private boolean wsSide;
        private boolean customized;
        private String guid;
        private ay model;
        private boolean enabled = true;
        private String sessionPath;

        /**
         * The wig of the sku: pattern, palette, colors, intensity, guid, the engine's wig model and
         * the side and customized switches.
         */
        public WigSetting(SkuMetadata skuMetadata, String patternGuid, String paletteGuid,
                          List<YMKPrimitiveData.ColorValue> colors, float intensity, String guid, ay model,
                          boolean wsSide, boolean customized) {
            super(skuMetadata, patternGuid, paletteGuid, null, colors, intensity);
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            this.intensity = intensity;
            this.guid = guid;
            this.model = model;
            this.wsSide = wsSide;
            this.customized = customized;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * An enabled wig with a pattern puts a wig on the photo.
         */
        public boolean hasEffect() {
            return enabled && patternGuid != null && !patternGuid.isEmpty();
        }

        /**
         * The folder of the wig's edit session files.
         */
        public void setSessionPath(String sessionPath) {
            this.sessionPath = sessionPath;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public float getIntensity() {
            return intensity;
        }

        public boolean isWsSide() {
            return wsSide;
        }

        public boolean isCustomized() {
            return customized;
        }

        public void setGuid(String guid) {
            this.guid = guid;
        }
    }

    /**
     * An accessory of the live camera: its sku, pattern, color (null for the pattern's own) and
     * whether its color picker is shown.
     */
    public abstract static class AccessoryEditor extends DataEditorState {
        private final SkuMetadata skuMetadata;
        private String patternId;
        private final com.cyberlink.youcammakeup.jniproxy.ColorBlenderParams color;
        private final boolean colorPickerVisible;
        private YMKPrimitiveData.Mask mask;
        private AccessorySetting.Layer info;

        AccessoryEditor(SkuMetadata skuMetadata, String patternId, com.cyberlink.youcammakeup.jniproxy.ColorBlenderParams color, boolean colorPickerVisible) {
            this.skuMetadata = skuMetadata;
            this.patternId = patternId;
            this.color = color;
            this.colorPickerVisible = colorPickerVisible;
        }

        @Override
        public SkuMetadata getSkuMetadata() {
            return skuMetadata;
        }

        @Override
        public String getPatternId() {
            return patternId;
        }

        @Override
        public void setPatternId(String patternId) {
            this.patternId = patternId;
        }

        public boolean isColorPickerVisible() {
            return colorPickerVisible;
        }

        /**
         * The mask chosen for the accessory's pattern; null while none is chosen.
         */
        @Override
        public YMKPrimitiveData.Mask getMask() {
            return mask;
        }

        public void setMask(YMKPrimitiveData.Mask mask) {
            this.mask = mask;
        }

        /**
         * Where the engine placed the accessory on the face.
         */
        public void setInfo(AccessorySetting.Layer info) {
            this.info = info;
        }
    }

    /**
     * Earrings: the sku and pattern, then for the left and the right ear the color, whether its
     * color picker is shown and whether the earring is worn.
     */
    public static class EarringsEditor extends DataEditorState {
        private final SkuMetadata skuMetadata;
        private String patternId;
        private final com.cyberlink.youcammakeup.jniproxy.ColorBlenderParams leftColor;
        private final com.cyberlink.youcammakeup.jniproxy.ColorBlenderParams rightColor;
        private final boolean leftColorPickerVisible;
        private final boolean rightColorPickerVisible;
        private final boolean leftVisible;
        private final boolean rightVisible;
        private YMKPrimitiveData.Mask mask;
        private AccessorySetting.Layer leftInfo;
        private AccessorySetting.Layer rightInfo;

        public EarringsEditor(SkuMetadata skuMetadata, String patternId, com.cyberlink.youcammakeup.jniproxy.ColorBlenderParams leftColor, com.cyberlink.youcammakeup.jniproxy.ColorBlenderParams rightColor,
                              boolean leftColorPickerVisible, boolean rightColorPickerVisible,
                              boolean leftVisible, boolean rightVisible) {
            this.skuMetadata = skuMetadata;
            this.patternId = patternId;
            this.leftColor = leftColor;
            this.rightColor = rightColor;
            this.leftColorPickerVisible = leftColorPickerVisible;
            this.rightColorPickerVisible = rightColorPickerVisible;
            this.leftVisible = leftVisible;
            this.rightVisible = rightVisible;
        }

        @Override
        public SkuMetadata getSkuMetadata() {
            return skuMetadata;
        }

        @Override
        public String getPatternId() {
            return patternId;
        }

        @Override
        public void setPatternId(String patternId) {
            this.patternId = patternId;
        }

        public boolean isColorPickerVisibleLeft() {
            return leftColorPickerVisible;
        }

        public boolean isColorPickerVisibleRight() {
            return rightColorPickerVisible;
        }

        public boolean isColorPickerEnabledLeft() {
            return leftVisible;
        }

        public boolean isColorPickerEnabledRight() {
            return rightVisible;
        }

        /**
         * Where the engine placed the left and the right earring on the face.
         */
        public void setLeftInfo(AccessorySetting.Layer leftInfo) {
            this.leftInfo = leftInfo;
        }

        public void setRightInfo(AccessorySetting.Layer rightInfo) {
            this.rightInfo = rightInfo;
        }

        /**
         * The mask chosen for the earrings' pattern; null while none is chosen.
         */
        @Override
        public YMKPrimitiveData.Mask getMask() {
            return mask;
        }

        public void setMask(YMKPrimitiveData.Mask mask) {
            this.mask = mask;
        }
    }

    public static class EyeBrowEditor extends EditState {
        private final SkuMetadata skuMetadata;
        private final String patternGuid;
        private final String paletteGuid;
        private final String texture;
        private final List<YMKPrimitiveData.ColorValue> colors;
        private final Object browSettings;

        /**
         * The eyebrow of the sku: pattern, palette, texture, colors and the shape settings.
         */
        public EyeBrowEditor(SkuMetadata skuMetadata, String patternGuid, String paletteGuid, String texture,
                             List<YMKPrimitiveData.ColorValue> colors, Object browSettings) {
            super(skuMetadata, patternGuid, paletteGuid, colors, 0, 0);
            this.skuMetadata = skuMetadata;
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            this.texture = texture;
            this.colors = colors;
            this.browSettings = browSettings;
        }
    }

    public static class EyeContactEditor extends EditCenterListener {
        private SkuMetadata skuMetadata;
        private String patternGuid;
        private String paletteGuid;
        private List<YMKPrimitiveData.ColorValue> colors;
        private float intensity;
        private float size;
        private float baseValue;
        private float intensityValue;

        private List<YMKPrimitiveData.ColorValue> colorValues;
        private Object contactSettings;

        public EyeContactEditor() {
        }

        /**
         * The contact lens of the live camera: pattern, palette, the palette's colors, the applied
         * color values and the lens settings.
         */
        public EyeContactEditor(SkuMetadata skuMetadata, String patternGuid, String paletteGuid,
                                List<YMKPrimitiveData.ColorValue> colors,
                                List<YMKPrimitiveData.ColorValue> colorValues, Object contactSettings) {
            this.skuMetadata = skuMetadata;
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            this.colors = colors;
            this.colorValues = colorValues;
            this.contactSettings = contactSettings;
        }

        /**
         * The contact lens of the sku: pattern, palette, colors, intensity and size.
         */
        public EyeContactEditor(SkuMetadata skuMetadata, String patternGuid, String paletteGuid,
                                List<YMKPrimitiveData.ColorValue> colors, float intensity, float size) {
            this.skuMetadata = skuMetadata;
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            this.colors = colors;
            this.intensity = intensity;
            this.size = size;
        }

        public SkuMetadata getSkuMetadata() {
            return skuMetadata;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public void setPaletteGuid(String paletteGuid) {
            this.paletteGuid = paletteGuid;
        }

        public List<YMKPrimitiveData.ColorValue> getColors() {
            return colors;
        }

        public void setColors(List<YMKPrimitiveData.ColorValue> colors) {
            this.colors = colors;
        }

        public float getIntensity() {
            return intensity;
        }

        public void setIntensity(float intensity) {
            this.intensity = intensity;
        }

        public float getSize() {
            return size;
        }

        public void setSize(float size) {
            this.size = size;
        }

        public float getBaseValue() {
            return size;
        }

        public float getIntensityValue() {
            return intensity;
        }
    }

    public static class EyeShadowData extends EditCenterListener {
        private final SkuMetadata skuMetadata;
        private final List<EyeShadowColor> colors;

        public EyeShadowData(SkuMetadata skuMetadata, List<EyeShadowColor> colors) {
            super(skuMetadata, null, null, null, null, 0);
            this.skuMetadata = skuMetadata;
            this.colors = colors;
        }

        /**
         * One eye shadow color of a palette, in HSL.
         */
        public static class EyeShadowColor extends Item {
            private final String id;
            private final String name;
            private final float hue;
            private final float saturation;
            private final float lightness;

            public EyeShadowColor(String id, String name, float hue, float saturation, float lightness) {
                this.id = id;
                this.name = name;
                this.hue = hue;
                this.saturation = saturation;
                this.lightness = lightness;
            }
        }
    }

    public static class EyeWearEditor extends AccessoryEditor {
        public EyeWearEditor(SkuMetadata skuMetadata, String patternId, com.cyberlink.youcammakeup.jniproxy.ColorBlenderParams color, boolean colorPickerVisible) {
            super(skuMetadata, patternId, color, colorPickerVisible);
        }
    }

    public static class FaceArtLayers extends EditCenterListener {
        private List<String> ids;

        public List<String> getIds() {
            return ids;
        }

        /** Adds the face art item as the next layer. */
        public void addLayer(String id) {
            if (ids == null) {
                ids = new ArrayList<>();
            }
            ids.add(id);
        }

        @Override
        public Item copy() {
            final FaceArtLayers copy = (FaceArtLayers) super.copy();
            if (ids != null) {
                copy.ids = new ArrayList<>(ids);
            }
            return copy;
        }

    }

    public static class FaceContourEditor extends ColorSlot {
        private final SkuMetadata skuMetadata;
        private final String patternGuid;
        private final String paletteGuid;
        private final List<YMKPrimitiveData.ColorValue> paletteColors;
        private final List<YMKPrimitiveData.ColorValue> colorValues;
        private final ItemSubType mode;
        private final int minColorIndex;
        private final int maxColorIndex;

        /**
         * The contour or highlight of the sku: pattern, palette, the palette's colors, the applied
         * color values, which layers are set and the range of color indexes the layer reads.
         */
        public FaceContourEditor(SkuMetadata skuMetadata, String patternGuid, String paletteGuid,
                                 List<YMKPrimitiveData.ColorValue> paletteColors, List<YMKPrimitiveData.ColorValue> colorValues,
                                 ItemSubType mode, int minColorIndex, int maxColorIndex) {
            super(skuMetadata, patternGuid, paletteGuid, paletteColors, null, null, 0, minColorIndex);
            this.skuMetadata = skuMetadata;
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            this.paletteColors = paletteColors;
            this.colorValues = colorValues;
            this.mode = mode;
            this.minColorIndex = minColorIndex;
            this.maxColorIndex = maxColorIndex;
        }
    }

    public static class HatEditor extends AccessoryEditor {
        public HatEditor(SkuMetadata skuMetadata, String patternId, com.cyberlink.youcammakeup.jniproxy.ColorBlenderParams color, boolean colorPickerVisible) {
            super(skuMetadata, patternId, color, colorPickerVisible);
        }
    }

    /**
     * The lipstick of the live camera: its mode data, the stored colors of its palette and the
     * palette's texture.
     */
    public static class LipstickData extends EditCenterListener {
        private final String paletteColors;
        private final LipstickInfo lipstickInfo;

        public LipstickData(SkuMetadata sku, String primaryId, String secondaryId, String lipstickStyle,
                            List<YMKPrimitiveData.ColorValue> colorValues, float value,
                            String paletteColors, LipstickInfo lipstickInfo) {
            super(sku, primaryId, secondaryId, null, lipstickStyle, colorValues, value);
            this.paletteColors = paletteColors;
            this.lipstickInfo = lipstickInfo;
        }
    }

    /**
     * One layer of the face contour (highlight or contour): the sku, pattern and palette, the
     * palette's colors, the sku item, where the colors come from, the layer's index and the index
     * of its color in the palette (-1 for none).
     */
    public static class ColorSlot extends MakeupSlot {
        private String skuItemGuid;
        private YMKPrimitiveData.SourceType sourceType;
        private int layerIndex;
        private int colorIndex = -1;

        public ColorSlot() {
            setColors(new ArrayList<YMKPrimitiveData.ColorValue>());
        }

        public ColorSlot(SkuMetadata sku, String patternGuid, String paletteGuid,
                         List<YMKPrimitiveData.ColorValue> colors, String skuItemGuid,
                         YMKPrimitiveData.SourceType sourceType, int layerIndex, int colorIndex) {
            super(sku, patternGuid, paletteGuid, null, colors, 0f);
            this.skuItemGuid = skuItemGuid;
            this.sourceType = sourceType;
            this.layerIndex = layerIndex;
            this.colorIndex = colorIndex;
        }

        @Override
        public SkuMetadata getSku() {
            return getSkuMetadata();
        }

        @Override
        public String getSkuItemGuid() {
            return skuItemGuid != null ? skuItemGuid : super.getSkuItemGuid();
        }

        public YMKPrimitiveData.SourceType getSourceType() {
            return sourceType;
        }

        public int getColorIndex() {
            return colorIndex;
        }

        @Override
        public int getSelectedIndex() {
            return colorIndex;
        }
    }

    public static class MakeupSlot extends EditCenterData {
        public MakeupSlot() {
        }

        public MakeupSlot(SkuMetadata skuMetadata, String patternGuid, String paletteGuid,
                          List<YMKPrimitiveData.ColorValue> initialColors,
                          List<YMKPrimitiveData.ColorValue> colors, float intensity) {
            super(skuMetadata, patternGuid, paletteGuid, initialColors, colors, intensity);
        }
    }

    public static class PatternEditData extends Item {

    }
}
