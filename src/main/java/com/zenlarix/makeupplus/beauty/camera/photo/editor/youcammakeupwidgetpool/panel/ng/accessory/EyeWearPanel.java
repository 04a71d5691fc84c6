package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.accessory;

import android.content.Intent;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.NativeColor;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.CategoryType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.ExtraDownloadCategoryActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

/**
 * Eyewear version of AccessoryPanelBase. It ties the edit center's eyewear state to the single
 * drawing controller found through forBeautyMode(EYE_WEAR) and to one color picker. refreshState
 * resets that controller and restores picker visibility. applyDrawingForSku keeps or drops the
 * placement depending on Venus eyewear data. commitSelection and applyMetadata write the eyewear
 * state back into the edit center. Getters return null when no eyewear state exists.
 */
public class EyeWearPanel extends AccessoryPanelBase {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_WEAR;
    }

    @Override
    void refreshState() {
        // Stylist is pointed at this panel's edit center first; reloadEditor does only this step.
        Stylist.setEditCenter(getEditCenter());
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).reset();
        // With no eyewear state, the picker is left untouched and the ready flag is not set.
        if (getEditCenter().getEyeWearState() != null) {
            boolean colorPickerVisible = getEditCenter().getEyeWearState().isColorPickerVisible();
            // The current pattern id is passed as is, not converted to a style name.
            accessoryHelper.setEyeWearColorPickerVisible(getCurrentPath(), colorPickerVisible);
            accessoryHelper.setColorPickerReady(true);
        }
    }

    @Override
    String getCurrentPath() {
        return getEditCenter().getEyeWearState() == null ? null : getEditCenter().getEyeWearState().getPatternId();
    }

    @Override
    YMKPrimitiveData.Mask getMask() {
        return getEditCenter().getEyeWearState() == null ? null : getEditCenter().getEyeWearState().getMask();
    }

    @Override
    void fillDownloadIntent(Intent intent) {
        if (getActivity() != null) {
            // Eyewear opens ExtraDownloadCategoryActivity and does not add the hide-top-new-tab
            // extra.
            intent.setClass(getActivity(), ExtraDownloadCategoryActivity.class);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.toCategoryId(CategoryType.EYE_WEAR));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.accessories_eyewear));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.EYE_WEAR);
        }
    }

    @Override
    void applyDrawingForSku(String styleName) {
        // The placement is kept only when Venus has eyewear data; otherwise it is set to null.
        AccessoryDrawingCtrl.setPlacement(AccessoryDrawingCtrl.AccessoryType.EYEWEAR, VenusHelper.getInstance().getEyeWearData() == null ? null : AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).getPlacement());
        // An empty or null value clears all drawings; a non-empty value changes nothing further
        // here.
        if (TextUtils.isEmpty(styleName)) {
            AccessoryDrawingCtrl.clearAll();
        }
    }

    @Override
    void commitSelection() {
        // The helper's current eyewear state replaces the one in the edit center.
        DataEditCenter.EyeWearState state = accessoryHelper.readEyeWearState();
        getEditCenter().setEyeWearState(state);
    }

    @Override
    void applyMetadata(SkuMetadata metadata) {
        NativeColor rgb = new NativeColor();
        // The new state takes the metadata, an empty pattern id, a default NativeColor and a false
        // flag.
        getEditCenter().setEyeWearState(new DataEditCenter.EyeWearState(
                metadata,
                "",
                rgb,
                false));
    }

    @Override
    void logFeatureEvent() {
        new FeatureEventLogger(YMKFeatures.EventFeature.EyeWear).send();
    }

    @Override
    Stylist.StylistEffect getStylistType() {
        return Stylist.getInstance().eyeWearEffect;
    }

    @Override
    void applyVisibility(boolean isVisible){
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).setVisible(isVisible);
    }

    @Override
    DataEditCenter createEditor() {
        // When an eyewear state exists, the new DataEditCenter's eyewear pattern id is set to
        // empty.
        DataEditCenter state = new DataEditCenter(getEditCenter());
        if (getEditorState() != null) {
            state.getEyeWearState().setPatternId("");
        }
        return state;
    }

    @Override
    DataEditCenter.DataEditorState getEditorState() {
        return getEditCenter().getEyeWearState();
    }

    @Override
    void reloadEditor() {
       Stylist.setEditCenter(getEditCenter());
    }
}
