/*
 * Panel listener tied to one FaceContourPanel: it reports that panel's skuController as the sku
 * unit and logs a face contour pattern feature event each time sendFeatureEvent runs.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facecontour;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.pf.ymk.model.YMKFeatures;

class FaceContourPanelSkuListener extends EditingSessionPanel.BasePanelListener
{
	final FaceContourPanel faceContourPanel;

	FaceContourPanelSkuListener( FaceContourPanel faceContourPanel)
	{
		// The qualified super call makes the given panel the enclosing EditingSessionPanel
		// instance of this inner listener.
		faceContourPanel.super();
		this.faceContourPanel = faceContourPanel;
	}

	@Override
	public SkuUnit2 getSkuUnit()
	{
		return this.faceContourPanel.skuController;
	}

	@Override
	public void sendFeatureEvent()
	{
		new FeatureEventLogger( YMKFeatures.EventFeature.FaceContourPattern).send();
	}
}
