package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

/**
 * Switching the face that the editor works on, when the photo has more than one.
 */
public final class FaceChangeController {

    /**
     * What made the editor change the face.
     */
    public enum Source {
        SWITCH_FACE_BUTTON
    }

    private FaceChangeController() {
    }
}
