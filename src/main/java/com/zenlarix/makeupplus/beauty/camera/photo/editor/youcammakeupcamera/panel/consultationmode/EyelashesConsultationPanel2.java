/*
 * Drives the live-camera consultation panel for eyelashes. It has a single palette list and no
 * pattern list, so the pattern hooks return null or do nothing. setupMenus and refreshPreview
 * fetch the main-menu RecyclerView and build a new palette adapter. refreshPreview then fills that
 * adapter from skuUnit's palettes, wires the color and none listeners, applies the selected SKU
 * and reloads the filter. Taps and flings both go through onPaletteChanged, which stores the
 * chosen SKU in skuUnit; loadFilterAsync then leads to createLiveFilter, which takes the pattern
 * from skuUnit and the color from the selected palette item.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AccessibilityUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.FlingGestureListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraPatternPalettePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public final class EyelashesConsultationPanel2 extends BaseConsultationPanel {
    /**
     * Main-menu list that hosts the palette; initAdapter reassigns it.
     */
    private RecyclerView recyclerView;
    /**
     * Replaced by a new instance on every initAdapter call, and null until setupMenus or
     * refreshPreview has run.
     */
    private LiveEyelashesPaletteAdapter eyelashesAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_live_cam_base_eyelashes, container, false);
        return rootView;
    }

    @Override
    protected void setupMenus() {
        super.setupMenus();
        initAdapter();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.EYELASHES;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // Returns null, meaning no filter, when the camera has no live filter yet or no menu item
        // is selected.
        CLMakeupLiveFilter filter = cameraView.getCamera().getLiveMakeupCtrl().getLiveFilter();
        if (filter == null || !isMenuSelected()) {
            return null;
        }

        // The palette guid comes from the selected adapter item, while the pattern comes from
        // skuUnit because this panel has no pattern list of its own.
        String colorKey = ((ColorListAdapter.ColorItem) eyelashesAdapter.getSelectedItem()).getGuid();
        SkuUnit2.PatternHolder patternHolder = skuUnit.getPattern();

        YMKPrimitiveData.ColorValue colorValue = resolveFirstColor(skuUnit, getBeautyMode(), eyelashesAdapter);
        // When no color resolves, the effect for this beauty mode is cleared instead of applied.
        if (colorValue == null) {
            CameraBasePanel.resetEffect(cameraView, getBeautyMode());
            return null;
        }

        ApplyEffectCtrl.EffectBuilder effectBuilder = effectCtrl.newBuilder(getBeautyMode()).setPatternGuid(patternHolder.getId()).setPaletteGuid(colorKey).setColors(Collections.singletonList(colorValue));
        // Records the builder's first color in PanelDataCenter before the config is built and
        // applied.
        PanelDataCenter.updateColor(getBeautyMode(), effectBuilder.getColor(0));
        ApplyEffectCtrl.EffectConfig effectConfig = effectBuilder.build();
        try {
            // get() blocks the calling thread until the effect is applied; a failure or an
            // interrupt is logged and yields null instead of the filter.
            effectCtrl.applyEffect(effectConfig).get();
        } catch (ExecutionException | InterruptedException e) {
            Log.e("MultiBrandEyelashesPanel", "", e);
            return null;
        }
        return filter;
    }

    @Override
    protected void refreshPreview() {
        // refreshIfReady replaces the adapter and its items first, so the selection sync and the
        // template step below read the new adapter.
        refreshIfReady();
        syncMenuSelection();
        if (eyelashesAdapter != null) {
            applyTemplate(((ColorListAdapter.ColorItem) eyelashesAdapter.getSelectedItem()).getSku());
        }
        loadFilterAsync();
    }

    private void refreshIfReady() {
        // initAdapter builds a fresh adapter each time, so the SKU widget, the items and the
        // listeners must be attached again before the adapter is installed.
        initAdapter();
        new SkuUnit(skuUnit.getPanel()).attachWidget(eyelashesAdapter);

        eyelashesAdapter.setItems(skuUnit.getPalettes());
        // Each listener is keyed by its view type ordinal: color rows go to onPaletteChanged, and
        // the none row only changes the selection and refreshes the panel.
        eyelashesAdapter.setTriggerListener(LiveEyelashesPaletteAdapter.ViewType.COLOR.ordinal(), colorTriggerListener);
        eyelashesAdapter.setTriggerListener(LiveEyelashesPaletteAdapter.ViewType.NONE.ordinal(), noneTriggerListener);

        recyclerView.setAdapter(eyelashesAdapter);
    }

    private void initAdapter() {
        // Both fields are reset here; getPaletteAdapter constructs a new adapter rather than
        // returning the current one.
        recyclerView = getMainMenuRecyclerView();
        eyelashesAdapter = (LiveEyelashesPaletteAdapter) getPaletteAdapter();
    }

    @Override
    protected void onPaletteChanged(int position) {

        // Only the newly selected row is rebound here, and the list scrolls to it once layout is
        // done.
        eyelashesAdapter.setSelectedPosition(position);
        eyelashesAdapter.notifyItemChanged(position);
        RecyclerViewUtils.scrollWhenLaidOut(recyclerView, position, true);
        // Stores the chosen SKU in skuUnit and marks it applied before the template step and the
        // filter reload read it.
        skuUnit.setPalette(((ColorListAdapter.ColorItem) eyelashesAdapter.getSelectedItem()).getSku());
        skuUnit.setApplied(true);
        applyTemplate(((ColorListAdapter.ColorItem) eyelashesAdapter.getSelectedItem()).getSku());
        // The reading order is rebuilt because the brand-name target depends on hasValidLook,
        // which changes with the selection.
        onAccessibilityReadingOrder(getActivity());
        loadFilterAsync();
    }

    @Override
    protected ColorListAdapter<?, ?> getMenuAdapter() {
        return eyelashesAdapter;
    }

    @Override
    protected ColorListAdapter<?, ?> getPaletteAdapter() {
        return new LiveEyelashesPaletteAdapter(getActivity());
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        ColorListAdapter<?, ?> adapter = getMenuAdapter();
        // Flings are ignored when there is no adapter, the list is empty or LiveMakeupCtrl reports
        // busy.
        if (adapter == null || adapter.getItemCount() == 0 || LiveMakeupCtrl.isBusy()) {
            return;
        }

        // getFlingTargetIndex receives a fixed start of 1 and the current selection as a set; a
        // result of -1 means there is no target and nothing changes.
        int selectedPosition = 1;
        selectedPosition = CameraPatternPalettePanel.getFlingTargetIndex(direction, selectedPosition,
                adapter.getItemCount(), Collections.singleton(adapter.getSelectedPosition()));
        if (selectedPosition != -1) {
            // A valid target is scrolled into view and then handled exactly like a tap on a color
            // row.
            RecyclerViewUtils.scrollToPosition(getMainMenuRecyclerView(), selectedPosition);
            onPaletteChanged(selectedPosition);
        }
    }

    private final ViewHolderFactories.ItemTriggerListener colorTriggerListener = new ViewHolderFactories.ItemTriggerListener() {
        @Override
        public boolean onTrigger(ViewHolderFactories.BaseViewHolder vh) {
            // Calls markTryoutNoKiss before passing the tapped position to onPaletteChanged;
            // returning true reports the trigger as handled.
            BaseMakeupPanel.markTryoutNoKiss();

            EyelashesConsultationPanel2.this.onPaletteChanged(vh.getItemPosition());

            return true;
        }
    };

    private final ViewHolderFactories.ItemTriggerListener noneTriggerListener = new ViewHolderFactories.ItemTriggerListener() {
        @Override
        public boolean onTrigger(ViewHolderFactories.BaseViewHolder vh) {
            BaseMakeupPanel.markTryoutNoKiss();

            // Selecting the none row does not touch skuUnit or apply a template; it only rebinds
            // that row and calls refreshPanel.
            eyelashesAdapter.setSelectedPosition(vh.getItemPosition());
            eyelashesAdapter.notifyItemChanged(eyelashesAdapter.getSelectedPosition());
            refreshPanel();
            return true;
        }
    };

    @Override
    protected DataEditCenter.EditCenterListener getEditCenter() {
        return LiveMakeupDataFactory.getEyeLashesData();
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return skuListener;
    }

    /**
     * Sends a FakeEyelashes feature event each time the SKU panel opens; the other callbacks keep
     * the SkuPanelListener behavior.
     */
    SkuPanel.FeatureRoomListener skuListener = new BaseConsultationPanel.SkuPanelListener() {
        @Override
        public void onOpen() {
            // CLFlurry Event
            new FeatureEventLogger(YMKFeatures.EventFeature.FakeEyelashes).send();
        }
    };

    @Override
    public void onAccessibilityReadingOrder(Activity activity) {
        // Does nothing unless PermissionChecker passes for the activity.
        if (!PermissionChecker.check(activity).pass()) {
            return;
        }

        View topBar = activity.findViewById(R.id.cameraTopBarContainer);
        View brandInCameraBottom = activity.findViewById(R.id.consultation_mode_preview_text);
        View watermarkContainer = activity.findViewById(R.id.brand_watermark_container);
        View liveMakeupMainMenu = activity.findViewById(R.id.live_makeup_main_menu);
        View categoryContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
        View bottomEffectContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
        View swapCameraButton = activity.findViewById(R.id.liveCamShowPatternButton);
        // Chains the traversal order: top bar, preview text, watermark, then brand name or back
        // button; separately main menu, category container, media buttons, mode container; and the
        // show-pattern button before the sub-menu list.
        AccessibilityUtils.setTraversalBefore(topBar, R.id.consultation_mode_preview_text);
        AccessibilityUtils.setTraversalBefore(brandInCameraBottom, R.id.brand_watermark_container);
        // With a valid look the watermark comes before the product brand name; otherwise it comes
        // before the back button.
        int idRight = hasValidLook() ? R.id.product_brand_name : R.id.onebrand_back_button;
        AccessibilityUtils.setTraversalBefore(watermarkContainer, idRight);
        AccessibilityUtils.setTraversalBefore(liveMakeupMainMenu, R.id.liveCameraCategoryContainer);
        AccessibilityUtils.setTraversalBefore(categoryContainer, R.id.cameraMediaButtonContainer);
        AccessibilityUtils.setTraversalBefore(bottomEffectContainer, R.id.cameraModeContainer);
        AccessibilityUtils.setTraversalBefore(swapCameraButton, R.id.livePanelSubMenuRecyclerView);
    }

    boolean hasValidLook() {
        // No adapter, or no selection (-1), means there is no valid look.
        int selectedSkuId = eyelashesAdapter != null ? eyelashesAdapter.getSelectedPosition() : -1;
        if (selectedSkuId == -1) {
            return false;
        }

        String skuTitle = skuUnit.getSku().getVendorName();
        String styleTitle = ((ColorListAdapter.ColorItem) eyelashesAdapter.getSelectedItem()).getSkuName();

        // True only when the vendor name is non-empty and not "Perfect" and the selected item's
        // SKU name is non-empty; for example, vendor "Perfect" with any style gives false.
        return !"Perfect".equals(skuTitle)
                && !TextUtils.isEmpty(skuTitle)
                && !TextUtils.isEmpty(styleTitle);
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
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return null;
    }

    @Override
    protected void onPatternChanged(int position) {
    }

    @Override
    protected boolean isAvailable() {
        return true;
    }
}
