/*
 * Slider panel for the eye enlarger level, which is read from and written to the edit center.
 * Opening the feature room logs an EyeEnlarger event.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.feature;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import io.reactivex.Single;

public class EyeEnlargerPanel extends SliderEffectPanel {

    @Override
    void onSkuChanged() {
        final FeatureEventLogger eventLogger = new FeatureEventLogger(YMKFeatures.EventFeature.EyeEnlarger);
        eventLogger.send();
    }

    @Override
    protected void writeValue(final DataEditCenter editCenter, final int progress) {
        editCenter.setEyeEnlargerLevel(progress);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_ENLARGER;
    }

    @Override
    protected float readValue(final DataEditCenter editCenter) {
        // Only levels at or below -1000 read as 0. Other negatives pass through unchanged, so a
        // level of -40 is returned as -40.
        if (editCenter == null || editCenter.getEyeEnlargerLevel() <= -1000) {
            return 0;
        } else {
            return editCenter.getEyeEnlargerLevel();
        }
    }

    @Override
    Stylist.StylistEffect getStylistFeature() {
        return Stylist.getInstance().eyeEnlargerEffect;
    }

    @Override
    protected Single<BeautifierTaskInfo> prepareTask() {
        // Returns an empty task info at once, so nothing is processed before the apply.
        return Single.just(new BeautifierTaskInfo.Builder().build());
    }
}
