/*
 * Runs the hair-dye camera panel and adds a color picker on top of CameraHairPanel. It works in
 * one of two modes, chosen on each call by isSkuSetSelected: a sku-set mode driven by pattern
 * metadata, and a single-palette mode driven by the selected palette item. onActivityCreated calls
 * initColorPicker, which builds a ColorPickerUnit around an anonymous ColorPickerConfig. The
 * config's callbacks (load, confirm, reset, press down/up, upload) build DataEditCenter edit data,
 * feed colors back into the picker and apply effects through effectCtrl. createApplyTask builds an
 * effect from the current selection, saves its setting and applies it, and when that finishes it
 * pushes the applied colors or live edit data back into the picker. All of this shares
 * colorPickerUnit with skuUnit, the adapters and the seek bars inherited from the base panel.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.skuset.SkuSet;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.skuset.SkuSetItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.JsonBaseResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuSetUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPatternRepository;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.future.FutureHelper;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.HairDyeParams;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Relies on members used unqualified and inherited from CameraHairPanel: skuUnit, paletteAdapter,
 * patternAdapter, colorSeekBar, shineSeekBar, effectCtrl and helpers such as applyEffectAsync and
 * resolveColors.
 */
public final class CameraHairCategoryPanel extends CameraHairPanel {
    /**
     * Assigned only in initColorPicker, which runs from onActivityCreated. onSkuGuidChanged,
     * onSeriesSelected, onPrePanelShow, onPostPanelShow and setColorList all dereference it, so
     * none of them may run before that point.
     */
    private ColorPickerUnit colorPickerUnit;
    private boolean resetPending;

