/*
 * Runs the live-camera hair dye panel. It offers a single-color palette and, once SKU sets with
 * patterns have loaded, a two-color grid on a second tab. Clicks in either list lead to
 * createLiveFilter, which turns the current selection into a HairColorSetting, saves it through
 * PanelDataCenter and waits for the camera to apply it. At startup, toSingle prepares the SKU sets
 * first; setApplyEnabled then calls autoSelectSku to restore the saved selection. When one kind of
 * selection is applied, the other is cleared, so a single color and a SKU set are never applied
 * together. On devices that are not low end, the hair dye flag in the effect settings is turned on
 * in onActivityCreated and off in onDestroy.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKHairCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKTryoutEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.FeatureTabUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SkuSetProductItemInfoUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuSetUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCapabilities;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.hairdye.HairDyePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.skuset.palette.SkuSetColorAdapter;
import com.pf.common.Tasks;
import com.pf.common.rx.CompletableObservers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.HairColorSetting;
import com.pf.makeupcam.camera.MakeupCamSettings;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public final class HairDyeLivePanel extends BaseLivePanel {
    /**
     * Adapter for the single-color palette. A new one is made on each createPalette call, which
     * runs from initPatternViews and again from setupPalette.
     */
    protected ColorListAdapter<?, ?> adapter;
    private RecyclerView multiColorRecyclerView;
    /**
     * Stays null until showMultiColorTab runs, which happens only when the first SKU set has
     * patterns. Code that reaches it from the single-color path checks for null first.
     */
    private SkuSetColorAdapter multiColorAdapter;
    private ViewFlipper categoryFlipper;
    private View mainMenuView;
    private CategoryTabs categoryTabs;
    private SeekBarUnit colorIntensitySeekBar, shineSeekBar;
    private RecyclerView recyclerView;
    SkuSetProductItemInfoUnit productInfoUnit;
    /**
     * Its sendFeatureEvent is empty, so this panel sends no feature event through the SKU
     * listener.
     */
    SkuPanel.FeatureRoomListener skuPanelListener = new BaseLivePanel.PanelEventListener() {
        @Override
        public void sendFeatureEvent() {

        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R.layout.panel_live_cam_base_onebrand_hair_dye, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skipped on low-end devices. onDestroy uses the same check, so the flag is only cleared
        // where it was set.
        if (!CameraCapabilities.getLowEnd()) {
            getCameraCtrl().getEffectManager().getSettings().setHairDyeActive(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!CameraCapabilities.getLowEnd()) {
            getCameraCtrl().getEffectManager().getSettings().setHairDyeActive(false);
        }
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // With no live filter there is nothing to refresh, so nothing is computed or saved. The
        // callers in this file ignore the returned filter.
        CLMakeupLiveFilter filter = cameraCtrl.getCamera().getLiveMakeupCtrl().getLiveFilter();
        if (filter == null) {
            return null;
        }
        // These defaults go to the effect builder unchanged when a branch does not set them. For
        // example, the single-color path leaves patternGUID and patternColor empty, while the
        // SKU-set path leaves colorCode empty.
        String patternGUID = "", patternColor = "", colorCode = "";
        final List<YMKPrimitiveData.ColorValue> colorValueList = new ArrayList<>();
        HairColorSetting.Builder liveColor = new HairColorSetting.Builder();
        SkuSetUnit.PatternEntry colorSelection;

        // SKU set (multi color) selection
        if ("SKU_SET_SKU_ID".equals(skuUnit.getSku().getSkuId())) {
            // The SKU set is now the active choice, so the single-color highlight is dropped. It
            // is posted to the UI thread because it changes adapter state.
            Tasks.runOnUiThread(this::clearPaletteSelection);
            colorSelection = skuUnit.getPaletteLoader().getCurrentPattern();
            patternColor = SkuSetUnit.getPaletteGuid(colorSelection);

            List<String> enableIdList = new ArrayList<>();
            // Range and offset stay 0 when the selection is NONE or has no pattern. In that case
            // enableIdList and colorValueList are also empty, so the color map is empty.
            float range = 0;
            float lineOffset = 0;
            if (colorSelection != SkuSetUnit.PatternEntry.NONE) {
                final SkuSetSupportedPattern pattern = colorSelection.getPattern();
                colorValueList.addAll(SkuSetUnit.getPaletteColors(pattern));
                enableIdList = SkuSetUnit.SkuSetPanel.getPaletteGuids(pattern);
                if (pattern != null) {
                    patternGUID = pattern.getGuid();
                    final String rangeStr = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                    // A missing metadata value counts as "0". A value of "0.35" becomes 0.35f.
                    range = Float.valueOf(rangeStr != null ? rangeStr : "0");
                    final String lineOffsetStr = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                    lineOffset = Float.valueOf(lineOffsetStr != null ? lineOffsetStr : "0");
                }

            }
            // createColorMap receives the palette guids and the palette colors together.
            liveColor.setColors(HairColorSetting.createColorMap(enableIdList, colorValueList));
            liveColor.setLineOffset(lineOffset).setOmbreRange(range);

        } else if (hasSelection()) {
            // Mirrors the SKU-set branch: the two-color grid's selection is cleared so only the
            // single color stays active.
            Tasks.runOnUiThread(this::clearMultiColorSelection);
            // colorCode stays empty when hasSelection passed but the adapter has no selected item.
            if (adapter.getSelectedItem() != null) {
                colorCode = ((ColorListAdapter.ColorItem) adapter.getSelectedItem()).getSku().getSkuGuid();
            }
            // When no color can be resolved, the hair dye effect is reset instead of applying an
            // empty color list.
            final YMKPrimitiveData.ColorValue colorValue = resolveFirstColor(skuUnit, getBeautyMode(), adapter);
            if (colorValue == null) {
                CameraBasePanel.resetEffect(cameraCtrl, getBeautyMode());
                return null;
            }
            // Both intensities come from the current seek bar progress, which starts at 50 in
            // initSeekBars.
            colorValue.setIntensity(colorIntensitySeekBar.getProgress());
            colorValue.setShineIntensity(shineSeekBar.getProgress());
            colorValueList.add(colorValue);
            // The single color map has one entry: the selected SKU guid paired with its one color
            // value.
            liveColor.setColors(HairColorSetting.createColorMap(Collections.singletonList(colorCode), colorValueList));
            // A null here marks the single-color path for the save step below.
            colorSelection = null;
        } else {
            // With neither a SKU set nor a palette selection, nothing is built or saved, and the
            // camera effect is left as it is.
            return null;
        }
        final ApplyEffectCtrl.EffectBuilder builder = cameraCtrl.getCamera()
                .getApplyEffectCtrl()
                .newEffectBuilder(getBeautyMode())
                .setPatternGuid(patternGUID)
                .setSkuGuid(colorCode)
                .setPaletteGuid(patternColor)
                .setColors(colorValueList)
                .setHairColorSetting(liveColor.build());

        // A SKU-set result is saved together with its SKU item guid; a single color is saved with
        // the plain setting.
        if (colorSelection != null) {
            PanelDataCenter.saveSkuSetSetting(getBeautyMode(), builder.getSetting(0), colorSelection.getSkuItem().getGuid());
        } else {
            PanelDataCenter.saveSetting(getBeautyMode(), builder.getSetting(0));
        }

        final ApplyEffectCtrl.EffectParams params = builder.build();
        try {
            // get() blocks until the effect has been applied. An interrupt or a failed apply is
            // logged and gives null instead of the filter.
            effectCtrl.applyEffect(params).get();
            return filter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandFoundationPanel", "", e);
            return null;
        }
    }

    /**
     * Used when a SKU set takes over. It clears both the SKU unit's selection and the palette
     * highlight.
     */
    private void clearPaletteSelection() {
        skuUnit.resetSelection();
        adapter.clearSelection();
    }

    /**
     * resetSkuSetState runs even before the grid exists; unselect needs the adapter, which may
     * still be null.
     */
    private void clearMultiColorSelection() {
        skuUnit.resetSkuSetState();
        if (multiColorAdapter != null) {
            multiColorAdapter.unselect();
        }
    }

    @Override
    protected void initPatternViews() {
        super.initPatternViews();
        // Only the menu, the tabs and an empty adapter are set up here. The palette is filled
        // later, in initPalette.
        mainMenuView = findView(com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R.id.live_makeup_main_menu);
        initCategoryTabs();

        createPalette();
    }

    @Override
    protected io.reactivex.Single<Boolean> toSingle(final boolean isSdkReady) {
        // The SDK-ready flag is passed through unchanged once the SKU sets are prepared. It is
        // delivered on the main thread because autoSelectSku changes views.
        return prepareSkuSets(skuUnit.getPaletteLoader()).toSingleDefault((Boolean) isSdkReady).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    protected void autoSelectSku(boolean isSdkReady) {
        // The guid last saved for hair dye in MakeupCamSettings. An empty value means no saved
        // selection.
        final String skuId = MakeupCamSettings.getInstance().getSkuGuid(getBeautyMode());
        // Nothing to restore: there are no SKUs, or the SKU is not custom, and no guid was saved.
        if ((skuUnit.isEmptySkus() || !skuUnit.isCustomSku()) && TextUtils.isEmpty(skuId)) {
            return;
        }

        // No saved guid, or no SKU sets to look it up in, means the single-color palette is shown.
        // A saved guid is looked up as a SKU set selection on the two-color tab.
        if (TextUtils.isEmpty(skuId) || multiColorAdapter == null) {
            initPalette(isSdkReady);
            skuUnit.showPanel();
        } else {
            categoryTabs.selectTab(categoryTabs.twoColorTab);
            // The saved guid is looked up among the loaded patterns. Its index in the grid is then
            // selected as if it had been clicked.
            final SkuSetUnit.PatternEntry colorSelection = skuUnit.getPaletteLoader().findSelection(skuId);
            final int index = multiColorAdapter.indexOf(colorSelection);
            selectMultiColor(index);
        }
    }

    /**
     * applyColorSelection must run before createLiveFilter, because createLiveFilter reads the
     * current pattern from the palette loader that applyColorSelection sets.
     */
    private void selectMultiColor(final int index) {
        multiColorAdapter.selectPosition(index);
        final SkuSetColorAdapter.ColorItem item = multiColorAdapter.getSelectedItem();
        // SKU-set mode is switched on before either branch, including when the NONE item is
        // chosen.
        skuUnit.showSkuSetMode();
        if (item == SkuSetColorAdapter.ColorItem.NONE) {
            clearSelection();
            hideProductInfo();
        } else {
            applyColorSelection(item.getColorSelection());
            final SkuSetUnit variation = skuUnit.getPaletteLoader();
            showProductInfo(variation);
            createLiveFilter();
        }
    }

    /**
     * Builds the seek bars and the palette, then refreshes the menu. If the adapter already has a
     * selected position (not -1), it syncs that SKU and loads the filter only when showCamera is
     * true.
     */
    protected void initPalette(final boolean showCamera) {
        initSeekBars();
        setupPalette();
        refreshMainMenu();

        if (adapter.getSelectedPosition() != -1) {
            syncSelection(((ColorListAdapter.ColorItem) adapter.getSelectedItem()).getSku());
            if (showCamera) {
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
        // Returns a new adapter on each call, so callers must keep the result themselves.
        return new MultiBrandPaletteAdapter.LiveHairPaletteAdapter(getActivity());
    }

    private void createPalette() {
        recyclerView = getRecyclerView();
        adapter = getSubMenuAdapter();
    }

    private void setupPalette() {
        createPalette();
        // A second SkuUnit over the same panel is attached to the new adapter before the adapter
        // is filled with this panel's palettes.
        final SkuUnit skuFilterLoader = new SkuUnit(skuUnit.getPanel());
        skuFilterLoader.attachWidget(adapter);
        adapter.setItems(skuUnit.getPalettes());
        recyclerView.setAdapter(adapter);
        setPaletteClickListeners();
    }

    private void setPaletteClickListeners() {
        // Handlers are chosen by view type ordinal: COLOR items go to onColorClicked and NONE
        // items go to onNoneClicked.
        adapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), item -> onColorClicked(item));
        adapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), item -> onNoneClicked(item));
    }

    private boolean onNoneClicked(final ViewHolderFactories.BaseViewHolder item) {
        markTryoutNoKiss();
        clearSelection();
        return true;
    }

    private boolean onColorClicked(final ViewHolderFactories.BaseViewHolder item) {
        markTryoutNoKiss();
        selectColor(item.getItemPosition());
        return true;
    }

    /**
     * Selects and scrolls to the item, then copies its SKU and palette into skuUnit before the
     * filter is loaded. createLiveFilter reads that state when it resolves the color.
     */
    protected void selectColor(final int index) {
        adapter.setSelectedPosition(index);
        RecyclerViewUtils.scrollToPosition(recyclerView, index);
        final SkuUnit2.PaletteHolder data = ((ColorListAdapter.ColorItem) adapter.getSelectedItem()).getSku();
        syncSelection(data);
        applySkuMetadata(data.getMetadata());
        skuUnit.setSku(data.getMetadata());
        skuUnit.setPalette(((ColorListAdapter.ColorItem) adapter.getSelectedItem()).getSku());
        // loadFilter waits until the default intensities are on the seek bars, so the first
        // applied effect uses those values and not stale ones.
        HairDyePanel.loadDefaultIntensities(skuUnit, colorIntensitySeekBar, shineSeekBar).subscribe(CompletableObservers.onComplete(this::loadFilter));
    }

    /**
     * Resets the panel, hides the seek bars while keeping their space, and moves both lists back
     * to position 0. Position 0 is also the index that onIndexChanged treats as no color.
     */
    protected void clearSelection() {
        resetState();
        setSeekBarVisibility(View.INVISIBLE);
        adapter.setSelectedPosition(0);
        skuUnit.resetSkuSetState();
        if (multiColorAdapter != null) {
            multiColorAdapter.selectPosition(0);
        }
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditListener() {
        return LiveMakeupDataFactory.getHairDyeListener();
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return skuPanelListener;
    }

    @Override
    public void onIndexChanged(final SkuUnit2 item, final int index) {
        // Index 0 hides the intensity bars and the main menu; any other index shows them. For
        // example, index 2 shows both.
        showIntensity(index != 0);
        skuUnit.refreshPanel();
        if (index != 0) {
            mainMenuView.setVisibility(View.VISIBLE);
            setMenuVisible(true);
        } else {
            mainMenuView.setVisibility(View.INVISIBLE);
            setMenuVisible(false);
        }
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(final RecyclerView recyclerView) {
        // This panel has no pattern list, so the pattern hooks return null or do nothing, in line
        // with skipsPatterns returning true.
        return null;
    }

    @Override
    protected void selectPattern(int position) {
        return;
    }

    @Override
    protected RecyclerView getPatternRecyclerView() {
        return null;
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    protected boolean isPanelEnabled() {
        return true;
    }

    protected boolean skipsPatterns() {
        return true;
    }

    private void initSeekBars() {
        // A real change rebuilds the filter with the new intensity. The analytics event is sent
        // only when fromUser is false.
        colorIntensitySeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(final int value, boolean isValueChanged, boolean fromUser) {
                if (isValueChanged) {
                    createLiveFilter();
                    if (!fromUser) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.COLOR_INTENSITY).send();
                    }
                }
            }
        };
        // Both bars start at 50 until loadDefaultIntensities replaces the values for the chosen
        // SKU.
        colorIntensitySeekBar.setProgress(50);
        colorIntensitySeekBar.setTitle(R.string.beautifier_color);

        shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(final int value, boolean isValueChanged, boolean fromUser) {
                if (isValueChanged) {
                    createLiveFilter();
                    if (!fromUser) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.SHINE_INTENSITY).send();
                    }
                }
            }
        };
        shineSeekBar.setProgress(50);
        shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);
        // skuUnit receives both bars, and the same bars are passed to loadDefaultIntensities in
        // selectColor.
        skuUnit.setSeekBars(colorIntensitySeekBar, shineSeekBar);
    }

    private void setSeekBarVisibility(final int visibility) {
        // The bars are null until initSeekBars runs. This lets clearSelection and onIndexChanged
        // be called before then.
        if (colorIntensitySeekBar == null || shineSeekBar == null) {
            return;
        }

        colorIntensitySeekBar.setVisibility(visibility);
        shineSeekBar.setVisibility(visibility);
    }

    /**
     * Shows the two intensity bars, or hides them keeping their layout space and progress.
     */
    private void showIntensity(final boolean visible) {
        setSeekBarVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Once the SKUs and sets are prepared (and again on a series change), the saved selection is
     * restored. The camera effect is refreshed only when enabled is true.
     */
    @Override
    protected void setApplyEnabled(final boolean enabled) {
        autoSelectSku(enabled);
    }

    /**
     * This panel has no pattern list, so a pattern change has nothing to do.
     */
    @Override
    protected void notifyPatternChanged(final int index) {
    }

    @Override
    SkuUnit2.Builder buildSkuUnit() {
        // Adds LIVE_CAM mode and a hair dye SkuSetUnit to the base builder.
        return super.buildSkuUnit()
                .setSupportedMode(SupportedMode.LIVE_CAM)
                //add variation info
                .setSkuSetUnit(createVariation());
    }

    @Override
    YMKTryoutEvent.Page getPageType() {
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    private SkuSetUnit createVariation() {
        return new SkuSetUnit.Builder(getActivity(),
                BeautyMode.HAIR_DYE).build();
    }

    // Loads the SKU sets and, when the first one has patterns, fills the multi color view.
    private io.reactivex.Completable prepareSkuSets(final SkuSetUnit variation) {
        // filter turns the Single into a Maybe. An empty list, or a first set without patterns,
        // completes without showing the tab. Only the first SKU set is used. For example, with
        // sets [A, B] where A has patterns, the tab is shown and A's patterns are loaded. map runs
        // on the main thread because it changes views.
        return variation.getLoadCompletable().toSingle(this::querySkuSets)
                .filter((io.reactivex.functions.Predicate<List>) list -> hasPatterns(variation, list))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(this::showMultiColorTab)
                .flatMapCompletable(s -> createPatternTask(variation, s));
    }

    private List querySkuSets() throws Exception {
        return skuUnit.getPaletteLoader().getSkuSets();
    }

    private static boolean hasPatterns(final SkuSetUnit variation, final List list) throws Exception {
        // Only element 0 is checked. Its patterns are loaded here and then loaded again in
        // loadPatterns.
        return !CollectionUtils.isEmpty((Collection<?>) list) && !CollectionUtils.isEmpty((Collection<?>) variation.loadPatterns(Collections.singletonList(((SkuMetadata) list.get(0)).getGuid())));
    }

    /**
     * Reveals the tab strip and creates the grid, then returns the first set's guid for loading
     * its patterns.
     */
    private String showMultiColorTab(final List list) throws Exception {
        categoryTabs.setSelectedTabVisibility(View.VISIBLE);
        initMultiColorView();
        return ((SkuMetadata) list.get(0)).getGuid();
    }

    private CompletableSource createPatternTask(final SkuSetUnit variation, final String s) throws Exception {
        return loadPatterns(variation, s);
    }

    private io.reactivex.Completable loadPatterns(final SkuSetUnit variation, final String source) {
        // Patterns are read on the io scheduler and handed to the grid adapter. After that, the
        // current pattern is prepared. defer delays the getCurrentPattern call until after
        // setPatterns has completed.
        return io.reactivex.Single.fromCallable((Callable<List>) () -> getPatterns(variation, source))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMapCompletable(list -> setPatterns(list))
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) this::prepareSelection));
    }

    private static List getPatterns(final SkuSetUnit variation, final String source) throws Exception {
        return variation.loadPatterns(Collections.singletonList(source));
    }

    private CompletableSource setPatterns(final List pattern) throws Exception {
        return multiColorAdapter.setPatterns(pattern);
    }

    private CompletableSource prepareSelection() throws Exception {
        return skuUnit.getPaletteLoader().getCurrentPattern().prepare();
    }

    private void initMultiColorView() {
        // Built once the SKU sets have patterns. It uses separate layouts for the NONE item and
        // the color items.
        multiColorRecyclerView = (RecyclerView) findView(R.id.multiColorGridView);
        multiColorAdapter = new SkuSetColorAdapter(getActivity(), new SkuSetColorAdapter.ViewTypes.NoneViewType(R.layout.item_color_hairdye_sku_set_none_live_y4b),
                new SkuSetColorAdapter.ViewTypes.ColorViewType(R.layout.item_color_hairdye_sku_set_color_live_y4b));
        multiColorRecyclerView.setAdapter(multiColorAdapter);
        setMultiColorClickListener();
    }

    private void setMultiColorClickListener() {
        multiColorAdapter.setOnItemClickListener(item -> onMultiColorClicked(item));
    }

    private boolean onMultiColorClicked(final ViewHolderFactories.BaseViewHolder item) {
        selectMultiColor(item.getItemPosition());
        return true;
    }

    /**
     * A NONE selection, or a SKU item with no metadata, resets the SKU-set state. Otherwise the
     * first metadata entry becomes the SKU, the pattern and panel are recorded, and the filter
     * type is built with the pattern guid, or "" when there is no pattern.
     */
    private void applyColorSelection(final SkuSetUnit.PatternEntry colorSelection) {
        if (colorSelection == SkuSetUnit.PatternEntry.NONE) {
            skuUnit.resetSkuSetState();
            return;
        }
        List<SkuMetadata> skuItemList = skuUnit.getPaletteLoader().getMetadataList(colorSelection.getSkuItem().getGuid());
        if (CollectionUtils.isEmpty((Collection<?>) skuItemList)) {
            skuUnit.resetSkuSetState();
            return;
        }
        final SkuMetadata skuItem = skuItemList.get(0);
        skuUnit.setSku(skuItem);
        skuUnit.getPaletteLoader().setCurrentPattern(colorSelection);
        skuUnit.getPaletteLoader().setCurrentPanel(colorSelection.getPanel());

        String guid = "";
        if (colorSelection.getPattern() != null) {
            guid = colorSelection.getPattern().getGuid();
        }

        skuUnit.getPaletteLoader().setFilterType(new SkuUnit2.PatternHolder(colorSelection.getSkuItem(), guid, getBeautyMode()));
    }


    protected void showProductInfo(SkuSetUnit variation) {
        // The existing info unit is reused unless it points at a different variation; in that case
        // a new one is created.
        if (productInfoUnit == null || productInfoUnit.hasDifferentSource(variation)) {
            productInfoUnit = new SkuSetProductItemInfoUnit(getActivity(), getBeautyMode(), getView(), variation, false);
        }
        productInfoUnit.show();
    }

    protected void showCurrentProductInfo() {
        if (productInfoUnit != null) {
            productInfoUnit.show();
        }
    }

    protected void hideProductInfo() {
        if (productInfoUnit != null) {
            productInfoUnit.hide();
        }
    }

    /**
     * The flipper shows the child for the chosen tab's position. The single-color tab hides
     * product info and shows the menu; the two-color tab does the reverse. The tab strip stays
     * GONE until showMultiColorTab reveals it, and the single-color tab starts selected.
     */
    private void initCategoryTabs() {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        categoryTabs = new CategoryTabs(getView()) {
            @Override
            void onTabSelected(final View btn, final int position, final boolean isSwitched) {
                categoryFlipper.setDisplayedChild(position);
                hideProductInfo();
                setMenuVisible(true);
            }

            @Override
            void onTabUnselected(final View btn, final int position, final boolean isSwitched) {
                categoryFlipper.setDisplayedChild(position);
                showCurrentProductInfo();
                setMenuVisible(false);
            }
        };
        categoryTabs.bindTabClicks();
        categoryTabs.setSelectedTabVisibility(View.GONE);
        categoryTabs.selectTab(categoryTabs.singleColorTab);
    }

    /**
     * Selecting the single-color tab calls onTabSelected, while selecting the two-color tab calls
     * onTabUnselected. The pair's names therefore mean single color versus two colors, not
     * selected versus unselected.
     */
    private static abstract class CategoryTabs extends FeatureTabUnit {
        private final SingleColorTab singleColorTab;
        private final TwoColorTab twoColorTab;
        private final View selectedTabView;

        CategoryTabs(final View view) {
            super(view);

            selectedTabView = view.findViewById(R.id.selectedTab);

            singleColorTab = new SingleColorTab() {
                @Override
                public void onTabSelected(final View btn, final int position, final boolean isSwitched) {
                    CategoryTabs.this.onTabSelected(btn, position, isSwitched);
                }
            };

            twoColorTab = new TwoColorTab() {
                @Override
                public void onTabSelected(final View btn, final int position, final boolean isSwitched) {
                    CategoryTabs.this.onTabUnselected(btn, position, isSwitched);
                }
            };

            // The list order fixes the tab order handed to FeatureTabUnit: single color first, two
            // colors second.
            tabs = Arrays.asList(
                    singleColorTab,
                    twoColorTab
            );
        }

        abstract void onTabSelected(View btn, int position, boolean isSwitched);

        abstract void onTabUnselected(View btn, int position, boolean isSwitched);

        final void setSelectedTabVisibility(final int visibility) {
            selectedTabView.setVisibility(visibility);
        }

        private static abstract class SingleColorTab extends TabItem {
            SingleColorTab() {
                super(R.id.room_tab_single_color);
            }

            @Override
            protected String getFeatureKey() {
                // Returns the text of a string resource as the feature key.
                return DimensionUtils.getString(R.string.hair_dye_multi_color_tab_single_color);
            }
        }

        private static abstract class TwoColorTab extends TabItem {
            TwoColorTab() {
                super(R.id.room_tab_two_colors);
            }

            @Override
            protected String getFeatureKey() {
                return DimensionUtils.getString(R.string.hair_dye_multi_color_tab_two_colors);
            }
        }

        private final List<TabItem> tabs;

        @Override
        protected List<TabItem> getTabs() {
            return tabs;
        }
    }
}
