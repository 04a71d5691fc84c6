/*
 * Toggle panel for red-eye removal. The on/off flag lives in the edit center as a nullable
 * Boolean, and null makes hasState report that no state is stored. Rendering uses the stylist's
 * red-eye removal effect through a reload-plus-makeup task.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.toggles;

import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

public class RedEyeRemovalPanel extends BaseToggleEffectPanel {

    @Override
    void onSkuSelected() {
        new FeatureEventLogger(YMKFeatures.EventFeature.RedEyeRemoval).send();
    }

    @Override
    protected void saveState(DataEditCenter editCenter, boolean isOn) {
        editCenter.setRedEyeRemoval(isOn);
    }

    @Override
    boolean hasState(DataEditCenter editCenter) {
        return editCenter != null && editCenter.getRedEyeRemoval() != null;
    }

    @Override
    void loadState(DataEditCenter editCenter) {
        setToggled(editCenter.getRedEyeRemoval());
    }

    @Override
    void resetState(DataEditCenter editCenter) {
        editCenter.setRedEyeRemoval(false);
        setToggled(false);
    }

    @Override
    Stylist.StylistEffect getStylistItem() {
        return Stylist.getInstance().redEyeRemoval;
    }

    @Override
    BeautifierTaskInfo getTaskInfo() {
        return BeautifierTaskInfo.builder().reload().makeup().build();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.RED_EYE_REMOVAL;
    }

    @Override
    protected int getVisibilityFlag() {
        return View.VISIBLE;
    }
}
