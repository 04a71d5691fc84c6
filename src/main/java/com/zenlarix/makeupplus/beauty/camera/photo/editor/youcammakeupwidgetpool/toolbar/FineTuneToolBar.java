package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar;

/**
 * Fine-tune tool bar of the editor. A session state records which of its tabs waits to be opened.
 */
public final class FineTuneToolBar {
    private FineTuneToolBar() {
    }

    public enum FineTuneTabType {
        /**
         * No fine-tune tab waits to be opened.
         */
        NONE
    }
}
