/*
 * Runs the live-camera eye contact panel. Here the pattern list is shown in the palette recycler,
 * and choosing a pattern drives the palette and the effect. bindRecyclerView attaches the pattern
 * adapter, loads patterns asynchronously, and on the main thread onPatternsLoaded swaps views and
 * installs the click listener through refreshIfReady. A pattern click goes through
 * onPatternChanged, which updates skuUnit, selects palette position 1, applies the template and
 * loads the filter. createLiveFilter resolves colors, resets the effect when there are none, and
 * otherwise builds and saves a setting and blocks until the effect is applied.
 */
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
    /**
     * Returned by getSkuListener; sends an eye color feature event when the SKU panel opens.
     */
    SkuPanel.FeatureRoomListener featureRoomListener = new SkuPanelListener() {
        @Override
        public void onOpen() {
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

    @Override
    protected void refreshIfReady() {
        patternAdapter.setTriggerListener(c -> onPatternItemClicked(c));
    }

    private boolean onPatternItemClicked(BaseViewHolder c) {
        markTryoutNoKiss();

        onPatternChanged(c.getItemPosition());

        return true;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter filter = cameraView.getCamera().getLiveMakeupCtrl().getLiveFilter();
        // After this check, both adapters' selected items are used directly without null checks.
        if (null == filter || !isMenuSelected()) {
            return null;
        }

        ColorItem paletteItem = paletteAdapter.getSelectedItem();
        PatternItem patternItem = patternAdapter.getSelectedItem();

        String paletteGuid = paletteItem.getGuid();
        String patternGuid = patternItem.getGuid();

        // Colors come from the SKU unit's current selection. An empty list resets the eye contact
        // effect on the camera, and no filter is returned.
        List<ColorValue> colorValues = resolveColors(
                skuUnit,
                getBeautyMode(),
                paletteAdapter
        );
        if (CollectionUtils.isEmpty(colorValues)) {
            CameraBasePanel.resetEffect(cameraView, getBeautyMode());
            return null;
        }

        ApplyEffectCtrl.EffectBuilder builder;

        // A lookup result of -1 falls back to 0, so the priority sync index passed on is never
        // negative.
        int patternIndex = PanelDataCenter.getPrioritySyncIndex(patternGuid, paletteGuid);
        if (patternIndex == -1) {
            patternIndex = 0;
        }

        builder = effectCtrl.getBuilderFactory().newBuilder(getBeautyMode())
                .setPatternGuid(patternGuid)
                .setSkuGuid(paletteGuid)
                .setColors(colorValues)
                .setPrioritySyncIndex(patternIndex);

        // The setting is saved before the effect is applied, so it stays saved even if applyEffect
        // later fails.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.buildSetting(0));

        ApplyEffectCtrl.EffectConfig config = builder.build();

        // Blocks until the effect is applied. Interruption or failure is logged and yields null.
        try {
            effectCtrl.applyEffect(config).get();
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

    @Override
    void loadSkuItems() {
        // The list is emptied before the SKU unit's palettes are set, then bound to the sub-menu
        // recycler before initPanel runs.
        paletteAdapter.replaceItems(java.util.Collections.emptyList());
        paletteAdapter.setItems(skuUnit.getPalettes());
        subMenuRecycler.setAdapter(paletteAdapter);

        initPanel();
    }

    @Override
    Completable bindRecyclerView() {
        // The pattern list is emptied before patterns load. onPatternsLoaded runs on the main
        // thread only after loadPatterns emits.
        new SkuUnit(skuUnit.getPanel()).attachWidget(patternAdapter);
        patternAdapter.replaceItems(java.util.Collections.emptyList());
        Completable action = patternAdapter.loadPatterns(skuUnit.getPatterns())
                .observeOn(AndroidSchedulers.mainThread())
                .ignoreElement()
                .andThen(Completable.fromCallable(this::onPatternsLoaded));
        return action;
    }

    /**
     * Hides the pattern button and the sub-menu, then shows patterns in the palette recycler.
     * Completable.fromCallable ignores the returned value.
     */
    private Object onPatternsLoaded() throws Exception {
        patternButton.setVisibility(View.GONE);
        patternButton.setActivated(false);

        setViewsVisibility(View.GONE, R.id.livePanelSubMenuRecyclerView);

        paletteRecycler.setAdapter(patternAdapter);

        refreshIfReady();

        return Completable.complete();
    }

    @Override
    protected void onPatternChanged(int selectedIndex) {
        // The EMPTY pattern refreshes the panel and empties the palettes. Any other pattern is set
        // and marked applied, and its id is whitelisted. Palettes are reloaded only when the SKU
        // unit is not editable, then palette position 1 is selected, the template applied and the
        // filter reloaded.
        patternAdapter.setSelectedPosition(selectedIndex);
        PatternItem selectedItem = patternAdapter.getSelectedItem();
        SkuUnit2.PatternHolder patternHolder = selectedItem.getData();
        if (patternHolder == SkuUnit2.PatternHolder.EMPTY) {
            refreshPanel();
            paletteAdapter.replaceItems(java.util.Collections.emptyList());
        } else {
            skuUnit.setPattern(patternHolder);
            skuUnit.setApplied(true);
            SkuUnit2.addPatternToWhiteList(patternHolder.getId());
            if (!skuUnit.isEditable()) {
                paletteAdapter.setItems(skuUnit.getPalettes());
            }
            resetPaletteSelection();
            applyTemplate(skuUnit.getPalette());
            loadFilterAsync();
        }
    }

    private void resetPaletteSelection() {
        paletteAdapter.setSelectedPosition(1);
    }

    @Override
    protected void syncMenuSelection() {
        // Each scroll runs only when the adapter it checks exists: the pattern recycler scrolls to
        // the pattern index, and the main menu to the palette index.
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
