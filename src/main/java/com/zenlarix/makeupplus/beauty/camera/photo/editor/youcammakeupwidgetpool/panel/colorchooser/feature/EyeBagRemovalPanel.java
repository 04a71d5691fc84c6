/*
 * Slider panel for eye bag removal: the slider value is stored as the eye bag removal level, and
 * opening the feature room logs an EyeBagRemoval event.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.feature;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

public class EyeBagRemovalPanel extends BeautifierSliderPanel {

    @Override
    void onSkuChanged() {
        final FeatureEventLogger eventLogger = new FeatureEventLogger(YMKFeatures.EventFeature.EyeBagRemoval);
        eventLogger.send();
    }

    @Override
    protected void writeValue(final DataEditCenter editCenter, final int progress) {
        editCenter.setEyeBagRemovalLevel((float) progress);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BAG_REMOVAL;
    }

    @Override
    protected float readValue(final DataEditCenter editCenter) {

        // A missing edit center or a negative level reads as 0, so a stored -1 puts the slider at
        // 0.
        if (editCenter == null || editCenter.getEyeBagRemovalLevel() < 0) {
            return 0;
        }

        return editCenter.getEyeBagRemovalLevel();
    }

    @Override
    Stylist.StylistEffect getStylistFeature() {
        return Stylist.getInstance().eyeBagRemovalEffect;
    }
}
