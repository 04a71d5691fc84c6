package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel;

/**
 * Marks a panel that edits more than one beauty mode. When its image state changes, the Stylist's
 * mode is cleared instead of kept.
 */
public interface MultiModePanel {
}
