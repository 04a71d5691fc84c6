package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.viewer;

import android.app.Activity;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.ImageViewer;

/**
 * Sets up the image viewer of an editing screen with the given fit and zoom settings.
 */
public final class ViewerHelper {
    public ViewerHelper(Activity activity, ImageViewer.Config config) {
        final ImageViewer viewer = activity.findViewById(R.id.panZoomViewer);
        if (viewer != null) {
            viewer.setConfig(config);
        }
    }
}
