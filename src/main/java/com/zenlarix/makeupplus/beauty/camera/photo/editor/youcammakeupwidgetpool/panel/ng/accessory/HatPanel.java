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
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.ExtraDownloadActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

/**
 * Hat panel with a single color picker, driven by the hat state in DataEditCenter.
 */
public class HatPanel extends AccessoryPanelBase {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAT;
    }

    @Override
    protected void applyAndUpdate() {
        // The hat is applied, then refreshed, and only then is the stored picker visibility
        // pushed.
        accessoryHelper.applyHat(getEditCenter(), getFaceIndex());
        accessoryHelper.refreshHat();
        if (getEditCenter().getHatState() != null) {
            boolean colorPickerVisible = getEditCenter().getHatState().isColorPickerVisible();
            // The raw pattern id is passed, not a style name. Without a hat state, neither the
            // picker nor the ready flag is touched.
            accessoryHelper.setHatColorPickerVisible(getCurrentPatternId(), colorPickerVisible);
            accessoryHelper.setColorPickerReady(true);
        }
    }

    @Override
    protected String getCurrentPatternId() {
        return getEditCenter().getHatState() == null ? null : getEditCenter().getHatState().getPatternId();
    }

    @Override
    protected YMKPrimitiveData.Mask getCurrentMask() {
        return getEditCenter().getHatState() == null ? null : getEditCenter().getHatState().getMask();
    }

    @Override
    protected void prepareDownloadIntent(Intent intent) {
        if (getActivity() != null) {
            intent.setClass(getActivity(), ExtraDownloadActivity.class);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.toCategoryId(CategoryType.HAT));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.accessories_hat));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.HAT);
            // Hat downloads hide the top new tab, as earrings do.
            intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
        }
    }

    @Override
    protected void onPatternChanged(String styleName) {
        // Placement is null when VenusHelper has no hat data.
        accessoryHelper.setHatPlacement(VenusHelper.getInstance().getHatData() == null ? null : AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).getPlacement());
        // Only a clear is reported to AccessoryDrawingCtrl. A new selection does not call
        // onPatternSelected and does not enable the picker.
        if (TextUtils.isEmpty(styleName)) {
            AccessoryDrawingCtrl.clearAll();
        }
    }

    @Override
    protected void updateStateFromHelper() {
        DataEditCenter.HatState state = accessoryHelper.readHatState();
        getEditCenter().setHatState(state);
    }

    @Override
    void resetState(SkuMetadata metadata) {
        NativeColor rgb = new NativeColor();
        // Reset state has an empty pattern id, a fresh color and the picker flag false.
        getEditCenter().setHatState(new DataEditCenter.HatState(
                metadata,
                "",
                rgb,
                false));
    }

    @Override
    void sendFeatureEvent() {
        new FeatureEventLogger(YMKFeatures.EventFeature.Hat).send();
    }

    @Override
    Stylist.StylistEffect getStylistEffect() {
        return Stylist.getInstance().hatEffect;
    }

    @Override
    DataEditCenter createClearedEditCenter() {
        // Only the new center's pattern id is cleared. The check uses the current center's hat
        // state, so the copy is expected to carry one whenever the current center does.
        DataEditCenter state = new DataEditCenter(getEditCenter());
        if (getAccessoryState() != null) {
            state.getHatState().setPatternId("");
        }
        return state;
    }

    @Override
    DataEditCenter.DataEditorState getAccessoryState() {
        return getEditCenter().getHatState();
    }

    @Override
    protected void setPreviewVisible(boolean isVisible) {
        accessoryHelper.setHatVisible(isVisible);
    }

    @Override
    void applyCurrent() {
        // Applies only, with no refresh and no picker update.
        accessoryHelper.applyHat(getEditCenter(), getFaceIndex());
    }
}
