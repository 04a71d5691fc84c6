package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.libraryview.ItemViewTag;

/**
 * One tile of the library picker: an item known by its media store id, the album it belongs to
 * and the load state of its thumbnail.
 */
public class LibraryItem {
    private final long id;
    private final long albumId;
    private volatile ItemViewTag.ItemState state = ItemViewTag.ItemState.Init;

    public LibraryItem(final long id, final long albumId) {
        this.id = id;
        this.albumId = albumId;
    }

    public long getId() {
        return id;
    }

    /** The media store id of the photo this item shows. */
    public long getPhotoId() {
        return id;
    }

    public long getImageId() {
        return id;
    }

    public long getItemId() {
        return id;
    }

    public long getAlbumId() {
        return albumId;
    }

    public ItemViewTag.ItemState getState() {
        return state;
    }

    public void setState(final ItemViewTag.ItemState state) {
        this.state = state;
    }
}