    /**
     * Creates the picker unit with its mode-aware callbacks, initialises it and binds it to the
     * intensity and shine seek bars. In a color-picker download session it also removes the bottom
     * margin of the menu container.
     */
    private void initColorPicker() {
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerConfig() {

            // Holds the live hair dye data captured by pressDown so that pressUp can re-apply it.
            // getAndSet(null) empties it, so a second pressUp, or one whose pressDown saved
            // nothing, applies nothing.
            private AtomicReference<DataEditCenter.HairDyeEditData> savedDyeSetting = new AtomicReference<>();

            // The list argument is not read. In single-palette mode this only asks the base panel
            // to apply the effect again, and in sku-set mode it does nothing.
            @Override
            public void setColorList(List<YMKPrimitiveData.ColorValue> colorList) {
                if (!isSkuSetSelected()) {
                    applyEffectAsync();
                }
            }

            // Sku-set mode has nothing to load and completes at once. Single-palette mode flags
            // the selected sku/palette pair as adjusted in ColorPickerBuilder and then prepares
            // the panel from the picker's colors.
            @Override
            public io.reactivex.Completable loadColors() {
                if (isSkuSetSelected()) {
                    return io.reactivex.Completable.complete();
                }
                else {
                    // Requires a selected palette item that is a ColorListAdapter.ColorItem; the
                    // cast and getSku run without a selection check.
                    SkuUnit2.PaletteHolder paletteHolder = ((ColorListAdapter.ColorItem) getPaletteAdapter().getSelectedItem()).getSku();
                    ColorPickerBuilder.getInstance().markAdjusted(paletteHolder.getSkuGuid(), paletteHolder.getPaletteGuid());
                    return prepareColorPanel();
                }
            }

            @Override
            public void confirmUpload() {
                if (isSkuSetSelected()) {
                    ColorPickerBuilder.getInstance().markAdjusted(skuUnit.getPaletteLoader().getCurrentPanel().getSkuSet().getGuid());

                    DataEditCenter.HairDyeEditData hairDyeSetting = colorPickerUnit.getEditCenter().getHairDyeSetting();
                    if (null != hairDyeSetting) {
                        applyEffectConfigAsync(createApplyEffectFuture(hairDyeSetting));
                    }

                    buildCollectionStream()
                        .subscribeOn(AppContext.BACKGROUND_SCHEDULER)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(RxCallbacks.onComplete(() -> clearPatternSelection()));

                    // Runs straight after the subscribe call above, not after that stream
                    // completes, so the references are written from the edit data as it stands
                    // now.
                    updatePatternColorReferences();
                }
                else {
                    saveDefaultColors();
                }
            }

            // Declared to throw Exception so it fits the RxCallbacks completion action. The null
            // check covers a pattern adapter that has not been created.
            private void clearPatternSelection() throws Exception {
                //deselect pattern
                if (null != CameraHairCategoryPanel.this.patternAdapter) {
                    CameraHairCategoryPanel.this.patternAdapter.clearSelection();
                }
            }

            // Clears whichever list drives the current mode: the pattern list in sku-set mode, the
            // palette list otherwise.
            @Override
            public void refreshDisplay() {
                if (isSkuSetSelected()) {
                    //deselect pattern
                    if (null != patternAdapter) {
                        patternAdapter.clearSelection();
                    }
                }
                else {
                    paletteAdapter.clearSelection();
                }
            }

            // Sku-set mode rebuilds the edit data from the stored pattern, writes it into the
            // picker, refreshes the color references and clears the adjusted flag. It then
            // rebuilds the palettes and applies the result. Single-palette mode restores the
            // colors saved in ColorPickerRepository for the selected palette.
            @Override
            public void reset() {
                if (isSkuSetSelected()) {
                    resetPending = true;

                    final BusySession busySession = CameraHairCategoryPanel.this.getBusySession();
                    // In sku-set mode createEditData returns the picker's own edit center after
                    // changing it in place, so the call below hands that same object back to the
                    // picker.
                    final DataEditCenter editCenter = createEditData();

                    // Edit data must reach colorPickerUnit before updatePatternColorReferences,
                    // which reads it back through colorPickerUnit.getEditCenter().
                    applyEditCenterData(editCenter);

                    updatePatternColorReferences();

                    // Clearing the adjusted flag after the references are rewritten means the
                    // reset set is no longer reported as adjusted.
                    ColorPickerBuilder.getInstance().clearAdjusted(skuUnit.getPaletteLoader().getCurrentPanel().getSkuSet().getGuid());

                    // doFinally closes the busy session whether the rebuild completes, fails or is
                    // disposed; addDisposable ties the subscription to the panel's lifetime.
                    addDisposable(buildCollectionStream()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(busySession::close)
                        .subscribe(() -> applyEditCenter(editCenter), throwable -> logResetFailure(throwable)));

                }
                else {
                    // A missing hair dye setting or an empty color list ends the reset before a
                    // busy session is obtained, so no session needs closing on that path.
                    final DataEditCenter.HairDyeEditData hairDyeSetting = createEditData().getHairDyeSetting();
                    final List<YMKPrimitiveData.ColorValue> properColor = null == hairDyeSetting ? null : hairDyeSetting.getColors();
                    if (CollectionUtils.isEmpty(properColor)) {
                        return;
                    }

                    // Resolves to the config's own setColorList, not the panel's private one, so
                    // this triggers an effect re-apply in single-palette mode.
                    setColorList(properColor);

                    final BusySession busySession = CameraHairCategoryPanel.this.getBusySession();
                    // hairDyeSetting cannot be null here, because a non-empty properColor could
                    // only come from it.
                    ColorPickerBuilder.getInstance().clearAdjusted(hairDyeSetting.getSkuMetadata().getSkuGuid(), hairDyeSetting.getItemGuid());
                    addDisposable(
                        prepareColorPanel()
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .doFinally(busySession::close)
                            .subscribe(() -> applyPaletteList(properColor), throwable -> logResetFailureAsync(throwable))
                    );
                }
            }

            // Applies the reset edit data as a live effect and then clears the pattern selection;
            // it runs on the main thread after the palette rebuild.
            private void applyEditCenter(DataEditCenter editCenter) throws Exception {
                applyEffectConfigAsync(createApplyEffectFuture(editCenter.getHairDyeSetting()));

                //deselect pattern
                if (null != CameraHairCategoryPanel.this.patternAdapter) {
                    CameraHairCategoryPanel.this.patternAdapter.clearSelection();
                }
            }

            private void logResetFailure(final Throwable e1) throws Exception {
                Log.e("CameraHairCategoryPanel", "[onReset] failed.", e1);
            }

            private void logResetFailureAsync(final Throwable e1) throws Exception {
                Log.e("CameraHairCategoryPanel", "[onReset] failed.", e1);
            }

            // Calls the config's setColorList after the palette is prepared, which re-applies the
            // effect with the restored colors.
            private void applyPaletteList(final List<YMKPrimitiveData.ColorValue> properColor) throws Exception {
                setColorList(properColor);
            }

            // While the picker is held down this shows the effect built from the edit data. It
            // first saves the current live hair dye data so pressUp can restore it, and saves
            // nothing when there is no hair dye setting.
            @Override
            public void pressDown() {
                final DataEditCenter.HairDyeEditData dyeSetting = createEditData().getHairDyeSetting();
                if (null != dyeSetting ) {
                    savedDyeSetting.set(LiveMakeupDataFactory.getHairDyeData());
                    applyEffectConfigAsync(createApplyEffectFuture(dyeSetting));
                }
            }

            @Override
            public void pressUp() {
                final DataEditCenter.HairDyeEditData dyeSetting = savedDyeSetting.getAndSet(null);
                if (null != dyeSetting) {
                    applyEffectConfigAsync(createApplyEffectFuture(dyeSetting));
                }
            }

            // Delegates to the panel's onColorPickerClosed.
            @Override
            public void onClose() {
                CameraHairCategoryPanel.this.onColorPickerClosed();
            }

            // Only sku-set mode uploads anything. It reads the current panel's items, builds and
            // sends the request on the main thread, then clears the adjusted flag; the other mode
            // completes at once.
            @Override
            public io.reactivex.Completable uploadSkuSet() {
                if (isSkuSetSelected()) {
                    final SkuSet skuSet = skuUnit.getPaletteLoader().getCurrentPanel().getSkuSet();
                    final SkuSet.Info info = skuSet.getInfo();
                    return skuUnit.getPaletteLoader().getCurrentPanel().getItemsObservable()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .flatMap((io.reactivex.functions.Function<Collection<SkuSetItem>, io.reactivex.SingleSource<JsonBaseResponse>>) items -> buildSkuSetUpload(skuSet, info, items))
                        .flatMapCompletable(response -> afterSkuSetUpload(skuSet, response));
                }
                return io.reactivex.Completable.complete();
            }

            // Turns each set item into a (sku guid, item guid) pair and each supported pattern
            // into its guid, thumbnail, ombre range, ombre line offset and color references. It
            // wraps these with the set's fields into SkuSet2, serialises that with Gson and builds
            // a request tagged with the color-picker downloader's environment name. An exception
            // thrown here reaches the upload stream as an error through flatMap.
            private io.reactivex.SingleSource buildSkuSetUpload(SkuSet skuSet, SkuSet.Info info, Collection<SkuSetItem> items) throws Exception {
                final List<SkuSetListResponse.SkuItem> skuItemList = new ArrayList<>();
                for (SkuSetItem item : items) {
                    skuItemList.add(new SkuSetListResponse.SkuItem(item.getSkuGuid(), item.getItemGuid()));
                }

                final List<SkuSetListResponse.SupportedPattern> supportedPatternList = new ArrayList<>();
                for (SkuSetSupportedPattern pattern : skuUnit.getPaletteLoader().getCurrentPanel().getSupportedPatterns()) {
                    final SkuSetSupportedPattern.Style style = pattern.getStyle();
                    supportedPatternList.add(new SkuSetListResponse.SupportedPattern(
                        pattern.getPatternGuid(),
                        style.THUMBNAIL,
                        Float.valueOf(style.OMBRE_RANGE),
                        Float.valueOf(style.OMBRE_LINE_OFFSET),
                        pattern.getColorReferences()));
                }

                final SkuSetListResponse.SkuSet2 skuSetObject = new SkuSetListResponse.SkuSet2(
                    skuSet.getGuid(),
                    skuSet.getType(),
                    info.NAME,
                    info.THUMBNAIL,
                    info.SHOPPING_URL,
                    skuSet.getVendor(),
                    skuSet.getCustomerId(),
                    skuSet.getMakeupVersion(),
                    skuSet.getLastModified(),
                    skuItemList,
                    supportedPatternList);
                // Serialises the object a second time purely for the debug log; the request below
                // builds its own JSON.
                Log.debug("CameraHairCategoryPanel", "Upload sku set: " + GsonResponse.GSON.toJson(skuSetObject));

                return new NetworkRequestFactory
                    .GetStringPairRequest(
                        GsonResponse.GSON.toJson(skuSetObject),
                        SkuDownloader.ColorPickerSkuDownloader.getEnv().name()
                    )
                    .buildRequest();
            }

            // Clears the adjusted flag whatever status the response carries; the status is only
            // logged.
            private CompletableSource afterSkuSetUpload(SkuSet skuSet, JsonBaseResponse response) throws Exception {
                Log.debug("CameraHairCategoryPanel", "Upload sku set: " + response.getStatus());
                ColorPickerBuilder.getInstance().clearAdjusted(skuSet.getGuid());
                return io.reactivex.Completable.complete();
            }

            // Copies the picker's colors into the selected palette item and redraws that row, then
            // sets the shine bar from the color at the picker's selected index. It also passes the
            // selected item's product data to VenusHelper and to PanelDataCenter.preparePalette.
            // The selected index must lie within getColors(), and the product-data lines need a
            // selected item.
            io.reactivex.Completable prepareColorPanel() {
                if (paletteAdapter.hasSelection()) {
                    ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).setItems(colorPickerUnit.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition()); //needs to force UI update
                }
                CameraHairCategoryPanel.this.shineSeekBar.setProgress(colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex()).getShine());

                VenusHelper.getInstance().setProductData(((ColorListAdapter.ColorItem) CameraHairCategoryPanel.this.paletteAdapter.getSelectedItem()).getSku().getProductData());
                return PanelDataCenter.preparePalette(((ColorListAdapter.ColorItem) CameraHairCategoryPanel.this.getPaletteAdapter().getSelectedItem()).getSku().getProductData(),
                    BeautyEffectRegistry.getInstance().getEffectSetting(), CameraHairCategoryPanel.this.getBeautyMode());
            }

