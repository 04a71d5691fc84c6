/*
 * Supplies the hair-dye panel's listener with its SKU unit and feature-event logging.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.hairdye;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.pf.ymk.model.YMKFeatures;

import javax.annotation.Nonnull;

class HairDyeSkuListener
  extends EditingSessionPanel.BasePanelListener
{
  final HairDyePanel hairDyePanel;

  HairDyeSkuListener(HairDyePanel hairDyePanel) {
    // Qualified superclass constructor call, needed because the parent listener is an inner class
    // whose enclosing instance is the panel.
    hairDyePanel.super();
    this.hairDyePanel = hairDyePanel;
  }
  
  @Override
  public void sendFeatureEvent()
  {
    new FeatureEventLogger(YMKFeatures.EventFeature.HairDye).send();
  }
  
  @Override
  @Nonnull
  public SkuUnit2 getSkuUnit()
  {
    // Reads the panel's field on each call, so it returns whichever session the panel holds then.
    return hairDyePanel.styleSession;
  }
}
