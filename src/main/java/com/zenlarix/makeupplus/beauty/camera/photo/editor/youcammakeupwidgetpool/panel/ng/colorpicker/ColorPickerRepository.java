/*
 * Keeps one app-wide table of palette backups, keyed by palette guid alone or by palette guid and
 * sub palette, each backup holding the pattern guid it was taken under. Lookups come in two kinds:
 * get returns the stored backup whatever its pattern, while find, contains and getColors return it
 * only when its pattern guid equals the one asked for, null matching null. The overloads without a
 * sub palette pass null, which selects the same key as an empty sub palette. Each public overload
 * is either synchronized or delegates to one that is, so the map is guarded by the instance lock.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps, for each palette (and sub palette), the colors it had before the color picker changed
 * them, with the pattern they belong to. Panels save a backup once before editing, read it back to
 * reset or compare, and remove it when the edit is saved or reset.
 */
public final class ColorPickerRepository {

    private static final ColorPickerRepository INSTANCE = new ColorPickerRepository();

    /**
     * The linked map keeps insertion order; saving under an existing key replaces the backup but
     * keeps its place.
     */
    private final Map<String, ColorPaletteData> backups = new LinkedHashMap<>();

    private ColorPickerRepository() {
    }

    public static ColorPickerRepository getInstance() {
        return INSTANCE;
    }

    public synchronized void save(ColorPaletteData data) {
        // The key comes from the data itself, so a later save for the same palette and sub palette
        // replaces the earlier backup, whatever its pattern.
        backups.put(key(data.getPaletteGuid(), data.getSubPalette()), data);
    }

    /**
     * Saves the data as the backup of the palette, under the given pattern.
     */
    public synchronized void save(String paletteGuid, String patternGuid, ColorPaletteData data) {
        // The given data object is changed in place before it is stored, so any other holder of it
        // sees the new palette and pattern guids.
        data.paletteGuid = paletteGuid;
        data.patternGuid = patternGuid;
        save(data);
    }

    public boolean contains(String paletteGuid, String patternGuid) {
        return contains(paletteGuid, patternGuid, null);
    }

    public synchronized boolean contains(String paletteGuid, String patternGuid, String subPalette) {
        // Goes through find, so a backup stored under another pattern counts as absent.
        return find(paletteGuid, patternGuid, subPalette) != null;
    }

    /**
     * The palette's backup, whatever pattern it belongs to; null without one.
     */
    public ColorPaletteData get(String paletteGuid) {
        return get(paletteGuid, null);
    }

    public synchronized ColorPaletteData get(String paletteGuid, String subPalette) {
        return backups.get(key(paletteGuid, subPalette));
    }

    /**
     * The palette's backup only when it belongs to the pattern; null otherwise.
     */
    public ColorPaletteData find(String paletteGuid, String patternGuid) {
        return find(paletteGuid, patternGuid, null);
    }

    public synchronized ColorPaletteData find(String paletteGuid, String patternGuid, String subPalette) {
        final ColorPaletteData data = backups.get(key(paletteGuid, subPalette));
        // The pattern guid is not part of the key, so it is checked here: a backup taken under
        // pattern A is hidden when asked for pattern B.
        return data != null && Objects.equals(data.getPatternGuid(), patternGuid) ? data : null;
    }

    /**
     * The backup colors of the palette and pattern; empty without a backup.
     */
    public List<YMKPrimitiveData.ColorValue> getColors(String paletteGuid, String patternGuid) {
        return getColors(paletteGuid, patternGuid, null);
    }

    public synchronized List<YMKPrimitiveData.ColorValue> getColors(String paletteGuid, String patternGuid, String subPalette) {
        final ColorPaletteData data = find(paletteGuid, patternGuid, subPalette);
        // The stored list is already an unmodifiable copy made when the data was built; callers
        // get it directly.
        return data != null ? data.getColors() : Collections.<YMKPrimitiveData.ColorValue>emptyList();
    }

