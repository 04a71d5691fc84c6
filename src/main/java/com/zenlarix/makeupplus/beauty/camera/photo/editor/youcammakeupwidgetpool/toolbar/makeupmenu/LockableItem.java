package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.makeupmenu;

/**
 * A menu item that turns away taps while the menu is locked, that is while an earlier tap is
 * still being handled.
 */
public interface LockableItem {

    /**
     * Called instead of the item's action for a tap that came while the menu was locked.
     */
    void onLockedTap();
}
