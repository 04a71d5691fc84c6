package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.FlingGestureListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraPatternPalettePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

/**
 * Live eyelash panel with a palette list only. The pattern comes from eyelashTab, and the pattern
 * adapter methods return null.
 */
public final class EyelashesConsultationPanel extends BaseLivePanel
{
    private RecyclerView recyclerView;
    private OneBrandLiveEyelashesPaletteAdapter eyelashesAdapter;

    // ========================= BaseLivePanel ==============================

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected CLMakeupLiveFilter applyLiveFilter()
    {
        CLMakeupLiveFilter clLiveMakeupFilter = cameraCtrl.getApplyEffectCtrl().getFilterProvider().getMakeupLiveFilter();
        if (clLiveMakeupFilter == null || !canApplyEffect()) {
            return null;
        }

        ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem) eyelashesAdapter.getSelectedItem();
        String colorKey = colorItem.getGuid();
        // There is no pattern list here, so the pattern guid always comes from the tab.
        SkuUnit2.PatternHolder pattern = eyelashTab.getPattern();

        // Lashes color value
        YMKPrimitiveData.ColorValue colorValue = getColorValue(eyelashTab, getBeautyMode(), eyelashesAdapter);
        // With no colour for the current palette, the missing-colour handling runs and nothing is
        // applied.
        if (colorValue == null) {
            CameraBasePanel.handleMissingColor(cameraCtrl, getBeautyMode());
            return null;
        }

        ApplyEffectCtrl.EffectBuilder builder = cameraCtrl.getApplyEffectCtrl().newBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(pattern.getGuid()).setPaletteGuid(colorKey).setColors(Collections.singletonList(colorValue));

        PanelDataCenter.updateEffectParam(getBeautyMode(), builder.getEffectParam(0));
        ApplyEffectCtrl.EffectConfig effectConfig = builder.build();

        try {
            cameraCtrl.getApplyEffectCtrl().apply(effectConfig).get();
            return clLiveMakeupFilter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandEyelashesPanel", "", e);
            return null;
        }
    }

    @Override
    protected void onPanelCreated()
    {
        super.onPanelCreated();
        // The adapter is created here, so it is not null before the first activation.
        bindViews();
    }

    @Override
    protected void onActivated(boolean isActivated)
    {
        // Each activation builds a fresh adapter through bindViews and refills it from eyelashTab.
        // Any selection held in the old adapter is dropped.
        setupAdapter();
        refreshViews();
        if (eyelashesAdapter != null) {
            // The selected item must not be null here. Its palette is pushed before any effect is
            // requested.
            onPaletteChanged(((ColorListAdapter.ColorItem) eyelashesAdapter.getSelectedItem()).getPalette());
        }

        // The effect is requested only on activation, not on deactivation.
        if (isActivated) {
            requestApplyEffect();
        }
    }

    @Override
    public ItemSubType getItemSubType()
    {
        return ItemSubType.EYELASHES;
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction)
    {
        ColorListAdapter<?, ?> adapter = getPaletteAdapter();
        // Flings are ignored while the list is empty or live makeup is busy.
        if (adapter == null || adapter.getDataCount() == 0 || LiveMakeupCtrl.isBusy()) {
            return;
        }

        int dstPosition = CameraPatternPalettePanel.getFlingTarget(direction, 1, adapter.getDataCount(), adapter.getCurrentPosition());
        RecyclerViewUtils.scrollToPosition(getPaletteRecyclerView(), dstPosition);
        onColorSelected(dstPosition);
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditCategory()
    {
        return LiveMakeupDataFactory.getEyeLashesData();
    }

    // ========================== Palette =============================


    private void setupAdapter()
    {
        bindViews();
        // The SKU widget is attached before the items are set and the adapter is installed on the
        // list.
        new SkuUnit(eyelashTab.getSkuInfo()).attachWidget(eyelashesAdapter);
        eyelashesAdapter.setItems(eyelashTab.getItems());
        eyelashesAdapter.setTriggerListener(OneBrandLiveEyelashesPaletteAdapter.ViewType.COLOR.ordinal(),colorListener);
        eyelashesAdapter.setTriggerListener(OneBrandLiveEyelashesPaletteAdapter.ViewType.NONE.ordinal(),noneListener);
        recyclerView.setAdapter(eyelashesAdapter);
    }
    
    private void bindViews()
    {
        recyclerView = getPaletteRecyclerView();
        eyelashesAdapter = (OneBrandLiveEyelashesPaletteAdapter) createAdapter();
    }

    @Override
    protected void onColorSelected(int position)
    {
        // The position is selected and scrolled to first, because the palette below is read back
        // from the selected item.
        eyelashesAdapter.setSelectedPosition(position);
        RecyclerViewUtils.scrollToPositionWithRetry(recyclerView, position);

        ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem) eyelashesAdapter.getSelectedItem();        
        SkuUnit2.PaletteHolder palette = colorItem.getPalette();
        // Marking the tab modified records the user's choice before the effect is requested.
        eyelashTab.setPalette(palette);
        eyelashTab.setModified(true);
        onPaletteChanged(palette);
        onSliderChanged(palette.getSliderValue());
        requestApplyEffect();
    }

    @Override
    protected void onSliderChanged(int value)
    {
        
    }

    @Override
    protected ColorListAdapter<?, ?> getPaletteAdapter()
    {
        return eyelashesAdapter;
    }

    @Override
    protected ColorListAdapter<?, ?> createAdapter()
    {
        return new OneBrandLiveEyelashesPaletteAdapter(getActivity());
    }

    @Override
    protected boolean isMultiSelectEnabled()
    {
        return false;
    }

    private final ViewHolderFactories.ItemTriggerListener colorListener = new ViewHolderFactories.ItemTriggerListener()
    {
        @Override
        public boolean onTrigger(ViewHolderFactories.BaseViewHolder viewHolder)
        {
            BaseMakeupPanel.markTryoutNoKiss();
            onColorSelected(viewHolder.getItemPosition());
            return true;
        }
    };

    private final ViewHolderFactories.ItemTriggerListener noneListener = new ViewHolderFactories.ItemTriggerListener()
    {
        @Override
        public boolean onTrigger(ViewHolderFactories.BaseViewHolder viewHolder)
        {
            BaseMakeupPanel.markTryoutNoKiss();

            // The none row clears the effect and only moves the selection. The tab's palette is
            // left as it was, and no effect is requested.
            clearEffect();

            eyelashesAdapter.setSelectedPosition(viewHolder.getItemPosition());

            return true;
        }
    };


    // ================================== Pattern Panel ===============================

    @Override
    protected RecyclerView getPatternRecyclerView()
    {
        return null;
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView)
    {
        return null;
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter()
    {
        return null;
    }
    



    SkuPanel.FeatureRoomListener skuListener = new SkuEventListener()
    {

        @Override
        public void logEvent()
        {
            new FeatureEventLogger(YMKFeatures.EventFeature.FakeEyelashes).send();

        }
    };

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener()
    {
        return skuListener;
    }
}
