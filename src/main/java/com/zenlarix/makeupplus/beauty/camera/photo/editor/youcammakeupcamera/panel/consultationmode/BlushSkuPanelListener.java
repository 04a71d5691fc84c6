/*
 * SKU panel listener for the blush panel that logs a blush feature event each time the panel
 * resumes.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.pf.ymk.model.YMKFeatures;

class BlushSkuPanelListener extends BaseConsultationPanel.SkuPanelListener {

    /**
     * The qualified super call binds this inner listener to its owning panel.
     */
    BlushSkuPanelListener(MultiBrandBlushPanel owner) {
        owner.super();
    }

    @Override
    public void onPanelResume() {
        new FeatureEventLogger(YMKFeatures.EventFeature.Blush).send();
    }
}
