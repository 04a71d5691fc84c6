/*
 * Connects the eye shadow panel to the editing session. It logs an EyeShadow feature event when
 * asked, does nothing on close, and exposes the panel's SkuUnit2 as the session's SKU source.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeshadow;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.pf.ymk.model.YMKFeatures;

class EyeShadowSkuListener extends EditingSessionPanel.BasePanelListener {
    final EyeShadowPanel panel;

    EyeShadowSkuListener(EyeShadowPanel eyeShadowPanel) {
        // BasePanelListener is an inner class of EditingSessionPanel, so it needs an enclosing
        // instance. The panel passed in serves as that instance.
        eyeShadowPanel.super();
        panel = eyeShadowPanel;
    }

    @Override
    public void sendFeatureEvent() {
        // A new logger is created on each call, and the event is sent immediately.
        new FeatureEventLogger(YMKFeatures.EventFeature.EyeShadow).send();
    }

    @Override
    public void onClose() {
    }

    @Override
    public SkuUnit2 getSkuUnit() {
        return panel.skuUnit2;
    }
}
