/*
 * Lists the build modes; isCurrent compares a constant's name, ignoring case, with one string
 * resource, so at most one of the three modes can match.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting;

import retention.annotation.RetentionMarker;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

@RetentionMarker
public enum BuildMode {
    NORMAL,
    SECRET,
    BRAND;

    public boolean isCurrent() {
        return name().equalsIgnoreCase(Globals.getInstance().getString(R.string.FN_ENABLE_INPUT_SKU_SECRET_IDS));
    }
}
