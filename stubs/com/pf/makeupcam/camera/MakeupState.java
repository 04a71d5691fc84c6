/* Stand-in for the maker's live makeup camera library: the face contour state of the live camera (highlight and contour layers, strength); plain data, no effect drawn. */
package com.pf.makeupcam.camera;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

/** The live face contour state: an optional highlight layer, an optional contour layer and a strength. */
public class MakeupState implements FaceEffectData {

    /**
     * One layer: its pattern and palette, the palette's colours, the sub type, the layer's index
     * and the index of the colour its slider changes (value), and the pattern's option flag.
     */
    public static class LayerConfig {
        private final String patternId;
        private final String paletteId;
        private List<YMKPrimitiveData.ColorValue> colors;
        private final ItemSubType subType;
        private final int index;
        private final int value;
        private final boolean flagged;

        public LayerConfig(String patternId, String paletteId, List<YMKPrimitiveData.ColorValue> colors,
                ItemSubType subType, int index, int value, boolean flagged) {
            this.patternId = patternId;
            this.paletteId = paletteId;
            this.colors = colors == null ? new ArrayList<YMKPrimitiveData.ColorValue>() : colors;
            this.subType = subType;
            this.index = index;
            this.value = value;
            this.flagged = flagged;
        }

        public String getPatternId() {
            return patternId;
        }

        public String getPaletteId() {
            return paletteId;
        }

        /** The layer's own colour list; changes to it change the layer. */
        public List<YMKPrimitiveData.ColorValue> getColors() {
            return colors;
        }

        public void setColors(List<YMKPrimitiveData.ColorValue> colors) {
            this.colors = colors == null ? new ArrayList<YMKPrimitiveData.ColorValue>() : colors;
        }

        public ItemSubType getSubType() {
            return subType;
        }

        public int getIndex() {
            return index;
        }

        /** The index in {@link #getColors()} of the colour this layer's slider changes. */
        public int getValue() {
            return value;
        }

        public boolean isFlagged() {
            return flagged;
        }
    }

    public static class Builder {
        private LayerConfig highlight;
        private LayerConfig contour;
        private int strength;

        public Builder setHighlight(LayerConfig highlight) {
            this.highlight = highlight;
            return this;
        }

        public Builder setContour(LayerConfig contour) {
            this.contour = contour;
            return this;
        }

        public Builder setStrength(int strength) {
            this.strength = strength;
            return this;
        }

        public MakeupState build() {
            return new MakeupState(this);
        }
    }

    private final Layer highlightLayer;
    private final Layer contourLayer;
    private final int strength;

    private MakeupState(Builder builder) {
        this.highlightLayer = asLayer(builder.highlight);
        this.contourLayer = asLayer(builder.contour);
        this.strength = builder.strength;
    }

    private static Layer asLayer(LayerConfig config) {
        if (config == null || config instanceof Layer) {
            return (Layer) config;
        }
        return new Layer(config);
    }

    public LayerConfig getHighlightLayer() {
        return highlightLayer;
    }

    public LayerConfig getContourLayer() {
        return contourLayer;
    }

    @Override
    public Layer getHighlight() {
        return highlightLayer;
    }

    @Override
    public Layer getContour() {
        return contourLayer;
    }

    public int getStrength() {
        return strength;
    }
}
