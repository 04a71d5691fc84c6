/*
 * Drives the live camera's blush panel: it builds a one-color blush effect from the selected
 * palette and pattern items, applies it through effectCtrl, and mirrors the applied colors into a
 * color picker. onActivityCreated creates that picker through isHangUpPassed, with a config whose
 * callbacks preview, store, reset and restore edited colors using ColorPickerRepository and
 * PanelDataCenter. The palette and pattern adapters' selections, colorPickerUnit and the blush
 * look from LiveMakeupDataFactory are the state these paths share. Methods that touch
 * colorPickerUnit depend on onActivityCreated having run first, because the field is assigned
 * there.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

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
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.d.FutureHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class BlushPanel extends CameraPatternPalettePanel {

    /**
     * Assigned only in isHangUpPassed; it stays null until onActivityCreated runs.
     */
    private ColorPickerUnit colorPickerUnit;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the superclass setup, so the picker is wired to a fragment whose activity
        // already exists.
        isHangUpPassed();
    }

    /**
     * Applies the blush with just one color, the first one resolved for the current palette. If no
     * color resolves, the loading animation is hidden and an already-failed future is returned
     * instead of applying anything.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectConfig> createApplyTask() {
        final String paletteGuid = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getGuid();
        final String styleGuid = ((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getGuid();
        final YMKPrimitiveData.ColorValue colorValue = resolveFirstColor(skuUnit, getBeautyMode(), paletteAdapter);

        if (colorValue == null) {
            hideAnimation();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }

        ApplyEffectCtrl.EffectBuilder effectBuilder = effectCtrl.newEffectBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(styleGuid)
                .setPaletteGuid(paletteGuid)
                .setColors(Collections.singletonList(colorValue))
                .setSettings(BeautyEffectRegistry.getInstance().getEffectSettings());

        // Records the first effect parameter set for BLUSH in PanelDataCenter before the config is
        // built and handed to effectCtrl.
        PanelDataCenter.updateEffectParams(getBeautyMode(), effectBuilder.getEffectParams(0));
        ApplyEffectCtrl.EffectConfig effectConfig = effectBuilder.build();
        ListenableFuture<ApplyEffectCtrl.EffectConfig> future = effectCtrl.apply(effectConfig);

        // On success, runs on the main thread and copies the applied color into the picker. This
        // is skipped while the picker is showing, so the colors being edited there are not
        // replaced.
        Futures.addCallback(future, new FutureCallbackAdapter<ApplyEffectCtrl.EffectConfig>() {
            @Override
            public void onSuccess(ApplyEffectCtrl.EffectConfig result) {
                if (!colorPickerUnit.isShowing()) {
                    applyColors(Collections.singletonList(colorValue), colorValue.getIntensity());
                }
            }
        }, CallingThread.MAIN);
        return future;
    }

    /**
     * Builds the picker's config callbacks, then calls init on the unit once the config is
     * attached.
     */
    private void isHangUpPassed() {
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerConfig() {

            // Look to restore once the preview of the edited colors ends.
            private AtomicReference<DataEditCenter.EditCenterListener> pendingLook = new AtomicReference<>();

            @Override
            public void setColorList(List<YMKPrimitiveData.ColorValue> colors) {
                // Hands off to the panel's async apply, which rebuilds the effect from the current
                // selections.
                applyEffectAsync();
            }

            @Override
            public Completable loadColors() {
                // Flags the selected palette as adjusted, then pushes the picker's colors into the
                // palette item and PanelDataCenter.
                SkuUnit2.PaletteHolder selectedPalette = ((ColorListAdapter.ColorItem) getPaletteAdapter().getSelectedItem()).getSku();
                ColorPickerBuilder.getInstance().markAdjusted(selectedPalette.getSkuGuid(), selectedPalette.getId());
                return buildFinishCompletable();
            }

            @Override
            public void confirmUpload() {
                persistCurrentColors();
            }

            @Override
            public void refreshDisplay() {
                paletteAdapter.clearSelection();
            }

            @Override
            public void reset() {
                // Captures the selections and the edited look up front, so the async chain uses
                // the values from the moment reset was pressed. The order is: clear the adjusted
                // flag, reapply any stored colors, write the repository palette back to
                // PanelDataCenter, then remove the repository entry on the main thread. doFinally
                // closes the busy session whether the chain succeeds or fails.
                final SkuUnit2.PaletteHolder selectedPalette = ((ColorListAdapter.ColorItem) getPaletteAdapter().getSelectedItem()).getSku();
                final SkuUnit2.PatternHolder selectedPattern = ((BasePatternAdapter.PatternItem) getPatternAdapter().getSelectedItem()).getData();
                final DataEditCenter.EditCenterListener look = prepareEditCenter().getEditItem(getBeautyMode());
                final List<YMKPrimitiveData.ColorValue> colors = look.getColors();
                BusySession busySession = getBusySession();

                ColorPickerBuilder.getInstance().clearAdjusted(selectedPalette.getSkuGuid(), selectedPalette.getId());

                // defer builds each step only at subscription time, so the palette step reads the
                // repository after the first step's saveAndSync has written to it.
                addDisposable(Completable
                        .defer((Callable<CompletableSource>) () -> buildApplyCompletable(colors, look, selectedPalette, selectedPattern))
                        .andThen(Completable.defer((Callable<CompletableSource>) () -> buildPaletteCompletable(selectedPalette)))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(busySession::close)
                        .subscribe(() -> clearPalette(selectedPalette), RxSchedulers.ERROR_HANDLER));
            }

            private CompletableSource buildApplyCompletable(List<YMKPrimitiveData.ColorValue> colors, DataEditCenter.EditCenterListener look, SkuUnit2.PaletteHolder selectedPalette, SkuUnit2.PatternHolder selectedPattern) throws Exception {
                if (!CollectionUtils.isEmpty(colors)) {
                    // The cast to int truncates any fractional intensity, for example 62.7 becomes
                    // 62.
                    int alpha = (int) look.getIntensity();
                    applyColors(colors, alpha);
                    // After the selected colors are updated, the chain switches to the main thread
                    // before saving and re-applying.
                    return buildFinishCompletable()
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .andThen(Completable.fromRunnable((Runnable) () -> saveAndSync(colors, selectedPalette, selectedPattern)));
                } else {
                    // With no stored colors nothing is reapplied, and the chain goes straight on
                    // to the palette step.
                    return Completable.complete();
                }
            }

            // Re-triggers the effect apply, then records in the repository that this palette id
            // uses the selected pattern id.
            private void saveAndSync(List<YMKPrimitiveData.ColorValue> colors, SkuUnit2.PaletteHolder selectedPalette, SkuUnit2.PatternHolder selectedPattern) {
                setColorList(colors);
                ColorPickerRepository
                        .getInstance()
                        .setPattern(selectedPalette.getId(), selectedPattern.getId());
            }

            private CompletableSource buildPaletteCompletable(SkuUnit2.PaletteHolder paletteHolder) throws Exception {
                // Reads the repository entry for the palette id when subscribed and turns it into
                // a PanelDataCenter update.
                return io.reactivex.Observable.just(ColorPickerRepository.getInstance().get(paletteHolder.getId()))
                        .flatMapCompletable(palette -> buildPanelCompletable(palette));
            }

            private CompletableSource buildPanelCompletable(ColorPickerRepository.ColorPaletteData data) throws Exception  {
                // Converts the stored colors to the panel's format and updates the palette and
                // pattern GUIDs kept in that entry.
                return PanelDataCenter.updateColors(data.getPaletteGuid(), data.getPatternGuid(), PanelDataCenter.convertColors((Iterable<YMKPrimitiveData.ColorValue>) data.getColors()));
            }

            private void clearPalette(SkuUnit2.PaletteHolder paletteHolder) throws Exception {
                ColorPickerRepository.getInstance().remove(paletteHolder.getId());
            }

            @Override
            public void pressDown() {
                // While pressed, this previews the look with the repository's edited colors. The
                // current blush data is saved in pendingLook first, so pressUp can restore it.
                // Nothing happens if no blush item exists.
                DataEditCenter.EditCenterListener look = prepareEditCenter().getEditItem(getBeautyMode());
                if (look != null) {
                    pendingLook.set(LiveMakeupDataFactory.getBlushData());
                    applyEffectConfigAsync(applyEditLook(look));
                }
            }

            @Override
            public void pressUp() {
                // getAndSet(null) restores the look at most once per press, so a pressUp with no
                // matching pressDown does nothing.
                DataEditCenter.EditCenterListener look = pendingLook.getAndSet(null);
                if (look != null) {
                    applyEffectConfigAsync(applyEditLook(look));
                }
            }

            @Override
            public void onClose() {
                onColorPickerClosed();
            }

            Completable buildFinishCompletable() {
                // Only when a palette item is selected are the picker's colors copied into it and
                // its row redrawn. The casts below still read the selected palette and pattern
                // items either way.
                if (paletteAdapter.hasSelection()) {
                    ((ColorListAdapter.ColorItem) (paletteAdapter.getSelectedItem())).updateItems(colorPickerUnit.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }

                YMKPrimitiveData.ProductDataItem palette = (YMKPrimitiveData.ProductDataItem) ((ColorListAdapter.ColorItem) getPaletteAdapter().getSelectedItem()).getSku().getData();
                YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData) ((BasePatternAdapter.PatternItem) getPatternAdapter().getSelectedItem()).getData().getData();
                return PanelDataCenter.updateSelectedColors(palette, pattern, BeautyEffectRegistry.getInstance().getEffectState(), getBeautyMode());
            }

            DataEditCenter prepareEditCenter() {
                YMKPrimitiveData.ProductDataItem palette = (YMKPrimitiveData.ProductDataItem) ((ColorListAdapter.ColorItem) (paletteAdapter.getSelectedItem())).getSku().getData();
                YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData) ((BasePatternAdapter.PatternItem) (patternAdapter.getSelectedItem())).getData().getData();
                DataEditCenter editCenter = LiveMakeupDataFactory.buildMakeupLook();
                // Makes sure a blush edit item exists: the one already in the look if there is
                // one, otherwise the current blush data.
                editCenter.setEditItem(getBeautyMode(), editCenter.getEditItem(getBeautyMode()) != null ? editCenter.getEditItem(getBeautyMode()) : LiveMakeupDataFactory.getBlushData());
                // Stored colors for this palette and pattern pair override the look's colors.
                // Intensity comes from the first color, so colors with intensities [40, 70] give a
                // look intensity of 40.
                List<YMKPrimitiveData.ColorValue> colors = ColorPickerRepository.getInstance().getColors(palette.getGuid(), pattern.getGuid());
                if (!CollectionUtils.isEmpty(colors)) {
                    DataEditCenter.EditCenterListener look = editCenter.getEditItem(getBeautyMode());
                    look.setColors(colors);
                    look.setIntensity(colors.get(0).getIntensity());
                    editCenter.setEditItem(getBeautyMode(), look);
                }
                return editCenter;
            }

            // Stores the current look's colors, unless already stored for its palette and pattern.
            void persistCurrentColors() {
                DataEditCenter.EditCenterListener look = LiveMakeupDataFactory.getBlushData();
                if (ColorPickerRepository.getInstance().contains(look.getPaletteGuid(), look.getPatternGuid())) {
                    return;
                }
                ColorPickerRepository.ColorPaletteData storage = ColorPickerRepository.getInstance().get(look.getPaletteGuid());
                ImmutableList.Builder<YMKPrimitiveData.ColorValue> builder = ImmutableList.builder();
                // Stored palette colors are reused only when their count matches the look's count.
                // For example, 3 stored and 3 in the look uses the stored list, while 2 stored and
                // 3 in the look uses the look's colors.
                List<YMKPrimitiveData.ColorValue> colors = storage != null && storage.getColors().size() == look.getColors().size() ? storage.getColors() : look.getColors();
                for (int i = 0; i < colors.size(); ++i) {
                    YMKPrimitiveData.ColorValue colorValue = new YMKPrimitiveData.ColorValue(colors.get(i));
                    // Every saved color gets the look's intensity, truncated to int.
                    colorValue.setIntensity((int) look.getIntensity());
                    builder.add(colorValue);
                }
                ColorPickerRepository.ColorPaletteData model = new ColorPickerRepository.ColorPaletteData.ColorPaletteDataBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPaletteGuid(look.getPaletteGuid())
                        .setPatternGuid(look.getPatternGuid())
                        .setColors(builder.build())
                        .build();
                ColorPickerRepository.getInstance().save(model);
            }

            // Works like createApplyTask, but uses every color in the look plus the look's own
            // palette and pattern GUIDs. The picker is updated before the apply starts.
            private ListenableFuture<ApplyEffectCtrl.EffectConfig> applyEditLook(DataEditCenter.EditCenterListener look) {
                List<YMKPrimitiveData.ColorValue> colors = look.getColors();

                if (CollectionUtils.isEmpty(colors)) {
                    hideAnimation();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                // Sets every color in the look's list to the first color's intensity. For example,
                // [30, 80] becomes [30, 30].
                applyColors(colors, colors.get(0).getIntensity());

                ApplyEffectCtrl.EffectBuilder effectBuilder = effectCtrl.newEffectBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPatternGuid(look.getPatternGuid())
                        .setPaletteGuid(look.getPaletteGuid())
                        .setColors(colors)
                        .setSettings(BeautyEffectRegistry.getInstance().getEffectSettings());

                PanelDataCenter.updateEffectParams(getBeautyMode(), effectBuilder.getEffectParams(0));
                ApplyEffectCtrl.EffectConfig effectConfig = effectBuilder.build();
                return effectCtrl.apply(effectConfig);
            }
        });

        colorPickerUnit.init();
    }

    @Override
    void onSeriesSelected(SkuMetadata metadata) {
        // Passes the chosen series GUID to the picker as its sku id.
        colorPickerUnit.setSkuId(metadata.getGuid());
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean forShrinkPanel) {
        return new CameraPatternAdapter.LivePatternExAdapter(this, recyclerView, forShrinkPanel);
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean forExpandPanel) {
        return new CameraPaletteAdapter.LivePaletteExAdapter(getActivity(), forExpandPanel);
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return panelListener;
    }

    @Override
    DataEditCenter.EditCenterListener getSelectedLook() {
        // The selected look is always the factory's current blush data.
        return LiveMakeupDataFactory.getBlushData();
    }

    @Override
    protected void onPrePanelShow() {
        // The picker buttons stay disabled until onPostPanelShow has resolved colors.
        colorPickerUnit.setButtonsEnabled(false);
    }

    @Override
    protected void onPostPanelShow() {
        // While a color-picker sku download session is active, colors are resolved without the
        // registry. Otherwise the normal resolution path is used.
        List<YMKPrimitiveData.ColorValue> colors = SkuDownloader.ColorPickerSkuDownloader.isSessionActive()
                ? resolveColorsWithoutRegistry(skuUnit, getBeautyMode(), paletteAdapter)
                : resolveColors(skuUnit, getBeautyMode(), paletteAdapter);
        // An empty result passes alpha 0, and applyColors then leaves the buttons disabled.
        applyColors(colors, CollectionUtils.isEmpty(colors) ? 0 : colors.get(0).getIntensity());
    }

    /**
     * Overwrites the intensity of every color in the list with alpha, then shows the colors in the
     * picker and enables its buttons. A null or empty list only disables the buttons.
     */
    private void applyColors(List<YMKPrimitiveData.ColorValue> colors, int alpha) {
        if (!CollectionUtils.isEmpty(colors)) {
            for (YMKPrimitiveData.ColorValue color : colors) {
                color.setIntensity(alpha);
            }

            colorPickerUnit.setColors(colors);
            colorPickerUnit.setButtonsEnabled(true);
        } else {
            colorPickerUnit.setButtonsEnabled(false);
        }
    }

    /**
     * Returned by getSkuListener; each try-out sends a Blush feature event.
     */
    SkuPanel.FeatureRoomListener panelListener = new CameraBasePanel.TryoutListener() {
        @Override
        public void sendFeatureEvent() {
            new FeatureEventLogger(YMKFeatures.EventFeature.Blush).send();
        }
    };
}
