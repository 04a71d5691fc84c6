/*
 * Lipstick panel for consultation mode. It builds the live lip filter from the selected palette
 * color, the selected texture pattern and the colors resolved for the current SKU. The effect
 * parameters are saved, and the effect is then applied and waited on before the filter is handed
 * back. loadSkuItems fills the palette list from the SKU unit, and skuListener logs an event when
 * the SKU panel opens.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;
import java.util.concurrent.ExecutionException;

public final class MultiBrandLipstickPanel extends ConsultationPatternPanel2 {
    /**
     * Created during construction with this panel as its outer instance, so it is bound to this
     * panel for the panel's lifetime.
     */
    SkuPanel.FeatureRoomListener skuListener = new LipstickSkuPanelListener(this);

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        final CLMakeupLiveFilter filter = cameraView.getCamera()
                .getLiveMakeupCtrl()
                .getLiveFilter();

        // A null result means no filter is used: either the camera has no live filter yet or this
        // feature's menu is not selected.
        if (filter == null || !isMenuSelected()) {
            return null;
        }

        // color
        final ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem();

        // texture
        final BasePatternAdapter.PatternItem patternItem = (BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem();

        String colorGuid = colorItem.getGuid();
        final String textureGuid = patternItem.getGuid();

        // A null result means the selection gives no usable colors, so the lip effect is reset on
        // the camera instead of being applied.
        final List<YMKPrimitiveData.ColorValue> colors = resolveColors(skuUnit, getBeautyMode(), paletteAdapter);

        if (colors == null) {
            CameraBasePanel.resetEffect(cameraView, getBeautyMode());
            return null;
        }

        // The pattern effect is keyed by the same palette and pattern GUIDs as the builder below,
        // then resolved through PanelDataCenter into the builder's pattern effect.
        final ApplyEffectCtrl.PatternEffect texture = new ApplyEffectCtrl.PatternEffect.PatternEffectBuilder()
                .setBeautyMode(getBeautyMode())
                .setPaletteGuid(colorGuid)
                .setPatternGuid(textureGuid)
                .build();

        final ApplyEffectCtrl.EffectBuilder effectBuilder = effectCtrl
                .createEffectBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(textureGuid)
                .setPaletteGuid(colorGuid)
                .setColors(colors)
                .setPatternEffect(PanelDataCenter.resolvePatternEffect(texture));

        // The first effect parameter is saved from the builder before build() is called, so the
        // stored state matches the effect about to be applied.
        PanelDataCenter.saveEffectParam(getBeautyMode(), effectBuilder.getEffectParam(0));

        final ApplyEffectCtrl.EffectConfig effectConfig = effectBuilder.build();

        try {
            // Blocks until the effect is applied; an interruption or failure is logged and yields
            // null, so the caller gets no filter.
            effectCtrl.applyEffect(effectConfig).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandLipstickPanel", "", e);
            return null;
        }

        return filter;
    }

    @Override
    protected boolean isPatternFlingEnabled() {
        // Pattern fling is enabled only when an adapter exists and the selected palette is not at
        // the adapter's default position, so selecting the default position disables it. The cast
        // matches the adapter type that getPaletteAdapter creates.
        return paletteAdapter != null
                && !((MultiBrandPaletteAdapter.LipstickPaletteAdapter2) paletteAdapter).isDefaultPosition(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorListAdapter<?, ?> getPaletteAdapter() {
        return new MultiBrandPaletteAdapter.LipstickPaletteAdapter2(getActivity());
    }

    @Override
    void loadSkuItems() {
        // A new SkuUnit wrapping the same panel attaches the palette adapter as its widget before
        // the items are loaded.
        new SkuUnit(skuUnit.getPanel()).attachWidget(paletteAdapter);

        // Clearing first keeps repeated loads from adding a second copy of the palettes.
        paletteAdapter.clearItems();

        paletteAdapter.setItems(skuUnit.getPalettes());

        paletteRecycler.setAdapter(paletteAdapter);

        // Runs last, after the recycler already shows the new palette items.
        initPanel();
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditCenter() {
        return LiveMakeupDataFactory.getLipstickData();
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return skuListener;
    }
}
