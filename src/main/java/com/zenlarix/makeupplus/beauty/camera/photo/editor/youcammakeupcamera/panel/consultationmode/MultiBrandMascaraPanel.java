/*
 * Mascara panel for consultation mode. It has only a palette list and no pattern list: the pattern
 * methods return null or do nothing, and the pattern comes from the SKU unit. initAdapters creates
 * a new palette adapter each time it runs, both in setupMenus and in every refresh through
 * setupPalette. Tapping a color row calls onPaletteChanged, which selects the row, updates the SKU
 * unit, applies the template and reloads the filter. Tapping the "none" row only selects it and
 * refreshes the panel. createLiveFilter applies just the first resolved color, together with the
 * SKU unit's pattern.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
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
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public final class MultiBrandMascaraPanel extends BaseConsultationPanel {
    /**
     * Main menu recycler from the base panel; it is fetched again on every initAdapters call.
     */
    private RecyclerView recyclerView;
    /**
     * Replaced on every initAdapters call, and null until setupMenus has run, so getMenuAdapter
     * and hasBrandName can see null.
     */
    private MultiBrandPaletteAdapter.LivePaletteAdapter paletteAdapter;
    SkuPanel.FeatureRoomListener skuListener = new MascaraSkuPanelListener(this);

    @Override
    protected void setupMenus() {
        super.setupMenus();

        // Runs after the base menu setup; before this, getMenuAdapter returns null.
        initAdapters();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        final CLMakeupLiveFilter filter = cameraView.getCamera()
                .getLiveMakeupCtrl()
                .getLiveFilter();

        // A null result means no filter is used, either because the camera has none or because
        // this menu is not selected.
        if (filter == null || !isMenuSelected()) {
            return null;
        }

        final String colorGuid = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getGuid();

        // The pattern comes from the SKU unit, since this panel has no pattern adapter.
        final SkuUnit2.PatternHolder patternHolder = skuUnit.getPattern();

        // Only the first color is used; null resets the eyelash effect instead of applying it.
        final YMKPrimitiveData.ColorValue item = resolveFirstColor(skuUnit, getBeautyMode(), paletteAdapter);

        if (item == null) {
            CameraBasePanel.resetEffect(cameraView, getBeautyMode());
            return null;
        }

        final ApplyEffectCtrl.EffectBuilder effectBuilder = effectCtrl
                .createEffectBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(patternHolder.getId())
                .setPaletteGuid(colorGuid)
                .setColors(Collections.singletonList(item));

        // Saved before build(), so the stored parameters match the effect about to be applied.
        PanelDataCenter.saveEffectParam(getBeautyMode(), effectBuilder.getEffectParam(0));

        final ApplyEffectCtrl.EffectConfig effectConfig = effectBuilder.build();

        try {
            // Blocks until the effect is applied; an interruption or failure is logged and returns
            // null.
            effectCtrl.applyEffect(effectConfig).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandMascaraPanel", "", e);
            return null;
        }

        return filter;
    }

    @Override
    protected void refreshPreview() {
        // setupPalette replaces the adapter, so the menu selection is synced onto the new adapter
        // before the selected SKU's template is applied and the filter load starts.
        setupPalette();
        syncMenuSelection();
        applyTemplate(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku());
        loadFilterAsync();
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.MASCARA;
    }

    @Override
    protected void onPaletteChanged(int index) {
        // Only the tapped row is redrawn; the scroll uses the retrying helper and targets the same
        // index.
        paletteAdapter.setSelectedPosition(index);
        paletteAdapter.notifyItemChanged(index);
        RecyclerViewUtils.scrollToPositionWithRetry(recyclerView, index);
        // The SKU unit gets the new palette and its applied flag before the template and filter
        // load, so later reads of skuUnit, as in createLiveFilter, see this choice.
        skuUnit.setPalette(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku());
        skuUnit.setApplied(true);
        this.applyTemplate(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku());
        // The reading order is recomputed because hasBrandName depends on the newly selected row.
        onAccessibilityReadingOrder(getActivity());
        loadFilterAsync();
    }

    private void setupPalette() {
        // A new adapter drops the previous selection; refreshPreview restores it through
        // syncMenuSelection afterwards.
        initAdapters();

        new SkuUnit(skuUnit.getPanel()).attachWidget(paletteAdapter);

        // No clearItems call is made here, because the adapter was just created and has no items.
        paletteAdapter.setItems(skuUnit.getPalettes());

        // Listeners are keyed by view type ordinal; color rows go through onPaletteChanged, which
        // updates the SKU unit and reloads the filter.
        paletteAdapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder c) {
                BaseMakeupPanel.markTryoutNoKiss();
                MultiBrandMascaraPanel.this.onPaletteChanged(c.getItemPosition());
                return true;
            }
        });
        // The "none" row only changes the selection and calls refreshPanel; it does not touch the
        // SKU unit.
        paletteAdapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder c) {
                BaseMakeupPanel.markTryoutNoKiss();
                MultiBrandMascaraPanel.this.paletteAdapter.setSelectedPosition(c.getItemPosition());
                MultiBrandMascaraPanel.this.paletteAdapter.notifyItemChanged(MultiBrandMascaraPanel.this.paletteAdapter.getSelectedPosition());
                MultiBrandMascaraPanel.this.refreshPanel();
                return true;
            }
        });

        recyclerView.setAdapter(paletteAdapter);
    }

    private void initAdapters() {
        recyclerView = getMainMenuRecyclerView();
        // The cast matches the LivePaletteAdapter that getPaletteAdapter creates.
        paletteAdapter = (MultiBrandPaletteAdapter.LivePaletteAdapter) getPaletteAdapter();
    }

    @Override
    protected ColorListAdapter<?, ?> getMenuAdapter() {
        return this.paletteAdapter;
    }

    @Override
    protected ColorListAdapter<?, ?> getPaletteAdapter() {
        // A new adapter for the mascara feature mode on every call.
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.MASCARA);
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(final RecyclerView recycler) {
        // No pattern list exists here, so this method and the three below return null or do
        // nothing.
        return null;
    }

    @Override
    protected void onPatternChanged(final int position) {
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
    protected boolean isAvailable() {
        // Always true; this panel sets no availability condition.
        return true;
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditCenter() {
        return LiveMakeupDataFactory.getEyeLashesData();
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return skuListener;
    }

    // Sets the accessibility traversal order of the camera controls.
    @Override
    public void onAccessibilityReadingOrder(final Activity activity) {
        // If the permission check fails, the traversal order is left unchanged.
        if (!PermissionChecker.check(activity).pass()) {
            return;
        }
        View topBarLayout = activity.findViewById(R.id.cameraTopBarContainer);
        View logoBar = activity.findViewById(R.id.brand_watermark_container);
        View previewTextView = activity.findViewById(R.id.consultation_mode_preview_text);
        View featureEntryContainer = activity.findViewById(R.id.live_makeup_main_menu);
        View categoryContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
        View mediaButtonContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
        View showPatternButton = activity.findViewById(R.id.liveCamShowPatternButton);
        // Reading order set here: top bar, then preview text, then watermark, then the brand name
        // or back button. Main menu, then category container, then media buttons, then mode
        // container. The show-pattern button comes before the sub menu list.
        AccessibilityUtils.setTraversalBefore(topBarLayout, R.id.consultation_mode_preview_text);
        AccessibilityUtils.setTraversalBefore(previewTextView, R.id.brand_watermark_container);
        // The brand name view is the next stop only when hasBrandName holds; otherwise focus moves
        // on to the back button.
        AccessibilityUtils.setTraversalBefore(logoBar, hasBrandName() ? R.id.product_brand_name : R.id.onebrand_back_button);
        AccessibilityUtils.setTraversalBefore(featureEntryContainer, R.id.liveCameraCategoryContainer);
        AccessibilityUtils.setTraversalBefore(categoryContainer, R.id.cameraMediaButtonContainer);
        AccessibilityUtils.setTraversalBefore(mediaButtonContainer, R.id.cameraModeContainer);
        AccessibilityUtils.setTraversalBefore(showPatternButton, R.id.livePanelSubMenuRecyclerView);
    }

    boolean hasBrandName() {
        // -1 stands for either no adapter or no selected row, and both give false.
        int idx = paletteAdapter != null ? paletteAdapter.getSelectedPosition() : -1;

        if (idx == -1) {
            return false;
        }
        String productName = skuUnit.getSku().getBrandName();
        String colorName = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSkuName();
        // True only when the brand is not the one fixed excluded name and both the brand and the
        // selected color's SKU name are non-empty; for example, an empty color name gives false.
        return !"Perfect".equals(productName) && !TextUtils.isEmpty(productName) && !TextUtils.isEmpty(colorName);
    }
}
