/*
 * Declares four callbacks: show, complete, cancel, and error with a message.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.dialogs;

public interface ConsultationCallbacks {

    void onShow();

    void onComplete();

    void onCancel();

    void onError(String message);

}
