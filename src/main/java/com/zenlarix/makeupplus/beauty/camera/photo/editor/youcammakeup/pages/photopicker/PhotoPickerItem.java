/*
 * Grid entry that carries the Photo and PhotoAlbum found by the loader and passes their ids to
 * PhotoItem; both arguments must be non-null because the constructor reads their ids.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.photopicker;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.Photo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.PhotoAlbum;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photopage.PhotoItem;

final class PhotoPickerItem extends PhotoItem {
    final Photo photo;

    final PhotoAlbum album;

    PhotoPickerItem(final Photo photo, final PhotoAlbum album) {
        super(photo.getId(), album.getId());
        this.photo = photo;
        this.album = album;
    }
}
