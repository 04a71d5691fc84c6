package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.clrtc;

/**
 * The running call as the makeup panels see it.
 */
public interface CallControl {
    /** A request to the other side is still waiting for its answer. */
    boolean isBusy();
}
