/* Stand-in for the maker's live makeup camera library: the face contour effect setting (highlight and contour layers); plain data, no effect drawn. */
package com.pf.makeupcam.camera;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A face contour setting: an optional highlight layer, an optional contour layer and an overall
 * intensity. Immutable; made by {@link Builder}.
 */
public class FaceContourEffect {

    /** The pattern and palette colours of one layer, with the colour index range it uses (-1 = unset). */
    public static class ContourData {
        private final String id;
        private final String name;
        private final List<YMKPrimitiveData.ColorValue> colors;
        private final int minValue;
        private final int maxValue;

        ContourData(String id, String name, List<YMKPrimitiveData.ColorValue> colors, int minValue, int maxValue) {
            this.id = id;
            this.name = name;
            this.colors = colors == null
                    ? Collections.<YMKPrimitiveData.ColorValue>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(colors));
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        /** The pattern id of the layer. */
        public String getId() {
            return id;
        }

        /** The palette id of the layer. */
        public String getName() {
            return name;
        }

        public List<YMKPrimitiveData.ColorValue> getColors() {
            return colors;
        }

        public int getMinValue() {
            return minValue;
        }

        public int getMaxValue() {
            return maxValue;
        }
    }

    /**
     * One layer: pattern, palette, the palette's colours, which sub type it draws (highlight or
     * contour) and the colour index range it reads (first, last).
     */
    public static class Layer extends ContourData {
        private final ItemSubType subType;
        private final boolean enabled;

        public Layer(String patternId, String paletteId, List<YMKPrimitiveData.ColorValue> colors,
                ItemSubType subType, int firstColorIndex, int lastColorIndex, boolean enabled) {
            super(patternId, paletteId, colors, firstColorIndex, lastColorIndex);
            this.subType = subType;
            this.enabled = enabled;
        }

        public String getPatternId() {
            return getId();
        }

        public String getPaletteId() {
            return getName();
        }

        /** The index in {@link #getColors()} of the colour this layer draws with. */
        public int getColorIndex() {
            return getMinValue();
        }
    }

    public static class Builder {
        private Layer highlight;
        private Layer contour;
        private int intensity;

        public Builder setHighlight(Layer highlight) {
            this.highlight = highlight;
            return this;
        }

        public Builder setContour(Layer contour) {
            this.contour = contour;
            return this;
        }

        public Builder setIntensity(int intensity) {
            this.intensity = intensity;
            return this;
        }

        public FaceContourEffect build() {
            return new FaceContourEffect(this);
        }
    }

    private final Layer highlight;
    private final Layer contour;
    private final int intensity;

    private FaceContourEffect(Builder builder) {
        this.highlight = builder.highlight;
        this.contour = builder.contour;
        this.intensity = builder.intensity;
    }

    public Layer getHighlight() {
        return highlight;
    }

    public Layer getContour() {
        return contour;
    }

    public int getIntensity() {
        return intensity;
    }

    /** Which layers are set: HIGHLIGHT_CONTOUR for both, else the one there is (NONE for neither). */
    public ItemSubType getMode() {
        if (highlight != null && contour != null) {
            return ItemSubType.HIGHLIGHT_CONTOUR;
        }
        if (highlight != null) {
            return ItemSubType.HIGHLIGHT;
        }
        if (contour != null) {
            return ItemSubType.CONTOUR;
        }
        return ItemSubType.NONE;
    }
}
