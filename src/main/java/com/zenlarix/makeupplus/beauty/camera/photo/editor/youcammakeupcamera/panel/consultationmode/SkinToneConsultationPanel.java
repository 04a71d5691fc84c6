/*
 * Drives a live-camera skin-tone panel. It fills a color list from the SKU unit's palettes.
 * Triggering a color row records the choice, updates the SKU unit and reloads the live filter,
 * while the "none" row only selects and resets state. createLiveFilter turns the selected palette
 * GUID and its first resolved color into an effect, stores the effect's setting in PanelDataCenter
 * and blocks until the effect is applied. initViews, run from initPatternViews or setupAdapter,
 * must come before the selection and filter methods, because it creates the adapter they read.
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
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public class SkinToneConsultationPanel extends BaseLivePanel {

    /**
     * Sends a Foundation feature event when the panel opens; all other reporting comes from
     * TryoutReporter.
     */
    private class SkinToneListener extends TryoutReporter {

        @Override
        public void onOpen() {
            new FeatureEventLogger(YMKFeatures.EventFeature.Foundation).send();
        }
    }

    protected RecyclerView recyclerView;
    protected ColorListAdapter<?, ?> adapter;
    /**
     * Built once in the constructor and handed out by getSkuListener.
     */
    SkuPanel.FeatureRoomListener panelListener;

    public SkinToneConsultationPanel() {
        panelListener = new SkinToneListener();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {

        // If the filter is null or nothing is selected, the method falls through to return null
        // without touching the current effect.
        CLMakeupLiveFilter filter = cameraView.getCamera().getLiveMakeupCtrl().getLiveFilter();

        if (filter != null && hasSelection()) {
            String SkinUUID = ((ColorListAdapter.ColorItem) adapter.getSelectedItem()).getGuid();
            ApplyEffectCtrl.EffectConfig config = null;
            // Only one color is used: the first one resolved for the selected item, wrapped in a
            // single-element list.
            YMKPrimitiveData.ColorValue colorValue = resolveFirstColor(skuUnit, getBeautyMode(), adapter);

            if (colorValue != null) {
                ApplyEffectCtrl.EffectBuilder builder = effectCtrl.newEffectBuilder().setBeautyMode(getBeautyMode()).setPatternGuid("").setPaletteGuid(SkinUUID).setColors(Collections.singletonList(colorValue));
                // The first setting is saved before build(), so the stored panel setting matches
                // the config that is then applied.
                PanelDataCenter.updateSetting(getBeautyMode(), builder.getSetting(0));
                config = builder.build();
            } else {
                // no color to apply: clear the effect instead
                CameraBasePanel.resetEffect(cameraView, getBeautyMode());
                return null;
            }

            try {
                // get() blocks the calling thread until the apply finishes; an interruption or a
                // failed apply is logged and yields no filter.
                effectCtrl.apply(config).get();
                return filter;
            } catch (InterruptedException | ExecutionException e) {
                Log.e("OneBrandFoundationPanel", "", e);
                return null;
            }
        }

        return null;
    }

    @Override
    protected void initPatternViews() {
        super.initPatternViews();
        prepareViews();
    }

    protected void prepareViews() {
        initViews();
    }

    @Override
    protected void selectPattern(int position) {

    }

    /**
     * Rebuilds the adapter and refreshes the main menu on every call. Selection is synced only
     * when the adapter reports a selected position other than -1. The filter is reloaded only when
     * visible is true.
     */
    @Override
    protected void setApplyEnabled(boolean visible) {
        setupAdapter();
        refreshMainMenu();
        if(adapter.getSelectedPosition() != -1){
            syncSelection(((ColorListAdapter.ColorItem) adapter.getSelectedItem()).getSku());
            if (visible) {
                loadFilter();
            }
        }
    }

    @Override
    protected ColorListAdapter<?, ?> getProductAdapter() {
        return adapter;
    }

    @Override
    protected ColorListAdapter<?, ?> getSubMenuAdapter() {
        // Returns a new adapter on each call, so every initViews replaces the previous adapter and
        // its trigger listeners.
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.SKIN_TONE);
    }

    /**
     * This panel has no pattern list, so the pattern hooks here and below return null.
     */
    @Override
    protected RecyclerView getPatternRecyclerView() {
        return null;
    }

    protected void initViews() {
        recyclerView = getRecyclerView();
        adapter = getSubMenuAdapter();
    }

    protected void setupAdapter() {
        initViews();
        // Binds a SkuUnit built on the current panel to the new adapter before its items are
        // filled from the palettes.
        new SkuUnit(skuUnit.getPanel()).attachWidget(adapter);
        adapter.setItems(skuUnit.getPalettes());
        recyclerView.setAdapter(adapter);
        // Listeners are registered last, on the freshly created adapter, because any earlier
        // adapter has been discarded.
        registerTriggers();
    }

    protected void registerTriggers() {
        // Color rows go through notifyPatternChanged, which also reloads the filter.
        adapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                BaseMakeupPanel.markTryoutNoKiss();
                notifyPatternChanged(holder.getItemPosition());
                return true;
            }
        });

        // The "none" row only moves the selection and resets state, with no palette change and no
        // filter reload.
        adapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                BaseMakeupPanel.markTryoutNoKiss();
                adapter.setSelectedPosition(holder.getItemPosition());
                resetState();
                return true;
            }
        });
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return null;
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    /**
     * Selects and scrolls first, then syncs the selection and applies the SKU metadata.
     * createLiveFilter reads skuUnit, so the palette is set on it before loadFilter runs.
     */
    @Override
    protected void notifyPatternChanged(int index) {
        adapter.setSelectedPosition(index);
        RecyclerViewUtils.scrollToPositionWithRetry(recyclerView, index);
        SkuUnit2.PaletteHolder paletteHolder = ((ColorListAdapter.ColorItem) adapter.getSelectedItem()).getSku();
        syncSelection(paletteHolder);
        applySkuMetadata(paletteHolder.getMetadata());
        skuUnit.setPalette(paletteHolder);
        loadFilter();
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditListener() {
        return LiveMakeupDataFactory.getSkinTonerListener();
    }

    @Override
    protected boolean isPanelEnabled() {
        // The panel is always reported as enabled.
        return true;
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return panelListener;
    }
}
