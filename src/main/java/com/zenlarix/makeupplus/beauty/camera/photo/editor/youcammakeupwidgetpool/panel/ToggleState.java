package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel;

/**
 * A panel that can be unavailable for a while (for example until its data is loaded); the menu
 * does not enter it then.
 */
public interface ToggleState {
    boolean isAvailable();
}
