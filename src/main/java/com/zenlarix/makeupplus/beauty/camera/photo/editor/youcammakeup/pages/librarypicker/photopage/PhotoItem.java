/*
 * Library item for one photo, built from an item id and an album id. EMPTY and PLACEHOLDER are
 * separate instances that both carry -1 and -1, so only identity tells them apart.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photopage;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.LibraryItem;

public class PhotoItem extends LibraryItem {
    public static final PhotoItem EMPTY = new PhotoItem(-1, -1);
    public static final PhotoItem PLACEHOLDER = new PhotoItem(-1, -1);

    public PhotoItem(final long id, final long albumId) {
        super(id, albumId);
    }
}
