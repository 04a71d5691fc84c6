/*
 * Drives the eye-liner panel of the live camera. It builds an effect config from the selected
 * palette, the selected pattern and a resolved color, saves its layer, and applies it through the
 * effect controller. An embedded color picker is kept in step with the panel: its config callbacks
 * re-apply the effect when colors change, replay stored edits on reset, and swap in the edited
 * look on press-down and the captured eye-lines data on press-up. Edited colors are kept in
 * ColorPickerRepository under palette and pattern IDs, and currentEditCenter overlays them on the
 * built look. initColorPicker, called from onActivityCreated, must run before anything that
 * touches colorPicker.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.os.Bundle;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter.ColorItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanelAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerRepository.ColorPaletteData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class EyeLinerPanel extends CameraPatternPalettePanel {

    /**
     * Assigned only in initColorPicker. It is null until onActivityCreated has run, yet the
     * success callback, applyColors, onSeriesSelected and the show hooks all dereference it.
     */
    private ColorPickerUnit colorPicker;

    public EyeLinerPanel() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the superclass setup, so the picker's callbacks can reach the adapters and
        // effect controller that the base panel prepared.
        initColorPicker();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectConfig> createApplyTask() {
        // Casts the palette selection to ColorItem, so a palette item must be selected when an
        // apply task is created.
        final String paletteId = ((ColorItem) paletteAdapter.getSelectedItem()).getGuid();
        final String patternId = patternAdapter.getSelectedItem().getGuid();

        // Only the first resolved color is used; this panel applies a single-color liner.
        final YMKPrimitiveData.ColorValue makeupColor = resolveFirstColor(skuUnit, getBeautyMode(),
                paletteAdapter);

        // With no color there is nothing to draw, so the loading animation is hidden and the
        // caller gets a failed future carrying an IllegalArgumentException instead of an apply.
        if (makeupColor == null) {
            hideAnimation();
            return Futures.immediateFailedFuture(
                    (Throwable) new IllegalArgumentException("makeupColor == null"));
        }

        // The effect intensity comes from BeautyEffectRegistry for the mode, not from the color's
        // own intensity.
        ApplyEffectCtrl.EffectBuilder builder = this.effectCtrl.newBuilder().setMode(this
                .getBeautyMode()).setPatternId(patternId).setPaletteId(paletteId).setColors(
                Collections.singletonList(makeupColor)).setIntensity(BeautyEffectRegistry.getIntensity(this.getBeautyMode()));

        // Layer 0 is saved before the config is applied, so PanelDataCenter holds it even if the
        // apply later fails.
        PanelDataCenter.saveLayer(this.getBeautyMode(), builder.layer(0));

        ApplyEffectCtrl.EffectConfig config = builder.build();
        ListenableFuture<ApplyEffectCtrl.EffectConfig> future = this.effectCtrl
                .applyConfig(config);

        // On success, on the main thread, the color is pushed into the picker only while the
        // picker is hidden, so colors the user is editing there are not overwritten.
        FutureHelper.addCallback(future, new FutureCallbackAdapter<ApplyEffectCtrl.EffectConfig>() {
            @Override
            public void onSuccess(ApplyEffectCtrl.EffectConfig result) {
                if (!EyeLinerPanel.this.colorPicker.isShowing()) {
                    EyeLinerPanel.this.applyColors(Collections.singletonList(makeupColor), makeupColor.getIntensity());
                }
            }
        }, CallingThread.MAIN);

        return future;
    }

    @Override
    protected List<SkuUnit2.PatternHolder> createLocalSkuCompletable() {
        // A built-in SKU has no downloaded patterns, so one PatternHolder is made per default name
        // for this mode, all sharing the same SKU.
        if (skuUnit.isBuiltin()) {
            List<SkuUnit2.PatternHolder> result = new ArrayList<>();
            for (String itemffect : LiveMakeupPanelAdapter.getDefaultNames(getBeautyMode())) {
                result.add(new SkuUnit2.PatternHolder(skuUnit.getSku(), itemffect));
            }
            return result;
        } else {
            return super.createLocalSkuCompletable();
        }
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean isSkuRequired) {
        return new CameraPaletteAdapter.LivePaletteAdapter(getActivity(), isSkuRequired);
    }

    @Override
    protected DataEditCenter.EditCenterListener getSelectedLook() {
        return LiveMakeupDataFactory.getEyeLinesData();
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return skuPanelListener2;
    }

    private void initColorPicker() {
        colorPicker = ColorPickerUnit.create(this, new ColorPickerConfig() {
            // Set by pressDown and taken by pressUp with getAndSet(null). Each press-down is
            // therefore restored at most once, and a press-up with no prior press-down does
            // nothing.
            private AtomicReference<DataEditCenter.EditCenterListener> pendingEditCenter = new AtomicReference<>();

            @Override
            public void setColorList(List<YMKPrimitiveData.ColorValue> colors) {
                // The colors argument is ignored; applyEffectAsync re-reads the current adapter
                // selection.
                EyeLinerPanel.this.applyEffectAsync();
            }

            @Override
            public Completable loadColors() {
                // Flags the selected palette as adjusted in ColorPickerBuilder before syncing the
                // selection; reset clears this flag.
                SkuUnit2.PaletteHolder selectedHolder = ((ColorItem) EyeLinerPanel.this.getPaletteAdapter()
                        .getSelectedItem()).getSku();
                ColorPickerBuilder.getInstance()
                        .markAdjusted(selectedHolder.getSkuGuid(), selectedHolder.getId());
                return prepareSelection();
            }

            @Override
            public void confirmUpload() {
                saveColors();
            }

            @Override
            public void refreshDisplay() {
                EyeLinerPanel.this.paletteAdapter.clearSelection();
            }

            @Override
            public void reset() {
                SkuUnit2.PaletteHolder palette = ((ColorItem) EyeLinerPanel.this.getPaletteAdapter().getSelectedItem())
                        .getSku();
                SkuUnit2.PatternHolder pattern = EyeLinerPanel.this.getPatternAdapter().getSelectedItem()
                        .getData();
                // The stored colors and intensity are read before clearAdjusted runs below.
                DataEditCenter.EditCenterListener css = currentEditCenter().getEditItem(EyeLinerPanel.this.getBeautyMode());
                List<YMKPrimitiveData.ColorValue> colors = css.getColors();

                BusySession busySession = EyeLinerPanel.this.getBusySession();
                ColorPickerBuilder.getInstance()
                        .clearAdjusted(palette.getSkuGuid(), palette.getId());

                // Both steps are deferred, so nothing runs until subscription. Stored colors are
                // re-applied first, then the stored palette data, and completion is observed on
                // the main thread. The busy session closes on success or error, and only on
                // success is the palette's repository entry removed.
                Completable applyCompletable = Completable.defer(() -> applyColorsSource(colors, css, palette, pattern))
                    .andThen(Completable.defer(() -> loadPaletteSource(palette)))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(busySession::close);

                EyeLinerPanel.this.addDisposable(applyCompletable.subscribe(() -> removePalette(palette),
                        RxSchedulers.ERROR_HANDLER));
            }

            private CompletableSource applyColorsSource(List<YMKPrimitiveData.ColorValue> colors,
                                                          DataEditCenter.EditCenterListener css,
                                                          SkuUnit2.PaletteHolder palette,
                                                          SkuUnit2.PatternHolder pattern)
                    throws Exception {
                // When there are no stored colors it completes at once, so loadPaletteSource in
                // the chain still runs.
                if (!CollectionUtils.isEmpty((Collection) colors)) {
                    EyeLinerPanel.this.applyColors(colors, (int) css.getIntensity());
                    // The picker is updated immediately, while the colors are committed only after
                    // the selection completable finishes, on the main thread.
                    return prepareSelection()
                            .observeOn(AndroidSchedulers.mainThread())
                            .andThen(Completable.fromRunnable(() -> {
                                commitColors(colors, palette, pattern);
                            }));
                } else {
                    return Completable.complete();
                }
            }

            private void commitColors(List<YMKPrimitiveData.ColorValue> colors,
                                      SkuUnit2.PaletteHolder palette,
                                      SkuUnit2.PatternHolder pattern) {
                // setColorList triggers a re-apply; the pattern is then recorded against the
                // palette ID in the repository.
                setColorList(colors);
                ColorPickerRepository.getInstance()
                        .setPattern(palette.getId(), pattern.getId());
            }

            private CompletableSource loadPaletteSource(
                    SkuUnit2.PaletteHolder palette)
                    throws Exception {
                ColorPaletteData storedPalette = ColorPickerRepository.getInstance()
                        .get(palette.getId());
                // With no stored data for this palette the step completes without applying
                // anything.
                if (storedPalette == null) {
                    return Completable.complete();
                }
                return buildPaletteSource(storedPalette);
            }

            private CompletableSource buildPaletteSource(ColorPaletteData paletteData) throws Exception {
                return PanelDataCenter.applyPaletteData(
                        paletteData.getPaletteGuid(), paletteData.getPatternGuid(),
                        PanelDataCenter.toColorList(paletteData.getColors()));
            }

            private void removePalette(SkuUnit2.PaletteHolder palette) throws Exception {
                ColorPickerRepository.getInstance().remove(palette.getId());
            }

            @Override
            public void pressDown() {
                // Builds the look with any repository colors overlaid, keeps the eye-lines data
                // aside for pressUp, then applies the edited look.
                DataEditCenter.EditCenterListener css = currentEditCenter().getEditItem(EyeLinerPanel.this.getBeautyMode());
                if (css != null) {
                    pendingEditCenter.set(LiveMakeupDataFactory.getEyeLinesData());
                    EyeLinerPanel.this.applyEffectConfigAsync(applyEditCenter(css));
                }
            }

            @Override
            public void pressUp() {
                DataEditCenter.EditCenterListener css = pendingEditCenter.getAndSet(null);
                if (css != null) {
                    EyeLinerPanel.this.applyEffectConfigAsync(applyEditCenter(css));
                }
            }

            @Override
            public void openCamera() {
                EyeLinerPanel.this.openEditActivity();
            }

            Completable prepareSelection() {
                // Writes the picker's current colors into the selected palette item and re-sets
                // the same position after that item's colors change.
                if (EyeLinerPanel.this.paletteAdapter.hasSelection()) {
                    // Push the picker's current colors into the selected palette item
                    ((ColorItem) EyeLinerPanel.this.paletteAdapter.getSelectedItem())
                            .updateItems(EyeLinerPanel.this.colorPicker.getColors());
                    EyeLinerPanel.this.paletteAdapter.setSelectedPosition(EyeLinerPanel.this.paletteAdapter.getSelectedPosition());
                }
                // Reads the palette and pattern selections even when hasSelection was false, so
                // callers rely on a selection existing.
                return PanelDataCenter.buildSelectionCompletable(
                        (YMKPrimitiveData.ProductDataItem) ((ColorItem) EyeLinerPanel.this.getPaletteAdapter()
                                .getSelectedItem()).getSku()
                                .getData(),
                        (YMKPrimitiveData.PatternData) EyeLinerPanel.this.getPatternAdapter()
                                .getSelectedItem().getData()
                                .getData(),
                        BeautyEffectRegistry.getInstance().getActiveEffect(),
                        EyeLinerPanel.this.getBeautyMode()
                );
            }

            DataEditCenter currentEditCenter() {
                // The palette and pattern data IDs form the repository key for edited colors.
                YMKPrimitiveData.ProductDataItem palette = (YMKPrimitiveData.ProductDataItem) ((ColorItem) EyeLinerPanel.this.paletteAdapter
                        .getSelectedItem()).getSku().getData();
                YMKPrimitiveData.PatternData pattern =
                        (YMKPrimitiveData.PatternData) EyeLinerPanel.this.patternAdapter
                                .getSelectedItem().getData().getData();
                // Builds a fresh look and makes sure it has an eye-lines item, falling back to
                // LiveMakeupDataFactory.getEyeLinesData().
                DataEditCenter css = LiveMakeupDataFactory.buildMakeupLook();
                css.setEditItem(EyeLinerPanel.this.getBeautyMode(), css.getEditItem(EyeLinerPanel.this.getBeautyMode()) != null ? css.getEditItem(EyeLinerPanel.this.getBeautyMode())
                        : LiveMakeupDataFactory.getEyeLinesData());
                List<YMKPrimitiveData.ColorValue> colors =
                        ColorPickerRepository.getInstance().getColors(palette.getId(),
                                pattern.getId());
                // Stored colors replace the item's colors, and the first one sets the intensity.
                // For example, stored colors [c1 at 60, c2] give the item colors [c1, c2] with
                // intensity 60. With no stored colors the item is left unchanged.
                if (!CollectionUtils.isEmpty((Collection) colors)) {
                    DataEditCenter.EditCenterListener cs = css.getEditItem(EyeLinerPanel.this.getBeautyMode());
                    cs.setColors(colors);
                    cs.setIntensity(colors.get(0).getIntensity());
                    css.setEditItem(EyeLinerPanel.this.getBeautyMode(), cs);
                }
                return css;
            }

            void saveColors() {
                // Saves only when the repository has no entry yet for this palette and pattern
                // pair, so earlier edits are kept.
                DataEditCenter.EditCenterListener cs = LiveMakeupDataFactory.getEyeLinesData();

                if (!ColorPickerRepository.getInstance()
                        .contains(cs.getPaletteGuid(), cs.getPatternGuid())) {
                    ColorPaletteData palette = ColorPickerRepository.getInstance().get(cs.getPaletteGuid());
                    ImmutableList.Builder<YMKPrimitiveData.ColorValue> builder = ImmutableList.builder();

                    List<YMKPrimitiveData.ColorValue> colors;
                    // Reuses the palette's stored colors, from whichever pattern stored them, only
                    // when their count matches the current colors. For example, 2 stored colors
                    // and 2 current ones reuse the stored colors, while 2 stored and 3 current use
                    // the current list.
                    if (palette != null && palette.getColors().size() == cs.getColors().size()) {
                        colors = palette.getColors();
                    } else {
                        colors = cs.getColors();
                    }

                    for (int i = 0; i < colors.size(); i++) {
                        // Each color is copied before its intensity is set, so the source list is
                        // not changed, and every copy gets the eye-lines item's intensity.
                        YMKPrimitiveData.ColorValue color = new YMKPrimitiveData.ColorValue(colors.get(i));
                        color.setIntensity((int) cs.getIntensity());
                        builder.add(color);
                    }

                    ColorPaletteData newPalette =
                            new ColorPaletteData.ColorPaletteDataBuilder()
                                    .setBeautyMode(EyeLinerPanel.this.getBeautyMode())
                                    .setPaletteGuid(cs.getPaletteGuid())
                                    .setPatternGuid(cs.getPatternGuid())
                                    .setColors(builder.build())
                                    .build();

                    ColorPickerRepository.getInstance().save(newPalette);
                }
            }

            private ListenableFuture<ApplyEffectCtrl.EffectConfig> applyEditCenter(DataEditCenter.EditCenterListener css) {
                // Serves both press-down and press-up, so it takes its colors and GUIDs from the
                // given item rather than from the adapters.
                List<YMKPrimitiveData.ColorValue> makeupColor = css.getColors();

                // An empty or null color list hides the animation and gives a failed future, as in
                // createApplyTask.
                if (CollectionUtils.isEmpty((Collection) makeupColor)) {
                    EyeLinerPanel.this.hideAnimation();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                // The picker shows the first color's intensity, while the effect itself uses the
                // registry intensity for the mode.
                EyeLinerPanel.this.applyColors(makeupColor, makeupColor.get(0).getIntensity());
                ApplyEffectCtrl.EffectBuilder builder = EyeLinerPanel.this.effectCtrl.newBuilder().setMode(EyeLinerPanel.this
                        .getBeautyMode()).setPatternId(css.getPatternGuid()).setPaletteId(css.getPaletteGuid()).setColors(makeupColor).setIntensity(
                        BeautyEffectRegistry.getIntensity(EyeLinerPanel.this.getBeautyMode()));

                PanelDataCenter.saveLayer(EyeLinerPanel.this.getBeautyMode(), builder.layer(0));

                ApplyEffectCtrl.EffectConfig config = builder.build();
                ListenableFuture<ApplyEffectCtrl.EffectConfig> future = EyeLinerPanel.this.effectCtrl
                        .applyConfig(config);
                return future;
            }
        });

        colorPicker.init();
    }

    @Override
    void onSeriesSelected(SkuMetadata metadata) {
        colorPicker.setSkuId(metadata.getSkuId());
    }

    @Override
    protected void onPrePanelShow() {
        // Buttons stay off while the panel opens; onPostPanelShow turns them back on only if
        // colors are found.
        colorPicker.setButtonsEnabled(false);
    }

    @Override
    protected void onPostPanelShow() {
        List<YMKPrimitiveData.ColorValue> colors;
        // While a color-picker SKU download session is active, colors are resolved without the
        // effect registry.
        if (SkuDownloader.ColorPickerSkuDownloader.isSessionActive()) {
            colors = resolveColorsWithoutRegistry(skuUnit, getBeautyMode(), paletteAdapter);
        } else {
            colors = resolveColors(skuUnit, getBeautyMode(), paletteAdapter);
        }
        // Uses the first color's intensity for all colors, or 0 when the list is empty, which then
        // disables the buttons.
        applyColors(colors, CollectionUtils.isEmpty((Collection) colors) ? 0 : colors.get(0).getIntensity());
    }

    /**
     * Changes the given ColorValue objects in place. For example, intensity 40 sets every color in
     * the list to 40, including colors the caller still holds.
     */
    private void applyColors(final List<YMKPrimitiveData.ColorValue> colors, final int intensity) {
        if (!CollectionUtils.isEmpty((Collection) colors)) {
            for (YMKPrimitiveData.ColorValue color : colors) {
                color.setIntensity(intensity);
            }
            colorPicker.setColors(colors);
            colorPicker.setButtonsEnabled(true);
        } else {
            colorPicker.setButtonsEnabled(false);
        }
    }

    /**
     * Tryout listener returned by getSkuListener; it logs the EyeLiner feature event.
     */
    SkuPanel.FeatureRoomListener skuPanelListener2 = new CameraBasePanel.TryoutListener() {
        @Override
        public void sendFeatureEvent() {
            new FeatureEventLogger(YMKFeatures.EventFeature.EyeLiner).send();
        }
    };


}
