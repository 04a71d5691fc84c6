/*
 * Tryout listener bound to a CameraEyelashesPanel as its outer instance through panel.super(); its
 * only behavior here is sending an Eyelashes feature event.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.pf.ymk.model.YMKFeatures;

class EyelashesPanelListener extends CameraBasePanel.TryoutListener {
    EyelashesPanelListener(final CameraEyelashesPanel panel) {
        panel.super();
    }

    @Override
    public void sendFeatureEvent() {
        new FeatureEventLogger(YMKFeatures.EventFeature.Eyelashes).send();
    }
}
