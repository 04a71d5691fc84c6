/*
 * Holds the library view's serializable state: the view type, which starts as album view, and an
 * album id, which stays null until set. The serialization hooks run only default serialization and
 * rethrow any failure as an unchecked exception.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.libraryviewfragment;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.LibraryViewFragment;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Status implements Serializable {
    private static final long serialVersionUID = 1L;
    private LibraryViewFragment.ViewType mViewType = LibraryViewFragment.ViewType.ALBUM_VIEW;
    private Long mAlbumId;

    public Status() {
    }

    public LibraryViewFragment.ViewType getViewType() {
        return this.mViewType;
    }

    public void setViewType(LibraryViewFragment.ViewType mViewType) {
        this.mViewType = mViewType;
    }

    public Long getAlbumId() {
        return this.mAlbumId;
    }

    public void setAlbumId(Long mAlbumId) {
        this.mAlbumId = mAlbumId;
    }

    /**
     * Any read failure, checked or not, surfaces as a RuntimeException that wraps the cause, so
     * callers never see an IOException or ClassNotFoundException from here.
     */
    private void readObject(ObjectInputStream in) {
        try {
            in.defaultReadObject();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private void writeObject(ObjectOutputStream out) {
        try {
            out.defaultWriteObject();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        return builder.toString();
    }
}