            // Completes at once outside sku-set mode; in sku-set mode it waits for the panel's
            // items and rebuilds a palette for each.
            io.reactivex.Completable buildCollectionStream() {
                if (isSkuSetSelected()) {
                    return skuUnit.getPaletteLoader().getCurrentPanel()
                        .getItemsObservable()
                        .flatMapCompletable(this::buildPanelColors);
                }
                else {
                    return io.reactivex.Completable.complete();
                }
            }

            // Every item in the set gets the same edit-center colors when they are non-empty;
            // otherwise it keeps its stored colors. The palettes are then prepared with the edit
            // center's effect setting. Completable.merge runs them together, completes when all
            // do, fails on the first error, and completes at once for an empty item collection.
            private CompletableSource buildPanelColors(Collection<SkuSetItem> items) throws Exception {
                final List<io.reactivex.Completable> singles = new ArrayList<>();
                for (SkuSetItem item : items) {
                    final YMKPrimitiveData.ProductDataItem dataItem = PanelDataCenter.getProductDataItem(item.getItemGuid());
                    DataEditCenter.HairDyeEditData hairDyeSetting = colorPickerUnit.getEditCenter().getHairDyeSetting();
                    if (null != hairDyeSetting && !CollectionUtils.isEmpty(hairDyeSetting.getColors())) {
                        dataItem.setColors(hairDyeSetting.getColors());
                    }
                    singles.add(PanelDataCenter.preparePalette(dataItem, colorPickerUnit.getEditCenter().getEffectSetting(), CameraHairCategoryPanel.this.getBeautyMode()));
                }
                return io.reactivex.Completable.merge(singles);
            }

