/* Stand-in for the maker's live makeup camera library: the live makeup renderer is not rebuilt; this plain stand-in lets the code run (no frames, no effect drawn). */
package com.pf.makeupcam.camera;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * What the live camera has applied, per beauty mode: the effect, its ids, colors and intensity,
 * plus the current look and skin care product. A plain in-memory registry.
 */
public class BeautyEffectRegistry {
    /** The default intensity of a mode that has none set. */
    private static final float DEFAULT_INTENSITY = 50f;

    private static BeautyEffectRegistry instance = new BeautyEffectRegistry();
    private static String controlKey;

    private final Map<BeautyMode, Map<String, Object>> byMode = new EnumMap<>(BeautyMode.class);
    private final Set<BeautyMode> appliedModes = EnumSet.noneOf(BeautyMode.class);
    private final Set<BeautyMode> deepLinkModes = EnumSet.noneOf(BeautyMode.class);
    private final Map<String, Boolean> colorSwitched = new HashMap<>();
    private final Map<String, Boolean> colorSwapped = new HashMap<>();
    private YMKPrimitiveData.LookData currentLook = YMKPrimitiveData.LookData.NONE;
    private String lookGuid;
    private String lookName;
    private boolean lookModified;
    private List<YMKPrimitiveData.Effect> lookEffects = Collections.emptyList();
    private String skinCareBrandId;
    private String skinCareProductId;
    private BeautyMode deepLinkActive;
    private boolean editable = true;

    /** Set when every live effect is switched off; readers then take no effect from here. */
    public boolean disabled;

    public static BeautyEffectRegistry getInstance() {
        return instance;
    }

    public static BeautyEffectRegistry b() {
        return getInstance();
    }

    public static BeautyEffectRegistry getCurrent() {
        return getInstance();
    }

    /** Starts a new, empty registry and session. */
    public static void reset() {
        instance = new BeautyEffectRegistry();
    }

    /** Keeps only the current registry's look; clears every mode. */
    public static void clearOthers() {
        instance.byMode.clear();
        instance.appliedModes.clear();
    }

    /** The registry of the current session (the key callers keep per-session data under). */
    public static BeautyEffectRegistry getSession() {
        return instance;
    }

    public static void setControlKey(String key) {
        controlKey = key;
    }

    private Map<String, Object> of(BeautyMode mode) {
        Map<String, Object> values = byMode.get(mode);
        if (values == null) {
            values = new HashMap<>();
            byMode.put(mode, values);
        }
        return values;
    }

    private Object get(BeautyMode mode, String key) {
        Map<String, Object> values = byMode.get(mode);
        return values == null ? null : values.get(key);
    }

    public static float getIntensity(BeautyMode mode) {
        Object value = instance.get(mode, "intensity");
        return value instanceof Float ? (Float) value : DEFAULT_INTENSITY;
    }

    public static float getDefaultIntensity(BeautyMode mode) {
        return DEFAULT_INTENSITY;
    }

    public static float getDefaultValue(BeautyMode mode) {
        return DEFAULT_INTENSITY;
    }

    public static float getColorIndex(BeautyMode mode) {
        Object value = instance.get(mode, "colorIndex");
        return value instanceof Float ? (Float) value : 0f;
    }

    public void setIntensity(BeautyMode mode, float intensity) {
        of(mode).put("intensity", intensity);
    }

    public String getPrimaryId(BeautyMode mode) {
        return (String) get(mode, "getPrimaryId");
    }

    public String getSecondaryId(BeautyMode mode) {
        return (String) get(mode, "getSecondaryId");
    }

    public String getPatternGuid(BeautyMode mode) {
        return (String) get(mode, "getPatternGuid");
    }

    public String getSkuItemGuid(BeautyMode mode) {
        return (String) get(mode, "getSkuItemGuid");
    }

    public String getPanelItemId(BeautyMode mode) {
        return (String) get(mode, "getPanelItemId");
    }

    public String getPaletteId(BeautyMode mode) {
        return (String) get(mode, "getPaletteId");
    }

    public String getProductItemId(BeautyMode mode) {
        return (String) get(mode, "getProductItemId");
    }

    public String getPatternId(BeautyMode mode) {
        return (String) get(mode, "getPatternId");
    }

    public String getAppliedItemId(BeautyMode mode) {
        return (String) get(mode, "getAppliedItemId");
    }

    public String getSkuGuid(BeautyMode mode) {
        return (String) get(mode, "getSkuGuid");
    }

    public String getAppliedSkuGuid(BeautyMode mode) {
        return (String) get(mode, "getAppliedSkuGuid");
    }

    public String getPaletteGuid(BeautyMode mode) {
        return (String) get(mode, "getPaletteGuid");
    }

    public String getSkuId(BeautyMode mode) {
        return (String) get(mode, "getSkuId");
    }

    public String getTeachingModeDefault(BeautyMode mode) {
        return (String) get(mode, "getTeachingModeDefault");
    }

