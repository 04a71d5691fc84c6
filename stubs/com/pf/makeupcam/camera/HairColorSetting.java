/* Stand-in for the maker's live makeup camera library: the hair colour setting of the live hair dye effect (ids paired with colours, ombre range and line offset); plain data, no effect drawn. */
package com.pf.makeupcam.camera;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hair colours for the live hair dye effect: each colour under the id (SKU guid or palette id) it
 * belongs to, plus the ombre range and line offset of a multi-colour setting.
 */
public class HairColorSetting {
    private final Map<String, YMKPrimitiveData.ColorValue> colors;
    private final float ombreRange;
    private final float lineOffset;

    private HairColorSetting(Map<String, YMKPrimitiveData.ColorValue> colors, float ombreRange, float lineOffset) {
        this.colors = Collections.unmodifiableMap(new LinkedHashMap<>(colors));
        this.ombreRange = ombreRange;
        this.lineOffset = lineOffset;
    }

    /**
     * Pairs ids and colours by position: ids.get(i) gets colors.get(i). Entries past the shorter
     * list are left out; null lists count as empty.
     */
    public static Map<String, YMKPrimitiveData.ColorValue> createColorMap(List<String> ids, List<YMKPrimitiveData.ColorValue> colors) {
        Map<String, YMKPrimitiveData.ColorValue> map = new LinkedHashMap<>();
        if (ids == null || colors == null) {
            return map;
        }
        int n = Math.min(ids.size(), colors.size());
        for (int i = 0; i < n; i++) {
            map.put(ids.get(i), colors.get(i));
        }
        return map;
    }

    /** A setting of the given ids and colours, paired as {@link #createColorMap} does. */
    public static HairColorSetting create(List<String> ids, List<YMKPrimitiveData.ColorValue> colors) {
        return new HairColorSetting(createColorMap(ids, colors), 0f, 0f);
    }

    public static class Builder {
        private final Map<String, YMKPrimitiveData.ColorValue> colors = new LinkedHashMap<>();
        private float ombreRange;
        private float lineOffset;

        /** Adds the colours of another setting; a colour under an id already held replaces it. */
        public Builder add(HairColorSetting setting) {
            if (setting != null) {
                colors.putAll(setting.colors);
            }
            return this;
        }

        /** Replaces the colours with the given map. */
        public Builder setColors(Map<String, YMKPrimitiveData.ColorValue> colorMap) {
            colors.clear();
            if (colorMap != null) {
                colors.putAll(colorMap);
            }
            return this;
        }

        public Builder setOmbreRange(float ombreRange) {
            this.ombreRange = ombreRange;
            return this;
        }

        public Builder setLineOffset(float lineOffset) {
            this.lineOffset = lineOffset;
            return this;
        }

        public HairColorSetting build() {
            return new HairColorSetting(colors, ombreRange, lineOffset);
        }
    }
}
