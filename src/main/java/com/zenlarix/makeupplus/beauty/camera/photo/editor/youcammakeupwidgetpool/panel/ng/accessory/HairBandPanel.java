/*
 * Supplies the hair band pieces of an accessory panel. It reads and replaces the hair band entry
 * of the shared edit center, fills the download intent for the hair band category, and drives the
 * drawing controller for the hair band beauty mode. Every method reaches the state through
 * getEditCenter().getHairBand(), which can be null, so the getters return null in that case. Both
 * refreshState and reloadEditor hand the current edit center to the Stylist singleton.
 */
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

public class HairBandPanel extends AccessoryPanelBase {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_BAND;
    }

    @Override
    void refreshState() {
        // The Stylist is pointed at this edit center, and the hair band drawing is reset, before
        // the entry is checked. With no hair band entry, only these two steps run and the panel's
        // enabled state is left as it was.
        Stylist.setEditCenter(this.getEditCenter());
        AccessoryDrawingCtrl.forBeautyMode(this.getBeautyMode()).reset();
        if (this.getEditCenter().getHairBand() != null) {
            boolean isEnable = this.getEditCenter().getHairBand().isEnabled();
            // The selection is set from the pattern id, which is the same value getCurrentPath
            // returns, together with the entry's enabled flag.
            AccessoryPanelHelper.setHairBandSelection(this.getCurrentPath(), isEnable);
            AccessoryPanelHelper.setPanelEnabled(true);
        }
    }

    @Override
    String getCurrentPath() {
        // Returns null rather than throwing when no hair band entry exists, so callers must handle
        // a null path.
        return this.getEditCenter().getHairBand() == null ? null : this.getEditCenter().getHairBand().getPatternId();
    }

    @Override
    YMKPrimitiveData.Mask getMask() {
        return this.getEditCenter().getHairBand() == null ? null : this.getEditCenter().getHairBand().getMask();
    }

    @Override
    void fillDownloadIntent(Intent intent) {
        // With no attached activity there is no context for setClass, so the intent is left
        // untouched.
        if (this.getActivity() != null) {

            intent.setClass(this.getActivity(), ExtraDownloadActivity.class);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.toCategoryId(CategoryType.HAIR_BAND));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.accessories_hair_band));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.HAIR_BAND);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
        }
    }

    @Override
    void applyDrawingForSku(String skuId) {
        // The placement becomes null when Venus reports no hair band accessory. Otherwise it is
        // copied from the hair band mode's controller. TextUtils.isEmpty is true for both null and
        // "", so either one clears all drawings.
        AccessoryDrawingCtrl.setPlacement(AccessoryDrawingCtrl.AccessoryType.HAIRBAND, VenusHelper.getInstance().getHairBandAccessory() == null ? null : AccessoryDrawingCtrl.forBeautyMode(this.getBeautyMode()).getPlacement());
        if (TextUtils.isEmpty(skuId)) {
            AccessoryDrawingCtrl.clearAll();
        }
    }

    @Override
    void commitSelection() {
        // The helper-built editor replaces whatever hair band entry the edit center held.
        DataEditCenter.HairBandEditor editor = AccessoryPanelHelper.createHairBandEditor();
        this.getEditCenter().setHairBand(editor);
    }

    @Override
    void applyMetadata(SkuMetadata metadata) {
        ColorBlenderParams colorBlenderParams = new ColorBlenderParams();
        // Builds a fresh entry from the metadata with an empty string, default blender parameters
        // and false, discarding the previous entry.
        this.getEditCenter().setHairBand(new DataEditCenter.HairBandEditor(metadata, "", colorBlenderParams, false));
    }

    @Override
    void logFeatureEvent() {
        new FeatureEventLogger(YMKFeatures.EventFeature.HairBand).send();
    }

    @Override
    Stylist.StylistEffect getStylistType() {
        return Stylist.getInstance().hairBandEffect;
    }

    // Copy of the current edit center with the hair band sku cleared
    @Override
    DataEditCenter createEditor() {
        DataEditCenter editCenter = new DataEditCenter(this.getEditCenter());
        // The null check reads the original's hair band entry through getEditorState. The pattern
        // id is then cleared on the copy's entry.
        if (this.getEditorState() != null) {
            editCenter.getHairBand().setPatternId("");
        }

        return editCenter;
    }

    @Override
    DataEditCenter.DataEditorState getEditorState() {
        // Can be null when no hair band has been set.
        return this.getEditCenter().getHairBand();
    }

    @Override
    void applyVisibility(boolean visible) {
        AccessoryDrawingCtrl.forBeautyMode(this.getBeautyMode()).setVisible(visible);
    }

    @Override
    void reloadEditor() {
        // Unlike refreshState, this leaves the drawing controller and the selection untouched.
        Stylist.setEditCenter(this.getEditCenter());
    }
}
