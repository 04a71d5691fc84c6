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
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.SelectableAdapter;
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

/**
 * Live camera panel for the skin-tone beauty mode: a palette list whose selection drives the live
 * effect.
 */
public class SkinToneConsultationPanel extends BaseLivePanel {

    /**
     * Skin-tone selections are reported as a Foundation feature event.
     */
    private class SkinToneListener extends FeatureListener {

        @Override
        public void logFoundationEvent() {
            new FeatureEventLogger(YMKFeatures.EventFeature.Foundation).send();
        }
    }

    protected RecyclerView recyclerView;
    protected SelectableAdapter<?, ?> adapter;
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

        CLMakeupLiveFilter filter = LiveCameraHub.getEffectCtrl().getRenderer().getLiveFilter();

        // A filter is returned only when the renderer has one and the panel is active; otherwise
        // nothing is built or applied.
        if (filter != null && isPanelActive()) {
            // Requires a selected item that is a ColorItem, otherwise the cast fails.
            String SkinUUID = ((SelectableAdapter.ColorItem) adapter.getSelectedItem()).getGuid();
            ApplyEffectCtrl.EffectConfig config = null;
            YMKPrimitiveData.ColorValue colorValue = getSelectedColor(skuUnit2, getBeautyMode(), adapter);

            if (colorValue != null) {
                // One color only, keyed by the selected palette GUID, with the pattern GUID left
                // empty.
                ApplyEffectCtrl.EffectBuilder builder = LiveCameraHub.getEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode()).setPatternGuid("").setPaletteGuid(SkinUUID).setColors(Collections.singletonList(colorValue));
                // The first setting is stored in the panel data center before the config is built.
                PanelDataCenter.updateSetting(getBeautyMode(), builder.getSetting(0));
                config = builder.build();
            } else {
                // no color to apply: clear the effect instead
                CameraBasePanel.removeEffect(LiveCameraHub, getBeautyMode());
                // With no selected color the effect is removed, not applied, and no filter is
                // returned.
                return null;
            }

            try {
                // Blocks until the effect is applied, so the returned filter already carries it;
                // an interrupt or failure yields null instead.
                LiveCameraHub.getEffectCtrl().apply(config).get();
                return filter;
            } catch (InterruptedException | ExecutionException e) {
                Log.e("OneBrandFoundationPanel", "", e);
                return null;
            }
        }

        return null;
    }

    @Override
    protected void onPanelStart() {
        super.onPanelStart();
        prepareViews();
    }

    protected void prepareViews() {
        initViews();
    }

    @Override
    protected void onItemChanged(int position) {

    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        // Each call rebuilds the adapter through initViews, so selection must be restored
        // afterwards.
        setupAdapter();
        refreshSelection();
        // -1 means nothing is selected: no palette is applied, and the live effect is refreshed
        // only while visible.
        if(adapter.getSelectedPosition() != -1){
            applyPalette(((SelectableAdapter.ColorItem) adapter.getSelectedItem()).getPalette());
            if (visible) {
                updateLiveEffect();
            }
        }
    }

    @Override
    protected SelectableAdapter<?, ?> getAdapter() {
        return adapter;
    }

    @Override
    protected SelectableAdapter<?, ?> createAdapter() {
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.SKIN_TONE);
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return null;
    }

    protected void initViews() {
        recyclerView = findRecyclerView();
        adapter = createAdapter();
    }

    protected void setupAdapter() {
        initViews();
        new SkuUnit(skuUnit2.getPanel()).attachWidget(adapter);
        adapter.setItems(skuUnit2.getItems());
        recyclerView.setAdapter(adapter);
        registerTriggers();
    }

    protected void registerTriggers() {
        // Triggers are keyed by the view type ordinal, so reordering ViewType changes which
        // listener fires.
        adapter.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                BaseMakeupPanel.markTryoutNoKiss();
                onColorSelected(holder.getItemPosition());
                return true;
            }
        });

        adapter.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                BaseMakeupPanel.markTryoutNoKiss();
                // The NONE item is selected first, then makeup is cleared.
                adapter.setSelectedPosition(holder.getItemPosition());
                removeMakeup();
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

    @Override
    protected void onColorSelected(int index) {
        // Selection must be set before the selected item is read below.
        adapter.setSelectedPosition(index);
        RecyclerViewUtils.scrollToPositionWithRetry(recyclerView, index);
        SkuUnit2.PaletteHolder paletteHolder = ((SelectableAdapter.ColorItem) adapter.getSelectedItem()).getPalette();
        applyPalette(paletteHolder);
        applySkuItem(paletteHolder.getSkuItem());
        skuUnit2.setPalette(paletteHolder);
        // Runs last, after selection, palette and SKU item are all stored.
        updateLiveEffect();
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditor() {
        return LiveMakeupDataFactory.getSkinTonerListener();
    }

    @Override
    protected boolean supportsAutoApply() {
        return true;
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return panelListener;
    }
}
