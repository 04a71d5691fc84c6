package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyebrows;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.DirtyWorkUnitFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.FeatureTabUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ColorResourceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ProgressConverter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.AppContext;
import com.pf.common.base.ObjectUtils;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.rx.RxActions;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import w.BarrierView;
import widget.dialogs.BusyIndicatorDialog;

/**
 * Reports EYE_BROW as its beauty mode and holds, for one eyebrow session, the view references, the
 * six seek bars, both grid adapters, the SKU unit, the mode anchors and the render task that is
 * currently in flight.
 */
public class EyebrowsPanel extends EditingSessionPanel {
    /**
     * The four constants are the default 2D intensity (FIRST) and shape (SECOND) of the ORIGINAL
     * and ART_DESIGN eyebrow modes. They seed the mode anchors, resetToDefault and every fallback
     * used when neither an edit state nor an anchor supplies a value.
     */
    public static final int ORIGINAL_MODE_FIRST = YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultIntensity();
    public static final int ORIGINAL_MODE_SECOND = YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultShape();
    public static final int ART_DESIGN_MODE_FIRST = YMKPrimitiveData.EyebrowMode.ART_DESIGN.getDefaultIntensity();
    public static final int ART_DESIGN_MODE_SECOND = YMKPrimitiveData.EyebrowMode.ART_DESIGN.getDefaultShape();

    /**
     * SKU GUIDs that, only in try-it mode, set applyPending; onPatternLoaded then opens the
     * pattern tab instead of the color tab. applyTemplateAsync checks the current SKU's GUID
     * against this set.
     */
    private static final Set<String> kaiPatternGuids = ImmutableSet.of(
            "KAIDEL_20151217_BR_01",
            "KAIDEL_20151217_BR_02",
            "KAIDEL_20151217_BR_03",
            "KAIDEL_20151217_BR_04"
    );

    private RecyclerView tabRecyclerView;
    private EyeBrowsTabCategoryAdapter categoryAdapter;
    private View tabContainerView;
    private View toolView;
    private ViewFlipper categoryFlipper;
    private RecyclerView colorGridView;
    private RecyclerView patternGridView;
    private SeekBarUnit shapeSeekBar;
    private View placementView;
    /**
     * symmetryEnabled and mirrorEnabled are copied from a mask or edit state in applyEyebrowValues
     * and written back into the 3D edit state by saveCurrentState; nothing in this panel changes
     * them otherwise.
     */
    private boolean symmetryEnabled;
    private boolean mirrorEnabled;

    /**
     * Package-private and shared by almost every method; it must exist before templates,
     * image-state events or seek-bar callbacks arrive, since they all read its pattern and palette
     * holders.
     */
    SkuUnit2 skuUnit;
    private final List<FeatureTabUnit.TabItem> tabItems = new ArrayList<>();
    private EyebrowsPaletteAdapter paletteAdapter;
    private EyebrowsPatternAdapter patternAdapter;
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit archSeekBar;
    private SeekBarUnit thicknessSeekBar;
    private SeekBarUnit.DualTitleSeekBarUnit leftRightSeekBar;
    private SeekBarUnit.DualTitleSeekBarUnit topBottomSeekBar;
    private SkuUnit skuPanelHelper;
    /**
     * Arch index carried into the 3D edit state; -1 until applyEyebrowValues first sets it from a
     * mask or a stored state.
     */
    private int archIndex = -1;
    /**
     * lastArchOffset holds the eye left offset and lastShapeOffset the eye top offset, both in
     * value units, as applyEyebrowValues and saveCurrentState place them. -1000 is the unset
     * marker that applyEyebrowValues replaces with the ORIGINAL default eye offset;
     * updateColorPickerValues converts both back to progress for the picker.
     */
    private int lastArchOffset = -1000;
    private int lastShapeOffset = -1000;
    /**
     * Set from the refresh flag in applyTemplateAsync. While true, applyDefaultMakeup passes
     * first-load indices through skuUnit.getColorIndices and onSkuChanged loads without a dirty
     * apply; onPatternLoaded, onPatternApplied and scrollToPattern clear it.
     */
    private boolean pendingReset;
    /**
     * True from applyTemplateAsync until applyDefaultMakeup runs once. While set,
     * applyDefaultMakeup reads the stored image session state instead of defaults, and
     * onPatternLoaded applies defaults even when the load is not dirty.
     */
    private boolean firstLoad;
    /**
     * Non-null while a render request is in flight; cleared when that same request returns a
     * result or fails.
     */
    private BeautifierTaskInfo beautifierTask;
    /**
     * True only in try-it mode for a GUID in kaiPatternGuids; it makes onPatternLoaded show the
     * pattern tab and is cleared by the first render result that arrives.
     */
    private boolean applyPending;

    /**
     * Set when the template's source is a try-it URL; only used to compute applyPending.
     */
    private boolean tryItMode;
    /**
     * Pattern named by the template, resolved with KaiPattern.fromId; isKaiPattern compares it
     * with the current edit state's pattern to choose the busy text.
     */
    private KaiPattern kaiPattern;
    private ColorPickerUnit colorPicker;
    private FeatureTabUnit tabUnit;

    /**
     * Maps a fixed set of pattern ids to constants; NONE stands for any id not in the list.
     */
    private enum KaiPattern {
        NONE("none"),

        YOUTHFUL_FEMALE("pattern_Eyebrow_KAI_DELUXE_151218_01"),
        TAKEN_FEMALE("pattern_Eyebrow_KAI_DELUXE_151218_02"),
        TOP_MODEL_FEMALE("pattern_Eyebrow_KAI_DELUXE_151218_03"),

        YOUTHFUL_MALE("pattern_eyebrow_KAI_DELUXE_golden_160203_01"),
        TAKEN_MALE("pattern_eyebrow_KAI_DELUXE_golden_160203_02"),
        TOP_MODEL_MALE("pattern_eyebrow_KAI_DELUXE_golden_160203_03");

        private final String mId;

        KaiPattern(String id) {
            mId = id;
        }

        /**
         * Compares ids ignoring case and skips NONE, so NONE is returned only as the fallback; a
         * null id matches nothing and also yields NONE.
         */
        public static KaiPattern fromId(String id) {
            for (KaiPattern pattern : values()) {
                if (pattern == NONE) {
                    continue;
                }
                if (pattern.mId.equalsIgnoreCase(id)) {
                    return pattern;
                }
            }
            return NONE;
        }
    }

    /**
     * Fixed mode for this panel; it also names the feature type sent to the camera and the mode
     * stored with palette backups.
     */
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    /**
     * loadSkuUnit emits a refresh flag that becomes pendingReset. The returned Completable
     * finishes once the template flags are set; it does not wait for the palette and pattern
     * grids, whose chain is subscribed separately in applyTemplateAsync.
     */
    @Override
    protected Completable prepareTemplate(TemplateData templateData) {
        return loadSkuUnit(skuUnit).flatMapCompletable(refresh -> applyTemplateAsync(templateData, refresh));
    }

    /**
     * pendingReset and firstLoad are set before initColorGrid starts, because onPatternLoaded and
     * applyDefaultMakeup read them when the chain reaches them. A template from the color picker
     * first copies the picker's brow geometry into the stored and panel states.
     */
    private CompletableSource applyTemplateAsync(TemplateData templateData, Boolean refresh) throws Exception {
        pendingReset = refresh;
        firstLoad = true;
        tryItMode = templateData.getSource() instanceof SkuTemplateUtils.SkuTryItUrl;
        if (templateData.getSource() instanceof ColorPickerUnit.PickerArgs) {
            applyColorPickerState();
        }
        // skuUnit.getSku() is already populated here because loadSkuUnit completed before this
        // runs.
        applyPending = tryItMode && kaiPatternGuids.contains(skuUnit.getSku().getGuid());
        kaiPattern = KaiPattern.fromId(templateData.getPatternGuid());

        colorPicker.setSkuId(skuUnit.getSku().getGuid());
        // Fire-and-forget subscription; refreshAfterTemplate runs only after palettes and patterns
        // have loaded and been applied.
        initColorGrid(refresh, false)
                .subscribe(RxActions.whenComplete(() -> refreshAfterTemplate(refresh)));
        return Completable.complete();
    }

    /**
     * Shows the product row if the view still exists; if the palette grid is still at position 0,
     * reselects it so the pattern grid and seek bars reset, passing refresh as dirty so a render
     * is requested only when the template asked for one.
     */
    private void refreshAfterTemplate(Boolean refresh) throws Exception {
        if (getView() != null) {
            showDefaultProduct(skuUnit);
        }
        if (isPaletteAtDefault()) {
            selectPalette(0, refresh);
        }
    }

    /**
     * Copies only brow geometry (arch, thickness, 3D shape, eye left and top offsets) from the
     * picker's backup state into both the image's stored session state and the panel's edit state;
     * colors and intensity are left untouched.
     */
    private void applyColorPickerState() {
        // Latest color picker state has been set to the temporary state.
        final DataEditCenter.EditState fromBackupEditState = LiveMakeupDataFactory.getColorPickerState();
        final DataEditCenter.EditState fromEyebrowState = StatusManager.getInstance()
                .getOrCreateImageState(currentImageId()).getSessionState().getDataEditState().getEditState();
        final DataEditCenter.EditState fromPanelState = getEditCenter().getEditState();
        copyStateTo(fromBackupEditState, fromEyebrowState);
        copyStateTo(fromBackupEditState, fromPanelState);
    }

    /**
     * A null target is skipped; the source is read unconditionally, so it must be non-null.
     */
    private static void copyStateTo(DataEditCenter.EditState editState, DataEditCenter.EditState toEditState) {
        if (toEditState == null) {
            return;
        }
        toEditState.setArch(editState.getArch());
        toEditState.setThickness(editState.getThickness());
        toEditState.set3dShape(editState.get3dShape());
        toEditState.setEyeLeftOffset(editState.getEyeLeftOffset());
        toEditState.setEyeTopOffset(editState.getEyeTopOffset());

    }

