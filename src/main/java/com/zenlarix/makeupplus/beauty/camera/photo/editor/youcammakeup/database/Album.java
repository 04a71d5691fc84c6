/*
 * Immutable holder of one album's listing data. Each getter returns a field that is set once in
 * the constructor, and getAlbumId and getTitle return the same values as getId and getName.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database;

/**
 * A media store bucket (a folder of images) as the album pages list it.
 */
public class Album {
    /**
     * The same id is returned by both getId and getAlbumId.
     */
    private final long id;
    private final String name;
    private final int photoCount;
    private final long coverImageId;
    private final int coverOrientation;
    private final String coverPath;
    private final long dateModified;
    /**
     * The sample flag is stored as given; nothing in the class derives or checks it.
     */
    private final boolean sample;

    public Album(final long id, final String name, final int photoCount, final long coverImageId, final int coverOrientation,
                 final String coverPath, final long dateModified, final boolean sample) {
        this.id = id;
        this.name = name;
        this.photoCount = photoCount;
        this.coverImageId = coverImageId;
        this.coverOrientation = coverOrientation;
        this.coverPath = coverPath;
        this.dateModified = dateModified;
        this.sample = sample;
    }

    public long getId() {
        return id;
    }

    /**
     * Alias of getId: both return the same field.
     */
    public long getAlbumId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Alias of getName: both return the same field, so a null name gives a null title.
     */
    public String getTitle() {
        return name;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public long getCoverImageId() {
        return coverImageId;
    }

    public int getCoverOrientation() {
        return coverOrientation;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public long getDateModified() {
        return dateModified;
    }

    public boolean isSample() {
        return sample;
    }
}
