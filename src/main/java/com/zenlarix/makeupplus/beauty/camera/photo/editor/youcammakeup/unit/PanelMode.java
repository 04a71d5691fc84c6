package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

/**
 * The mode the panel units run in. CONSULTATION is set once a video consultation is joined and
 * its UI is shown.
 */
public enum PanelMode {
    CONSULTATION
}
