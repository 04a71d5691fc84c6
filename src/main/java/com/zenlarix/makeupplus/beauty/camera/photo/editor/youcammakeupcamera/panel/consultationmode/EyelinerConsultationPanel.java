/*
 * Shows the live eyeliner try-on panel, which has a palette list and a pattern list.
 * createLiveFilter takes the selected pattern GUID and palette GUID, resolves a single color from
 * skuUnit and the palette adapter, and builds a one-color effect. It stores the first effect
 * parameter in PanelDataCenter, then applies the effect and waits for it to finish. If the color
 * cannot be resolved, the eyeliner effect is reset instead.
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

public final class EyelinerConsultationPanel extends ConsultationPatternPanel
{
    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.EYE_LINES;
    }

    @Override
    protected boolean isFlingAllowed()
    {
        // Fling is allowed only when a palette adapter exists and its selected position is not the
        // adapter's default position.
        return paletteAdapter != null && !((MultiBrandPaletteAdapter.LivePaletteAdapter) paletteAdapter).isDefaultPosition(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter()
    {
        CLMakeupLiveFilter clLiveMakeupFilter = cameraView.getCamera().getLiveMakeupCtrl().getLiveFilter();
        // With no live filter or no selection, nothing is applied and null is returned.
        if (clLiveMakeupFilter == null || !hasSelection()) {
            return null;
        }

        ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem();
        BasePatternAdapter.PatternItem patternItem = (BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem();
        String colorKey = colorItem.getGuid();
        String patternKey = patternItem.getGuid();

        YMKPrimitiveData.ColorValue colorValue = resolveFirstColor(skuUnit, getBeautyMode(), paletteAdapter);
        // An unresolved color resets the eyeliner effect on the camera view and yields no filter.
        if(colorValue  == null) {
            CameraBasePanel.resetEffect(cameraView, getBeautyMode());
            return null;
        }

        ApplyEffectCtrl.EffectBuilder builder = effectCtrl
                .newEffectBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(patternKey)
                .setPaletteGuid(colorKey)
                .setColors(Collections.singletonList(colorValue));

        PanelDataCenter.updateEffectParam(getBeautyMode(), builder.getEffectParam(0));

        final ApplyEffectCtrl.EffectConfig effectConfig = builder.build();
        try {
            // Blocks until the effect is applied. Interruption or failure is logged and returns
            // null.
            effectCtrl.apply(effectConfig).get();
            return clLiveMakeupFilter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandEyelinerPanel", "", e);
            return null;
        }
    }

    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter()
    {
        // The palette adapter is created for the EYE_LINE feature mode.
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_LINE);
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditListener()
    {
        return LiveMakeupDataFactory.getEyeLinesData();
    }



    /**
     * Logs an EyeLiner feature event each time the SKU feature room opens.
     */
    SkuPanel.FeatureRoomListener skuListener = new TryoutReporter()
    {
        @Override
        public void onOpen()
        {
            new FeatureEventLogger(YMKFeatures.EventFeature.EyeLiner).send();
        }
    };

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener()
    {
        return skuListener;
    }
}
