/* Stand-in for the maker's live makeup camera library: the live makeup renderer is not rebuilt; this plain stand-in lets the code run (no frames, no effect drawn). */
package com.pf.makeupcam.camera;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds effect configs from what a panel picked (mode, pattern, palette, colors, intensity) and
 * applies them. The live makeup renderer is not rebuilt: applying a config runs it and records
 * its mode in the effect registry, nothing is drawn.
 */
public class ApplyEffectCtrl {
    /** Every mode the live camera can apply. */
    public static final Set<BeautyMode> ALL_EFFECTS = Collections.unmodifiableSet(EnumSet.complementOf(EnumSet.of(BeautyMode.UNDEFINED)));
    /** The modes a look sets. */
    public static final Set<BeautyMode> LOOK_EFFECTS = Collections.unmodifiableSet(EnumSet.copyOf(lookModes()));
    public static final Set<BeautyMode> SUPPORTED_MODES = ALL_EFFECTS;
    public static final Set<BeautyMode> MODES = ALL_EFFECTS;
    public static final Set<BeautyMode> BEAUTY_MODES = LOOK_EFFECTS;
    /** Modes a look change check leaves out. */
    public static final Set<BeautyMode> EXCLUDED_MODES = Collections.unmodifiableSet(EnumSet.of(BeautyMode.COLOR_EFFECT));

    private static List<BeautyMode> lookModes() {
        List<BeautyMode> modes = new ArrayList<>();
        for (BeautyMode mode : BeautyMode.values()) {
            if (mode != BeautyMode.UNDEFINED && mode.shouldBeSavedToLook()) {
                modes.add(mode);
            }
        }
        if (modes.isEmpty()) {
            modes.add(BeautyMode.UNDEFINED);
        }
        return modes;
    }

    /** A config that can be applied to the live camera. */
    public interface EffectConfig {
        /** Runs the config. */
        void execute();

        boolean isEnabled();

        /** The look the config comes from, or null. */
        YMKPrimitiveData.LookData getPrimitiveData();

        default void apply() {
            execute();
        }

        default void prepare() {
            execute();
        }

        default boolean a() {
            return isEnabled();
        }

        default YMKPrimitiveData.LookData c() {
            return getPrimitiveData();
        }

        default String lookGuid() {
            YMKPrimitiveData.LookData look = c();
            return look == null ? null : look.getGuid();
        }

        default String getLookName() {
            YMKPrimitiveData.LookData look = c();
            return look == null || look.getTemplateName() == null ? null : look.getName();
        }
    }

    /** Several configs applied in order. */
    public static class CompositeConfig implements EffectConfig {
        private final List<EffectConfig> configs;

        public CompositeConfig(List<EffectConfig> configs) {
            this.configs = new ArrayList<>(configs);
        }

        @Override
        public void execute() {
            for (EffectConfig config : configs) {
                if (config != null) {
                    config.execute();
                }
            }
        }

