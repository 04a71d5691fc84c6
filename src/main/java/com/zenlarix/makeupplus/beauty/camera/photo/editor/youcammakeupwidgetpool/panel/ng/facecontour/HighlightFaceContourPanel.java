/*
 * Face-contour panel for highlighting: its SKU builder accepts both highlight and
 * highlight-contour subtypes, and it reports HIGHLIGHT as its own subtype. Its feature room
 * listener gives out the panel's current skuController and logs a FaceHighlight event when asked
 * to send one.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facecontour;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

public class HighlightFaceContourPanel extends FaceContourPanel {
    /**
     * skuController is read each time getSkuUnit is called, so the listener follows whatever
     * controller the panel holds at that moment.
     */
    private final SkuPanel.FeatureRoomListener roomListener = new EditingSessionPanel.BasePanelListener() {
        @Override
        public SkuUnit2 getSkuUnit() {
            return HighlightFaceContourPanel.this.skuController;
        }

        @Override
        public void sendFeatureEvent() {
            new FeatureEventLogger(YMKFeatures.EventFeature.FaceHighlight).send();
        }
    };

    @Override
    protected SkuUnit2.Builder createSkuBuilder() {
        // Adding HIGHLIGHT_CONTOUR as well means SKUs of the combined subtype also appear in this
        // panel.
        return super.createSkuBuilder()
                .setSubTypes(ItemSubType.HIGHLIGHT, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public SkuPanel.FeatureRoomListener getFeatureRoomListener() {
        return roomListener;
    }
}
