package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.albumpage;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.Album;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.LibraryItem;

/**
 * An album row: its name, photo count and the image shown as its thumbnail.
 */
public class AlbumItem extends LibraryItem {
    final long albumId;
    final String albumName;
    private final int photoCount;
    private final long thumbnailId;
    private final boolean sampleAlbum;
    private final Album album;

    public AlbumItem(final Album album) {
        super(album.getId(), album.getId());
        this.albumId = album.getId();
        this.albumName = album.getName();
        this.photoCount = album.getPhotoCount();
        this.thumbnailId = album.getCoverImageId();
        this.sampleAlbum = album.isSample();
        this.album = album;
    }

    /** The album this row shows. */
    public Album toAlbum() {
        return album;
    }

    @Override
    public long getAlbumId() {
        return albumId;
    }

    public String getDisplayName() {
        return albumName;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    /** The media store id of the cover image, -1 when the album has none. */
    public long getThumbnailId() {
        return thumbnailId;
    }

    public boolean isSampleAlbum() {
        return sampleAlbum;
    }
}
