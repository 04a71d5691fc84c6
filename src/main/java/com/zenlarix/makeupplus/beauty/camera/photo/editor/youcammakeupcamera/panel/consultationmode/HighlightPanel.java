/*
 * Runs the contour panel as the highlight variant: it reports the HIGHLIGHT subtype and hands out
 * its own SKU listener.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

public class HighlightPanel extends OneBrandContourPanel {
    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    /**
     * Unlike the base listener, this one sends a FaceHighlight feature event each time
     * sendFeatureEvent is called.
     */
    SkuPanel.FeatureRoomListener skuPanelListener = new BaseLivePanel.PanelEventListener() {
        @Override
        public void sendFeatureEvent() {
            new FeatureEventLogger(YMKFeatures.EventFeature.FaceHighlight).send();
        }
    };

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return skuPanelListener;
    }
}
