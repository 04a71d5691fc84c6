package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.unit;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

/**
 * The image a look thumbnail shows until the look's own thumbnail is loaded. It is the same
 * default look image the look panels fall back to.
 */
public final class ThumbnailPlaceholder {

    private ThumbnailPlaceholder() {
    }

    public static int getResId() {
        return R.drawable.store_natural_default;
    }
}
