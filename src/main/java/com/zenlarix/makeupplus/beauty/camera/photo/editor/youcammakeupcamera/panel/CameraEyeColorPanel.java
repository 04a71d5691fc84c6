/*
 * Runs the live-camera eye-color (EYE_CONTACT) panel, which keeps a pattern list and a palette
 * list. Pattern and palette picks update skuUnit, and createApplyTask turns the selected pattern
 * and palette colors into an effect config for effectCtrl. A ColorPickerUnit, driven by an
 * anonymous ColorPickerConfig, lets the user edit colors. Those edits are stored in
 * ColorPickerRepository and re-applied through PanelDataCenter. In live layout two seek bars
 * replace the looked-up intensity and index. Setup order matters: onActivityCreated builds the
 * picker before the seek bars, and initRecyclerViews fills the pattern list before the palette
 * list and the main-menu switch.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.DebugTrace;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.FlingGestureListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtility;
import com.pf.common.utility.LifecycleChecker;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Built-in SKUs are browsed by palette in the main list; other SKUs are browsed by pattern.
 */
public final class CameraEyeColorPanel extends CameraPatternPalettePanel {
    /**
     * Created only in live layout, so it stays null otherwise. Every read of it sits behind the
     * same isLiveLayout check.
     */
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit sizeSeekBar;
    /**
     * Created in onActivityCreated. Pattern, series and apply callbacks all call it, so they rely
     * on that having run first.
     */
    private ColorPickerUnit colorPickerUnit;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupColorPicker();
        // The seek bars exist only in live layout, matching the seek-bar layouts chosen in
        // getLayoutId.
        if (TestConfigHelper.getInstance().isLiveLayout())
            setupSeekBars();
    }

    @Override
    protected int getLayoutId() {
        // Live layout picks the video or camera seek-bar layout from the camera mode; every other
        // case uses the parent's layout.
        if (TestConfigHelper.getInstance().isLiveLayout())
            return cameraView.isVideoMode() ?
                    R.layout.panel_unit_live_2gridview_video_seekbar :
                    R.layout.panel_unit_live_2gridview_camera_seekbar;
        return super.getLayoutId();
    }

    private void setupSeekBars() {
        // This bar's progress becomes the intensity of the first resolved color in
        // createApplyTask.
        colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(int progress, boolean fromUser, boolean uiTouch) {
                // Applying runs only when fromUser is true; other progress updates do nothing here.
                if (fromUser)
                    createApplyTask();
            }
        };
        colorSeekBar.setTitle(R.string.beautifier_color);
        // This bar's progress replaces the index looked up by PanelDataCenter.findIndex in
        // createApplyTask; only user moves re-apply.
        sizeSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(int progress, boolean fromUser, boolean uiTouch) {
                if (fromUser)
                    createApplyTask();
            }
        };
        sizeSeekBar.setTitle(R.string.beautifier_size);
        // While a video consultation is active, both bars are force-hidden, though they are still
        // created and wired.
        if (VideoConsultationUtility.isVideoConsultationActive()) {
            colorSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
            sizeSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
        }
    }

    @Override
    Completable initRecyclerViews() {
        // The main list is set up right away. The palette setup and then switchMainMenu run only
        // after the pattern list completes, because switchMainMenu reads the palette items that
        // setupPaletteSkuUnit loads.
        setupRecyclerView();
        return initPatternRecyclerView()
                .doOnComplete(this::setupPaletteSkuUnit)
                .doOnComplete(this::switchMainMenu)
                ;
    }

    @Override
    void setupPaletteSkuUnit() {
        // The palette list is refilled only for a built-in SKU or a non-EMPTY pattern; otherwise
        // it keeps its earlier items with the selection cleared. The palette adapter is then
        // installed as the main list, though switchMainMenu may swap it for the pattern adapter
        // right after.
        DebugTrace.TraceSection trace = DebugTrace.begin("CameraEyeColorPanel", "initPaletteRecyclerView");
        doEnter();
        paletteAdapter.clearSelection();
        if (skuUnit.isBuiltin() || skuUnit.getPattern() != SkuUnit2.PatternHolder.EMPTY) {
            DebugTrace.TraceSection getPalettesTrace = DebugTrace.begin("CameraEyeColorPanel", "getPalettes");
            List<SkuUnit2.PaletteHolder> palettes = skuUnit.getPalettes();
            getPalettesTrace.close();
            DebugTrace.TraceSection setPalettesTrace = DebugTrace.begin("CameraEyeColorPanel", "setPalettes");
            paletteAdapter.setItems(palettes);
            setPalettesTrace.close();
        }
        getRecyclerView().setAdapter(paletteAdapter);
        initPaletteActivatedPosition();
        registerPaletteTriggers();
        trace.close();
    }

    /**
     * The argument is ignored: the pattern row is visible exactly when the SKU is built-in.
     */
    @Override
    void setPatternVisible(boolean isPatternVisible) {
        //noinspection ConstantConditions
        super.setPatternVisible(skuUnit.isBuiltin());
    }

    private void switchMainMenu() {
        boolean isBuiltin = skuUnit.isBuiltin();
        RecyclerView recyclerView = getRecyclerView();
        // The main list shows palettes for a built-in SKU and patterns for any other SKU.
        RecyclerView.Adapter<?> adapter = isBuiltin ? paletteAdapter : patternAdapter;
        recyclerView.setAdapter(adapter);
        // A built-in SKU with loaded patterns syncs the palette selection, which also scrolls.
        // Otherwise the list scrolls to the selected pattern, and that includes a built-in SKU
        // whose pattern list is still empty.
        if (isBuiltin && patternAdapter.getItemCount() != 0)
            //noinspection ConstantConditions
            syncPaletteToSku();
        else {
            RecyclerView recyclerView1 = getRecyclerView();
            int index = patternAdapter.getSelectedPosition();
            RecyclerViewUtils.scrollToPosition(recyclerView1, index);
        }
        skuUnit.refreshPanel();
    }

    @Override
    protected int indexOfPaletteItem() {
        boolean isBuiltin = skuUnit.isBuiltin();
        SkuUnit2.PaletteHolder paletteHolder = skuUnit.getPalette();
        // Returns -1 (nothing activated) for a built-in SKU whose palette is EMPTY, or for any
        // palette with an empty id. Otherwise the parent's lookup decides.
        if ((isBuiltin && paletteHolder == SkuUnit2.PaletteHolder.EMPTY) || TextUtils.isEmpty(paletteHolder.getId()))
            return -1;
        return super.indexOfPaletteItem();
    }

    @Override
    void doEnter() {
        // Does nothing unless video consultation is available. When it is, the panel is wrapped in
        // a SkuUnit whose guard re-evaluates isNotRestricted on each call, and that unit is
        // attached to the pattern adapter.
        if (!VideoConsultationUtility.getInstance().isAvailable())
            return;
        SkuUnit skuWidget = new SkuUnit(skuUnit.getPanel());
        skuWidget.setGuard(() -> isNotRestricted());
        skuWidget.attachWidget(patternAdapter);
    }

    private boolean isNotRestricted() {
        // True when the user has no premium access.
        return !IAPInfo.getInstance().hasPremiumAccess();
    }

    @Override
    public final void onPatternSelected(int i) {
        patternAdapter.setSelectedPosition(i);
        // Position i must hold a PatternItem, because the selected item is cast without a check.
        SkuUnit2.PatternHolder getdata = ((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getData();
        skuUnit.setPattern(getdata);
        skuUnit.setApplied(true);
        // The color picker is pointed at the new pattern's SKU guid, so later picker edits belong
        // to that SKU.
        colorPickerUnit.setSkuId(getdata.getSkuGuid());
        // For non-built-in SKUs the palette list depends on the pattern, so it is reloaded, the SKU
        // takes the pattern's palette and the action buttons are rebuilt.
        if (!skuUnit.isBuiltin()) {
            paletteAdapter.setItems(skuUnit.getPalettes());
            skuUnit.getPalette(true);
            initActionButtons();
        }
        // Runs for every SKU: the palette selection is moved to whatever palette skuUnit now holds
        // before the effect is applied.
        syncPaletteToSku();
        applyEffectAsync();
        updateProductInfo();
    }

    @Override
    public void onPaletteSelected(int i) {
        paletteAdapter.setSelectedPosition(i);
        SkuUnit2.PaletteHolder paletteHolder = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku();
        skuUnit.setPalette(paletteHolder);
        // a palette needs a pattern; fall back to the first real one
        if (patternAdapter.getSelectedPosition() < 1)
            patternAdapter.setSelectedPosition(1);
        // Re-reads the pattern after the possible fallback. For example, a selected position of 0
        // becomes 1, and the pattern at 1 is handed to skuUnit with the palette.
        skuUnit.setPattern(((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getData());
        applyEffectAsync();
        updateProductInfo();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectConfig> createApplyTask() {
        // Both adapters are expected to hold a selection; their item names become the effect's
        // pattern and color names.
        ColorListAdapter.ColorItem colorItem =
                ( ColorListAdapter.ColorItem)paletteAdapter.getSelectedItem();
        BasePatternAdapter.PatternItem patternItem =
                (BasePatternAdapter.PatternItem)patternAdapter.getSelectedItem();
        String currentColor = colorItem.getName(),
                currentPattern = patternItem.getName();
        List<YMKPrimitiveData.ColorValue> makeupColor;
        // In ignore-status mode the colors are resolved without the effect registry; otherwise
        // resolveColors is used.
        if (SkuDownloader.ColorPickerSkuDownloader.isIgnoreStatus())
            makeupColor = resolveColorsWithoutRegistry(skuUnit, getBeautyMode(), paletteAdapter);
        else
            makeupColor = resolveColors(skuUnit, getBeautyMode(), paletteAdapter);
        // With no colors there is nothing to render, so the loading animation is hidden and the
        // caller gets a failed future instead of an apply.
        if (CollectionUtility.isEmpty(makeupColor)) {
            hideAnimation();
            return Futures.immediateFailedFuture(new IllegalArgumentException("colors == null"));
        }
        int initIntensity = PanelDataCenter.findIndex(currentPattern, currentColor);
        // An index of -1 (not found) falls back to 0.
        if (initIntensity == -1)
            initIntensity = 0;
        // In live layout the slider values win. With the color bar at 70 and the size bar at 40,
        // the first color gets intensity 70, the index becomes 40 and the findIndex result is
        // dropped.
        if (TestConfigHelper.getInstance().isLiveLayout()) {
            makeupColor.get(0).setIntensity(colorSeekBar.getProgress());
            initIntensity = sizeSeekBar.getProgress();
        }
        ApplyEffectCtrl.EffectBuilder builder = effectCtrl.newEffectBuilder()
                .setMode(getBeautyMode())
                .setPatternName(currentPattern)
                .setColorName(currentColor)
                .setColors(makeupColor)
                .setIndex(initIntensity)
                .setFaceData(faceTracker.getFaceData())
                ;
        // The first color is saved through PanelDataCenter before the config is built and applied.
        PanelDataCenter.saveEffect(getBeautyMode(), builder.getColorAt(0));
        ApplyEffectCtrl.EffectConfig config = builder.build();
        // An effectively final copy so the anonymous callback below can capture the list.
        List<YMKPrimitiveData.ColorValue> finalMakeupColor = makeupColor;
        ListenableFuture<ApplyEffectCtrl.EffectConfig> applyFuture = effectCtrl.applyEffect(config);
        // On success, on the main thread, the applied colors are pushed into the picker. While the
        // picker is showing, its colors are left as they are.
        Futures.addCallback(applyFuture, new FutureCallbackAdapter<ApplyEffectCtrl.EffectConfig>() {
            @Override
            public void onSuccess() {
                if (colorPickerUnit.isShowing())
                    return;
                updateColorPicker(finalMakeupColor);
            }
        }, CallingThread.MAIN);
        return applyFuture;
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView view, boolean applyFirstPattern) {
        // The eye-color adapter's view types are the ones registerPatternTriggers binds listeners
        // to.
        return new CameraPatternAdapter.CameraEyeColorPatternAdapter(this, view, applyFirstPattern);
    }

    @Override
    protected List<SkuUnit2.PatternHolder> createLocalSkuCompletable() {
        // Returns the SKU unit's pattern list directly, with no asynchronous work.
        return skuUnit.getPatterns();
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean applyFirst) {
        return new CameraPaletteAdapter.LivePaletteAdapter(getActivity(), applyFirst);
    }

    @Override
    protected void registerPatternTriggers() {
        ViewHolderFactories.ItemTriggerListener skuListener = viewHolder -> onSkuItemSelected(viewHolder);
        // Both NONE view types route to onSkuItemSelected, which selects without applying a
        // pattern.
        patternAdapter.setTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.NONE_SKU.ordinal(), skuListener);
        patternAdapter.setTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.NONE_BUILT_IN.ordinal(), skuListener);
        ViewHolderFactories.ItemTriggerListener builtInListener = viewHolder -> onBuiltInItemSelected(viewHolder);
        // Both PATTERN view types route to onBuiltInItemSelected, which applies the tapped
        // pattern.
        patternAdapter.setTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.PATTERN_MAIN_SKU.ordinal(), builtInListener);
        patternAdapter.setTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.PATTERN_BUILT_IN.ordinal(), builtInListener);
    }

    private boolean onSkuItemSelected(ViewHolderFactories.BaseViewHolder viewHolder) {
        // Re-tapping the selected item, or tapping while teach mode is on without control, is
        // consumed and ignored. Every path returns true.
        if (viewHolder.getPosition() == patternAdapter.getSelectedPosition())
            return true;
        if (messageSink.isTeachModeActive() && !messageSink.isControlAllowed())
            return true;
        markTryoutNoKiss();
        selectPatternIndex(viewHolder.getPosition());
        // Calls the parent directly so that this class's override, which would force index 0 and
        // clear SKU memory, is skipped. The product name and color number are blanked afterwards.
        super.refreshExclusiveViews();
        hideAnimation();
        showProductNameAndColorNumber("", "", "");
        return true;
    }

    //noinspection Duplicates
    private boolean onBuiltInItemSelected(ViewHolderFactories.BaseViewHolder viewHolder) {
        if (viewHolder.getPosition() == patternAdapter.getSelectedPosition())
            return true;
        if (messageSink.isTeachModeActive() && !messageSink.isControlAllowed())
            return true;
        markTryoutNoKiss();
        // Unlike the NONE items, this goes through the full onPatternSelected path: the SKU is
        // updated, the palette synced, the effect applied and the product info refreshed.
        onPatternSelected(viewHolder.getPosition());
        return true;
    }

    /**
     * Selecting a pattern by index alone drops any palette selection.
     */
    private void selectPatternIndex(int index) {
        patternAdapter.setSelectedPosition(index);
        paletteAdapter.clearSelection();
    }


    @Override
    public void refreshExclusiveViews() {
        // Skipped when the panel fails its lifecycle check. Otherwise the selection returns to
        // index 0, the parent refresh runs, and then SKU memory is cleared.
        if (!LifecycleChecker.check(this).pass())
            return;
        selectPatternIndex(0);
        super.refreshExclusiveViews();
        skuUnit.clearSkuMemory();
    }

    @Override
    protected void initUiAfterSkuReady() {
        // The bars are handed to skuUnit only after the parent finishes its SKU-ready setup, and
        // only in live layout, where they exist.
        super.initUiAfterSkuReady();
        if (TestConfigHelper.getInstance().isLiveLayout()) {
            skuUnit.setSeekBars(colorSeekBar, sizeSeekBar);
        }
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        // Flings before skuUnit exists are ignored, and only left and right flings act.
        if (skuUnit == null)
            return;
        if (direction == FlingGestureListener.Direction.LEFT || direction == FlingGestureListener.Direction.RIGHT) {
            // A fling moves through whichever list switchMainMenu put in the main view: palettes
            // for a built-in SKU, patterns otherwise.
            if (skuUnit.isBuiltin())
                onFlingPalette(direction);
            else
                onFlingPattern(direction);
        }
    }

    private void onFlingPattern(FlingGestureListener.Direction direction) {
        CameraPatternAdapter patternAdapter = getPatternAdapter();
        // No-op on a missing or empty adapter, or while LiveMakeupCtrl is active.
        if (patternAdapter == null || patternAdapter.getItemCount() == 0 || LiveMakeupCtrl.isActive())
            return;
        // Passes 1 where the palette fling passes 0, plus the current selection as a one-item set.
        // A result of -1 means no move.
        int index = getFlingTargetIndex(direction, 1, patternAdapter.getItemCount(), Collections.singleton(patternAdapter.getSelectedPosition()));
        if (index != -1) {
            RecyclerViewUtils.scrollToPosition(getPatternRecyclerView(), index);
            onPatternSelected(index);
        }
    }

    private void onFlingPalette(FlingGestureListener.Direction direction) {
        CameraPaletteAdapter adapter = getPaletteAdapter();
        if (adapter == null || adapter.getItemCount() == 0 || LiveMakeupCtrl.isActive())
            return;
        // Unlike the pattern fling, this starts from 0, and the scroll targets the main list
        // rather than the pattern list.
        int index = getFlingTargetIndex(direction, 0, adapter.getItemCount(), Collections.singleton(adapter.getSelectedPosition()));
        if (index != -1) {
            RecyclerViewUtils.scrollToPosition(getRecyclerView(), index);
            onPaletteSelected(index);
        }
    }

    @Override
    void onSeriesSelected(SkuMetadata metadata) {
        // Keeps the picker bound to the chosen series' SKU id.
        colorPickerUnit.setSkuId(metadata.getSkuId());
    }

    @Override
    protected void onPrePanelShow() {
        // Picker buttons stay disabled until onPostPanelShow or a successful apply supplies a
        // non-empty color list.
        colorPickerUnit.setButtonsEnabled(false);
    }

    @Override
    protected void onPostPanelShow() {
        // The registry-free path is chosen here by isSessionActive, whereas createApplyTask
        // chooses it by isIgnoreStatus.
        List<YMKPrimitiveData.ColorValue> colors = SkuDownloader.ColorPickerSkuDownloader.isSessionActive() ?
                resolveColorsWithoutRegistry(skuUnit, getBeautyMode(), paletteAdapter) :
                resolveColors(skuUnit, getBeautyMode(), paletteAdapter);
        updateColorPicker(colors);
    }

    private void updateColorPicker(List<YMKPrimitiveData.ColorValue> colors) {
        // A null or empty list only disables the buttons; the picker keeps its previous colors.
        if (!CollectionUtility.isEmpty(colors)) {
            colorPickerUnit.setColors(colors);
            colorPickerUnit.setButtonsEnabled(true);
        } else
            colorPickerUnit.setButtonsEnabled(false);
    }

    private void setupColorPicker() {
        // Each callback below works on the panel's current adapter selections. init is called only
        // after the config is attached.
        colorPickerUnit = ColorPickerUnit.create(
                this,
                new ColorPickerConfig() {
                    // edit state held back by undo, restored by redo
                    private final AtomicReference<DataEditCenter.EyeContactEditor> savedEdit = new AtomicReference<>();

                    @Override
                    public void setColorList(List<YMKPrimitiveData.ColorValue> colors) {
                        // The passed list is not used: applyEffectAsync re-resolves colors from
                        // the current selections.
                        applyEffectAsync();
                    }

                    @Override
                    public Completable loadColors() {
                        //noinspection ConstantConditions
                        BasePatternAdapter.PatternItem patternItem = (BasePatternAdapter.PatternItem)
                                getPatternAdapter().
                                getSelectedItem();
                        //noinspection ConstantConditions
                        SkuUnit2.PatternHolder patternHolder = patternItem.getData();
                        // Flags the selected pattern's SKU guid and id as adjusted before the
                        // combined apply is built.
                        ColorPickerBuilder.getInstance()
                                .markAdjusted(
                                        patternHolder.getSkuGuid(),
                                        patternHolder.getId()
                                );
                        return buildApplyCompletable();
                    }

                    @Override
                    public void confirmUpload() {
                        savePendingPalette();
                    }

                    @Override
                    public void refreshDisplay() {
                        patternAdapter.clearSelection();
                    }

                    @Override
                    public void reset() {
                        // Nothing happens when the edit center has no colors. Otherwise those
                        // colors overwrite the selected palette's product data and refresh the
                        // picker, and the palette's adjusted flag is cleared.
                        List<YMKPrimitiveData.ColorValue> colors = getEditCenter().getEyeContact().getColors();
                        if (CollectionUtility.isEmpty(colors))
                            return;
                        SkuUnit2.PaletteHolder paletteHolder
                                = ((ColorListAdapter.ColorItem) getPaletteAdapter()
                                .getSelectedItem())
                                .getSku();
                        ((YMKPrimitiveData.ProductDataItem)paletteHolder.getData())
                                .setColors(colors);
                        updateColorPicker(colors);
                        ColorPickerBuilder.getInstance()
                                .clearAdjusted(paletteHolder.getSkuGuid(), paletteHolder.getId());
                        BusySession busySession = getBusySession();
                        // The busy session closes in doFinally on both success and error. Success
                        // updates the picker again on the main thread, and failure is only logged.
                        addDisposable(buildApplyCompletable()
                                .observeOn(AndroidSchedulers.mainThread())
                                .doFinally(busySession::close)
                                .subscribe(
                                        () -> applyColors(colors),
                                        e -> logError(e)
                                ));
                    }

                    private void applyColors(List<YMKPrimitiveData.ColorValue> colors) throws Exception {
                        updateColorPicker(colors);
                    }

                    private void logError(Throwable e) throws Exception {
                        //noinspection deprecation
                        Log.e("CameraEyeColorPanel", "[onReset] failed.", e);
                    }

                    @Override
                    public void pressDown() {
                        // Before the edit colors are applied, the current live eye-contact data is
                        // kept in savedEdit so that pressUp can put it back.
                        DataEditCenter.EyeContactEditor colorEdit = getEditCenter()
                                .getEyeContact();
                        if (colorEdit == null)
                            return;
                        savedEdit.set(LiveMakeupDataFactory.getEyeContactData());
                        applyEffectConfigAsync(applyColorData(colorEdit));
                    }

                    @Override
                    public void pressUp() {
                        // getAndSet(null) makes the restore one-shot: a pressUp with no preceding
                        // pressDown, or a repeated one, returns without applying anything.
                        DataEditCenter.EyeContactEditor editListener = savedEdit.getAndSet(null);
                        if (editListener == null)
                            return;
                        applyEffectConfigAsync(applyColorData(editListener));
                    }

                    @Override
                    public void openCamera() {
                        openEditActivity();
                    }

                    Completable buildApplyCompletable() {
                        // The picker's current colors are copied into the selected palette item,
                        // and the same positions are reselected to refresh them. The pattern is
                        // reselected only when its position is valid.
                        if (paletteAdapter.hasSelection()) {
                            //noinspection ConstantConditions
                            ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem())
                                    .setItems(colorPickerUnit.getColors());
                            paletteAdapter.setSelectedPosition(paletteAdapter.getSelectedPosition());
                        }
                        if (patternAdapter.isValidPosition(patternAdapter.getSelectedPosition()))
                            patternAdapter.setSelectedPosition(patternAdapter.getSelectedPosition());

                        // Combines the palette's product data, the pattern's pattern data, the
                        // registry's color set and this panel's mode into one completable.
                        return PanelDataCenter.buildPanelCompletable(
                                //noinspection ConstantConditions
                                (YMKPrimitiveData.ProductDataItem)((ColorListAdapter.ColorItem) getPaletteAdapter()
                                        .getSelectedItem())
                                        .getSku()
                                        .getData(),
                                //noinspection ConstantConditions
                                (YMKPrimitiveData.PatternData) ((BasePatternAdapter.PatternItem) getPatternAdapter().getSelectedItem())
                                        .getData()
                                        .getData(),
                                BeautyEffectRegistry.getInstance().getColorSet(), getBeautyMode()

                        );
                    }

                    DataEditCenter getEditCenter() {
                        YMKPrimitiveData.ProductDataItem panelDataItem = (YMKPrimitiveData.ProductDataItem)
                                ((ColorListAdapter.ColorItem) getPaletteAdapter()
                                .getSelectedItem())
                                .getSku()
                                .getData();
                        // The repository is looked up by the selected palette product's id. With
                        // no entry, a fresh DataEditCenter is returned instead of a built look.
                        ColorPickerRepository.ColorPaletteData paletteData =
                                ColorPickerRepository.getInstance().get(panelDataItem.getId());
                        if (paletteData == null)
                            return new DataEditCenter();

                        // result and eyeContact name the same object. Its eye-contact editor falls
                        // back to the live eye-contact data when the built look has none.
                        DataEditCenter result = LiveMakeupDataFactory.buildMakeupLook(),
                                eyeContact = result;
                        eyeContact.setEyeContact(eyeContact.getEyeContact() != null ?
                                eyeContact.getEyeContact() : LiveMakeupDataFactory.getEyeContactData());

                        List<YMKPrimitiveData.ColorValue> colors = paletteData.getColors();
                        // Stored colors, when present, replace the editor's colors, and the
                        // palette guid is taken from the first color's id.
                        if (!CollectionUtility.isEmpty(colors)) {
                            DataEditCenter.EyeContactEditor listener = eyeContact.getEyeContact();
                            listener.setColors(colors);
                            listener.setPaletteGuid(colors.get(0).getColorId());
                            eyeContact.setEyeContact(listener);
                        }
                        return result;
                    }

                    void savePendingPalette() {
                        DataEditCenter.EditCenterListener editCenter = LiveMakeupDataFactory.getEyeContactData();
                        // A palette and pattern pair already in the repository is left untouched.
                        if (
                                ColorPickerRepository.getInstance()
                                        .contains(editCenter.getPaletteGuid(), editCenter.getPatternGuid())
                                )
                            return; // exists
                        ColorPickerRepository.ColorPaletteData colorPaletteData =
                                ColorPickerRepository.getInstance().get(editCenter.getPaletteGuid());
                        ImmutableList.Builder<YMKPrimitiveData.ColorValue> builder = ImmutableList.builder();
                        List<YMKPrimitiveData.ColorValue> colors;
                        // Stored colors are reused only when their count matches the live count.
                        // For example, 2 stored against 2 live reuses the stored colors, while 2
                        // stored against 3 live uses the live ones.
                        if (colorPaletteData != null && colorPaletteData.getColors().size() == editCenter.getColors().size())
                            colors = colorPaletteData.getColors();
                        else
                            colors = editCenter.getColors();
                        for (int i = 0; i < colors.size(); ++i) {
                            YMKPrimitiveData.ColorValue color = new YMKPrimitiveData.ColorValue(
                                    colors.get(i)
                            );
                            // Each color is copied, and its intensity is set to the live intensity
                            // narrowed to int, so every saved color shares one intensity.
                            color.setIntensity((int)editCenter.getIntensity());
                            builder.add(color);
                        }
                        // The entry is keyed by beauty mode, palette guid and pattern guid, and
                        // the colors are saved as an immutable list.
                        ColorPickerRepository.getInstance().save(
                                new ColorPickerRepository.ColorPaletteData.ColorPaletteDataBuilder()
                                        .setBeautyMode(getBeautyMode())
                                        .setPaletteGuid(editCenter.getPaletteGuid())
                                        .setPatternGuid(editCenter.getPatternGuid())
                                        .setColors(builder.build())
                                        .build()
                        );
                    }

                    private ListenableFuture<ApplyEffectCtrl.EffectConfig> applyColorData(DataEditCenter.EditCenterListener editCenter) {
                        List<YMKPrimitiveData.ColorValue> makeupColor = editCenter.getColors();
                        // Only null is rejected here. The picker is updated before the effect is
                        // built, and no index is set, unlike createApplyTask.
                        if (makeupColor == null) {
                            hideAnimation();
                            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                        }
                        updateColorPicker(makeupColor);
                        ApplyEffectCtrl.EffectBuilder builder = effectCtrl.newEffectBuilder()
                                .setMode(getBeautyMode())
                                .setPatternName(editCenter.getPatternGuid())
                                .setColorName(editCenter.getPaletteGuid())
                                .setColors(makeupColor)
                                .setFaceData(faceTracker.getFaceData());
                        PanelDataCenter.saveEffect(getBeautyMode(), builder.getColorAt(0));
                        ApplyEffectCtrl.EffectConfig config = builder.build();
                        return effectCtrl.applyEffect(config);
                    }
                });
        colorPickerUnit.init();
    }

    /**
     * Sends the EyeColor feature event; getSkuListener hands this instance out.
     */
    SkuPanel.FeatureRoomListener skuListener = new TryoutListener() {
        @Override
        public void sendFeatureEvent() {
            new FeatureEventLogger(YMKFeatures.EventFeature.EyeColor).send();
        }
    };

    private void syncPaletteToSku() {
        // Selects the palette entry that matches skuUnit's palette and syncs the selection. When
        // something is selected, the adapter's holder is written back so skuUnit holds that same
        // instance.
        int colorPickerIndex = paletteAdapter.indexOfSku(skuUnit.getPalette());
        paletteAdapter.setSelectedPosition(colorPickerIndex);
        syncPaletteSelection();
        if (paletteAdapter.hasSelection())
            skuUnit.setPalette(
                    ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem())
                            .getSku()
            );
        // The main list scrolls to the palette selection for a built-in SKU and to the pattern
        // selection otherwise, matching what switchMainMenu shows.
        RecyclerViewUtils.scrollToPosition(getRecyclerView(),
                skuUnit.isBuiltin() ?
                        paletteAdapter.getSelectedPosition()
                        : patternAdapter.getSelectedPosition());
    }

    @Override
    DataEditCenter.EditCenterListener getSelectedLook() {
        // The same live eye-contact data that pressDown saves and savePendingPalette reads.
        return LiveMakeupDataFactory.getEyeContactData();
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return skuListener;
    }
}
