package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.unit;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

/**
 * Bundled thumbnails of the look grid.
 */
public final class LookThumbnails {

    private LookThumbnails() {
    }

    /**
     * The thumbnail of the original look (no makeup): the bundled natural look image.
     */
    public static int getOriginalResId() {
        return R.drawable.store_natural_default;
    }
}
