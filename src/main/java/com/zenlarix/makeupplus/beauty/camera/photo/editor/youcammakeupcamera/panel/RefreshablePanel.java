package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

/**
 * A panel whose filter effect is applied again after the camera has applied a look.
 */
public interface RefreshablePanel {

    void refreshFilter();
}
