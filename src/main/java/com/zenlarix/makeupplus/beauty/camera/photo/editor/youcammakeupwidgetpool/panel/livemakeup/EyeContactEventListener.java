/*
 * Feature-room listener that is bound to an eye contact panel, which serves as its outer
 * BaseMakeupPanel instance, and that sends the EyeColor feature event when sendFeatureEvent is
 * called.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.pf.ymk.model.YMKFeatures;

class EyeContactEventListener extends BaseMakeupPanel.PanelEventListener {
  final EyeContactEffectPanel eyeContactPanel;
  EyeContactEventListener(EyeContactEffectPanel eyeContactPanel) {
    // PanelEventListener is an inner class of BaseMakeupPanel
    eyeContactPanel.super();
    this.eyeContactPanel = eyeContactPanel;
  }

  @Override
  public void sendFeatureEvent() {
    new FeatureEventLogger(YMKFeatures.EventFeature.EyeColor).send();
  }
}
