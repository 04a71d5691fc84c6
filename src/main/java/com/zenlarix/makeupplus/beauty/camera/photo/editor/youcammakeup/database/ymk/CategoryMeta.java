/*
 * Base category metadata with defaults (-1 for ID and time, false for show-new) that subclasses
 * override.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk;

public abstract  class CategoryMeta {

    public  long getCategoryId() {
        return -1;
    }

    public boolean isShowNew() {
        return false;
    }

    public long getLastModified() {
        return -1;
    }
}
