package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.accessory;

import android.content.Intent;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.ColorBlenderParams;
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
 * Hat version of AccessoryPanelBase. It ties the edit center's hat state to the single drawing
 * controller found through forBeautyMode(HAT) and to one color picker. refreshState resets that
 * controller and restores picker visibility. applyDrawingForSku keeps or drops the placement
 * depending on Venus hat data and clears all drawings for an empty value. commitSelection and
 * applyMetadata write the hat state back into the edit center. Getters return null when no hat
 * state exists.
 */
public class HatPanel extends AccessoryPanelBase {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAT;
    }

    @Override
    void refreshState() {
        // Stylist is pointed at this panel's edit center first; reloadEditor does only this step.
        Stylist.setEditCenter(getEditCenter());
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).reset();
        // With no hat state, the picker is left untouched and the ready flag is not set.
        if (getEditCenter().getHat() != null) {
            boolean colorPickerVisible = getEditCenter().getHat().isColorPickerVisible();
            // The current pattern id is passed as is, and the ready flag follows only after
            // visibility is set.
            accessoryHelper.setHatColorPickerVisible(getCurrentPath(), colorPickerVisible);
            accessoryHelper.setColorPickerReady(true);
        }
    }

    @Override
    String getCurrentPath() {
        return getEditCenter().getHat() == null ? null : getEditCenter().getHat().getPatternId();
    }

    @Override
    YMKPrimitiveData.Mask getMask() {
        return getEditCenter().getHat() == null ? null : getEditCenter().getHat().getMask();
    }

    @Override
    void fillDownloadIntent(Intent intent) {
        if (getActivity() != null) {
            intent.setClass(getActivity(), ExtraDownloadActivity.class);
            // These extras tell ExtraDownloadActivity to list the hat category with its top "new"
            // tab hidden.
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.toCategoryId(CategoryType.HAT));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.accessories_hat));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.HAT);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
        }
    }

    @Override
    void applyDrawingForSku(String styleName) {
        // The placement is kept only when Venus has hat data; otherwise it is set to null.
        AccessoryDrawingCtrl.setPlacement(AccessoryDrawingCtrl.AccessoryType.HAT, VenusHelper.getInstance().getHatData() == null ? null : AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).getPlacement());
        // An empty or null value clears all drawings; a non-empty value changes nothing further
        // here.
        if (TextUtils.isEmpty(styleName)) {
            AccessoryDrawingCtrl.clearAll();
        }
    }

    @Override
    void commitSelection() {
        // The helper's current hat state replaces the one in the edit center.
        DataEditCenter.HatEditor state = accessoryHelper.readHatState();
        getEditCenter().setHat(state);
    }

    @Override
    void applyMetadata(SkuMetadata metadata) {
        ColorBlenderParams rgb = new ColorBlenderParams();
        // The new state takes the metadata, an empty pattern id, default ColorBlenderParams and a
        // false flag.
        getEditCenter().setHat(new DataEditCenter.HatEditor(
                metadata,
                "",
                rgb,
                false));
    }

    @Override
    void logFeatureEvent() {
        new FeatureEventLogger(YMKFeatures.EventFeature.Hat).send();
    }

    @Override
    Stylist.StylistEffect getStylistType() {
        return Stylist.getInstance().hatEffect;
    }

    @Override
    DataEditCenter createEditor() {
        // When a hat state exists, the new DataEditCenter's hat pattern id is set to empty.
        DataEditCenter state = new DataEditCenter(getEditCenter());
        if (getEditorState() != null) {
            state.getHat().setPatternId("");
        }
        return state;
    }

    @Override
    DataEditCenter.DataEditorState getEditorState() {
        return getEditCenter().getHat();
    }

    @Override
    void applyVisibility(boolean isVisible) {
        // Visibility goes to the hat controller only.
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).setVisible(isVisible);
    }

    @Override
    void reloadEditor() {
        Stylist.setEditCenter(getEditCenter());
    }
}
