/*
 * Drives the live-camera eyebrow panel: pattern and palette lists, a color-intensity seek bar, a
 * shape seek bar and a color picker, all turned into an eyebrow effect applied through
 * ApplyEffectCtrl. Taps on pattern and palette items reach onPatternSelected, onPaletteSelected
 * or, for the NONE item, selectNonePattern. The selection paths run buildPatternRequest, which
 * resolves seek bar values and eyebrow geometry from stored settings, mask defaults or database
 * color info, before the effect is applied. Geometry lives in eyebrowSettings, and the last color
 * and shape values live under the THREE_D key of patternSettings; the selection, seek bar and
 * picker paths all read and rewrite both. onActivityCreated must build the seek bars before the
 * color picker, because the picker is handed both seek bars during setup.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ProgressConverter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.rx.CompletableObservers;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.EffectParams;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class EyebrowPanel extends CameraPatternPalettePanel
{
    /**
     * Color-intensity seek bar. createApplyTask copies its progress into the applied color, and
     * user moves store it as the first THREE_D value.
     */
    private SeekBarUnit colorSeekBar;
    /**
     * Shape seek bar. createApplyTask sends its progress as the shape, not eyebrowSettings.mode,
     * and user moves store it as the second THREE_D value.
     */
    private SeekBarUnit shapeSeekBar;
    /**
     * Built in initColorPicker. createApplyTask and updateColorList dereference it, so neither may
     * run before onActivityCreated.
     */
    private ColorPickerUnit colorPicker;
    /**
     * Eyebrow geometry, converted to progress units only when pushed to the picker. setSettings,
     * applyBrow and applyColorsAsync replace the whole object, while loadPatternSettings writes
     * into the existing instance.
     */
    private EyebrowSettings eyebrowSettings = new EyebrowSettings(
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getSizeA(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getSizeB(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getRotationStart(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getRotationEnd());
    /**
     * Only the THREE_D key is used. putPatternSettings never adds keys, so seek bar edits are not
     * recorded until loadPatternSettings seeds that entry, and getPatternSettings returns null
     * before then.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> patternSettings = new EnumMap<>(EyebrowsPanel.PatternMode.class);

    /**
     * Builds the effect from the selected pattern and palette, the two seek bars and
     * eyebrowSettings, saves the panel state and starts the apply. With no pattern selected
     * (position -1) or no resolvable color, it calls createEffectFuture and returns an
     * already-failed future instead of applying.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectConfig> createApplyTask()
    {
        if (patternAdapter.getSelectedPosition() == -1) {
            createEffectFuture();
            return Futures.immediateFailedFuture(
                    new IllegalArgumentException("can't find valid pattern in the pattern list")
            );
        }
        // Both casts assume the adapters hold ColorItem and PatternItem entries; only the pattern
        // selection is checked above.
        final String colorGuid      = ((ColorListAdapter.ColorItem)paletteAdapter.getSelectedItem()).getGuid();
        final String patternGuid    = ((BasePatternAdapter.PatternItem)patternAdapter.getSelectedItem()).getGuid();
        // The first color resolved for the SKU and the selected palette; this single color is the
        // only one sent to the effect.
        final YMKPrimitiveData.ColorValue makeupColor  = resolveFirstColor(skuUnit, getBeautyMode(), paletteAdapter);
        if (makeupColor == null) {
            createEffectFuture();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }
        // The seek bar overrides whatever intensity the palette stored, so moving it changes only
        // this applied copy of the color.
        makeupColor.setIntensity(colorSeekBar.getProgress());

        // Position, size and rotation come from eyebrowSettings but shape comes from the seek bar,
        // so a shape drag takes effect without rebuilding eyebrowSettings.
        final EffectParams effectParams = new EffectParams.Builder()
                .setPositionX(eyebrowSettings.positionX)
                .setPositionY(eyebrowSettings.positionY)
                .setSizeA(eyebrowSettings.sizeA)
                .setSizeB(eyebrowSettings.sizeB)
                .setShape(shapeSeekBar.getProgress())
                .setRotationStart(eyebrowSettings.rotationStart)
                .setRotationEnd(eyebrowSettings.rotationEnd)
                .build();
        final ApplyEffectCtrl.EffectBuilder effectBuilder = cameraCtrl.getApplyEffectCtrl().newEffectBuilder()
                .setMode(getBeautyMode())
                .setPatternGuid(patternGuid)
                .setPaletteGuid(colorGuid)
                .setColors(Collections.singletonList(makeupColor))
                .setEffectState(sessionState.getEffectState())
                .setEffectParams(effectParams);

        // The state is saved before build and apply, so it is recorded even if the returned future
        // later fails.
        PanelDataCenter.saveEffectState(getBeautyMode(), effectBuilder.createPanelState(0));
        final ApplyEffectCtrl.EffectConfig effectInfo = effectBuilder.build();
        final ListenableFuture<ApplyEffectCtrl.EffectConfig> applyTask = cameraCtrl.getApplyEffectCtrl().apply(effectInfo);

        // outside color picker mode, refresh the picker colors once the effect is applied
        if (!colorPicker.isShowing())
        {
            // Runs on the main thread after a successful apply. updateColorList also enables the
            // picker buttons and refreshes the picker's brow values from eyebrowSettings; a failed
            // apply leaves the picker untouched.
            FutureHelper.addCallback(applyTask, new FutureCallbackAdapter<ApplyEffectCtrl.EffectConfig>()
            {
                @Override
                public void onSuccess()
                {
                    EyebrowPanel.this.updateColorList(Collections.singletonList(makeupColor));
                }
            }, CallingThread.MAIN);
        }
        // The seek bar callbacks in initSeekBars call this method and ignore the future it
        // returns.
        return applyTask;
    }

    /**
     * Video mode and camera mode each get their own seek bar layout.
     */
    @Override
    protected int getLayoutId()
    {
        return cameraView.isVideoMode() ?
                R.layout.panel_unit_live_2gridview_video_seekbar :
                R.layout.panel_unit_live_2gridview_camera_seekbar;
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean isEmptyViewEnabled)
    {
        return new CameraPatternAdapter.LiveEyebrowPatternAdapter(this, recyclerView, isEmptyViewEnabled);
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean isEmptyViewEnabled)
    {
        return new CameraPaletteAdapter.LiveColorOnlyPaletteAdapter(getActivity(), isEmptyViewEnabled);
    }

    @Override
    protected void registerPatternTriggers()
    {
        // The NONE item does not apply a pattern. It clears both selections and the SKU panel
        // through selectNonePattern and blanks the product name and color number.
        patternAdapter.setTriggerListener(CameraPatternAdapter.LiveEyebrowPatternAdapter.ViewType.NONE.ordinal(), new ViewHolderFactories.ItemTriggerListener()
        {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder vh)
            {
                // 前後點到同一個.
                if (vh.getItemPosition() == patternAdapter.getSelectedPosition()) {
                    return true;
                }

                // Taps that arrive while an apply is still running are dropped, not queued, so the
                // user has to tap again.
                if (sessionState.isApplying()) {
                    return true;
                }

                BaseMakeupPanel.markTryoutNoKiss();
                EyebrowPanel.this.selectNonePattern(vh.getItemPosition());
                EyebrowPanel.this.createEffectFuture();
                EyebrowPanel.this.showProductNameAndColorNumber("", "", "");
                return true;
            }
        });

        // ORIGINAL and PATTERN items share the same path into onPatternSelected; only NONE takes
        // the clearing path.
        patternAdapter.setTriggerListener(CameraPatternAdapter.LiveEyebrowPatternAdapter.ViewType.ORIGINAL.ordinal(), new ViewHolderFactories.ItemTriggerListener()
        {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder vh)
            {
                // 前後點到同一個.
                if (vh.getItemPosition() == patternAdapter.getSelectedPosition()) {
                    return true;
                }

                if (sessionState.isApplying()) {
                    return true;
                }

                BaseMakeupPanel.markTryoutNoKiss();
                EyebrowPanel.this.onPatternSelected(vh.getItemPosition());
                return true;
            }
        });
        patternAdapter.setTriggerListener(CameraPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal(), new ViewHolderFactories.ItemTriggerListener()
        {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder vh)
            {
                // 前後點到同一個.
                if (vh.getItemPosition() == patternAdapter.getSelectedPosition()) {
                    return true;
                }

                if (sessionState.isApplying()) {
                    return true;
                }

                BaseMakeupPanel.markTryoutNoKiss();
                EyebrowPanel.this.onPatternSelected(vh.getItemPosition());
                return true;
            }
        });
    }

    /**
     * Resets the panel to no pattern: the palette selection, SKU panel and SKU unit selection are
     * cleared. Product info is cleared only when the panel was opened from an intent.
     */
    private void selectNonePattern(final int index)
    {
        patternAdapter.setSelectedPosition(index);

        paletteAdapter.clearSelection();
        refreshExclusiveViews();
        resetSkuPanel();
        skuUnit.resetSelection();

        if (fromIntent) {
            clearProductInfo(true);
        }

        // Runs the pre-show hook again, which here also disables the color picker buttons because
        // no colors remain.
        onPrePanelShow();
        // During a video consultation the pattern list is reloaded from the local SKU list on the
        // background scheduler, and the result goes to RxUtils.noOpObserver.
        if (VideoConsultationUtility.isInVideoConsultation()) {
            Single.fromCallable((Callable<List>) this::createLocalSkuCompletable)
                    .subscribeOn(AppContext.BACKGROUND_SCHEDULER)
                    .flatMap((Function<List, SingleSource<?>>) list -> patternAdapter.loadItems(list))
                    .subscribe(RxUtils.noOpObserver());
        }
    }

    /**
     * Palette taps use the same guards as pattern taps: a repeated position or a tap during an
     * in-progress apply is ignored.
     */
    @Override
    void registerPaletteTriggers()
    {
        paletteAdapter.setTriggerListener(new ViewHolderFactories.ItemTriggerListener()
        {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder vh)
            {
                // 前後點到同一個.
                if (vh.getItemPosition() == paletteAdapter.getSelectedPosition()) {
                    return true;
                }

                if (sessionState.isApplying()) {
                    return true;
                }

                BaseMakeupPanel.markTryoutNoKiss();
                EyebrowPanel.this.onPaletteSelected(vh.getItemPosition());
                return true;
            }
        });
    }

    @Override
    DataEditCenter.EditCenterListener getSelectedLook()
    {
        return LiveMakeupDataFactory.getEyebrowState();
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.EYE_BROW;
    }

    /**
     * initSeekBars must come first, because initColorPicker passes both seek bars to
     * colorPicker.setSeekBarUnits and they would otherwise still be null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        initSeekBars();
        initColorPicker();
    }

    /**
     * Creates the picker with a ColorPickerConfig whose callbacks link picker actions to this
     * panel. Color and brow edits write into eyebrowSettings and PanelDataCenter. Press and
     * release preview the saved repository palette. Reset restores that palette and then drops the
     * cached entry.
     */
    private void initColorPicker()
    {
        colorPicker = ColorPickerUnit.create(this, new ColorPickerConfig() {
            // Live eyebrow state captured by pressDown so that pressUp can return to it. It stays
            // null until the first pressDown that finds a stored state, so pressUp does nothing
            // before then, and it is not cleared after a release.
            private DataEditCenter.EditCenterState pendingState;

            @Override
            public void setColorList(List<YMKPrimitiveData.ColorValue> colors)
            {
                // A picker color change re-applies the effect through applyEffectAsync.
                EyebrowPanel.this.applyEffectAsync();
            }

            // Takes brow values from the picker in progress units and stores them. If the live
            // eyebrow state lacks a pattern or palette GUID, it completes at once with no change.
            // Otherwise it moves the shape seek bar, rebuilds eyebrowSettings, copies shape,
            // position and rotation into that state and persists them with
            // PanelDataCenter.updateColorInfo.
            @Override
            public Completable applyBrow(int downIntensity, int upIntensity, int shape, int angleStart, int angleEnd)
            {
                final DataEditCenter.EditCenterState temp = LiveMakeupDataFactory.getEyebrowState();
                if (TextUtils.isEmpty(temp.getPatternGuid()) || TextUtils.isEmpty(temp.getPaletteGuid())) {
                    return Completable.complete();
                }

                shapeSeekBar.setProgress(shape);
                // downIntensity and upIntensity become positionX and positionY, and the two angles
                // become rotationStart and rotationEnd, each through ProgressConverter.toValue.
                // Shape is stored unconverted and the sizes are carried over. applyEditState and
                // applySeekBarValues convert back with toProgress.
                eyebrowSettings = new EyebrowSettings(
                        shape,
                        ProgressConverter.toValue(downIntensity),
                        ProgressConverter.toValue(upIntensity),
                        eyebrowSettings.sizeA,
                        eyebrowSettings.sizeB,
                        ProgressConverter.toValue(angleStart),
                        ProgressConverter.toValue(angleEnd));

                temp.setMode(eyebrowSettings.mode);
                temp.setPositionX(eyebrowSettings.positionX);
                temp.setPositionY(eyebrowSettings.positionY);
                temp.setRotationStart(eyebrowSettings.rotationStart);
                temp.setRotationEnd(eyebrowSettings.rotationEnd);

                // The seek bar and eyebrowSettings changes above have already happened by the time
                // the caller subscribes to this Completable.
                return PanelDataCenter.updateColorInfo(
                        temp.getPatternGuid(),
                        temp.getPaletteGuid(),
                        buildColorPalette(temp));
            }

            // Uses the state's mode as the shape. sizeA and sizeB come from the state, not from
            // eyebrowSettings.
            private YmkDatabase.LipstickColors.LipstickColorInfo buildColorPalette(DataEditCenter.EditCenterState temp)
            {
                return buildColorInfo(
                        temp.getPositionX(),
                        temp.getPositionY(),
                        temp.getMode(),
                        temp.getSizeA(),
                        temp.getSizeB(),
                        temp.getRotate(),
                        temp.getRotationStart(),
                        temp.getRotationEnd());
            }

            // The LipstickColorInfo constructor order differs from this parameter list. The first
            // five fields and the last one are empty strings, and the slots between them hold
            // positionX, positionY, sizeA, sizeB, shape, rotate, rotationStart and rotationEnd as
            // decimal strings. Any reordering must keep that slot order.
            private YmkDatabase.LipstickColors.LipstickColorInfo buildColorInfo(
                    int positionX, int positionY, int shape, int sizeA, int sizeB, int rotate, int rotationStart, int rotationEnd)
            {
                return new YmkDatabase.LipstickColors.LipstickColorInfo(
                        "",
                        "",
                        "",
                        "",
                        "",
                        String.valueOf(positionX),
                        String.valueOf(positionY),
                        String.valueOf(sizeA),
                        String.valueOf(sizeB),
                        String.valueOf(shape),
                        String.valueOf(rotate),
                        String.valueOf(rotationStart),
                        String.valueOf(rotationEnd),
                        "");
            }

            // Marks the selected palette's SKU and id as adjusted, then returns
            // buildPaletteCompletable. Its seek bar and palette-row updates run immediately at
            // call time.
            @Override
            public Completable loadColors()
            {
                SkuUnit2.PaletteHolder paletteHolder = ((ColorListAdapter.ColorItem)paletteAdapter.getSelectedItem()).getSku();
                ColorPickerBuilder.getInstance().markAdjusted(paletteHolder.getSkuGuid(), paletteHolder.getId());
                return buildPaletteCompletable();
            }

            // Confirm saves the current palette to the repository unless that palette and pattern
            // pair is already stored.
            @Override
            public void confirmUpload()
            {
                persistPalette();
            }

            @Override
            public void refreshDisplay()
            {
                paletteAdapter.notifyDataSetChanged();
            }

            // Restores the saved palette for the current palette and pattern. With no saved state
            // or no saved colors it returns at once. Otherwise it clears the adjusted mark,
            // re-applies the saved colors and geometry, writes the repository entry back with
            // updateColorInfo and, on success, removes that entry from ColorPickerRepository.
            // doFinally closes the busy session on success, error or dispose, and errors go to
            // RxSchedulers.errorLogger.
            @Override
            public void reset()
            {
                DataEditCenter.EditCenterState applyState = currentEditCenter().getState();
                if (applyState == null || CollectionUtils.isEmpty(applyState.getColors())) {
                    return;
                }

                // The holders are captured now, so a selection change during the async chain does
                // not change which entry is updated or removed.
                SkuUnit2.PaletteHolder paletteHolder = ((ColorListAdapter.ColorItem)paletteAdapter.getSelectedItem()).getSku();
                SkuUnit2.PatternHolder patternHolder = ((BasePatternAdapter.PatternItem)patternAdapter.getSelectedItem()).getData();
                List<YMKPrimitiveData.ColorValue> applyColors = applyState.getColors();

                BusySession session = getBusySession();
                ColorPickerBuilder.getInstance().clearAdjusted(paletteHolder.getSkuGuid(), paletteHolder.getId());
                // Completable.defer postpones both steps until subscription, so the second step
                // reads the repository only after the first has finished.
                addDisposable(
                        Completable.defer((Callable<CompletableSource>)()->applyColorsAsync(applyColors, applyState, paletteHolder, patternHolder))
                                .andThen(Completable.defer((Callable<CompletableSource>)()->loadPaletteCompletable(paletteHolder)))
                                .observeOn(AndroidSchedulers.mainThread())
                                .doFinally(session::close)
                                .subscribe(()->clearPaletteCache(paletteHolder), RxSchedulers.errorLogger));
            }

            // Rebuilds panel state from the saved edit state. The shape seek bar and
            // eyebrowSettings take its mode and position, while sizes and rotation keep their
            // current values. eyebrowSettings must be rebuilt before updateColorList, because that
            // call pushes brow values read from eyebrowSettings to the picker. Then the palette is
            // re-applied, and the colors are set on the main thread.
            private CompletableSource applyColorsAsync(
                    List<YMKPrimitiveData.ColorValue> applyColors, DataEditCenter.EditCenterState applyState, SkuUnit2.PaletteHolder paletteHolder, SkuUnit2.PatternHolder patternHolder) throws Exception
            {
                if (CollectionUtils.isEmpty(applyColors)) {
                    return Completable.complete();
                }

                shapeSeekBar.setProgress(applyState.getMode());
                eyebrowSettings = new EyebrowSettings(
                        applyState.getMode(),
                        applyState.getPositionX(),
                        applyState.getPositionY(),
                        eyebrowSettings.sizeA,
                        eyebrowSettings.sizeB,
                        eyebrowSettings.rotationStart,
                        eyebrowSettings.rotationEnd);

                EyebrowPanel.this.updateColorList(applyState.getColors());
                return buildPaletteCompletable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .andThen(Completable.fromRunnable(()->applyColorsSync(applyColors, paletteHolder, patternHolder)));
            }

            // setColorList re-applies the effect, and the repository then records the pattern id
            // for this palette id.
            private void applyColorsSync(List<YMKPrimitiveData.ColorValue> applyColors, SkuUnit2.PaletteHolder paletteHolder, SkuUnit2.PatternHolder patternHolder)
            {
                setColorList(applyColors);
                ColorPickerRepository.getInstance().setPattern(paletteHolder.getId(), patternHolder.getId());
            }

            // Reads the repository entry for the palette id when subscribed. If there is no entry,
            // Observable.just receives null and throws, so the chain ends in errorLogger and the
            // cache entry is not removed.
            private CompletableSource loadPaletteCompletable(SkuUnit2.PaletteHolder paletteHolder) throws Exception
            {
                return io.reactivex.Observable.just(ColorPickerRepository.getInstance().get(paletteHolder.getId()))
                        .flatMapCompletable(data -> toEditCompletable(data));
            }

            private CompletableSource toEditCompletable(ColorPickerRepository.ColorPaletteData data) throws Exception
            {
                return PanelDataCenter.updateColorInfo(data.getPatternGuid(), data.getPaletteGuid(), PanelDataCenter.toColorInfo(data.getColors()));
            }

            // Runs only after the whole reset chain has succeeded.
            private void clearPaletteCache(SkuUnit2.PaletteHolder paletteHolder) throws Exception
            {
                ColorPickerRepository.getInstance().remove(paletteHolder.getId());
            }

            // Press-and-hold preview. The live eyebrow state is stored in pendingState, then the
            // saved repository state for the current palette and pattern is applied. Nothing
            // happens when currentEditCenter yields no state.
            @Override
            public void pressDown()
            {
                DataEditCenter.EditCenterState applyState = currentEditCenter().getState();
                if (applyState != null) {
                    pendingState = LiveMakeupDataFactory.getEyebrowState();
                    applyEffectConfigAsync(applyEditStateAsync(applyState));
                }
            }

            // Release re-applies the state captured by pressDown, returning the camera to the live
            // look.
            @Override
            public void pressUp()
            {
                DataEditCenter.EditCenterState state = pendingState;
                if (state != null) {
                    applyEffectConfigAsync(applyEditStateAsync(state));
                }
            }

            @Override
            public void openCamera()
            {
                openEditActivity();
            }

            // Copies the intensity of the picker's selected color into the color seek bar and the
            // picker colors into the selected palette row. It then returns
            // PanelDataCenter.applyPaletteColors for the selected SKU, the selected pattern and
            // the current effect settings. The picker must hold colors and a valid selected index,
            // or the list get throws.
            Completable buildPaletteCompletable()
            {
                colorSeekBar.setProgress(((YMKPrimitiveData.ColorValue) colorPicker.getColors().get(colorPicker.getSelectedIndex())).getIntensity());
                if (paletteAdapter.hasSelection()) {
                    ((ColorListAdapter.ColorItem)paletteAdapter.getSelectedItem()).setItems(colorPicker.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }
                return PanelDataCenter.applyPaletteColors(
                        (YMKPrimitiveData.ProductDataItem) ((ColorListAdapter.ColorItem)paletteAdapter.getSelectedItem()).getSku().getData(),
                        (YMKPrimitiveData.MakeupItemData) ((BasePatternAdapter.PatternItem)patternAdapter.getSelectedItem()).getData().getData(),
                        BeautyEffectRegistry.getInstance().getEffectSettings(),
                        getBeautyMode());
            }

            // Builds an edit center from the repository entry saved for the selected palette and
            // pattern GUIDs. With no entry it returns a new DataEditCenter. With an entry but no
            // saved colors it returns the eyebrow edit center with its state untouched.
            DataEditCenter currentEditCenter()
            {
                YMKPrimitiveData.ProductDataItem color = (YMKPrimitiveData.ProductDataItem) ((ColorListAdapter.ColorItem)paletteAdapter.getSelectedItem()).getSku().getData();
                YMKPrimitiveData.MakeupItemData pattern = (YMKPrimitiveData.MakeupItemData) ((BasePatternAdapter.PatternItem)patternAdapter.getSelectedItem()).getData().getData();

                ColorPickerRepository.ColorPaletteData data = ColorPickerRepository.getInstance().find(color.getGuid(), pattern.getGuid());
                if (data == null) {
                    return new DataEditCenter();
                }

                final DataEditCenter editCenter = LiveMakeupDataFactory.createEyebrowEditCenter();
                final YmkDatabase.LipstickColors.LipstickColorInfo colorPickerInfo = data.getColorInfo();

                List<YMKPrimitiveData.ColorValue> palette = ColorPickerRepository.getInstance().getColors(color.getGuid(), pattern.getGuid());
                if (!CollectionUtils.isEmpty(palette)) {
                    DataEditCenter.EditCenterState tempState = editCenter.getState();
                    tempState.setColors(palette);
                    // The state intensity is taken from the first saved color only; saved
                    // intensities of 40 and 70 give 40.
                    tempState.setIntensity((float)palette.get(0).getIntensity());

                    // Position, shape and rotation come from the saved color info, while sizeA and
                    // sizeB stay as the factory state had them.
                    tempState.setPositionX(colorPickerInfo.getPositionX());
                    tempState.setPositionY(colorPickerInfo.getPositionY());
                    tempState.setShape(colorPickerInfo.getShape());

                    tempState.setRotationStart(colorPickerInfo.getRotationStart());
                    tempState.setRotationEnd(colorPickerInfo.getRotationEnd());

                    editCenter.setState(tempState);
                }
                return editCenter;
            }

            // Saves a repository entry for the live palette and pattern only when none exists;
            // this method never overwrites an existing pair.
            void persistPalette()
            {
                DataEditCenter.EditCenterState editCenterState = LiveMakeupDataFactory.getEyebrowState();
                if (!ColorPickerRepository.getInstance().contains(editCenterState.getPaletteGuid(), editCenterState.getPatternGuid())) {
                    final ColorPickerRepository.ColorPaletteData oldPalette = ColorPickerRepository.getInstance().get(editCenterState.getPaletteGuid());
                    ImmutableList.Builder<YMKPrimitiveData.ColorValue> builder = ImmutableList.builder();
                    List<YMKPrimitiveData.ColorValue> colorData;
                    // The palette-only entry's colors are reused when that entry has as many
                    // colors as the live state; otherwise the live colors are used. Either way
                    // each color is copied with the state's intensity cast to int, so 57.9 becomes
                    // 57.
                    if (oldPalette != null && oldPalette.getColors().size() == editCenterState.getColors().size()) {
                        colorData = oldPalette.getColors();
                    } else {
                        colorData = editCenterState.getColors();
                    }
                    for (int i = 0; i < colorData.size(); ++i) {
                        YMKPrimitiveData.ColorValue color = new YMKPrimitiveData.ColorValue(colorData.get(i));
                        int r = ((int) editCenterState.getIntensity());
                        color.setIntensity(r);
                        builder.add(color);
                    }

                    ColorPickerRepository.ColorPaletteData newPalette = new ColorPickerRepository.ColorPaletteData.ColorPaletteDataBuilder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(editCenterState.getPaletteGuid())
                            .setPatternGuid(editCenterState.getPatternGuid())
                            .setColors(builder.build())
                            .setColorInfo(buildColorPalette(editCenterState))
                            .build();
                    ColorPickerRepository.getInstance().save(newPalette);
                }
            }

            // Applies a stored edit state without reading the seek bars or eyebrowSettings. Null
            // colors lead to createEffectFuture and a failed future. Otherwise the picker is
            // updated, and the state's own geometry, with its mode as the shape, becomes
            // EffectParams through PanelDataCenter.toEffectParams. The panel state is then saved
            // and the effect applied.
            private ListenableFuture<ApplyEffectCtrl.EffectConfig> applyEditStateAsync(DataEditCenter.EditCenterState state)
            {
                final List<YMKPrimitiveData.ColorValue> colorGuids = state.getColors();
                if (colorGuids == null) {
                    createEffectFuture();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                applyEditState(state);
                final ApplyEffectCtrl.PatternEffect patternEffect = new ApplyEffectCtrl.PatternEffect.PatternEffectBuilder()
                        .setMode(getBeautyMode())
                        .setPaletteGuid(state.getPaletteGuid())
                        .setPatternGuid(state.getPatternGuid())
                        .setPositionX(state.getPositionX())
                        .setShape(state.getMode())
                        .setPositionY(state.getPositionY())
                        .setSizeA(state.getSizeA())
                        .setSizeB(state.getSizeB())
                        .setRotationStart(state.getRotationStart())
                        .setRotationEnd(state.getRotationEnd())
                        .build();

                final ApplyEffectCtrl.EffectBuilder effectBuilder = cameraCtrl.getApplyEffectCtrl().newEffectBuilder()
                        .setMode(getBeautyMode())
                        .setPatternGuid(state.getPatternGuid())
                        .setPaletteGuid(state.getPaletteGuid())
                        .setColors(colorGuids)
                        .setEffectState(sessionState.getEffectState())
                        .setEffectParams(PanelDataCenter.toEffectParams(patternEffect));
                PanelDataCenter.saveEffectState(getBeautyMode(), effectBuilder.createPanelState(0));
                final ApplyEffectCtrl.EffectConfig effectConfig = effectBuilder.build();
                return cameraCtrl.getApplyEffectCtrl().apply(effectConfig);
            }
        });
        colorPicker.setSeekBarUnits(shapeSeekBar, colorSeekBar);
        colorPicker.init();
    }

    @Override
    protected void onPrePanelShow()
    {
        // Picker buttons start disabled; updateColorList re-enables them once non-empty colors
        // arrive.
        super.onPrePanelShow();
        colorPicker.setButtonsEnabled(false);
    }

    @Override
    protected void onPostPanelShow()
    {
        // While a color-picker SKU download session is active, colors are resolved without the
        // registry.
        updateColorList(SkuDownloader.ColorPickerSkuDownloader.isSessionActive() ?
                resolveColorsWithoutRegistry(skuUnit, getBeautyMode(), paletteAdapter) :
                resolveColors(skuUnit, getBeautyMode(), paletteAdapter));
    }

    /**
     * Pushes a stored state into the picker. Position and rotation go through
     * ProgressConverter.toProgress, while mode is passed as the shape unconverted, matching
     * applyBrow, which stores shape without conversion.
     */
    private void applyEditState(DataEditCenter.EditCenterState state)
    {
        updateColorList(state.getColors());
        colorPicker.setBrowValues(
                ProgressConverter.toProgress(state.getPositionX()),
                ProgressConverter.toProgress(state.getPositionY()),
                state.getMode(),
                ProgressConverter.toProgress(state.getRotationStart()),
                ProgressConverter.toProgress(state.getRotationEnd()));
    }

    /**
     * Null or empty colors only disable the picker buttons and leave the picker's previous colors
     * in place.
     */
    private void updateColorList(List<YMKPrimitiveData.ColorValue> colors)
    {
        if (!CollectionUtils.isEmpty(colors)) {
            colorPicker.setColors(colors);
            colorPicker.setButtonsEnabled(true);
            applySeekBarValues();
        } else {
            colorPicker.setButtonsEnabled(false);
        }
    }

    /**
     * Turns the picker's 3D mode on or off from the current SKU pattern's shape info. Only when it
     * is on are brow values sent: position and rotation from eyebrowSettings converted to
     * progress, and shape straight from the shape seek bar. skuUnit must already have a pattern.
     */
    private void applySeekBarValues()
    {
        final boolean isShapeEnabled = ((YMKPrimitiveData.MakeupItemData) skuUnit.getPattern().getData()).getShapeInfo().isEnabled();
        colorPicker.set3dMode(isShapeEnabled);
        if (isShapeEnabled) {
            final int positionX = ProgressConverter.toProgress(eyebrowSettings.positionX);
            final int positionY = ProgressConverter.toProgress(eyebrowSettings.positionY);
            final int shape     = shapeSeekBar.getProgress();
            final int startAngle    = ProgressConverter.toProgress(eyebrowSettings.rotationStart);
            final int endAngle      = ProgressConverter.toProgress(eyebrowSettings.rotationEnd);
            colorPicker.setBrowValues(positionX, positionY, shape, startAngle, endAngle);
        }
    }

    @Override
    void onSeriesSelected(final SkuMetadata sku)
    {
        colorPicker.setSkuId(sku.getGuid());
    }

    /**
     * Binds both seek bars to the SKU unit and seeds the THREE_D entry of patternSettings. This
     * may overwrite eyebrowSettings fields with the saved 3D state.
     */
    @Override
    protected void initSkuUnit()
    {
        super.initSkuUnit();
        skuUnit.setSeekBars(colorSeekBar, shapeSeekBar);
        loadPatternSettings(patternSettings, eyebrowSettings);
    }

    /**
     * Re-initialises the lists, then resolves the seek bars as a SKU change. A user click passes
     * isPaletteChange false, which loads ORIGINAL defaults and then mask or database geometry. Any
     * other update passes true, which restores the stored THREE_D values to the seek bars and
     * stops there. Errors go to RxJava's internal error consumer.
     */
    @Override
    protected void updateSelection(final boolean isInitiativeClick)
    {
        addDisposable(
                initRecyclerViews()
                        .andThen(buildPatternRequest(true, !isInitiativeClick))
                        .subscribe(()-> onSkuReady(isInitiativeClick), io.reactivex.internal.functions.Functions.ERROR_CONSUMER));
    }

    private void onSkuReady(boolean isInitiativeClick) throws Exception
    {
        updateExclusiveActionBtn(isInitiativeClick);
    }

    /**
     * Selects and scrolls to the pattern, points the SKU unit at it and syncs the palette. If a
     * palette is still selected, its colors go to the picker and the SKU unit.
     * buildPatternRequest(true, false) then restarts the seek values from ORIGINAL defaults and
     * loads mask or database geometry before the effect is applied.
     */
    @Override
    public void onPatternSelected(final int position)
    {
        patternAdapter.setSelectedPosition(position);
        RecyclerViewUtils.scrollToPositionWithRetry(getPatternRecyclerView(), position);

        skuUnit.setPattern(((BasePatternAdapter.PatternItem)patternAdapter.getSelectedItem()).getData());
        syncPaletteSelection();
        if (paletteAdapter.hasSelection()) {
            final SkuUnit2.PaletteHolder paletteHolder = ((ColorListAdapter.ColorItem)paletteAdapter.getSelectedItem()).getSku();
            updateColorList(paletteHolder.getColors());
            skuUnit.setPalette(paletteHolder);
        }

        addDisposable(buildPatternRequest(true, false)
                .subscribe(this::onPatternSelected, io.reactivex.internal.functions.Functions.ERROR_CONSUMER));
    }

    /**
     * Runs after the pattern request completes. Series state is refreshed only when the panel was
     * opened from an intent or skipInit is set.
     */
    private void onPatternSelected() throws Exception
    {
        refreshExclusiveViews();
        applyEffectAsync();
        refreshSkuViews();

        if (fromIntent || skipInit) {
            updateSeriesState(skuUnit);
        }
    }

    @Override
    public void onPaletteSelected(final int position)
    {
        applyPaletteSelection(position);
        setPaletteLoading();
        boolean isChangePattern = !skuUnit.getPattern().getSkuGuid().equals(BeautyEffectRegistry.getInstance().getAppliedSkuGuid(getBeautyMode()));
        addDisposable(buildPatternRequest(isChangePattern, false)
                .subscribe(this::onPaletteSelected, io.reactivex.internal.functions.Functions.ERROR_CONSUMER));
    }

    /**
     * After the request, selectPattern must complete before onPaletteSkuApplied applies the effect
     * and refreshes the SKU views.
     */
    private void onPaletteSelected() throws Exception
    {
        refreshExclusiveViews();
        selectPattern().subscribe(CompletableObservers.fromAction(this::onPaletteSkuApplied));
    }

    private void onPaletteSkuApplied() throws Exception
    {
        applyEffectAsync();
        refreshSkuViews();

        if (fromIntent || skipInit) {
            updateSeriesState(skuUnit);
        }
    }

    /**
     * Seeds the THREE_D entry from the live eyebrow state. An edited state with a makeup item and
     * a 3D pattern gives its intensity cast to int and its mode; intensity 42.7 and mode 5 give 42
     * and 5. That case also copies the state's geometry into eyebrowSettings in place. A non-3D or
     * unedited state gets the ORIGINAL color intensity and shape. Every branch puts the entry,
     * which putPatternSettings needs before it will record anything.
     */
    static public void loadPatternSettings(final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> patternSettings,
                                           final EyebrowSettings eyebrowSettings)
    {
        DataEditCenter.EditCenterState state = LiveMakeupDataFactory.getEyebrowState();
        final boolean isEditBySeekbar = (state.isEdited() && state.getMakeupItem() != null);
        if (isEditBySeekbar) {
            boolean is3DPattern = state.isThreeD();
            int shape = (int)state.getIntensity();
            int optionalColor = state.getDefaultShape();
            if (is3DPattern) {
                optionalColor = state.getMode();
            }

            EyebrowsPanel.PatternValues PatternValues = new EyebrowsPanel.PatternValues(
                    is3DPattern ? shape : YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity(),
                    is3DPattern ? optionalColor : YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape());

            patternSettings.put(EyebrowsPanel.PatternMode.THREE_D, PatternValues);
            if(is3DPattern) {
                eyebrowSettings.mode = state.getMode();
                eyebrowSettings.positionX = state.getPositionX();
                eyebrowSettings.positionY = state.getPositionY();
                eyebrowSettings.sizeA = state.getSizeA();
                eyebrowSettings.sizeB = state.getSizeB();
                eyebrowSettings.rotationStart = state.getRotationStart();
                eyebrowSettings.rotationEnd = state.getRotationEnd();
            }
        } else {
            EyebrowsPanel.PatternValues PatternValues = new EyebrowsPanel.PatternValues(
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity(),
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape());
            patternSettings.put(EyebrowsPanel.PatternMode.THREE_D, PatternValues);
        }
    }

    /**
     * Mutable geometry holder with public fields; mode is the shape index. applyBrow fills it with
     * values converted by ProgressConverter.toValue. Code that reassigns eyebrowSettings creates a
     * new instance, while loadPatternSettings edits an existing one.
     */
    public static class EyebrowSettings
    {
        public int mode;
        public int positionX;
        public int positionY;
        public int sizeA;
        public int sizeB;
        public int rotationStart;
        public int rotationEnd;

        public EyebrowSettings(
                final int mode,
                final int positionX,
                final int positionY,
                final int sizeA,
                final int sizeB,
                final int rotationStart,
                final int rotationEnd)
        {
            this.mode = mode;
            this.positionX = positionX;
            this.positionY = positionY;
            this.sizeA = sizeA;
            this.sizeB = sizeB;
            this.rotationStart = rotationStart;
            this.rotationEnd = rotationEnd;
        }
    }

    private boolean isBuiltinSku()
    {
        return skuUnit.isBuiltin();
    }

    /**
     * Both seek bars react only when fromUser is true: the THREE_D entry gets the pair of current
     * values and createApplyTask runs. Changes with fromUser false neither record nor apply. In a
     * video consultation both bars get MODE_FORCE_HIDE.
     */
    private void initSeekBars()
    {
        colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView())
        {
            @Override
            protected void onProgressApplied(int progress, boolean fromUser, boolean seekBarTouch2Change)
            {
                if(fromUser) {
                    EyebrowPanel.putPatternSettings(patternSettings, EyebrowsPanel.PatternMode.THREE_D, progress, shapeSeekBar.getProgress());
                    EyebrowPanel.this.createApplyTask();
                }
            }
        };
        colorSeekBar.setTitle(R.string.beautifier_color);

        shapeSeekBar = new SeekBarUnit.ThirdSeekBarUnit(getView())
        {
            @Override
            protected void onProgressApplied(int progress, boolean fromUser, boolean seekBarTouch2Change)
            {
                if(fromUser) {
                    EyebrowPanel.putPatternSettings(patternSettings, EyebrowsPanel.PatternMode.THREE_D, colorSeekBar.getProgress(), progress);
                    EyebrowPanel.this.createApplyTask();
                }
            }
        };
        shapeSeekBar.setTitle(R.string.beautifier_shape);

        if (VideoConsultationUtility.isInVideoConsultation()) {
            colorSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
            shapeSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
        }
    }

    /**
     * Only replaces an existing entry and never adds one, so calls made before loadPatternSettings
     * are dropped.
     */
    public static void putPatternSettings(final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> patternSettings, final EyebrowsPanel.PatternMode type, final int firstValue, final int secondValue)
    {
        if(patternSettings.containsKey(type)) {
            patternSettings.put(type, new EyebrowsPanel.PatternValues(firstValue, secondValue));
        }
    }

    /**
     * Falls back to the THREE_D entry for any other key. With an empty map the result is null,
     * which buildPatternRequest treats as ORIGINAL defaults.
     */
    public static EyebrowsPanel.PatternValues getPatternSettings(final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> patternSettings, final EyebrowsPanel.PatternMode type)
    {
        if(patternSettings.containsKey(type)) {
            return patternSettings.get(type);
        }
        return patternSettings.get(EyebrowsPanel.PatternMode.THREE_D);
    }

    /**
     * Resolves seek bar values and eyebrow geometry for the current SKU; nothing changes when the
     * pattern's shape info is disabled. The color and shape values are ORIGINAL defaults when this
     * is a SKU change that is not a palette change, or when nothing is stored. In every other case
     * they are the stored THREE_D values. The result is written back to patternSettings.
     */
    private Completable buildPatternRequest(boolean isSkuChange, boolean isPaletteChange)
    {
        final YMKPrimitiveData.MakeupItemData pattern = (YMKPrimitiveData.MakeupItemData) skuUnit.getPattern().getData();
        if (!pattern.getShapeInfo().isEnabled()) {
            return Completable.complete();
        }

        final EyebrowsPanel.PatternValues values;
        final SkuUnit2.ColorIndices indices;
        values = getPatternSettings(patternSettings, EyebrowsPanel.PatternMode.THREE_D);
        // && binds tighter than ||, so (true, false) gives ORIGINAL, while (true, true) and
        // (false, false) give the stored values unless values is null.
        SkuUnit2.ColorIndices.Builder indicesBuilder = new SkuUnit2.ColorIndices.Builder()
                .setColorValue(isSkuChange && !isPaletteChange || values == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity() : values.first)
                .setShapeValue(isSkuChange && !isPaletteChange || values == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape() : values.second);
        indices = indicesBuilder.build();
        putPatternSettings(patternSettings, EyebrowsPanel.PatternMode.THREE_D, indices.getColorValue(), indices.getShapeValue());

        // A palette change only moves the two seek bars and leaves the geometry alone.
        if (isPaletteChange) {
            colorSeekBar.setProgress(indices.getColorValue());
            shapeSeekBar.setProgress(indices.getShapeValue());
            return Completable.complete();
        }

        // paletteGuid holds the pattern's id and patternGuid holds the palette's id; getMasks,
        // queryColorIntensities and getColorInfo receive them in exactly this arrangement.
        final String paletteGuid = skuUnit.getPattern().getId();
        final String patternGuid = skuUnit.getPalette().getId();

        final List<YMKPrimitiveData.Mask> maskList = PanelDataCenter.getMasks(paletteGuid);
        // Without masks, the geometry and seek bars keep the values they already had.
        if (CollectionUtils.isEmpty(maskList)) {
            return Completable.complete();
        }

        final YMKPrimitiveData.Mask defaultMask = maskList.get(0);
        // Built-in SKUs skip the database. On a SKU change the color bar gets the resolved value,
        // and the geometry comes from the first mask combined with the resolved shape; otherwise
        // nothing changes.
        if (isBuiltinSku()) {
            if (isSkuChange) {
                colorSeekBar.setProgress(indices.getColorValue());
                setSettings(indices.getShapeValue(),
                        defaultMask.getPositionX(), defaultMask.getPositionY(), defaultMask.getSizeA(),
                        defaultMask.getSizeB(), defaultMask.getRotationStart(), defaultMask.getRotationEnd());
            }
            return Completable.complete();
        }

        // Other SKUs query the stored intensities and set the color bar on the main thread from
        // the first one; an empty list would make get(0) throw. The color info is then read on the
        // background scheduler and applied over the first mask on the main thread. The resolved
        // shape value is not used in this path; shape comes from the color info or the mask.
        return PanelDataCenter.queryColorIntensities(paletteGuid, patternGuid)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((Function) (Function<List, SingleSource>) metadata -> {
                    colorSeekBar.setProgress((Integer) metadata.get(0));
                    return Single.just(true);
                })
                .observeOn(AppContext.BACKGROUND_SCHEDULER)
                .flatMap((Function) (Function<Boolean, SingleSource>) isChanged -> queryPatternData(paletteGuid, patternGuid, isChanged))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(colorInfo -> applyMaskOverrides(defaultMask, (YmkDatabase.LipstickColors.LipstickColorInfo) colorInfo));
    }

    private static SingleSource queryPatternData(String paletteGuid, String patternGuid, Boolean isChanged) throws Exception
    {
        return Single.just(PanelDataCenter.getColorInfo(paletteGuid, patternGuid));
    }

    /**
     * For each field the database value wins unless it is the unset marker (-1 for shape, -1000
     * for the rest), in which case the first mask's value is used. Info shape -1 with mask shape 3
     * gives 3, and info positionX 20 gives 20. setSettings then falls back to ORIGINAL when the
     * mask value is unset too.
     */
    private CompletableSource applyMaskOverrides(YMKPrimitiveData.Mask defaultMask, YmkDatabase.LipstickColors.LipstickColorInfo colorPickerInfo) throws Exception
    {
        setSettings(
                colorPickerInfo.getShape() != -1 ? colorPickerInfo.getShape() : defaultMask.getShape(),
                colorPickerInfo.getPositionX() != -1000 ? colorPickerInfo.getPositionX() : defaultMask.getPositionX(),
                colorPickerInfo.getPositionY() != -1000 ? colorPickerInfo.getPositionY() : defaultMask.getPositionY(),
                colorPickerInfo.getSizeA() != -1000 ? colorPickerInfo.getSizeA() : defaultMask.getSizeA(),
                colorPickerInfo.getSizeB() != -1000 ? colorPickerInfo.getSizeB() : defaultMask.getSizeB(),
                colorPickerInfo.getRotationStart() != -1000 ? colorPickerInfo.getRotationStart() : defaultMask.getRotationStart(),
                colorPickerInfo.getRotationEnd() != -1000 ? colorPickerInfo.getRotationEnd() : defaultMask.getRotationEnd());
        return Completable.complete();
    }

    // -1 / -1000 mark unset values, which fall back to the original eyebrow mode
    private void setSettings(final int mode, final int positionX, final int positionY, final int sizeA , final int sizeB, final int start, final int end)
    {
        eyebrowSettings = new EyebrowSettings(
                mode != -1 ? mode : YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape(),
                positionX != -1000 ? positionX : YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX(),
                positionY != -1000 ? positionY : YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY(),
                sizeA != -1000 ? sizeA : YMKPrimitiveData.EyebrowMode.ORIGINAL.getSizeA(),
                sizeB != -1000 ? sizeB : YMKPrimitiveData.EyebrowMode.ORIGINAL.getSizeB(),
                start != -1000 ? start : YMKPrimitiveData.EyebrowMode.ORIGINAL.getRotationStart(),
                end != -1000 ? end : YMKPrimitiveData.EyebrowMode.ORIGINAL.getRotationEnd());

        // The shape seek bar gets the same resolved shape, so createApplyTask, which reads shape
        // from the bar, stays in step with eyebrowSettings.mode.
        shapeSeekBar.setProgress(mode == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape() : mode);
    }

    /**
     * The SKU unit supports 3D mode only, starts on the 3D_Eyebrow_12 pattern and has the color
     * picker enabled.
     */
    @Override
    SkuUnit2.Builder createSkuUnitBuilder(TemplateData templateData)
    {
        return super.createSkuUnitBuilder(templateData)
                .setSupportedMode(SupportedMode.THREE_D)
                .setDefaultPatternId("3D_Eyebrow_12")
                .enableColorPicker();
    }

    /**
     * createEffectFuture runs after the base class has handled the hide.
     */
    @Override
    public void onPanelHidden()
    {
        super.onPanelHidden();
        createEffectFuture();
    }
}
