/*
 * Connects the foundation panel to the SKU panel: it logs a Foundation feature event and exposes
 * the panel's SKU unit.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.foundation;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.pf.ymk.model.YMKFeatures;

class FoundationSkuListener
    extends EditingSessionPanel.BasePanelListener
{
    final FaceFoundationPanel panel;

    FoundationSkuListener(FaceFoundationPanel foundationPanel)
    {
        // The base listener is an inner class of EditingSessionPanel, so it needs this qualified
        // super call with the enclosing panel.
        foundationPanel.super();
        panel = foundationPanel;
    }

    @Override
    public void sendFeatureEvent()
    {
        new FeatureEventLogger(YMKFeatures.EventFeature.Foundation).send();
    }

    @Override
    public SkuUnit2 getSkuUnit()
    {
        return panel.skuUnit;
    }
}
