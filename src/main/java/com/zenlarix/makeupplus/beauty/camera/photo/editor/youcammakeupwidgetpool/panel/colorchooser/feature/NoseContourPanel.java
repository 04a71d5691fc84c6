/*
 * Slider panel for the nose contour level. Opening the feature room logs a NoseEnhance event,
 * while the panel reports the CONTOUR_NOSE beauty mode.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.feature;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

public class NoseContourPanel extends BeautifierSliderPanel {

    @Override
    void onSkuChanged() {
        final FeatureEventLogger eventLogger = new FeatureEventLogger(YMKFeatures.EventFeature.NoseEnhance);
        eventLogger.send();
    }

    @Override
    protected void writeValue(final DataEditCenter editCenter, final int progress) {
        editCenter.setNoseContourLevel(progress);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.CONTOUR_NOSE;
    }

    @Override
    protected float readValue(final DataEditCenter editCenter) {

        // A missing edit center or any negative level reads as 0, so a stored -5 puts the slider
        // at 0.
        if (editCenter == null || editCenter.getNoseContourLevel() < 0) {
            return 0;
        }

        return editCenter.getNoseContourLevel();
    }

    @Override
    Stylist.StylistEffect getStylistFeature() {
        return Stylist.getInstance().noseContourEffect;
    }
}