    /**
     * Inflates the eyebrow layout; view lookups happen later in onActivityCreated, once the view
     * exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_eyebrows, container, false);
    }

    /**
     * Builds everything after the activity exists: initAll first, because the color picker config
     * and setSeekBarUnits use the seek bars, adapters and SKU unit it creates.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initAll();
        initColorPicker();
    }

    /**
     * Palette position 0 is treated everywhere as "no palette": saveCurrentState then writes an
     * empty edit state, selectPattern forces pattern position 0, and getPatterns reads textures
     * from the palette adapter.
     */
    private boolean isPaletteAtDefault() {
        return paletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * The config's callbacks keep the seek bars, the selected palette item, ColorPickerRepository
     * backups and PanelDataCenter color info consistent with what the picker shows; the edit
     * handler shows the backup state while compare is pressed.
     */
    private void initColorPicker() {
        ColorPickerUnit.EditCompareHandler editCompareHandler = new ColorPickerUnit.EditCompareHandler(this);
        colorPicker = ColorPickerUnit.create(this, new ColorPickerConfig() {
            // The list argument is not used; updatePreview picks up the picker's colors when
            // consumePending reports a pending change, and renders with the busy indicator and
            // full texture.
            @Override
            public void setColorList(List<YMKPrimitiveData.ColorValue> colorValues) {
                updatePreview(true, true);
            }

            // Writes shapeMode, browMode and middleOffset into the shape, arch and thickness bars
            // as progress; nTop becomes lastArchOffset and nLeft lastShapeOffset after conversion
            // to value units. Then it saves the panel state and persists the geometry as color
            // info for the current pattern and palette.
            @Override
            public Completable applyBrow(int browMode, int middleOffset, int shapeMode, int nTop, int nLeft) {
                shapeSeekBar.setProgress(shapeMode);
                archSeekBar.setProgress(browMode);
                thicknessSeekBar.setProgress(middleOffset);
                lastArchOffset = ProgressConverter.toValue(nTop);
                lastShapeOffset = ProgressConverter.toValue(nLeft);

                // Without an edit state there is no pattern or palette GUID to persist under, so
                // the call ends here after logging.
                if (getEditCenter().getEditState() == null) {
                    Log.e("EyebrowsPanel", "[on3dBrowValuesUpdate] setting is null");
                    return Completable.complete();
                }

                // saveCurrentState reads the seek bars just set, so it has to follow them; it
                // replaces the edit state that the next line reads.
                saveCurrentState();

                DataEditCenter.EditState state = getEditCenter().getEditState();
                return PanelDataCenter.updateColorInfo(
                        state.getPatternGuid(),
                        state.getPaletteGuid(),
                        toColorInfo(state)
                );
            }

            // Positional mapping: arch, thickness, 3D shape, horizontal offset, vertical offset,
            // arch index, eye left offset and eye top offset are handed to buildColorInfo's
            // parameters in that order, whatever those parameters are named.
            private YmkDatabase.LipstickColors.LipstickColorInfo toColorInfo(DataEditCenter.EditState state) {
                return buildColorInfo(
                        state.getArch(),
                        state.getThickness(),
                        state.get3dShape(),
                        state.getHorizontalOffset(),
                        state.getVerticalOffset(),
                        state.getArchIndex(),
                        state.getEyeLeftOffset(),
                        state.getEyeTopOffset()
                );
            }

            // Produces a LipstickColorInfo with five empty leading strings, eight numeric strings
            // and an empty trailing string.
            private YmkDatabase.LipstickColors.LipstickColorInfo buildColorInfo(int browMode,
                                                                                int middleOffset,
                                                                                int shapeMode,
                                                                                int shape3dFactor,
                                                                                int shape3dMirror,
                                                                                int browBeginShape,
                                                                                int browTopOffset,
                                                                                int eyeLeftOffset) {
                // Written order is browMode, middleOffset, shape3dFactor, shape3dMirror,
                // shapeMode, browBeginShape, browTopOffset, eyeLeftOffset. Traced from toColorInfo
                // that is arch, thickness, horizontal offset, vertical offset, 3D shape, arch
                // index, eye left offset, eye top offset.
                return new YmkDatabase.LipstickColors.LipstickColorInfo(
                        "",
                        "",
                        "",
                        "",
                        "",
                        String.valueOf(browMode),
                        String.valueOf(middleOffset),
                        String.valueOf(shape3dFactor),
                        String.valueOf(shape3dMirror),
                        String.valueOf(shapeMode),
                        String.valueOf(browBeginShape),
                        String.valueOf(browTopOffset),
                        String.valueOf(eyeLeftOffset),
                        ""
                );
            }

            // Marks the selected palette as adjusted in ColorPickerBuilder, then applies the
            // picker's colors through applySelection. The cast assumes a color item is selected.
            @Override
            public Completable loadColors() {
                SkuUnit2.PaletteHolder paletteHolder =
                        ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku();
                ColorPickerBuilder
                        .getInstance()
                        .markAdjusted(paletteHolder.getSkuGuid(),
                                paletteHolder.getId());

                return applySelection();
            }

            // Called when the picker confirms; takes a backup of the current colors and geometry,
            // which backupColors does only once per palette and pattern pair.
            @Override
            public void confirmUpload() {
                backupColors();
            }

            @Override
            public void refreshDisplay() {
                paletteAdapter.notifyDataSetChanged();
            }

            // Restores the first backup: clears the adjusted mark, reapplies backup colors and
            // geometry, rewrites panel color info from the repository, and on success deletes the
            // backup. The busy session closes in doFinally whether the chain succeeds or fails.
            @Override
            public void reset() {
                DataEditCenter.EditState resetSetting = buildCompareState().getEditState();
                // buildCompareState returns a blank DataEditCenter when no backup exists; its null
                // edit state ends the reset here after logging.
                if (resetSetting == null) {
                    Log.e("EyebrowsPanel", "[onReset] resetSetting is null");
                    return;
                }
                SkuUnit2.PaletteHolder paletteHolder =
                        ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku();
                SkuUnit2.PatternHolder patternHolder =
                        ((EyebrowsPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getData();

                List<YMKPrimitiveData.ColorValue> backupColorList = resetSetting.getColors();
                // Taken before the chain starts so the busy indicator covers all three steps.
                BusySession busySession = getBusySession();

                ColorPickerBuilder.getInstance()
                        .clearAdjusted(paletteHolder.getSkuGuid(),
                                paletteHolder.getId());


                // Completable.defer makes each step run at subscription time and in order, so the
                // repository read in the second step sees the pattern recorded at the end of the
                // first.
                addDisposable(Completable.defer((Callable<CompletableSource>) () -> applyColorState(backupColorList, resetSetting, paletteHolder, patternHolder))
                        .andThen(Completable.defer((Callable<CompletableSource>) () -> loadColorsFromRepository(paletteHolder)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(busySession::close)
                        .subscribe(() -> clearColorBackup(paletteHolder), RxSchedulers.LOG_ERROR));

            }

            // An empty backup color list skips everything. Otherwise geometry goes back into the
            // seek bars, the colors into the picker, applySelection saves and persists them, and
            // only then, on the main thread, the picker list is set and the repository records the
            // pattern for this palette.
            private CompletableSource applyColorState(List<YMKPrimitiveData.ColorValue> backupColorValues,
                                                      DataEditCenter.EditState editState,
                                                      SkuUnit2.PaletteHolder paletteHolder,
                                                      SkuUnit2.PatternHolder patternHolder)
                    throws Exception {
                if (!CollectionUtils.isEmpty(backupColorValues)) {
                    applyEyebrowValues(editState.get3dShape(),
                            editState.getArch(),
                            editState.getThickness(),
                            editState.getHorizontalOffset(),
                            editState.getVerticalOffset(),
                            editState.getArchIndex(),
                            editState.isSymmetric(),
                            editState.isMirrored(),
                            editState.getEyeLeftOffset(),
                            editState.getEyeTopOffset()
                    );

                    applyColorsToPicker(editState);

                    return applySelection()
                            .observeOn(AndroidSchedulers.mainThread())
                            .andThen(Completable.fromRunnable((Runnable) () -> {
                                        setColorList(backupColorValues);
                                        ColorPickerRepository.getInstance()
                                                .setPattern(paletteHolder.getId(), patternHolder.getId());
                                    }
                            ));
                }
                return Completable.complete();
            }

            // Reads the repository entry stored under the palette id and writes its colors as
            // color info for that entry's pattern and palette.
            private CompletableSource loadColorsFromRepository(SkuUnit2.PaletteHolder paletteHolder)
                    throws Exception {
                return Observable.just(ColorPickerRepository.getInstance()
                        .get(paletteHolder.getId()))
                        .flatMapCompletable(paletteData -> toPanelData(paletteData)
                        );
            }

            // Builds color info from the entry's colors only, not from its stored geometry.
            private CompletableSource toPanelData(ColorPickerRepository.ColorPaletteData paletteData)
                    throws Exception {
                return PanelDataCenter.updateColorInfo(
                        paletteData.getPatternGuid(),
                        paletteData.getPaletteGuid(),
                        PanelDataCenter.createColorInfo(paletteData.getColors())
                );
            }

            // Removing the entry after a successful reset lets the next confirmUpload take a fresh
            // snapshot, since backupColors saves only when no entry exists.
            private void clearColorBackup(SkuUnit2.PaletteHolder paletteHolder)
                    throws Exception {
                ColorPickerRepository.getInstance()
                        .remove(paletteHolder.getId());
            }

            // Starts CameraActivity with the current SKU, palette and pattern GUIDs and flags that
            // skip clearing the session and buffer; the palette GUID is sent as both SkuItemGuid
            // and PaletteGuid.
            @Override
            public void openCamera() {
                YMKPrimitiveData.ProductDataItem paletteData =
                        (YMKPrimitiveData.ProductDataItem) ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem())
                                .getSku().getData();
                YMKPrimitiveData.Pattern patternData =
                        (YMKPrimitiveData.Pattern) ((EyebrowsPatternAdapter.PatternItem) patternAdapter.getSelectedItem())
                                .getData().getData();

                startActivity(
                        new Intent(getContext(), CameraActivity.class)
                                .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                                .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                                .putExtra("SkuGuid", skuUnit.getSku().getGuid())
                                .putExtra("SkuItemGuid", paletteData.getGuid())
                                .putExtra("PatternGuid", patternData.getGuid())
                                .putExtra("PaletteGuid", paletteData.getGuid())
                                .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true)
                );
            }

            // Compare press: loads the backup's geometry into the picker and shows the backup
            // state. Arch and thickness go through toProgress because the edit state stores value
            // units while the picker takes progress; the 3D shape and eye offsets are passed as
            // stored.
            @Override
            public void pressDown() {
                DataEditCenter.EditState editState = buildCompareState().getEditState();
                if (editState != null) {
                    colorPicker.setBrowValues(
                            ProgressConverter.toProgress(editState.getArch()),
                            ProgressConverter.toProgress(editState.getThickness()),
                            editState.get3dShape(),
                            editState.getEyeLeftOffset(),
                            editState.getEyeTopOffset()
                    );
                }
                // buildCompareState runs a second time here and builds another copy for the
                // handler to show.
                editCompareHandler.show(colorPicker, buildCompareState());
            }

            // Compare release: reloads the picker from the live edit state, mirroring pressDown,
            // and hides the backup view.
            @Override
            public void pressUp() {
                DataEditCenter.EditState editState = getEditCenter().getEditState();
                if (editState != null) {
                    colorPicker.setBrowValues(
                            ProgressConverter.toProgress(editState.getArch()),
                            ProgressConverter.toProgress(editState.getThickness()),
                            editState.get3dShape(),
                            editState.getEyeLeftOffset(),
                            editState.getEyeTopOffset()
                    );
                }
                editCompareHandler.hide(colorPicker);
            }

            // Sets the color bar to the intensity of the picker's selected color, copies the
            // picker colors into the selected palette item and redraws it, saves the state, then
            // persists the palette under the pattern type of the edit state's pattern.
            Completable applySelection() {
                colorSeekBar.setProgress(
                        ((YMKPrimitiveData.ColorValue) colorPicker.getColors().get(colorPicker.getSelectedIndex())).getIntensity());

                if (paletteAdapter.hasSelection()) {
                    ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem())
                            .setItems(colorPicker.getColors());

                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }

                // saveCurrentState sets an edit state on every call, so the getPatternGuid call
                // below has one to read.
                saveCurrentState();

                return PanelDataCenter.savePalette(
                        (YMKPrimitiveData.ProductDataItem) ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem())
                                .getSku().getData(),
                        PanelDataCenter.getPatternType(getEditCenter().getEditState().getPatternGuid()),
                        getEditCenter().getSkuSet(),
                        getBeautyMode()
                );
            }

            // Starts from a copy of the panel's DataEditCenter and overlays the backup's colors,
            // the first color's intensity and the geometry from its color info. With no backup it
            // returns a blank DataEditCenter; with an empty backup color list it returns the copy
            // unchanged.
            DataEditCenter buildCompareState() {
                YMKPrimitiveData.ProductDataItem paletteData =
                        (YMKPrimitiveData.ProductDataItem) ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem())
                                .getSku().getData();
                YMKPrimitiveData.Pattern patternData =
                        (YMKPrimitiveData.Pattern) ((EyebrowsPatternAdapter.PatternItem) patternAdapter.getSelectedItem())
                                .getData().getData();
                ColorPickerRepository.ColorPaletteData backup = ColorPickerRepository.getInstance()
                        .find(paletteData.getGuid(), patternData.getGuid());
                if (backup == null) {
                    Log.e("EyebrowsPanel", "[getCompareState] backeup is null");
                    // The user may change panel before setting the color, so no backup was saved.
                    return new DataEditCenter();
                }

                DataEditCenter backupEdit = new DataEditCenter(getEditCenter());
                YmkDatabase.LipstickColors.LipstickColorInfo colorInfo = backup.getColorInfo();

                List<YMKPrimitiveData.ColorValue> backupColors = ColorPickerRepository.getInstance()
                        .getColors(paletteData.getGuid(), patternData.getGuid());
                if (!CollectionUtils.isEmpty(backupColors)) {
                    DataEditCenter.EditState backupState = backupEdit.getEditState();
                    backupState.setColors(backupColors);
                    // Intensity comes from the first backup color only; for example backup colors
                    // with intensities 60 and 40 give a color intensity of 60.
                    backupState.setColorIntensity((float) backupColors.get(0).getIntensity());
                    backupState.setArch(colorInfo.getArch());
                    backupState.setThickness(colorInfo.getThickness());
                    backupState.set3dShape(colorInfo.get3dShape());
                    backupState.setEyeLeftOffset(colorInfo.getEyeLeftOffset());
                    backupState.setEyeTopOffset(colorInfo.getEyeTopOffset());

                    backupEdit.setEditState(backupState);
                }

                return backupEdit;
            }

            // Saves only when the repository has no entry for this palette and pattern pair, so
            // the first snapshot stays until reset removes it. Every saved color gets the state's
            // overall intensity, and the current geometry goes along as color info.
            void backupColors() {
                DataEditCenter.EditState state = getEditCenter().getEditState();
                if (state == null) {
                    return;
                }

                if (!ColorPickerRepository.getInstance()
                        .contains(state.getPaletteGuid(), state.getPatternGuid())) {
                    ColorPickerRepository.ColorPaletteData backup = ColorPickerRepository.getInstance()
                            .get(state.getPaletteGuid());

                    ImmutableList.Builder<YMKPrimitiveData.ColorValue> builder = ImmutableList.builder();
                    final List<YMKPrimitiveData.ColorValue> colors;
                    // The per-palette entry's colors are reused only when their count matches the
                    // state's; for example 3 stored and 3 current uses the stored colors, 3 stored
                    // and 2 current uses the state's.
                    if (backup != null && backup.getColors().size() == state.getColors().size()) {
                        colors = backup.getColors();
                    } else {
                        colors = state.getColors();
                    }

                    for (int i = 0; i < colors.size(); i++) {
                        // Each color is a new instance, so setting its intensity leaves the list
                        // being read unchanged.
                        YMKPrimitiveData.ColorValue c = new YMKPrimitiveData.ColorValue(colors.get(i));
                        c.setIntensity((int) state.getColorIntensity());
                        builder.add(c);
                    }

                    ColorPickerRepository.ColorPaletteData paletteData = new ColorPickerRepository.ColorPaletteData.ColorPaletteDataBuilder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(state.getPaletteGuid())
                            .setPatternGuid(state.getPatternGuid())
                            .setColors(builder.build())
                            .setColorInfo(toColorInfo(state))
                            .build();

                    ColorPickerRepository.getInstance().save(paletteData);
                }
            }
        });

        // The picker drives the shape and color bars directly; if an edit state already exists its
        // colors are loaded into the picker right away.
        colorPicker.setSeekBarUnits(shapeSeekBar, colorSeekBar);
        if (getEditCenter().getEditState() != null) {
            applyColorsToPicker(getEditCenter().getEditState());
        }
    }

