/* Stand-in for the maker's live makeup camera library: the parameters of a live effect (plain data). */
package com.pf.makeupcam.camera;

import com.pf.ymk.model.YMKPrimitiveData.ColorValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Parameters of a live effect: its color layers, strengths, flags and eyebrow geometry. */
public class EffectParams {
    /** Color layers: pattern or palette ids with colors given as values or as indexes. */
    public static class Layers {
        public final List<String> ids;
        public final List<ColorValue> colors;
        public final List<Integer> colorIndexes;
        public final List<Integer> colorIds;

        Layers(List<String> ids, List<ColorValue> colors, List<Integer> colorIndexes, List<Integer> colorIds) {
            this.ids = copy(ids);
            this.colors = copy(colors);
            this.colorIndexes = copy(colorIndexes);
            this.colorIds = copy(colorIds);
        }

        private static <T> List<T> copy(List<T> list) {
            return list == null ? Collections.<T>emptyList() : Collections.unmodifiableList(new ArrayList<>(list));
        }
    }

    /** Layers of the given ids with these colors. */
    public static Layers create(List<String> ids, List<ColorValue> colors) {
        return new Layers(ids, colors, null, null);
    }

    /** Same as {@link #create(List, List)}. */
    public static Layers fromColors(List<String> ids, List<ColorValue> colors) {
        return create(ids, colors);
    }

    /** Layers whose colors are indexes into the patterns' colors, with the SKU color ids. */
    public static Layers createPatternLayers(List<String> ids, List<Integer> colorIndexes, List<Integer> colorIds) {
        return new Layers(ids, null, colorIndexes, colorIds);
    }

    /** Layers of palette colors picked by index. */
    @SuppressWarnings("unchecked")
    public static Layers fromPalette(List<String> ids, List colors, List<Integer> colorIndexes) {
        return new Layers(ids, (List<ColorValue>) colors, colorIndexes, null);
    }

    private final Layers layers;
    private final float intensity;
    private final float shine;
    private final boolean colorSwapped;
    private final int positionX;
    private final int positionY;
    private final int sizeA;
    private final int sizeB;
    private final int shape;
    private final int rotationStart;
    private final int rotationEnd;

    EffectParams(Builder b) {
        layers = b.layers;
        intensity = b.intensity;
        shine = b.shine;
        colorSwapped = b.colorSwapped;
        positionX = b.positionX;
        positionY = b.positionY;
        sizeA = b.sizeA;
        sizeB = b.sizeB;
        shape = b.shape;
        rotationStart = b.rotationStart;
        rotationEnd = b.rotationEnd;
    }

    /** Builds the parameters. */
    public static class Builder {
        private Layers layers = create(null, null);
        private float intensity;
        private float shine;
        private boolean colorSwapped;
        private int positionX;
        private int positionY;
        private int sizeA;
        private int sizeB;
        private int shape;
        private int rotationStart;
        private int rotationEnd;

        public Builder setLayers(Layers layers) {
            if (layers != null) {
                this.layers = layers;
            }
            return this;
        }

        /** Same as {@link #setLayers(Layers)}. */
        public Builder setPalette(Layers layers) {
            return setLayers(layers);
        }

        public Builder setIntensity(float value) {
            intensity = value;
            return this;
        }

        /** Same as {@link #setIntensity(float)}. */
        public Builder setColorIntensity(float value) {
            return setIntensity(value);
        }

        public Builder setShine(float value) {
            shine = value;
            return this;
        }

        /** Same as {@link #setShine(float)}. */
        public Builder setShineIntensity(float value) {
            return setShine(value);
        }

        /** Whether the two colors trade places. */
        public Builder setColorSwapped(boolean value) {
            colorSwapped = value;
            return this;
        }

        /** Same as {@link #setColorSwapped(boolean)}. */
        public Builder setColorSwitched(boolean value) {
            return setColorSwapped(value);
        }

        public Builder setPositionX(int value) {
            positionX = value;
            return this;
        }

        public Builder setPositionY(int value) {
            positionY = value;
            return this;
        }

        public Builder setSizeA(int value) {
            sizeA = value;
            return this;
        }

        public Builder setSizeB(int value) {
            sizeB = value;
            return this;
        }

        public Builder setShape(int value) {
            shape = value;
            return this;
        }

        public Builder setRotationStart(int value) {
            rotationStart = value;
            return this;
        }

        public Builder setRotationEnd(int value) {
            rotationEnd = value;
            return this;
        }

        public EffectParams build() {
            return new EffectParams(this);
        }
    }
}
