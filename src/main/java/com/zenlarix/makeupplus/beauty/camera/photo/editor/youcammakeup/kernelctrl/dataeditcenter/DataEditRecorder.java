package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;

/**
 * Keeps track of whether the edit of the current photo is saved.
 */
public final class DataEditRecorder {

    private static final class InstanceHolder {
        private static final DataEditRecorder INSTANCE = new DataEditRecorder();
    }

    public static DataEditRecorder getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private DataEditRecorder() {
    }

    /**
     * The photo was saved with its edit: when it is the one being edited, its setting counts as
     * unchanged from now on.
     */
    public void onImageSaved(long imageId) {
        if (imageId == StatusManager.getInstance().getImageId()) {
            BeautifierEditCenter.getInstance().setModified(false);
        }
    }
}