        @Override
        public boolean isEnabled() {
            for (EffectConfig config : configs) {
                if (config != null && config.isEnabled()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public YMKPrimitiveData.LookData getPrimitiveData() {
            return null;
        }
    }

    /** What an apply gives back. */
    public static class Result {
        private final EffectConfig config;
        private final boolean applied;

        public Result(EffectConfig config, boolean applied) {
            this.config = config;
            this.applied = applied;
        }

        public EffectConfig getConfig() {
            return config;
        }

        public boolean isApplied() {
            return applied;
        }
    }

    /** The config of one mode built by an EffectBuilder: it records the mode in the registry. */
    public static class EffectParams implements EffectConfig {
        private final BeautyMode mode;
        private final boolean enabled;
        private final Map<String, Object> values;

        EffectParams(BeautyMode mode, boolean enabled, Map<String, Object> values) {
            this.mode = mode;
            this.enabled = enabled;
            this.values = values;
        }

        @Override
        public void execute() {
            if (mode == null) {
                return;
            }
            if (enabled) {
                BeautyEffectRegistry.getInstance().addMode(mode);
            } else {
                BeautyEffectRegistry.getInstance().removeMode(mode);
            }
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public YMKPrimitiveData.LookData getPrimitiveData() {
            return null;
        }
    }

    /** Collects what a panel picked for one mode and builds its config. */
    public static class EffectBuilder {
        final Map<String, Object> values = new LinkedHashMap<>();
        private List<YMKPrimitiveData.ColorValue> colors = Collections.emptyList();
        private boolean enabled = true;

        public EffectBuilder() {
        }

        public EffectBuilder(BeautyMode mode) {
            values.put("mode", mode);
        }

        public EffectBuilder setBeautyMode(BeautyMode value) {
            values.put("mode", value);
            return this;
        }
        public EffectBuilder setMode(BeautyMode value) {
            values.put("mode", value);
            return this;
        }
        public EffectBuilder withMode(BeautyMode value) {
            values.put("mode", value);
            return this;
        }
        public EffectBuilder forMode(BeautyMode value) {
            values.put("mode", value);
            return this;
        }
        public EffectBuilder setPattern(String value) {
            values.put("pattern", value);
            return this;
        }
        public EffectBuilder setPatternId(String value) {
            values.put("patternId", value);
            return this;
        }
        public EffectBuilder setPatternGuid(String value) {
            values.put("patternGuid", value);
            return this;
        }
        public EffectBuilder setPatternName(String value) {
            values.put("patternName", value);
            return this;
        }
        public EffectBuilder setPatternKey(String value) {
            values.put("patternKey", value);
            return this;
        }
        public EffectBuilder setSubPatternId(String value) {
            values.put("subPatternId", value);
            return this;
        }
        public EffectBuilder setPaletteGuid(String value) {
            values.put("paletteGuid", value);
            return this;
        }
        public EffectBuilder setPaletteId(String value) {
            values.put("paletteId", value);
            return this;
        }
        public EffectBuilder setColorName(String value) {
            values.put("colorName", value);
            return this;
        }
        public EffectBuilder setColorSuffix(String value) {
            values.put("colorSuffix", value);
            return this;
        }
        public EffectBuilder setItemGuid(String value) {
            values.put("itemGuid", value);
            return this;
        }
        public EffectBuilder setSkuGuid(String value) {
            values.put("skuGuid", value);
            return this;
        }
        public EffectBuilder setSkuSetGuid(String value) {
            values.put("skuSetGuid", value);
            return this;
        }
        public EffectBuilder setCategoryId(String value) {
            values.put("categoryId", value);
            return this;
        }
        public EffectBuilder setIntensity(float value) {
            values.put("intensity", value);
            return this;
        }
        public EffectBuilder setShineIntensity(float value) {
            values.put("shineIntensity", value);
            return this;
        }
        public EffectBuilder setIndex(int value) {
            values.put("index", value);
            return this;
        }
        public EffectBuilder setColorIndex(int value) {
            values.put("colorIndex", value);
            return this;
        }
        public EffectBuilder setPrioritySyncIndex(int value) {
            values.put("prioritySyncIndex", value);
            return this;
        }
        public EffectBuilder setPaused(boolean value) {
            values.put("paused", value);
            return this;
        }
        public EffectBuilder withCompareMode(boolean value) {
            values.put("compareMode", value);
            return this;
        }
        public EffectBuilder setEffectParameters(Object value) {
            values.put("effectParameters", value);
            return this;
        }
        public EffectBuilder setPatternParams(Object value) {
            values.put("patternParams", value);
            return this;
        }
        public EffectBuilder setPatternEffect(Object value) {
            values.put("patternEffect", value);
            return this;
        }
        public EffectBuilder setEffectRequest(Object value) {
            values.put("effectRequest", value);
            return this;
        }
        public EffectBuilder setEffectState(Object value) {
            values.put("effectState", value);
            return this;
        }
        public EffectBuilder setSettings(Object value) {
            values.put("settings", value);
            return this;
        }
        public EffectBuilder setSetting(EffectSetting value) {
            values.put("setting", value);
            return this;
        }
        public EffectBuilder setEffectSettings(Object value) {
            values.put("effectSettings", value);
            return this;
        }
        public EffectBuilder setHairDyeParams(HairDyeParams value) {
            values.put("hairDyeParams", value);
            return this;
        }
        public EffectBuilder setHairColorSetting(HairColorSetting value) {
            values.put("hairColorSetting", value);
            return this;
        }
        public EffectBuilder setEyebrowParams(EyebrowEffectParams value) {
            values.put("eyebrowParams", value);
            return this;
        }
        public EffectBuilder setFaceContour(FaceContourEffect value) {
            values.put("faceContour", value);
            return this;
        }
        public EffectBuilder setFaceData(Object value) {
            values.put("faceData", value);
            return this;
        }
        public EffectBuilder with(FaceEffectData value) {
            values.put("faceEffectData", value);
            return this;
        }
        public EffectBuilder withState(MakeupState value) {
            values.put("state", value);
            return this;
        }
        /** The effect parameters of a pattern effect (as the panel data center resolves them). */
        public EffectBuilder setEffectParams(PatternEffect value) {
            return setPatternEffect(value);
        }

        public EffectBuilder setEffectParams(com.pf.makeupcam.camera.EffectParams value) {
            values.put("effectParams", value);
            return this;
        }

        public EffectBuilder setColors(List<YMKPrimitiveData.ColorValue> colors) {
            this.colors = colors == null ? Collections.<YMKPrimitiveData.ColorValue>emptyList() : new ArrayList<>(colors);
            return this;
        }

        public EffectBuilder setColorValues(List<YMKPrimitiveData.ColorValue> colors) {
            return setColors(colors);
        }

        public EffectBuilder colors(List<YMKPrimitiveData.ColorValue> colors) {
            return setColors(colors);
        }

        public EffectBuilder patternId(String value) {
            return setPatternId(value);
        }

        /** Where the effect's data comes from (for example a product recommendation). */
        public EffectBuilder source(String value) {
            values.put("source", value);
            return this;
        }

        public EffectBuilder patternEffect(PatternEffect value) {
            return setPatternEffect(value);
        }

        public EffectBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public EffectBuilder setItemSubTypes(ItemSubType[] subTypes) {
            values.put("itemSubTypes", subTypes);
            return this;
        }

        public EffectBuilder enableProductCentric() {
            values.put("productCentric", true);
            return this;
        }

        public EffectBuilder enableVideoConsultation() {
            values.put("videoConsultation", true);
            return this;
        }

        BeautyMode mode() {
            return (BeautyMode) values.get("mode");
        }

        /** The i-th color, or null. */
        public YMKPrimitiveData.ColorValue getColor(int index) {
            return index >= 0 && index < colors.size() ? colors.get(index) : null;
        }

        public YMKPrimitiveData.ColorValue getColorAt(int index) {
            return getColor(index);
        }

        public YMKPrimitiveData.ColorValue getColorValue(int index) {
            return getColor(index);
        }

        /** A snapshot of the effect with the i-th color. */
        public EffectSetting getSetting(int index) {
            return new EffectSetting(mode(), new LinkedHashMap<>(values), getColor(index));
        }

        public EffectSetting toSetting(int index) {
            return getSetting(index);
        }

        public EffectSetting createSetting(int index) {
            return getSetting(index);
        }

        public EffectSetting buildSetting(int index) {
            return getSetting(index);
        }

        public EffectSetting getEffectItem(int index) {
            return getSetting(index);
        }

        public EffectSetting createPanelState(int index) {
            return getSetting(index);
        }

        public EffectSetting getEffectAt(int index) {
            return getSetting(index);
        }

        public EffectSetting buildItem(int index) {
            return getSetting(index);
        }

        public EffectSetting layer(int index) {
            return getSetting(index);
        }

        public EffectSetting getEffectParam(int index) {
            return getSetting(index);
        }

        public EffectSetting getEffectParams(int index) {
            return getSetting(index);
        }

        public EffectParams build() {
            return new EffectParams(mode(), enabled, new LinkedHashMap<>(values));
        }

        public EffectConfig build(Object supportedMode) {
            values.put("supportedMode", supportedMode);
            return build();
        }

        public EffectConfig buildConfig() {
            return build();
        }

        public EffectConfig buildEmpty() {
            return new EffectParams(mode(), false, new LinkedHashMap<>(values));
        }
    }

    /** The builder the older callers use; a(...) and b(...) are the short setters. */
    public static class ConfigBuilder extends EffectBuilder {
        public ConfigBuilder a(BeautyMode mode) {
            setBeautyMode(mode);
            return this;
        }

        public ConfigBuilder a(String patternGuid) {
            setPatternGuid(patternGuid);
            return this;
        }

        public ConfigBuilder b(String itemGuid) {
            setItemGuid(itemGuid);
            return this;
        }

        public ConfigBuilder a(List<YMKPrimitiveData.ColorValue> colors) {
            setColors(colors);
            return this;
        }

        @Override
        public ConfigBuilder setBeautyMode(BeautyMode mode) {
            super.setBeautyMode(mode);
            return this;
        }

        @Override
        public ConfigBuilder setPatternId(String value) {
            super.setPatternId(value);
            return this;
        }

        @Override
        public ConfigBuilder setPaletteId(String value) {
            super.setPaletteId(value);
            return this;
        }

        @Override
        public ConfigBuilder setPaletteGuid(String value) {
            super.setPaletteGuid(value);
            return this;
        }

        @Override
        public ConfigBuilder setColors(List<YMKPrimitiveData.ColorValue> colors) {
            super.setColors(colors);
            return this;
        }

        public ConfigBuilder setParameter(Object parameter) {
            values.put("parameter", parameter);
            return this;
        }

        public ConfigBuilder setStyle(Object style) {
            values.put("style", style);
            return this;
        }

        public EffectSetting a(int index) {
            return getSetting(index);
        }

        public EffectSetting buildSnapshot(int index) {
            return getSetting(index);
        }

        public EffectConfig a() {
            return build();
        }
    }

    /**
     * A pattern effect for one mode: its pattern and sub-pattern, palette, source, colours, the
     * palette colours per pattern position and, for eyebrows, the geometry.
     */
    public static class PatternEffect {
        private final BeautyMode mode;
        private final String patternId;
        private final String subPatternId;
        private final String paletteId;
        private final String source;
        private final List<YMKPrimitiveData.ColorValue> colors;
        private final List<PaletteConfig.PaletteColor> paletteColors;
        private final int[] geometry;

        PatternEffect(PatternEffectBuilder b) {
            this.mode = b.mode;
            this.patternId = b.patternId;
            this.subPatternId = b.subPatternId;
            this.paletteId = b.paletteId;
            this.source = b.source;
            this.colors = b.colors;
            this.paletteColors = b.paletteColors;
            this.geometry = b.geometry.clone();
        }

        public BeautyMode getBeautyMode() {
            return mode;
        }

        public String getPatternId() {
            return patternId;
        }

        public String getSubPatternId() {
            return subPatternId;
        }

        public List<YMKPrimitiveData.ColorValue> getColors() {
            return colors;
        }

        public static class PatternEffectBuilder {
            private static final int POSITION_X = 0;
            private static final int POSITION_Y = 1;
            private static final int SIZE_A = 2;
            private static final int SIZE_B = 3;
            private static final int SHAPE = 4;
            private static final int ROTATION_START = 5;
            private static final int ROTATION_END = 6;

            private BeautyMode mode;
            private String patternId;
            private String subPatternId;
            private String paletteId;
            private String source;
            private List<YMKPrimitiveData.ColorValue> colors = Collections.emptyList();
            private List<PaletteConfig.PaletteColor> paletteColors = Collections.emptyList();
            private final int[] geometry = new int[7];

            public PatternEffectBuilder setBeautyMode(BeautyMode mode) {
                this.mode = mode;
                return this;
            }

            public PatternEffectBuilder setMode(BeautyMode mode) {
                return setBeautyMode(mode);
            }

            public PatternEffectBuilder mode(BeautyMode mode) {
                return setBeautyMode(mode);
            }

            public PatternEffectBuilder setPatternId(String patternId) {
                this.patternId = patternId;
                return this;
            }

            public PatternEffectBuilder setPatternGuid(String patternGuid) {
                return setPatternId(patternGuid);
            }

            public PatternEffectBuilder patternId(String patternId) {
                return setPatternId(patternId);
            }

            public PatternEffectBuilder setSubPatternId(String subPatternId) {
                this.subPatternId = subPatternId;
                return this;
            }

            public PatternEffectBuilder setPaletteId(String paletteId) {
                this.paletteId = paletteId;
                return this;
            }

            public PatternEffectBuilder setPaletteGuid(String paletteGuid) {
                return setPaletteId(paletteGuid);
            }

            public PatternEffectBuilder paletteId(String paletteId) {
                return setPaletteId(paletteId);
            }

            /** Where the effect's data comes from (for example a product recommendation). */
            public PatternEffectBuilder setSource(String source) {
                this.source = source;
                return this;
            }

            public PatternEffectBuilder setColors(List<YMKPrimitiveData.ColorValue> colors) {
                this.colors = colors == null ? Collections.<YMKPrimitiveData.ColorValue>emptyList() : new ArrayList<>(colors);
                return this;
            }

            /** The palette colours per pattern position. */
            public PatternEffectBuilder colors(List<PaletteConfig.PaletteColor> paletteColors) {
                this.paletteColors = paletteColors == null
                        ? Collections.<PaletteConfig.PaletteColor>emptyList() : new ArrayList<>(paletteColors);
                return this;
            }

            public PatternEffectBuilder setPositionX(int value) {
                geometry[POSITION_X] = value;
                return this;
            }

            public PatternEffectBuilder setPositionY(int value) {
                geometry[POSITION_Y] = value;
                return this;
            }

            public PatternEffectBuilder setSizeA(int value) {
                geometry[SIZE_A] = value;
                return this;
            }

            public PatternEffectBuilder setSizeB(int value) {
                geometry[SIZE_B] = value;
                return this;
            }

            public PatternEffectBuilder setShape(int value) {
                geometry[SHAPE] = value;
                return this;
            }

            public PatternEffectBuilder setRotationStart(int value) {
                geometry[ROTATION_START] = value;
                return this;
            }

            public PatternEffectBuilder setRotationEnd(int value) {
                geometry[ROTATION_END] = value;
                return this;
            }

            public PatternEffect build() {
                return new PatternEffect(this);
            }
        }
    }

    /** Makes builders for a mode. */
    public static class BuilderFactory {
        public EffectBuilder newBuilder(BeautyMode mode) {
            return new EffectBuilder(mode);
        }
    }

    private final BuilderFactory builderFactory = new BuilderFactory();

    public EffectBuilder newEffectBuilder() {
        return new EffectBuilder();
    }

    public EffectBuilder newEffectBuilder(BeautyMode mode) {
        return new EffectBuilder(mode);
    }

    public EffectBuilder mode(BeautyMode mode) {
        return new EffectBuilder(mode);
    }

    public EffectBuilder getConfigurationBuilder(BeautyMode mode) {
        return new EffectBuilder(mode);
    }

    /**
     * One config for the given modes as the effect registry holds them: a mode with an effect
     * there is turned on, any other is turned off.
     */
    public EffectConfig buildEffectParam(java.util.Collection<BeautyMode> modes) {
        List<EffectConfig> configs = new ArrayList<>();
        if (modes != null) {
            BeautyEffectRegistry registry = BeautyEffectRegistry.getInstance();
            for (BeautyMode mode : modes) {
                if (mode != null) {
                    configs.add(new EffectBuilder(mode).setEnabled(registry.hasEffect(mode)).build());
                }
            }
        }
        return new CompositeConfig(configs);
    }

    public EffectBuilder newBuilder(BeautyMode mode) {
        return new EffectBuilder(mode);
    }

    public ConfigBuilder newBuilder() {
        return new ConfigBuilder();
    }

    public EffectBuilder createBuilder(BeautyMode mode) {
        return new EffectBuilder(mode);
    }

    public EffectBuilder createBuilder() {
        return new EffectBuilder();
    }

    public EffectBuilder createEffectBuilder() {
        return new EffectBuilder();
    }

    public EffectBuilder forMode(BeautyMode mode) {
        return new EffectBuilder(mode);
    }

    public EffectBuilder newEffect(BeautyMode mode) {
        return new EffectBuilder(mode);
    }

    public EffectBuilder newParams() {
        return new EffectBuilder();
    }

    public ConfigBuilder newConfigBuilder() {
        return new ConfigBuilder();
    }

    public ConfigBuilder c() {
        return new ConfigBuilder();
    }

    public BuilderFactory getBuilderFactory() {
        return builderFactory;
    }

    /** Runs the config on the calling thread; the future holds the config. */
    public ListenableFuture<EffectConfig> apply(EffectConfig config) {
        try {
            config.apply();
            return Futures.immediateFuture(config);
        } catch (RuntimeException e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    public ListenableFuture<EffectConfig> applyEffect(EffectConfig config) {
        return apply(config);
    }

    public ListenableFuture<EffectConfig> applyConfig(EffectConfig config) {
        return apply(config);
    }

    public ListenableFuture<EffectConfig> run(EffectConfig config) {
        return apply(config);
    }

    public ListenableFuture<EffectConfig> b(EffectConfig config) {
        return apply(config);
    }
}
