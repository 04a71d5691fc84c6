/*
 * Drives the blush try-on in consultation mode by turning the palette and pattern selections into
 * a single-color blush effect on the live camera filter. createLiveFilter carries the main path.
 * It reads both selections and resolves one color. It then builds the effect, saves the setting to
 * panel data and waits for the apply to finish. The palette list comes from a multi-brand adapter,
 * and fling is gated on its selection not being that adapter's default entry.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public final class OneBrandBlushPanel extends ConsultationPatternPanel
{
    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.BLUSH;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter()
    {
        // Without a live filter from the camera there is nothing to apply to, so the method
        // returns null before reading any selection.
        CLMakeupLiveFilter liveFilter = cameraView.getCamera().getLiveMakeupCtrl().getLiveFilter();

        if (liveFilter == null)
        {
            return null;
        }

        if (!hasSelection())
        {
            return null;
        }

        ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem();
        BasePatternAdapter.PatternItem patternItem = (BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem();

        final String skuGuid = colorItem.getGuid();
        final String patternGuid = patternItem.getGuid();

        // Only the first resolved color is used, since blush takes a one-element color list below.
        // If no color resolves, this mode's effect is reset rather than left showing stale colors.
        final YMKPrimitiveData.ColorValue colorValue = resolveFirstColor(skuUnit, getBeautyMode(), paletteAdapter);

        if (colorValue == null)
        {
            CameraBasePanel.resetEffect(cameraView, getBeautyMode());
            return null;
        }

        ApplyEffectCtrl.EffectBuilder builder= effectCtrl.getBuilderFactory().newBuilder(getBeautyMode())
                .setPatternGuid(patternGuid)
                .setSkuGuid(skuGuid)
                .setColors(Collections.singletonList(colorValue));

        // The setting is saved from the builder before build(), so panel data holds this selection
        // even if the apply below fails.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.buildSetting(0));

        final ApplyEffectCtrl.EffectConfig effectConfig = builder.build();

        try
        {
            // get() blocks until the effect is applied, so the returned filter already shows the
            // new blush. An interrupt or a failed apply returns null instead.
            effectCtrl.applyEffect(effectConfig).get();
        }
        catch (final InterruptedException | ExecutionException ex)
        {
            Log.e("OneBrandBlushPanel", "", ex);
            return null;
        }

        return liveFilter;
    }

    @Override
    protected boolean isFlingAllowed()
    {
        // The cast matches the adapter type made in createPaletteAdapter. Fling stays off while
        // there is no adapter or while the selected position is the adapter's default one.
        return paletteAdapter != null && !((MultiBrandPaletteAdapter.MultiBrandPaletteExAdapter) paletteAdapter).isDefaultPosition(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorListAdapter<?,?> createPaletteAdapter()
    {
        return new MultiBrandPaletteAdapter.MultiBrandPaletteExAdapter(getActivity(), SkuBeautyMode.FeatureMode.BLUSH);
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditListener()
    {
        return LiveMakeupDataFactory.getBlushData();
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return usageListener;
    }

    /**
     * Sends a blush feature event each time the feature room opens.
     */
    SkuPanel.FeatureRoomListener usageListener = new TryoutReporter() {
        @Override
        public void onOpen() {
            new FeatureEventLogger(YMKFeatures.EventFeature.Blush).send();
        }
    };
}
