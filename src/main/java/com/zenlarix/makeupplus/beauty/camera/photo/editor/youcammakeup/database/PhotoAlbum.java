package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database;

/**
 * The file record of a photo: its media store id, the path of the file and the bucket it lies in.
 */
public class PhotoAlbum {
    private final long id;
    private final String path;
    private final long bucketId;

    public PhotoAlbum(final long id, final String path, final long bucketId) {
        this.id = id;
        this.path = path;
        this.bucketId = bucketId;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public long getBucketId() {
        return bucketId;
    }
}
