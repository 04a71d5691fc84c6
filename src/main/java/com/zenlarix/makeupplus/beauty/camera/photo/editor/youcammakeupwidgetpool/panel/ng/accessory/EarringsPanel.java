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
 * Earrings panel. Left and right earrings are refreshed and get their color pickers set
 * separately, all from the earrings state in DataEditCenter.
 */
public class EarringsPanel extends AccessoryPanelBase {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EARRINGS;
    }

    @Override
    protected void applyAndUpdate() {
        // Earrings are applied before both sides are refreshed, and only then are the picker flags
        // pushed from the stored state.
        accessoryHelper.applyEarrings(getEditCenter(), getFaceIndex());
        accessoryHelper.refreshLeftEarring();
        accessoryHelper.refreshRightEarring();
        // Without an earrings state, no picker is touched and setColorPickerReady is not called.
        if (getEditCenter().getEarringsState() != null) {
            boolean colorPickerVisibleLeft = getEditCenter().getEarringsState().isColorPickerVisibleLeft();
            boolean colorPickerVisibleRight = getEditCenter().getEarringsState().isColorPickerVisibleRight();
            boolean colorPickerEnabledLeft = getEditCenter().getEarringsState().isColorPickerEnabledLeft();
            boolean colorPickerEnabledRight = getEditCenter().getEarringsState().isColorPickerEnabledRight();
            // Pickers are keyed by style name derived from the pattern id, matching the style name
            // used in onPatternChanged.
            String styleName = Stylist.toStyleName(getCurrentPatternId());
            accessoryHelper.setLeftColorPickerVisible(styleName, colorPickerVisibleLeft);
            accessoryHelper.setRightColorPickerVisible(styleName, colorPickerVisibleRight);
            accessoryHelper.setLeftColorPickerEnabled(styleName, colorPickerEnabledLeft);
            accessoryHelper.setRightColorPickerEnabled(styleName, colorPickerEnabledRight);
            accessoryHelper.setColorPickerReady(true);
        }
    }

    @Override
    protected String getCurrentPatternId() {
        // Null when no earrings state exists yet.
        return getEditCenter().getEarringsState() == null ? null : getEditCenter().getEarringsState().getPatternId();
    }

    @Override
    protected YMKPrimitiveData.Mask getCurrentMask() {
        return getEditCenter().getEarringsState() == null ? null : getEditCenter().getEarringsState().getMask();
    }

    @Override
    protected void prepareDownloadIntent(Intent intent) {
        if (getActivity() != null) {
            intent.setClass(getActivity(), ExtraDownloadActivity.class);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.toCategoryId(CategoryType.EARRINGS));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.accessories_earrings));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.EARRINGS);
            // Earrings downloads hide the top new tab; the eyewear panel does not send this extra.
            intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
        }
    }

    @Override
    protected void onPatternChanged(String patternId) {
        // Both pickers are re-enabled on every pattern change, including a clear.
        String styleName = Stylist.toStyleName(patternId);
        accessoryHelper.setLeftColorPickerEnabled(styleName, true);
        accessoryHelper.setRightColorPickerEnabled(styleName, true);
        // Each side's placement is null when VenusHelper holds no earring data for that side.
        accessoryHelper.setLeftEarringPlacement(VenusHelper.getInstance().getLeftEarringData() == null ? null : AccessoryDrawingCtrl.get(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING).getPlacement());
        accessoryHelper.setRightEarringPlacement(VenusHelper.getInstance().getRightEarringData() == null ? null : AccessoryDrawingCtrl.get(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING).getPlacement());
        // A null or empty id counts as cleared; any other id counts as selected.
        if (TextUtils.isEmpty(patternId)) {
            AccessoryDrawingCtrl.clearAll();
        } else {
            AccessoryDrawingCtrl.onPatternSelected();
        }
    }

    @Override
    protected void updateStateFromHelper() {
        DataEditCenter.EarringsState state = accessoryHelper.readEarringsState();
        getEditCenter().setEarringsState(state);
    }

    @Override
    void resetState(SkuMetadata metadata) {
        // Reset state has an empty pattern id, fresh colors and all four left/right picker flags
        // false.
        NativeColor rgb = new NativeColor();
        NativeColor hsv = new NativeColor();
        getEditCenter().setEarringsState(new DataEditCenter.EarringsState(
                metadata,
                "",
                rgb,
                hsv,
                false,
                false,
                false,
                false));
    }

    @Override
    void sendFeatureEvent() {
        new FeatureEventLogger(YMKFeatures.EventFeature.Earrings).send();
    }

    @Override
    Stylist.StylistEffect getStylistEffect() {
        return Stylist.getInstance().earringsEffect;
    }

    @Override
    DataEditCenter createClearedEditCenter() {
        // Only the new center's pattern id is cleared. The check uses the current center's
        // earrings state, so the copy is expected to carry one whenever the current center does.
        DataEditCenter state = new DataEditCenter(getEditCenter());
        if (getAccessoryState() != null) {
            state.getEarringsState().setPatternId("");
        }
        return state;
    }

    @Override
    DataEditCenter.DataEditorState getAccessoryState() {
        return getEditCenter().getEarringsState();
    }

    @Override
    protected void setPreviewVisible(boolean isVisible) {
        accessoryHelper.setEarringsVisible(isVisible);
    }

    @Override
    void applyCurrent() {
        accessoryHelper.applyEarrings(getEditCenter(), getFaceIndex());
    }
}
