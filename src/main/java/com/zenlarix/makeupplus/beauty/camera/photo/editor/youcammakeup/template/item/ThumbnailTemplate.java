/*
 * Pairs a guid with a thumbnail string. The public constructor, and so the shared DEFAULT, leaves
 * both final fields empty.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.item;

import com.pf.common.annotation.KeepAnnotation;

@KeepAnnotation
public class ThumbnailTemplate {

    public static final ThumbnailTemplate DEFAULT = new ThumbnailTemplate();

    public final String attr_guid;
    public final String attr_thumbnail;

    public ThumbnailTemplate() {
        attr_guid = "";
        attr_thumbnail = "";
    }

}
