/* Stand-in for the maker's template library: template records of the makeup template database (plain data). */
package com.pf.ymk.template;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Constants and small rules of the template data: pattern positions, locales, versions, color intensities. */
public class TemplateConsts {
    /** Patterns whose guids mark special eyebrows; the template database lists none here. */
    public static final Set<String> SPECIAL_EYEBROW_PATTERNS = Collections.emptySet();

    /** Where a pattern sits; positions combine as bit flags. */
    public enum PatternPosition {
        HIGHLIGHT(1),
        CONTOUR(2);

        private final int value;

        PatternPosition(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static int combine(PatternPosition first, PatternPosition second) {
            return first.value | second.value;
        }
    }

    /** The locales template names come in, named as the fields of a localized name list. */
    public enum LocaleEnum {
        def, enu, cht, chs, jpn, kor, deu, esp, fra, ita, plk, ptb, ptg, prt, rus, nld, idn, mys, tha, tur, fas
    }

    /** The download category of a catalog group's type: the type names it (empty for none). */
    public static String getCategory(String type) {
        return type != null ? type.trim() : "";
    }

    /** A version such as "38.0" as a float. */
    public static float toVersion(String version) {
        return Float.parseFloat(version.trim());
    }

    /** A version as a code: "38.0" gives 38000, a code such as "54900" stays as it is. */
    public static int toVersionCode(String version) {
        String trimmed = version.trim();
        return trimmed.contains(".") ? Math.round(Float.parseFloat(trimmed) * 1000f) : Integer.parseInt(trimmed);
    }

    /** A version code such as "54900" as a version number string ("54.9"); a dotted version stays as it is. */
    public static String toVersionNumber(String version) {
        String trimmed = version == null ? "0" : version.trim();
        if (trimmed.contains(".")) {
            return trimmed;
        }
        return String.valueOf(Integer.parseInt(trimmed) / 1000f);
    }

    private static void setIntensities(List<YMKPrimitiveData.ColorValue> colors, List<Integer> intensities, int offset) {
        if (colors == null || intensities == null) {
            return;
        }
        for (int i = 0; i + offset < colors.size() && i < intensities.size(); i++) {
            colors.get(i + offset).setIntensity(intensities.get(i));
        }
    }

    /** Sets one intensity on every color. */
    public static class Applier {
        public static void a(List<YMKPrimitiveData.ColorValue> colors, int intensity) {
            if (colors != null) {
                for (YMKPrimitiveData.ColorValue color : colors) {
                    color.setIntensity(intensity);
                }
            }
        }

        public static void a(List<YMKPrimitiveData.ColorValue> colors, Object colorIndices, int intensity) {
            a(colors, intensity);
        }
    }

    /** Sets the given intensities on the colors from the offset on. */
    public static class ColorHelper {
        public static void applyIntensities(List<YMKPrimitiveData.ColorValue> colors, List<Integer> intensities, int offset) {
            setIntensities(colors, intensities, offset);
        }
    }

    /** Sets the given intensities on the colors from the offset on. */
    public static class IntensityHelper {
        public static void applyIntensities(List<YMKPrimitiveData.ColorValue> colors, List<Integer> intensities, int offset) {
            setIntensities(colors, intensities, offset);
        }
    }

    /** Applies stored color data to colors. */
    public static class ColorUtils {
        /** Copies the stored colors' intensities onto the colors from the offset on. */
        public static void applyColors(List<YMKPrimitiveData.ColorValue> colors, List<YMKPrimitiveData.ColorValue> stored, int offset) {
            if (colors == null || stored == null) {
                return;
            }
            for (int i = 0; i + offset < colors.size() && i < stored.size(); i++) {
                colors.get(i + offset).setIntensity(stored.get(i).getIntensity());
            }
        }

        /** Sets the positions as the colors' custom keys from the offset on. */
        public static void setPositions(List<? extends YMKPrimitiveData.ColorValue> colors, List<Integer> positions, int offset) {
            if (colors == null || positions == null) {
                return;
            }
            for (int i = 0; i + offset < colors.size() && i < positions.size(); i++) {
                colors.get(i + offset).setCustomKey(positions.get(i));
            }
        }
    }
}