            // Sku-set mode builds a HairDyeEditData from the set's pattern and the two seek bars
            // and stores it in the picker's edit center. If ColorPatternRepository has no pattern
            // for the set guid, the edit center keeps its previous setting. Single-palette mode
            // builds a fresh live look instead.
            DataEditCenter createEditData() {
                if (isSkuSetSelected()) {
                    final DataEditCenter editCenter = colorPickerUnit.getEditCenter();
                    final int shine = CameraHairCategoryPanel.this.shineSeekBar.getProgress();
                    final int intensity = CameraHairCategoryPanel.this.colorSeekBar.getProgress();

                    final SkuSetUnit.SkuSetPanel panel = skuUnit.getPaletteLoader().getCurrentPanel();
                    final SkuSetSupportedPattern pattern = ColorPatternRepository.getInstance().getPattern(panel.getSkuSet().getGuid());
                    if (null != pattern) {
                        final List<YMKPrimitiveData.ColorValue> colorValueList = SkuSetUnit.getPaletteColors(pattern);
                        final SkuMetadata metadata = SkuSetUnit.metadataOf(panel);
                        final List<String> paletteGuids = SkuSetUnit.SkuSetPanel.getPaletteGuids(pattern);
                        final String patternName = pattern.getPatternGuid();
                        final String ombreRangeText = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                        // A missing ombre entry becomes 0.0f; a present but non-numeric entry
                        // makes Float.valueOf throw NumberFormatException.
                        final float ombreRange = Float.valueOf(ombreRangeText == null ? "0" : ombreRangeText);
                        final String ombreLineOffsetText = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                        final float ombreLineOffset = Float.valueOf(ombreLineOffsetText == null ? "0" : ombreLineOffsetText);

                        DataEditCenter.EditCenterListener listener = new DataEditCenter.EditCenterListener(
                            metadata, patternName, "", null, colorValueList, shine);
                        listener.setSkuSetGuid(panel.getSkuSet().getGuid());
                        DataEditCenter.HairDyeEditData hairDyeSetting = new DataEditCenter.HairDyeEditData(listener, intensity);
                        hairDyeSetting.setOmbreRange(ombreRange);
                        hairDyeSetting.setOmbreLineOffset(ombreLineOffset);
                        hairDyeSetting.setPaletteGuids(paletteGuids);
                        // Intensity and shine lists follow the order of colorValueList, one entry
                        // per color; updatePatternColorReferences reads them by the same position
                        // as the palette guids.
                        hairDyeSetting.setColorIntensities(FluentIterable.from(colorValueList).transform(c-> getIntensity(c)).toList());
                        hairDyeSetting.setShineIntensities(FluentIterable.from(colorValueList).transform(c-> getShine(c)).toList());

                        editCenter.setHairDyeSetting(hairDyeSetting);
                    }

                    return editCenter;
                }
                else {
                    // Returns a bare DataEditCenter when the repository has no saved colors for
                    // the selected palette's guid. reset then stops early if that yields no hair
                    // dye colors.
                    final YMKPrimitiveData.ProductDataItem dataItem = ((ColorListAdapter.ColorItem) CameraHairCategoryPanel.this.getPaletteAdapter().getSelectedItem()).getSku().getProductData();
                    final ColorPickerRepository.ColorPaletteData colorData = ColorPickerRepository.getInstance().get(dataItem.getGuid());
                    if (null == colorData) {
                        return new DataEditCenter();
                    }

                    final DataEditCenter editCenter = LiveMakeupDataFactory.buildMakeupLook();
                    // Keeps the look's own hair dye setting when it has one, and otherwise falls
                    // back to the live hair dye data.
                    editCenter.setHairDyeSetting(null != editCenter.getHairDyeSetting() ? editCenter.getHairDyeSetting() : LiveMakeupDataFactory.getHairDyeData());

                    final List<YMKPrimitiveData.ColorValue> colors = colorData.getColors();
                    if (!CollectionUtils.isEmpty(colors) && null != editCenter.getHairDyeSetting()) {
                        final DataEditCenter.HairDyeEditData hairDyeSetting = editCenter.getHairDyeSetting();

                        hairDyeSetting.setColors(colors);
                        // Shine comes from the first saved color only; for example, saved colors
                        // with shines 40 and 70 give the setting a shine of 40.
                        hairDyeSetting.setShine(colors.get(0).getShine());

                        editCenter.setHairDyeSetting(hairDyeSetting);
                    }
                    return editCenter;
                }
            }

            private Integer getIntensity(YMKPrimitiveData.ColorValue c) {
                return ObjectUtils.wrap(c).getIntensity();
            }

