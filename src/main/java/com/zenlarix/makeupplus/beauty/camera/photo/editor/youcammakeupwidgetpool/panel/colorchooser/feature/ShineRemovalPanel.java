/*
 * Slider panel for shine removal. It fills in the shine-specific parts of the shared
 * BeautifierSliderPanel flow: the slider position is stored as the edit center's float shine
 * removal level, each SKU change logs a shine removal event, and rendering uses the stylist's
 * shine removal effect.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.feature;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

public class ShineRemovalPanel extends BeautifierSliderPanel {

    @Override
    void onSkuChanged() {
        new FeatureEventLogger(YMKFeatures.EventFeature.ShineRemoval).send();
    }

    @Override
    protected void writeValue(DataEditCenter editCenter, int value) {
        editCenter.setShineRemovalLevel((float) value);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SHINE_REMOVAL;
    }

    /**
     * A null edit center or a negative stored level both read as 0. For example, a stored -5 reads
     * as 0, while a stored 40 reads as 40.
     */
    @Override
    protected float readValue(DataEditCenter editCenter) {
        return editCenter != null && editCenter.getShineRemovalLevel() >= 0 ? editCenter.getShineRemovalLevel() : 0;
    }

    @Override
    Stylist.StylistEffect getStylistFeature() {
        return Stylist.getInstance().shineRemoval;
    }
}
