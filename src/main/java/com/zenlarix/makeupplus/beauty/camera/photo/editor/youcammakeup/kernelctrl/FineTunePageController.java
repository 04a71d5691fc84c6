package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

/**
 * The fine-tune page of the editor, where the face points are adjusted by hand.
 */
public final class FineTunePageController {

    /**
     * What happened on the fine-tune page.
     */
    public enum Source {
        CLOSE
    }

    private FineTunePageController() {
    }
}