            private Integer getShine(YMKPrimitiveData.ColorValue c) {
                return ObjectUtils.wrap(c).getShine();
            }

            // Records the default-look palette for the live hair dye item once: when the
            // repository already holds that item and default-look pair, nothing is written. A null
            // live setting is reported through Log.reportError and skipped.
            void saveDefaultColors() {
                final DataEditCenter.HairDyeEditData hairDyeSetting = LiveMakeupDataFactory.getHairDyeData();
                if (null == hairDyeSetting) {
                    Log.reportError("CameraHairCategoryPanel", "hairDyeSetting is null.", new Throwable("hairDyeSetting is null"));
                    return;
                }

                if (!ColorPickerRepository.getInstance().contains(hairDyeSetting.getItemGuid(), YMKPrimitiveData.Look.DEFAULT.getGuid())) {
                    final ColorPickerRepository.ColorPaletteData colorPaletteData = ColorPickerRepository.getInstance().get(hairDyeSetting.getItemGuid());
                    final ImmutableList.Builder<YMKPrimitiveData.ColorValue> paletteListBuilder = ImmutableList.builder();

                    //prepare palette colors
                    final List<YMKPrimitiveData.ColorValue> colors = null != colorPaletteData && colorPaletteData.getColors().size() == hairDyeSetting.getColors().size() ?
                        colorPaletteData.getColors() :
                        hairDyeSetting.getColors();
                    for (int index = 0; index < colors.size(); index++) {
                        //all palette colors have same shine
                        YMKPrimitiveData.ColorValue color = new YMKPrimitiveData.ColorValue(colors.get(index));
                        color.setShine((int) hairDyeSetting.getShine()); //set shine value from saved dye setting
                        paletteListBuilder.add(color);
                    }
                    final ColorPickerRepository.ColorPaletteData paletteData = new ColorPickerRepository.ColorPaletteData.ColorPaletteDataBuilder()
                        .setBeautyMode(CameraHairCategoryPanel.this.getBeautyMode())
                        .setPaletteGuid(hairDyeSetting.getItemGuid())
                        .setPatternGuid(YMKPrimitiveData.Look.DEFAULT.getGuid())
                        .setColors(paletteListBuilder.build())
                        .build();

                    ColorPickerRepository.getInstance().save(paletteData);
                }
            }

