/*
 * Blush live-makeup panel. When makeup is applied, it takes the color selected in colorAdapter and
 * the pattern selected in patternAdapter. It builds a blush effect at the registry's stored blush
 * intensity, records the first effect item in PanelDataCenter, and passes the built config to the
 * camera's effect manager asynchronously, reporting through applyCallback. A null color removes
 * the effect instead. Its layout, data editor and feature-event listener are all blush-specific.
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

public final class BlushPanel extends LiveColorPatternPanel
{
    /**
     * Returned by getSkuListener; each sendFeatureEvent call builds a new logger for the Blush
     * event and sends it.
     */
    SkuPanel.FeatureRoomListener skuListener = new PanelEventListener()
    {
        @Override
        public void sendFeatureEvent()
        {
            new FeatureEventLogger(YMKFeatures.EventFeature.Blush).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.BLUSH;
    }

    @Override
    void onSelectionChanged(int position)
    {

    }

    @Override
    void applyMakeup()
    {
        int progress = colorAdapter.getSelectedPosition();
        YMKPrimitiveData.ColorValue originColor = colorAdapter.getColor(progress);
        
        YMKPrimitiveData.ColorValue value = BeautyEffectRegistry.getInstance().getColor(getBeautyMode());
        // When the registry already holds an equal color, the registry's own instance is used, so
        // the intensity set below is written onto that object rather than onto the one from the
        // adapter.
        if (value != null && value.equals(originColor))
        {
            originColor = value;
        }
        
        // A null color clears the blush effect and skips pattern lookup and effect building.
        if (originColor == null)
        {
            removeEffect();
            return;
        }

        int index = patternAdapter.getSelectedPosition();
        // data may be null, and the builder then gets a null pattern name.
        LiveItemView.LiveItemData data = patternAdapter.getItemData(index);
        
        // Intensity comes from the registry's stored blush level, not from the color's previous
        // value; the int cast truncates a fractional level, e.g. 42.7 becomes 42.
        originColor.setIntensity((int)BeautyEffectRegistry.getIntensity(BeautyMode.BLUSH));
        final ApplyEffectCtrl.EffectBuilder effectBuilder = effectCtrl.newEffectBuilder(getBeautyMode())
                .setPattern(data != null ? data.name : null)
                .setIntensity(originColor.getIntensity())
                .setColors(Collections.singletonList(originColor));

        // The first effect item from this builder is stored as the current live blush effect
        // before the config is applied.
        PanelDataCenter.setLiveEffect(getBeautyMode(), effectBuilder.getEffectItem(0));

        final ApplyEffectCtrl.EffectConfig config = effectBuilder.build();
        // apply returns a future; with CallingThread.ANY, applyCallback may run on whichever
        // thread completes it, not necessarily the UI thread.
        FutureHelper.addCallback(getCameraCtrl().getEffectManager().apply(config), applyCallback, CallingThread.ANY);
    }

    @Override
    int getLayoutId()
    {
        return R.layout.panel_camera_livemakeup_blush;
    }

    @Override
    DataEditCenter.EditCenterListener getDataEditor()
    {
        return LiveMakeupDataFactory.getBlushData();
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener()
    {
        return skuListener;
    }
}
