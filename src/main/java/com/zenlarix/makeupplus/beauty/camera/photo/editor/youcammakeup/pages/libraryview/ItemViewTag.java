package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.libraryview;

/**
 * Load states of a library tile: a fresh item is Init, a started thumbnail load makes it Loading,
 * and the load ends it as Loaded or Error.
 */
public final class ItemViewTag {
    private ItemViewTag() {
    }

    public enum ItemState {
        Init,
        Loading,
        Loaded,
        Error
    }
}
