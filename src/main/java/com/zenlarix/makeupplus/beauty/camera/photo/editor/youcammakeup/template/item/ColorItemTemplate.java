/*
 * Holds the attributes of one color item as final strings and final lists of untyped entries. A
 * new instance, like the shared DEFAULT, carries only empty strings and empty immutable lists.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.item;

import com.pf.common.annotation.KeepAnnotation;

import java.util.Collections;
import java.util.List;

@KeepAnnotation
public class ColorItemTemplate {

    /**
     * Built by the public no-argument constructor, so it holds only empty values. It can be shared
     * because no field can be reassigned and its lists reject changes.
     */
    public static final ColorItemTemplate DEFAULT = new ColorItemTemplate();

    public final String attr_sku_guid;
    public final String attr_guid;
    public final String attr_item_thumbnail;
    public final String attr_item_thumbnail_indexed;
    public final String attr_item_palette_thumbnail;
    public final String attr_color_number;
    public final String attr_color_intensities;
    public final String attr_shine_intensities;
    public final String attr_hair_dye_mode;
    /**
     * The seven lists use Collections.emptyList(), which throws UnsupportedOperationException on
     * add. They hold Object entries, so a reader has to cast each element.
     */
    public final List<Object> patterns = Collections.emptyList();
    public final List<Object> colors = Collections.emptyList();
    public final List<Object> shimmer_intensities = Collections.emptyList();
    public final List<Object> color_is_shimmers = Collections.emptyList();
    public final List<Object> styles = Collections.emptyList();
    public final List<Object> supported_patterns = Collections.emptyList();
    public final List<Object> textures = Collections.emptyList();

    public ColorItemTemplate() {
        attr_sku_guid = "";
        attr_guid = "";
        attr_item_thumbnail = "";
        attr_item_thumbnail_indexed = "";
        attr_item_palette_thumbnail = "";
        attr_color_number = "";
        attr_color_intensities = "";
        attr_shine_intensities = "";
        attr_hair_dye_mode = "";
    }

}
