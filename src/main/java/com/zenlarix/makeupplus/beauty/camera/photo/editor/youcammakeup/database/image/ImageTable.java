package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.image;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.MediaRepository;

/**
 * The images the editor can open: the media store's images, by id.
 */
public final class ImageTable {
    private ImageTable() {
    }

    /** True when the media store holds an image with this id. */
    public static boolean contains(final Long imageId) {
        return imageId != null && imageId >= 0 && MediaRepository.getRecentDb().findById(imageId) != null;
    }
}