    /**
     * Picker buttons are enabled only when the state carries colors; with colors the 3D values are
     * refreshed too. The state itself must be non-null.
     */
    private void applyColorsToPicker(DataEditCenter.EditState state) {
        if (!CollectionUtils.isEmpty(state.getColors())) {
            colorPicker.setColors(state.getColors());
            colorPicker.setButtonsEnabled(true);
            updateColorPickerValues();
        } else {
            colorPicker.setButtonsEnabled(false);
        }
    }

    /**
     * Tells the picker whether the current pattern is 3D; only for 3D patterns does it send arch,
     * thickness and shape progress plus both eye offsets converted to progress.
     */
    private void updateColorPickerValues() {
        boolean is3dEye = ((YMKPrimitiveData.Pattern) skuUnit.getPattern().getData())
                .getEyebrow3d().isEnabled();
        colorPicker.set3dMode(is3dEye);
        if (is3dEye) {
            int middle = archSeekBar.getProgress();
            int offset = thicknessSeekBar.getProgress();
            int factor = shapeSeekBar.getProgress();
            colorPicker.setBrowValues(middle, offset, factor, ProgressConverter.toProgress(lastArchOffset), ProgressConverter.toProgress(lastShapeOffset));
        }
    }

    /**
     * Reacts only to real state changes. The SKU GUID is captured before pickSession so
     * applyStateOnChange can tell whether pickSession switched to another SKU; after the state is
     * applied, refreshPreview updates the product row and seek bars.
     */
    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        final SessionState state = event.getSessionState();
        if (!event.hasStateChanged()) {
            return;
        }

