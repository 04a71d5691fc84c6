package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

/**
 * A camera panel that the camera can close: it closes through its close button and runs the
 * given runnable once it is closed, so the camera can open the next panel after it.
 */
public interface CloseablePanel {

    /** Runs after the panel is closed; null runs nothing. */
    void setEnterRunnable(Runnable runnable);

    /** Closes the panel as its close button does. */
    void clickCloseButton();

    /** Whether the back key may leave the camera; false once the panel has handled it. */
    boolean isFlingEnabled();

    /** Shows the panel's state again once the preview is visible. */
    void refreshUi();
}
