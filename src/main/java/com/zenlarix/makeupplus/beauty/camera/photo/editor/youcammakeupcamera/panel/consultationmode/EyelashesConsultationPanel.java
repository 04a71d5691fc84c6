/*
 * Shows the live eyelashes try-on panel, which uses a single palette list and has no pattern list
 * of its own. The pattern comes from skuUnit instead. setApplyEnabled rebuilds the adapter from
 * skuUnit's palettes, wires its color and none listeners, and loads the filter when activated.
 * Picking a color stores the palette in skuUnit, marks it applied and reloads the filter.
 * createLiveFilter then combines skuUnit's pattern, the selected palette GUID and the first
 * resolved color into one effect, and waits for it to apply.
 */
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

public final class EyelashesConsultationPanel extends BaseLivePanel
{
    private RecyclerView recyclerView;
    /**
     * Replaced by a fresh adapter instance on every bindViews call.
     */
    private OneBrandLiveEyelashesPaletteAdapter eyelashesAdapter;

    // ========================= BaseLivePanel ==============================

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter()
    {
        CLMakeupLiveFilter clLiveMakeupFilter = cameraView.getCamera().getLiveMakeupCtrl().getLiveFilter();
        if (clLiveMakeupFilter == null || !hasSelection()) {
            return null;
        }

        // The palette GUID comes from the adapter's selection, while the pattern is read from
        // skuUnit.
        ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem) eyelashesAdapter.getSelectedItem();
        String colorKey = colorItem.getGuid();
        SkuUnit2.PatternHolder pattern = skuUnit.getPattern();

        // Lashes color value
        YMKPrimitiveData.ColorValue colorValue = resolveFirstColor(skuUnit, getBeautyMode(), eyelashesAdapter);
        // When no first color can be resolved, the effect for this beauty mode is reset and no
        // filter is returned.
        if (colorValue == null) {
            CameraBasePanel.resetEffect(cameraView, getBeautyMode());
            return null;
        }

        ApplyEffectCtrl.EffectBuilder builder = effectCtrl.newBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(pattern.getId()).setPaletteGuid(colorKey).setColors(Collections.singletonList(colorValue));

        // The first effect parameter is stored in PanelDataCenter before the config is built.
        PanelDataCenter.updateEffectParam(getBeautyMode(), builder.getEffectParam(0));
        ApplyEffectCtrl.EffectConfig effectConfig = builder.build();

        try {
            // Blocks until the effect is applied. An interrupt or apply failure is logged and
            // yields null.
            effectCtrl.apply(effectConfig).get();
            return clLiveMakeupFilter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandEyelashesPanel", "", e);
            return null;
        }
    }

    @Override
    protected void initPatternViews()
    {
        super.initPatternViews();
        bindViews();
    }

    @Override
    protected void setApplyEnabled(boolean isActivated)
    {
        // The adapter is rebuilt before refreshMainMenu and the selection sync, so both see the
        // new adapter and its items.
        setupAdapter();
        refreshMainMenu();
        if (eyelashesAdapter != null) {
            syncSelection(((ColorListAdapter.ColorItem) eyelashesAdapter.getSelectedItem()).getSku());
        }

        if (isActivated) {
            loadFilter();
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
        ColorListAdapter<?, ?> adapter = getProductAdapter();
        // Does nothing if there is no adapter, the list is empty, or the live makeup control is
        // busy.
        if (adapter == null || adapter.getItemCount() == 0 || LiveMakeupCtrl.isBusy()) {
            return;
        }

        int dstPosition = CameraPatternPalettePanel.getFlingTargetIndex(direction, 1, adapter.getItemCount(), Collections.singleton(adapter.getSelectedPosition()));
        // -1 from getFlingTargetIndex means there is no target to move to.
        if (dstPosition != -1) {
            RecyclerViewUtils.scrollToPosition(getRecyclerView(), dstPosition);
            notifyPatternChanged(dstPosition);
        }
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditListener()
    {
        return LiveMakeupDataFactory.getEyeLashesData();
    }

    // ========================== Palette =============================


    private void setupAdapter()
    {
        // bindViews creates a new adapter through getSubMenuAdapter, so each setup starts from an
        // empty adapter. It is then attached to a SkuUnit for the same panel, filled with
        // skuUnit's palettes and set on the list.
        bindViews();
        new SkuUnit(skuUnit.getPanel()).attachWidget(eyelashesAdapter);
        eyelashesAdapter.setItems(skuUnit.getPalettes());
        // COLOR rows select a palette and NONE rows clear the state. Both are keyed by view-type
        // ordinal.
        eyelashesAdapter.setTriggerListener(OneBrandLiveEyelashesPaletteAdapter.ViewType.COLOR.ordinal(),colorListener);
        eyelashesAdapter.setTriggerListener(OneBrandLiveEyelashesPaletteAdapter.ViewType.NONE.ordinal(),noneListener);
        recyclerView.setAdapter(eyelashesAdapter);
    }
    
    private void bindViews()
    {
        recyclerView = getRecyclerView();
        // getSubMenuAdapter constructs a new adapter on each call, so this replaces any earlier
        // instance.
        eyelashesAdapter = (OneBrandLiveEyelashesPaletteAdapter) getSubMenuAdapter();
    }

    @Override
    protected void notifyPatternChanged(int position)
    {
        // The selection and scroll are updated first, so getSelectedItem below returns the tapped
        // row.
        eyelashesAdapter.setSelectedPosition(position);
        RecyclerViewUtils.scrollToPositionWithRetry(recyclerView, position);

        ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem) eyelashesAdapter.getSelectedItem();        
        SkuUnit2.PaletteHolder palette = colorItem.getSku();
        // skuUnit is updated before loadFilter, because createLiveFilter reads the pattern from
        // skuUnit and passes skuUnit when resolving the color.
        skuUnit.setPalette(palette);
        skuUnit.setApplied(true);
        syncSelection(palette);
        selectPattern(colorItem.getTypeId());
        loadFilter();
    }

    @Override
    protected void selectPattern(int value)
    {
        
    }

    @Override
    protected ColorListAdapter<?, ?> getProductAdapter()
    {
        return eyelashesAdapter;
    }

    @Override
    protected ColorListAdapter<?, ?> getSubMenuAdapter()
    {
        return new OneBrandLiveEyelashesPaletteAdapter(getActivity());
    }

    @Override
    protected boolean isPanelEnabled()
    {
        return false;
    }

    private final ViewHolderFactories.ItemTriggerListener colorListener = new ViewHolderFactories.ItemTriggerListener()
    {
        @Override
        public boolean onTrigger(ViewHolderFactories.BaseViewHolder viewHolder)
        {
            BaseMakeupPanel.markTryoutNoKiss();
            notifyPatternChanged(viewHolder.getItemPosition());
            return true;
        }
    };

    private final ViewHolderFactories.ItemTriggerListener noneListener = new ViewHolderFactories.ItemTriggerListener()
    {
        @Override
        public boolean onTrigger(ViewHolderFactories.BaseViewHolder viewHolder)
        {
            // Choosing none clears the state and only moves the selection. Unlike a color tap, it
            // does not reload the filter.
            BaseMakeupPanel.markTryoutNoKiss();

            resetState();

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
    



    /**
     * Logs a FakeEyelashes feature event each time the SKU feature room opens.
     */
    SkuPanel.FeatureRoomListener skuListener = new TryoutReporter()
    {

        @Override
        public void onOpen()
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
