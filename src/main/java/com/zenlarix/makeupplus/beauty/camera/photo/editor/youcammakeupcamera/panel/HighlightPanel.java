/*
 * Specializes the face-contour camera panel for highlight. Its SKU unit builder is limited to the
 * HIGHLIGHT supported mode and to two subtypes. The panel reports HIGHLIGHT as its item subtype,
 * and its SKU listener logs the FaceHighlight feature event.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

public class HighlightPanel extends CameraFaceContourPanel {

    @Override
    SkuUnit2.Builder createSkuUnitBuilder(TemplateData templateData) {
        // The builder accepts both HIGHLIGHT and HIGHLIGHT_CONTOUR items, although getItemSubType
        // reports only HIGHLIGHT.
        return super.createSkuUnitBuilder(templateData).setSupportedMode(SupportedMode.HIGHLIGHT)
                .setSubTypes(ItemSubType.HIGHLIGHT, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    /**
     * Kept as a field so getSkuListener returns the same listener instance each time.
     */
    SkuPanel.FeatureRoomListener skuPanelListener3 = new CameraBasePanel.TryoutListener() {
        @Override
        public void sendFeatureEvent() {
            new FeatureEventLogger(YMKFeatures.EventFeature.FaceHighlight).send();
        }
    };

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return skuPanelListener3;
    }
}
