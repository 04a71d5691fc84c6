/*
 * Slider panel for the eye sparkle level, stored as given. Opening the feature room logs an
 * EyeSparkle event.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.feature;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

public class EyeSparklePanel extends BeautifierSliderPanel {

    @Override
    void onSkuChanged() {
        final FeatureEventLogger eventLogger = new FeatureEventLogger(YMKFeatures.EventFeature.EyeSparkle);
        eventLogger.send();
    }

    @Override
    protected void writeValue(final DataEditCenter editCenter, final int progress) {
        editCenter.setEyeSparkleLevel(progress);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SPARKLE;
    }

    @Override
    protected float readValue(final DataEditCenter editCenter) {
        // A missing edit center or any negative level reads as 0, so a stored -1 puts the slider
        // at 0.
        if (editCenter == null || editCenter.getEyeSparkleLevel() < 0) {
            return 0;
        } else {
            return editCenter.getEyeSparkleLevel();
        }
    }

    @Override
    Stylist.StylistEffect getStylistFeature() {
        return Stylist.getInstance().eyeSparkleEffect;
    }
}
