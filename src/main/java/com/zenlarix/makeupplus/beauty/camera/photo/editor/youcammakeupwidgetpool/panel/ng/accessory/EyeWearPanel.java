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
 * Eyewear panel with a single color picker, driven by the eyewear state in DataEditCenter.
 */
public class EyeWearPanel extends AccessoryPanelBase {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_WEAR;
    }

    @Override
    protected void applyAndUpdate() {
        // Eyewear is applied, then refreshed, and only then is the stored picker visibility
        // pushed.
        accessoryHelper.applyEyeWear(getEditCenter(), getFaceIndex());
        accessoryHelper.refreshEyeWear();
        if (getEditCenter().getEyeWearState() != null) {
            boolean colorPickerVisible = getEditCenter().getEyeWearState().isColorPickerVisible();
            // The raw pattern id is passed here, not a Stylist style name. Without an eyewear
            // state, neither the picker nor the ready flag is touched.
            accessoryHelper.setEyeWearColorPickerVisible(getCurrentPatternId(), colorPickerVisible);
            accessoryHelper.setColorPickerReady(true);
        }
    }

    @Override
    protected String getCurrentPatternId() {
        return getEditCenter().getEyeWearState() == null ? null : getEditCenter().getEyeWearState().getPatternId();
    }

    @Override
    protected YMKPrimitiveData.Mask getCurrentMask() {
        return getEditCenter().getEyeWearState() == null ? null : getEditCenter().getEyeWearState().getMask();
    }

    @Override
    protected void prepareDownloadIntent(Intent intent) {
        if (getActivity() != null) {
            // Eyewear opens ExtraDownloadCategoryActivity and does not send the hide-new-tab
            // extra.
            intent.setClass(getActivity(), ExtraDownloadCategoryActivity.class);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.toCategoryId(CategoryType.EYE_WEAR));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.accessories_eyewear));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.EYE_WEAR);
        }
    }

    @Override
    protected void onPatternChanged(String styleName) {
        // Placement is null when VenusHelper has no eyewear data.
        accessoryHelper.setEyeWearPlacement(VenusHelper.getInstance().getEyeWearData() == null ? null : AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).getPlacement());
        // Only a clear is reported to AccessoryDrawingCtrl. A new selection does not call
        // onPatternSelected and does not enable any picker.
        if (TextUtils.isEmpty(styleName)) {
            AccessoryDrawingCtrl.clearAll();
        }
    }

    @Override
    protected void updateStateFromHelper() {
        DataEditCenter.EyeWearState state = accessoryHelper.readEyeWearState();
        getEditCenter().setEyeWearState(state);
    }

    @Override
    void resetState(SkuMetadata metadata) {
        NativeColor rgb = new NativeColor();
        // Reset state has an empty pattern id, a fresh color and the picker flag false.
        getEditCenter().setEyeWearState(new DataEditCenter.EyeWearState(
                metadata,
                "",
                rgb,
                false));
    }

    @Override
    void sendFeatureEvent() {
        new FeatureEventLogger(YMKFeatures.EventFeature.EyeWear).send();
    }

    @Override
    Stylist.StylistEffect getStylistEffect() {
        return Stylist.getInstance().eyeWearEffect;
    }

    @Override
    protected void setPreviewVisible(boolean isVisible){
        accessoryHelper.setEyeWearVisible(isVisible);
    }

    @Override
    DataEditCenter createClearedEditCenter() {
        // Only the new center's pattern id is cleared. The check uses the current center's eyewear
        // state, so the copy is expected to carry one whenever the current center does.
        DataEditCenter state = new DataEditCenter(getEditCenter());
        if (getAccessoryState() != null) {
            state.getEyeWearState().setPatternId("");
        }
        return state;
    }

    @Override
    DataEditCenter.DataEditorState getAccessoryState() {
        return getEditCenter().getEyeWearState();
    }

    @Override
    void applyCurrent() {
       // Applies only, with no refresh and no picker update.
       accessoryHelper.applyEyeWear(getEditCenter(), getFaceIndex());
    }
}