        final String path = skuUnit.getSku().getGuid();
        addDisposable(skuUnit.pickSession(state)
                .toSingleDefault(true)
                .flatMapCompletable(refresh -> applyStateOnChange(path, state, refresh))
                .subscribe(this::refreshPreview, RxSchedulers.LOG_ERROR));
    }

    /**
     * Three outcomes: no stored edit state resets to mode defaults; otherwise the seek bars are
     * set from the state, and the pattern and palette are either reselected in place (same SKU) or
     * reloaded through the grid (SKU changed).
     */
    private CompletableSource applyStateOnChange(String path,
                                                 SessionState sessionState,
                                                 Boolean refresh)
            throws Exception {
        boolean sameFeature = skuUnit.getSku().getGuid().equals(path);
        final boolean is3dEye = ((YMKPrimitiveData.Pattern) skuUnit.getPattern().getData())
                .getEyebrow3d().isEnabled();
        final DataEditCenter stateDataEditCenter = sessionState.getDataEditState();
        // With no stored state the palette adapter is rebuilt only when the SKU changed, and
        // palette 0 is selected without a render.
        if (!hasSessionState(sessionState)) {
            resetToDefault(is3dEye, !sameFeature);
            updateToolVisibility();
            return Completable.complete();
        }


        DataEditCenter.EditState editState = stateDataEditCenter.getEditState();
        final Completable finetuneCompletable;
        // 2D patterns take intensity and shape straight from the state, or from the mode's 2D
        // defaults when the state is null.
        if (!is3dEye) {
            SkuUnit2.ColorIndices colorIndices = new SkuUnit2.ColorIndices.Builder()
                    .setColorValue(editState == null ? getModeValue(false, isOriginalMode())
                            : (int) editState.getColorIntensity()
                    )
                    .setShapeValue(editState == null ? getModeSecondValue(false, isOriginalMode())
                            : editState.getShape()
                    )
                    .build();
            colorSeekBar.setProgress(colorIndices.getColorValue());
            shapeSeekBar.setProgress(colorIndices.getShapeValue());
            finetuneCompletable = Completable.complete();
        } else {
            // For 3D, an intensity of -1 counts as unset and falls back to the mode's 3D default;
            // without any state the geometry comes from applyInitialMakeup, which may query stored
            // values asynchronously.
            if (editState != null) {
                colorSeekBar.setProgress(
                        editState.getColorIntensity() != -1 ?
                                (int) editState.getColorIntensity()
                                : getModeValue(true, isOriginalMode()));

                applyEyebrowValues(
                        editState.get3dShape(),
                        editState.getArch(),
                        editState.getThickness(),
                        editState.getHorizontalOffset(),
                        editState.getVerticalOffset(),
                        editState.getArchIndex(),
                        editState.isSymmetric(),
                        editState.isMirrored(),
                        editState.getEyeLeftOffset(),
                        editState.getEyeTopOffset()
                );
                finetuneCompletable = Completable.complete();
            } else {
                finetuneCompletable = applyInitialMakeup(false);
            }
        }

        // Apply pattern and palette
        final Completable patternCompletable;
        // Same SKU: palette, colors and pattern are pushed to the Stylist and the grids reselect
        // them. Different SKU: the grid reloads with fromPanelState true, so onPatternLoaded
        // leaves the current tab alone.
        if (sameFeature) {

            SkuUnit2.PaletteHolder paletteHolder = skuUnit.getPalette();
            Stylist.getInstance().setPalette(paletteHolder);
            selectPalette(paletteHolder);

            List<YMKPrimitiveData.ColorValue> colors = PanelDataCenter.getColors((YMKPrimitiveData.ProductDataItem) paletteHolder.getData());
            if (!CollectionUtils.isEmpty(colors)) {
                Stylist.getInstance().setColors(colors);
            }

            SkuUnit2.PatternHolder patternHolder = skuUnit.getPattern();
            YMKPrimitiveData.Pattern patternData =
                    (YMKPrimitiveData.Pattern) patternHolder.getData();
            Stylist.getInstance().setPattern(patternHolder);
            selectPattern(patternData);

            saveMakeupState(patternHolder.getId(), paletteHolder.getId());
            patternCompletable = Completable.complete();
        } else {
            patternCompletable = initColorGrid(false, true);
        }

        updateToolVisibility();
        // Geometry is applied before pattern loading so later state saves read the restored seek
        // bar values.
        return finetuneCompletable.andThen(patternCompletable);
    }

    /**
     * Palette at position 0 hides the product row and the color and shape bars; otherwise the bars
     * are refreshed from the SKU and the product row shown.
     */
    private void refreshPreview() throws Exception {
        if (isPaletteAtDefault()) {
            resetUiState();
        } else {
            updateSkuUi();
            showDefaultProduct(skuUnit);
        }
    }

    /**
     * Both the data edit state and its inner edit state must exist for a session to count as
     * stored.
     */
    private static boolean hasSessionState(SessionState sessionState) {
        return sessionState.getDataEditState() != null
                && sessionState.getDataEditState().getEditState() != null;
    }

    /**
     * t chooses the 3D default intensity over the 2D one, original chooses ORIGINAL over
     * ART_DESIGN; for example (false, true) gives ORIGINAL_MODE_FIRST and (true, false) gives
     * ART_DESIGN's default 3D intensity.
     */
    private static int getModeValue(boolean t, boolean original) {
        if (t) {
            return (original ? YMKPrimitiveData.EyebrowMode.ORIGINAL : YMKPrimitiveData.EyebrowMode.ART_DESIGN)
                    .getDefault3dIntensity();
        }
        return original ? ORIGINAL_MODE_FIRST : ART_DESIGN_MODE_FIRST;
    }

    /**
     * Same selection as getModeValue, for the shape value; for example (false, false) gives
     * ART_DESIGN_MODE_SECOND.
     */
    private static int getModeSecondValue(boolean t, boolean original) {
        if (t) {
            return (original ? YMKPrimitiveData.EyebrowMode.ORIGINAL : YMKPrimitiveData.EyebrowMode.ART_DESIGN)
                    .getDefault3dShape();
        }
        return original ? ORIGINAL_MODE_SECOND : ART_DESIGN_MODE_SECOND;
    }

    /**
     * Order matters: views first, seek bars before the SKU unit that is built with them, and the
     * stylist step (which fills the mode anchors from the edit state) before skuPanelHelper, which
     * wraps the SKU unit's panel.
     */
    private void initAll() {
        findViews();
        initSeekBars();
        initTabAdapter();
        initFeatureTabs();
        initSkuUnit();
        initStylist();
        skuPanelHelper = new SkuUnit(skuUnit.getPanel()) {
            @Override
            protected void onItemDeleted(boolean wasSelected, String skuGuid) {
                if (wasSelected) {
                    patternAdapter.setSelectedPosition(1);
                    applyPattern(((EyebrowsPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getData(), false);
                }
            }
        };
    }

    /**
     * Only the static views are found here; the color and pattern grids are looked up again each
     * time they are rebuilt.
     */
    private void findViews() {
        tabContainerView = findView(R.id.tabContainerView);
        tabRecyclerView = (RecyclerView) findView(R.id.tabRecyclerView);
        toolView = findView(R.id.toolView);
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        placementView = findView(R.id.placementView);
    }

    /**
     * COLOR and PATTERN tab items are added at indices 0 and 1, matching TabCategory ordinals,
     * which showTab uses to index tabItems.
     */
    private void initFeatureTabs() {
        FeatureTabUnit.TabItem colorTab = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View tab, int index, boolean clicked) {
                selectTab(TabCategory.COLOR);
            }
        };
        FeatureTabUnit.TabItem patternTab = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View tab, int index, boolean clicked) {
                selectTab(TabCategory.PATTERN);
            }
        };
        tabItems.add(colorTab);
        tabItems.add(patternTab);

        tabUnit = new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.TabItem> getTabs() {
                return tabItems;
            }
        };
        tabUnit.bindTabClicks();

        // Starts on the color tab, which runs selectTab(COLOR) through the tab's callback.
        tabUnit.selectTab(tabItems.get(0));
    }

    /**
     * The layout manager and adapter are installed only after the first layout, once the strip's
     * width is known, so tab widths can be computed to fill it.
     */
    private void initTabAdapter() {
        categoryAdapter = new EyeBrowsTabCategoryAdapter(getActivity());
        categoryAdapter.setTriggerListener(this::onCategoryClicked);

        // A one-shot listener: it removes itself on the first call, so later layouts keep the
        // computed widths.
        tabRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                tabRecyclerView.removeOnLayoutChangeListener(this);

                tabRecyclerView.setLayoutManager(
                        new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false)
                );
                List<Integer> itemWidths = new ArrayList<>();

                // Each tab is bound and measured at its natural width, and the leftover width is
                // spread evenly; the last tab takes the rounding remainder. Example: strip 1000,
                // tabs 200, 250 and 300 leave 250, addWidth is 83, widths become 283, 333 and
                // 300+250-2*83=384, totalling 1000.
                int restWidth = tabRecyclerView.getWidth();
                for (int i = 0; i < categoryAdapter.getItemCount(); i++) {
                    EyeBrowsTabCategoryAdapter.TabViewHolder holder =
                            (EyeBrowsTabCategoryAdapter.TabViewHolder) categoryAdapter
                                    .createViewHolder(tabRecyclerView,
                                            categoryAdapter.getItemViewType(i));
                    categoryAdapter.bindViewHolder(
                            holder, i);

                    holder.itemView.measure(
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(tabRecyclerView.getHeight(), View.MeasureSpec.AT_MOST)
                    );
                    holder.itemView.layout(0, 0,
                            holder.itemView.getMeasuredWidth(),
                            holder.itemView.getMeasuredHeight());
                    int width = holder.itemView.getWidth();
                    itemWidths.add(width);
                    restWidth -= width;
                }

                int addWidth = restWidth / categoryAdapter.getItemCount();
                // Widths are adjusted only when space is left over; if natural widths already
                // exceed the strip, the adapter keeps its own widths.
                if (restWidth > 0) {
                    for (int i = 0; i < itemWidths.size(); i++) {
                        if (i == itemWidths.size() - 1) {
                            itemWidths.set(i, itemWidths.get(i) + restWidth - (categoryAdapter.getItemCount() - 1) * addWidth);
                        } else {
                            itemWidths.set(i, itemWidths.get(i) + addWidth);
                        }
                    }
                    categoryAdapter.setItemWidths(itemWidths);
                }

                // Posting defers setting the adapter until after the current layout pass has
                // finished.
                AppContext.post(this::applyAdapter);
            }

            private void applyAdapter() {
                tabRecyclerView.setAdapter(categoryAdapter);
            }
        });
    }

    /**
     * A negative position, such as a holder no longer bound, is clamped to 0; a missing item falls
     * back to COLOR.
     */
    private boolean onCategoryClicked(ViewHolderFactories.BaseViewHolder holder) {
        int clickedIndex = holder.getItemPosition();
        if (clickedIndex <= 0) {
            clickedIndex = 0;
        }
        EyeBrowsTabCategoryAdapter.TabCategoryItem item =
                categoryAdapter.getItemAt(clickedIndex);
        TabCategory category = item != null ? item.getCategory() : TabCategory.COLOR;
        showTab(category);

        return true;
    }

    /**
     * A locked 3D pattern hides the feature tabs and shows only the category strip. Otherwise the
     * feature tabs show and the selected category is shown again, with ARCH, THICKNESS and
     * PLACEMENT mapped back to COLOR.
     */
    private void updateToolVisibility() {
        if (isPatternLocked()) { // Lock feature
            tabContainerView.setVisibility(View.GONE);
            tabRecyclerView.setVisibility(View.VISIBLE);
        } else {
            tabContainerView.setVisibility(View.VISIBLE);
            tabRecyclerView.setVisibility(View.GONE);

            int selection = categoryAdapter.getSelectedPosition();
            if (categoryAdapter.isValidPosition(selection)) {
                TabCategory category = categoryAdapter.getItemAt(selection).getCategory();
                switch (category) {
                    case COLOR:
                    case PATTERN:
                        break;
                    default:
                        category = TabCategory.COLOR;
                        break;
                }
                showTab(category);
            }
        }
    }

    /**
     * Locked means the pattern has 3D enabled and the Stylist's unlock manager has not unlocked
     * its GUID.
     */
    private boolean isPatternLocked() {
        final YMKPrimitiveData.Pattern patternData = ((YMKPrimitiveData.Pattern) skuUnit.getPattern().getData());
        return patternData.getEyebrow3d().isEnabled() && !Stylist.getInstance().getUnlockManager()
                .isUnlocked(patternData.getGuid());
    }

    /**
     * The category ordinal serves as both the strip position and the flipper child index, so
     * TabCategory order must match the strip items and the flipper's children.
     */
    private void selectTab(TabCategory category) {
        categoryAdapter.setSelectedPosition(category.ordinal());
        RecyclerViewUtils.scrollToPosition(tabRecyclerView, categoryAdapter.getSelectedPosition());

        switch (category) {
            case COLOR:
                categoryFlipper.setDisplayedChild(TabCategory.COLOR.ordinal());
                if (colorGridView != null) {
                    RecyclerViewUtils.scrollToPosition(colorGridView,
                            ((ViewHolderFactories) colorGridView.getAdapter()).getSelectedPosition());
                }
                break;
            case PATTERN:
                categoryFlipper.setDisplayedChild(TabCategory.PATTERN.ordinal());
                if (patternGridView != null) {
                    RecyclerViewUtils.scrollToPosition(patternGridView,
                            ((ViewHolderFactories) patternGridView.getAdapter()).getSelectedPosition());
                }
                break;
            default:
                break;
        }
        updateSeekBarVisibility(category);
    }

    /**
     * COLOR and PATTERN show the tool row and the grid flipper; each other category hides them and
     * shows only its own slider or placement view.
     */
    private void updateSeekBarVisibility(TabCategory category) {
        switch (category) {
            case COLOR:
            case PATTERN:
                toolView.setVisibility(View.VISIBLE);
                categoryFlipper.setVisibility(View.VISIBLE);
                archSeekBar.setVisibility(View.GONE);
                thicknessSeekBar.setVisibility(View.GONE);
                placementView.setVisibility(View.GONE);
                break;
            case ARCH:
                toolView.setVisibility(View.GONE);
                categoryFlipper.setVisibility(View.GONE);
                archSeekBar.setVisibility(View.VISIBLE);
                thicknessSeekBar.setVisibility(View.GONE);
                placementView.setVisibility(View.GONE);
                break;
            case THICKNESS:
                toolView.setVisibility(View.GONE);
                categoryFlipper.setVisibility(View.GONE);
                archSeekBar.setVisibility(View.GONE);
                thicknessSeekBar.setVisibility(View.VISIBLE);
                placementView.setVisibility(View.GONE);
                break;
            case PLACEMENT:
                toolView.setVisibility(View.GONE);
                categoryFlipper.setVisibility(View.GONE);
                archSeekBar.setVisibility(View.GONE);
                thicknessSeekBar.setVisibility(View.GONE);
                placementView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Color bar is seek bar 0 and shape bar is seek bar 1 of the SKU unit; "Eyebrow_general" is
     * the default pattern id, which initModeAnchors also checks.
     */
    private void initSkuUnit() {
        skuUnit = new SkuUnit2.Builder(this)
                .setDefaultPatternId("Eyebrow_general")
                .setSeriesListener((skuHolder, skuMetadata, reload) -> onSkuChanged(skuHolder, skuMetadata, reload))
                .setSeekBar(0, colorSeekBar)
                .setSeekBar(1, shapeSeekBar)
                .enableSinglePalette()
                .build();
    }

    /**
     * On a series change the Stylist is reset and the grid reloaded; dirty is !pendingReset, so
     * while a template refresh is pending the reload does not force a dirty apply.
     */
    private void onSkuChanged(SkuUnit2 skuHolder,
                              SkuMetadata skuMetadata,
                              boolean reload) {
        Stylist.getInstance().resetState();
        showDefaultProduct(skuHolder);
        initColorGrid(!pendingReset, false)
                .subscribe(RxActions.ignoreResult());
        colorPicker.setSkuId(skuMetadata.getGuid());
    }

    /**
     * Color and shape bars record their pair in the current mode anchor on every progress change;
     * all six bars, when moved by the user, mark an apply, save the state and render, using
     * !reload as the full-render flag.
     */
    private void initSeekBars() {
        // Calls super first so the base unit handles the progress before the anchor and state are
        // updated from it.
        colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(int progress, boolean seekbarChanged, boolean reload) {
                super.onProgressApplied(progress, seekbarChanged, reload);
                applyShapeValues(
                        progress,
                        shapeSeekBar.getProgress());

                if (seekbarChanged) {
                    logSeekBarEvent();
                    saveStateOnSeekBarChange();
                    updatePreviewForSeekBar(!reload);
                }
            }
        };
        colorSeekBar.setTitle(R.string.beautifier_color);
        colorSeekBar.setListener(
                DirtyWorkUnitFactory.createForEditView(this)
                        .withVariant(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                        .apply());

        shapeSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(int progress, boolean seekbarChanged, boolean reload) {
                super.onProgressApplied(progress, seekbarChanged, reload);
                applyShapeValues(
                        colorSeekBar.getProgress(),
                        progress);

                if (seekbarChanged) {
                    logSeekBarEvent();
                    saveStateOnSeekBarChange();
                    updatePreviewForSeekBar(!reload);
                }
            }
        };
        shapeSeekBar.setTitle(R.string.beautifier_shape);
        shapeSeekBar.setListener(
                DirtyWorkUnitFactory.createForEditView(this)
                        .withVariant(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                        .apply());

        // Arch bar runs from 0 to 200 and starts at toProgress(0); its label shows the converted
        // value instead of the raw progress.
        archSeekBar = new SeekBarUnit(ObjectUtils.requireNonNull(getView()), R.id.archSliderView) {
            @Override
            protected void onProgressApplied(int progress, boolean seekbarChanged, boolean reload) {
                if (seekbarChanged) {
                    logSeekBarEvent();
                    saveStateOnSeekBarChange();
                    updatePreviewForSeekBar(!reload);
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(ProgressConverter.toValue(progress));
            }
        };
        // The other geometry bars repeat this setup: zero marker colour, range 0 to 200, start at
        // toProgress(0), and a dirty-work listener with the processing busy text.
        archSeekBar.initZeroText(ColorResourceHelper.getColor(R.color.seek_bar_progress_bg_feature_room));
        archSeekBar.setMax(200);
        archSeekBar.setProgress(ProgressConverter.toProgress(0));
        archSeekBar.setListener(DirtyWorkUnitFactory.createForEditView(this)
                .withVariant(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .apply()
        );

        thicknessSeekBar = new SeekBarUnit(getView(), R.id.thicknessSliderView) {
            @Override
            protected void onProgressApplied(int progress, boolean seekbarChanged, boolean reload) {
                if (seekbarChanged) {
                    logSeekBarEvent();
                    saveStateOnSeekBarChange();
                    updatePreviewForSeekBar(!reload);
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(ProgressConverter.toValue(progress));
            }
        };
        thicknessSeekBar.initZeroText(ColorResourceHelper.getColor(R.color.seek_bar_progress_bg_feature_room));
        thicknessSeekBar.setMax(200);
        thicknessSeekBar.setProgress(ProgressConverter.toProgress(0));
        thicknessSeekBar.setListener(DirtyWorkUnitFactory.createForEditView(this)
                .withVariant(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .apply()
        );

        leftRightSeekBar = new SeekBarUnit.DualTitleSeekBarUnit(getView(),
                R.id.seek_bar_unit_left_right,
                -16777216
        ) {
            @Override
            protected void onProgressApplied(int progress, boolean seekbarChanged, boolean reload) {
                if (seekbarChanged) {
                    logSeekBarEvent();
                    saveStateOnSeekBarChange();
                    updatePreviewForSeekBar(!reload);
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(ProgressConverter.toValue(progress));
            }
        };
        leftRightSeekBar.initZeroText(ColorResourceHelper.getColor(R.color.seek_bar_progress_bg_feature_room));
        leftRightSeekBar.setTitles(
                DimensionUtils.getString(R.string.seek_bar_left),
                DimensionUtils.getString(R.string.seek_bar_right)
        );
        leftRightSeekBar.setMax(200);
        leftRightSeekBar.setProgress(ProgressConverter.toProgress(0));
        leftRightSeekBar.setListener(DirtyWorkUnitFactory.createForEditView(this)
                .withVariant(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .apply()
        );

        topBottomSeekBar = new SeekBarUnit.DualTitleSeekBarUnit(getView(),
                R.id.seek_bar_unit_top_bottom,
                -16777216
        ) {
            @Override
            protected void onProgressApplied(int progress, boolean seekbarChanged, boolean reload) {
                if (seekbarChanged) {
                    logSeekBarEvent();
                    saveStateOnSeekBarChange();
                    updatePreviewForSeekBar(!reload);
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(ProgressConverter.toValue(progress));
            }
        };

        String bottomTitle = DimensionUtils.getString(R.string.seek_bar_bottom);
        String topTitle = DimensionUtils.getString(R.string.seek_bar_top);
        topBottomSeekBar.setTitles(
                bottomTitle,
                topTitle
        );
        // The accessibility descriptions reuse the titles in lower case.
        topBottomSeekBar.setContentDescriptions(
                bottomTitle.toLowerCase(),
                topTitle.toLowerCase()
        );
        topBottomSeekBar.initZeroText(ColorResourceHelper.getColor(R.color.seek_bar_progress_bg_feature_room));
        topBottomSeekBar.setMax(200);
        topBottomSeekBar.setProgress(ProgressConverter.toProgress(0));
        topBottomSeekBar.setListener(DirtyWorkUnitFactory.createForEditView(this)
                .withVariant(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .apply()
        );
    }

    /**
     * Built-in SKUs never query stored values; with reset they apply the first mask's geometry
     * with the ORIGINAL default 3D shape. Other SKUs read stored intensities, set the color bar on
     * the main thread, read stored color info on the worker, then apply geometry on the main
     * thread.
     */
    private Completable applyInitialMakeup(boolean reset) {
        String patternGuid = skuUnit.getPattern().getId();
        String paletteGuid = skuUnit.getPalette().getId();
        // Uses the pattern's first mask; the pattern is expected to have at least one.
        YMKPrimitiveData.Mask mask = (YMKPrimitiveData.Mask) PanelDataCenter.getMasks(patternGuid).get(
                0);

        // Apply initial values
        if (isBuiltInSku()) {
            if (reset) {
                applyEyebrowValues(
                        YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefault3dShape(),
                        mask.getArch(),
                        mask.getThickness(),
                        mask.getHorizontalOffset(),
                        mask.getVerticalOffset(),
                        mask.getArchIndex(),
                        mask.isSymmetric(),
                        mask.isMirrored(),
                        mask.getEyeLeftOffset(),
                        mask.getEyeTopOffset()
                );
            }
            return Completable.complete();
        }

        // The thread hops matter: seek bars are touched only on the main thread, while the color
        // info lookup runs on the worker scheduler.
        return PanelDataCenter
                .queryColorIntensities(patternGuid, paletteGuid)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((Function) (Function<List, SingleSource>) list -> applyIntensity(list))
                .observeOn(AppSchedulers.WORKER)
                .flatMap((Function) (Function<Boolean, SingleSource>) b -> loadMaskState(patternGuid, paletteGuid, b))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(previousState -> applyMaskValues(mask, (YmkDatabase.LipstickColors.LipstickColorInfo) previousState));
    }

    /**
     * Only the first intensity in the list sets the color bar; the emitted true only lets the
     * chain continue.
     */
    private SingleSource applyIntensity(List list) throws Exception {
        colorSeekBar.setProgress((Integer) list.get(0));
        return Single.just(true);
    }

    /**
     * The boolean is ignored; it only sequences this read after applyIntensity.
     */
    private static SingleSource loadMaskState(String patternGuid, String paletteGuid, Boolean b)
            throws Exception {
        return Single.just(
                PanelDataCenter.getColorInfo(patternGuid, paletteGuid));
    }

    /**
     * -1 for the 3D shape and -1000 for the other stored fields mean "not stored" and fall back to
     * the mask; arch index, symmetry and mirror always come from the mask. For example stored arch
     * -1000 and mask arch 5 gives 5.
     */
    private CompletableSource applyMaskValues(YMKPrimitiveData.Mask mask,
                                              YmkDatabase.LipstickColors.LipstickColorInfo previousState) throws Exception {
        applyEyebrowValues(
                previousState.get3dShape() != -1 ? previousState.get3dShape() : mask.getShape(),
                previousState.getArch() != -1000 ? previousState.getArch() : mask.getArch(),
                previousState.getThickness() != -1000 ? previousState.getThickness() : mask.getThickness(),
                previousState.getHorizontalOffset() != -1000 ? previousState.getHorizontalOffset() : mask.getHorizontalOffset(),
                previousState.getVerticalOffset() != -1000 ? previousState.getVerticalOffset() : mask.getVerticalOffset(),
                mask.getArchIndex(),
                mask.isSymmetric(),
                mask.isMirrored(),
                previousState.getEyeLeftOffset() != -1000 ? previousState.getEyeLeftOffset() : mask.getEyeLeftOffset(),
                previousState.getEyeTopOffset() != -1000 ? previousState.getEyeTopOffset() : mask.getEyeTopOffset()
        );
        return Completable.complete();
    }

    /**
     * Parameters map as browShape to the shape bar, browSize to arch, browMiddleOffset to
     * thickness, browBeginShape to left-right and browTopOffset to top-bottom. Geometry is
     * converted to progress; the shape is set raw.
     */
    private void applyEyebrowValues(int browShape,
                                    int browSize,
                                    int browMiddleOffset,
                                    int browBeginShape,
                                    int browTopOffset,
                                    int archIndex,
                                    boolean symmetry,
                                    boolean mirror,
                                    int eyeLeftOffset,
                                    int eyeTopOffset) {
        // -1 shape and -1000 geometry values fall back to ORIGINAL mode defaults, whatever the
        // current mode is.
        shapeSeekBar.setProgress(browShape == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefault3dShape() : browShape);
        archSeekBar.setProgress(
                ProgressConverter.toProgress(browSize == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultArch() : browSize)
        );
        thicknessSeekBar.setProgress(ProgressConverter.toProgress(browMiddleOffset == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultThickness() : browMiddleOffset));
        leftRightSeekBar.setProgress(ProgressConverter.toProgress(browBeginShape == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultHorizontalOffset() : browBeginShape));
        topBottomSeekBar.setProgress(ProgressConverter.toProgress(browTopOffset == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultVerticalOffset() : browTopOffset));
        this.archIndex = archIndex;

        symmetryEnabled = symmetry;
        mirrorEnabled = mirror;

        // Eye offsets are kept in value units, not converted to progress, because saveCurrentState
        // stores them as they are.
        lastArchOffset = eyeLeftOffset == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultEyeOffset() : eyeLeftOffset;
        lastShapeOffset = eyeTopOffset == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultEyeOffset() : eyeTopOffset;
    }

    /**
     * Slider renders run without the busy indicator; the flag only chooses between a full render
     * and a preview-only one.
     */
    private void updatePreviewForSeekBar(boolean seekingToFullTexture) {
        updatePreview(false, seekingToFullTexture);
    }

    /**
     * Resets the Stylist before filling the anchors so they start from the current edit state
     * alone.
     */
    private void initStylist() {
        Stylist.getInstance().resetState();
        initModeAnchors();
    }

    /**
     * The grid is looked up again on each call and its item animator removed; palettes load
     * asynchronously and the returned Completable ends after the pattern list has loaded.
     */
    private Completable initColorGrid(boolean dirtyApply, boolean fromPanelState) {
        colorGridView = (RecyclerView) findView(R.id.colorGridView);
        colorGridView.setItemAnimator(null);

        return loadPalettes(dirtyApply, fromPanelState); // sequential task
    }


    /**
     * Builds a new pattern adapter on every call, replacing the previous one, and wires a listener
     * per view type. The touch interceptor puts the activity's barrier over the grid while touches
     * are blocked and removes it when blocked.
     */
    private void initPatternGrid() {
        patternGridView = (RecyclerView) findView(R.id.patternGridView);
        patternAdapter = new EyebrowsPatternAdapter(this, patternGridView);
        patternAdapter.setTriggerListener(
                EyebrowsPatternAdapter.ViewType.NONE.ordinal(),
                this::onNoneSelected
        );
        patternAdapter.setTriggerListener(
                EyebrowsPatternAdapter.ViewType.ORIGINAL.ordinal(),
                this::onOriginalSelected
        );
        patternAdapter.setTriggerListener(
                EyebrowsPatternAdapter.ViewType.PATTERN.ordinal(),
                this::onPatternSelected
        );

        skuPanelHelper.attachTouchListener(patternAdapter, new SkuUnit.TouchInterceptor() {
            @Override
            public boolean isBlocking() {
                return getEditViewActivity().isBarrierShown();
            }

            @Override
            public void setListener(BarrierView.OnBarrierTouchListener listener) {
                getEditViewActivity().showBarrier(patternGridView, listener);
            }

            @Override
            public void onBlocked() {
                getEditViewActivity().hideBarrier();
            }
        });
        skuPanelHelper.attachWidget(patternAdapter);
        patternGridView.setAdapter(patternAdapter);
    }

    /**
     * The none item in the pattern grid goes through the same path as the palette grid's none
     * item.
     */
    private boolean onNoneSelected(ViewHolderFactories.BaseViewHolder holder) {
        selectNone(holder);
        return true;
    }

    private boolean onOriginalSelected(ViewHolderFactories.BaseViewHolder holder) {
        selectPatternTab(holder);
        return true;
    }

    private boolean onPatternSelected(ViewHolderFactories.BaseViewHolder holder) {
        selectPatternTab(holder);
        return true;
    }

    /**
     * Re-clicking the selected item does nothing; a new choice shows the color and shape bars and
     * applies the pattern as dirty, which resets values to defaults.
     */
    private void selectPatternTab(ViewHolderFactories.BaseViewHolder holder) {
        if (patternAdapter.getSelectedPosition() != holder.getItemPosition()) {
            logSeekBarEvent();
            showSeekBars();
            patternAdapter.setSelectedPosition(holder.getItemPosition());
            applyPattern(((EyebrowsPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getData(), true);
        }
    }

    /**
     * Colors are read on the IO scheduler; palette and pattern setup then continues on the main
     * thread.
     */
    private CompletableSource loadPalette(SkuUnit2.PaletteHolder paletteHolder,
                                          boolean dirty,
                                          boolean fromPanelState) {
        return Single.fromCallable((Callable<List>) () -> getPaletteColors(paletteHolder))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(list -> initPalette(paletteHolder, fromPanelState, dirty, list));
    }

    private static List<YMKPrimitiveData.ColorValue> getPaletteColors(
            SkuUnit2.PaletteHolder paletteHolder)
            throws Exception {
        return PanelDataCenter.getColors((YMKPrimitiveData.ProductDataItem) paletteHolder.getData());
    }

    /**
     * With no colors the palette is not stored, but patterns still load with dirty false so the
     * grid is usable. Otherwise the palette GUID, SKU unit and Stylist are updated before patterns
     * load with the requested dirty flag.
     */
    private CompletableSource initPalette(SkuUnit2.PaletteHolder paletteHolder,
                                          boolean fromPanelState,
                                          boolean dirty,
                                          List<YMKPrimitiveData.ColorValue> colors)
            throws Exception {
        if (CollectionUtils.isEmpty(colors)) {
            Log.debug("EyebrowsPanel", "[initPalette]", new Throwable(paletteHolder + " color list is empty "));
            return loadPatternList(false, fromPanelState);
        }

        savePaletteGuid(paletteHolder.getId());
        skuUnit.setPalette(paletteHolder);
        Stylist.getInstance().setPalette(paletteHolder);
        Stylist.getInstance().setColors(colors);
        return loadPatternList(dirty, fromPanelState);
    }

    /**
     * Creates a fresh pattern grid, then fetches and loads the items on the IO scheduler and
     * handles the result on the main thread; completes once onPatternLoaded has run.
     */
    private Completable loadPatternList(boolean lazyApply, boolean fromPanelState) {
        initPatternGrid();
        return Single.fromCallable((Callable<List>) () -> getPatterns())
                .flatMap((Function) (Function<List, SingleSource>) list -> setPatternList(list))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess((Consumer<List>) list -> onPatternLoaded(lazyApply, fromPanelState, list))
                .ignoreElement();
    }

    /**
     * With palette position 0 the textures come from the palette adapter; otherwise from the SKU
     * unit.
     */
    private List getPatterns() throws Exception {
        return paletteAdapter != null && isPaletteAtDefault()
                ? paletteAdapter.queryTextures(skuUnit)
                : skuUnit.getPatterns();
    }

    private SingleSource setPatternList(List items) throws Exception {
        return patternAdapter.loadItems(items);
    }

    /**
     * Selects the SKU's pattern, then stores whatever the adapter ended up selecting. Defaults
     * apply when dirty or on first load, state is saved, and a render runs only when dirty. The
     * finally block refreshes tool visibility and seek bars even after the early return for an
     * empty holder.
     */
    private void onPatternLoaded(boolean dirty, boolean fromPanelState, List ignored)
            throws Exception {
        try {
            final YMKPrimitiveData.Pattern patternData =
                    (YMKPrimitiveData.Pattern) skuUnit.getPattern().getData();
            selectPattern(patternData);

            final SkuUnit2.PatternHolder selectedPatternHolder;
            if (patternAdapter.hasSelection()) {
                selectedPatternHolder = ((EyebrowsPatternAdapter.PatternItem)
                        patternAdapter.getSelectedItem()).getData();
            } else {
                selectedPatternHolder = SkuUnit2.PatternHolder.EMPTY;
            }

            // Make sure the pattern holder is not empty first
            if (selectedPatternHolder == SkuUnit2.PatternHolder.EMPTY) {
                Log.e("EyebrowsPanel", "[initPattern]", new Throwable(selectedPatternHolder + "patternHolder is null!"));
                return;
            }
            savePatternGuid(selectedPatternHolder.getId());
            skuUnit.setPattern(selectedPatternHolder);
            Stylist.getInstance().setPattern(selectedPatternHolder);

            // The first load after a template applies defaults even without dirty so the stored
            // session values reach the seek bars.
            if (dirty || firstLoad) {
                applyDefaultMakeup();
            }

            saveMakeupState(selectedPatternHolder.getId(), skuUnit.getPalette().getId());
            if (dirty) {
                updatePreview(true, true);
            }
            pendingReset = false;

            patternData.getEyebrow3d().isEnabled();

            updateColorPickerValues();

            // A reload caused by a session change keeps the current tab; otherwise try-it GUIDs
            // open the pattern tab and all others the color tab.
            if (!fromPanelState) {
                showTab(applyPending ? TabCategory.PATTERN : TabCategory.COLOR);
            }
        } finally {
            updateToolVisibility();
            updateSkuUi();
        }
    }

    /**
     * Skips palettes without colors and the palette already in the data editor's edit state.
     * Otherwise the palette is stored and marked applied, and saveMakeupStateFromSku reloads
     * patterns, which ends in applyPattern.
     */
    private void savePaletteState(final SkuUnit2.PaletteHolder holder) {
        List<YMKPrimitiveData.ColorValue> colors = PanelDataCenter.getColors((YMKPrimitiveData.ProductDataItem) holder.getData());
        if (CollectionUtils.isEmpty(colors)) {
            return;
        }

        String currentPaletteGuid = getCurrentPaletteGuid();
        if (((YMKPrimitiveData.ProductDataItem) holder.getData()).getGuid()
                .equals(currentPaletteGuid)) {
            return;
        }

        savePaletteGuid(holder.getId());
        skuUnit.setPalette(holder);
        skuUnit.setApplied(true);
        Stylist.getInstance().setPalette(holder);
        Stylist.getInstance().setColors(colors);
        saveMakeupStateFromSku();
    }

    /**
     * Does nothing while a render is in flight or when the holder has no data. If the palette is
     * at position 0 it moves to position 1 so the pattern has colors; values are reset, then state
     * is saved and a render started. The finally block refreshes tool visibility and seek bars in
     * every case.
     */
    private void applyPattern(SkuUnit2.PatternHolder holder, boolean dirty) {
        try {
            if (beautifierTask != null) {
                return;
            }

            if (holder.getData() == null) {
                return;
            }

            savePatternGuid(holder.getId());
            skuUnit.setPattern(holder);
            Stylist.getInstance().setPattern(holder);

            // Forcing palette 1 keeps saveCurrentState from writing the empty state that palette
            // position 0 produces.
            if (isPaletteAtDefault()) {
                paletteAdapter.setSelectedPosition(1);
                skuUnit.setPalette(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku());

                final SkuUnit2.PaletteHolder paletteHolder = skuUnit.getPalette();
                Stylist.getInstance().setPalette(paletteHolder);

                List<YMKPrimitiveData.ColorValue> colors = PanelDataCenter.getColors((YMKPrimitiveData.ProductDataItem) paletteHolder.getData());
                if (!CollectionUtils.isEmpty(colors)) {
                    Stylist.getInstance().setColors(colors);
                }
            }

            // onPatternApplied runs after resetDefaultValues completes, which for 3D patterns may
            // wait on a stored value query.
            addDisposable(resetDefaultValues(dirty).subscribe(() -> onPatternApplied(holder)));
        } finally {
            updateToolVisibility();
            updateSkuUi();
        }
    }

    /**
     * Saves state with the new pattern, resets the Stylist and starts a full render with the busy
     * indicator.
     */
    private void onPatternApplied(SkuUnit2.PatternHolder holder) throws Exception {
        saveMakeupState(holder.getId(), skuUnit.getPalette().getId());
        Stylist.getInstance().resetState();
        updatePreview(true, true);
        pendingReset = false;
    }

    /**
     * With fullRender the task also requests the image buffer and the full texture; otherwise it
     * renders only the preview. beautifierTask stays non-null until this very task gets a result
     * or fails, and applyPattern ignores clicks while it is set.
     */
    private void updatePreview(boolean showProgress, boolean fullRender) {
        // Pending picker colors go to the Stylist; without them the picker is refreshed from the
        // edit state, which must then exist.
        showDefaultProduct(skuUnit);
        if (colorPicker.consumePending()) {
            Stylist.getInstance().setColors(colorPicker.getColors());
        } else {
            applyColorsToPicker(getEditCenter().getEditState());
        }
        try {
            final BeautifierTaskInfo task = fullRender
                    ? BeautifierTaskInfo.builder().resultBuffer(BeautifierTaskInfo.ResultBufferType.ACCESSORY).preview().makeup().build()
                    : BeautifierTaskInfo.builder().preview().makeup().build();
            beautifierTask = task;
            // Commit is off, so the request renders without committing; the request carries a new
            // DataEditCenter built from the current one.
            applyRequest(new Stylist.StylistTask.Builder(new DataEditCenter(getEditCenter()), task)
                    .setCommit(false)
                    .setShowBusy(showProgress)
                    .setBusyText((!isPaletteAtDefault() && isKaiPattern()
                            ? BusyIndicatorDialog.Text.KAI_EYEBROW
                            : BusyIndicatorDialog.Text.PROCESSING).stringResId)
                    .build(), new FutureCallbackAdapter() {
                @Override
                public void onSuccess(Object result) {
                    handleResult((BeautifierTaskInfo) result);
                }

                // applyPending is cleared by any result, even one from an older task;
                // beautifierTask is cleared only when this task is still the current one.
                public void handleResult(BeautifierTaskInfo info) {
                    onTaskApplied(info);
                    applyPending = false;
                    if (isCurrentTask(info)) {
                        beautifierTask = null;
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e("EyebrowsPanel", "applyStyle failure", t);
                    // A failure of an older task leaves a newer in-flight task in place.
                    if (beautifierTask == task) {
                        beautifierTask = null;
                    }
                }

                @Override
                public void onComplete() {
                    // The Stylist is reset once the request ends.
                    resetStylist();
                }
            });
        } catch (Throwable t) {
            // An exception while building the request clears the task so applyPattern is not
            // blocked by a request that never started.
            Log.warn("EyebrowsPanel", "updatePreview", t);
            beautifierTask = null;
        }
    }

    /**
     * True only when the template named a known pattern and the current edit state's pattern
     * resolves to the same constant.
     */
    private boolean isKaiPattern() {
        DataEditCenter.EditState editState = getEditCenter().getEditState();
        if (editState == null) {
            return false;
        }
        KaiPattern pattern = KaiPattern.fromId(getEditCenter().getEditState().getPatternGuid());
        return kaiPattern != KaiPattern.NONE && kaiPattern == pattern;
    }

    /**
     * Chooses one of five anchors by 3D, mode and built-in SKU. Values come from the stored
     * session state on first load, else from defaults; for non-built-in SKUs after the first load,
     * or with a pending reset, skuUnit.getColorIndices adjusts them. The color bar is then set
     * and, for 2D, the shape bar; 3D geometry comes from the state or applyInitialMakeup.
     */
    private void applyDefaultMakeup() {
        DataEditCenter.EditState editState;
        // Only the first load reads the image's stored session state; later calls start from mode
        // defaults.
        if (firstLoad) {
            editState = StatusManager.getInstance().getOrCreateImageState(currentImageId())
                    .getSessionState().getDataEditState().getEditState();
        } else {
            editState = null;
        }
        boolean is3d = ((YMKPrimitiveData.Pattern) skuUnit.getPattern().getData()).getEyebrow3d().isEnabled();
        SkuUnit2.ColorIndices indices;
        if (is3d) {
            indices = new SkuUnit2.ColorIndices.Builder()
                    .setColorValue((int) (editState != null ? editState.getColorIntensity() : YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefault3dIntensity()))
                    .setShapeValue(editState != null ? editState.get3dShape() : YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefault3dShape())
                    .build();
            putModeAnchor(PatternMode.THREE_D, indices.getColorValue(), indices.getShapeValue());
        } else if (isOriginalMode()) {
            if (isBuiltInSku()) {
                indices = new SkuUnit2.ColorIndices.Builder()
                        .setColorValue((int) (editState != null ? editState.getColorIntensity() : ORIGINAL_MODE_FIRST))
                        .setShapeValue(editState != null ? editState.getShape() : ORIGINAL_MODE_SECOND)
                        .build();
                putModeAnchor(PatternMode.PERFECT_USER, indices.getColorValue(), indices.getShapeValue());
            } else {
                indices = new SkuUnit2.ColorIndices.Builder()
                        .setColorValue((int) (editState != null ? editState.getColorIntensity() : ORIGINAL_MODE_FIRST))
                        .setShapeValue(editState != null ? editState.getShape() : ORIGINAL_MODE_SECOND)
                        .build();
                // On first load without a pending reset the stored session values are kept as they
                // are.
                if (!firstLoad || pendingReset) {
                    indices = skuUnit.getColorIndices(indices);
                }
                putModeAnchor(PatternMode.SKU_USER, indices.getColorValue(), indices.getShapeValue());
            }
        } else if (isBuiltInSku()) {
            indices = new SkuUnit2.ColorIndices.Builder()
                    .setColorValue((int) (editState != null ? editState.getColorIntensity() : ART_DESIGN_MODE_FIRST))
                    .setShapeValue(editState != null ? editState.getShape() : ART_DESIGN_MODE_SECOND)
                    .build();
            putModeAnchor(PatternMode.PERFECT_DESIGN, indices.getColorValue(), indices.getShapeValue());
        } else {
            indices = new SkuUnit2.ColorIndices.Builder()
                    .setColorValue((int) (editState != null ? editState.getColorIntensity() : ART_DESIGN_MODE_FIRST))
                    .setShapeValue(editState != null ? editState.getShape() : ART_DESIGN_MODE_SECOND)
                    .build();
            if (!firstLoad || pendingReset) {
                indices = skuUnit.getColorIndices(indices);
            }
            putModeAnchor(PatternMode.SKU_DESIGN, indices.getColorValue(), indices.getShapeValue());
        }
        // Cleared before any asynchronous step so later applyDefaultMakeup calls use defaults.
        firstLoad = false;
        colorSeekBar.setProgress(indices.getColorValue());
        final Completable finetuneCompletable;
        if (!is3d) {
            shapeSeekBar.setProgress(indices.getShapeValue());
            finetuneCompletable = Completable.complete();
        } else if (editState != null) {
            applyEyebrowValues(
                    editState.get3dShape(),
                    editState.getArch(),
                    editState.getThickness(),
                    editState.getHorizontalOffset(),
                    editState.getVerticalOffset(),
                    editState.getArchIndex(),
                    editState.isSymmetric(),
                    editState.isMirrored(),
                    editState.getEyeLeftOffset(),
                    editState.getEyeTopOffset()
            );
            finetuneCompletable = Completable.complete();
        } else {
            finetuneCompletable = applyInitialMakeup(false);
        }
        final SkuUnit2.ColorIndices appliedIndices = indices;
        // Once the geometry has been applied, the chosen pair is recorded again under the current
        // mode's anchor.
        addDisposable(finetuneCompletable.subscribe(() -> applyMakeupValues(appliedIndices), Functions.ERROR_CONSUMER));
    }

    /**
     * Records the indices under whichever anchor matches the current pattern.
     */
    private void applyMakeupValues(SkuUnit2.ColorIndices indices) throws Exception {
        applyShapeValues(
                indices.getColorValue(),
                indices.getShapeValue());
    }

    /**
     * Stores the pair under the anchor for the current pattern: THREE_D for 3D, else PERFECT_* for
     * built-in SKUs or SKU_* otherwise, with USER for original mode and DESIGN for art design.
     * Float inputs are truncated to int.
     */
    private void applyShapeValues(float eyebrowColor, float eyebrowShape) {
        if (((YMKPrimitiveData.Pattern) skuUnit.getPattern().getData()).getEyebrow3d()
                .isEnabled()) {
            putModeAnchor(PatternMode.THREE_D, (int) eyebrowColor, (int) eyebrowShape);
        } else {
            if (isOriginalMode()) {
                putModeAnchor(isBuiltInSku() ? PatternMode.PERFECT_USER : PatternMode.SKU_USER, (int) eyebrowColor, (int) eyebrowShape);
            } else {
                putModeAnchor(isBuiltInSku()
                        ? PatternMode.PERFECT_DESIGN
                        : PatternMode.SKU_DESIGN, (int) eyebrowColor, (int) eyebrowShape);
            }
        }

        List<Integer> intensities = new ArrayList<>();
        intensities.add((int) eyebrowColor);
    }

    /**
     * 3D and built-in anchors are replaced by defaults when dirty; SKU anchors always start from
     * their stored pair (or defaults if null) and pass through skuUnit.getColorIndices. For
     * example 2D original built-in with anchor (70, 30): not dirty sets the bars to 70 and 30,
     * dirty to ORIGINAL_MODE_FIRST and ORIGINAL_MODE_SECOND.
     */
    private Completable resetDefaultValues(boolean dirty) {
        final boolean is3d = ((YMKPrimitiveData.Pattern) skuUnit.getPattern().getData())
                .getEyebrow3d().isEnabled();
        SkuUnit2.ColorIndices indices;

        if (is3d) {

            PatternValues threeDAnchor = getModeAnchor(PatternMode.THREE_D);
            indices = new SkuUnit2.ColorIndices.Builder()
                    .setColorValue(dirty || threeDAnchor == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefault3dIntensity() : threeDAnchor.first)
                    .setShapeValue(dirty || threeDAnchor == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefault3dShape() : threeDAnchor.second)
                    .build();
            putModeAnchor(PatternMode.THREE_D, indices.getColorValue(), indices.getShapeValue());
        } else {
            if (isOriginalMode()) {
                if (isBuiltInSku()) { // Use original mode for these patterns
                    PatternValues builtInAnchor = getModeAnchor(PatternMode.PERFECT_USER);
                    indices = new SkuUnit2.ColorIndices.Builder()
                            .setColorValue(dirty || builtInAnchor == null ? ORIGINAL_MODE_FIRST : builtInAnchor.first)
                            .setShapeValue(dirty || builtInAnchor == null ? ORIGINAL_MODE_SECOND : builtInAnchor.second)
                            .build();
                    putModeAnchor(PatternMode.PERFECT_USER, indices.getColorValue(), indices.getShapeValue());
                } else {
                    PatternValues defaultAnchor = getModeAnchor(PatternMode.SKU_USER);
                    indices = new SkuUnit2.ColorIndices.Builder()
                            .setColorValue(defaultAnchor == null ? ORIGINAL_MODE_FIRST : defaultAnchor.first)
                            .setShapeValue(defaultAnchor == null ? ORIGINAL_MODE_SECOND : defaultAnchor.second)
                            .build();
                    indices = skuUnit.getColorIndices(indices);
                    putModeAnchor(PatternMode.SKU_USER, indices.getColorValue(), indices.getShapeValue());
                }
            } else {
                if (isBuiltInSku()) { // Use art design mode for these patterns
                    PatternValues builtInAnchor = getModeAnchor(PatternMode.PERFECT_DESIGN);
                    indices = new SkuUnit2.ColorIndices.Builder()
                            .setColorValue(dirty || builtInAnchor == null ? ART_DESIGN_MODE_FIRST : builtInAnchor.first)
                            .setShapeValue(dirty || builtInAnchor == null ? ART_DESIGN_MODE_SECOND : builtInAnchor.second)
                            .build();
                    putModeAnchor(PatternMode.PERFECT_DESIGN, indices.getColorValue(), indices.getShapeValue());
                } else {
                    PatternValues defaultAnchor = getModeAnchor(PatternMode.SKU_DESIGN);
                    indices = new SkuUnit2.ColorIndices.Builder()
                            .setColorValue(defaultAnchor == null ? ART_DESIGN_MODE_FIRST : (int) defaultAnchor.first)
                            .setShapeValue(defaultAnchor == null ? ART_DESIGN_MODE_SECOND : (int) defaultAnchor.second)
                            .build();
                    indices = skuUnit.getColorIndices(indices);
                    putModeAnchor(PatternMode.SKU_DESIGN, indices.getColorValue(), indices.getShapeValue());
                }
            }
        }

        // For 2D patterns both bars are set here and nothing further is needed.
        if (!is3d) {
            colorSeekBar.setProgress(indices.getColorValue());
            shapeSeekBar.setProgress(indices.getShapeValue());
            return Completable.complete();
        }


        // For 3D, only a dirty built-in reset sets the color bar here; the geometry comes from
        // applyInitialMakeup.
        if (isBuiltInSku()) {
            if (dirty) {
                colorSeekBar.setProgress(indices.getColorValue());
            }
        }

        return applyInitialMakeup(dirty);
    }

    /**
     * Builds a new palette adapter on every call and registers it with skuPanelHelper; the caller
     * must still attach it to the color grid.
     */
    private void initPaletteAdapter(List<SkuUnit2.PaletteHolder> paletteHolders) {

        paletteAdapter = new EyebrowsPaletteAdapter(getActivity(), paletteHolders);
        skuPanelHelper.attachWidget(paletteAdapter);
        paletteAdapter.setTriggerListener(
                EyebrowsPaletteAdapter.ViewType.NONE.ordinal(),
                this::onPaletteNoneSelected
        );
        paletteAdapter.setTriggerListener(
                EyebrowsPaletteAdapter.ViewType.COLOR.ordinal(),
                this::onPaletteColorSelected
        );
    }

    /**
     * Shares selectNone with the pattern grid's none item.
     */
    private boolean onPaletteNoneSelected(ViewHolderFactories.BaseViewHolder holder) {
        selectNone(holder);
        return true;
    }

    /**
     * Re-clicking the selected color does nothing; a new color shows the color and shape bars and
     * stores the palette through savePaletteState.
     */
    private boolean onPaletteColorSelected(ViewHolderFactories.BaseViewHolder holder) {
        if (paletteAdapter.getSelectedPosition() != holder.getItemPosition()) {
            logSeekBarEvent();
            showSeekBars();
            paletteAdapter.setSelectedPosition(holder.getItemPosition());
            savePaletteState(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku());
        }
        return true;
    }

    /**
     * The clicked position from either grid is compared with, and used as, the palette index; for
     * example the none item at position 0 selects palette 0 with a render unless palette 0 is
     * already selected.
     */
    private void selectNone(ViewHolderFactories.BaseViewHolder holder) {
        if (paletteAdapter.getSelectedPosition() != holder.getItemPosition()) {
            logSeekBarEvent();
            selectPalette(holder.getItemPosition(), true);
            updateToolVisibility();
        }
    }

    /**
     * Sets both bars to the mode defaults, rebuilds the palette adapter only when dirty, then
     * selects palette 0 without a render.
     */
    private void resetToDefault(boolean is3d, boolean dirty) {
        SkuUnit2.ColorIndices indices = new SkuUnit2.ColorIndices.Builder()
                .setColorValue(getModeValue(is3d, isOriginalMode()))
                .setShapeValue(getModeSecondValue(is3d, isOriginalMode()))
                .build();
        colorSeekBar.setProgress(indices.getColorValue());
        shapeSeekBar.setProgress(indices.getShapeValue());

        if (dirty) {
            initPaletteAdapter(skuUnit.getPalettes());
            colorGridView.setAdapter(paletteAdapter);
        }

        selectPalette(0, false);
    }

    /**
     * loadPatternAt reloads the pattern grid asynchronously, while restoreFromSku runs at once
     * without waiting for it.
     */
    private void selectPalette(int paletteIndex, boolean dirty) {
        loadPatternAt(paletteIndex);
        restoreFromSku(dirty);
    }

    /**
     * Replaces the pattern grid and fills it with the palette adapter's textures on the worker
     * scheduler; when loaded, selects pattern 0 and scrolls both grids. The subscription is not
     * tracked.
     */
    private void loadPatternAt(int paletteIndex) {
        paletteAdapter.setSelectedPosition(paletteIndex);
        initPatternGrid();
        Single.fromCallable((Callable<List>) this::getPaletteList)
                .subscribeOn(AppSchedulers.WORKER)
                .flatMap((Function) (Function<List, SingleSource>) list -> setPaletteListWith(list))
                .ignoreElement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxActions.whenComplete(() -> scrollToPattern(paletteIndex)));
    }

    private List getPaletteList() throws Exception {
        return paletteAdapter.queryTextures(skuUnit);
    }

    private SingleSource setPaletteListWith(List items) throws Exception {
        return patternAdapter.loadItems(items);
    }

    /**
     * Pattern 0 is selected and pendingReset cleared; the palette grid scrolls to the chosen
     * palette and the pattern grid to its top.
     */
    private void scrollToPattern(int paletteIndex) throws Exception {
        patternAdapter.setSelectedPosition(0);
        pendingReset = false;

        RecyclerViewUtils.scrollToPosition(colorGridView, paletteIndex);
        RecyclerViewUtils.scrollToPosition(patternGridView,
                0);
    }

    /**
     * Applies the SKU unit's selection, pushes palette and pattern to the Stylist and saves state;
     * with dirty it also resets the Stylist and renders. The product row and color and shape bars
     * are hidden at the end either way.
     */
    private void restoreFromSku(boolean dirty) {
        skuUnit.applySelection();
        Stylist.getInstance().setPalette(skuUnit.getPalette());
        Stylist.getInstance().setPattern(skuUnit.getPattern());
        saveMakeupState(skuUnit.getPattern().getId(),
                skuUnit.getPalette().getId());
        if (dirty) {
            Stylist.getInstance().resetState();
            updatePreview(true, true);
        }
        resetUiState();
    }

    /**
     * Hides the product row together with the color and shape bars, the state used when palette
     * position 0 is selected.
     */
    private void resetUiState() {
        hideProduct();
        hideSeekBarsOnly();
    }

    /**
     * INVISIBLE rather than GONE, so the bars keep their space and the layout does not shift.
     */
    private void hideSeekBarsOnly() {
        colorSeekBar.setVisibility(View.INVISIBLE);
        shapeSeekBar.setVisibility(View.INVISIBLE);
    }

    private void showSeekBars() {
        colorSeekBar.setVisibility(View.VISIBLE);
        shapeSeekBar.setVisibility(View.VISIBLE);
    }

    /**
     * An EMPTY pattern hides the bars; otherwise the SKU unit refreshes them.
     */
    private void updateSkuUi() {
        if (skuUnit.getPattern() == SkuUnit2.PatternHolder.EMPTY) {
            hideSeekBarsOnly();
        } else {
            skuUnit.refreshSeekBars();
        }
    }

    /**
     * Runs on the IO scheduler inside loadPalettes.
     */
    private List getPalettesFromSku() throws Exception {
        return skuUnit.getPalettes();
    }

    /**
     * The busy session opens before loading and closes in doFinally, whether loading succeeds or
     * fails.
     */
    private Completable loadPalettes(final boolean dirty, final boolean fromPatternEditState) {
        final BusySession busySession = getBusySession();
        return Single.fromCallable((Callable<List>) this::getPalettesFromSku)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(holders -> initPaletteAdapterAsync(dirty, fromPatternEditState, holders))
                .doFinally(busySession::close);
    }

    /**
     * Selects the SKU unit's palette, or position 0 when the adapter doesn't list it, then loads
     * that palette's colors; an empty adapter completes without loading patterns.
     */
    private CompletableSource initPaletteAdapterAsync(boolean dirty,
                                                      boolean fromPanelState,
                                                      List palettes)
            throws Exception {
        initPaletteAdapter(palettes);
        colorGridView.setAdapter(paletteAdapter);
        selectPalette(skuUnit.getPalette());
        if (paletteAdapter.getItemCount() > 0) {
            return loadPalette(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem())
                    .getSku(), dirty,
                    fromPanelState
            );
        }
        return Completable.complete();
    }

    /**
     * Reloads the SKU's patterns into the current pattern adapter, then selects and applies the
     * SKU's pattern; the subscription is not tracked.
     */
    private void saveMakeupStateFromSku() {
        patternAdapter.loadItems(skuUnit.getPatterns()).ignoreElement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxActions.whenComplete(this::onPatternRestored));
    }

    /**
     * Applying with dirty false keeps the stored anchors for built-in and 3D patterns.
     */
    private void onPatternRestored() throws Exception {
        selectPattern((YMKPrimitiveData.Pattern) skuUnit.getPattern().getData());
        applyPattern(skuUnit.getPattern(), false);
    }

    /**
     * Identity comparison, so a result from an earlier request never matches the current one.
     */
    protected boolean isCurrentTask(BeautifierTaskInfo taskInfo) {
        return beautifierTask != null && beautifierTask == taskInfo;
    }

    /**
     * Palette position 0 forces pattern 0. Otherwise the pattern is found by GUID; if absent,
     * position 1 is used when the grid has more than one item and the selection stays unchanged
     * when it has one or none. For example 5 items with no match selects 1.
     */
    private void selectPattern(YMKPrimitiveData.Pattern patternData) {
        if (isPaletteAtDefault()) {
            patternAdapter.setSelectedPosition(0);
        } else {
            String patternGuid = patternData.getGuid();
            int patternIndex = patternAdapter.indexOf(patternGuid);
            if (patternIndex == -1) {
                if (patternAdapter.getItemCount() <= 1) {
                    return;
                }
                patternIndex = 1; // get first pattern
            }
            patternAdapter.setSelectedPosition(patternIndex);
            scrollPatternIntoView(patternIndex);
        }
    }

    /**
     * Scrolls only when the index is outside the visible range; posting waits until the pending
     * layout has run.
     */
    private void scrollPatternIntoView(int patternIndex) {
        final LinearLayoutManager layoutManager = (LinearLayoutManager) patternGridView.getLayoutManager();
        final int first = layoutManager.findFirstVisibleItemPosition();
        final int last = layoutManager.findLastVisibleItemPosition();
        if (patternIndex < first || patternIndex > last) {
            patternGridView.post(() -> scrollPatternAt(patternIndex));
        }
    }

    private void scrollPatternAt(int patternIndex) {
        patternGridView.scrollToPosition(patternIndex);
    }

    /**
     * A palette not listed in the adapter falls back to position 0.
     */
    private void selectPalette(SkuUnit2.PaletteHolder paletteHolder) {
        int paletteIndex = paletteAdapter.indexOfSku(paletteHolder);
        if (paletteIndex == -1) { // app defined
            paletteIndex = 0;
        }
        paletteAdapter.setSelectedPosition(paletteIndex);
        scrollPaletteIntoView(paletteIndex);
    }

    /**
     * Same visible-range check as scrollPatternIntoView, applied to the color grid.
     */
    private void scrollPaletteIntoView(int paletteIndex) {
        final LinearLayoutManager layoutManager = (LinearLayoutManager) colorGridView.getLayoutManager();
        final int first = layoutManager.findFirstVisibleItemPosition();
        final int last = layoutManager.findLastVisibleItemPosition();
        if (paletteIndex < first || paletteIndex > last) {
            colorGridView.post(() -> scrollPaletteAt(paletteIndex));
        }
    }

    private void scrollPaletteAt(int paletteIndex) {
        colorGridView.scrollToPosition(paletteIndex);
    }

    /**
     * Reads the global data editor's edit state; returns an empty string when it has none.
     */
    private static String getCurrentPaletteGuid() {
        final DataEditCenter.EditState editState = StatusManager.getInstance()
                .getDataEditor().getEditState();
        return editState != null ? editState.getPaletteGuid() : "";
    }

    /**
     * Each guard logs and returns, so a seek bar moved before the SKU unit or its holders exist
     * saves nothing.
     */
    private void saveStateOnSeekBarChange() {
        if (skuUnit == null) {
            Log.debug("EyebrowsPanel", "[saveMakeupStateOnSeekBarChanged] SkuUnit is null!");
            return;
        }
        SkuUnit2.PatternHolder patternHolder = skuUnit.getPattern();
        SkuUnit2.PaletteHolder paletteHolder = skuUnit.getPalette();

        if (patternHolder == null || paletteHolder == null) {
            Log.debug("EyebrowsPanel", "[saveMakeupStateOnSeekBarChanged] patternHolder: " + patternHolder);
            Log.debug("EyebrowsPanel", "[saveMakeupStateOnSeekBarChanged] paletteHolder: " + paletteHolder);
            return;
        }

        saveMakeupState(patternHolder.getId(),
                paletteHolder.getId());
    }

    /**
     * Missing GUIDs abort with false unless the palette is at position 0, in which case saving
     * goes ahead. The pattern GUID is stored as the single path and the palette GUID as the
     * session id before the state is saved.
     */
    private boolean saveMakeupState(String patternGuid, String paletteGuid) {
        if (patternGuid == null || paletteGuid == null || patternGuid.isEmpty() || paletteGuid.isEmpty()) {
            // When the palette is reset, the pattern and palette GUIDs may be empty
            if (isPaletteAtDefault()) {
                // Do nothing.
            } else {
                Log.debug("EyebrowsPanel", "[saveMakeupState]",
                        new Throwable("patternGUID or paletteGUID is null. " + "patternGUID: " + patternGuid + ","
                                + "paletteGUID: " + paletteGuid)
                );
                return false;
            }
        }

        StatusManager.getInstance().setSinglePath(patternGuid);
        StatusManager.getInstance().setSessionId(paletteGuid);
        saveCurrentState();
        return true;
    }

    /**
     * Builds the edit state from the seek bars and the SKU unit; 3D patterns add geometry in value
     * units plus arch index, eye offsets, symmetry and mirror. Palette position 0 replaces it with
     * an empty state with no SKU metadata, EMPTY pattern and palette ids, no colors, intensity -1
     * and shape -1.
     */
    private void saveCurrentState() {
        int intensity = colorSeekBar.getProgress();
        int shape = shapeSeekBar.getProgress();
        final List<YMKPrimitiveData.ColorValue> colors =
                PanelDataCenter.getColors((YMKPrimitiveData.ProductDataItem) skuUnit.getPalette().getData());
        // Only the first color takes the color bar's intensity, on the list returned by getColors.
        if (!CollectionUtils.isEmpty(colors)) {
            colors.get(0).setIntensity(intensity);
        }
        DataEditCenter dataEditCenter = getEditCenter();

        DataEditCenter.EditState editState;
        if (((YMKPrimitiveData.Pattern) skuUnit.getPattern().getData())
                .getEyebrow3d().isEnabled()) {
            editState = new DataEditCenter.EditState(
                    skuUnit.getPalette().getMetadata(),
                    skuUnit.getPattern().getId(),
                    skuUnit.getPalette().getId(),
                    colors,
                    intensity,
                    ProgressConverter.toValue(archSeekBar.getProgress()),
                    ProgressConverter.toValue(thicknessSeekBar.getProgress()),
                    ProgressConverter.toValue(leftRightSeekBar.getProgress()),
                    ProgressConverter.toValue(topBottomSeekBar.getProgress()),
                    shape,
                    archIndex,
                    lastArchOffset,
                    lastShapeOffset,
                    symmetryEnabled,
                    mirrorEnabled
            );
        } else {
            editState = new DataEditCenter.EditState(
                    skuUnit.getPalette().getMetadata(),
                    skuUnit.getPattern().getId(),
                    skuUnit.getPalette().getId(),
                    colors,
                    intensity,
                    shape
            );
        }
        dataEditCenter.setEditState(isPaletteAtDefault() ? new DataEditCenter.EditState(
                SkuManager2.NO_SKU_METADATA,
                SkuUnit2.PatternHolder.EMPTY.getId(),
                SkuUnit2.PaletteHolder.EMPTY.getId(),
                Collections.emptyList(),
                -1.0F,
                -1
        ) : editState);
    }

    /**
     * The palette GUID is stored in StatusManager as the session id.
     */
    private static void savePaletteGuid(String paletteGuid) {
        StatusManager.getInstance().setSessionId(paletteGuid);
    }

    /**
     * The pattern GUID is stored in StatusManager as the single path.
     */
    private static void savePatternGuid(String patternGuid) {
        StatusManager.getInstance().setSinglePath(patternGuid);
    }

    private boolean isBuiltInSku() {
        return skuUnit.isBuiltin();
    }

    /**
     * Compares the pattern's eyebrow mode value with ORIGINAL; any other mode counts as art
     * design.
     */
    private boolean isOriginalMode() {
        return ((YMKPrimitiveData.Pattern) skuUnit.getPattern().getData())
                .getEyebrowMode().getValue() == YMKPrimitiveData.EyebrowMode.ORIGINAL.getValue();
    }

    /**
     * Sends the Eyebrows feature event and exposes skuUnit to the SKU panel.
     */
    private final SkuPanel.FeatureRoomListener skuPanelCallback = new BasePanelListener() {
        @Override
        public void sendFeatureEvent() {
            new FeatureEventLogger(YMKFeatures.EventFeature.Eyebrows).send();
        }

        @Override
        public SkuUnit2 getSkuUnit() {
            return skuUnit;
        }
    };

    @Override
    public SkuPanel.FeatureRoomListener getFeatureRoomListener() {
        return skuPanelCallback;
    }

    /**
     * first holds the color intensity and second the shape value of one anchor.
     */
    public static class PatternValues extends Pair<Integer, Integer> {

        public PatternValues(Integer first, Integer second) {
            super(first, second);
        }
    }

    /**
     * PERFECT_* anchors apply to built-in SKUs and SKU_* to other SKUs; USER pairs with ORIGINAL
     * mode and DESIGN with art design; THREE_D covers every 3D pattern.
     */
    public enum PatternMode {
        PERFECT_USER,
        PERFECT_DESIGN,
        SKU_USER,
        SKU_DESIGN,
        THREE_D
    }

    /**
     * Filled for all five modes by initModeAnchors; putModeAnchor updates only keys already
     * present.
     */
    private final Map<PatternMode, PatternValues> modeAnchors =
            new EnumMap<>(PatternMode.class);

    /**
     * With an edit state, a stored "Eyebrow_general" pattern gives the user anchors the stored
     * values and the design anchors defaults, and any other pattern the reverse. The 3D anchor
     * takes stored values only when the stored pattern is 3D. Example: "Eyebrow_general", 2D,
     * intensity 50, shape 20 gives user (50, 20), design defaults, 3D defaults.
     */
    private void initModeAnchors() {
        boolean selectedCache = getEditCenter().getEditState() != null;
        if (selectedCache) {
            boolean sameFeature = "Eyebrow_general".equals(getEditCenter().getEditState().getPatternGuid());
            boolean mirror = PanelDataCenter.getPatternData(getEditCenter().getEditState().getPatternGuid()).getEyebrow3d().isEnabled();
            int colorOffset = (int) getEditCenter().getEditState().getColorIntensity();
            // mirror holds the stored pattern's 3D flag here; it selects the 3D shape over the 2D
            // shape.
            int shapeOffset = mirror ? getEditCenter().getEditState().get3dShape() : getEditCenter().getEditState().getShape();

            PatternValues userPattern = new PatternValues(
                    sameFeature ? colorOffset : ORIGINAL_MODE_FIRST,
                    sameFeature ? shapeOffset : ORIGINAL_MODE_SECOND
            );
            PatternValues designPattern = new PatternValues(
                    sameFeature ? ART_DESIGN_MODE_FIRST : colorOffset,
                    sameFeature ? ART_DESIGN_MODE_SECOND : shapeOffset
            );

            modeAnchors.put(PatternMode.PERFECT_USER, userPattern);
            modeAnchors.put(PatternMode.PERFECT_DESIGN, designPattern);
            modeAnchors.put(PatternMode.SKU_USER, userPattern);
            modeAnchors.put(PatternMode.SKU_DESIGN, designPattern);

            PatternValues threeDPattern = new PatternValues(
                    mirror ? colorOffset : YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefault3dIntensity(),
                    mirror ? shapeOffset : YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefault3dShape());
            modeAnchors.put(PatternMode.THREE_D, threeDPattern);
        } else {
            PatternValues userPattern = new PatternValues(ORIGINAL_MODE_FIRST, ORIGINAL_MODE_SECOND);
            PatternValues designPattern = new PatternValues(ART_DESIGN_MODE_FIRST, ART_DESIGN_MODE_SECOND);

            modeAnchors.put(PatternMode.PERFECT_USER, userPattern);
            modeAnchors.put(PatternMode.PERFECT_DESIGN, designPattern);
            modeAnchors.put(PatternMode.SKU_USER, userPattern);
            modeAnchors.put(PatternMode.SKU_DESIGN, designPattern);

            PatternValues threeDPattern = new PatternValues(
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefault3dIntensity(),
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefault3dShape());
            modeAnchors.put(PatternMode.THREE_D, threeDPattern);
        }

    }

    /**
     * Updates only keys already in the map, so calls made before initModeAnchors are ignored.
     */
    private void putModeAnchor(PatternMode type, int value1, int value2) {
        if (modeAnchors.containsKey(type)) {
            modeAnchors.put(type, new PatternValues(value1, value2));
        }
    }

    /**
     * Missing keys fall back to PERFECT_DESIGN, which may itself be null before initModeAnchors;
     * resetDefaultValues treats null as "use defaults".
     */
    private PatternValues getModeAnchor(PatternMode type) {
        if (modeAnchors.containsKey(type)) {
            return modeAnchors.get(type);
        }
        return modeAnchors.get(PatternMode.PERFECT_DESIGN);
    }

    /**
     * Marks an apply through YMKApplyBaseEvent; called on every slider move and grid choice.
     */
    private static void logSeekBarEvent() {
        YMKApplyBaseEvent.markApplied();
    }

    /**
     * When the fine-tune page closes, unlocked patterns return to the color tab before tool
     * visibility is recomputed.
     */
    @Override
    protected void onFineTuneClosed() {
        super.onFineTuneClosed();
        Log.debug("EyebrowsPanel", "onFineTunePageClosed");

        if (!isPatternLocked()) {
            showTab(TabCategory.COLOR);
        }
        updateToolVisibility();
    }

    /**
     * Ordinals are used as category strip positions and flipper child indices, and COLOR and
     * PATTERN (0 and 1) also as tabItems indices.
     */
    enum TabCategory {
        COLOR(R.string.general_category_color),
        PATTERN(R.string.general_category_style),
        ARCH(R.string.eyebrow_category_arch),
        THICKNESS(R.string.eyebrow_category_thickness),
        PLACEMENT(R.string.eyebrow_category_placement);

        public final int textRes;

        TabCategory(int textRes) {
            this.textRes = textRes;
        }
    }

    /**
     * COLOR and PATTERN go through tabUnit, whose tab callbacks then call selectTab; ARCH,
     * THICKNESS and PLACEMENT call selectTab directly.
     */
    private void showTab(TabCategory tabCategory) {
        switch (tabCategory) {
            case COLOR:
            case PATTERN:
                tabUnit.selectTab(tabItems.get(tabCategory.ordinal()));
                break;
            case ARCH:
            case PLACEMENT:
            case THICKNESS:
                selectTab(tabCategory);
            default:
                break;
        }
    }

}
