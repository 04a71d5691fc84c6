/*
 * Describes one look: identifying strings, localized names, mask layers grouped by kind, eyebrow
 * and lipstick modes, color palettes, enlargement values and a premium flag. The nested classes
 * mirror the nested lists. Each mask wrapper holds MaskItem entries, each Palette holds
 * PaletteColor entries, and name holds LocalizedNames elements that toNameJson can turn into JSON.
 * Every constructor is private and sets only empty strings, empty immutable lists and false, so
 * DEFAULT is the only instance this class creates.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.item;

import com.pf.common.annotation.KeepAnnotation;

import java.util.Collections;
import java.util.List;

@KeepAnnotation
public class LookTemplate {

    /**
     * Shared empty look. It can be handed out freely because none of its fields can be reassigned
     * and its empty lists reject additions.
     */
    public static final LookTemplate DEFAULT = new LookTemplate();

    public final String attr_guid;

    public final String attr_thumbnail;

    public final String attr_sku_guid;
    public final String attr_supported_mode;
    public final String attr_texture_supported_mode;

    /**
     * A list rather than one object. Each LocalizedNames element can be passed to toNameJson,
     * which keeps only the first name from each locale list.
     */
    public final List<LocalizedNames> name = Collections.emptyList();

    /**
     * PatternMask, TattooMask and ColoredMask have the same shape, a single list of MaskItem. The
     * three lists differ only in which field of the look holds them.
     */
    public final List<PatternMask> pattern_mask = Collections.emptyList();

    @KeepAnnotation
    public static class PatternMask {
        public final List<MaskItem> mask = Collections.emptyList();

        private PatternMask() {}
    }

    public final List<TattooMask> tattoo_mask = Collections.emptyList();

    @KeepAnnotation
    public static class TattooMask {
        public final List<MaskItem> mask = Collections.emptyList();

        private TattooMask() {}
    }

    public final List<ColoredMask> colored_mask = Collections.emptyList();

    @KeepAnnotation
    public static class ColoredMask {
        public final List<MaskItem> mask = Collections.emptyList();

        private ColoredMask() {}
    }

    /**
     * EyebrowMode, Eyebrow3dMode and LipstickProfile each carry one attr_type string, which
     * defaults to empty.
     */
    public final List<EyebrowMode> eyebrow_mode = Collections.emptyList();

    @KeepAnnotation
    public static class EyebrowMode {
        public final String attr_type;

        private EyebrowMode() {
            attr_type = "";
        }
    }

    public final List<Eyebrow3dMode> eyebrow_mode_3d = Collections.emptyList();

    @KeepAnnotation
    public static class Eyebrow3dMode {
        public final String attr_type;

        private Eyebrow3dMode() {
            attr_type = "";
        }
    }

    public final List<LipstickProfile> lipstick_profile = Collections.emptyList();

    @KeepAnnotation
    public static class LipstickProfile {
        public final String attr_type;

        private LipstickProfile() {
            attr_type = "";
        }
    }

    public final String attr_wig_model_mode;
    public final String attr_wig_coloring_mode;
    public final String attr_hidden_in_room;
    public final String attr_face_art_layer2;

    /**
     * Two levels deep: each Palette's palette_guid list holds PaletteColor entries, not plain guid
     * strings.
     */
    public final List<Palette> palettes = Collections.emptyList();

    @KeepAnnotation
    public static class Palette {
        public final List<PaletteColor> palette_guid = Collections.emptyList();

        private Palette() {}
    }

    /**
     * Declared beside Palette rather than inside it. Its intensities, radius and inner_text are
     * all strings, so any numeric value stays as text until a reader converts it.
     */
    @KeepAnnotation
    public static class PaletteColor {
        public final String attr_color_intensities;
        public final String attr_radius;
        public final String inner_text;

        private PaletteColor() {
            attr_color_intensities = "";
            attr_radius = "";
            inner_text = "";
        }
    }

    /**
     * The three enlarge values are stored as strings, so any numeric use has to parse them. Their
     * default is empty.
     */
    public final String width_enlarge;
    public final String upper_enlarge;
    public final String lower_enlarge;
    /**
     * The only primitive field. It defaults to false, so a look that never sets it is not premium.
     */
    public final boolean is_premium;

    /**
     * The only place the nine attr_ strings, the three enlarge values and is_premium are assigned.
     * Each receives an empty value or false. The list fields keep the empty lists set by their
     * initializers.
     */
    private LookTemplate() {
        attr_guid = "";
        attr_thumbnail = "";
        attr_sku_guid = "";
        attr_supported_mode = "";
        attr_texture_supported_mode = "";
        attr_wig_model_mode = "";
        attr_wig_coloring_mode = "";
        attr_hidden_in_room = "";
        attr_face_art_layer2 = "";
        width_enlarge = "";
        upper_enlarge = "";
        lower_enlarge = "";
        is_premium = false;
    }

    /**
     * One mask layer entry, used by the pattern, tattoo and colored mask lists. It mixes image
     * sources, eye, brow and model anchor values, their 3d variants and blend settings, and keeps
     * every value as a string.
     */
    @KeepAnnotation
    public static class MaskItem {

        public final String attr_src;
        public final String attr_imagesrc;
        public final String attr_shapesrc;
        public final String attr_eyebottom;
        public final String attr_eyeleft;
        public final String attr_eyeright;
        public final String attr_eyetop;
        public final String attr_eyeshadowside;
        public final String attr_blend_mode;
        public final String attr_intensity;
        public final String attr_side;
        public final String attr_position;
        public final String attr_defaultcolorguid;
        public final String attr_modelanchorlefteye;
        public final String attr_modelanchorleftface;
        public final String attr_modelanchorrighteye;
        public final String attr_modelanchorrightface;
        public final String attr_wigshadowstrength;
        public final String attr_basicbrowhead;
        public final String attr_basicbrowtail;
        public final String attr_basicbrowtop;
        public final String attr_basiceyehead;
        public final String attr_basiceyetail;
        public final String attr_basiceyetop;
        public final String attr_browhead;
        public final String attr_browtail;
        public final String attr_browtop;
        public final String attr_modelanchorleft;
        public final String attr_modelanchorright;
        public final String attr_eyewearwidth;
        public final String attr_modelanchorlefttop;
        public final String attr_modelanchorleftbottom;
        public final String attr_modelanchorrighttop;
        public final String attr_modelanchorrightbottom;
        public final String attr_defaultcolor;
        public final String attr_secondsrc;
        public final String attr_thumbnail;
        /**
         * The only list in MaskItem; every other member is a single string.
         */
        public final List<String> color = Collections.emptyList();
        public final String attr_hair_warping_strength;
        public final String attr_obb_path;
        public final String attr_occluder_path;
        public final String attr_browpositionx;
        public final String attr_browpositiony;
        public final String attr_browthickness;
        public final String attr_browcurvature;
        public final String attr_browdefinition;
        public final String attr_shapesrc3d;
        public final String attr_browhead3d;
        public final String attr_browtop3d;
        public final String attr_browtail3d;
        public final String attr_basicbrowhead3d;
        public final String attr_basicbrowtop3d;
        public final String attr_basicbrowtail3d;
        public final String attr_basiceyehead3d;
        public final String attr_basiceyetop3d;
        public final String attr_basiceyetail3d;
        public final String attr_oversizedratio;
        public final String attr_upperhead3d;
        public final String attr_uppermiddle3d;
        public final String attr_uppertail3d;
        public final String attr_lowerhead3d;
        public final String attr_lowermiddle3d;
        public final String attr_lowertail3d;
        public final String attr_feathersrc3d;
        public final String attr_browgoldenratio;
        public final String attr_browmatchthickness;
        public final String attr_browheadlocation;
        public final String attr_browtaillocation;

        /**
         * Gives every string member an empty value. The color list keeps the empty immutable list
         * from its field initializer, which runs before this body.
         */
        private MaskItem() {
            attr_src = "";
            attr_imagesrc = "";
            attr_shapesrc = "";
            attr_eyebottom = "";
            attr_eyeleft = "";
            attr_eyeright = "";
            attr_eyetop = "";
            attr_eyeshadowside = "";
            attr_blend_mode = "";
            attr_intensity = "";
            attr_side = "";
            attr_position = "";
            attr_defaultcolorguid = "";
            attr_modelanchorlefteye = "";
            attr_modelanchorleftface = "";
            attr_modelanchorrighteye = "";
            attr_modelanchorrightface = "";
            attr_wigshadowstrength = "";
            attr_basicbrowhead = "";
            attr_basicbrowtail = "";
            attr_basicbrowtop = "";
            attr_basiceyehead = "";
            attr_basiceyetail = "";
            attr_basiceyetop = "";
            attr_browhead = "";
            attr_browtail = "";
            attr_browtop = "";
            attr_modelanchorleft = "";
            attr_modelanchorright = "";
            attr_eyewearwidth = "";
            attr_modelanchorlefttop = "";
            attr_modelanchorleftbottom = "";
            attr_modelanchorrighttop = "";
            attr_modelanchorrightbottom = "";
            attr_defaultcolor = "";
            attr_secondsrc = "";
            attr_thumbnail = "";
            attr_hair_warping_strength = "";
            attr_obb_path = "";
            attr_occluder_path = "";
            attr_browpositionx = "";
            attr_browpositiony = "";
            attr_browthickness = "";
            attr_browcurvature = "";
            attr_browdefinition = "";
            attr_shapesrc3d = "";
            attr_browhead3d = "";
            attr_browtop3d = "";
            attr_browtail3d = "";
            attr_basicbrowhead3d = "";
            attr_basicbrowtop3d = "";
            attr_basicbrowtail3d = "";
            attr_basiceyehead3d = "";
            attr_basiceyetop3d = "";
            attr_basiceyetail3d = "";
            attr_oversizedratio = "";
            attr_upperhead3d = "";
            attr_uppermiddle3d = "";
            attr_uppertail3d = "";
            attr_lowerhead3d = "";
            attr_lowermiddle3d = "";
            attr_lowertail3d = "";
            attr_feathersrc3d = "";
            attr_browgoldenratio = "";
            attr_browmatchthickness = "";
            attr_browheadlocation = "";
            attr_browtaillocation = "";
        }
    }

}