    public String getTexture(BeautyMode mode) {
        return (String) get(mode, "getTexture");
    }

    public String getGivenName(BeautyMode mode) {
        return (String) get(mode, "getGivenName");
    }

    public String getSkuEnName(BeautyMode mode) {
        return (String) get(mode, "getSkuEnName");
    }

    public void setTemplateGuid(BeautyMode mode, String value) {
        of(mode).put("templateGuid", value);
    }

    public void setEyebrowId(BeautyMode mode, String value) {
        of(mode).put("eyebrowId", value);
    }

    public void setSkuSetGuid(BeautyMode mode, String value) {
        of(mode).put("skuSetGuid", value);
    }

    public void setPatternGuid(BeautyMode mode, String value) {
        of(mode).put("getPatternGuid", value);
    }

    public void setSkuItemGuid(BeautyMode mode, String value) {
        of(mode).put("getSkuItemGuid", value);
    }

    public void setPaletteGuid(BeautyMode mode, String value) {
        of(mode).put("getPaletteGuid", value);
    }

    public void setPatternId(BeautyMode mode, String value) {
        of(mode).put("getPatternId", value);
    }

    public void setPrimaryTemplate(BeautyMode mode, Object value) {
        of(mode).put("primaryTemplate", value);
    }

    public void setSecondaryTemplate(BeautyMode mode, Object value) {
        of(mode).put("secondaryTemplate", value);
    }

    public void setEffectSource(BeautyMode mode, Object value) {
        of(mode).put("effectSource", value);
    }

    public void setPatternEffect(BeautyMode mode, Object value) {
        of(mode).put("patternEffect", value);
    }

    public void setEffect(BeautyMode mode, Object value) {
        of(mode).put("effect", value);
    }

    public void setConfig(BeautyMode mode, Object value) {
        of(mode).put("config", value);
    }

    public void register(BeautyMode mode, Object value) {
        of(mode).put("effect", value);
    }

    /** The effect registered for the mode (its type depends on the mode), or null. */
    public Object getEffect(BeautyMode mode) {
        return get(mode, "effect");
    }

    public Object getData(BeautyMode mode) {
        return get(mode, "effect");
    }

    public Object getConfig(BeautyMode mode) {
        return get(mode, "config");
    }

    @SuppressWarnings("unchecked")
    public List<YMKPrimitiveData.ColorValue> getColors(BeautyMode mode) {
        Object value = get(mode, "colors");
        return value == null ? Collections.<YMKPrimitiveData.ColorValue>emptyList() : (List<YMKPrimitiveData.ColorValue>) value;
    }

    public List<YMKPrimitiveData.ColorValue> getColorValues(BeautyMode mode) {
        return getColors(mode);
    }

    public List<YMKPrimitiveData.ColorValue> getAppliedColors(BeautyMode mode) {
        return getColors(mode);
    }

    public void setColors(BeautyMode mode, List<YMKPrimitiveData.ColorValue> colors) {
        of(mode).put("colors", colors == null ? null : new ArrayList<>(colors));
    }

    public YMKPrimitiveData.ColorValue getColor(BeautyMode mode) {
        Object value = get(mode, "color");
        if (value == null) {
            List<YMKPrimitiveData.ColorValue> colors = getColors(mode);
            return colors.isEmpty() ? null : colors.get(0);
        }
        return (YMKPrimitiveData.ColorValue) value;
    }

    public YMKPrimitiveData.ColorValue getCurrentColor(BeautyMode mode) {
        return getColor(mode);
    }

    public YMKPrimitiveData.ColorValue getAppliedColor(BeautyMode mode) {
        return appliedModes.contains(mode) ? getColor(mode) : null;
    }

    public void setColor(BeautyMode mode, YMKPrimitiveData.ColorValue color) {
        of(mode).put("color", color);
    }

    public void addMode(BeautyMode mode) {
        appliedModes.add(mode);
    }

    public void removeMode(BeautyMode mode) {
        appliedModes.remove(mode);
    }

    /** Forgets everything about the mode. */
    public void resetMode(BeautyMode mode) {
        appliedModes.remove(mode);
        byMode.remove(mode);
    }

    public void clear(BeautyMode mode) {
        resetMode(mode);
    }

    public void clearEffect(BeautyMode mode) {
        Map<String, Object> values = byMode.get(mode);
        if (values != null) {
            values.remove("effect");
            values.remove("config");
        }
        appliedModes.remove(mode);
    }

    public void clearEffects() {
        byMode.clear();
        appliedModes.clear();
    }

    public boolean hasEffect(BeautyMode mode) {
        return appliedModes.contains(mode) || get(mode, "effect") != null;
    }

    public boolean isEnabled(BeautyMode mode) {
        return appliedModes.contains(mode);
    }

    public boolean isModeEnabled(BeautyMode mode) {
        return appliedModes.contains(mode);
    }

    public boolean isApplied(BeautyMode mode) {
        return appliedModes.contains(mode);
    }

