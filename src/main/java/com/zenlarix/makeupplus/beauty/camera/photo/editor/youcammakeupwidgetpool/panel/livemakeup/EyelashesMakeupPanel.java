/*
 * Live-camera eyelash panel. Its applyMakeup pairs the selected color, always set to the
 * registry's default eyelash intensity, with the selected pattern and palette name. It records the
 * setting in PanelDataCenter and then applies it asynchronously through the camera's effect
 * manager. There are no sliders, so the user cannot change the intensity here.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;

public final class EyelashesMakeupPanel extends LiveColorPatternPanel {
    /**
     * Handed out by getSkuListener; it logs an Eyelashes feature event.
     */
    SkuPanel.FeatureRoomListener skuListener = new BaseMakeupPanel.PanelEventListener() {
        @Override
        public void sendFeatureEvent() {
            new FeatureEventLogger(YMKFeatures.EventFeature.Eyelashes).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eyelashes;
    }

    @Override
    void applyMakeup() {
        // When the registry's current color equals the adapter's color, the registry's instance is
        // reused, so the intensity set below is written onto that object.
        int selectedIdx = colorAdapter.getSelectedPosition();
        YMKPrimitiveData.ColorValue color = colorAdapter.getColor(selectedIdx);
        YMKPrimitiveData.ColorValue colorValue = BeautyEffectRegistry.getInstance().getCurrentColor(getBeautyMode());

        if (colorValue != null && colorValue.equals(color)) {
            color = colorValue;
        }

        // A null color removes the eyelash effect and skips building a config.
        if (color == null) {
            removeEffect();
            return;
        }

        int photoId = patternAdapter.getSelectedPosition();
        LiveItemView.LiveItemData editInfo = patternAdapter.getItemData(photoId);

        // The default intensity is cast to int, so any fractional part is dropped.
        color.setIntensity((int) BeautyEffectRegistry.getDefaultIntensity(BeautyMode.EYE_LASHES));

        // A pattern position with no item data sends a null pattern GUID.
        ApplyEffectCtrl.EffectBuilder builder = effectCtrl.newBuilder(getBeautyMode())
                .setPatternGuid(editInfo != null ? editInfo.name : null)
                .setPaletteGuid(colorAdapter.getItemName(selectedIdx))
                .setColors(Collections.singletonList(color));

        // The setting is stored before the apply future starts.
        PanelDataCenter.updateSetting(getBeautyMode(), builder.toSetting(0));
        ApplyEffectCtrl.EffectConfig config = builder.build();
        // applyCallback may run on any thread.
        FutureHelper.addCallback(getCameraCtrl().getEffectManager().apply(config), applyCallback, CallingThread.ANY);
    }

    /**
     * Selection changes need no extra handling here.
     */
    @Override
    void onSelectionChanged(int position) {

    }

    /**
     * Supplies the eyelash data editor from LiveMakeupDataFactory.
     */
    @Override
    DataEditCenter.EditCenterListener getDataEditor() {
        return LiveMakeupDataFactory.getEyeLashesData();
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return skuListener;
    }
}
