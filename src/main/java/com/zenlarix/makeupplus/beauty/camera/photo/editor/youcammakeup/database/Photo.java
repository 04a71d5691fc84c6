package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;

/**
 * One image of the device's media store: its id, the bucket (album) it lies in, its size and its
 * orientation in degrees.
 */
public class Photo {
    private final long id;
    private final long bucketId;
    private final int width;
    private final int height;
    private final int orientationDegrees;

    public Photo(final long id, final long bucketId, final int width, final int height, final int orientationDegrees) {
        this.id = id;
        this.bucketId = bucketId;
        this.width = width;
        this.height = height;
        this.orientationDegrees = orientationDegrees;
    }

    public long getId() {
        return id;
    }

    /** The media store keeps one row per image, so the image id is the row id. */
    public long getImageId() {
        return id;
    }

    /** Id of the file record (PhotoAlbum) of this photo: the same media store row. */
    public long getAlbumId() {
        return id;
    }

    public long getPhotoAlbumId() {
        return id;
    }

    public long getBucketId() {
        return bucketId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The engine's orientation constant named ImageRotate plus the degrees (0, 90, 180, 270);
     * ImageRotate0 when there is no such constant.
     */
    public UIImageOrientation getOrientation() {
        try {
            return (UIImageOrientation) UIImageOrientation.class.getField("ImageRotate" + orientationDegrees).get(null);
        } catch (Throwable t) {
            return (UIImageOrientation) UIImageOrientation.ImageRotate0;
        }
    }
}
