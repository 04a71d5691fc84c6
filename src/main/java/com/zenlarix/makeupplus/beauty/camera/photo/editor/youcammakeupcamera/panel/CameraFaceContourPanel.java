/*
 * Runs the live-camera face contour panel. The user picks a palette, and the hidden pattern list
 * follows that choice. The panel then builds a MakeupState with a highlight layer, a contour layer
 * or both, saves it through PanelDataCenter and applies it to the camera. The current state is
 * shared through BeautyEffectRegistry under FACE_CONTOUR, and the two seek bars, the color picker
 * and the index lookups all read from or write into it. createApplyTask builds the state with
 * buildContourMakeup and then posts a slider and palette-index refresh. Slider moves go through
 * applySliderColors, and the color picker config previews, edits, resets and persists custom
 * colors through ColorPickerBuilder and ColorPickerRepository. onActivityCreated must create the
 * seek bars before the color picker, because the picker is handed both sliders.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.EventHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMK1To1TryoutEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKTryoutEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCameraView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facecontour.FaceContourPanel;
import com.pf.common.AppContext;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.MakeupState;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CameraFaceContourPanel extends CameraPatternPalettePanel {

    /**
     * Slider for the highlight layer intensity. It is created in initSeekBars and handed to the
     * SKU unit, the color picker and syncSeekBars.
     */
    private SeekBarUnit highlightSeekBar;
    /**
     * Slider for the contour layer intensity. It is paired with the highlight slider in every
     * place that slider is used.
     */
    private SeekBarUnit contourSeekBar;
    /**
     * Color picker built in initColorPicker. applyColorList fills it and enables or disables its
     * buttons depending on whether colors exist.
     */
    private ColorPickerUnit colorPicker;
    /**
     * Listener returned by getSkuListener. It sends the face contour feature event.
     */
    SkuPanel.FeatureRoomListener panelListener = new FaceContourPatternListener(this);
    /**
     * Set when a series change asks for a refresh. While set, indexOfPaletteItem and
     * indexOfPatternItem return default positions instead of matching the stored state.
     * initUiAfterSkuReady clears it.
     */
    private boolean seriesChanged;
    /**
     * Set by indexOfPaletteItem when the stored state cannot be matched to the current palette.
     * While set, both index lookups return -1 and the series listener shows no default selection.
     * initUiAfterSkuReady clears it.
     */
    private boolean tryoutSkipped;

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectConfig> createApplyTask() {
        // With neither a pattern nor a palette selected there is nothing to build, so a cancelled
        // future is returned and no effect is applied.
        if (patternAdapter.getSelectedPosition() == -1 && paletteAdapter.getSelectedPosition() == -1) {
            return Futures.immediateCancelledFuture();
        }
        // Empty ids and an empty color list stand for "no palette". With them, buildContourMakeup
        // sets the layers of the resolved subtype to null, which removes those layers from the
        // state.
        String paletteId = "";
        String patternId = "";
        List<YMKPrimitiveData.ColorValue> selectedColors = Collections.emptyList();
        List<List<YMKPrimitiveData.ColorValue>> makeupColor = new ArrayList<>();
        List<Integer> colorIndexes = Collections.emptyList();

        // Ids and colors are only filled when both a palette and a pattern are selected. If only
        // one is selected, the empty defaults above remove the subtype's layers.
        if (paletteAdapter.getSelectedPosition() != -1 && patternAdapter.getSelectedPosition() != -1) {
            paletteId = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getGuid();
            patternId = ((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getGuid();
            selectedColors = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getItems();
            colorIndexes = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku().getSubColorIndexes();
            // A palette without sub-color indexes maps its colors to rows using the pattern's
            // stored intensities. A palette with indexes uses the sub-palette's intensities, and
            // the indexes pick which colors form each row of the matrix.
            if (CollectionUtils.isEmpty(colorIndexes)) {
                makeupColor = FaceContourPanel.buildColorRows(selectedColors, PanelDataCenter.getIntensities(patternId, paletteId));
            } else {
                makeupColor = FaceContourPanel.buildColorMatrix(selectedColors,
                        PanelDataCenter.getSubPaletteIntensities(patternId, paletteId, ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku().getSubPaletteKey()).getValue(),
                        colorIndexes);
            }
        }

        // The subtype used here comes from the SKU unit, not from getItemSubType, so a
        // HIGHLIGHT_CONTOUR sku fills both layers.
        final MakeupState state = buildContourMakeup(skuUnit, paletteId, patternId, makeupColor, colorIndexes);
        // Slider and palette-index refresh is posted to run later on the app context, using the
        // state built here rather than the registry's.
        AppContext.post(() -> refreshFaceContour(state));

        // A state with no layers is not applied. createEffectFuture is returned instead.
        if (state.getHighlightLayer() == null && state.getContourLayer() == null) {
            return createEffectFuture();
        }

        final ApplyEffectCtrl.EffectBuilder effectBuilder =
                cameraView.getCamera()
                        .getApplyEffectCtrl().createBuilder()
                        .withMode(getBeautyMode())
                        .withState(state);

        // The state is saved as panel data before the effect is applied, so the saved data and the
        // camera effect come from the same state.
        PanelDataCenter.savePanelData(getBeautyMode(), state);

        ListenableFuture<ApplyEffectCtrl.EffectConfig> applyFuture = cameraView.getCamera().applyEffect(effectBuilder.build());
        // After a successful apply the picker shows the colors of the now-current registry state.
        // The callback runs on the main thread because it touches the picker's views.
        FutureHelper.addCallback(applyFuture, new FutureCallbackAdapter<ApplyEffectCtrl.EffectConfig>() {

            @Override
            public void onSuccess() {
                applyColorList(currentColors());
            }
        }, CallingThread.MAIN);

        return applyFuture;
    }

    /**
     * Moves both sliders to the intensities in the given state and re-marks the palette positions.
     */
    private void refreshFaceContour(MakeupState state) {
        syncSeekBars(paletteAdapter, highlightSeekBar, contourSeekBar, FaceContourPanel.resolveItemSubType(skuUnit),
                state.getHighlightLayer(), state.getContourLayer());
        syncPaletteIndexes();
    }

    /**
     * Changes the intensity of one color in each registry layer and reapplies the whole state. A
     * negative value leaves that layer alone, which is how each slider changes only its own layer.
     * For example, moving the highlight slider to 70 calls this with (70, -1), so only the
     * highlight color's intensity becomes 70.
     */
    public static void applySliderColors(int highlightValue, int contourValue, LiveCameraView liveCameraView) {
        final MakeupState state = (MakeupState) BeautyEffectRegistry.getInstance().getConfig(BeautyMode.FACE_CONTOUR);
        MakeupState.LayerConfig highlightLayer = state == null ? null : state.getHighlightLayer();
        MakeupState.LayerConfig contourLayer = state == null ? null : state.getContourLayer();

        if (highlightLayer != null && highlightValue >= 0) {
            List<YMKPrimitiveData.ColorValue> colors = highlightLayer.getColors();
            // A layer's value is the index of the color it uses. A negative value falls back to
            // color 0.
            colors.get(highlightLayer.getValue() >= 0 ? highlightLayer.getValue() : 0).setIntensity(highlightValue);

            highlightLayer.setColors(colors);
        }

        if (contourLayer != null && contourValue >= 0) {
            final List<YMKPrimitiveData.ColorValue> colors = contourLayer.getColors();
            int index;
            // A contour layer without its own index uses color 1 when it has two colors (highlight
            // at 0, contour at 1), and color 0 when it has only one.
            if (contourLayer.getValue() >= 0) {
                index = contourLayer.getValue();
            } else {
                index = colors.size() == 1 ? 0 : 1;
            }
            colors.get(index).setIntensity(contourValue);

            contourLayer.setColors(colors);
        }

        // A new state is built from the edited layers. With no stored state both layers are null
        // and the strength defaults to 50.
        final MakeupState makeupState = new MakeupState.Builder()
                .setHighlight(highlightLayer)
                .setContour(contourLayer)
                .setStrength(state != null ? state.getStrength() : 50)
                .build();
        final ApplyEffectCtrl.EffectBuilder effectBuilder = liveCameraView.getCamera()
                .getApplyEffectCtrl().createBuilder()
                .withMode(BeautyMode.FACE_CONTOUR)
                .withState(makeupState);

        // The state is saved as panel data before it is applied, so the saved data matches what
        // the camera shows.
        PanelDataCenter.savePanelData(BeautyMode.FACE_CONTOUR, makeupState);

        liveCameraView.getCamera().applyEffect(effectBuilder.build());
    }

    public static MakeupState buildContourMakeup(SkuUnit2 skuUnit, String paletteId, String patternId, List<List<YMKPrimitiveData.ColorValue>> colors, List<Integer> indexes) {
        // Building starts from the registry's layers, so a layer the subtype does not cover is
        // kept. For CONTOUR only the contour layer is replaced and any existing highlight layer
        // stays.
        final MakeupState state = (MakeupState) BeautyEffectRegistry.getInstance().getConfig(BeautyMode.FACE_CONTOUR);
        MakeupState.LayerConfig highlightLayer = state == null ? null : state.getHighlightLayer();
        MakeupState.LayerConfig contourLayer = state == null ? null : state.getContourLayer();
        final ItemSubType subType = FaceContourPanel.resolveItemSubType(skuUnit);
        // The pattern's shape-info enabled flag is stored on every layer built below.
        final boolean isHeavy = ((YMKPrimitiveData.Pattern) skuUnit.getPattern().getData()).getShapeInfo().isEnabled();
        switch (subType) {
            case HIGHLIGHT:
                // An empty palette id removes the layer. Otherwise the layer takes color row 0 at
                // index 0, with its value set to the first sub-color index, or 0 when there are
                // none.
                highlightLayer = TextUtils.isEmpty(paletteId) ? null :
                        new MakeupState.LayerConfig(patternId, paletteId, colors.get(0), subType, 0,
                                CollectionUtils.isEmpty(indexes) ? 0 : indexes.get(0), isHeavy);
                break;
            case CONTOUR:
                contourLayer = TextUtils.isEmpty(paletteId) ? null :
                        new MakeupState.LayerConfig(patternId, paletteId, colors.get(0), subType, 0,
                                CollectionUtils.isEmpty(indexes) ? 0 : indexes.get(0), isHeavy);
                break;
            // HIGHLIGHT_CONTOUR needs two color rows and, when indexes are given, at least two
            // indexes. Row 0 and index 0 go to the highlight layer, and row 1 and index 1 go to
            // the contour layer. Without indexes the values default to 0 and 1.
            case HIGHLIGHT_CONTOUR:
                highlightLayer = TextUtils.isEmpty(paletteId) ? null :
                        new MakeupState.LayerConfig(patternId, paletteId, colors.get(0), subType, 0,
                                CollectionUtils.isEmpty(indexes) ? 0 : indexes.get(0), isHeavy);
                contourLayer = TextUtils.isEmpty(paletteId) ? null :
                        new MakeupState.LayerConfig(patternId, paletteId, colors.get(1), subType, 1,
                                CollectionUtils.isEmpty(indexes) ? 1 : indexes.get(1), isHeavy);
                break;
            // Any other subtype keeps both registry layers unchanged.
            default:
                break;
        }

        // The stored strength is carried over, or 50 when there is no stored state.
        return new MakeupState.Builder()
                .setHighlight(highlightLayer)
                .setContour(contourLayer)
                .setStrength(state != null ? state.getStrength() : 50)
                .build();
    }

    private void initSeekBars() {
        // Each slider applies only the changes flagged as coming from the user. A change that is
        // not from the user is logged and then ignored, so the effect is not reapplied.
        highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {

            @Override
            protected void onProgressApplied(int progress, boolean fromUser, boolean fromTouch) {
                Log.d("CameraFaceContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + fromTouch);
                if (!fromUser) {
                    return;
                }
                // -1 for the contour value leaves the contour layer untouched.
                applySliderColors(progress, -1, cameraView);
            }
        };
        highlightSeekBar.setTitle(R.string.beautifier_face_highlight);

        contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {

            @Override
            protected void onProgressApplied(int progress, boolean fromUser, boolean fromTouch) {
                Log.d("CameraFaceContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + fromTouch);
                if (!fromUser) {
                    return;
                }
                // -1 for the highlight value leaves the highlight layer untouched.
                applySliderColors(-1, progress, cameraView);
            }
        };
        contourSeekBar.setTitle(R.string.beautifier_contour_face);
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(final boolean withNone) {
        // The perfect-metadata sku gets its own palette adapter. Every other sku uses the sku
        // palette adapter, which syncPaletteIndexes and the color picker's setColorList handle
        // specially.
        if (skuUnit.getSku() == SkuManager2.PERFECT_METADATA) {
            return new CameraPaletteAdapter.FaceContourPerfectPaletteAdapter(getActivity(), withNone);
        }
        return new CameraPaletteAdapter.FaceContourSkuPaletteAdapter(getActivity(), withNone);
    }

    @Override
    DataEditCenter.EditCenterListener getSelectedLook() {
        // Current face contour look data for the CONTOUR subtype. openEditActivity reads its sku
        // and ids.
        return LiveMakeupDataFactory.getFaceContourData(getItemSubType());
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    @Override
    public ItemSubType getItemSubType() {
        // Always CONTOUR. The subtype used to build layers comes from
        // FaceContourPanel.resolveItemSubType(skuUnit), not from here.
        return ItemSubType.CONTOUR;
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean withNone) {
        return new CameraPatternAdapter.LiveContourPatternAdapter(this, recyclerView, withNone);
    }

    @Override
    protected int getLayoutId() {
        // The layout depends on whether the camera view is recording when the panel asks for it.
        return cameraView.isRecording() ? R.layout.panel_unit_live_2gridview_video_contour : R.layout.panel_unit_live_2gridview_camera_contour;
    }

    @Override
    protected float getPanelHeight() {
        // The panel height is the largest of the three dimensions plus one.
        return DimensionUtils.getMaxDimension(new int[]{R.dimen.t32dp, R.dimen.t77dp, R.dimen.t70dp}) + 1.0f;
    }

    @Override
    SkuUnit2.Builder createSkuUnitBuilder(TemplateData templateData) {
        // On a series change, a refresh request sets seriesChanged so the index lookups choose
        // defaults. The picker is keyed to the new series, and a default selection is shown only
        // when consultation has no control and tryout was not skipped. initUiAfterSkuReady then
        // clears both flags. The unit is limited to camera mode and the CONTOUR and
        // HIGHLIGHT_CONTOUR subtypes.
        return super.createSkuUnitBuilder(templateData)
                .setSeriesListener(new SkuUnit2.SeriesListener() {

                    @Override
                    public void onSeriesChange(SkuUnit2 skuUnit2, SkuMetadata metadata, boolean refresh) {
                        if (refresh) {
                            seriesChanged = true;
                        }
                        onSeriesSelected(metadata);
                        updateSeriesState(skuUnit2);
                        updateSelection(!(consultationState.hasControl() || tryoutSkipped));
                        initUiAfterSkuReady();
                    }
                }).setSupportedMode(SupportedMode.CAMERA).setSubTypes(ItemSubType.CONTOUR, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The parent is set up first, then the seek bars are created before the color picker,
        // because initColorPicker passes both sliders to the picker.
        super.onActivityCreated(savedInstanceState);
        initSeekBars();
        initColorPicker();
    }

    private void initColorPicker() {
        colorPicker = ColorPickerUnit.create(this, new ColorPickerConfig() {
            // Registry state taken in pressDown so that pressUp can apply it again after the
            // preview.
            private MakeupState savedState;

            @Override
            public void setColorList(List<YMKPrimitiveData.ColorValue> colors) {
                // Reapplies the effect. For the sku palette adapter, it also redraws the sub-color
                // swatches from the selected palette's product data.
                applyEffectAsync();

                if (paletteAdapter.hasSelection() && paletteAdapter instanceof CameraPaletteAdapter.FaceContourSkuPaletteAdapter) {
                    final YMKPrimitiveData.Palette paletteData = (YMKPrimitiveData.Palette) ((ColorListAdapter.ColorItem) getPaletteAdapter().getSelectedItem()).getSku().getProductData();
                    ((CameraPaletteAdapter.FaceContourSkuPaletteAdapter) paletteAdapter).updateSubColors(paletteData.getColorValues(), paletteData.getGuid());
                }
            }

            @Override
            public Completable loadColors() {
                // Stores the picker's selected color under the sku, the palette and the sub-color
                // index mapped from the picker position, then applies it. For example, picker
                // index 1 with sub-color indexes [3, 5] stores the color at index 5.
                final SkuUnit2.PaletteHolder paletteHolder = ((ColorListAdapter.ColorItem) getPaletteAdapter().getSelectedItem()).getSku();
                final int colorIndex = paletteHolder.getSubColorIndexes().get(colorPicker.getSelectedIndex());
                ColorPickerBuilder.getInstance().putColor(paletteHolder.getSkuId(), paletteHolder.getPaletteId(), colorIndex, currentColors().get(colorPicker.getSelectedIndex()));

                return applyAndRefresh();
            }

            @Override
            public void confirmUpload() {
                saveColorChange();
            }

            @Override
            public void refreshDisplay() {
                paletteAdapter.clearSelection();
            }

            @Override
            public void reset() {
                // Restores the default colors. The snapshot's colors become the defaults for each
                // sub-color index. The steps then run in order: commit the colors, reload panel
                // data from the repository, and on the main thread remove the repository entry.
                // The busy session closes whether the chain succeeds or fails.
                final SkuUnit2.PaletteHolder paletteHolder = ((ColorListAdapter.ColorItem) getPaletteAdapter().getSelectedItem()).getSku();
                final SkuUnit2.PatternHolder patternHolder = ((BasePatternAdapter.PatternItem) getPatternAdapter().getSelectedItem()).getData();
                final List<YMKPrimitiveData.ColorValue> savedColors = layerColors(buildSnapshot());
                final BusySession session = getBusySession();
                // The i-th saved color maps to the i-th sub-color index, so the palette needs at
                // least as many indexes as there are colors.
                for (int i = 0; i < savedColors.size(); i++) {
                    final int colorIndex = paletteHolder.getSubColorIndexes().get(i);
                    ColorPickerBuilder.getInstance().putDefaultColor(paletteHolder.getSkuId(), paletteHolder.getPaletteId(), colorIndex, savedColors.get(i));
                }

                // Completable.defer delays each step until subscription, so the commit finishes
                // before loadColors reads the repository.
                addDisposable(Completable.defer(() -> commitColors(savedColors, paletteHolder, patternHolder))
                        .andThen(Completable.defer(() -> loadColors(paletteHolder)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(() -> clearColors(paletteHolder), RxSchedulers.ERROR_CONSUMER));
            }

            // An empty list completes at once with no change. Otherwise the picker shows the
            // colors, the effect is applied, and then the colors are persisted on the main thread.
            private CompletableSource commitColors(List<YMKPrimitiveData.ColorValue> colors, SkuUnit2.PaletteHolder paletteHolder, SkuUnit2.PatternHolder patternHolder) throws Exception {
                // Only update when there are colors to apply
                if (!CollectionUtils.isEmpty(colors)) {

                    applyColorList(colors);

                    return applyAndRefresh().observeOn(AndroidSchedulers.mainThread()).andThen(Completable.fromRunnable(() -> persistColors(colors, paletteHolder, patternHolder)));
                } else {
                    return Completable.complete();
                }
            }

            // setColorList reapplies the effect and redraws the swatches. The pattern is then
            // recorded for this sku and sub-palette.
            private void persistColors(List<YMKPrimitiveData.ColorValue> colors, SkuUnit2.PaletteHolder paletteHolder, SkuUnit2.PatternHolder patternHolder) {
                setColorList(colors);

                ColorPickerRepository.getInstance().setPattern(paletteHolder.getSkuId(), patternHolder.getId(), paletteHolder.getSubPaletteKey());
            }

            // Reads the saved palette data for the sku and sub-palette and pushes its colors into
            // the panel data.
            private CompletableSource loadColors(SkuUnit2.PaletteHolder paletteHolder) throws Exception {
                return Single.just(ColorPickerRepository.getInstance().get(paletteHolder.getSkuId(), paletteHolder.getSubPaletteKey()))
                        .flatMapCompletable(paletteData -> buildPanelData(paletteData));
            }

            private CompletableSource buildPanelData(ColorPickerRepository.ColorPaletteData paletteData) throws Exception {
                return PanelDataCenter.updatePaletteColors(
                        paletteData.getPaletteGuid(), paletteData.getPatternGuid(), PanelDataCenter.toColorModels((Iterable) paletteData.getColors()));
            }

            private void clearColors(SkuUnit2.PaletteHolder paletteHolder) throws Exception {
                // The repository entry is dropped once the defaults are applied.
                ColorPickerRepository.getInstance().remove(paletteHolder.getSkuId(), paletteHolder.getSubPaletteKey());
            }

            @Override
            public void pressDown() {
                final MakeupState state = buildSnapshot();
                if (state != null) {
                    savedState = (MakeupState) BeautyEffectRegistry.getInstance().getConfig(getBeautyMode());
                    applyEffectConfigAsync(applyState(state));
                }
            }

            @Override
            public void pressUp() {
                final MakeupState state = savedState;
                if (state != null) {
                    applyEffectConfigAsync(applyState(state));
                }
            }

            @Override
            public void openCamera() {
                openEditActivity();
            }

            // A null layer is skipped. Otherwise the color at the layer's value index is replaced
            // in a new list, and that list is set back on the layer.
            private void setColorAt(MakeupState.LayerConfig layer, YMKPrimitiveData.ColorValue color) {
                if (layer == null) {
                    return;
                }
                List<YMKPrimitiveData.ColorValue> newColors = new ArrayList<>(layer.getColors());
                for (int i = 0; i < newColors.size(); i++) {
                    newColors.set(layer.getValue(), color);
                }
                layer.setColors(newColors);
            }

            MakeupState buildSnapshot() {
                // New LayerConfig objects are built from the current registry layers, so
                // setColorAt changes these copies and not the registry's layer objects.
                final YMKPrimitiveData.Palette paletteData = (YMKPrimitiveData.Palette) skuUnit.getPalette().getProductData();
                final YMKPrimitiveData.Pattern patternData = (YMKPrimitiveData.Pattern) skuUnit.getPattern().getData();
                final MakeupState currentState = (MakeupState) BeautyEffectRegistry.getInstance().getConfig(getBeautyMode());
                final List<YMKPrimitiveData.ColorValue> colors = ColorPickerRepository.getInstance().getColors(paletteData.getGuid(), patternData.getGuid(), skuUnit.getPalette().getSubPaletteKey());

                final MakeupState newState;

                if (currentState != null) {
                    MakeupState.LayerConfig highlightLayer = currentState.getHighlightLayer();
                    MakeupState.LayerConfig highlightConfig = highlightLayer == null ? null : new MakeupState.LayerConfig(highlightLayer.getPatternId(), highlightLayer.getPaletteId(), highlightLayer.getColors(), highlightLayer.getSubType(), highlightLayer.getIndex(), highlightLayer.getValue(), highlightLayer.isFlagged());
                    MakeupState.LayerConfig contourLayer = currentState.getContourLayer();
                    MakeupState.LayerConfig contourConfig = contourLayer == null ? null : new MakeupState.LayerConfig(contourLayer.getPatternId(), contourLayer.getPaletteId(), contourLayer.getColors(), contourLayer.getSubType(), contourLayer.getIndex(), contourLayer.getValue(), contourLayer.isFlagged());

                    newState = new MakeupState.Builder()
                            .setHighlight(highlightConfig)
                            .setContour(contourConfig)
                            .setStrength(currentState.getStrength())
                            .build();
                } else {
                    newState = new MakeupState.Builder().build();
                }

                // A single repository color goes to the layer for getItemSubType, which is always
                // the contour layer here. With two or more colors the first goes to the highlight
                // layer and the second to the contour layer. For example, [a, b] gives highlight a
                // and contour b.
                if (!CollectionUtils.isEmpty(colors)) {
                    if (colors.size() < 2) {
                        final MakeupState.LayerConfig layer = getItemSubType() == ItemSubType.HIGHLIGHT ?
                                newState.getHighlightLayer() : newState.getContourLayer();
                        setColorAt(layer, colors.get(0));
                    } else {
                        final MakeupState.LayerConfig highlight = newState.getHighlightLayer();
                        final MakeupState.LayerConfig contour = newState.getContourLayer();
                        setColorAt(highlight, colors.get(0));
                        setColorAt(contour, colors.get(1));
                    }
                }

                return newState;
            }

            void saveColorChange() {
                // Saves the current colors only when the repository has no entry for this palette,
                // pattern and sub-palette. Without look data nothing is saved.
                final DataEditCenter.FaceContourEditor item = LiveMakeupDataFactory.getFaceContourData(getItemSubType());
                if (item == null) {
                    return;
                }

                if (!ColorPickerRepository.getInstance().contains(item.getPaletteGuid(), item.getPatternGuid(), skuUnit.getPalette().getSubPaletteKey())) {
                    final ColorPickerRepository.ColorPaletteData paletteData = ColorPickerRepository.getInstance().get(item.getPaletteGuid(), skuUnit.getPalette().getSubPaletteKey());
                    final ImmutableList.Builder<YMKPrimitiveData.ColorValue> colors = ImmutableList.builder();

                    // If there is no saved palette data, or its length differs from the current
                    // colors, the current colors are stored as they are. Otherwise the saved
                    // colors are copied with the current intensities. For example, saved [red 40,
                    // brown 60] with current intensities [55, 70] stores red 55 and brown 70.
                    if (paletteData == null || paletteData.getColors().size() != currentColors().size()) {
                        colors.addAll(currentColors());
                    } else {
                        for (int i = 0; i < paletteData.getColors().size(); i++) {
                            final YMKPrimitiveData.ColorValue color = new YMKPrimitiveData.ColorValue(paletteData.getColors().get(i));
                            color.setIntensity(currentColors().get(i).getIntensity());
                            colors.add(color);
                        }
                    }

                    final ColorPickerRepository.ColorPaletteData temp = new ColorPickerRepository.ColorPaletteData.ColorPaletteDataBuilder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(item.getPaletteGuid())
                            .setPatternGuid(item.getPatternGuid())
                            .setColors(colors.build())
                            .setSubPalette(skuUnit.getPalette().getSubPaletteKey())
                            .build();

                    ColorPickerRepository.getInstance().save(temp);
                }
            }

            Completable applyAndRefresh() {
                // The selected position is set again only when it is valid.
                if (paletteAdapter.isValidPosition(paletteAdapter.getSelectedPosition())) {
                    paletteAdapter.setSelectedPosition(paletteAdapter.getSelectedPosition());
                }
                List<YMKPrimitiveData.ColorValue> colors = colorPicker.getColors();
                final List<Integer> colorIndexes = skuUnit.getPalette().getSubColorIndexes();
                final YMKPrimitiveData.Palette dataA = (YMKPrimitiveData.Palette) ((ColorListAdapter.ColorItem) getPaletteAdapter().getSelectedItem()).getSku().getProductData();
                final YMKPrimitiveData.Pattern dataE = (YMKPrimitiveData.Pattern) ((BasePatternAdapter.PatternItem) getPatternAdapter().getSelectedItem()).getData().getData();

                // Without sub-color indexes, the picker colors replace the palette's colors. With
                // indexes, only the selected picker color is written into a copy of the palette
                // colors at its mapped slot, and intensities come from every picker color. For
                // example, indexes [2, 4] with picker index 1 replace palette color 4.
                if (CollectionUtils.isEmpty(colorIndexes)) {
                    dataA.setColors(colors);
                } else {
                    List<YMKPrimitiveData.ColorValue> originalColors = new ArrayList<>(PanelDataCenter.getColorValues(dataA));
                    final int colorSelection = colorPicker.getSelectedIndex();
                    originalColors.set(colorIndexes.get(colorSelection), colors.get(colorSelection));
                    dataA.setColors(originalColors);
                    dataA.setColorIndexes(colorIndexes);
                    List<Integer> intColors = new ArrayList<>();
                    for (YMKPrimitiveData.ColorValue color : colors) {
                        intColors.add(color.getIntensity());
                    }
                    dataA.setIntensities(intColors);
                }

                // The palette and pattern data are applied through PanelDataCenter for the current
                // language, and the result is returned as a Completable.
                return PanelDataCenter.applyPaletteData(dataA, dataE, BeautyEffectRegistry.getInstance().getLanguage(), getBeautyMode());
            }

            private ListenableFuture<ApplyEffectCtrl.EffectConfig> applyState(MakeupState makeupState) {
                // The picker shows the state's colors, the state is saved as panel data, and the
                // effect is applied with compare mode on when consultation has control.
                List<YMKPrimitiveData.ColorValue> makeupColor = layerColors(makeupState);
                // With no color list the effect is cleared and a failed future is returned.
                if (makeupColor == null) {
                    createEffectFuture();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                applyColorList(makeupColor);

                final ApplyEffectCtrl.EffectBuilder effectBuilder = cameraView.getCamera()
                        .getApplyEffectCtrl().createBuilder()
                        .withMode(getBeautyMode())
                        .withCompareMode(consultationState.hasControl())
                        .withState(makeupState);

                PanelDataCenter.savePanelData(getBeautyMode(), makeupState);

                final ApplyEffectCtrl.EffectConfig config = effectBuilder.build();
                return cameraView.getCamera().applyEffect(config);
            }
        });
        // Both sliders exist by now, because onActivityCreated runs initSeekBars first.
        colorPicker.setSeekBarUnits(highlightSeekBar, contourSeekBar);
        colorPicker.init();
    }

    @Override
    protected void openEditActivity() {
        // Passes the sku guid and type, palette id, pattern id and sub-palette key of the current
        // look to EditViewActivity as extras.
        DataEditCenter.EditCenterListener editData = getSelectedLook();
        startActivity(new Intent(getContext(), EditViewActivity.class)
                .putExtra("COLOR_PICKER_SKU_ID", editData.getSkuMetadata().getGuid())
                .putExtra("COLOR_PICKER_SKU_TYPE", editData.getSkuMetadata().getType())
                .putExtra("COLOR_PICKER_PALETTE_ID", editData.getPaletteGuid())
                .putExtra("COLOR_PICKER_PATTERN_ID", editData.getPatternGuid())
                .putExtra("COLOR_PICKER_SUB_PALETTE_INDEX", skuUnit.getPalette().getSubPaletteKey()));
    }

    @Override
    protected void onPrePanelShow() {
        super.onPrePanelShow();
        // Picker buttons stay disabled until onPostPanelShow or applyColorList supplies colors.
        colorPicker.setButtonsEnabled(false);
    }

    @Override
    protected void onPostPanelShow() {
        if (paletteAdapter.hasSelection()) {
            // Color indexes on the selected palette choose between sub-palette colors and whole-palette colors.
            applyColorList(!CollectionUtils.isEmpty(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku().getSubColorIndexes()) ? resolveColorsWithoutRegistry(skuUnit, getBeautyMode(), paletteAdapter) : resolveColors(skuUnit, getBeautyMode(), paletteAdapter));
        }
    }

    private void applyColorList(List<YMKPrimitiveData.ColorValue> colors) {
        // A null or empty list disables the buttons. Otherwise the colors are shown, and a
        // selection past the end resets to 0. For example, selected index 1 with a single color
        // becomes 0.
        if (!CollectionUtils.isEmpty(colors)) {
            colorPicker.setColors(colors);
            if (colorPicker.getSelectedIndex() >= colors.size()) {
                colorPicker.selectIndex(0);
            }
            colorPicker.setButtonsEnabled(true);
        } else {
            colorPicker.setButtonsEnabled(false);
        }
    }

    @Override
    void onSeriesSelected(SkuMetadata metadata) {
        // Picker edits are keyed by the series guid.
        colorPicker.setSkuId(metadata.getGuid());
    }

    private List<YMKPrimitiveData.ColorValue> currentColors() {
        // Colors of the registry's current face contour state, chosen as in layerColors.
        final MakeupState currentState = (MakeupState) BeautyEffectRegistry.getInstance().getConfig(getBeautyMode());
        return layerColors(currentState);
    }

    /**
     * A null state gives an empty list. When a palette is selected past position 0 and a pattern
     * is selected, only layers whose palette id equals the selected sku id and whose pattern id
     * equals the selected pattern id contribute, each with its own color at its value index,
     * highlight first. Otherwise the whole color list of the contour layer is returned, because
     * getItemSubType is always CONTOUR.
     */
    private List<YMKPrimitiveData.ColorValue> layerColors(MakeupState state) {
        List<YMKPrimitiveData.ColorValue> colors = new ArrayList<>();
        if (state == null) {
            return Collections.emptyList();
        }
        if (paletteAdapter.getSelectedPosition() > 0 && patternAdapter.getSelectedPosition() >= 0) {
            SkuUnit2.PaletteHolder paletteHolder = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku();
            SkuUnit2.PatternHolder patternHolder = ((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getData();
            final MakeupState.LayerConfig highlightLayer = state.getHighlightLayer();
            final MakeupState.LayerConfig contourLayer = state.getContourLayer();
            if (highlightLayer != null && !TextUtils.isEmpty(highlightLayer.getPaletteId()) && !TextUtils.isEmpty(highlightLayer.getPatternId())
                    && highlightLayer.getPaletteId().equals(paletteHolder.getSkuId()) && highlightLayer.getPatternId().equals(patternHolder.getId())) {
                colors.add(highlightLayer.getColors().get(highlightLayer.getValue()));
            }
            if (contourLayer != null && !TextUtils.isEmpty(contourLayer.getPaletteId()) && !TextUtils.isEmpty(contourLayer.getPatternId())
                    && contourLayer.getPaletteId().equals(paletteHolder.getSkuId()) && contourLayer.getPatternId().equals(patternHolder.getId())) {
                colors.add(contourLayer.getColors().get(contourLayer.getValue()));
            }
        } else {
            final MakeupState.LayerConfig layerConfig = getItemSubType() == ItemSubType.HIGHLIGHT ? state.getHighlightLayer() : state.getContourLayer();
            colors = layerConfig != null ? layerConfig.getColors() : Collections.emptyList();
        }

        return colors;
    }

    /**
     * Moves the sliders to the intensities stored in the layers. Nothing happens without an
     * adapter or a selection. HIGHLIGHT_CONTOUR needs both layers non-empty and sets both sliders,
     * with default indexes 0 and 1. A single subtype sets only its own slider, with default index
     * 0.
     */
    public static void syncSeekBars(ColorListAdapter<?, ?> paletteAdapter, SeekBarUnit highlightSeekBar, SeekBarUnit contourSeekBar, ItemSubType subType,
                                    MakeupState.LayerConfig highlightConfig, MakeupState.LayerConfig contourConfig) {
        if (paletteAdapter == null || paletteAdapter.getSelectedPosition() <= -1) {
            return;
        } else if (subType == ItemSubType.HIGHLIGHT_CONTOUR && !isEmptyLayer(highlightConfig) && !isEmptyLayer(contourConfig)) {
            highlightSeekBar.setProgress(resolveProgress(highlightConfig, highlightConfig.getColors(), 0));
            contourSeekBar.setProgress(resolveProgress(contourConfig, contourConfig.getColors(), 1));
        } else if (subType == ItemSubType.HIGHLIGHT && !isEmptyLayer(highlightConfig)) {
            highlightSeekBar.setProgress(resolveProgress(highlightConfig, highlightConfig.getColors(), 0));
        } else if (subType == ItemSubType.CONTOUR && !isEmptyLayer(contourConfig)) {
            contourSeekBar.setProgress(resolveProgress(contourConfig, contourConfig.getColors(), 0));
        }
    }

    /**
     * Returns the intensity of the color at the layer's value index, or at defaultValue when the
     * value is negative. It returns 50 when the list is empty or the index is out of range. For
     * example, value -1 and default 1 with two colors gives colors[1]'s intensity, while value 3
     * with two colors gives 50.
     */
    public static int resolveProgress(MakeupState.LayerConfig config, List<YMKPrimitiveData.ColorValue> colors, int defaultValue) {
        return CollectionUtils.isEmpty(colors) ? 50 : (config.getValue() >= 0 ? config.getValue() : defaultValue) < colors.size() ? colors.get(config.getValue() >= 0 ? config.getValue() : defaultValue).getIntensity()
                : 50;
    }

    /**
     * True only when both layers are non-empty and their palette ids and pattern ids are equal.
     */
    public static boolean isSameSku(MakeupState.LayerConfig conf1, MakeupState.LayerConfig conf2) {
        return !isEmptyLayer(conf2) && !isEmptyLayer(conf1)
                && conf2.getPaletteId().equals(conf1.getPaletteId())
                && conf2.getPatternId().equals(conf1.getPatternId());
    }

    private static boolean isEmptyLayer(MakeupState.LayerConfig config) {
        // A null layer, or one with an empty palette id, counts as empty.
        return config == null || TextUtils.isEmpty(config.getPaletteId());
    }

    private void refreshSeekBars() {
        // Without a stored state the sliders and palette indexes stay as they are.
        MakeupState makeupState = (MakeupState) BeautyEffectRegistry.getInstance().getConfig(getBeautyMode());
        if (makeupState != null) {
            syncSeekBars(paletteAdapter, highlightSeekBar, contourSeekBar, FaceContourPanel.resolveItemSubType(skuUnit),
                    makeupState.getHighlightLayer(), makeupState.getContourLayer());
            syncPaletteIndexes();
        }
    }

    @Override
    protected void updateSelection(boolean showDefault) {
        super.updateSelection(showDefault);
    }

    @Override
    protected void initUiAfterSkuReady() {
        // Hands the sliders to the SKU unit and clears both flags, so later index lookups match
        // against the stored state again.
        super.initUiAfterSkuReady();
        skuUnit.setSeekBars(highlightSeekBar, contourSeekBar);
        seriesChanged = false;
        tryoutSkipped = false;
    }

    @Override
    Completable initRecyclerViews() {
        setupRecyclerView();
        setupPaletteSkuUnit();

        return initPatternRecyclerView()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> applyThenRefresh());
    }

    private void applyThenRefresh() throws Exception {
        syncPaletteIndexes();
        if (!paletteAdapter.hasSelection()) {
            skuUnit.resetSelection();
        }
        refreshSeekBars();
    }

    @Override
    public void resetToOriginal() {
        super.resetToOriginal();
        // The stored state is cleared, so later index lookups and slider syncs see no layers, and
        // the sliders are hidden.
        BeautyEffectRegistry.getInstance().setConfig(getBeautyMode(), (Object) null);
        hideSeekBars();
    }

    @Override
    protected List<SkuUnit2.PatternHolder> createLocalSkuCompletable() {
        // When the selected palette item matches the unit's palette sku and sub-palette, the
        // unit's own patterns are returned. Otherwise textures are queried, and setting the unit's
        // palette and first pattern is scheduled on the main thread. That needs at least one
        // texture. A fresh query is then returned.
        if (paletteAdapter.hasSelection()) {
            if (paletteAdapter.getSelectedItem() != null &&
                    ObjectUtils.equals(skuUnit.getPalette().getSkuId(), ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku().getSkuId())
                    && ObjectUtils.equals(skuUnit.getPalette().getSubPaletteKey(), ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku().getSubPaletteKey())) {
                return skuUnit.getPatterns();
            }
            final List<SkuUnit2.PatternHolder> holders = paletteAdapter.queryTextures(skuUnit);
            Completable.fromRunnable(() -> applyPaletteSelection(holders))
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
        return paletteAdapter.queryTextures(skuUnit);
    }

    private void applyPaletteSelection(List<SkuUnit2.PatternHolder> holders) {
        // The unit takes the selected palette, and the first texture becomes its pattern.
        skuUnit.setPalette(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku());
        skuUnit.setPattern(holders.get(0));
    }

    /**
     * For the sku palette adapter with a selection past 0, two positions are marked: the selected
     * one and the position indexOfPalette returns for its guid. If both are the same, the next
     * position is used instead. The list then scrolls to the larger position. For example,
     * selected 3 with a result of 3 gives [3, 4], while a result of 5 gives [3, 5].
     */
    private void syncPaletteIndexes() {
        if (paletteAdapter == null) {
            return;
        }
        int selectedPos = paletteAdapter.getSelectedPosition();
        if (selectedPos > 0 && paletteAdapter instanceof CameraPaletteAdapter.FaceContourSkuPaletteAdapter) {
            List<Integer> indexes = new ArrayList<>();
            indexes.add(selectedPos);
            ColorListAdapter.ColorItem selectedItem = (ColorListAdapter.ColorItem) paletteAdapter.getItemAt(selectedPos);
            int otherPos = ((CameraPaletteAdapter.FaceContourSkuPaletteAdapter) paletteAdapter).indexOfPalette(selectedItem.getGuid());
            indexes.add(otherPos == selectedPos ? ++selectedPos : otherPos);
            paletteAdapter.setIndexes(indexes);
            final int max = Math.max(indexes.get(0), indexes.get(1));
            RecyclerViewUtils.scrollToPosition(getRecyclerView(), max);
        }
    }

    @Override
    protected int indexOfPaletteItem() {
        if (seriesChanged) {
            return paletteAdapter.indexOfSku(skuUnit.getPalette()) != 0 ? 1 : 0;
        } else if (tryoutSkipped) {
            return -1;
        }

        final MakeupState makeupState = (MakeupState) BeautyEffectRegistry.getInstance().getConfig(BeautyMode.FACE_CONTOUR);
        if (makeupState == null || (makeupState.getContourLayer() == null && makeupState.getHighlightLayer() == null)) {
            return paletteAdapter.indexOfSku(skuUnit.getPalette());
        }

        final MakeupState.LayerConfig highlight = makeupState.getHighlightLayer();
        final MakeupState.LayerConfig contour = makeupState.getContourLayer();

        // both layers come from the same sku
        if (isSameSku(highlight, contour)) {
            // Layers from one sku select the unit's palette unless that palette is EMPTY.
            if (skuUnit.getPalette() != SkuUnit2.PaletteHolder.EMPTY) {
                return paletteAdapter.indexOfSku(skuUnit.getPalette());
            }
        }

        // A palette whose category equals 1 is selected whatever the layers hold.
        if (((YMKPrimitiveData.Palette) skuUnit.getPalette().getProductData()).getCategory() == 1) {
            return paletteAdapter.indexOfSku(skuUnit.getPalette());
        }

        // With exactly one sub-color index, the first pattern id is looked up for the contour
        // position, because getItemSubType is CONTOUR. The palette is selected only if that id
        // matches the stored contour layer's pattern.
        if (skuUnit.getPalette().getSubColorIndexes().size() == 1) {

            int position;
            switch (getItemSubType()) {
                case HIGHLIGHT: {
                    position = TemplateConsts.PatternPosition.HIGHLIGHT.getValue();
                    break;
                }
                default:
                    position = TemplateConsts.PatternPosition.CONTOUR.getValue();
            }
            final List<String> patternList = (List<String>) PanelDataCenter.queryIds(skuUnit.getPalette().getSkuId(),
                    skuUnit.getPalette().getSubPaletteKey(),
                    Collections.singletonList(position), null)
                    .getValue();
            final MakeupState.LayerConfig selected = getItemSubType() == ItemSubType.HIGHLIGHT ? highlight : contour;
            if (!CollectionUtils.isEmpty(patternList) && selected != null && patternList.get(0).equals(selected.getPatternId())) {
                return paletteAdapter.indexOfSku(skuUnit.getPalette());
            }
        }

        // Nothing matched. Tryout is marked as skipped, the default sku is selected with no
        // callback, and -1 leaves no palette selected. The flag then makes indexOfPatternItem
        // return -1 too.
        tryoutSkipped = true;
        skuUnit.selectDefaultSku(false, SkuUnit2.ChangeCallback.NO_OP);
        return -1;
    }

    @Override
    protected int indexOfPatternItem() {
        // After a series change, the first pattern is selected only when a palette past position 0
        // is selected.
        if (seriesChanged) {
            return paletteAdapter.getSelectedPosition() > 0 ? 0 : -1;
        } else if (tryoutSkipped) {
            return -1;
        }

        if (paletteAdapter.getSelectedPosition() > 0) {
            // The pattern list is hidden and follows the palette: the unit takes the palette's
            // pattern (its current one when the palette offers it), found in the list by id.
            return patternAdapter.indexOf(skuUnit.getPattern(true).getId());
        }
        return -1;
    }

    @Override
    protected void registerPaletteTriggers() {
        final ViewHolderFactories.ItemTriggerListener listener = holder -> applyPaletteClick(holder);
        paletteAdapter.setTriggerListener(CameraPaletteAdapter.FaceContourSkuPaletteAdapter.ViewType.PALETTE.ordinal(), listener);
        paletteAdapter.setTriggerListener(CameraPaletteAdapter.FaceContourSkuPaletteAdapter.ViewType.SUB_PALETTE.ordinal(), listener);
        paletteAdapter.setTriggerListener(CameraPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), holder -> onPaletteSelected(holder));
    }

    private boolean applyPaletteClick(ViewHolderFactories.BaseViewHolder holder) {
        // A click on the selected item, or while the panel is blocked, is consumed without any change.
        if (holder.getPosition() == paletteAdapter.getSelectedPosition()) {
            return true;
        }
        if (messageSink.isTeachModeActive() && !messageSink.isControlAllowed()) {
            return true;
        }
        // The sliders are hidden before the new palette is selected.
        hideSeekBars();
        onPaletteSelected(holder.getPosition());
        return true;
    }

    private boolean onPaletteSelected(ViewHolderFactories.BaseViewHolder holder) {
        if (holder.getPosition() == paletteAdapter.getSelectedPosition()) {
            return true;
        }
        if (messageSink.isTeachModeActive() && !messageSink.isControlAllowed()) {
            return true;
        }

        // Selecting NONE hides the sliders, clears the stored state and the camera effect, and
        // sends a pattern control with empty ids.
        hideSeekBars();
        selectNonePalette(holder.getPosition());
        BeautyEffectRegistry.getInstance().setConfig(BeautyMode.FACE_CONTOUR, (Object) null);
        createEffectFuture();
        sendPatternControl("", "", "");

        return true;
    }

    private void hideSeekBars() {
        highlightSeekBar.setVisibility(View.GONE);
        contourSeekBar.setVisibility(View.GONE);
    }

    @Override
    protected void sendTryoutEvent(YMK1To1TryoutEvent.Operation operation) {
        // In one-to-one mode a TRYOUT is not sent while the two consultation flags (teaching mode
        // and teaching live) differ.
        if (hasMeetingInfo && YMK1To1TryoutEvent.Operation.TRYOUT == operation
                && ((consultationState.isTeachingMode() && !consultationState.isTeachingLive())
                || (!consultationState.isTeachingMode() && consultationState.isTeachingLive()))) {
            return;
        }

        // The event is filled from both the highlight and the contour look data, whichever feature
        // is chosen.
        final YMKFeatures.EventFeature feature = getItemSubType() == ItemSubType.CONTOUR ? YMKFeatures.EventFeature.FaceContourPattern : YMKFeatures.EventFeature.FaceHighlight;
        final YMKTryoutEvent tryoutEvent = EventHelper.createTryoutEvent(feature, getTryoutPage(), consultationState, operation);
        YMKApplyBaseEvent.fillEventData(feature, Arrays.asList(
                LiveMakeupDataFactory.getFaceContourData(ItemSubType.HIGHLIGHT),
                LiveMakeupDataFactory.getFaceContourData(ItemSubType.CONTOUR)), tryoutEvent);
        tryoutEvent.prepare().send();
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return panelListener;
    }

    @Override
    boolean isPatternHidden() {
        // The pattern list is never shown, and pattern selection follows the palette.
        return true;
    }

    @Override
    boolean isItemsReady() {
        return true;
    }
}
