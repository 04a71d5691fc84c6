/* Stand-in for the maker's makeup model library: the primitive makeup data the template database
   and the panels pass around (looks, palettes, patterns, masks, colour values and their enums).
   Plain data: each object holds what it is built with and hands it back. */
package com.pf.ymk.model;

import com.pf.ymk.template.ComponentTemplate;
import com.pf.ymk.template.TemplateInfo;
import com.pf.ymk.template.TemplateName;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class YMKPrimitiveData {

    /** Colour used when a lipstick colour cannot be found (opaque black). */
    public static final int DEFAULT_COLOR = 0xFF000000;
    public static final int DEFAULT_VALUE = DEFAULT_COLOR;
    public static final int DEFAULT_MASK_COLOR = DEFAULT_COLOR;

    private static final String LIPSTICK_ASSETS = "assets://makeup/lipstick/";

    private YMKPrimitiveData() {
    }

    /** True when the lipstick type string names the holographic texture. */
    public static boolean isHolographicType(String lipstickType) {
        return LipstickType.fromValue(lipstickType) == LipstickType.HOLOGRAPHIC;
    }

    /** True when the pattern id names a lipstick texture whose mask is tinted with the colour. */
    public static boolean isTintablePattern(String patternId) {
        return LipstickType.getByPatternId(patternId) == LipstickType.HOLOGRAPHIC;
    }

    /** True when the texture name names a known lipstick texture. */
    public static boolean isValidName(String textureName) {
        return LipstickType.fromName(textureName) != LipstickType.NONE;
    }

    /** True when the SKU id names a known lipstick texture. */
    public static boolean isValidSku(String skuId) {
        return LipstickType.fromCode(skuId) != LipstickType.NONE;
    }

    /** Image key of the gloss layer drawn over a tinted lipstick texture. */
    public static String getDefaultLipstickType() {
        return LipstickType.GLOSS.getImageKey();
    }

    public static String getDefaultImageKey() {
        return LipstickType.GLOSS.getImageKey();
    }

    public static String getDefaultTexture() {
        return LipstickType.GLOSS.getImageKey();
    }

    public static String getGlossMaskPath() {
        return LipstickType.GLOSS.getImagePath();
    }

    public static String getHolographicImage() {
        return LipstickType.HOLOGRAPHIC.getImageKey();
    }

    public enum SourceType {
        DEFAULT, DOWNLOAD, CUSTOM, MAKEUP_PREMIUM, MAKEUP_COLLECTION, SKU;

        public String getName() {
            return name();
        }
    }

    public enum TextureSupportedMode { ALL, TWO_D, THREE_D }

    public enum HiddenInRoom { NO, YES }

    public enum WigColoringMode { NONE }

    public enum FaceArtLayer2 { NO }

    public enum HairDyePatternType { NONE }

    public enum WigModelMode { NONE, COLORED }

    public enum FoundationIntensityMode {
        NORMAL;

        /** Any mode other than NORMAL is one the user customized. */
        public boolean isCustomized() {
            return this != NORMAL;
        }
    }

    public enum ColorSource {
        DEFAULT;

        public String getKey() {
            return name().toLowerCase(Locale.US);
        }
    }

    /**
     * Eyebrow modes and the neutral starting values of their adjustments: positions, sizes,
     * rotations and offsets start at 0 (no change), intensities at the middle of 0..100.
     */
    public enum EyebrowMode {
        NONE(0), ORIGINAL(1), ART_DESIGN(2);

        private static final int NEUTRAL = 0;
        private static final int MIDDLE_INTENSITY = 50;

        private final int value;

        EyebrowMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public int getMode() {
            return value;
        }

        public int getPositionX() { return NEUTRAL; }
        public int getPositionY() { return NEUTRAL; }
        public int getSizeA() { return NEUTRAL; }
        public int getSizeB() { return NEUTRAL; }
        public int getRotationStart() { return NEUTRAL; }
        public int getRotationEnd() { return NEUTRAL; }
        public int getShape() { return NEUTRAL; }
        public int getArch() { return NEUTRAL; }
        public int getThickness() { return NEUTRAL; }
        public int getAngleX() { return NEUTRAL; }
        public int getAngleY() { return NEUTRAL; }
        public int getColorIntensity() { return MIDDLE_INTENSITY; }
        public int getShapeIntensity() { return MIDDLE_INTENSITY; }
        public int getDefaultIntensity() { return MIDDLE_INTENSITY; }
        public int getDefaultShape() { return NEUTRAL; }
        public int getDefault3dIntensity() { return MIDDLE_INTENSITY; }
        public int getDefault3dShape() { return NEUTRAL; }
        public int getDefaultMode() { return value; }
        public int getDefaultArch() { return NEUTRAL; }
        public int getDefaultThickness() { return NEUTRAL; }
        public int getDefaultHorizontalOffset() { return NEUTRAL; }
        public int getDefaultVerticalOffset() { return NEUTRAL; }
        public int getDefaultEyeOffset() { return NEUTRAL; }
        public int getDefaultSizeA() { return NEUTRAL; }
        public int getDefaultSizeB() { return NEUTRAL; }
        public int getDefaultRotationStart() { return NEUTRAL; }
        public int getDefaultRotationEnd() { return NEUTRAL; }
        public int getDefaultPositionX() { return NEUTRAL; }
        public int getDefaultPositionY() { return NEUTRAL; }
        public int getDefaultColorValue() { return MIDDLE_INTENSITY; }
    }

    /**
     * Lipstick textures. Each is known by one lower-case name that serves as its id, code, value,
     * key and pattern id; its mask image lies in the library's lipstick asset folder.
     */
    public enum LipstickType {
        NONE("", false, false, false),
        GLOSS("gloss", true, true, false),
        HOLOGRAPHIC("holographic", true, true, true);

        private final String typeName;
        private final boolean shimmer;
        private final boolean gloss;
        private final boolean texture;

        LipstickType(String typeName, boolean shimmer, boolean gloss, boolean texture) {
            this.typeName = typeName;
            this.shimmer = shimmer;
            this.gloss = gloss;
            this.texture = texture;
        }

        public String getTypeName() { return typeName; }
        public String getValue() { return typeName; }
        public String getId() { return typeName; }
        public String getCode() { return typeName; }
        public String getKey() { return typeName; }
        public String getPatternId() { return typeName; }
        public String getLabel() { return typeName; }
        public String getTextureId() { return typeName; }

        /** Position of the first colour in the type's colour list. */
        public int getDefaultColorPosition() { return 0; }

        public String getImagePath() {
            return this == NONE ? "" : LIPSTICK_ASSETS + typeName + ".png";
        }

        public String getImageKey() { return getImagePath(); }
        public String getDrawableKey() { return getImagePath(); }

        public boolean supportsShimmer() { return shimmer; }
        public boolean supportsGloss() { return gloss; }
        public boolean supportsTexture() { return texture; }
        public boolean isAdjustable() { return shimmer; }
        public boolean hasHighlight() { return gloss; }
        public boolean hasReflection() { return texture; }

        /** The type whose name matches (case-insensitive); NONE for null, empty or unknown. */
        public static LipstickType fromName(String name) {
            if (name == null || name.isEmpty()) {
                return NONE;
            }
            for (LipstickType type : values()) {
                if (type != NONE && (type.typeName.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name))) {
                    return type;
                }
            }
            return NONE;
        }

        public static LipstickType fromValue(String value) { return fromName(value); }
        public static LipstickType fromId(String id) { return fromName(id); }
        public static LipstickType fromCode(String code) { return fromName(code); }
        public static LipstickType of(String id) { return fromName(id); }
        public static LipstickType getByPatternId(String patternId) { return fromName(patternId); }

        /** The type at the given position of values(); NONE when out of range. */
        public static LipstickType fromIndex(int index) {
            final LipstickType[] all = values();
            return index >= 0 && index < all.length ? all[index] : NONE;
        }
    }

    public static class LipstickStyle {

        public enum Style {
            NONE("", true), UPPER_LOWER("upper_lower", false), OMBRE("ombre", false);

            private final String value;
            private final boolean solid;

            Style(String value, boolean solid) {
                this.value = value;
                this.solid = solid;
            }

            public String getName() {
                return value;
            }

            public boolean isSolid() {
                return solid;
            }

            public boolean isUpperLower() {
                return this == UPPER_LOWER;
            }

            /** The style named (case-insensitive); NONE for null, empty or unknown names. */
            public static Style fromValue(String value) {
                if (value == null || value.isEmpty()) {
                    return NONE;
                }
                for (Style style : values()) {
                    if (style.value.equalsIgnoreCase(value) || style.name().equalsIgnoreCase(value)) {
                        return style;
                    }
                }
                return NONE;
            }
        }

        private final String styleId;
        private final String name;
        private final String styleData;

        public LipstickStyle(String styleId, String name, String styleData) {
            this.styleId = styleId;
            this.name = name;
            this.styleData = styleData;
        }

        public String getStyleId() { return styleId; }
        public String getName() { return name; }
        public String getStyleData() { return styleData; }
        public Style getStyle() { return Style.fromValue(name); }
        public Style getType() { return getStyle(); }
    }

    /** A switch carried by item data (3D eyebrow, shape editing, live support). */
    public static final class Flag {
        private final boolean enabled;

        public Flag(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isLiveSupported() {
            return enabled;
        }
    }

    /** One colour with its intensity and finish settings. */
    public static class ColorValue {
        private int color;
        private int intensity;
        private int shimmer = -1;
        private boolean hasShimmer;
        private int shine;
        private int colorIntensity;
        private int shineIntensity;
        private int customKey = -1;
        private boolean mixture;
        private String textureId = "";
        private String textureName = "";
        private String textureVariant = "";
        private String colorId = "";
        private String shadeId = "";
        private String paletteId = "";
        private Attributes attributes = Attributes.parse("");

        public ColorValue(int color) {
            this.color = color;
        }

        /**
         * A colour with all its settings: gloss and glaze are the shine and the shine intensity
         * (-1 when unset); null texts and attributes count as empty.
         */
        public ColorValue(int color, int intensity, String textureName, int gloss, int glaze, boolean hasShimmer,
                          int shimmer, Attributes attributes, int colorIntensity, String colorId) {
            this.color = color;
            this.intensity = intensity;
            this.textureName = textureName != null ? textureName : "";
            this.shine = gloss;
            this.shineIntensity = glaze;
            this.hasShimmer = hasShimmer;
            this.shimmer = shimmer;
            this.attributes = attributes != null ? attributes : Attributes.parse("");
            this.colorIntensity = colorIntensity;
            this.colorId = colorId != null ? colorId : "";
        }

        public ColorValue(ColorValue other) {
            this.color = other.color;
            this.intensity = other.intensity;
            this.shimmer = other.shimmer;
            this.hasShimmer = other.hasShimmer;
            this.shine = other.shine;
            this.colorIntensity = other.colorIntensity;
            this.shineIntensity = other.shineIntensity;
            this.customKey = other.customKey;
            this.mixture = other.mixture;
            this.textureId = other.textureId;
            this.textureName = other.textureName;
            this.textureVariant = other.textureVariant;
            this.colorId = other.colorId;
            this.shadeId = other.shadeId;
            this.paletteId = other.paletteId;
            this.attributes = other.attributes;
        }

        /** A copy of other with another colour. */
        public ColorValue(ColorValue other, int color) {
            this(other);
            this.color = color;
        }

        public int getColor() { return color; }
        public int getValue() { return color; }
        public int getRed() { return (color >> 16) & 0xFF; }
        public int getGreen() { return (color >> 8) & 0xFF; }
        public int getBlue() { return color & 0xFF; }
        public int getIntensity() { return intensity; }
        public void setIntensity(int intensity) { this.intensity = intensity; }
        public int getShimmer() { return shimmer; }
        public void setShimmer(int shimmer) { this.shimmer = shimmer; }
        public boolean isShimmer() { return hasShimmer; }
        public void setHasShimmer(boolean hasShimmer) { this.hasShimmer = hasShimmer; }
        public int getShine() { return shine; }
        public void setShine(int shine) { this.shine = shine; }
        public void setColorIntensity(int colorIntensity) { this.colorIntensity = colorIntensity; }
        public int getShineIntensity() { return shineIntensity; }
        public void setShineIntensity(int shineIntensity) { this.shineIntensity = shineIntensity; }
        public int getCustomKey() { return customKey; }
        public void setCustomKey(int customKey) { this.customKey = customKey; }
        public boolean isMixture() { return mixture; }
        public String getTextureId() { return textureId; }
        public String getTextureName() { return textureName; }
        public String getTextureVariant() { return textureVariant; }
        public String getColorId() { return colorId; }
        /** The key the colour's stored info is looked up by: its colour id. */
        public String getColorKey() { return colorId; }
        public String getShadeId() { return shadeId; }
        /** The colour as eight upper-case hex digits, alpha first: 0x80A1B2C3 gives "80A1B2C3". */
        public String getColorCode() { return String.format("%08X", color); }
        /** Sets the id of the palette the colour belongs to. */
        public void setPaletteId(String paletteId) { this.paletteId = paletteId != null ? paletteId : ""; }

        /** The extra attributes of a colour, kept as the text they were given in. */
        public static final class Attributes {
            private final String text;

            private Attributes(String text) {
                this.text = text;
            }

            /** The attributes written in the text; null counts as empty. */
            public static Attributes parse(String text) {
                return new Attributes(text != null ? text : "");
            }

            @Override
            public String toString() {
                return text;
            }
        }
    }

    /** One colour of a palette with its index in the palette. */
    public static class MakeupColor extends ColorValue {
        private final int colorIndex;

        public MakeupColor(int color) {
            this(color, -1);
        }

        public MakeupColor(int color, int colorIndex) {
            super(color);
            this.colorIndex = colorIndex;
        }

        public int getColorIndex() { return colorIndex; }
    }

    /** A colour entry of palette data. */
    public static class Color {
        private int color;
        private int intensity;

        public Color() {
        }

        public Color(Color other) {
            this.color = other.color;
            this.intensity = other.intensity;
        }

        /** The entry's slider value (its intensity). */
        public int getValue() {
            return intensity;
        }

        public void setValue(int value) {
            this.intensity = value;
        }
    }

    /**
     * The base of template items (palettes, patterns): a guid, a display name, an image, where it
     * came from and the product (SKU / SKU set) it belongs to.
     */
    public static class ProductData {
        private final String guid;
        private final String name;
        private final String imagePath;
        private final SourceType sourceType;
        private int category;
        private String skuId = "";
        private String skuSetId = "";

        public ProductData(String guid, String name, String imagePath, SourceType sourceType) {
            this.guid = guid;
            this.name = name;
            this.imagePath = imagePath;
            this.sourceType = sourceType;
        }

        public String getGuid() { return guid; }
        public String getId() { return guid; }
        public String getName() { return name; }
        public String getImagePath() { return imagePath; }
        public SourceType getSourceType() { return sourceType; }
        public int getCategory() { return category; }
        public void setCategory(int category) { this.category = category; }
        public String getSkuId() { return skuId; }
        public String getSkuSetId() { return skuSetId; }

        public void setSku(String skuId, String skuSetId) {
            this.skuId = skuId;
            this.skuSetId = skuSetId;
        }
    }

    /** An item with a shape that may be edited. */
    public static class MakeupItemData extends ProductData {
        private final Flag shapeInfo;

        public MakeupItemData(String guid, String name, String imagePath, SourceType sourceType, boolean shapeEnabled) {
            super(guid, name, imagePath, sourceType);
            this.shapeInfo = new Flag(shapeEnabled);
        }

        public Flag getShapeInfo() { return shapeInfo; }
    }

    public static class PatternDataItem extends MakeupItemData {
        public PatternDataItem(String guid, String name, String imagePath, SourceType sourceType, boolean shapeEnabled) {
            super(guid, name, imagePath, sourceType, shapeEnabled);
        }
    }

    public static class PatternInfo extends PatternDataItem {
        public PatternInfo(String guid, String name, String imagePath, SourceType sourceType, boolean shapeEnabled) {
            super(guid, name, imagePath, sourceType, shapeEnabled);
        }
    }

    /** Pattern data: the item plus its wig model mode and naming. */
    public static class PatternData extends PatternInfo {
        public static final PatternData EMPTY = new PatternData("", "", "", SourceType.DEFAULT, false, WigModelMode.NONE, false);
        public static final PatternData ORIGINAL = new PatternData("original", "", "", SourceType.DEFAULT, false, WigModelMode.NONE, false);

        private final WigModelMode wigModelMode;
        private final boolean unitName;

        public PatternData(String guid, String name, String imagePath, SourceType sourceType, boolean shapeEnabled,
                           WigModelMode wigModelMode, boolean unitName) {
            super(guid, name, imagePath, sourceType, shapeEnabled);
            this.wigModelMode = wigModelMode;
            this.unitName = unitName;
        }

        public WigModelMode getWigModelMode() { return wigModelMode; }
        public String getProfile() { return getName(); }
        public boolean isUnitName() { return unitName; }
    }

    /** A makeup pattern (mask set) of a feature. */
    public static class Pattern extends PatternData {
        /** No pattern; the wig panel reads it as a wig pattern drawn as is. */
        public static final Pattern NULL = new WigPattern();
        public static final Pattern NONE = NULL;
        public static final Pattern NULL_PATTERN = NULL;
        public static final Pattern DEFAULT = new Pattern("default", 1.0f, BeautyMode.UNDEFINED, SourceType.DEFAULT, false, "",
                null, null, null, EyebrowMode.NONE, "", TextureSupportedMode.ALL, HiddenInRoom.NO, true,
                WigColoringMode.NONE, FaceArtLayer2.NO, WigModelMode.NONE, EyebrowMode.NONE, HairDyePatternType.NONE, -1f, -1f);
        public static final Pattern CUSTOM = new Pattern("custom", 1.0f, BeautyMode.UNDEFINED, SourceType.CUSTOM, false, "",
                null, null, null, EyebrowMode.NONE, "", TextureSupportedMode.ALL, HiddenInRoom.NO, true,
                WigColoringMode.NONE, FaceArtLayer2.NO, WigModelMode.NONE, EyebrowMode.NONE, HairDyePatternType.NONE, -1f, -1f);

        private final float version;
        private final BeautyMode beautyMode;
        private final boolean isNew;
        private final String thumbnail;
        private final String maskPath;
        private final String profile;
        private final EyebrowMode eyebrowMode;
        private final String patternId;
        private final TextureSupportedMode supportMode;
        private final HiddenInRoom hiddenInRoom;
        private final boolean liveSupported;
        private final WigColoringMode wigColoringMode;
        private final FaceArtLayer2 faceArtLayer2;
        private final EyebrowMode eyebrow3dMode;
        private final HairDyePatternType hairDyePatternType;
        private final float ombreRange;
        private final float ombreLineOffset;

        /** The pattern's name is its profile (its template's name), or its GUID where it has none. */
        public Pattern(String guid, float version, BeautyMode beautyMode, SourceType sourceType, boolean isNew,
                       String imagePath, String thumbnail, String maskPath, String profile, EyebrowMode eyebrowMode,
                       String patternId, TextureSupportedMode supportMode, HiddenInRoom hiddenInRoom,
                       boolean liveSupported, WigColoringMode wigColoringMode, FaceArtLayer2 faceArtLayer2,
                       WigModelMode wigModelMode, EyebrowMode eyebrow3dMode, HairDyePatternType hairDyePatternType,
                       float ombreRange, float ombreLineOffset) {
            super(guid, profile != null ? profile : guid, imagePath, sourceType, eyebrowMode != EyebrowMode.NONE, wigModelMode, false);
            this.version = version;
            this.beautyMode = beautyMode;
            this.isNew = isNew;
            this.thumbnail = thumbnail;
            this.maskPath = maskPath;
            this.profile = profile;
            this.eyebrowMode = eyebrowMode;
            this.patternId = patternId;
            this.supportMode = supportMode;
            this.hiddenInRoom = hiddenInRoom;
            this.liveSupported = liveSupported;
            this.wigColoringMode = wigColoringMode;
            this.faceArtLayer2 = faceArtLayer2;
            this.eyebrow3dMode = eyebrow3dMode;
            this.hairDyePatternType = hairDyePatternType;
            this.ombreRange = ombreRange;
            this.ombreLineOffset = ombreLineOffset;
        }

        public boolean isNew() { return isNew; }
        /** The ombre range and line offset of a hair dye pattern; -1 when unset. */
        public float getOmbreRange() { return ombreRange; }
        public float getOmbreLineOffset() { return ombreLineOffset; }
        public BeautyMode getBeautyMode() { return beautyMode; }
        public String getPatternId() { return patternId; }
        public EyebrowMode getEyebrowMode() { return eyebrowMode; }
        public HiddenInRoom getHiddenInRoom() { return hiddenInRoom; }
        public Flag getSupportMode() { return new Flag(liveSupported); }
        @Override
        public String getProfile() { return profile; }
        public Flag getEyebrow3d() { return new Flag(eyebrow3dMode != EyebrowMode.NONE); }
        public String getThumbnail() { return thumbnail; }
        /** No template info is held by this stand-in pattern; callers fall back to an empty one. */
        public TemplateInfo getTemplateInfo() { return null; }
        public Boolean isDefault() { return getSourceType() == SourceType.DEFAULT; }
        public String getSource() { return getSourceType() == null ? "" : getSourceType().getName(); }
        /** A downloadable pattern whose image is not on disk yet. */
        public boolean needsDownload() {
            String path = getImagePath();
            return getSourceType() == SourceType.DOWNLOAD && (path == null || path.isEmpty() || !new File(path).exists());
        }
    }

    /** A wig pattern: a pattern drawn coloured or as is, with its template's name. */
    public static class WigPattern extends PanelItem {
        public WigPattern(String guid, SourceType sourceType, String imagePath, WigModelMode modelMode, String name) {
            super(guid, BeautyMode.WIG, sourceType, imagePath, modelMode, HiddenInRoom.NO, null, EyebrowMode.NONE, EyebrowMode.NONE, name);
        }

        private WigPattern() {
            super("", BeautyMode.UNDEFINED, SourceType.DEFAULT, "", WigModelMode.NONE, HiddenInRoom.NO, null);
        }
    }

    /** A product item with colours (a palette of an SKU). */
    public static class ProductDataItem extends ProductData {
        public static final ProductDataItem EMPTY = new ProductDataItem("", "", "", SourceType.DEFAULT, 0, "");
        public static final ProductDataItem NONE = new ProductDataItem("none", "", "", SourceType.DEFAULT, 0, "");
        public static final ProductDataItem ORIGINAL = new ProductDataItem("", "", "", SourceType.DEFAULT, 0, "");

        private final int type;
        private final String fallbackName;
        private List<ColorValue> colors = new ArrayList<>();
        private List<Integer> colorIndexes = new ArrayList<>();
        private List<Integer> intensities = new ArrayList<>();
        private List<Integer> patternOverrides;

        public ProductDataItem(String guid, String name, String imagePath, SourceType sourceType, int type, String fallbackName) {
            super(guid, name, imagePath, sourceType);
            this.type = type;
            this.fallbackName = fallbackName;
        }

        public int getType() { return type; }
        public String getFallbackName() { return fallbackName; }
        public int getColorCount() { return colors.size(); }
        public int getLayerCount() { return colors.size(); }
        public List<ColorValue> getColorValues() { return colors; }
        /** The first colour, or 0 (transparent) when there is none. */
        public int getColor() { return colors.isEmpty() ? 0 : colors.get(0).getColor(); }

        public void setColors(List<ColorValue> colors) {
            this.colors = new ArrayList<>(colors);
        }

        public void setColorValues(List<ColorValue> colors) {
            setColors(colors);
        }

        /** The palette colour indexes the picker colours stand for. */
        public void setColorIndexes(List<Integer> colorIndexes) {
            this.colorIndexes = new ArrayList<>(colorIndexes);
        }

        /** The picker colours' intensities, one per entry of the colour indexes. */
        public List<Integer> getIntensities() { return intensities; }

        public void setIntensities(List<Integer> intensities) {
            this.intensities = new ArrayList<>(intensities);
        }

        /**
         * The intensities this palette sets for its patterns in place of the patterns' own; null
         * when it sets none (the stand-in's items carry no such overrides).
         */
        public List<Integer> getPatternOverrides() { return patternOverrides; }
    }

    /** Palette data: colours with the pattern they go with and their intensity and shine. */
    public static class PaletteData extends ProductDataItem {
        private final String patternGuid;
        private final float intensity;
        private final float shine;

        public PaletteData(String guid, String name, String imagePath, SourceType sourceType, int type,
                           String patternGuid, float intensity, float shine) {
            super(guid, name, imagePath, sourceType, type, name);
            this.patternGuid = patternGuid;
            this.intensity = intensity;
            this.shine = shine;
        }

        public String getPatternGuid() { return patternGuid; }
        public float getIntensity() { return intensity; }
        public float getShine() { return shine; }
    }

    /** A palette of one beauty mode. */
    public static class Palette extends PaletteData {
        public static final Palette NULL = new Palette("", "", "", SourceType.DEFAULT, BeautyMode.UNDEFINED);
        public static final Palette NONE = NULL;
        public static final Palette DEFAULT = new Palette("default", "", "", SourceType.DEFAULT, BeautyMode.UNDEFINED);

        private final BeautyMode beautyMode;

        public Palette(String guid, String name, String imagePath, SourceType sourceType, BeautyMode beautyMode) {
            super(guid, name, imagePath, sourceType, 0, "", 0f, 0f);
            this.beautyMode = beautyMode;
        }

        public BeautyMode getBeautyMode() { return beautyMode; }
        /** The palette's template; null when it was built without one. */
        public com.pf.ymk.template.TemplateData getTemplate() { return null; }
        public String getThumbnail() { return getImagePath(); }
        public String getDisplayName() { return getName(); }
        public boolean isNew() { return false; }
        public String getTag() { return ""; }
    }

    /** An item of the panel lists (wig, accessory) with its room and style settings. */
    public static class PanelItem extends Pattern {
        private final HiddenInRoom hiddenInRoom;
        private final LipstickStyle styleInfo;

        public PanelItem(String guid, BeautyMode beautyMode, SourceType sourceType, String imagePath,
                         WigModelMode modelMode, HiddenInRoom hiddenInRoom, LipstickStyle styleInfo) {
            this(guid, beautyMode, sourceType, imagePath, modelMode, hiddenInRoom, styleInfo, EyebrowMode.NONE, EyebrowMode.NONE, null);
        }

        /** An item with the eyebrow 2D and 3D modes and the profile (the name, such as a lipstick type) of its template. */
        public PanelItem(String guid, BeautyMode beautyMode, SourceType sourceType, String imagePath,
                         WigModelMode modelMode, HiddenInRoom hiddenInRoom, LipstickStyle styleInfo,
                         EyebrowMode eyebrowMode, EyebrowMode eyebrow3dMode, String profile) {
            super(guid, 1.0f, beautyMode, sourceType, false, imagePath, null, null, profile, eyebrowMode, "",
                    TextureSupportedMode.ALL, hiddenInRoom, true, WigColoringMode.NONE, FaceArtLayer2.NO,
                    modelMode, eyebrow3dMode, HairDyePatternType.NONE, -1f, -1f);
            this.hiddenInRoom = hiddenInRoom;
            this.styleInfo = styleInfo;
        }

        public WigModelMode getModelMode() { return getWigModelMode(); }
        public HiddenInRoom getHiddenInRoom() { return hiddenInRoom; }
        public LipstickStyle getStyleInfo() { return styleInfo; }
    }

    /** Colour information of an item. */
    public static class ColorInfo {
        private final List<ColorValue> colors;

        public ColorInfo(List<ColorValue> colors) {
            this.colors = new ArrayList<>(colors);
        }

        public List<ColorValue> getColors() {
            return colors;
        }

        /** The first colour, or 0 (transparent) when there is none. */
        public int getColor() {
            return colors.isEmpty() ? 0 : colors.get(0).getColor();
        }
    }

    /** One effect of a look: the feature and the product applied. */
    public static class Effect {
        public final BeautyMode beautyMode;
        public final String productGuid;

        public Effect(BeautyMode beautyMode, String productGuid) {
            this.beautyMode = beautyMode;
            this.productGuid = productGuid;
        }
    }

    /** The defaults of an effect (hair colour): its feature id and intensities. */
    public static class EffectInfo {
        private final String featureId;
        private final float colorIntensity;
        private final float shineIntensity;

        public EffectInfo(String featureId, float colorIntensity, float shineIntensity) {
            this.featureId = featureId;
            this.colorIntensity = colorIntensity;
            this.shineIntensity = shineIntensity;
        }

        public String getFeatureId() { return featureId; }
        public float getColorIntensity() { return colorIntensity; }
        public float getShineIntensity() { return shineIntensity; }
    }

    /** Accessory placement data. */
    public static class e {
    }

    /** A pattern mask with its eyebrow geometry. */
    public static class Mask {
        public enum FaceContourLayerType { HIGHLIGHT, CONTOUR }

        public enum Position { NONE, HIGHLIGHT, CONTOUR }

        private final String path;
        private final EyebrowMode eyebrowMode;
        private final int positionX;
        private final int positionY;
        private final int sizeA;
        private final int sizeB;
        private final int rotationStart;
        private final int rotationEnd;
        private final int shape;
        private final int arch;
        private final int thickness;
        private final int horizontalOffset;
        private final int verticalOffset;
        private final int archIndex;
        private final boolean symmetric;
        private final boolean mirrored;
        private final int eyeLeftOffset;
        private final int eyeTopOffset;
        private final Position position;

        public Mask(String path, EyebrowMode eyebrowMode, int positionX, int positionY, int sizeA, int sizeB,
                    int rotationStart, int rotationEnd, int shape, int arch, int thickness, int horizontalOffset,
                    int verticalOffset, int archIndex, boolean symmetric, boolean mirrored, int eyeLeftOffset,
                    int eyeTopOffset, Position position) {
            this.path = path;
            this.position = position;
            this.eyebrowMode = eyebrowMode;
            this.positionX = positionX;
            this.positionY = positionY;
            this.sizeA = sizeA;
            this.sizeB = sizeB;
            this.rotationStart = rotationStart;
            this.rotationEnd = rotationEnd;
            this.shape = shape;
            this.arch = arch;
            this.thickness = thickness;
            this.horizontalOffset = horizontalOffset;
            this.verticalOffset = verticalOffset;
            this.archIndex = archIndex;
            this.symmetric = symmetric;
            this.mirrored = mirrored;
            this.eyeLeftOffset = eyeLeftOffset;
            this.eyeTopOffset = eyeTopOffset;
        }

        public String getPath() { return path; }
        public EyebrowMode getEyebrowMode() { return eyebrowMode; }
        /** The face-contour layer the mask draws; NONE for other masks. */
        public Position getPosition() { return position; }
        public int getPositionX() { return positionX; }
        public int getPositionY() { return positionY; }
        public int getSizeA() { return sizeA; }
        public int getSizeB() { return sizeB; }
        public int getRotationStart() { return rotationStart; }
        public int getRotationEnd() { return rotationEnd; }
        public int getEyebrowPositionX() { return positionX; }
        public int getEyebrowPositionY() { return positionY; }
        public int getEyebrowSizeA() { return sizeA; }
        public int getEyebrowSizeB() { return sizeB; }
        public int getEyebrowRotationStart() { return rotationStart; }
        public int getEyebrowRotationEnd() { return rotationEnd; }
        public int getShape() { return shape; }
        public int getArch() { return arch; }
        public int getThickness() { return thickness; }
        public int getHorizontalOffset() { return horizontalOffset; }
        public int getVerticalOffset() { return verticalOffset; }
        public int getArchIndex() { return archIndex; }
        public boolean isSymmetric() { return symmetric; }
        public boolean isMirrored() { return mirrored; }
        public int getEyeLeftOffset() { return eyeLeftOffset; }
        public int getEyeTopOffset() { return eyeTopOffset; }
    }

    /** A look of the template database. */
    public static class LookData {
        public static final LookData EMPTY = new LookData("", "", "", 1.0f, new ComponentTemplate(),
                new ComponentTemplate(), SourceType.DEFAULT, Boolean.FALSE);
        public static final LookData NONE = EMPTY;

        private final String guid;
        private final String imageUrl;
        private final String previewUrl;
        private final String iconUrl;
        private final String extraData;
        private TemplateName templateName;
        private final SourceType sourceType;
        private final boolean paid;
        private boolean downloaded;
        private boolean favorite;
        private boolean unlocked;
        private String rawMetadata;
        private boolean thumbnailMetadata;
        private boolean inplaceMetadata;
        private boolean isNew;

        public LookData(String guid, String imageUrl, String previewUrl, String iconUrl, String extraData,
                        TemplateName templateName, SourceType sourceType, boolean paid) {
            this.guid = guid;
            this.imageUrl = imageUrl;
            this.previewUrl = previewUrl;
            this.iconUrl = iconUrl;
            this.extraData = extraData;
            this.templateName = templateName;
            this.sourceType = sourceType;
            this.paid = paid;
        }

        /** A look with no images, named by its guid. */
        public LookData(String guid, String imageUrl, String previewUrl, float version, ComponentTemplate name,
                        ComponentTemplate description, SourceType sourceType, Boolean paid) {
            this(guid, imageUrl, previewUrl, "", "", new TemplateName(), sourceType, paid != null && paid);
        }

        public String getGuid() { return guid; }
        public String getImageUrl() { return imageUrl; }
        public String getPreviewUrl() { return previewUrl; }
        public String getIconUrl() { return iconUrl; }
        public String getExtraData() { return extraData; }
        public TemplateName getTemplateName() { return templateName; }
        public void setTemplateName(TemplateName templateName) { this.templateName = templateName; }
        public TemplateName getTitle() { return templateName; }
        public String getName() { return templateName.getText(); }
        public SourceType getSourceType() { return sourceType; }
        public boolean isDownloaded() { return downloaded; }
        public void setDownloaded(boolean downloaded) { this.downloaded = downloaded; }
        public boolean isFavorite() { return favorite; }
        public void setFavorite(boolean favorite) { this.favorite = favorite; }
        public Boolean isPaid() { return paid; }
        public boolean isRestricted() { return paid; }
        public Boolean isUnlocked() { return unlocked; }
        public String getRawMetadata() { return rawMetadata; }
        /** The look's stored content (its item metadata JSON); "" when it has none. */
        public String getContent() { return rawMetadata != null ? rawMetadata : ""; }
        public boolean hasThumbnailMetadata() { return thumbnailMetadata; }
        public boolean hasInplaceMetadata() { return inplaceMetadata; }
        /** The local path (file or asset) of the look's image; the same as its image url. */
        public String getPath() { return imageUrl; }
        /** Whether a newer version of the downloaded look is waiting. */
        public boolean isNew() { return isNew; }
        public void setNew(boolean isNew) { this.isNew = isNew; }

        /** Sets the item metadata (JSON) kept with the look and which images it describes. */
        public void setRawMetadata(String rawMetadata, boolean thumbnail, boolean inplace) {
            this.rawMetadata = rawMetadata;
            this.thumbnailMetadata = thumbnail;
            this.inplaceMetadata = inplace;
        }
    }

    /** A look's settings used in live makeup. */
    public static class Look {
        public static final Look EMPTY = new Look("", 0f, 0f);
        public static final Look DEFAULT = new Look("default", 0f, 0f);

        private final String guid;
        private final float ombreRange;
        private final float ombreLineOffset;

        public Look(String guid, float ombreRange, float ombreLineOffset) {
            this.guid = guid;
            this.ombreRange = ombreRange;
            this.ombreLineOffset = ombreLineOffset;
        }

        public String getGuid() { return guid; }
        public float getOmbreRange() { return ombreRange; }
        public float getOmbreLineOffset() { return ombreLineOffset; }
    }
}
