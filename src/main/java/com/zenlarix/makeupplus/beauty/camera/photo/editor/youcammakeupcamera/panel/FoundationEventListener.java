/*
 * Tryout listener tied to a FoundationPanel: sendFeatureEvent sends a YMKTryoutEvent for the
 * Foundation feature, carrying the panel's current tryout page.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKTryoutEvent;
import com.pf.ymk.model.YMKFeatures;

class FoundationEventListener extends CameraBasePanel.TryoutListener {
    final FoundationPanel foundationPanel;

    FoundationEventListener(final FoundationPanel panel) {
        // TryoutListener is an inner class of CameraBasePanel, so the qualified super call makes
        // the given panel its enclosing instance.
        panel.super();
        this.foundationPanel = panel;
    }

    @Override
    public void sendFeatureEvent() {
        new YMKTryoutEvent(YMKFeatures.EventFeature.Foundation, foundationPanel.getTryoutPage()).send();
    }
}
