/*
 * Sends a lip color feature event each time the bound SKU panel opens.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.pf.ymk.model.YMKFeatures;

class LipstickSkuPanelListener extends BaseConsultationPanel.SkuPanelListener {
    LipstickSkuPanelListener(MultiBrandLipstickPanel panel) {
        // Qualified super call: the given panel becomes the enclosing instance of the inner
        // listener class.
        panel.super();
    }

    @Override
    public void onOpen() {
        (new FeatureEventLogger(YMKFeatures.EventFeature.LipColor)).send();
    }
}
