/* Stand-in for the maker's live makeup camera library: the parameters of the live hair dye effect (plain data). */
package com.pf.makeupcam.camera;

import com.pf.ymk.model.YMKPrimitiveData.ColorValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Hair dye parameters: which palette colors are used, the ombre range and line, and options. */
public class HairDyeParams {
    /** Palette ids with their colors, given as values or as indexes. */
    public static class ColorReferences {
        public final List<String> paletteIds;
        public final List<ColorValue> colors;
        public final List<Integer> colorIndexes;
        public final List<Integer> colorIds;

        ColorReferences(List<String> paletteIds, List<ColorValue> colors, List<Integer> colorIndexes, List<Integer> colorIds) {
            this.paletteIds = copy(paletteIds);
            this.colors = copy(colors);
            this.colorIndexes = copy(colorIndexes);
            this.colorIds = copy(colorIds);
        }

        private static <T> List<T> copy(List<T> list) {
            return list == null ? Collections.<T>emptyList() : Collections.unmodifiableList(new ArrayList<>(list));
        }
    }

    public static ColorReferences createColorReferences(List<String> paletteIds, List<ColorValue> colors) {
        return new ColorReferences(paletteIds, colors, null, null);
    }

    public static ColorReferences createIndexedColorReferences(List<String> paletteIds, List<Integer> colorIndexes, List<Integer> colorIds) {
        return new ColorReferences(paletteIds, null, colorIndexes, colorIds);
    }

    private final ColorReferences colorReferences;
    private final float ombreRange;
    private final float ombreLineOffset;
    private final Object effectOptions;

    HairDyeParams(Builder b) {
        colorReferences = b.colorReferences;
        ombreRange = b.ombreRange;
        ombreLineOffset = b.ombreLineOffset;
        effectOptions = b.effectOptions;
    }

    /** Builds the parameters. */
    public static class Builder {
        private ColorReferences colorReferences = createColorReferences(null, null);
        private float ombreRange;
        private float ombreLineOffset;
        private Object effectOptions;

        public Builder setColorReferences(ColorReferences references) {
            if (references != null) {
                colorReferences = references;
            }
            return this;
        }

        public Builder setOmbreRange(float value) {
            ombreRange = value;
            return this;
        }

        public Builder setOmbreLineOffset(float value) {
            ombreLineOffset = value;
            return this;
        }

        /** The effect options the registry keeps for the look. */
        public Builder setEffectOptions(Object options) {
            effectOptions = options;
            return this;
        }

        public HairDyeParams build() {
            return new HairDyeParams(this);
        }
    }
}
