/*
 * Builds snapshot objects of the live camera's current makeup from the BeautyEffectRegistry
 * singleton, for edit panels and the color picker, and keeps a cache of SKU metadata keyed by
 * registry. Most per-mode getters go through buildModeData, which reads one mode's ids, texture
 * and colors. Effect-specific getters add palettes, contour parts or hair dye effects to that
 * data. buildMakeupLook walks every BeautyMode and puts the qualifying results into one
 * DataEditCenter. SKUs must be stored with setSku or setSkuForSubType against the registry
 * instance that is current when the getters later run, because lookups go through that instance's
 * map.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase.LipstickColors.LipstickColorInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.DataEditItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.EditCenterState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.EarringsEditor;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.EditCenterListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.EyeBrowEditor;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.EyeContactEditor;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.EyeShadowData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.EyeShadowData.EyeShadowColor;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.EyeWearEditor;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.FaceArtLayers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.FaceContourEditor;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.FoundationSettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.HairBandEditor;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.HairDyeEditData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.HatEditor;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.LipstickData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.LipstickInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.NecklaceEditor;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.pf.common.checks.ObjectUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.EyeShadowEffect;
import com.pf.makeupcam.camera.EyeShadowEffect.PaletteColor;
import com.pf.makeupcam.camera.FaceContourEffect;
import com.pf.makeupcam.camera.FaceContourEffect.ContourData;
import com.pf.makeupcam.camera.HairDyeEffect;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData.ColorValue;
import com.pf.ymk.model.YMKPrimitiveData.FoundationIntensityMode;
import com.pf.ymk.model.YMKPrimitiveData.LipstickStyle;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.LookData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class LiveMakeupDataFactory {
    /**
     * Empties the SKU map of the current registry instance but leaves its key in the cache, then
     * drops every effect the registry holds. After this, getters see no SKU and no effect until
     * both are set again.
     */
    public static void clearSkuCache() {
        currentSkuMap().clear();
        //Also clear the registry
        BeautyEffectRegistry registry = BeautyEffectRegistry.getInstance();
        registry.clearEffects();
    }

    public static void clearOtherSessions() {
        // The entry under the current session key is read before the cache is cleared and put back
        // afterwards, so every other key's entries are dropped. A session that had no entry stays
        // absent rather than getting an empty map.
        Map<BeautyMode, Map<ItemSubType, SkuMetadata>> currentSession = skuCache.get(BeautyEffectRegistry.getSession());
        skuCache.clear();
        if ( null != currentSession ) {
            skuCache.put( BeautyEffectRegistry.getSession(), currentSession );
        }
        // The registry discards its other sessions too, so the cache and the registry are trimmed
        // together.
        BeautyEffectRegistry.clearOthers();
    }

    /**
     * Returns null when the registry has no eye shadow color list, or when its eye shadow effect
     * is not an EyeShadowEffect. The registry list is only tested for null; the colors returned
     * come from the effect's palette.
     */
    public static EyeShadowData getEyeShadowData() {
        final List<EyeShadowData.EyeShadowColor> colors;

        List<ColorValue> colorValues = BeautyEffectRegistry.getInstance().getColorValues(BeautyMode.EYE_SHADOW);
        if (colorValues == null) {
          return null;
        } else {
          //Copy and Transform
          if (BeautyEffectRegistry.getInstance().getEffect(BeautyMode.EYE_SHADOW) instanceof EyeShadowEffect) {
                  // The transformed palette is copied into a fixed list, so later changes to the
                  // effect's list do not reach it. Null items are skipped.
                  colors = new ArrayList<>(Collections2.transform(Collections2.filter(
                  ((EyeShadowEffect) BeautyEffectRegistry.getInstance().getEffect(BeautyMode.EYE_SHADOW)).getColors(),
                  Predicates.notNull()),
                  EYE_SHADOW_TRANSFORMER));
            } else {
              return null;
          }
        }
        // The sku is whatever is cached for EYE_SHADOW under the NONE sub type, and it may be
        // null.
        return new EyeShadowData(
                getSku(BeautyMode.EYE_SHADOW),
                colors
        );
    }

    /**
     * Adapter for Guava's Collections2.transform, which applies it lazily while the view is read.
     * getEyeShadowData forces the conversion at once by copying the view into an ArrayList.
     */
    private static Function<PaletteColor, EyeShadowData.EyeShadowColor> EYE_SHADOW_TRANSFORMER =
            new Function<PaletteColor, EyeShadowData.EyeShadowColor>() {
                @Override
                public EyeShadowData.EyeShadowColor apply(PaletteColor input) {
                    return convertShadowItem(input);
                }
            };

    /**
     * Takes the id, name, hue, saturation and lightness of one palette entry. The null check fails
     * fast, and the notNull filter in getEyeShadowData keeps null entries from reaching it.
     */
    private static EyeShadowColor convertShadowItem(PaletteColor item) {
        ObjectUtils.checkNotNull(item);
        return new EyeShadowColor( item.getId(), item.getName(),
                item.getHue(),
                item.getSaturation(),
                item.getLightness());
    }

    /**
     * This and the getters below each hand one mode to buildModeData. getEyeShadowLook gives the
     * generic listener form of the eye shadow, unlike getEyeShadowData, which carries the palette.
     */
    public static EditCenterListener getEyeLinesData() {
        return buildModeData(BeautyMode.EYE_LINES);
    }

    public static EditCenterListener getEyeLashesData() {
        return buildModeData(BeautyMode.EYE_LASHES);
    }

    public static EditCenterListener getBlushData() {
        return buildModeData(BeautyMode.BLUSH);
    }

    public static EditCenterListener getHairDyeListener() {
        return buildModeData(BeautyMode.HAIR_DYE);
    }

    public static EditCenterListener getSkinTonerListener() {
        return buildModeData(BeautyMode.SKIN_TONER);
    }

    public static EditCenterListener getEyeShadowLook() {
        return buildModeData(BeautyMode.EYE_SHADOW);
    }

    /**
     * Uses the same color choice as buildModeData and adds the lipstick's color info. Example: a
     * registry list [a, b] makes color a's value. An empty or null list makes it the registry
     * default cast to int. A resulting -1 is replaced by the uncast default in the constructor
     * call.
     */
    public static LipstickData getLipstickData() {
        List<ColorValue> values = new ArrayList<>();
        List<ColorValue> colors = BeautyEffectRegistry.getInstance().getColorValues(BeautyMode.LIP_STICK);
        if (null != colors) {
            values.addAll(colors);
        }

        int color;
        if (CollectionUtils.isEmpty(colors)) {
            // no colors set: fall back to the default value
            color = (int) BeautyEffectRegistry.getDefaultValue(BeautyMode.LIP_STICK);
        } else {
            color = colors.get(0).getValue();
        }

        // Both ids key the database query. The style is looked up from the secondary id alone.
        String primaryId = BeautyEffectRegistry.getInstance().getPrimaryId(BeautyMode.LIP_STICK);
        String secondaryId = BeautyEffectRegistry.getInstance().getSecondaryId(BeautyMode.LIP_STICK);

        // The gloss, shine, opacity, id and colors of the query result are read without a null
        // check.
        LipstickColorInfo lipstickInfo = YmkDatabase.ColorQueries.queryColorInfo(
                AppContext.getDatabase(), primaryId, secondaryId);

        return new LipstickData(
                getSku(BeautyMode.LIP_STICK),
                primaryId,
                secondaryId,
                findLipstickStyle(BeautyMode.LIP_STICK, BeautyEffectRegistry.getInstance().getSecondaryId(BeautyMode.LIP_STICK)),
                values,
                color == -1 ? BeautyEffectRegistry.getDefaultValue(BeautyMode.LIP_STICK) : color,
                lipstickInfo.getColors(),
                new LipstickInfo(lipstickInfo.getId(),
                        lipstickInfo.getGloss(),
                        lipstickInfo.getShine(),
                        lipstickInfo.getOpacity())
        );
    }

    /**
     * The lipstick the live camera has on now, as the color picker's edit item: its pattern and
     * palette, a copy of its colors and its intensity.
     */
    public static DataEditItem getCurrentItem() {
        // The registry colors are copied into a new list, so the item never shares the registry's
        // list. A null registry list gives an empty one.
        final BeautyEffectRegistry registry = BeautyEffectRegistry.getInstance();
        final List<ColorValue> colors = new ArrayList<>();
        if (null != registry.getColorValues(BeautyMode.LIP_STICK)) {
            colors.addAll(registry.getColorValues(BeautyMode.LIP_STICK));
        }
        return new DataEditItem(
                getSku(BeautyMode.LIP_STICK),
                registry.getPrimaryId(BeautyMode.LIP_STICK),
                registry.getSecondaryId(BeautyMode.LIP_STICK),
                colors,
                BeautyEffectRegistry.getIntensity(BeautyMode.LIP_STICK));
    }

    /**
     * A snapshot of the live makeup as an edit center; it holds no color picker item yet.
     */
    public static DataEditCenter getEditCenter() {
        return buildMakeupLook();
    }

    /**
     * The eyebrow the live camera has on now: its pattern, palette, a copy of its colors and its
     * intensity, with the shape stored for the pattern and palette when the shape was edited.
     */
    public static EditCenterState getEyebrowState() {
        final BeautyEffectRegistry registry = BeautyEffectRegistry.getInstance();
        final String patternGuid = registry.getPrimaryId(BeautyMode.EYE_BROW);
        final String paletteGuid = registry.getSecondaryId(BeautyMode.EYE_BROW);
        final List<ColorValue> colors = new ArrayList<>();
        if (null != registry.getColorValues(BeautyMode.EYE_BROW)) {
            colors.addAll(registry.getColorValues(BeautyMode.EYE_BROW));
        }
        final EditCenterState state = new EditCenterState(patternGuid, paletteGuid, colors,
                BeautyEffectRegistry.getIntensity(BeautyMode.EYE_BROW));

        // With no pattern id, no lookup is made. A null pattern turns 3D off and makes the
        // original eyebrow mode's shape the default.
        final YMKPrimitiveData.Pattern pattern = TextUtils.isEmpty(patternGuid) ? null : PanelDataCenter.getPattern(patternGuid);
        state.setMakeupItem(pattern);
        state.setThreeD(pattern != null && pattern.getEyebrow3d().isEnabled());
        state.setDefaultShape(pattern != null && pattern.getEyebrowMode() != null ?
                pattern.getEyebrowMode().getShape() : YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape());

        // The stored shape is read only when both the pattern and the palette id are set.
        if (!TextUtils.isEmpty(patternGuid) && !TextUtils.isEmpty(paletteGuid)) {
            // The shape the color picker stored for this pattern and palette; an unset position
            // means the shape was never edited.
            final LipstickColorInfo info = PanelDataCenter.getColorInfo(patternGuid, paletteGuid);
            if (info.getPositionX() != -1000) {
                state.setEdited(true);
                state.setPositionX(info.getPositionX());
                state.setPositionY(info.getPositionY());
                state.setSizeA(info.getSizeA());
                state.setSizeB(info.getSizeB());
                state.setMode(info.getShape());
                state.setShape(info.getShape());
                state.setRotate(info.getRotation());
                state.setRotationStart(info.getRotationStart());
                state.setRotationEnd(info.getRotationEnd());
            }
        }
        return state;
    }

    /**
     * The eyebrow the live camera's color picker left: its pattern, palette, a copy of its colors
     * and its intensity, with the arch, thickness, 3D shape and eye offsets the picker stored for
     * that pattern and palette.
     */
    public static DataEditCenter.EditState getColorPickerState() {
        final BeautyEffectRegistry registry = BeautyEffectRegistry.getInstance();
        final String patternGuid = registry.getPrimaryId(BeautyMode.EYE_BROW);
        final String paletteGuid = registry.getSecondaryId(BeautyMode.EYE_BROW);
        final List<ColorValue> colors = new ArrayList<>();
        if (null != registry.getColorValues(BeautyMode.EYE_BROW)) {
            colors.addAll(registry.getColorValues(BeautyMode.EYE_BROW));
        }
        // The sku comes from the EYE_BROW entry under the NONE sub type, so it is null if no sku
        // was set for EYE_BROW on the current registry.
        final DataEditCenter.EditState state = new DataEditCenter.EditState(getSku(BeautyMode.EYE_BROW),
                patternGuid, paletteGuid, colors, BeautyEffectRegistry.getIntensity(BeautyMode.EYE_BROW), 0);
        // Without both ids, the arch, thickness, 3D shape and eye offsets stay as the EditState
        // constructor leaves them.
        if (!TextUtils.isEmpty(patternGuid) && !TextUtils.isEmpty(paletteGuid)) {
            final LipstickColorInfo info = PanelDataCenter.getColorInfo(patternGuid, paletteGuid);
            state.setArch(info.getArch());
            state.setThickness(info.getThickness());
            state.set3dShape(info.get3dShape());
            state.setEyeLeftOffset(info.getEyeLeftOffset());
            state.setEyeTopOffset(info.getEyeTopOffset());
        }
        return state;
    }

    /**
     * A snapshot of the live makeup whose state is the live eyebrow.
     */
    public static DataEditCenter createEyebrowEditCenter() {
        // The snapshot is built first and its state replaced afterwards, because buildMakeupLook
        // sets no state of its own.
        final DataEditCenter editCenter = buildMakeupLook();
        editCenter.setState(getEyebrowState());
        return editCenter;
    }

    /**
     * Shared base for most per-mode getters: it reads one mode's sku, primary and secondary ids,
     * texture and colors. The color list is a new ArrayList, empty when the registry has none, so
     * callers can change it without touching the registry's list.
     */
    private static EditCenterListener buildModeData(BeautyMode mode) {
        List<ColorValue> colorList = new ArrayList<>();
        List<ColorValue> colors = BeautyEffectRegistry.getInstance().getColorValues(mode);
        if (null != colors) {
            colorList.addAll(colors);
        }

        int color;
        // The single color is the first registry value. With no values it falls back to the mode's
        // default cast to int. A -1 is swapped for the uncast default when the listener is built.
        if (CollectionUtils.isEmpty(colors)) {
            // no colors set: fall back to the default value
            color = (int) BeautyEffectRegistry.getDefaultValue(mode);
        } else {
            color = colors.get(0).getValue();
        }

        // The style slot is filled only for LIP_STICK; findLipstickStyle gives null for every
        // other mode.
        return new EditCenterListener(
                getSku(mode),
                BeautyEffectRegistry.getInstance().getPrimaryId(mode),
                BeautyEffectRegistry.getInstance().getSecondaryId(mode),
                BeautyEffectRegistry.getInstance().getTexture(mode),
                findLipstickStyle(mode, BeautyEffectRegistry.getInstance().getSecondaryId(mode)),
                colorList,
                color == -1 ? BeautyEffectRegistry.getDefaultValue(mode) : color
        );
    }

    /**
     * Returns null for any mode but LIP_STICK, and also when PanelDataCenter knows no style for
     * the id. Otherwise it returns that style's id.
     */
    private static String findLipstickStyle(BeautyMode mode, String id) {
        if (mode != BeautyMode.LIP_STICK) {
            return null;
        }
        String styleId = null;
        final LipstickStyle lipstickStyle =
                PanelDataCenter.getLipstickStyle(id);
        if ( null != lipstickStyle ) {
            styleId = lipstickStyle.getStyleId();
        }
        return styleId;
    }

    /**
     * Keeps buildModeData's sku, ids, texture and copied colors and adds the registry's brow
     * settings. The single color and the style are not passed on.
     */
    public static EyeBrowEditor getEyeBrowData() {
        EditCenterListener data = buildModeData(BeautyMode.EYE_BROW);
        return new EyeBrowEditor(
                data.getSku(),
                data.getPrimaryId(),
                data.getSecondaryId(),
                data.getTexture(),
                data.getColorValues(),
                BeautyEffectRegistry.getInstance().getBrowSettings()
        );
    }

    public static EyeContactEditor getEyeContactData() {
        EditCenterListener data = buildModeData(BeautyMode.EYE_CONTACT);
        // The ArrayList copy is taken from the mode data, which is empty when the registry has no
        // EYE_CONTACT colour list.
        return new EyeContactEditor(
                data.getSku(),
                data.getPrimaryId(),
                data.getSecondaryId(),
                new ArrayList<>(data.getColorValues()),
                data.getColorValues(),
                BeautyEffectRegistry.getInstance().getContactSettings()
        );
    }

    /**
     * The foundation settings take no primary id and are always built with the NORMAL intensity
     * mode. No intensity is read from the registry here.
     */
    public static FoundationSettings getSkinTonerData() {
        EditCenterListener data = buildModeData(BeautyMode.SKIN_TONER);
        return new FoundationSettings(
                data.getSku(),
                data.getSecondaryId(),
                data.getTexture(),
                data.getColorValues(),
                FoundationIntensityMode.NORMAL
        );
    }

    /**
     * Adds one layer per mode, each the mode's primary id, in the order the iterable yields the
     * modes. Every mode buildMakeupLook passes here had a non-null primary id.
     */
    private static FaceArtLayers buildFaceArtLayers(Iterable<BeautyMode> modes) {
        FaceArtLayers faceArtLayers = new FaceArtLayers();
        for (BeautyMode m : modes) {
            faceArtLayers.addLayer(BeautyEffectRegistry.getInstance().getPrimaryId(m));
        }
        return faceArtLayers;
    }

    /**
     * Each accessory editor here (eyewear, hair band, necklace, earrings, hat) takes only the sku
     * and primary id from the mode data. Its other constructor arguments are fixed values, not
     * read from the registry.
     */
    private static EyeWearEditor getEyeWearData() {
        EditCenterListener data = buildModeData(BeautyMode.EYE_WEAR);
        return new EyeWearEditor(
                data.getSku(),
                data.getPrimaryId(),
                null,
                false
        );
    }

    private static HairBandEditor getHairBandData() {
        EditCenterListener data = buildModeData(BeautyMode.HAIR_BAND);
        return new HairBandEditor(
                data.getSku(),
                data.getPrimaryId(),
                null,
                false
        );
    }

    private static NecklaceEditor getNecklaceData() {
        EditCenterListener data = buildModeData(BeautyMode.NECKLACE);
        return new NecklaceEditor(
                data.getSku(),
                data.getPrimaryId(),
                null,
                false
        );
    }

    private static EarringsEditor getEarringsData() {
        EditCenterListener data = buildModeData(BeautyMode.EARRINGS);
        return new EarringsEditor(
                data.getSku(),
                data.getPrimaryId(),
                null,
                null,
                false,
                false,
                true,
                true
        );
    }

    private static HatEditor getHatData() {
        final EditCenterListener data = buildModeData(BeautyMode.HAT);
        return new HatEditor(
                data.getSku(),
                data.getPrimaryId(),
                null,
                false
        );
    }

    /**
     * These four modes are filled in by buildMakeupLook even without a primary id. FACE_RESHAPER
     * and EYE_ENLARGER need only an intensity, while SKIN_TONER and HAIR_DYE go through
     * buildModeData.
     */
    private static boolean isPlainAdjustmentMode(BeautyMode mode) {
        switch (mode) {
            case FACE_RESHAPER:
            case EYE_ENLARGER:
            case SKIN_TONER:
            case HAIR_DYE:
                return true;

            default:
                return false;
        }
    }

    /**
     * Builds a new DataEditCenter on each call, copying global look values and then each enabled
     * mode's data from the registry.
     */
    public static DataEditCenter buildMakeupLook() {
        final DataEditCenter data = new DataEditCenter();
        // Foundation intensity comes from preferences and is set before the disabled check. A
        // disabled registry therefore still yields a center carrying it.
        if ( PreferenceHelper.isFoundationIntensitySet() ) {
            data.setFoundationIntensity((float) PreferenceHelper.getFoundationIntensity());
        }

        BeautyEffectRegistry registry = BeautyEffectRegistry.getInstance();
        //Firstly, check if global flag is set
        if ( registry.disabled ) {
            // With the registry disabled, no look name, whitening, smoothing, shade or mode data
            // is copied.
            return data;
        }
        if ( !TextUtils.isEmpty( BeautyEffectRegistry.getInstance().getLookName() ) ) {
            data.setLookName(BeautyEffectRegistry.getInstance().getLookName());
        }
        data.setWhitening(BeautyEffectRegistry.getInstance().getWhitening());
        data.setSmoothing(BeautyEffectRegistry.getInstance().getSmoothing());
        // The look counts as enabled for every look type other than NONE.
        data.setLookEnabled( BeautyEffectRegistry.getInstance().getLookType() != LookData.NONE );
        data.setShade( BeautyEffectRegistry.getInstance().getShade() );

        // Face art modes are collected here and turned into one FaceArtLayers after the loop, so
        // both face art layers arrive in a single setter call.
        final Collection<BeautyMode> layers = new HashSet<>();

        final BeautyMode[] values = BeautyMode.values();
        // Each BeautyMode is visited once, and modes the registry reports as disabled are skipped.
        for( BeautyMode m : values) {
            final boolean enabled = registry.isModeEnabled(m);
            if ( enabled ) {
                // enabled modes without an item are skipped, except plain adjustments and face contour
                if ( isPlainAdjustmentMode(m) ||
                        registry.getPrimaryId(m) != null ||
                        m == BeautyMode.FACE_CONTOUR) {
                    // The eye shadow, hair dye and face contour getters can return null when the
                    // effect is missing or of another type. That null is passed to the setter as
                    // is.
                    switch (m) {
                        case FACE_RESHAPER:
                            data.setFaceReshape(registry.getIntensity(m));
                            break;
                        case EYE_ENLARGER:
                            data.setEyeEnlarge(registry.getIntensity(m));
                            break;
                        case SKIN_TONER:
                            data.setSkinToner( getSkinTonerData() );
                            break;
                        case HAIR_DYE:
                            data.setHairDye( getHairDyeData() );
                            break;

                        case EYE_SHADOW:
                            data.setEyeShadow( getEyeShadowData() );
                            break;
                        case EYE_LINES:
                            data.setEyeLines( getEyeLinesData() );
                            break;
                        case EYE_LASHES:
                            data.setEyeLashes( getEyeLashesData() );
                            break;
                        case LIP_STICK:
                            data.setLipstick( getLipstickData() );
                            break;
                        case BLUSH:
                            data.setBlush( getBlushData() );
                            break;

                        case EYE_BROW:
                            data.setEyeBrow( getEyeBrowData() );
                            break;

                        case EYE_CONTACT:
                            data.setEyeContact(getEyeContactData());
                            break;

                        case FACE_ART:
                        case FACE_ART_LAYER_2:
                            layers.add(m);
                            break;

                        case EYE_WEAR:
                            data.setEyeWear(getEyeWearData());
                            break;

                        case HAIR_BAND:
                            data.setHairBand(getHairBandData());
                            break;

                        case NECKLACE:
                            data.setNecklace(getNecklaceData());
                            break;

                        case EARRINGS:
                            data.setEarrings(getEarringsData());
                            break;

                        case HAT:
                            data.setHat(getHatData());
                            break;

                        case FACE_CONTOUR:
                            // Highlight and contour both come from the one FACE_CONTOUR effect;
                            // each is null when its part is missing.
                            data.setHighlight( getFaceContourData( ItemSubType.HIGHLIGHT ) );
                            data.setContour( getFaceContourData( ItemSubType.CONTOUR ) );
                            break;

                        // Enabled modes without a case here add nothing to the center.
                        default:		//Current unsupported mode
                            break;
                    }
                }
            }
        }

        // The layers are set only when at least one face art mode was enabled and had a primary
        // id.
        if (!layers.isEmpty()) {
            data.setFaceArtLayers( buildFaceArtLayers( layers ) );
        }

        return data;
    }

    // sku metadata per registry, then per mode and sub type
    private static final Map<BeautyEffectRegistry, Map<BeautyMode, Map<ItemSubType, SkuMetadata>>> skuCache = new HashMap<>();

    /**
     * Get-or-create: a registry instance seen for the first time gets an empty EnumMap, which is
     * stored so later sets and gets share it.
     */
    private static Map<BeautyMode, Map<ItemSubType, SkuMetadata>> currentSkuMap() {
        Map<BeautyMode, Map<ItemSubType, SkuMetadata>> current = skuCache.get(BeautyEffectRegistry.getInstance());
        if ( null == current ) {
            current = new EnumMap<>( BeautyMode.class );
            skuCache.put( BeautyEffectRegistry.getInstance(), current );
        }
        return current;
    }

    /**
     * setSku and getSku use the NONE sub type, the slot read by buildModeData and the other
     * single-sku getters.
     */
    public static void setSku(BeautyMode mode, SkuMetadata sku) {
        setSkuForSubType(mode, sku, ItemSubType.NONE);
    }

    /**
     * A mode's sub-type map is created on first use. Storing a second sku for the same mode and
     * sub type replaces the first. Putting the map back registers a newly created one, and simply
     * rewrites an existing one.
     */
    public static void setSkuForSubType(BeautyMode mode, SkuMetadata sku, ItemSubType stype) {
        Map<ItemSubType, SkuMetadata> sub = currentSkuMap().get(mode);
        if ( null == sub ) sub = new EnumMap<>( ItemSubType.class );
        sub.put(stype, sku);
        currentSkuMap().put(mode, sub);
    }

    public static SkuMetadata getSku(BeautyMode mode) {
        return getSkuForSubType(mode, ItemSubType.NONE);
    }

    /**
     * Returns null when the mode has no entry or no sku for that sub type. A null sku stored by
     * setSkuForSubType reads back the same way.
     */
    public static SkuMetadata getSkuForSubType(BeautyMode mode, ItemSubType stype) {
        SkuMetadata sku = null;
        Map<ItemSubType, SkuMetadata> sub = currentSkuMap().get(mode);
        if ( null != sub ) {
            sku = sub.get( stype );
        }
        return sku;
    }

    /**
     * Returns null when the face contour effect is missing or not a FaceContourEffect, or when the
     * requested part is absent. HIGHLIGHT reads the highlight, and any other sub type reads the
     * contour.
     */
    public static FaceContourEditor getFaceContourData(ItemSubType subtype) {
        final EditCenterListener data = buildModeData(BeautyMode.FACE_CONTOUR);

        Object faceContourEffectByMode = BeautyEffectRegistry.getInstance().getEffect(BeautyMode.FACE_CONTOUR);
        if (!(faceContourEffectByMode instanceof FaceContourEffect)) {
            return null;
        }

        FaceContourEffect faceContourEffect = (FaceContourEffect) faceContourEffectByMode;
        ContourData contourData;

        if (subtype == ItemSubType.HIGHLIGHT) {
            contourData = faceContourEffect.getHighlight();
        } else {
            contourData = faceContourEffect.getContour();
        }

        if (null == contourData) {
            return null;
        }

        // A missing sku for the sub type becomes SkuManager2.NO_SKU_METADATA rather than null. A
        // min or max of -1 takes a default: 1 for a non-highlight part whose color count is not 1,
        // else 0. Example: a contour with 2 colors and min -1 gets 1, one with 1 color gets 0, and
        // a highlight always gets 0. Any other value is kept.
        final FaceContourEditor contour = new FaceContourEditor(
                getSkuForSubType(BeautyMode.FACE_CONTOUR, subtype) == null ?
                        SkuManager2.NO_SKU_METADATA :
                        getSkuForSubType(BeautyMode.FACE_CONTOUR, subtype),
                contourData.getId(),
                contourData.getName(),
                contourData.getColors(),
                data.getColorValues(),
                faceContourEffect.getMode(),
                contourData.getMinValue() == -1 ?
                        (subtype != ItemSubType.HIGHLIGHT &&
                                contourData.getColors().size() != 1 ? 1 : 0) :
                        contourData.getMinValue(),
                contourData.getMaxValue() == -1 ?
                        (subtype != ItemSubType.HIGHLIGHT &&
                                contourData.getColors().size() != 1 ? 1 : 0) :
                        contourData.getMaxValue());
        return contour;
    }

    /**
     * Returns null when the hair dye effect is missing or not a HairDyeEffect. Otherwise the edit
     * data pairs the generic mode data with that effect.
     */
    public static HairDyeEditData getHairDyeData() {
        final EditCenterListener data = buildModeData(BeautyMode.HAIR_DYE);

        //Pick up the colors currently set to the effect (cast needed)
        final Object eff = BeautyEffectRegistry.getInstance().getEffect(BeautyMode.HAIR_DYE);
        if ( ! (eff instanceof HairDyeEffect ) )
            return null;
        final HairDyeEffect hairDyeEffect = (HairDyeEffect) eff;
        return new HairDyeEditData(data, hairDyeEffect);
    }
}
