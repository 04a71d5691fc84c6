/*
 * Runs the eyelash try-on camera panel, which joins a pattern list, a palette list and a
 * color-picker unit. onActivityCreated builds the picker through isHangUpPassed, and every later
 * method that touches _ColorPickUnit depends on that having run. Applying a look reads the
 * selected palette and pattern items and a resolved color, records the builder in PanelDataCenter
 * at index 0, then hands the config to effectCtrl. The picker callbacks preview the current
 * selection while the button is held, restore the earlier look on release, and save or reset
 * adjusted colors. applyColors keeps the picker's colors and button state in step with whatever
 * was last applied.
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
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanelAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

public final class CameraEyelashesPanel extends CameraPatternPalettePanel
{
    /**
     * Handed out by getSkuListener; the panel is passed in so the listener is bound to this panel
     * as its outer instance.
     */
    SkuPanel.FeatureRoomListener m_SkuListener = new EyelashesPanelListener(this);
    /**
     * Assigned only in isHangUpPassed, so it stays null until onActivityCreated has run.
     */
    private ColorPickerUnit _ColorPickUnit;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Creates and initialises the color picker; this must come after the superclass setup so
        // that the adapters and skuUnit it reads are already in place.
        this.isHangUpPassed();
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected final ListenableFuture<ApplyEffectCtrl.EffectConfig>
    createApplyTask()
    {
        // These casts assume both adapters currently hold a selected item of the expected item
        // type.
        final String paletteId = ((ColorListAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getGuid();
        final String patternId = ((BasePatternAdapter.PatternItem) this.patternAdapter.getSelectedItem()).getGuid();
        final YMKPrimitiveData.ColorValue makeupColor = this.resolveFirstColor(this.skuUnit, this.getBeautyMode(), paletteAdapter);

        // With no resolvable color, nothing is sent to the effect controller; the loading
        // animation is hidden and the caller receives a failed future instead.
        if (makeupColor == null) {
            hideAnimation();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }

        final ApplyEffectCtrl.ConfigBuilder builder
                = this.effectCtrl.newBuilder()
                .setBeautyMode(this.getBeautyMode())
                .setPatternId(patternId)
                .setPaletteId(paletteId)
                .setColors(Collections.singletonList(makeupColor))
                .setStyle(BeautyEffectRegistry.getInstance().getStyle());
        // The builder is recorded before build() so the data center keeps the same settings that
        // are applied, at index 0 because only one color is sent.
        PanelDataCenter.record(getBeautyMode(), builder.setIndex(0));
        final ApplyEffectCtrl.EffectConfig config = builder.build();
        final ListenableFuture<ApplyEffectCtrl.EffectConfig> ret = this.effectCtrl.apply(config);
        // Runs on the main thread after the effect applies, and syncs the picker only while the
        // picker is hidden, so colors the user is editing are not overwritten.
        FutureHelper.addCallback(ret, new FutureCallbackAdapter<ApplyEffectCtrl.EffectConfig>()
        {
            @Override
            public void onSuccess()
            {
                if (!CameraEyelashesPanel.this._ColorPickUnit.isShowing()) {
                    CameraEyelashesPanel.this.applyColors(Collections.singletonList(makeupColor), makeupColor.getIntensity());
                }
            }
        }, CallingThread.MAIN);
        return ret;
    }

    /**
     * override void	updatePatternVisibility() in CameraPatternPalettePanel
     */
    @Override
    void updatePatternVisibility()
    {
        // Shows the pattern row only when there is a real choice: one pattern hides it, two or
        // more show it.
        this.setPatternVisible(this.getPatternAdapter().getItemCount() > 1);
    }

    @Override
    protected List<SkuUnit2.PatternHolder> createLocalSkuCompletable()
    {
        // A built-in SKU has no downloaded patterns, so one holder is built per default name for
        // this beauty mode, all sharing the same SKU; any other SKU uses the superclass list.
        if (this.skuUnit.isBuiltin()) {
            final List<SkuUnit2.PatternHolder> ret = new ArrayList<>();
            for (final String defaultName : LiveMakeupPanelAdapter.getDefaultNames(this.getBeautyMode())) {
                ret.add(new SkuUnit2.PatternHolder(this.skuUnit.getSku(), defaultName));
            }
            return ret;
        }
        return super.createLocalSkuCompletable();
    }

    @Override
    protected final CameraPaletteAdapter getPaletteAdapter()
    {
        return this.paletteAdapter;
    }

    @Override
    protected final CameraPaletteAdapter createPaletteAdapter(final boolean isFree)
    {
        // The adapter is picked from the SKU's sub type: EYELASHES gets the eyelash-specific
        // adapter, and every other sub type gets the generic live palette adapter.
        return (ItemSubType.of(this.getBeautyMode(), this.skuUnit.getSku().getSubType()) == ItemSubType.EYELASHES)
                ? new CameraPaletteAdapter.EyelashesAdapter(this.getActivity(), isFree)
                : new CameraPaletteAdapter.LivePaletteAdapter(this.getActivity(), isFree);
    }

    @Override
    protected final DataEditCenter.EditCenterListener getSelectedLook()
    {
        return LiveMakeupDataFactory.getEyeLashesData();
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener()
    {
        return this.m_SkuListener;
    }

    /**
     * Builds the picker unit with an anonymous config whose callbacks drive preview, save and
     * reset, then initialises it.
     */
    private void
    isHangUpPassed()
    {
        this._ColorPickUnit = ColorPickerUnit.create(this, new ColorPickerConfig() {
            // Holds the look saved by pressDown until pressUp restores it; getAndSet(null) there
            // makes each saved look restore at most once.
            private AtomicReference<DataEditCenter.EditCenterListener> m_holder = new AtomicReference<>();

            @Override
            public void
            setColorList(final List<YMKPrimitiveData.ColorValue> colors)
            {
                // The passed list is not read; the panel rebuilds its state through onSkuChanged.
                CameraEyelashesPanel.this.onSkuChanged();
            }

            @Override
            public Completable
            loadColors()
            {
                // Flags the selected SKU and palette pair as adjusted before the current colors
                // are saved by buildCompletable.
                final SkuUnit2.PaletteHolder paletteSku = ((ColorListAdapter.ColorItem) CameraEyelashesPanel.this.getPaletteAdapter().getSelectedItem()).getSku();
                ColorPickerBuilder.getInstance().markAdjusted(paletteSku.getSkuGuid(), paletteSku.getPaletteId());

                return this.buildCompletable();
            }

            @Override
            public void
            confirmUpload()
            {
                this.saveCurrentColors();
            }

            @Override
            public void
            refreshDisplay()
            {
                CameraEyelashesPanel.this.paletteAdapter.clearSelection();
            }

            @Override
            public void
            reset()
            {
                // Rebuilds the eyelash entry from the current selection plus any stored picker
                // colors; if it ends up with no colors, reset does nothing.
                final DataEditCenter.EditCenterListener listener = this.buildCurrentListener().getEditItem(CameraEyelashesPanel.this.getBeautyMode());
                final List<YMKPrimitiveData.ColorValue> colors = listener.getColors();
                if (CollectionUtils.isEmpty(colors)) {
                    return;
                }
                CameraEyelashesPanel.this.applyColors(colors, (int) listener.getIntensity());

                // Taken before subscribing and closed in doFinally, so the busy state ends whether
                // the save succeeds or fails.
                final BusySession busySession = CameraEyelashesPanel.this.getBusySession();

                // Clears the adjusted flag before saving, so the saved state reflects the reset
                // colors.
                ColorPickerBuilder.getInstance()
                        .clearAdjusted(listener.getSkuGuid(), listener.getPaletteGuid());

                // The subscription is registered with the panel's disposables, and the reapply
                // step runs on the main thread once the save completes.
                CameraEyelashesPanel.this.addDisposable(this.buildCompletable()
                                                          .observeOn(AndroidSchedulers.mainThread())
                                                          .doFinally(busySession::close)
                                                          .subscribe(
                                                                  () -> this.reapplyColors(colors),
                                                                  throwable -> onApplyError(throwable)
                                                          ));
            }

            private void
            onApplyError(final Throwable throwable) throws Exception
            {
                Log.e("CameraEyelashesPanel", "[onReset] failed.", throwable);
            }

            private void
            reapplyColors(final List<YMKPrimitiveData.ColorValue> colorValues) throws Exception
            {
                this.setColorList(colorValues);
            }

            @Override
            public void
            pressDown()
            {
                // Previews the look for the current selection while the button is held; the look
                // that was showing is kept first so pressUp can bring it back.
                final DataEditCenter.EditCenterListener listener = this.buildCurrentListener().getEditItem(CameraEyelashesPanel.this.getBeautyMode());

                if (listener != null) {
                    // Save currently applied look
                    this.m_holder.set(LiveMakeupDataFactory.getEyeLashesData());
                    // Apply the look built for the current selection
                    CameraEyelashesPanel.this.applyEffectConfigAsync(this.applyEditCenterListener(listener));
                }
            }

            @Override
            public void
            pressUp()
            {
                // Taking and clearing the saved look in one step means a release without a prior
                // press, or a second release, applies nothing.
                final DataEditCenter.EditCenterListener originLook = this.m_holder.getAndSet(null);
                if (originLook != null) {
                    // Apply the saved look
                    CameraEyelashesPanel.this.applyEffectConfigAsync(this.applyEditCenterListener(originLook));
                }
            }

            @Override
            public void
            openCamera()
            {
                CameraEyelashesPanel.this.openEditActivity();
            }

            Completable
            buildCompletable()
            {
                // When a palette item is selected, it is refreshed with the picker's current
                // colors, and setting the same position again makes the adapter redraw that item.
                if (CameraEyelashesPanel.this.paletteAdapter.hasSelection()) {
                    // Refresh the selected palette item with the picker's current name
                    ((ColorListAdapter.ColorItem) CameraEyelashesPanel.this.paletteAdapter.getSelectedItem()).updateItems(CameraEyelashesPanel.this._ColorPickUnit.getColors());
                    CameraEyelashesPanel.this.paletteAdapter.setSelectedPosition(CameraEyelashesPanel.this.paletteAdapter.getSelectedPosition());
                }

                // Saves the selected palette product, the selected pattern, the current style and
                // this beauty mode as one Completable for callers to subscribe to.
                return PanelDataCenter.save(
                        (YMKPrimitiveData.ProductDataItem) ((ColorListAdapter.ColorItem) CameraEyelashesPanel.this.getPaletteAdapter().getSelectedItem()).getSku().getData(),
                        (YMKPrimitiveData.Pattern) ((BasePatternAdapter.PatternItem) CameraEyelashesPanel.this.getPatternAdapter().getSelectedItem()).getData().getData(),
                        BeautyEffectRegistry.getInstance().getStyle(),
                        CameraEyelashesPanel.this.getBeautyMode()
                );
            }

            DataEditCenter
            buildCurrentListener()
            {
                final YMKPrimitiveData.ProductDataItem paletteSku = (YMKPrimitiveData.ProductDataItem) ((ColorListAdapter.ColorItem) CameraEyelashesPanel.this.paletteAdapter.getSelectedItem()).getSku().getData();
                final YMKPrimitiveData.Pattern patternSku = (YMKPrimitiveData.Pattern) ((BasePatternAdapter.PatternItem) CameraEyelashesPanel.this.patternAdapter.getSelectedItem()).getData().getData();

                // Builds a look and makes sure it has an eyelash entry, falling back to the
                // currently applied eyelash data when the built look has none.
                final DataEditCenter listeners = LiveMakeupDataFactory.buildMakeupLook();
                listeners.setEditItem(CameraEyelashesPanel.this.getBeautyMode(),
                        (listeners.getEditItem(CameraEyelashesPanel.this.getBeautyMode()) != null)
                                ? listeners.getEditItem(CameraEyelashesPanel.this.getBeautyMode())
                                : LiveMakeupDataFactory.getEyeLashesData()
                );
                // Stored picker colors for the palette and pattern ids replace the entry's colors,
                // and the intensity comes from the first color; for example, stored [c1 at 60, c2
                // at 40] sets intensity 60.
                final List<YMKPrimitiveData.ColorValue> findColor = ColorPickerRepository.getInstance().getColors(paletteSku.getId(), patternSku.getId());
                if (!CollectionUtils.isEmpty(findColor)) {
                    final DataEditCenter.EditCenterListener listener = listeners.getEditItem(CameraEyelashesPanel.this.getBeautyMode());
                    listener.setColors(findColor);
                    listener.setIntensity(findColor.get(0).getIntensity());
                    listeners.setEditItem(CameraEyelashesPanel.this.getBeautyMode(), listener);
                }
                return listeners;
            }

            void
            saveCurrentColors()
            {
                // Saves only when the repository has no entry yet for this palette and pattern
                // pair, so an existing adjusted entry is never overwritten here.
                final DataEditCenter.EditCenterListener listener = LiveMakeupDataFactory.getEyeLashesData();
                final boolean isSave = !ColorPickerRepository.getInstance().contains(listener.getPaletteGuid(), listener.getPatternGuid());

                if (isSave) {
                    final ColorPickerRepository.ColorPaletteData originalData
                            = ColorPickerRepository.getInstance().get(listener.getPaletteGuid());
                    final ImmutableList.Builder<YMKPrimitiveData.ColorValue> builderColor = ImmutableList.builder();
                    final List<YMKPrimitiveData.ColorValue> colorValues;
                    // The palette's stored colors are kept only when their count matches the
                    // applied look's; for example, 3 stored and 3 applied keeps the stored ones,
                    // but 3 stored and 2 applied uses the applied ones.
                    if ((originalData != null) && (originalData.getColors().size() == listener.getColors().size())) {
                        colorValues = originalData.getColors();
                    } else {
                        colorValues = listener.getColors();
                    }

                    for (int i = 0; i < colorValues.size(); i++) {
                        // Every saved color gets the look's single intensity, cast to int,
                        // whatever intensity the source color had.
                        final YMKPrimitiveData.ColorValue c = new YMKPrimitiveData.ColorValue(colorValues.get(i));
                        c.setIntensity((int)listener.getIntensity());
                        builderColor.add(c);
                    }

                    final ColorPickerRepository.ColorPaletteData data
                            = new ColorPickerRepository.ColorPaletteData.ColorPaletteDataBuilder()
                            .setBeautyMode(CameraEyelashesPanel.this.getBeautyMode())
                            .setPaletteGuid(listener.getPaletteGuid())
                            .setPatternGuid(listener.getPatternGuid())
                            .setColors(builderColor.build())
                            .build();
                    ColorPickerRepository.getInstance().save(data);
                }
            }

            private ListenableFuture<ApplyEffectCtrl.EffectConfig>
            applyEditCenterListener(final DataEditCenter.EditCenterListener listeners)
            {
                // An empty color list means nothing is applied: the animation is hidden and the
                // caller gets a failed future, matching createApplyTask.
                final List<YMKPrimitiveData.ColorValue> makeupColor = listeners.getColors();
                if (CollectionUtils.isEmpty(makeupColor)) {
                    CameraEyelashesPanel.this.hideAnimation();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                // The picker is updated before the effect is applied; applyColors also sets every
                // color in this list to the first color's intensity, in place.
                CameraEyelashesPanel.this.applyColors(makeupColor, makeupColor.get(0).getIntensity());

                // Unlike createApplyTask, this sends the listener's whole color list and takes the
                // pattern and palette ids from the listener, not from the adapters.
                final ApplyEffectCtrl.ConfigBuilder builder
                        = CameraEyelashesPanel.this.effectCtrl.newBuilder()
                        .setBeautyMode(CameraEyelashesPanel.this.getBeautyMode())
                        .setPatternId(listeners.getPatternGuid())
                        .setPaletteId(listeners.getPaletteGuid())
                        .setColors(makeupColor)
                        .setStyle(BeautyEffectRegistry.getInstance().getStyle());

                PanelDataCenter.record(CameraEyelashesPanel.this.getBeautyMode(), builder.setIndex(0));
                final ApplyEffectCtrl.EffectConfig config = builder.build();
                return CameraEyelashesPanel.this.effectCtrl.apply(config);
            }
        });

        this._ColorPickUnit.init();
    }

    @Override
    void onSeriesSelected(final SkuMetadata series)
    {
        // Passes the chosen series' SKU id to the picker so later picker actions refer to that
        // SKU.
        this._ColorPickUnit.setSkuId(series.getSkuId());
    }

    @Override
    protected void onPrePanelShow() {
        // Keeps the picker buttons disabled until onPostPanelShow has resolved colors and
        // re-enables them when any exist.
        _ColorPickUnit.setButtonsEnabled(false);
    }

    @Override
    protected void onPostPanelShow()
    {
        final List<YMKPrimitiveData.ColorValue> colors;
        // While a picker SKU download session is active, colors are resolved without the registry;
        // otherwise the normal resolution is used.
        if (SkuDownloader.ColorPickerSkuDownloader.isSessionActive()) {
            colors = this.resolveColorsWithoutRegistry(this.skuUnit, this.getBeautyMode(), this.paletteAdapter);
        } else {
            colors = this.resolveColors(this.skuUnit, this.getBeautyMode(), this.paletteAdapter);
        }

        // With no colors the intensity passed is 0, and applyColors then just disables the picker
        // buttons.
        this.applyColors(colors, CollectionUtils.isEmpty(colors) ? 0 : colors.get(0).getIntensity());
    }

    private void
    applyColors(final List<YMKPrimitiveData.ColorValue> colors, final int intensity)
    {
        // Changes each given color object in place, e.g. [a at 30, b at 70] with intensity 50
        // leaves both at 50; an empty list only disables the buttons and leaves the picker's
        // colors as they were.
        if (!CollectionUtils.isEmpty(colors)) {
            for (final YMKPrimitiveData.ColorValue overwrite : colors) {
                overwrite.setIntensity(intensity);
            }
            this._ColorPickUnit.setColors(colors);
            this._ColorPickUnit.setButtonsEnabled(true);
        } else {
            this._ColorPickUnit.setButtonsEnabled(false);
        }
    }
}
