/*
 * Slider panel for skin smoothing. It fills in the smoothing-specific parts of the shared
 * BeautifierSliderPanel flow: the slider position is stored as the edit center's float smooth
 * level, each SKU change logs a smoothener event, and rendering uses the stylist's skin smoother
 * effect.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.feature;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

public class SkinSmoothingPanel extends BeautifierSliderPanel {

    @Override
    void onSkuChanged() {
        new FeatureEventLogger(YMKFeatures.EventFeature.SkinSmoothener).send();
    }

    @Override
    protected void writeValue(DataEditCenter editCenter, int value) {
        editCenter.setSkinSmoothLevel((float) value);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_SMOOTHER;
    }

    /**
     * A null edit center or a negative stored level both read as 0. For example, a stored -3 reads
     * as 0, while a stored 25 reads as 25.
     */
    @Override
    protected float readValue(DataEditCenter editCenter) {
        return editCenter != null && editCenter.getSkinSmoothLevel() >= 0 ? editCenter.getSkinSmoothLevel() : 0;
    }

    @Override
    Stylist.StylistEffect getStylistFeature() {
        return Stylist.getInstance().skinSmoother;
    }
}
