/*
 * Hands the eyeliner panel's series to the shared panel listener and sends the eyeliner feature
 * event when asked.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeliner;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.pf.ymk.model.YMKFeatures;

class EyelinerSkuListener extends EditingSessionPanel.BasePanelListener {
  final EyelinerPanel panel;

  EyelinerSkuListener(EyelinerPanel panel) {
    // BasePanelListener is an inner class of the panel type, so it needs the panel as its
    // enclosing instance.
    panel.super();
    this.panel = panel;
  }

  @Override
  public SkuUnit2 getSkuUnit() {
    return panel.skuSeries;
  }

  @Override
  public void sendFeatureEvent() {
    new FeatureEventLogger(YMKFeatures.EventFeature.EyeLiner).send();
  }

  public void onDetach() {

  }
}
