/*
 * Runs the eye color try-on in consultation mode, where the main list shows patterns and the
 * palettes follow from the chosen pattern. buildPatternLoad fills the pattern adapter. Then, on
 * the main thread, it puts that adapter on the main list and routes taps to selectPattern.
 * selectPattern stores the pattern in the sku unit, selects palette position 1, syncs the series
 * and calls loadFilter. createLiveFilter builds a multi-color effect from the selections, saves it
 * and waits for it to apply.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ItemBase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.concurrent.ExecutionException;

public final class OneBrandEyeColorPanel extends ConsultationPatternPanel {

    private final boolean enabled = false;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    protected void registerPatternListener() {
        // A pattern tap marks the try-out and passes the tapped position to selectPattern.
        patternAdapter.setTriggerListener(item -> onPaletteChanged(item));
    }

    private boolean onPaletteChanged(ViewHolderFactories.BaseViewHolder item) {
        markTryoutNoKiss();
        selectPattern(item.getItemPosition());
        return true;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter liveFilter = cameraView.getCamera().getLiveMakeupCtrl().getLiveFilter();

        if (liveFilter == null) {
            return null;
        }

        if (!hasSelection()) {
            return null;
        }

        ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem();
        BasePatternAdapter.PatternItem patternItem = (BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem();

        final String skuGuid = colorItem.getGuid();
        final String patternGuid = patternItem.getGuid();

        // Every resolved color is passed on, not just the first. An empty or null list resets this
        // mode's effect instead.
        final List<YMKPrimitiveData.ColorValue> colorValues = resolveColors(skuUnit, getBeautyMode(), paletteAdapter);

        if (CollectionUtils.isEmpty(colorValues)) {
            CameraBasePanel.resetEffect(cameraView, getBeautyMode());
            return null;
        }

        // A stored index of -1 means none is recorded, so index 0 is used.
        int prioritySyncIndex = PanelDataCenter.getPrioritySyncIndex(patternGuid, skuGuid);
        if (prioritySyncIndex == -1) {
            prioritySyncIndex = 0;
        }

        ApplyEffectCtrl.EffectBuilder builder= effectCtrl.getBuilderFactory().newBuilder(getBeautyMode())
                .setPatternGuid(patternGuid)
                .setSkuGuid(skuGuid)
                .setColors(colorValues)
                .setPrioritySyncIndex(prioritySyncIndex);

        // The setting is saved before build(), so panel data holds this selection even if the
        // apply fails.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.buildSetting(0));

        final ApplyEffectCtrl.EffectConfig effectConfig = builder.build();

        try {
            // Blocks until the effect is applied. An interrupt or a failure returns null instead
            // of the filter.
            effectCtrl.applyEffect(effectConfig).get();
        } catch (final InterruptedException | ExecutionException ex) {
            Log.e("OneBrandEyeColorPanel", "", ex);
            return null;
        }

        return liveFilter;
    }

    @Override
    protected ColorListAdapter<?,?> createPaletteAdapter() {
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_CONTACT);
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return new OneBrandPatternAdapter.LiveEyeColorPatternAdapter(this, recyclerView);
    }

    @Override
    void buildSelectionLoad() {
        // Clearing first drops old entries before the sku unit's palettes are set. The listeners
        // are registered only after the adapter is attached to the main list.
        paletteAdapter.replaceItems(java.util.Collections.emptyList());
        paletteAdapter.setItems(skuUnit.getPalettes());
        mainRecyclerView.setAdapter(paletteAdapter);
        registerPaletteListeners();
    }

    @Override
    Completable buildPatternLoad() {
        // Attaches the pattern adapter to a new SkuUnit over the same panel, then clears the list
        // and refills it from the sku unit's patterns.
        new SkuUnit(skuUnit.getPanel()).attachWidget(patternAdapter);
        patternAdapter.replaceItems(java.util.Collections.emptyList());
        // The follow-up callable runs on the main thread after the patterns update. It returns a
        // value only because fromCallable needs one.
        return patternAdapter.updatePatterns(skuUnit.getPatterns())
                .observeOn(AndroidSchedulers.mainThread())
                .ignoreElement()
                .andThen(Completable.fromCallable(() -> showBarrier()));
    }

    private Object showBarrier() throws Exception {
        // Hides the sub menu so that only the main list, now holding patterns, is shown and
        // receives taps.
        subMenuRecyclerView.setVisibility(View.GONE);
        subMenuRecyclerView.setActivated(false);
        setViewsVisibility(View.GONE, new int[]{R.id.livePanelSubMenuRecyclerView});
        mainRecyclerView.setAdapter(patternAdapter);
        registerPatternListener();
        return Completable.complete();
    }

    @Override
    protected void selectPattern(int selectedPosition) {
        patternAdapter.setSelectedPosition(selectedPosition);
        SkuUnit2.PatternHolder patternHolder = ((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getData();
        // The EMPTY holder stands for no pattern, so the panel is reset instead of an effect being
        // applied.
        if (patternHolder == SkuUnit2.PatternHolder.EMPTY) {
            resetPanel();
        } else {
            skuUnit.setPattern(patternHolder);
            skuUnit.setApplied(true);
            SkuUnit2.addPatternToWhiteList(patternHolder.getId());
            // Palettes are reloaded from the sku unit only when it is not editable; an editable
            // unit keeps the current list.
            if (!skuUnit.isEditable()) {
                paletteAdapter.setItems(skuUnit.getPalettes());
            }
            // Position 1 is selected before syncing, so the series sync and the filter load see a
            // palette selection.
            initViews();
            syncSelection(skuUnit.getPalette());
            loadFilter();
        }
    }

    @Override
    protected void clearPatternAdapter() {
        // In this panel, the palette adapter is the one that gets cleared.
        paletteAdapter.replaceItems(java.util.Collections.emptyList());
    }

    private void initViews() {
        paletteAdapter.setSelectedPosition(1);
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditListener() {
        return LiveMakeupDataFactory.getEyeContactData();
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return usageListener;
    }

    SkuPanel.FeatureRoomListener usageListener = new TryoutReporter() {
        @Override
        public void onOpen() {
            new FeatureEventLogger(YMKFeatures.EventFeature.EyeColor).send();
        }
    };

    /**
     * Returns the pattern adapter, so callers of this method act on the pattern list in this
     * panel.
     */
    @Override
    protected ItemBase<?,?>   getPaletteAdapter() {
        return patternAdapter;
    }
}
