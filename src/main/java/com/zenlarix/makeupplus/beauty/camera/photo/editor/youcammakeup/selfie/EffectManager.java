package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.selfie;

import com.cyberlink.clgpuimage.IBeautyFilter2;

import java.util.Locale;

/**
 * The camera's color effects, one per preset file under assets/livePreview/pdadj. The label and
 * title of an effect come from its file name; the renderer mode is left unset, because the camera
 * renderer of this build offers no effect modes.
 */
public final class EffectManager {

    private static final EffectManager INSTANCE = new EffectManager();

    public static EffectManager getInstance() {
        return INSTANCE;
    }

    private EffectManager() {
    }

    public static final class Effect {
        /**
         * The preset path (or, for built-in items, their thumbnail path).
         */
        public String name;
        public Info info;
        public Mode mode;
    }

    public static final class Info {
        public String label;
    }

    public static final class Mode {
        private final IBeautyFilter2.EffectMode effectMode;

        Mode(IBeautyFilter2.EffectMode effectMode) {
            this.effectMode = effectMode;
        }

        public IBeautyFilter2.EffectMode getEffectMode() {
            return effectMode;
        }
    }

    /**
     * The effect of a preset path such as "assets://livePreview/pdadj/artistic_orchid.pdadj": its
     * label is the file name without folder and extension ("artistic_orchid").
     */
    public Effect findEffect(String presetPath) {
        final Effect effect = new Effect();
        effect.name = presetPath;
        effect.info = new Info();
        effect.info.label = baseName(presetPath);
        effect.mode = new Mode(null);
        return effect;
    }

    /**
     * The label without its group prefix, first letter upper case: "artistic_orchid" gives
     * "Orchid", "Candy" stays "Candy". With withGroup the group is kept: "Artistic Orchid".
     */
    public static String getEffectTitle(Effect effect, boolean withGroup) {
        if (effect == null || effect.info == null || effect.info.label == null) {
            return "";
        }
        final String label = effect.info.label;
        final int separator = label.indexOf('_');
        if (separator < 0) {
            return capitalize(label);
        }
        final String title = capitalize(label.substring(separator + 1));
        return withGroup ? capitalize(label.substring(0, separator)) + " " + title : title;
    }

    private static String baseName(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        final int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String capitalize(String text) {
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.US) + text.substring(1);
    }
}
