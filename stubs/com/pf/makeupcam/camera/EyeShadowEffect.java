/* Stand-in for the maker's live makeup camera library: the eye shadow effect setting (its palette colours); plain data, no effect drawn. */
package com.pf.makeupcam.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An eye shadow setting: the palette colours it draws with. */
public class EyeShadowEffect {

    /** One eye shadow colour: its id, name and hue, saturation and lightness. */
    public static class PaletteColor {
        private final String id;
        private final String name;
        private final float hue;
        private final float saturation;
        private final float lightness;

        public PaletteColor(String id, String name, float hue, float saturation, float lightness) {
            this.id = id;
            this.name = name;
            this.hue = hue;
            this.saturation = saturation;
            this.lightness = lightness;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public float getHue() {
            return hue;
        }

        public float getSaturation() {
            return saturation;
        }

        public float getLightness() {
            return lightness;
        }
    }

    private final List<PaletteColor> colors;

    public EyeShadowEffect(List<PaletteColor> colors) {
        this.colors = colors == null
                ? Collections.<PaletteColor>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(colors));
    }

    public List<PaletteColor> getColors() {
        return colors;
    }
}
