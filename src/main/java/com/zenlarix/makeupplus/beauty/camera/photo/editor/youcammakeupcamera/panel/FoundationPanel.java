/*
 * Live skin-toner panel that applies the selected palette colour through effectCtrl and keeps a
 * ColorPickerUnit in step with it. Setup runs from onActivityCreated, which creates and
 * initialises the picker. Its config callbacks load, reset, save and preview palette colours, and
 * they share the panel's paletteAdapter, effectCtrl and skuUnit. Each apply path saves an effect
 * snapshot before calling effectCtrl.apply, then pushes the applied colours into the picker
 * through applyColors. pressDown and pressUp share one saved-settings slot, so a hold previews the
 * picker's colours and the release puts back the look captured at press time.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.os.Bundle;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerConfig;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class FoundationPanel extends CameraPatternPalettePanel {
    // ColorPicker
    private ColorPickerUnit colorPickerUnit;

    /**
     * Handed out by getSkuListener; built with this panel so feature events report this panel's
     * tryout page.
     */
    SkuPanel.FeatureRoomListener skuListener = new FoundationEventListener(this);

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Creates and initialises colorPickerUnit; until this runs the field is null, and every
        // method that touches the picker depends on it.
        isHangUpPassed();
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.SKIN_TONER;
    }

    /**
     * Applies only the first resolved colour of the selected palette, keyed by that palette's
     * GUID.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectConfig> createApplyTask()
    {
        final String cacheKey = ((ColorListAdapter.ColorItem)this.paletteAdapter.getSelectedItem()).getPaletteGuid();
        final YMKPrimitiveData.ColorValue colorValue = resolveFirstColor(this.skuUnit, this.getBeautyMode(), this.paletteAdapter);
        // A null colour skips the apply, hides the animation and returns an already-failed future
        // instead of null.
        if (colorValue != null) {
            final ApplyEffectCtrl.ConfigBuilder builder = this.effectCtrl.newConfigBuilder().setBeautyMode(this.getBeautyMode()).setPaletteGuid(cacheKey).setColors(Collections.singletonList(colorValue)).setParameter(BeautyEffectRegistry.getInstance().getLiveSettings());
            PanelDataCenter.saveEffectSnapshot(this.getBeautyMode(), builder.buildSnapshot(0));
            final ApplyEffectCtrl.EffectConfig config = builder.build();
            final ListenableFuture<ApplyEffectCtrl.EffectConfig> result = this.effectCtrl.apply(config);
            // The success callback runs on the main thread because it updates picker views.
            FutureHelper.addCallback(result, new FutureCallbackAdapter<ApplyEffectCtrl.EffectConfig>() {
                @Override
                public void onSuccess() {
                    // While the picker is open it is left alone, so colours being edited there are
                    // not replaced by the applied one.
                    if (!colorPickerUnit.isShowing()) {
                        // Passing the colour's own intensity as alpha leaves that intensity as it
                        // was.
                        FoundationPanel.this.applyColors(Collections.singletonList(colorValue), colorValue.getIntensity());
                    }
                }
            }, CallingThread.MAIN);
            return result;
        }
        this.hideAnimation();
        return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
    }

    /**
     * Wires the picker's callbacks to this panel; savedSettings is the only state the config
     * itself keeps.
     */
    private void isHangUpPassed() {
        this.colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerConfig() {
            // Set by pressDown and taken by pressUp with getAndSet(null), so a release with no
            // prior capture restores nothing.
            private AtomicReference<DataEditCenter.FoundationSettings> savedSettings = new AtomicReference<>();

            @Override
            public void setColorList(final List<YMKPrimitiveData.ColorValue> makeupColors) {
                FoundationPanel.this.applyEffectAsync();
            }

            @Override
            public Completable loadColors() {
                final SkuUnit2.PaletteHolder paletteHolder = ((ColorListAdapter.ColorItem)FoundationPanel.this.getPaletteAdapter()
                        .getSelectedItem()).getSku();
                // Marks the selected SKU and item as adjusted before rebuilding; reset clears the
                // same pair.
                ColorPickerBuilder.getInstance().markAdjusted(paletteHolder.getSkuGuid(), paletteHolder.getItemGuid());

                return buildPaletteCompletable();
            }

            @Override
            public void confirmUpload() {
                savePalette();
            }

            @Override
            public void refreshDisplay() {
                FoundationPanel.this.paletteAdapter.clearSelection();
            }

            @Override
            public void reset() {
                final SkuUnit2.PaletteHolder paletteHolder = ((ColorListAdapter.ColorItem)
                        FoundationPanel.this.getPaletteAdapter()
                                .getSelectedItem())
                        .getSku();
                // buildEditSettings returns a bare DataEditCenter when the repository has no
                // palette for the product. Null settings or an empty colour list end reset before
                // the picker or palette change.
                final DataEditCenter.FoundationSettings settings = buildEditSettings()
                        .getFoundationSettings();
                final List<YMKPrimitiveData.ColorValue> colors = settings != null ? settings.getColors() : null;
                if (CollectionUtils.isEmpty((Collection<?>)colors)) {
                    return;
                }

                // The cast to int drops any fractional part of the stored intensity.
                applyColors(colors, (int)settings.getIntensity());
                // The busy session is closed by doFinally on both success and error; the result is
                // handled on the main thread.
                final BusySession busySession = getBusySession();
                ColorPickerBuilder.getInstance().clearAdjusted(paletteHolder.getSkuGuid(), paletteHolder.getItemGuid());
                // On success the stored colours go back through setColorList, which re-applies the
                // effect. On failure the error is only logged.
                FoundationPanel.this.addDisposable(buildPaletteCompletable().observeOn(AndroidSchedulers.mainThread()).doFinally(busySession::close)
                                                                                       .subscribe(() -> onResetComplete(colors), e -> logResetError(e)));
            }

            private void onResetComplete(final List<YMKPrimitiveData.ColorValue> colors) throws Exception {
                setColorList(colors);
            }

            private void logResetError(final Throwable e) throws Exception {
                Log.e("CameraFoundationPanel", "[onReset] failed.", e);
            }

            @Override
            public void pressDown() {
                final DataEditCenter.FoundationSettings foundationSettings = buildEditSettings()
                        .getFoundationSettings();
                // Captures the current skin-toner data only when there are picker settings to
                // preview, so pressUp has something to restore.
                if (foundationSettings != null) {
                    savedSettings.set(LiveMakeupDataFactory.getSkinTonerData());
                    FoundationPanel.this.applyEffectConfigAsync(applySettings(foundationSettings));
                }
            }

            @Override
            public void pressUp() {
                // Takes the saved settings and clears the slot in one step, so the look is
                // restored once per press.
                final DataEditCenter.FoundationSettings oldSettings = savedSettings.getAndSet(null);
                if (oldSettings != null) {
                    FoundationPanel.this.applyEffectConfigAsync(applySettings(oldSettings));
                }
            }

            @Override
            public void onClose() {
                FoundationPanel.this.onColorPickerClosed();
            }

            // Writes the picker's colours into the selected palette item and redraws its row
            // before reloading the product palette with the live settings.
            Completable buildPaletteCompletable() {
                if (paletteAdapter.hasSelection()) {
                    ((ColorListAdapter.ColorItem)paletteAdapter.getSelectedItem())
                            .updateItems(colorPickerUnit.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }

                return PanelDataCenter.loadProductPalette((YMKPrimitiveData.ProductDataItem)((ColorListAdapter.ColorItem)FoundationPanel.this.getPaletteAdapter().getSelectedItem()).getSku().getData(),
                        BeautyEffectRegistry.getInstance().getLiveSettings(), getBeautyMode());
            }

            // Starts from the current look, falls back to skin-toner data when the look has no
            // foundation settings, then overlays the saved palette.
            DataEditCenter buildEditSettings() {
                final YMKPrimitiveData.ProductDataItem product = (YMKPrimitiveData.ProductDataItem)((ColorListAdapter.ColorItem)FoundationPanel.this.getPaletteAdapter()
                        .getSelectedItem()).getSku().getData();
                ColorPickerRepository.ColorPaletteData colorPaletteData = ColorPickerRepository.getInstance()
                        .get(product.getGuid());
                if (colorPaletteData == null) {
                    return new DataEditCenter();
                }
                DataEditCenter ret = LiveMakeupDataFactory.buildMakeupLook();
                ret.setFoundationSettings(
                        ret.getFoundationSettings() != null ? ret.getFoundationSettings() : LiveMakeupDataFactory.getSkinTonerData());
                List<YMKPrimitiveData.ColorValue> list = colorPaletteData.getColors();
                if (!CollectionUtils.isEmpty((Collection<?>)list)) {
                    DataEditCenter.FoundationSettings settings = ret.getFoundationSettings();
                    settings.setColors(list);
                    // Intensity comes from the first colour. Saved colours [c0 at 60, c1 at 40]
                    // give settings intensity 60.
                    settings.setIntensity(list.get(0)
                                   .getIntensity());
                    ret.setFoundationSettings(settings);
                }
                return ret;
            }

            // Persists the current skin-toner palette under its GUID, with the DEFAULT source name
            // as the pattern GUID.
            void savePalette() {
                DataEditCenter.FoundationSettings item = LiveMakeupDataFactory.getSkinTonerData();
                boolean isDefaultColorPalette = ColorPickerRepository.getInstance()
                        .contains(item.getPaletteGuid(), YMKPrimitiveData.SourceType.DEFAULT.getName());
                // A palette already stored under that GUID with the DEFAULT name is not written
                // again.
                if (isDefaultColorPalette) {
                    return;
                }
                ColorPickerRepository.ColorPaletteData savedPalette = ColorPickerRepository.getInstance()
                        .get(item.getPaletteGuid());
                List<YMKPrimitiveData.ColorValue> colors;
                // The saved colours are reused only when their count matches. Three saved colours
                // against two current ones means the current two are stored.
                if (savedPalette != null && savedPalette.getColors().size() == item.getColors().size()) {
                    colors = savedPalette.getColors();
                } else {
                    colors = item.getColors();
                }
                ImmutableList.Builder<YMKPrimitiveData.ColorValue> builder = ImmutableList.builder();
                for (int i = 0; i < colors.size(); ++i) {
                    // Each entry is a new ColorValue built from the source colour, with its
                    // intensity set to the item's intensity cast to int.
                    YMKPrimitiveData.ColorValue baseColor = new YMKPrimitiveData.ColorValue(colors.get(i));
                    baseColor.setIntensity((int)item.getIntensity());
                    builder.add(baseColor);
                }
                ColorPickerRepository.ColorPaletteData palette =
                        new ColorPickerRepository.ColorPaletteData.ColorPaletteDataBuilder()
                                .setBeautyMode(getBeautyMode())
                                .setPaletteGuid(item.getPaletteGuid())
                                .setPatternGuid(YMKPrimitiveData.SourceType.DEFAULT.getName())
                                .setColors(builder.build()).build();
                ColorPickerRepository.getInstance().save(palette);
            }

            // Like createApplyTask, but applies the whole colour list, takes the palette GUID from
            // the given item and adds no success callback.
            private ListenableFuture<ApplyEffectCtrl.EffectConfig> applySettings(final DataEditCenter.EditCenterListener item) {
                List<YMKPrimitiveData.ColorValue> colors = item.getColors();
                if (CollectionUtils.isEmpty((Collection<?>)colors)) {
                    hideAnimation();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                // The picker is updated before the apply starts, using the first colour's
                // intensity for all colours.
                applyColors(colors, colors.get(0)
                                          .getIntensity());
                final ApplyEffectCtrl.ConfigBuilder builder = effectCtrl.newConfigBuilder().setBeautyMode(getBeautyMode()).setPaletteGuid(item.getPaletteGuid()).setColors(colors).setParameter(BeautyEffectRegistry.getInstance().getLiveSettings());
                PanelDataCenter.saveEffectSnapshot(getBeautyMode(), builder.buildSnapshot(0));
                final ApplyEffectCtrl.EffectConfig config = builder.build();
                return effectCtrl.apply(config);
            }
        });
        colorPickerUnit.init();
    }

    @Override
    void onSeriesSelected(final SkuMetadata item) {
        // A newly chosen series passes its SKU id to the picker.
        this.colorPickerUnit.setSkuId(item.getSkuId());
    }

    @Override
    boolean isItemsReady()
    {
        // Items count as ready once the palette adapter has a selection.
        return this.paletteAdapter.hasSelection();
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(final boolean includeNoneItem) {
        return new CameraPaletteAdapter.LivePaletteAdapter(this.getActivity(), includeNoneItem);
    }

    @Override
    DataEditCenter.EditCenterListener getSelectedLook()
    {
        // The selected look is always the current skin-toner data from LiveMakeupDataFactory.
        return LiveMakeupDataFactory.getSkinTonerData();
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return skuListener;
    }

    @Override
    protected void onPrePanelShow() {
        // Picker buttons stay disabled until onPostPanelShow resolves colours; applyColors turns
        // them back on only for a non-empty list.
        this.colorPickerUnit.setButtonsEnabled(false);
    }

    @Override
    protected void onPostPanelShow() {
        List<YMKPrimitiveData.ColorValue> list;
        // While a ColorPickerSkuDownloader session is active, colours are resolved through the
        // variant that skips the registry.
        if (SkuDownloader.ColorPickerSkuDownloader.isSessionActive()) {
            list = resolveColorsWithoutRegistry(skuUnit, getBeautyMode(), paletteAdapter);
        } else {
            list = resolveColors(skuUnit, getBeautyMode(), paletteAdapter);
        }
        // An empty list leaves the picker disabled; the alpha is then unused.
        applyColors(list, CollectionUtils.isEmpty((Collection<?>)list) ? 0 : list.get(0)
                              .getIntensity());
    }

    /**
     * Overwrites the intensity of every entry in the given list in place. For example, alpha 50 on
     * [c0 at 30, c1 at 70] makes both 50; the list is then passed to the picker and its buttons
     * are enabled.
     */
    private void applyColors(final List<YMKPrimitiveData.ColorValue> list, final int alpha) {
        if (!CollectionUtils.isEmpty((Collection<?>)list)) {
            for (final YMKPrimitiveData.ColorValue colorValue : list) {
                colorValue.setIntensity(alpha);
            }
            colorPickerUnit.setColors(list);
            colorPickerUnit.setButtonsEnabled(true);
        } else {
            // If isEmpty reports the list empty, the picker keeps its colours and only its buttons
            // are disabled.
            colorPickerUnit.setButtonsEnabled(false);
        }
    }
}
