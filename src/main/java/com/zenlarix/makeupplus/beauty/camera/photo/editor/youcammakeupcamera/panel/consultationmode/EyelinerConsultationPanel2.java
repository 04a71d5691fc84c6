/*
 * Drives the live-camera consultation panel for eyeliner. It reuses the pattern and palette lists
 * of ConsultationPatternPanel2 and adds the eyeliner effect, palette adapter, edit-center data and
 * analytics event. createLiveFilter reads the selected palette and pattern items, resolves one
 * color through skuUnit and blocks until ApplyEffectCtrl has applied the effect.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public final class EyelinerConsultationPanel2 extends ConsultationPatternPanel2 {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // Returns null when there is no live filter or no menu selection.
        CLMakeupLiveFilter filter = cameraView.getCamera().getLiveMakeupCtrl().getLiveFilter();
        if (filter == null || !isMenuSelected()) {
            return null;
        }
        // Unlike the eyelashes panel, the pattern guid is taken from the selected item in the
        // pattern list rather than from skuUnit.
        String colorKey = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getGuid();
        String patternKey = ((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getGuid();

        YMKPrimitiveData.ColorValue colorValue = resolveFirstColor(skuUnit, getBeautyMode(), paletteAdapter);
        // If no color resolves, the eyeliner effect is reset rather than applied.
        if (colorValue == null) {
            CameraBasePanel.resetEffect(cameraView, getBeautyMode());
            return null;
        }

        ApplyEffectCtrl.EffectBuilder effectBuilder = effectCtrl.newBuilder(getBeautyMode()).setPatternGuid(patternKey).setPaletteGuid(colorKey).setColors(Collections.singletonList(colorValue));
        PanelDataCenter.updateColor(getBeautyMode(), effectBuilder.getColor(0));
        ApplyEffectCtrl.EffectConfig effectConfig = effectBuilder.build();
        try {
            // Blocks until the effect is applied; a failure or an interruption is logged and
            // returns null instead of the filter.
            effectCtrl.applyEffect(effectConfig).get();
        } catch (ExecutionException | InterruptedException e) {
            Log.e("MultiBrandEyelinerPanel", "", e);
            return null;
        }
        return filter;
    }

    @Override
    protected boolean isPatternFlingEnabled() {
        // Pattern flings are allowed only when a palette adapter exists and its selection is not
        // the default position.
        return paletteAdapter != null && !((MultiBrandPaletteAdapter.LivePaletteAdapter) paletteAdapter).isDefaultPosition(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorListAdapter<?, ?> getPaletteAdapter() {
        // The adapter is built for the EYE_LINE feature mode, and each call returns a new
        // instance.
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(
                getActivity(), SkuBeautyMode.FeatureMode.EYE_LINE
        );
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditCenter() {
        return LiveMakeupDataFactory.getEyeLinesData();
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return skuListener;
    }

    /**
     * Sends an EyeLiner feature event whenever the SKU panel opens.
     */
    SkuPanel.FeatureRoomListener skuListener = new BaseConsultationPanel.SkuPanelListener() {
        @Override
        public void onOpen() {
            // CLFlurry Event
            new FeatureEventLogger(YMKFeatures.EventFeature.EyeLiner).send();
        }
    };
}