    public Set<BeautyMode> getAppliedModes() {
        return EnumSet.copyOf(appliedModes.isEmpty() ? EnumSet.noneOf(BeautyMode.class) : appliedModes);
    }

    /** The applied modes (same as getAppliedModes). */
    public Set<BeautyMode> h() {
        return getAppliedModes();
    }

    /** Whether any mode is applied. */
    public boolean o() {
        return !appliedModes.isEmpty();
    }

    public void markDeepLink(BeautyMode mode) {
        deepLinkModes.add(mode);
    }

    public void setDeepLinkActive(BeautyMode mode) {
        deepLinkActive = mode;
    }

    public YMKPrimitiveData.LookData getCurrentLook() {
        return currentLook;
    }

    public YMKPrimitiveData.LookData getLookType() {
        return currentLook;
    }

    public String getLookGuid() {
        return lookGuid;
    }

    public void applyLook(String guid) {
        lookGuid = guid;
        lookModified = false;
    }

    public String getLookName() {
        return lookName;
    }

    public void setLookName(String name) {
        lookName = name;
    }

    /** The effects of the look last saved from the live camera. */
    public void setLookEffects(List<YMKPrimitiveData.Effect> effects) {
        lookEffects = effects == null ? Collections.<YMKPrimitiveData.Effect>emptyList() : new ArrayList<>(effects);
    }

    public void setLookModified(boolean modified) {
        lookModified = modified;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setSkinCare(String brandId, String productId) {
        skinCareBrandId = brandId;
        skinCareProductId = productId;
    }

    public void setSkinCareProduct(String brandId, String productId) {
        setSkinCare(brandId, productId);
    }

    public String getSkinCareBrandId() {
        return skinCareBrandId;
    }

    public String getSkinCareProductId() {
        return skinCareProductId;
    }

    public boolean isColorSwitched(String guid) {
        return Boolean.TRUE.equals(colorSwitched.get(guid));
    }

    public void setColorSwitched(String guid, boolean switched) {
        colorSwitched.put(guid, switched);
    }

    public boolean isColorSwapped(String guid) {
        return Boolean.TRUE.equals(colorSwapped.get(guid));
    }

    public void setColorSwapped(String guid, boolean swapped) {
        colorSwapped.put(guid, swapped);
    }

    /** Effect options stored for a pattern, or null. */
    public Object getEffectOptions(String guid) {
        return null;
    }

    /** A copy of every mode's registered effect. */
    public Map<BeautyMode, Object> getEffectSettings() {
        Map<BeautyMode, Object> effects = new EnumMap<>(BeautyMode.class);
        for (Map.Entry<BeautyMode, Map<String, Object>> entry : byMode.entrySet()) {
            if (entry.getValue().get("effect") != null) {
                effects.put(entry.getKey(), entry.getValue().get("effect"));
            }
        }
        return effects;
    }

    public Map<BeautyMode, Object> getEffectSetting() {
        return getEffectSettings();
    }

    public Map<BeautyMode, Object> getCurrentSettings() {
        return getEffectSettings();
    }

    public Map<BeautyMode, Object> getLiveSettings() {
        return getEffectSettings();
    }

    public Map<BeautyMode, Object> getEffectState() {
        return getEffectSettings();
    }

    public Map<BeautyMode, Object> getColorSet() {
        return getEffectSettings();
    }

    public Object getBrowSettings() {
        return getEffect(BeautyMode.EYE_BROW);
    }

    public Object getContactSettings() {
        return getEffect(BeautyMode.EYE_CONTACT);
    }

    public Object getActiveEffect() {
        return deepLinkActive == null ? null : getEffect(deepLinkActive);
    }

    public String getStyle() {
        return (String) get(BeautyMode.UNDEFINED, "style");
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public int getShade() {
        return Math.round(getIntensity(BeautyMode.SKIN_TONER));
    }

    public int getWhitening() {
        return Math.round(getIntensity(BeautyMode.SKIN_TONER));
    }

    public int getSmoothing() {
        return Math.round(getIntensity(BeautyMode.SKIN_SMOOTHER));
    }

    /** Short forms: e sets the look name, a(look) the current look, a(flag) the modified flag, a(mode) the deep-linked mode, a(mode, intensity) the intensity. */
    public void e(String name) {
        setLookName(name);
    }

    public void a(YMKPrimitiveData.LookData look) {
        currentLook = look == null ? YMKPrimitiveData.LookData.NONE : look;
        lookGuid = look == null ? null : look.getGuid();
    }

    public void a(boolean modified) {
        setLookModified(modified);
    }

    public void a(BeautyMode mode) {
        setDeepLinkActive(mode);
    }

    public void a(BeautyMode mode, float intensity) {
        setIntensity(mode, intensity);
    }

    /** Marks the current state as the one in use. */
    public void commit() {
        lookModified = false;
    }

    /** Commits the settings of one mode: the mode counts as applied from now on. */
    public void commit(BeautyMode mode) {
        appliedModes.add(mode);
        commit();
    }

    public void apply() {
        commit();
    }
}
