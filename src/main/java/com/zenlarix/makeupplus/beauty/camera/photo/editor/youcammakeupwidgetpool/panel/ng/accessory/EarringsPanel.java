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
 * Earrings version of AccessoryPanelBase. It ties the earrings entry of the edit center to two
 * drawing controllers, one per ear, and to separate left and right color pickers. refreshState
 * resets both sides and then restores picker visibility and enablement from the stored state.
 * applyDrawingForSku enables both pickers, keeps each ear's placement only when Venus has data for
 * it, and then clears or notifies a selection. commitSelection writes the helper's state back, and
 * applyMetadata seeds a fresh state from SKU metadata. Most getters return null when no earrings
 * state exists.
 */
public class EarringsPanel extends AccessoryPanelBase {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EARRINGS;
    }

    @Override
    void refreshState() {
        // Stylist is pointed at this panel's edit center before anything else; reloadEditor
        // repeats only this step.
        Stylist.setEditCenter(getEditCenter());
        // Both ears are reset before their picker state is restored.
        AccessoryDrawingCtrl.get(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING).reset();
        AccessoryDrawingCtrl.get(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING).reset();
        // With no earrings state, the pickers keep their current settings and the ready flag is
        // not set.
        if (getEditCenter().getEarrings() != null) {
            boolean colorPickerVisibleLeft = getEditCenter().getEarrings().isColorPickerVisibleLeft();
            boolean colorPickerVisibleRight = getEditCenter().getEarrings().isColorPickerVisibleRight();
            boolean colorPickerEnabledLeft = getEditCenter().getEarrings().isColorPickerEnabledLeft();
            boolean colorPickerEnabledRight = getEditCenter().getEarrings().isColorPickerEnabledRight();
            String styleName = Stylist.toStyleName(getCurrentPath());
            accessoryHelper.setLeftColorPickerVisible(styleName, colorPickerVisibleLeft);
            accessoryHelper.setRightColorPickerVisible(styleName, colorPickerVisibleRight);
            accessoryHelper.setLeftColorPickerEnabled(styleName, colorPickerEnabledLeft);
            accessoryHelper.setRightColorPickerEnabled(styleName, colorPickerEnabledRight);
            // The ready flag is set only after all four picker flags are applied.
            accessoryHelper.setColorPickerReady(true);
        }
    }

    @Override
    String getCurrentPath() {
        // This gives null when no earrings state exists; getMask follows the same rule.
        return getEditCenter().getEarrings() == null ? null : getEditCenter().getEarrings().getPatternId();
    }

    @Override
    YMKPrimitiveData.Mask getMask() {
        return getEditCenter().getEarrings() == null ? null : getEditCenter().getEarrings().getMask();
    }

    @Override
    void fillDownloadIntent(Intent intent) {
        if (getActivity() != null) {
            intent.setClass(getActivity(), ExtraDownloadActivity.class);
            // These extras tell the download screen which category to list. Earrings also hide the
            // top "new" tab.
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.toCategoryId(CategoryType.EARRINGS));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.accessories_earrings));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.EARRINGS);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
        }
    }

    @Override
    void applyDrawingForSku(String patternId) {
        String styleName = Stylist.toStyleName(patternId);
        // Both pickers are enabled for any pattern id, including an empty one.
        accessoryHelper.setLeftColorPickerEnabled(styleName, true);
        accessoryHelper.setRightColorPickerEnabled(styleName, true);
        // An ear keeps its current placement only when Venus has earring data for that side;
        // otherwise its placement is set to null.
        AccessoryDrawingCtrl.setPlacement(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING, VenusHelper.getInstance().getLeftEarringData() == null ? null : AccessoryDrawingCtrl.get(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING).getPlacement());
        AccessoryDrawingCtrl.setPlacement(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING, VenusHelper.getInstance().getRightEarringData() == null ? null : AccessoryDrawingCtrl.get(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING).getPlacement());
        // An empty or null pattern id clears all drawings; any other id triggers
        // onPatternSelected.
        if (TextUtils.isEmpty(patternId)) {
            AccessoryDrawingCtrl.clearAll();
        } else {
            AccessoryDrawingCtrl.onPatternSelected();
        }
    }

    @Override
    void commitSelection() {
        // The helper's current earrings state replaces the one stored in the edit center.
        DataEditCenter.EarringsEditor state = accessoryHelper.readEarringsState();
        getEditCenter().setEarrings(state);
    }

    @Override
    void applyMetadata(SkuMetadata metadata) {
        ColorBlenderParams rgb = new ColorBlenderParams();
        ColorBlenderParams hsv = new ColorBlenderParams();
        // The new state takes the metadata, an empty pattern id, two default ColorBlenderParams
        // and four flags that all start false.
        getEditCenter().setEarrings(new DataEditCenter.EarringsEditor(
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
    void logFeatureEvent() {
        new FeatureEventLogger(YMKFeatures.EventFeature.Earrings).send();
    }

    @Override
    Stylist.StylistEffect getStylistType() {
        return Stylist.getInstance().earringsEffect;
    }

    @Override
    DataEditCenter createEditor() {
        // The editor is a new DataEditCenter built from the current one. When an earrings state
        // exists, the new center's earrings pattern id is set to empty.
        DataEditCenter state = new DataEditCenter(getEditCenter());
        if (getEditorState() != null) {
            state.getEarrings().setPatternId("");
        }
        return state;
    }

    @Override
    DataEditCenter.DataEditorState getEditorState() {
        return getEditCenter().getEarrings();
    }

    @Override
    void applyVisibility(boolean isVisible) {
        // Visibility always applies to both ears together.
        AccessoryDrawingCtrl.get(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING).setVisible(isVisible);
        AccessoryDrawingCtrl.get(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING).setVisible(isVisible);
    }

    @Override
    void reloadEditor() {
        Stylist.setEditCenter(getEditCenter());
    }
}
