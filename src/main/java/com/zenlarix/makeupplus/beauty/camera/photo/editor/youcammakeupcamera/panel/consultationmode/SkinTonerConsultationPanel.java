/*
 * Drives the live-camera skin toner panel in consultation mode. It lists skin tone palettes in the
 * main menu recycler view and applies the selected palette's first color as the camera's live
 * effect. setupMenus only fetches the recycler view and a first adapter; refreshPreview builds a
 * fresh adapter, fills and attaches it, wires its row triggers and reapplies any selection.
 * Choosing a color row applies the template, reloads the filter and re-chains the accessibility
 * reading order, whose brand step depends on shouldShowBrandName. There are no patterns or
 * intensity seek bars.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AccessibilityUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public final class SkinTonerConsultationPanel extends BaseConsultationPanel {

    private RecyclerView recyclerView;
    protected ColorListAdapter<?, ?> adapter;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }


    /**
     * Applies one color with no intensity or shine values. It returns the live filter after a
     * blocking apply, and null when there is no filter, no selection, no resolvable color, or the
     * apply throws.
     */
    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter liveFilter = cameraView.getCamera().getLiveMakeupCtrl().getLiveFilter();
        if(liveFilter != null && isMenuSelected()){
            String subMenuPanelName = adapter.getSelectedItem().getGuid();
            YMKPrimitiveData.ColorValue colorValue = resolveFirstColor(skuUnit, getBeautyMode(), adapter);
            // A missing color clears the skin toner effect and skips saving any setting.
            if(colorValue == null){
                CameraBasePanel.resetEffect(cameraView, getBeautyMode());
                return null;
            }

            ApplyEffectCtrl.EffectBuilder builder = effectCtrl.getBuilderFactory().newBuilder(getBeautyMode()).setPatternId("").setPaletteId(subMenuPanelName).setColors(Collections.singletonList(colorValue));
            // Saved before the apply, so the setting persists even when applyEffect fails.
            PanelDataCenter.saveLiveSetting(getBeautyMode(),builder.buildSetting(0));
            ApplyEffectCtrl.EffectConfig config = builder.build();
            try {
                // Blocks the calling thread until the effect is applied; failures are only logged
                // and end in the final return null.
                effectCtrl.applyEffect(config).get();
                return liveFilter;
            } catch (InterruptedException | ExecutionException ex) {
                Log.e("MultiBrandFoundationPanel","",ex);
            }
        }
        return null;
    }

    @Override
    protected void setupMenus() {
        super.setupMenus();
        // Only initializes references; items and triggers are set later through loadSkuItems in
        // refreshPreview.
        refreshIfReady();
    }

    @Override
    protected void refreshPreview() {
        loadSkuItems();
        syncMenuSelection();
        // The template and filter are reapplied only when a row is still selected after
        // syncMenuSelection.
        if (adapter.getSelectedPosition() != RecyclerView.NO_POSITION) {
            applyTemplate(adapter.getSelectedItem().getSku());
            loadFilterAsync();
        }
    }

    @Override
    protected ColorListAdapter<?, ?> getMenuAdapter() {
        return adapter;
    }

    @Override
    protected ColorListAdapter<?,?> getPaletteAdapter(){
        // Returns a new adapter in skin tone feature mode on every call, so each refreshIfReady
        // drops the old adapter and its selection.
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.SKIN_TONE);
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditCenter() {
        return LiveMakeupDataFactory.getSkinTonerListener();
    }

    /**
     * Skin toner has no patterns, so every pattern hook here does nothing or returns null.
     */
    @Override
    protected void onPatternChanged(int index) {
    }

    @Override
    protected RecyclerView getPatternRecyclerView() {
        return null;
    }

    @Override
    protected MultiBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView livePanelPatternRecyclerView) {
        return null;
    }

    @Override
    protected boolean isAvailable() {
        return true;
    }


    /**
     * Opening the feature room logs the Foundation feature event.
     */
    SkuPanel.FeatureRoomListener skuListener = new SkuPanelListener() {
        @Override
        public void onOpen() {
            new FeatureEventLogger(YMKFeatures.EventFeature.Foundation).send();
        }
    };

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return skuListener;
    }

    private void refreshIfReady() {
        recyclerView = getMainMenuRecyclerView();
        adapter = getPaletteAdapter();
    }

    /**
     * Replaces the adapter, fills it from skuUnit's palettes and attaches it before any triggers
     * exist.
     */
    private void loadSkuItems(){
        refreshIfReady();
        new SkuUnit(skuUnit.getPanel()).attachWidget(adapter);
        adapter.setItems(skuUnit.getPalettes());
        recyclerView.setAdapter(adapter);

        // Triggers go on the adapter just created, since the previous adapter and its listeners
        // were discarded.
        bindRecyclerView();
    }
    private void bindRecyclerView() {
        adapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder vh) {
                BaseMakeupPanel.markTryoutNoKiss();
                onPaletteChanged(vh.getItemPosition());
                return true;
            }
        });
        adapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder vh) {
                BaseMakeupPanel.markTryoutNoKiss();
                adapter.setSelectedPosition(vh.getItemPosition());
                // The none row redraws itself and refreshes the panel, but does not call
                // applyTemplate or loadFilterAsync itself.
                adapter.notifyItemChanged(adapter.getSelectedPosition());
                refreshPanel();
                return true;
            }
        });
    }

    @Override
    protected void onPaletteChanged(int position) {

        adapter.setSelectedPosition(position);
        adapter.notifyItemChanged(position);

        RecyclerViewUtils.scrollToPositionWithRetry(recyclerView, position);

        applyTemplate(adapter.getSelectedItem().getSku());

        // The filter loads right away, since this panel has no intensities to load first.
        loadFilterAsync();
        // The reading order is rebuilt after each palette change because its brand step depends on
        // the new selection.
        onAccessibilityReadingOrder(getActivity());
    }

    @Override
    public void onAccessibilityReadingOrder(final Activity activity) {
        // Nothing is changed when the permission check on the activity fails.
        if (!PermissionChecker.check(activity).pass()) {
            return;
        }

        final View topBarContainer = activity.findViewById(R.id.cameraTopBarContainer);
        final View consultationModePreviewText = activity.findViewById(R.id.consultation_mode_preview_text);
        final View brandWatermarkContainer = activity.findViewById(R.id.brand_watermark_container);
        final View liveMakeupMainMenu = activity.findViewById(R.id.live_makeup_main_menu);
        final View liveMakeupSubMenu = activity.findViewById(R.id.liveCameraCategoryContainer);
        final View cameraMediaButtonContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
        final View liveMakeupPatternContainer = activity.findViewById(R.id.liveCamShowPatternButton);

        // Chains top bar, preview text and brand watermark, then either the product brand name or
        // the back button; main menu, category container, media buttons and camera mode form a
        // second chain, and the pattern button comes before the sub menu recycler view.
        AccessibilityUtils.setTraversalBefore(topBarContainer, R.id.consultation_mode_preview_text);
        AccessibilityUtils.setTraversalBefore(consultationModePreviewText, R.id.brand_watermark_container);
        AccessibilityUtils.setTraversalBefore(brandWatermarkContainer, shouldShowBrandName() ? R.id.product_brand_name : R.id.onebrand_back_button);
        AccessibilityUtils.setTraversalBefore(liveMakeupMainMenu, R.id.liveCameraCategoryContainer);
        AccessibilityUtils.setTraversalBefore(liveMakeupSubMenu, R.id.cameraMediaButtonContainer);
        AccessibilityUtils.setTraversalBefore(cameraMediaButtonContainer, R.id.cameraModeContainer);
        AccessibilityUtils.setTraversalBefore(liveMakeupPatternContainer, R.id.livePanelSubMenuRecyclerView);
    }

    /**
     * Returns false when there is no adapter or no selected row. Otherwise the current SKU's
     * vendor must be non-empty and differ from the one excluded vendor literal, and the selected
     * palette's metadata vendor must be non-empty. For example, an empty SKU vendor gives false,
     * so the watermark is ordered before the back button.
     */
    boolean shouldShowBrandName() {
        final int mainMenuPosition = adapter != null ? adapter.getSelectedPosition() : RecyclerView.NO_POSITION;
        if (mainMenuPosition == RecyclerView.NO_POSITION) {
            return false;
        }

        // The vendor comes from skuUnit's current SKU, while brandName comes from the selected
        // row's SKU metadata.
        final String selectedBrand = skuUnit.getSku().getVendor();
        final String brandName = adapter.getSelectedItem().getSku().getMetadata().getVendor();
        return !"Perfect".equals(selectedBrand) && !TextUtils.isEmpty(selectedBrand) && !TextUtils.isEmpty(brandName);
    }
}