            // Rebuilds the first pattern's color references from the edit center and replaces the
            // panel's supported patterns with the result. It returns early when the edit center
            // has no hair dye setting, when the panel is EMPTY, or when the pattern has no parsed
            // references.
            private void updatePatternColorReferences() {
                if (isSkuSetSelected()) {
                    final SkuSetUnit.SkuSetPanel skuSetPanel = skuUnit.getPaletteLoader().getCurrentPanel();
                    final DataEditCenter.HairDyeEditData hairDyeSetting = colorPickerUnit.getEditCenter().getHairDyeSetting();
                    if (null == hairDyeSetting || skuSetPanel == SkuSetUnit.SkuSetPanel.EMPTY) {
                        return;
                    }

                    final List<Map<SkuSetSupportedPattern.ColorReferenceKeys, String>> colorReferenceMapList = new ArrayList<>();
                    final SkuSetSupportedPattern pattern = skuSetPanel.getFirstPattern();
                    if (null != pattern) {
                        final String colorReferencesJson = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
                        // Gson parses the COLOR_REFERENCES metadata JSON; a null or empty result
                        // stops the update at the check below.
                        List<SkuSetSupportedPattern.ColorReference> colorReferences = GsonResponse.GSON.fromJson(
                            colorReferencesJson,
                            new com.google.gson.reflect.TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {}.getType());
                        if (CollectionUtils.isEmpty(colorReferences)) {
                            return;
                        }

                        // Uses one map per palette guid and reads the reference, color intensity
                        // and shine intensity lists at the same index, so each of those lists must
                        // be at least as long as the guid list. For example, guids [p0, p1],
                        // reference indexes [2, 5], intensities [60, 80] and shines [30, 30] give
                        // {p0, 2, 60, 30} and {p1, 5, 80, 30}.
                        for (int index = 0; index < hairDyeSetting.getPaletteGuids().size(); index++) {
                            final String paletteGuid = hairDyeSetting.getPaletteGuids().get(index);
                            Map<SkuSetSupportedPattern.ColorReferenceKeys, String> colorReferenceMap = new EnumMap<>(SkuSetSupportedPattern.ColorReferenceKeys.class);
                            colorReferenceMap.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_guid, paletteGuid);
                            colorReferenceMap.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_color_index, String.valueOf(colorReferences.get(index).paletteColorIndex));
                            colorReferenceMap.put(SkuSetSupportedPattern.ColorReferenceKeys.color_intensity, String.valueOf(hairDyeSetting.getColorIntensities().get(index)));
                            colorReferenceMap.put(SkuSetSupportedPattern.ColorReferenceKeys.shine_intensity, String.valueOf(hairDyeSetting.getShineIntensities().get(index)));
                            colorReferenceMapList.add(colorReferenceMap);
                        }

                        // now update specific sku set supported pattern with colors references
                        final SkuSetSupportedPattern patternNew = new SkuSetSupportedPattern.Builder(skuSetPanel.getSkuSet().getGuid())
                            .setPatternGuid(pattern.getPatternGuid())
                            .setMetadata(PanelDataCenter.SupportedPatterns.buildMetadata(pattern,
                                    String.valueOf(hairDyeSetting.getOmbreLineOffset()),
                                    String.valueOf(hairDyeSetting.getOmbreRange()),
                                    GsonResponse.GSON.toJson(colorReferenceMapList, ArrayList.class)
                                ))
                            .build();

                        // The panel keeps only this rebuilt pattern, so any other supported
                        // patterns it held are dropped from memory.
                        skuSetPanel.setSupportedPatterns(Collections.singletonList(patternNew));
                        // Persisting runs separately from the in-memory update above and only logs
                        // on completion.
                        PanelDataCenter.SupportedPatterns.update(patternNew)
                            .subscribe(RxCallbacks.onComplete(() -> logPatternUpdateSuccess()));
                    }
                }
            }

            private void logPatternUpdateSuccess() throws Exception {
                Log.debug("CameraHairCategoryPanel", "updateSkuSetSupportedPattern success.");
            }

            // Builds and applies a hair dye effect straight from an edit setting rather than from
            // the current selection. The effect intensity comes from colorSeekBar, and the sku set
            // guid is sent only in sku-set mode. A null color list hides the animation and returns
            // an already-failed future.
            private ListenableFuture<ApplyEffectCtrl.EffectConfig> createApplyEffectFuture(DataEditCenter.HairDyeEditData  hairDyeSetting) {
                List<YMKPrimitiveData.ColorValue> makeupColorList = hairDyeSetting.getColors();
                if (makeupColorList == null) {
                    hideAnimation();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                final HairDyeParams.Builder paramsBuilder = new HairDyeParams.Builder();
                paramsBuilder.setColorReferences(HairDyeParams.createColorReferences(hairDyeSetting.getPaletteGuids(), makeupColorList))
                    .setOmbreLineOffset(hairDyeSetting.getOmbreLineOffset())
                    .setOmbreRange(hairDyeSetting.getOmbreRange())
                    .setEffectOptions(hairDyeSetting.getEffectOptions());

                // Calls the panel's setColorList, which only changes the picker in single-palette
                // mode.
                CameraHairCategoryPanel.this.setColorList(makeupColorList);

                ApplyEffectCtrl.EffectBuilder effectBuilder = CameraHairCategoryPanel.this.effectCtrl
                    .newEffectBuilder()
                    .setBeautyMode(CameraHairCategoryPanel.this.getBeautyMode())
                    .setItemGuid(hairDyeSetting.getItemGuid())
                    .setPatternGuid(hairDyeSetting.getPatternGuid())
                    .setColors(makeupColorList)
                    .setSkuSetGuid(CameraHairCategoryPanel.this.isSkuSetSelected()
                        ? CameraHairCategoryPanel.this.skuUnit.getPaletteLoader().getCurrentPanel().getSkuSet().getGuid() : "")
                    .setHairDyeParams(paramsBuilder.build())
                    .setIntensity(CameraHairCategoryPanel.this.colorSeekBar.getProgress())
                    .setEffectSettings(BeautyEffectRegistry.getInstance().getCurrentSettings());

                // Saves the first effect setting for the beauty mode before applying, so the
                // stored setting matches the effect being shown.
                PanelDataCenter.saveEffectSetting(CameraHairCategoryPanel.this.getBeautyMode(), effectBuilder.getSetting(0));

                ApplyEffectCtrl.EffectConfig effectConfig = effectBuilder.build();

                return CameraHairCategoryPanel.this.effectCtrl.applyEffect(effectConfig);
            }
        }
        );
        colorPickerUnit.init();
        colorPickerUnit.setSeekBarUnits(colorSeekBar, shineSeekBar);

        // Only a color-picker download session drops the bottom margin; other sessions keep the
        // layout's margin.
        if (SkuDownloader.ColorPickerSkuDownloader.isSessionActive()) {
            // drop the bottom margin of the menu container
            View menuContainer = findView(R.id.liveCamMenuContainer);
            // The cast requires the menu container's parent to be a RelativeLayout; any other
            // parent makes it throw ClassCastException.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menuContainer.getLayoutParams();
            lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, 0);
            menuContainer.setLayoutParams(lp);
        }
    }

    /**
     * Keeps the picker's sku id in step with the panel's selected sku; onSeriesSelected below does
     * the same from series metadata.
     */
    @Override
    protected void onSkuGuidChanged(String skuGuid) {
        colorPickerUnit.setSkuId(skuGuid);
    }

    /**
     * Sku-set mode is marked by the sentinel sku guid "SKU_SET_SKU_ID"; a null skuUnit or sku
     * means single-palette mode. It is checked again on every call, so asynchronous steps see the
     * mode current when they run.
     */
    private boolean isSkuSetSelected() {
        return null != skuUnit && null != skuUnit.getSku() && "SKU_SET_SKU_ID".equals(skuUnit.getSku().getSkuGuid());
    }

    @Override
    void onSeriesSelected(final SkuMetadata metadata) {
        colorPickerUnit.setSkuId(metadata.getSkuGuid());
    }

    /**
     * Buttons stay disabled until setColorList or applyEditCenterData decide they can be enabled.
     */
    @Override
    protected void onPrePanelShow() {
        colorPickerUnit.setButtonsEnabled(false);
    }

    /**
     * Sku-set mode loads the live look and live hair dye data into the picker. Single-palette mode
     * resolves the colors for the selected palette, skipping the effect registry only during a
     * color-picker session.
     */
    @Override
    protected void onPostPanelShow() {
        if (isSkuSetSelected()) {
            final DataEditCenter editCenter = LiveMakeupDataFactory.buildMakeupLook();
            editCenter.setHairDyeSetting(LiveMakeupDataFactory.getHairDyeData());
            applyEditCenterData(editCenter);
        }
        else {
            // The colors skip the effect registry only in a color-picker session.
            setColorList(SkuDownloader.ColorPickerSkuDownloader.isSessionActive() ?
                resolveColorsWithoutRegistry(this.skuUnit, getBeautyMode(), paletteAdapter) :
                resolveColors(this.skuUnit, getBeautyMode(), paletteAdapter));
        }
    }

    /**
     * Builds the effect from the current selection. skuItemId carries the sku set guid and
     * skuSetId carries the pattern or look guid, and these go to setSkuSetGuid and setPatternGuid
     * respectively. The setting is saved, the effect applied and a main-thread callback
     * synchronises the picker when it finishes.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectConfig> createApplyTask() {
        final List<YMKPrimitiveData.ColorValue> makeupColorList = new ArrayList<>();
        String look2ApplyId = "";
        String skuSetId = "";
        String skuItemId = "";
        final HairDyeParams.Builder paramsBuilder = new HairDyeParams.Builder();

        boolean isSkuSetSelected = isSkuSetSelected();
        SkuSetUnit.SkuSetPanel panel = null;
        if (isSkuSetSelected) {
            panel = skuUnit.getPaletteLoader().getCurrentPanel();

            String ombreRangeText = null;
            String ombreOffsetText = null;
            float ombreRange = 0.0f;
            float offset = 0.0f;

            skuItemId = panel.getSkuSet().getGuid();
            List<String> paletteList = new ArrayList<>(0);
            // An EMPTY panel leaves the color and palette lists empty and both ombre values at
            // 0.0f.
            if (panel != SkuSetUnit.SkuSetPanel.EMPTY) {
                SkuSetSupportedPattern pattern = panel.getFirstPattern();
                makeupColorList.addAll(SkuSetUnit.getPaletteColors(pattern));
                paletteList = SkuSetUnit.SkuSetPanel.getPaletteGuids(pattern);
                if (null != pattern) {
                    skuSetId = pattern.getPatternGuid();
                    ombreRangeText = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                    ombreRange = Float.valueOf(null != ombreRangeText ? ombreRangeText : "0");
                    ombreOffsetText = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                    offset = Float.valueOf(null != ombreOffsetText ? ombreOffsetText : "0");
                }
            }

            paramsBuilder
                .setColorReferences(HairDyeParams.createColorReferences(paletteList, makeupColorList))
                .setOmbreLineOffset(offset)
                .setOmbreRange(ombreRange);
        }
        else {
            // Without a palette adapter or a selected position, no effect can be built, so the
            // animation is hidden and an already-failed future is returned.
            if (paletteAdapter == null || paletteAdapter.getSelectedPosition() == -1) {
                Log.e("CameraHairCategoryPanel", "[applyEffect] - " + ((paletteAdapter == null) ? "palette adapter is null" : "palette adapter position is invalid (-1)"));
                hideAnimation();
                return Futures.immediateFailedFuture(new IllegalArgumentException("invalid activated position"));
            }

            look2ApplyId = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getItemGuid();
            SkuUnit2.PaletteHolder paletteHolder = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku();
            YMKPrimitiveData.ProductDataItem productDataItem = paletteHolder.getProductData();
            // Type 2 items apply all palette colors using indexed references built from the look's
            // palette color indexes and the lipstick color indexes. The look supplies the pattern
            // guid.
            if (productDataItem.getType() == 2) {
                makeupColorList.addAll(paletteHolder.getColors());
                final YMKPrimitiveData.Look look = PanelDataCenter.getLiveLook(look2ApplyId);
                final List<Integer> paletteColorIndexes = PanelDataCenter.getPaletteColorIndexes(look.getGuid(), paletteHolder.getPaletteGuid(), paletteAdapter.getSelectedPosition()).getValue();
                final YmkDatabase.LipstickColors.LipstickColorInfo lipstickColorInfo = PanelDataCenter.getLipstickColorInfo(look.getGuid(), paletteHolder.getPaletteGuid());
                final List<Integer> lipstickIndexList = new ArrayList<>();
                // The index string is comma-separated, and trim allows spaces, so "0, 2,3" becomes
                // [0, 2, 3]; an empty or non-numeric piece makes Integer.parseInt throw
                // NumberFormatException.
                final String[] indexes = lipstickColorInfo.getColorIndexes().split(",");
                for (String index: indexes) {
                    lipstickIndexList.add(Integer.parseInt(index.trim()));
                }
                final float ombreRange = look.getOmbreRange();
                final float ombreLineOffset = look.getOmbreLineOffset();
                // A value of -1.0f leaves that ombre value unset on the params builder.
                if (-1.0f != ombreRange) {
                    paramsBuilder.setOmbreRange(ombreRange);
                }
                if (-1.0f != ombreLineOffset) {
                    paramsBuilder.setOmbreLineOffset(ombreLineOffset);
                }

                paramsBuilder.setColorReferences(HairDyeParams.createIndexedColorReferences(Collections.singletonList(look2ApplyId), paletteColorIndexes, lipstickIndexList));
                paramsBuilder.setEffectOptions(BeautyEffectRegistry.getInstance().getEffectOptions(look2ApplyId));

                skuSetId = look.getGuid();
            }
            else {
                // Other item types use only the first resolved color. Its shine and intensity are
                // overwritten from the seek bars before it is applied.
                YMKPrimitiveData.ColorValue makeupColor = resolveFirstColor(skuUnit, getBeautyMode(), paletteAdapter);
                if (makeupColor == null) {
                    hideAnimation();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                makeupColor.setShine(shineSeekBar.getProgress());
                makeupColor.setIntensity(colorSeekBar.getProgress());
                makeupColorList.add(makeupColor);
                paramsBuilder.setColorReferences(HairDyeParams.createColorReferences(Collections.singletonList(look2ApplyId), makeupColorList));
            }

        }

        ApplyEffectCtrl.EffectBuilder effectBuilder = effectCtrl
            .newEffectBuilder()
            .setBeautyMode(getBeautyMode())
            .setItemGuid(look2ApplyId)
            .setPatternGuid(skuSetId)
            .setSkuSetGuid(skuItemId)
            .setColors(makeupColorList)
            .setHairDyeParams(paramsBuilder.build())
            .setEffectSettings(BeautyEffectRegistry.getInstance().getCurrentSettings());
        // panel is non-null only in sku-set mode, so the setting is saved with the set's metadata
        // there and plainly otherwise.
        if (null != panel) {
            PanelDataCenter.saveSkuSetEffectSetting(getBeautyMode(), effectBuilder.getSetting(0), SkuSetUnit.metadataOf(panel));
        }
        else {
            PanelDataCenter.saveEffectSetting(getBeautyMode(), effectBuilder.getSetting(0));
        }

        ApplyEffectCtrl.EffectConfig effectConfig = effectBuilder.build();
        final ListenableFuture<ApplyEffectCtrl.EffectConfig> future = effectCtrl.applyEffect(effectConfig);
        // The callback runs on the main thread and checks the mode again when the effect finishes.
        // Sku-set mode reloads the live data into the picker. Otherwise the applied colors are
        // pushed to the picker only while it is not showing, so an open picker keeps the user's
        // edits.
        FutureHelper.addCallback(future, new FutureCallbackAdapter<ApplyEffectCtrl.EffectConfig>() {
            @Override
            public void onFinished() {
                if (isSkuSetSelected()) {
                    final DataEditCenter editCenter = LiveMakeupDataFactory.buildMakeupLook();
                    editCenter.setHairDyeSetting(LiveMakeupDataFactory.getHairDyeData());
                    applyEditCenterData(editCenter);
                }
                else if (!colorPickerUnit.isShowing()) {
                    setColorList(makeupColorList);
                }
            }
        }, CallingThread.MAIN);

        return future;
    }

    /**
     * Acts only in single-palette mode: a non-empty list becomes the picker's colors and enables
     * its buttons, while a null or empty list disables them.
     */
    private void setColorList(List<YMKPrimitiveData.ColorValue> colorList) {
        if (!isSkuSetSelected()) {
            if (!CollectionUtils.isEmpty(colorList)) {
                colorPickerUnit.setColors(colorList);
                colorPickerUnit.setButtonsEnabled(true);
            }
            else {
                colorPickerUnit.setButtonsEnabled(false);
            }
        }
    }

    /**
     * Acts only in sku-set mode. It enables the buttons only when the edit data has palette guids
     * and the selected pattern is not at the default position. patternAdapter is used without a
     * null check, so it must exist by then.
     */
    private void applyEditCenterData(DataEditCenter editCenter) {
        if (isSkuSetSelected()) {
            colorPickerUnit.setEditCenter(editCenter);
            colorPickerUnit.setButtonsEnabled(null != editCenter.getHairDyeSetting() && !CollectionUtils.isEmpty(editCenter.getHairDyeSetting().getPaletteGuids()) &&
                !patternAdapter.isDefaultPosition(patternAdapter.getSelectedPosition()));
        }
    }

    @Override
    public final View getOverlayView() {
        // Returns null until the fragment's view exists.
        return null == getView() ? null : getView().findViewById(R.id.liveColorContainerView);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_unit_live_2gridview_camera_hair_category;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initColorPicker runs after the base setup so that colorSeekBar, shineSeekBar and the
        // view used by findView are in place when the picker is built.
        super.onActivityCreated(savedInstanceState);
        initColorPicker();
    }
}
