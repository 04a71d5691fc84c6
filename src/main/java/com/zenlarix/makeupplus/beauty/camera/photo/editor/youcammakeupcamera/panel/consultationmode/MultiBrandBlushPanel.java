/*
 * Blush consultation panel. It fixes the beauty mode to BLUSH, builds the live blush effect from
 * the selected palette colour and pattern, and supplies the blush palette adapter, edit data and
 * SKU listener. createLiveFilter applies the effect and waits for it to finish before returning
 * the camera's live filter, so it expects to run off the main thread, as loadFilterAsync arranges;
 * a null return means no effect was applied.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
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
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public final class MultiBrandBlushPanel extends ConsultationPatternPanel2 {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    /**
     * One listener per panel, returned by getSkuListener, so lifecycle and try-out calls from the
     * base class go through the same instance.
     */
    SkuPanel.FeatureRoomListener listener = new BlushSkuPanelListener(this);

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {

        final CLMakeupLiveFilter filter = cameraView.getCamera().getLiveMakeupCtrl().getLiveFilter();

        // No effect is built without a camera live filter or a valid menu selection.
        if (null == filter || !isMenuSelected()) return null;

        // The selected palette and pattern items are cast to ColorItem and PatternItem, so both
        // adapters must hold those types and have a selection.
        final String colorSuffix = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getGuid();
        final String patternKey = ((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getGuid();
        final YMKPrimitiveData.ColorValue value = resolveFirstColor(skuUnit, getBeautyMode(), paletteAdapter);

        // If no first colour can be resolved, the blush effect is reset and null is returned.
        if (null == value) {

            CameraBasePanel.resetEffect(cameraView, getBeautyMode());

            return null;
        }

        final ApplyEffectCtrl.EffectBuilder effectBuilder = effectCtrl.newEffectBuilder().setBeautyMode(getBeautyMode()).setPatternKey(patternKey).setColorSuffix(colorSuffix).setColorValues(Collections.singletonList(value));

        // The builder's first colour value is stored as BLUSH panel data before the effect is
        // built.
        PanelDataCenter.setPanelData(getBeautyMode(), effectBuilder.getColorValue(0));

        final ApplyEffectCtrl.EffectConfig effectConfig = effectBuilder.build();

        try {
            // Wait until the effect is applied before returning the filter.
            effectCtrl.applyEffect(effectConfig).get();

            return filter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandBlushPanel", "", e);
        }

        return null;
    }

    @Override
    protected boolean isPatternFlingEnabled() {
        // Fling is allowed only while a non-default palette position is selected; the cast needs
        // the palette adapter to be a MultiBrandPaletteExAdapter.
        return null != paletteAdapter && !((MultiBrandPaletteAdapter.MultiBrandPaletteExAdapter) paletteAdapter).isDefaultPosition(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorListAdapter<?, ?> getPaletteAdapter() {
        // Each call creates a new blush palette adapter.
        return new MultiBrandPaletteAdapter.MultiBrandPaletteExAdapter(getActivity(), SkuBeautyMode.FeatureMode.BLUSH);
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditCenter() {
        return LiveMakeupDataFactory.getBlushData();
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return listener;
    }
}
