/*
 * Builds the lipstick try-on effect from the chosen palette color and pattern, applies it to the
 * camera, and hands back the camera's live filter. createLiveFilter reads both adapters'
 * selections, gets the SKU colors, saves the first setting and then waits for the effect to finish
 * applying. buildSelectionLoad fills the palette adapter with the SKU unit's palettes and puts it
 * on the main list. Opening the SKU feature room logs a LipColor event.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * 單品牌的彩妝模式的口紅面板
 */

public final class OneBrandLipstickPanel extends ConsultationPatternPanel {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter filter = cameraView.getCamera().getLiveMakeupCtrl().getLiveFilter();

        // Returns null before any adapter is read when the camera has no live filter or
        // hasSelection reports false, so the casts and getGuid calls below only run with a
        // selection present.
        if (filter == null || !hasSelection()) {
            return null;
        }

        ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem();
        BasePatternAdapter.PatternItem patternItem = (BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem();

        String colorName = colorItem.getGuid();
        String lipstickTemplate = patternItem.getGuid();
        // When no colors resolve, the effect already on this beauty mode is cleared and no filter
        // is returned.
        List<YMKPrimitiveData.ColorValue> skuColors = resolveColors(skuUnit, getBeautyMode(), paletteAdapter);
        if (skuColors == null) {
            CameraBasePanel.resetEffect(cameraView, getBeautyMode());
            return null;
        }

        // This PatternEffect is only built as the lookup key for
        // PanelDataCenter.getEffectParameters.
        ApplyEffectCtrl.PatternEffect patternEffect = new ApplyEffectCtrl.PatternEffect.PatternEffectBuilder()
                .setBeautyMode(getBeautyMode())
                .setPaletteGuid(colorName)
                .setPatternGuid(lipstickTemplate)
                .build();

        ApplyEffectCtrl.EffectBuilder effectBuilder = effectCtrl.newEffectBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(lipstickTemplate)
                .setPaletteGuid(colorName)
                .setColors(skuColors)
                .setEffectParameters(PanelDataCenter.getEffectParameters(patternEffect));

        // Setting 0 is saved before build and apply, so it stays stored even if applying fails
        // below.
        PanelDataCenter.saveSetting(getBeautyMode(), effectBuilder.getSetting(0));
        ApplyEffectCtrl.EffectConfig effectConfig = effectBuilder.build();
        try {
            // get() blocks until the effect is applied; an interrupt or failure is logged and
            // turns the result into null instead of the filter.
            effectCtrl.applyEffect(effectConfig).get();
        } catch (InterruptedException | ExecutionException error) {
            Log.e("OneBrandLipstickPanel", "", error);
            return null;
        }

        return filter;
    }

    @Override
    protected boolean isFlingAllowed() {
        // Fling is allowed only when a palette adapter exists and its selected position is not the
        // default one; the cast expects the adapter made by createPaletteAdapter.
        return paletteAdapter != null && !((MultiBrandPaletteAdapter.LipstickPaletteAdapter2) paletteAdapter).isDefaultPosition(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter() {
        return new MultiBrandPaletteAdapter.LipstickPaletteAdapter2(getActivity());
    }

    @Override
    void buildSelectionLoad() {
        // A separate SkuUnit on the same panel is attached to the palette adapter; the local is
        // not kept afterwards.
        SkuUnit skuWidget = new SkuUnit(skuUnit.getPanel());
        skuWidget.attachWidget(paletteAdapter);
        // The list is emptied first, then refilled with getPaletteCount palettes from the SKU
        // unit.
        paletteAdapter.replaceItems(java.util.Collections.emptyList());
        paletteAdapter.setItems(skuUnit.getPalettes(skuUnit.getPaletteCount()));
        mainRecyclerView.setAdapter(paletteAdapter);
        // Listeners are registered after the adapter is set on mainRecyclerView.
        registerPaletteListeners();
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditListener() {
        return LiveMakeupDataFactory.getLipstickData();
    }

    SkuPanel.FeatureRoomListener skuListener = new TryoutReporter() {

        @Override public void onOpen() {
            new FeatureEventLogger(YMKFeatures.EventFeature.LipColor).send();
        }
    };

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return skuListener;
    }

}
