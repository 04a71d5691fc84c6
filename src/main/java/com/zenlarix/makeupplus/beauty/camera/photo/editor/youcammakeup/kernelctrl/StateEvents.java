package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;

/**
 * Events about the state of the image being edited.
 */
public final class StateEvents {

    /**
     * Told when the state of the current image changed.
     */
    public interface Listener {
        void onImageStateChanged(ImageStateChangedEvent event);
    }

    private StateEvents() {
    }
}
