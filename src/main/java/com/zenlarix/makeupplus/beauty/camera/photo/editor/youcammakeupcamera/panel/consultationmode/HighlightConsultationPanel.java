/*
 * Configures a SKU consultation panel for the highlight item subtype and logs a face highlight
 * feature event each time its feature room opens.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

public class HighlightConsultationPanel extends BaseSkuConsultationPanel {

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    /**
     * Held in a field so getSkuListener returns the same listener instance on every call.
     */
    SkuPanel.FeatureRoomListener skuListener = new SkuPanelListener() {
        @Override
        public void onOpen() {
            new FeatureEventLogger(YMKFeatures.EventFeature.FaceHighlight).send();
        }
    };

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return skuListener;
    }

}
