package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter.PatternItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter.ColorItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories.BaseViewHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData.ColorValue;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.concurrent.ExecutionException;

public final class EyeContactPanel extends ConsultationPatternPanel2 {

    private static final String TAG = "MultiBrandEyeColorPanel";

    private final boolean enabledByDefault ;
    SkuPanel.FeatureRoomListener featureRoomListener = new SkuPanelListener() {
        @Override
        public void onFeatureSelected() {
            new FeatureEventLogger(YMKFeatures.EventFeature.EyeColor).send();
        }
    };

    public EyeContactPanel() {
        this.enabledByDefault = false;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    /**
     * Only registers the pattern click handler. It is called once the patterns have been loaded.
     */
    @Override
    protected void refreshIfReady() {
        patternAdapter.registerHandler(c -> onPatternItemClicked(c));
    }

    private boolean onPatternItemClicked(BaseViewHolder<?, ?> c) {
        resetPanelState();

        onPatternChanged(c.getPosition());

        return true;
    }

    /**
     * Returns null when there is no filter or no valid selection, or when no colors resolve. In
     * the last case the empty-palette message is also shown.
     */
    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter filter = cameraCtrl.getEngine().getHolder().getFilter();
        if (null == filter || !hasValidSelection()) {
            return null;
        }

        ColorItem paletteItem = paletteAdapter.getSelectedItem();
        PatternItem patternItem = patternAdapter.getSelectedItem();

        String patternGuid = paletteItem.getGuid();
        String paletteGuid = patternItem.getGuid();

        List<ColorValue> colorValues = resolveColors(
                eyelashTab,
                getBeautyMode(),
                paletteAdapter
        );
        if (CollectionUtils.isEmpty(colorValues)) {
            CameraBasePanel.showEmptyPalette(cameraCtrl, getBeautyMode());
            return null;
        }

        ApplyEffectCtrl.EffectBuilder builder;

        // A pattern that is not found falls back to index 0.
        int patternIndex = PanelDataCenter.findIndex(paletteGuid, patternGuid);
        if (patternIndex == -1) {
            patternIndex = 0;
        }

        builder = cameraCtrl.getEngine().getEffects()
                .forMode(getBeautyMode())
                .withGuid(paletteGuid)
                .withPattern(patternGuid)
                .withColors(colorValues)
                .withIndex(patternIndex);

        // The first built item is stored before the config is built and run.
        PanelDataCenter.storeEffect(getBeautyMode(), builder.buildItem(0));

        ApplyEffectCtrl.EffectConfig config = builder.build();

        try {
            // Blocks until the engine has applied the config.
            cameraCtrl.getEngine().run(config).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "", e);
            return null;
        } catch (ExecutionException e) {
            Log.e(TAG, "", e);
            return null;
        }
        return filter;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected ColorListAdapter<?, ?> getPaletteAdapter() {
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(
                getActivity(),
                SkuBeautyMode.FeatureMode.EYE_CONTACT);
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView patternRecyclerView) {
        return new MultiBrandPatternAdapter.LiveEyeColorPatternAdapter(this, patternRecyclerView);
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditCenter() {
        return LiveMakeupDataFactory.getEyeContactData();
    }

    /**
     * The palette list is cleared before the new ids are set, so no stale items remain.
     */
    @Override
    void loadSkuItems() {
        paletteAdapter.clearItems();
        paletteAdapter.setItems(eyelashTab.getPaletteIds());
        subMenuRecycler.setAdapter(paletteAdapter);

        initPanel();
    }

    /**
     * The pattern list is cleared first. The loaded elements are ignored and onPatternsLoaded then
     * runs on the main thread.
     */
    @Override
    Completable bindRecyclerView() {
        SkuUnit skuUnit = new SkuUnit(eyelashTab.getPanel());
        skuUnit.attachWidget(patternAdapter);
        patternAdapter.clearItems();
        Completable action = patternAdapter.loadPatterns(eyelashTab.getPatternSource())
                .observeOn(AndroidSchedulers.mainThread())
                .ignoreElements()
                .andThen(Completable.fromCallable(this::onPatternsLoaded));
        return action;
    }

    /**
     * The patterns are shown in paletteRecycler, while the submenu recycler and the pattern button
     * are hidden.
     */
    private Object onPatternsLoaded() throws Exception {
        patternButton.setVisibility(View.GONE);
        patternButton.setActivated(false);

        setViewsVisibility(View.GONE, R.id.livePanelSubMenuRecyclerView);

        paletteRecycler.setAdapter(patternAdapter);

        refreshIfReady();

        return Completable.complete();
    }

    /**
     * NONE clears the panel and the palettes. Any other pattern is set, locked and whitelisted.
     * Palettes are reloaded unless there is a single palette, position 1 is selected, and the
     * filter then loads asynchronously.
     */
    @Override
    protected void onPatternChanged(int selectedIndex) {
        patternAdapter.selectPosition(selectedIndex);
        PatternItem selectedItem = patternAdapter.getSelectedItem();
        SkuUnit2.PatternHolder patternHolder = selectedItem.getData();
        if (patternHolder == SkuUnit2.PatternHolder.NONE) {
            refreshPanel();
            paletteAdapter.clearItems();
        } else {
            eyelashTab.setPattern(patternHolder);
            eyelashTab.setLocked(true);
            eyelashTab.addPatternToWhiteList(patternHolder.getId());
            if (!eyelashTab.isSinglePalette()) {
                paletteAdapter.setItems(eyelashTab.getPaletteIds());
            }
            resetPaletteSelection();
            applyPalette(eyelashTab.getPaletteHolder());
            loadFilterAsync();
        }
    }

    private void resetPaletteSelection() {
        paletteAdapter.selectPosition(1);
    }

    @Override
    protected void syncMenuSelection() {
        // Each scroll runs only when its adapter exists.
        super.syncMenuSelection();
        if (getMenuAdapter() != null) {
            RecyclerViewUtils.scrollToPosition(getPatternRecyclerView(), getPatternIndex());
        }
        if (getPatternAdapter() != null) {
            RecyclerViewUtils.scrollToPosition(getMainMenuRecyclerView(), getPaletteIndex());
        }
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return featureRoomListener;
    }
}
