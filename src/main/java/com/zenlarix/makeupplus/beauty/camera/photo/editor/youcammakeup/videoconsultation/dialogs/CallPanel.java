package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.dialogs;

/**
 * The panel shown while a call rings or cannot be answered (ringing, busy).
 */
public interface CallPanel {
    void dismiss();

    /** A line telling how far setting up the call has come. */
    void updateStatus(String status);

    /** The other side answered: the ringing sound stops, the panel stays. */
    void stopRinging();
}
