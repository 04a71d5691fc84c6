/* Stand-in for the maker's live makeup camera library: palette colour entries of a pattern effect; plain data, no effect drawn. */
package com.pf.makeupcam.camera;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Palette settings of a pattern effect. */
public class PaletteConfig {

    /** The colours one palette gives to one position of a pattern. */
    public static class PaletteColor {
        private final String patternId;
        private final String paletteId;
        private final int index;
        private final int position;
        private final List<YMKPrimitiveData.ColorValue> colors;

        public PaletteColor(String patternId, String paletteId, int index, int position,
                List<YMKPrimitiveData.ColorValue> colors) {
            this.patternId = patternId;
            this.paletteId = paletteId;
            this.index = index;
            this.position = position;
            this.colors = colors == null
                    ? Collections.<YMKPrimitiveData.ColorValue>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(colors));
        }
    }
}
