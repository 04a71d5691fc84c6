/*
 * Tryout listener for the face contour panel that sends a face contour pattern feature event.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.pf.ymk.model.YMKFeatures;

class FaceContourPatternListener extends CameraBasePanel.TryoutListener {

    FaceContourPatternListener(CameraFaceContourPanel panel) {
        // Binds this inner-class listener to the given panel.
        panel.super();
    }

    @Override
    public void sendFeatureEvent() {
        final FeatureEventLogger tryoutCancelEvent = new FeatureEventLogger(YMKFeatures.EventFeature.FaceContourPattern);
        tryoutCancelEvent.send();
    }
}
