/*
 * Contour panel fixed to the highlight sub-type; each time the panel resumes, it sends a
 * FaceHighlight feature event after the base resume handling.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

/**
 * Highlight color selection panel
 */
public class HighlightMakeupPanel extends ContourEffectPanel
{
    @Override
    public ItemSubType getSubType()
    {
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        new FeatureEventLogger(YMKFeatures.EventFeature.FaceHighlight).send();
    }
}
