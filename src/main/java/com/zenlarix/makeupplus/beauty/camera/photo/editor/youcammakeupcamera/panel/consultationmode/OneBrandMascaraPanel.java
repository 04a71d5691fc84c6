/*
 * Runs the mascara try-on with a color list only: every pattern-list hook returns null or does
 * nothing, and the pattern always comes from the SKU unit. setApplyEnabled rebuilds the palette,
 * refreshes the menu and syncs the selection, and it loads the filter only for a user choice.
 * Tapping a color goes through notifyPatternChanged, which stores the palette on the SKU unit and
 * reloads the filter, while the NONE item resets state. createLiveFilter applies only the first
 * resolved color and waits for the apply to finish. The recyclerView and palette fields are shared
 * by these paths and are set by initViews.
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
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

/**
 * 單品牌的彩妝模式的睫毛膏面板
 */

public final class OneBrandMascaraPanel extends BaseLivePanel {

    /**
     * Null until initViews runs from initPatternViews or setupPalette.
     */
    private RecyclerView recyclerView;
    /**
     * Replaced by a new adapter each time initViews runs.
     */
    private MultiBrandPaletteAdapter.LivePaletteAdapter palette;



    @Override
    protected boolean isPanelEnabled() {
        return true;
    }

    @Override
    protected void initPatternViews() {
        super.initPatternViews();
        // Fills recyclerView and palette, which createLiveFilter and notifyPatternChanged read.
        initViews();
    }

    @Override
    protected void selectPattern(int position) {

    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter filter = cameraView.getCamera().getLiveMakeupCtrl().getLiveFilter();

        if (filter == null || !hasSelection()) {
            return null;
        }

        ColorListAdapter.ColorItem paletteItem = (ColorListAdapter.ColorItem) palette.getSelectedItem();
        String mascara = paletteItem.getGuid();
        // The pattern comes from the SKU unit because this panel has no pattern list.
        SkuUnit2.PatternHolder patternHolder = skuUnit.getPattern();

        // Only the first resolved color is used; if none resolves, this mode's effect is cleared
        // and no filter is returned.
        YMKPrimitiveData.ColorValue colorValue = resolveFirstColor(skuUnit, getBeautyMode(), palette);
        if (colorValue == null) {
            CameraBasePanel.resetEffect(cameraView, getBeautyMode());
            return null;
        }

        ApplyEffectCtrl.EffectBuilder effectBuilder = effectCtrl.newEffectBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(patternHolder.getId())
                .setPaletteGuid(mascara)
                .setColors(Collections.singletonList(colorValue));

        // Setting 0 is stored before apply, so it persists even when applyEffect fails.
        PanelDataCenter.saveSetting(getBeautyMode(), effectBuilder.getSetting(0));
        ApplyEffectCtrl.EffectConfig effectConfig = effectBuilder.build();
        try {
            // Blocks until the effect is applied; an interrupt or failure is logged and null is
            // returned.
            effectCtrl.applyEffect(effectConfig).get();
        } catch (InterruptedException | ExecutionException error) {
            Log.e("OneBrandMascaraPanel", "", error);
            return null;
        }

        return filter;
    }

    /**
     * Null because there is no pattern list; the same holds for the two overrides below.
     */
    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    protected RecyclerView getPatternRecyclerView() {
        return null;
    }

    @Override
    protected void setApplyEnabled(boolean isColorSelectedByUser) {
        // setupPalette runs first because it replaces palette, and the cast below reads the
        // selection from that new adapter; the filter loads only when the user picked the color.
        setupPalette();
        refreshMainMenu();
        syncSelection(((ColorListAdapter.ColorItem) palette.getSelectedItem()).getSku());
        if (isColorSelectedByUser) {
            loadFilter();
        }
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.MASCARA;
    }

    private void setupPalette() {
        // initViews makes a new adapter through getSubMenuAdapter, so the earlier adapter and its
        // trigger listeners are dropped.
        initViews();

        SkuUnit skuWidget = new SkuUnit(skuUnit.getPanel());
        skuWidget.attachWidget(palette);
        palette.setItems(skuUnit.getPalettes());

        // Color items send their position to notifyPatternChanged, which selects the item and
        // reloads the filter.
        palette.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                notifyPatternChanged(holder.getItemPosition());
                return true;
            }
        });

        palette.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {

                // The NONE item is marked selected and then resetState runs.
                palette.setSelectedPosition(holder.getItemPosition());
                resetState();

                return true;
            }
        });

        // The rebuilt adapter is set on the list only after its items and listeners are in place.
        recyclerView.setAdapter(palette);
    }

    @Override
    protected void notifyPatternChanged(int position) {
        // Select first, then scroll with retry, then read the selected item back to get its SKU
        // palette.
        palette.setSelectedPosition(position);
        RecyclerViewUtils.scrollToPositionWithRetry(recyclerView, position);

        ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem) palette.getSelectedItem();
        SkuUnit2.PaletteHolder holder = colorItem.getSku();

        // The SKU unit gets the new palette and is marked applied before loadFilter, since
        // createLiveFilter resolves its color from skuUnit.
        skuUnit.setPalette(holder);
        skuUnit.setApplied(true);
        syncSelection(holder);
        selectPattern(colorItem.getTypeId());
        loadFilter();
    }

    private void initViews() {
        recyclerView = getRecyclerView();
        palette = (MultiBrandPaletteAdapter.LivePaletteAdapter) getSubMenuAdapter();
    }

    @Override
    protected ColorListAdapter<?, ?> getProductAdapter() {
        return palette;
    }

    /**
     * Returns a new adapter on every call; code that needs the one in use calls getProductAdapter.
     */
    @Override
    protected ColorListAdapter<?, ?> getSubMenuAdapter() {
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.MASCARA);
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView patternRecyclerView) {
        return null;
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditListener() {
        return LiveMakeupDataFactory.getEyeLashesData();
    }

    /**
     * Logs an Eyelashes event each time the SKU feature room opens.
     */
    SkuPanel.FeatureRoomListener skuListener = new TryoutReporter() {

        @Override public void onOpen() {
            new FeatureEventLogger(YMKFeatures.EventFeature.Eyelashes).send();
        }
    };

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return skuListener;
    }

}
