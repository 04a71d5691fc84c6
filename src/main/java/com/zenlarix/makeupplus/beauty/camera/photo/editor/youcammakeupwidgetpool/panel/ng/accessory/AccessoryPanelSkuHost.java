/*
 * Bridges the sku unit's callbacks to an accessory panel: feature events go to logFeatureEvent,
 * and the sku unit is the panel's skuPanel, read on each call.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.accessory;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;

/**
 * Sku listener of the accessory panel.
 */
class AccessoryPanelSkuHost extends EditingSessionPanel.BasePanelListener {
  final AccessoryPanelBase owner;

  AccessoryPanelSkuHost(final AccessoryPanelBase panel) {
    // The panel is the enclosing instance of the inner base listener.
    panel.super();
    owner = panel;
  }

  @Override
  public void sendFeatureEvent() {
    owner.logFeatureEvent();
  }

  @Override
  public SkuUnit2 getSkuUnit() {
    return owner.skuPanel;
  }
}
