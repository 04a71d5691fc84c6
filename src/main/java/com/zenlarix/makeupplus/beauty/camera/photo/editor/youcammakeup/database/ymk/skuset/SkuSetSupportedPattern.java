package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.skuset;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A pattern (hair style) a SKU set supports, with its metadata: the style thumbnail, the ombre
 * range and line offset, and the color references (which palette color each layer takes, at
 * which intensity and shine) as a JSON array.
 */
public class SkuSetSupportedPattern {
    private static final Gson GSON = new Gson();

    private final String skuSetGuid;
    private final String patternGuid;
    private final Map<MetadataKeys, String> metadata;

    public SkuSetSupportedPattern(final String skuSetGuid, final String patternGuid, final Map<MetadataKeys, String> metadata) {
        this.skuSetGuid = skuSetGuid;
        this.patternGuid = patternGuid;
        final Map<MetadataKeys, String> copy = new EnumMap<>(MetadataKeys.class);
        copy.putAll(metadata);
        this.metadata = Collections.unmodifiableMap(copy);
    }

    public String getSkuSetGuid() {
        return skuSetGuid;
    }

    public String getPatternGuid() {
        return patternGuid;
    }

    public String getGuid() {
        return patternGuid;
    }

    /** The ombre range of the metadata; 0 when it has none. */
    public float getOmbreRange() {
        return floatOf(MetadataKeys.OMBRE_RANGE);
    }

    public float getOmbreLineOffset() {
        return floatOf(MetadataKeys.OMBRE_LINE_OFFSET);
    }

    private float floatOf(final MetadataKeys key) {
        try {
            return Float.parseFloat(valueOf(key));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /** The style of the pattern: the pattern itself. */
    public String getStyleGuid() {
        return patternGuid;
    }

    public Map<MetadataKeys, String> getMetadata() {
        return metadata;
    }

    public Style getStyle() {
        return new Style(valueOf(MetadataKeys.THUMBNAIL), valueOf(MetadataKeys.OMBRE_RANGE), valueOf(MetadataKeys.OMBRE_LINE_OFFSET));
    }

    /** The color references of the metadata; empty when there are none. */
    public List<ColorReference> getColorReferences() {
        final String json = metadata.get(MetadataKeys.COLOR_REFERENCES);
        final List<ColorReference> references = json == null ? null
                : GSON.<List<ColorReference>>fromJson(json, new TypeToken<ArrayList<ColorReference>>() {}.getType());
        return references != null ? references : Collections.<ColorReference>emptyList();
    }

    private String valueOf(final MetadataKeys key) {
        final String value = metadata.get(key);
        return value != null ? value : "";
    }

    /** The keys of the pattern metadata. */
    public enum MetadataKeys {
        THUMBNAIL,
        OMBRE_RANGE,
        OMBRE_LINE_OFFSET,
        COLOR_REFERENCES
    }

    /** The keys of one color reference, as written in the JSON array. */
    public enum ColorReferenceKeys {
        palette_guid,
        palette_color_index,
        color_intensity,
        shine_intensity
    }

    /** One color reference of the JSON array. */
    public static final class ColorReference {
        @SerializedName("palette_guid") public String paletteGuid;
        @SerializedName("palette_color_index") public int paletteColorIndex;
        @SerializedName("color_intensity") public int colorIntensity;
        @SerializedName("shine_intensity") public int shineIntensity;
    }

    /** The style values of the metadata, as text. */
    public static final class Style {
        public final String THUMBNAIL;
        public final String OMBRE_RANGE;
        public final String OMBRE_LINE_OFFSET;

        Style(final String thumbnail, final String ombreRange, final String ombreLineOffset) {
            THUMBNAIL = thumbnail;
            OMBRE_RANGE = ombreRange;
            OMBRE_LINE_OFFSET = ombreLineOffset;
        }
    }

    public static final class Builder {
        private final String skuSetGuid;
        private String patternGuid = "";
        private Map<MetadataKeys, String> metadata = Collections.emptyMap();

        public Builder(final String skuSetGuid) {
            this.skuSetGuid = skuSetGuid;
        }

        /** A builder starting from a copy of the pattern. */
        public Builder(final SkuSetSupportedPattern pattern) {
            this.skuSetGuid = pattern.skuSetGuid;
            this.patternGuid = pattern.patternGuid;
            this.metadata = pattern.metadata;
        }

        public Builder setPatternGuid(final String patternGuid) {
            this.patternGuid = patternGuid;
            return this;
        }

        public Builder setMetadata(final Map<MetadataKeys, String> metadata) {
            this.metadata = metadata;
            return this;
        }

        public SkuSetSupportedPattern build() {
            return new SkuSetSupportedPattern(skuSetGuid, patternGuid, metadata);
        }
    }
}