    /**
     * Moves the palette's backup to the pattern now in use.
     */
    public void setPattern(String paletteGuid, String patternGuid) {
        setPattern(paletteGuid, patternGuid, null);
    }

    public synchronized void setPattern(String paletteGuid, String patternGuid, String subPalette) {
        // The stored object is changed in place, so its key stays the same and holders of the same
        // data see the new pattern.
        final ColorPaletteData data = backups.get(key(paletteGuid, subPalette));
        if (data != null) {
            data.patternGuid = patternGuid;
        }
    }

    public void remove(String paletteGuid) {
        remove(paletteGuid, null);
    }

    public synchronized void remove(String paletteGuid, String subPalette) {
        backups.remove(key(paletteGuid, subPalette));
    }

    public synchronized void clear() {
        backups.clear();
    }

    private static String key(String paletteGuid, String subPalette) {
        // Example: palette P with sub palette "lips" gives "P\nlips"; with null or "" it gives
        // plain "P", so both no-sub-palette forms share one entry.
        return subPalette == null || subPalette.isEmpty() ? paletteGuid : paletteGuid + '\n' + subPalette;
    }

    /**
     * One palette's saved colors, with the pattern and sub palette they belong to, the beauty mode
     * and, where the feature has one, its color info.
     */
    public static final class ColorPaletteData {
        private final BeautyMode beautyMode;
        /**
         * Not final: the save overload with explicit guids and setPattern rewrite these two fields
         * on a stored object.
         */
        private String paletteGuid;
        private String patternGuid;
        private final String subPalette;
        private final List<YMKPrimitiveData.ColorValue> colors;
        private final YmkDatabase.LipstickColors.LipstickColorInfo colorInfo;

        ColorPaletteData(ColorPaletteDataBuilder builder) {
            this.beautyMode = builder.beautyMode;
            this.paletteGuid = builder.paletteGuid;
            this.patternGuid = builder.patternGuid;
            this.subPalette = builder.subPalette;
            // Copies the builder's list into an unmodifiable one, so later changes to the list
            // passed to setColors do not reach the backup; a null list becomes empty.
            this.colors = builder.colors != null ? Collections.unmodifiableList(new ArrayList<>(builder.colors)) : Collections.<YMKPrimitiveData.ColorValue>emptyList();
            this.colorInfo = builder.colorInfo;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getSubPalette() {
            return subPalette;
        }

        public List<YMKPrimitiveData.ColorValue> getColors() {
            return colors;
        }

        public YmkDatabase.LipstickColors.LipstickColorInfo getColorInfo() {
            return colorInfo;
        }

        public static final class ColorPaletteDataBuilder {
            BeautyMode beautyMode;
            String paletteGuid;
            String patternGuid;
            String subPalette;
            List<YMKPrimitiveData.ColorValue> colors;
            YmkDatabase.LipstickColors.LipstickColorInfo colorInfo;

            public ColorPaletteDataBuilder setBeautyMode(BeautyMode beautyMode) {
                this.beautyMode = beautyMode;
                return this;
            }

            public ColorPaletteDataBuilder setPaletteGuid(String paletteGuid) {
                this.paletteGuid = paletteGuid;
                return this;
            }

            public ColorPaletteDataBuilder setPatternGuid(String patternGuid) {
                this.patternGuid = patternGuid;
                return this;
            }

            public ColorPaletteDataBuilder setSubPalette(String subPalette) {
                this.subPalette = subPalette;
                return this;
            }

            public ColorPaletteDataBuilder setColors(List<YMKPrimitiveData.ColorValue> colors) {
                this.colors = colors;
                return this;
            }

            public ColorPaletteDataBuilder setColorInfo(YmkDatabase.LipstickColors.LipstickColorInfo colorInfo) {
                this.colorInfo = colorInfo;
                return this;
            }

            public ColorPaletteData build() {
                return new ColorPaletteData(this);
            }
        }
    }
}
