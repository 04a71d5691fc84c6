/*
 * Runs the hair-dye editing panel, where the user colors hair in one of three ways: a single
 * palette from the color grid, a two-color palette in the perfect-style unit, or a mixed-color sku
 * set from the multi-color grid. onActivityCreated builds the views, seek bars and sku units, then
 * the color picker. prepareTemplate builds the grids and the category toggle, then loads either
 * palettes or sku sets. User choices go through setPalette/applyPalette or selectSkuSetPanel into
 * updateColors or applyEditData. Those rebuild the HairDyeEditData in the edit center through
 * updateEditData and hand it to a Stylist task in applyEffect. State shared across these paths:
 * styleSession, currentCategory, needsRefresh, initialEmpty and originalSession.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.hairdye;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKFeatureRoomOperationEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSavingPageEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase.LipstickColors;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.skuset.SkuSet;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.skuset.SkuSetItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ColorImageUrls;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.JsonBaseResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.DirtyWorkUnitFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SkuSetProductItemInfoUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UiSession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuSetUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnitHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuDownloader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPatternRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.multicolor.adapter.MultiColorAdapter;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.rx.CompletableObservers;
import com.pf.common.rx.ErrorConsumers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.AsyncLoader;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import w.dialogs.BusyIndicatorDialog;

public class HairDyePanel extends EditingSessionPanel {
    private static final String TAG = "HairDyePanel";

    /**
     * The two palette-list categories that the category toggle moves between. stringId is the
     * label written into paletteCategoryText.
     */
    private enum PaletteCategory {
        ONE_COLOR(R.string.hair_dye_multi_color_category_one_color, 1),
        TWO_COLORS(R.string.hair_dye_multi_color_category_two_colors, 2);

        private final int stringId;
        private final int colorCount;

        PaletteCategory(final int stringId, final int colorCount) {
            this.stringId = stringId;
            this.colorCount = colorCount;
        }
    }

    /**
     * Endless ONE_COLOR, TWO_COLORS, ONE_COLOR… sequence, advanced on each category click. It must
     * stay in step with currentCategory, which is why setCategory calls syncCategoryIterator after
     * setting the field directly.
     */
    private final Iterator<PaletteCategory> categoryIterator = Iterables.cycle(
            PaletteCategory.ONE_COLOR,
            PaletteCategory.TWO_COLORS).iterator();

    /**
     * Takes the first element, ONE_COLOR, from the iterator, so the first category click yields
     * TWO_COLORS.
     */
    private PaletteCategory currentCategory = categoryIterator.next();

    private View manualButton;

    private Animation tryFineTuneAnimation;

    private SeekBarUnit colorSeekBar, shineSeekBar;

    private PerfectStyleUnit perfectStyleUnit;
    private RecyclerView colorGridView;
    private HairDyePaletteAdapter paletteAdapter;
    private View paletteCategoryView;
    private TextView paletteCategoryText;

    private RecyclerView multiColorGridView;
    private MultiColorAdapter multiColorAdapter;

    private ColorPickerUnit colorPickerUnit;
    private HairDyeFineTuneDialog fineTuneDialog;
    /**
     * Holds the current sku, palette and pattern, and, once initSkuSetUnit has run, the SkuSetUnit
     * as its palette loader. Nearly every selection query in the panel reads from here.
     */
    SkuUnit2 styleSession;
    /**
     * Hair dye data captured in prepareTemplate only when the sku supports two colors and the
     * template names a look. canRestoreOriginal compares against it, and loadPalettes uses it to
     * drop the matching palette from the list.
     */
    DataEditCenter.HairDyeEditData originalSession;
    SkuSetProductItemInfoUnit productItemInfoUnit;

    /**
     * Set true whenever a sku set panel is selected or reset. updateColorPickerState consumes it
     * once, saving the pattern and rebinding the picker to the edit center, then clears it.
     */
    private boolean needsRefresh;
    /**
     * True only if no palette guid had been edited when the panel opened. Every palette load sets
     * it true again. It gates loading default intensities in selectPalette and applyPalette.
     */
    private boolean initialEmpty;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_hair_dye, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initColorPicker();
    }

    /**
     * Each ColorPickerConfig callback branches on isSkuSetSelected. In sku set mode it works on
     * the palette loader's current SkuSetPanel and its palettes; otherwise it works on the
     * selected ColorItem of paletteAdapter. The compare handler shows the edit returned by
     * buildEditCenter while the compare button is held, and hides it on release.
     */
    private void initColorPicker() {
        final ColorPickerUnit.EditCompareHandler editCompareHandler = new ColorPickerUnit.EditCompareHandler(this);
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerConfig() {
            @Override
            public void setColorList(final List<YMKPrimitiveData.ColorValue> colors) {
                // Re-renders only in palette mode; in sku set mode edited colors reach the photo
                // through confirmUpload and applySkuSetPalettes instead.
                if (!isSkuSetSelected()) {
                    updateColors(true, false);
                }
            }

            @Override
            public Completable loadColors() {
                if (isSkuSetSelected()) {
                    return Completable.complete();
                }
                // Marks the selected sku and palette as adjusted, then persists the picker colors
                // through applyPaletteColors. Assumes the adapter's selected item is a ColorItem.
                final SkuUnit2.PaletteHolder holder = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku();
                ColorPickerBuilder.getInstance().markAdjusted(holder.getSkuGuid(), holder.getPaletteGuid());
                return applyPaletteColors();
            }

            @Override
            public void confirmUpload() {
                if (isSkuSetSelected()) {
                    // Marks the set adjusted and re-renders the current edit data. It then writes
                    // the edited colors into every palette of the set in the background and
                    // refreshes the multi-color grid once that finishes. updateSkuSetPattern runs
                    // immediately on the main thread without waiting for the palette saves.
                    ColorPickerBuilder.getInstance().markAdjusted(styleSession.getPaletteLoader().getCurrentPanel().getSkuSet().getGuid());
                    applyEditData(true, false, false);
                    applySkuSetPalettes().subscribeOn(AppContext.BACKGROUND_SCHEDULER).observeOn(AndroidSchedulers.mainThread()).subscribe(CompletableObservers.of(new Action() {
                        @Override
                        public void run() throws Exception {
                            if (multiColorAdapter != null) {
                                multiColorAdapter.refresh();
                            }
                        }
                    }));
                    updateSkuSetPattern();
                } else {
                    // Palette mode stores the edit's colors in the picker repository, but only if
                    // that palette is not stored there yet.
                    savePaletteColors();
                }
            }

            @Override
            public void refreshDisplay() {
                if (isSkuSetSelected()) {
                    if (multiColorAdapter != null) {
                        multiColorAdapter.refresh();
                    }
                } else {
                    paletteAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void reset() {
                // Rebuilds the edit from the seek bars and the repository pattern, and sets
                // needsRefresh so updateColorPickerState re-saves the pattern and rebinds the
                // picker. It then clears the set's adjusted mark, rewrites its palettes and
                // renders. doFinally closes the busy session on success and on error alike.
                if (isSkuSetSelected()) {    // multi color
                    needsRefresh = true;
                    final BusySession busySession = beginBusy();
                    final DataEditCenter.HairDyeEditData data = buildEditCenter().getHairDyeData();
                    getEditCenter().setHairDyeData(data);
                    updateColorPickerState(data);
                    updateSkuSetPattern();

                    ColorPickerBuilder.getInstance().clearAdjusted(styleSession.getPaletteLoader().getCurrentPanel().getSkuSet().getGuid());
                    addDisposable(applySkuSetPalettes().observeOn(AndroidSchedulers.mainThread())
                            .doFinally(busySession::close)
                            .subscribe(new Action() {
                                       @Override
                                       public void run() throws Exception {
                                           applyEditData(true, false, false);
                                           if (multiColorAdapter != null) {
                                               multiColorAdapter.refresh();
                                           }
                                       }
                                   }, new Consumer<Throwable>() {
                                       @Override
                                       public void accept(final Throwable ex) throws Exception {
                                           Log.e(TAG, "[onReset] failed.", ex);
                                       }
                                   }
                            )
                    );
                } else {    // one color
                    final DataEditCenter.HairDyeEditData data = buildEditCenter().getHairDyeData();
                    final List<YMKPrimitiveData.ColorValue> colors = data.getColors();

                    // Returning here happens before any busy session is opened, so there is
                    // nothing to close.
                    if (CollectionUtils.isEmpty(colors)) {
                        return;
                    }
                    updateColorPickerState(data);
                    final BusySession busySession = beginBusy();
                    // Clears the adjusted mark for the edit's sku and palette, re-saves the
                    // palette, then pushes the colors captured above back into the list through
                    // setColorList, which re-renders.
                    ColorPickerBuilder.getInstance().clearAdjusted(data.getSkuMetadata().getGuid(), data.getPaletteGuid());
                    addDisposable(applyPaletteColors().observeOn(AndroidSchedulers.mainThread())
                            .doFinally(busySession::close)
                            .subscribe(new Action() {
                                       @Override
                                       public void run() throws Exception {
                                           setColorList(colors);
                                       }
                                   }, new Consumer<Throwable>() {
                                       @Override
                                       public void accept(final Throwable ex) throws Exception {
                                           Log.e(TAG, "[onReset] failed.", ex);
                                       }
                                   }
                            )
                    );
                }
            }

            @Override
            public void openCamera() {
                if (isSkuSetSelected()) {
                    // putStringArrayListExtra takes an ArrayList, so the selected sku set guids
                    // are copied into one.
                    final ArrayList<String> mixColorsIdList = new ArrayList<>();
                    mixColorsIdList.addAll(SkuDownloader.ColorPickerSkuDownloader.getSelectedSkus());
                    startActivity(new Intent(getContext(), CameraActivity.class)
                            .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                            .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                            .putStringArrayListExtra("SkuSetGuids", mixColorsIdList)
                            .putExtra("HairCamTab", true)
                            .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
                } else {
                    // The selected product's guid is sent as both the SkuItemGuid and the
                    // PaletteGuid extra.
                    final YMKPrimitiveData.ProductDataItem productData = (YMKPrimitiveData.ProductDataItem) ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku().getData();
                    startActivity(new Intent(getContext(), CameraActivity.class)
                            .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                            .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                            .putExtra("SkuGuid", styleSession.getSku().getGuid())
                            .putExtra("SkuItemGuid", productData.getGuid())
                            .putExtra("PaletteGuid", productData.getGuid())
                            .putExtra("HairCamTab", true)
                            .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
                }
            }

            @Override
            public void pressDown() {
                // In sku set mode buildEditCenter writes into the live edit center and returns it.
                // In palette mode it returns a modified copy, so the compare view leaves the real
                // edit untouched.
                editCompareHandler.show(colorPickerUnit, buildEditCenter());
            }

            @Override
            public void pressUp() {
                editCompareHandler.hide(colorPickerUnit);
            }

            @Override
            public Completable uploadSkuSet() {
                // Serialises the current set for upload. Each item becomes a SkuItem of sku guid
                // and item guid. Each supported pattern becomes a SupportedPattern with its
                // thumbnail, ombre range and line offset parsed as floats, and its color
                // references. The JSON is posted together with the downloader's environment name.
                // A parse failure thrown inside flatMap reaches the subscriber as an error. On a
                // response, the set's adjusted mark is cleared.
                if (isSkuSetSelected()) {
                    final SkuSet set = styleSession.getPaletteLoader().getCurrentPanel().getSkuSet();
                    final SkuSet.Info info = set.getInfo();
                    return styleSession.getPaletteLoader().getCurrentPanel().getItemsObservable()
                            .observeOn(AndroidSchedulers.mainThread())
                            .flatMap(new Function<Collection<SkuSetItem>, SingleSource<JsonBaseResponse>>() {
                                @Override
                                public SingleSource<JsonBaseResponse> apply(final Collection<SkuSetItem> handle) throws Exception {
                                    final List<SkuSetListResponse.SkuItem> skuItems = new ArrayList<>();

                                    for (final SkuSetItem item : handle) {
                                        skuItems.add(new SkuSetListResponse.SkuItem(item.getSkuGuid(), item.getItemGuid()));
                                    }
                                    final List<SkuSetListResponse.SupportedPattern> patterns = new ArrayList<>();

                                    for (final SkuSetSupportedPattern pattern : styleSession.getPaletteLoader().getCurrentPanel().getSupportedPatterns()) {
                                        final SkuSetSupportedPattern.Style config = pattern.getStyle();
                                        patterns.add(new SkuSetListResponse.SupportedPattern(
                                                pattern.getGuid(),
                                                config.THUMBNAIL,
                                                Float.valueOf(config.OMBRE_RANGE),
                                                Float.valueOf(config.OMBRE_LINE_OFFSET),
                                                pattern.getColorReferences()));
                                    }

                                    final SkuSetListResponse.SkuSet2 mixColorSkuSet = new SkuSetListResponse.SkuSet2(
                                            set.getGuid(),
                                            set.getType(),
                                            info.NAME,
                                            info.THUMBNAIL,
                                            info.SHOPPING_URL,
                                            set.getVendor(),
                                            set.getCustomerId(),
                                            set.getMakeupVersion(),
                                            set.getLastModified(),
                                            skuItems,
                                            patterns
                                    );
                                    Log.d(TAG, "Upload sku set: " + GsonResponse.GSON.toJson(mixColorSkuSet));

                                    return new NetworkRequestFactory.GetStringPairRequest(
                                            GsonResponse.GSON.toJson(mixColorSkuSet),
                                            SkuDownloader.ColorPickerSkuDownloader.getEnv().name()).buildRequest();
                                }
                            })
                            .flatMapCompletable(new Function<JsonBaseResponse, CompletableSource>() {
                                @Override
                                public CompletableSource apply(final JsonBaseResponse response) throws Exception {
                                    Log.d(TAG, "Upload sku set: " + response.getStatus());
                                    ColorPickerBuilder.getInstance().clearAdjusted(set.getGuid());
                                    return Completable.complete();
                                }
                            });
                }
                // Outside sku set mode there is nothing to upload and the call completes at once.
                return Completable.complete();
            }

            // Moves the color seek bar to the intensity of the picker's selected color. For an
            // editable grid item it writes the picker colors into that item and redraws just its
            // cell. It then gives the palette to VenusHelper and returns the completable that
            // saves it against the current edit state.
            Completable applyPaletteColors() {
                colorSeekBar.setProgress(((YMKPrimitiveData.ColorValue) colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex())).getIntensity());

                if (paletteAdapter.isEditable(paletteAdapter.getSelectedPosition())) {
                    ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).setItems(colorPickerUnit.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }
                VenusHelper.getInstance().setHairDyePalette((YMKPrimitiveData.ProductDataItem) ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku().getData());

                return PanelDataCenter.savePalette((YMKPrimitiveData.ProductDataItem) ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku().getData(),
                        getEditCenter().getEditState(), getBeautyMode());
            }

            // For every item of the current set, this looks up the palette by item guid and
            // replaces its colors with the edit's colors when the edit has any. It then saves the
            // palette. Completable.merge completes once all saves finish and errors if any one
            // fails.
            Completable applySkuSetPalettes() {
                if (isSkuSetSelected()) {
                    return styleSession.getPaletteLoader().getCurrentPanel().getItemsObservable()
                            .flatMapCompletable(new Function<Collection<SkuSetItem>, CompletableSource>() {
                                @Override
                                public CompletableSource apply(final Collection<SkuSetItem> skuSetItems) throws Exception {
                                    final List<Completable> completables = new ArrayList<>();

                                    for (final SkuSetItem item : skuSetItems) {
                                        final YMKPrimitiveData.ProductDataItem productItem = PanelDataCenter.getPalette(item.getItemGuid());
                                        final DataEditCenter.HairDyeEditData sessionState = getEditCenter().getHairDyeData();

                                        if (sessionState != null && !CollectionUtils.isEmpty(sessionState.getColors())) {
                                            productItem.setColors(sessionState.getColors());
                                        }

                                        completables.add(PanelDataCenter.savePalette(productItem, getEditCenter().getEditState(), getBeautyMode()));
                                    }
                                    return Completable.merge(completables);
                                }
                            });
                }
                return Completable.complete();
            }

            // In sku set mode this builds fresh HairDyeEditData from the seek bars and the
            // repository pattern for the set, stores it in the live center, and returns that
            // center; with no stored pattern the center comes back unchanged. In palette mode it
            // copies the center and, when the picker repository holds colors for the product under
            // the NONE pattern, uses them. Intensity is taken from the first color.
            DataEditCenter buildEditCenter() {
                if (isSkuSetSelected()) {
                    final DataEditCenter editCenter = getEditCenter();
                    final int colorIndex = colorSeekBar.getProgress();
                    final int shineIndex = shineSeekBar.getProgress();
                    final SkuSetUnit.SkuSetPanel panel = styleSession.getPaletteLoader().getCurrentPanel();
                    final SkuSetSupportedPattern pattern = ColorPatternRepository.getInstance().getPattern(panel.getSkuSet().getGuid());

                    if (pattern == null) {
                        return editCenter;
                    }
                    final List<YMKPrimitiveData.ColorValue> colorReferences = SkuSetUnit.getPaletteColors(pattern);
                    final SkuMetadata metadata = SkuSetUnit.metadataOf(panel);
                    final List<String> curPaletteGuids = SkuSetUnit.SkuSetPanel.getPaletteGuids(pattern);
                    final String skuGuid = pattern.getGuid();
                    final String speString = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                    // A missing metadata key becomes "0", so with no OMBRE_RANGE entry the range
                    // is 0.0f. The offset below follows the same rule.
                    final float range = Float.valueOf(speString != null ? speString : "0");
                    final String slpsString = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                    final float slps = Float.valueOf(slpsString != null ? slpsString : "0");
                    final DataEditCenter.EditCenterListener listener = new DataEditCenter.EditCenterListener(metadata, skuGuid, "", null, colorReferences, colorIndex);
                    listener.setSkuSetGuid(panel.getSkuSet().getGuid());
                    final DataEditCenter.HairDyeEditData edit = new DataEditCenter.HairDyeEditData(listener, shineIndex);
                    edit.setOmbreRange(range);
                    edit.setOmbreLineOffset(slps);
                    edit.setPaletteGuids(curPaletteGuids);
                    // These two lists follow the order of colorReferences, one entry per
                    // reference: for references with intensities 40 and 70, the color list is [40,
                    // 70].
                    edit.setShineIntensities(FluentIterable.from(colorReferences).transform(c -> shineOf(c)).toList());
                    edit.setColorIntensities(FluentIterable.from(colorReferences).transform(c -> colorIntensityOf(c)).toList());
                    editCenter.setHairDyeData(edit);

                    return editCenter;
                }

                final YMKPrimitiveData.ProductDataItem productItem = (YMKPrimitiveData.ProductDataItem) ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku().getData();
                final DataEditCenter dataEditCenter = new DataEditCenter(getEditCenter());
                final List<YMKPrimitiveData.ColorValue> palette = ColorPickerRepository.getInstance().getColors(productItem.getGuid(), YMKPrimitiveData.Pattern.NONE.getGuid());

                if (!CollectionUtils.isEmpty(palette)) {
                    final DataEditCenter.HairDyeEditData editData = dataEditCenter.getHairDyeData();

                    editData.setColors(palette);
                    editData.setIntensity(palette.get(0).getIntensity());
                    dataEditCenter.setHairDyeData(editData);
                }
                return dataEditCenter;
            }

            // Saves at most once per palette: nothing is written when the repository already holds
            // this palette guid under the NONE pattern. Each color is stamped with the edit
            // intensity cast to int, which truncates, so 62.7 becomes 62.
            void savePaletteColors() {
                final DataEditCenter.HairDyeEditData hairDyeData = getEditCenter().getHairDyeData();

                if (hairDyeData == null) {
                    return;
                }
                final DataEditCenter.HairDyeEditData editData = getEditCenter().getHairDyeData();

                if (!ColorPickerRepository.getInstance().contains(hairDyeData.getPaletteGuid(), YMKPrimitiveData.Pattern.NONE.getGuid())) {
                    final List<YMKPrimitiveData.ColorValue> colorValues = editData.getColors();

                    for (final YMKPrimitiveData.ColorValue value : colorValues) {
                        value.setIntensity((int)editData.getIntensity());
                    }
                    final ColorPickerRepository.ColorPaletteData colorPaletteData = new ColorPickerRepository.ColorPaletteData.ColorPaletteDataBuilder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(editData.getPaletteGuid())
                            .setPatternGuid(YMKPrimitiveData.Pattern.NONE.getGuid())
                            .setColors(colorValues)
                            .build();

                    ColorPickerRepository.getInstance().save(colorPaletteData);
                }
            }

            // Rebuilds the set's first pattern from the current edit. For each palette guid at
            // index i it records the guid, the palette color index of old reference i, and color
            // and shine intensities i. This needs the old references and both intensity lists to
            // be at least as long as the palette guid list. The list is serialised to JSON into
            // the pattern metadata together with the ombre range and offset. The panel's patterns
            // are replaced by this single pattern, which is then persisted without waiting.
            private void updateSkuSetPattern() {
                if (isSkuSetSelected()) {
                    final SkuSetUnit.SkuSetPanel skuSetPanel = styleSession.getPaletteLoader().getCurrentPanel();
                    final DataEditCenter.HairDyeEditData data = getEditCenter().getHairDyeData();

                    // Returns early with no edit data or on the EMPTY panel; the checks below also
                    // stop on a missing pattern or an empty reference list.
                    if (data == null || skuSetPanel == SkuSetUnit.SkuSetPanel.EMPTY) {
                        return;
                    }
                    final List<Map<SkuSetSupportedPattern.ColorReferenceKeys, String>> imageReferences = new ArrayList<>();
                    final SkuSetSupportedPattern pattern = skuSetPanel.getFirstPattern();

                    if (pattern == null) {
                        return;
                    }
                    final List<SkuSetSupportedPattern.ColorReference> oldReferences = pattern.getColorReferences();

                    if (CollectionUtils.isEmpty(oldReferences)) {
                        return;
                    }

                    for (int i = 0; i < data.getPaletteGuids().size(); ++i) {
                        final String guid = data.getPaletteGuids().get(i);
                        final Map<SkuSetSupportedPattern.ColorReferenceKeys, String> cMap = new EnumMap<>(SkuSetSupportedPattern.ColorReferenceKeys.class);
                        cMap.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_guid, guid);
                        cMap.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_color_index, String.valueOf(oldReferences.get(i).paletteColorIndex));
                        cMap.put(SkuSetSupportedPattern.ColorReferenceKeys.color_intensity, String.valueOf(data.getColorIntensities().get(i)));
                        cMap.put(SkuSetSupportedPattern.ColorReferenceKeys.shine_intensity, String.valueOf(data.getShineIntensities().get(i)));

                        imageReferences.add(cMap);
                    }
                    final SkuSetSupportedPattern newPattern = new SkuSetSupportedPattern.Builder(skuSetPanel.getSkuSet().getGuid())
                            .setPatternGuid(pattern.getGuid())
                            .setMetadata(PanelDataCenter.SupportedPatterns.buildMetadata(pattern,
                                    String.valueOf(data.getOmbreRange()), String.valueOf(data.getOmbreLineOffset()),
                                    GsonResponse.GSON.toJson(imageReferences, ArrayList.class)))
                            .build();
                    skuSetPanel.setSupportedPatterns(Collections.singletonList(newPattern));

                    PanelDataCenter.SupportedPatterns.update(newPattern).subscribe(CompletableObservers.of(
                            new Action() {
                                @Override
                                public void run() throws Exception {
                                    Log.d(TAG, "updateSkuSetSupportedPattern success.");
                                }
                            }
                    ));
                }
            }
        });
        // Hands both seek bars to the picker, shine first and color second.
        colorPickerUnit.setSeekBarUnits(shineSeekBar, colorSeekBar);
    }

    /**
     * Sku set mode is marked by the sku's sku guid equalling the literal "SKU_SET_SKU_ID". A null
     * session or sku counts as palette mode.
     */
    private boolean isSkuSetSelected() {
        return styleSession != null && styleSession.getSku() != null && "SKU_SET_SKU_ID".equals(styleSession.getSku().getSkuGuid());
    }

    private void captureOriginalSession() {
        originalSession = getEditCenter().getHairDyeData();
    }

    /**
     * True only when makeup is not being applied and an original was captured. The current palette
     * guid must also equal the original's, and the perfect-style selection's colors must equal the
     * original colors element by element under List.equals.
     */
    private boolean canRestoreOriginal(boolean isApplyMakeup) {
        // Make sure the originalSession is not null.
        if (isApplyMakeup ||
                originalSession == null) {
            return false;
        }
        return styleSession.getPalette().getPaletteGuid().equals(originalSession.getPaletteGuid()) &&
                perfectStyleUnit
                        .getSelection()
                        .getColors()
                        .equals(originalSession.getColors());
    }

    /**
     * Copies the current panel's first pattern through its builder into ColorPatternRepository,
     * where buildEditCenter later looks it up by set guid.
     */
    private void saveSkuSetPattern() {
        if (isSkuSetSelected()) {
            final SkuSetSupportedPattern oldPattern = styleSession.getPaletteLoader().getCurrentPanel().getFirstPattern();
            if (oldPattern != null) {
                final SkuSetSupportedPattern newPattern = new SkuSetSupportedPattern.Builder(oldPattern).build();
                ColorPatternRepository.getInstance().putPattern(newPattern);
            }
        }
    }

    /**
     * In sku set mode it consumes needsRefresh once and enables the picker buttons only when the
     * edit has palette guids. In palette mode with colors it writes the edit intensity, truncated
     * to int, into the first color and gives the list to the picker. With no colors the buttons
     * are disabled.
     */
    private void updateColorPickerState(final DataEditCenter.HairDyeEditData edit) {
        if (isSkuSetSelected()) {
            if (needsRefresh) {
                saveSkuSetPattern();
                colorPickerUnit.setEditCenter(getEditCenter());
                needsRefresh = false;
            }
            colorPickerUnit.setButtonsEnabled(!CollectionUtils.isEmpty(edit.getPaletteGuids()));
        } else if (!CollectionUtils.isEmpty(edit.getColors())) {
            final List<YMKPrimitiveData.ColorValue> colorValues = edit.getColors();

            colorValues.get(0).setIntensity((int)edit.getIntensity());
            colorPickerUnit.setColors(colorValues);
            colorPickerUnit.setButtonsEnabled(true);
        } else {
            colorPickerUnit.setButtonsEnabled(false);
        }
    }

    /**
     * Builds sku set edit data from the seek bar values and the current panel's first pattern. For
     * the EMPTY panel it keeps the defaults: no references, NO_SKU_METADATA, no palette guids, an
     * empty sku guid and 0 for range and offset.
     */
    private DataEditCenter.HairDyeEditData createEditSession() {
        final int colorIndex = colorSeekBar.getProgress();
        final int shineIndex = shineSeekBar.getProgress();
        final SkuSetUnit.SkuSetPanel skuSetPanel = styleSession.getPaletteLoader().getCurrentPanel();
        List<YMKPrimitiveData.ColorValue> colorReferences = Collections.emptyList();
        SkuMetadata metadata = SkuManager2.NO_SKU_METADATA;
        List<String> curPaletteGuids = new ArrayList<>();
        String skuGuid = "";
        float range = 0.0f;
        float slps = 0.0f;

        // A non-empty panel can still lack a pattern; the guid and ombre values then keep their
        // defaults while the helper calls above receive null.
        if (skuSetPanel != SkuSetUnit.SkuSetPanel.EMPTY) {
            final SkuSetSupportedPattern pattern = skuSetPanel.getFirstPattern();

            colorReferences = SkuSetUnit.getPaletteColors(pattern);
            metadata = SkuSetUnit.metadataOf(skuSetPanel);
            curPaletteGuids = SkuSetUnit.SkuSetPanel.getPaletteGuids(pattern);
            if (pattern != null) {
                skuGuid = pattern.getGuid();
                final String speString = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                range = Float.valueOf(speString != null ? speString : "0");
                final String slpsString = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                slps = Float.valueOf(slpsString != null ? slpsString : "0");
            }
        }
        final DataEditCenter.EditCenterListener listener = new DataEditCenter.EditCenterListener(metadata, skuGuid, "", null, colorReferences, colorIndex);

        listener.setSkuSetGuid(skuSetPanel.getSkuSet().getGuid());
        final DataEditCenter.HairDyeEditData edit = new DataEditCenter.HairDyeEditData(listener, shineIndex);
        edit.setOmbreRange(range);
        edit.setOmbreLineOffset(slps);
        edit.setPaletteGuids(curPaletteGuids);
        edit.setShineIntensities(FluentIterable.from(colorReferences).transform(c -> shineOf(c)).toList());
        edit.setColorIntensities(FluentIterable.from(colorReferences).transform(c -> colorIntensityOf(c)).toList());

        return edit;
    }

    private static Integer shineOf(final YMKPrimitiveData.ColorValue color) {
        return ObjectUtils.checkNotNull(color).getShineIntensity();
    }

    private static Integer colorIntensityOf(final YMKPrimitiveData.ColorValue color) {
        return ObjectUtils.checkNotNull(color).getIntensity();
    }

    /**
     * When in two-color mode with a palette guid, colors come from the perfect-style selection;
     * otherwise from the stored product colors. Metadata is NO_SKU_METADATA for an empty guid, or
     * is looked up by the sku guid derived from the product guid. A one-color palette gets
     * single-element intensity lists from the seek bars: color 60 and shine 40 give [60] and [40].
     */
    private DataEditCenter.HairDyeEditData createSessionForPalette(final boolean isApplyMakeup) {
        final int colorIndex = colorSeekBar.getProgress();
        final int shineIndex = shineSeekBar.getProgress();
        final YMKPrimitiveData.ProductDataItem productItem = (YMKPrimitiveData.ProductDataItem) styleSession.getPalette().getData();
        final boolean isWhiteListSelected = isTwoColorMode() && !isEmptyText(productItem.getGuid());
        final List<YMKPrimitiveData.ColorValue> colors =
                isWhiteListSelected ?
                        perfectStyleUnit.getSelection().getColors() :
                        PanelDataCenter.getColors(productItem);
        final SkuMetadata metadata = isEmptyText(productItem.getGuid()) ?
                SkuManager2.NO_SKU_METADATA :
                SkuManager2.getInstance().getLookup().getSkuMetadataByGUID(SkuTemplateUtils.toSkuGuid(productItem.getGuid()), SkuUnitHelper.getSkuType(SkuTemplateUtils.toSkuGuid(productItem.getGuid())));
        final DataEditCenter.EditCenterListener listener = new DataEditCenter.EditCenterListener(metadata,
                ((YMKPrimitiveData.Pattern) styleSession.getPattern().getData()).getGuid(), productItem.getGuid(), null, colors, colorIndex);
        final DataEditCenter.HairDyeEditData edit = new DataEditCenter.HairDyeEditData(listener, shineIndex);

        if (isWhiteListSelected) {
            applyPatternSettings(edit, isApplyMakeup);
        } else { // one color palette
            edit.setShineIntensities(Collections.singletonList(shineIndex));
            edit.setColorIntensities(Collections.singletonList(colorIndex));
        }
        return edit;
    }

    /**
     * Runs once loadSkuUnit emits whether makeup should be applied. The grids and the category
     * view are created before setCategory and loadPalettes, which use paletteCategoryText,
     * colorGridView and multiColorGridView. A two-color sku opens on the applied palette's
     * category, or on TWO_COLORS when nothing is applied.
     */
    @Override
    protected Completable prepareTemplate(final TemplateData templateData) {
        return loadSkuUnit(styleSession).flatMapCompletable(new Function<Boolean, CompletableSource>() {
            @Override
            public CompletableSource apply(final Boolean applyMakeup) throws Exception {
                colorPickerUnit.setSkuId(isSkuSetSelected() ?
                        styleSession.getPaletteLoader().getCurrentPanel().getSkuSet().getGuid() :
                        styleSession.getSku().getGuid());
                initPaletteGrid();
                initMultiColorGrid();
                initPaletteCategory();
                if (styleSession.isTwoColorSupported()) {
                    if (!TextUtils.isEmpty(getAppliedPaletteGuid())) {
                        selectCategoryOfPalette();
                    } else {
                        setCategory(PaletteCategory.TWO_COLORS);
                    }
                }
                if (styleSession.isTwoColorSupported() && !TextUtils.isEmpty(templateData.getLookGuid())) {
                    captureOriginalSession();
                }
                updateCategoryVisibility(styleSession.isTwoColorSupported());

                // The sku set grid is loaded only for a sku without two-color support whose
                // template names a look. Every other case loads the palette list.
                if (!styleSession.isTwoColorSupported() && !TextUtils.isEmpty(templateData.getLookGuid())) {
                    loadSkuSetPalettes(applyMakeup.booleanValue());
                } else {
                    loadPalettes(applyMakeup.booleanValue());
                    showDefaultProduct(styleSession);
                }
                return Completable.complete();
            }
        });
    }

    /**
     * Records, before the base close, whether the edit center still holds hair dye data, so
     * VenusHelper skips hair dye and ColorImageUrls reports it unapplied when it does not.
     */
    @Override
    public void onClosePanel() {
        if (getEditCenter().getHairDyeData() != null) {
            VenusHelper.getInstance().setSkipHairDye(false);
            ColorImageUrls.setHairDyeApplied(true);
        } else {
            VenusHelper.getInstance().setSkipHairDye(true);
            ColorImageUrls.setHairDyeApplied(false);
        }
        super.onClosePanel();
    }

    /**
     * Index 0 hides the manual button, product item info and product. INVISIBLE keeps the manual
     * button's layout space. Any other index recomputes the button and the product info.
     */
    @Override
    public void onIndexChanged(final SkuUnit2 track, final int trackIndex) {
        super.onIndexChanged(track, trackIndex);
        if (trackIndex != 0) {
            updateManualButton();
            updateProductInfoVisibility();
        } else {
            manualButton.setVisibility(View.INVISIBLE);
            if (productItemInfoUnit != null) {
                productItemInfoUnit.hide();
            }
            hideProduct();
        }
    }

    /**
     * Order matters. initSeekBars precedes initSkuUnit, whose builder takes both seek bars.
     * initSkuUnit precedes initSkuSetUnit, which installs the palette loader on styleSession.
     */
    private void initViews() {
        initState();
        initManualButton();
        initSeekBars();
        initSkuUnit();
        initTryFineTuneAnimation();
        initHelpButton();
        initSkuSetUnit();
        initPerfectStyleUnit();
    }

    /**
     * Sku set mode shows the set's item info and hides the single product. Palette mode does the
     * reverse.
     */
    private void updateProductInfoVisibility() {
        if (isSkuSetSelected()) {
            if (productItemInfoUnit != null) {
                productItemInfoUnit.show();
            }
            hideProduct();
        } else {
            if (productItemInfoUnit != null) {
                productItemInfoUnit.hide();
            }
            showProductInfo();
        }
    }

    /**
     * Does nothing before the view exists. The info unit is rebuilt only when missing or bound to
     * a different SkuSetUnit, and otherwise reused.
     */
    protected void showProductInfo(SkuSetUnit skuSetUnit) {
        if (getView() == null) {
            return;
        }

        if (productItemInfoUnit == null || productItemInfoUnit.hasDifferentSource(skuSetUnit)) {
            productItemInfoUnit = new SkuSetProductItemInfoUnit(getActivity(), getBeautyMode(), getView(), skuSetUnit, true);
        }
        productItemInfoUnit.show();
    }

    /**
     * A series change in the sku set unit reloads the sku set grid, applying makeup only when
     * hasSelection holds. The busy session closes when the unit finishes loading, whether or not
     * it succeeds.
     */
    private void initSkuSetUnit() {
        Log.d(TAG, "initSkuSetUnit");
        final BusySession busySession = beginBusy();
        final SkuSetUnit skuSetUnit = new SkuSetUnit.Builder(getActivity(), BeautyMode.HAIR_DYE)
                .setListener(new SkuSetUnit.OnSeriesChangeListener() {
                    @Override
                    public void onSeriesChange(final SkuSetUnit unit, final SkuMetadata metadata, final boolean apply) {
                        loadSkuSetPalettes(hasSelection(unit));
                    }
                })
                .build();

        skuSetUnit.getLoadCompletable().observeOn(AndroidSchedulers.mainThread()).doFinally(busySession::close).subscribe(CompletableObservers.empty());
        styleSession.setPaletteLoader(skuSetUnit);
    }

    /**
     * && binds tighter than ||: true when a single palette is set, or when the current panel is
     * both present in the multi-color adapter and not EMPTY.
     */
    private boolean hasSelection(final SkuSetUnit skuSetUnit) {
        return styleSession.getPalette() != SkuUnit2.PaletteHolder.EMPTY ||
                multiColorAdapter.indexOf(skuSetUnit.getCurrentPanel()) != -1 &&
                skuSetUnit.getCurrentPanel() != SkuSetUnit.SkuSetPanel.EMPTY;
    }

    /**
     * initialEmpty records whether the edit center had no palette guid when the panel opened. The
     * Stylist pattern is reset to EMPTY.
     */
    private void initState() {
        initialEmpty = TextUtils.isEmpty(getEditedPaletteGuid());
        Stylist.getInstance().setPattern(SkuUnit2.PatternHolder.EMPTY);
    }

    private void initManualButton() {
        manualButton = findView(R.id.editingManualButton);
        manualButton.setOnClickListener(fineTuneClickListener);
    }

    /**
     * Only user moves re-render. A move that is not from a filter passes true to updateColors'
     * second argument, which attaches the confident face to the render. Both bars start from the
     * edit center's values, or 50 when there are none.
     */
    private void initSeekBars() {
        colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(final int value, final boolean fromUser, final boolean fromFilter) {
                if (fromUser) {
                    logApply();
                    updateColors(false, !fromFilter);
                }
            }
        };
        colorSeekBar.setProgress(getInitialColorIntensity());
        colorSeekBar.setTitle(R.string.beautifier_color);
        colorSeekBar.setListener(
                DirtyWorkUnitFactory.createForEditView(this)
                        .withVariant(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                        .withSessionId(1500L)
                        .apply());
        shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(final int value, final boolean fromUser, final boolean fromFilter) {
                if (fromUser) {
                    logApply();
                    updateColors(false, !fromFilter);
                }
            }
        };
        shineSeekBar.setProgress(getInitialShineIntensity());
        shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);
        shineSeekBar.setListener(
                DirtyWorkUnitFactory.createForEditView(this)
                        .withVariant(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                        .withSessionId(1500L)
                        .apply());
    }

    /**
     * A series change shows the default product, sets both bars to 50 for two-color skus, reloads
     * palettes, and points the picker at the set or sku guid before applying the selection. The
     * enabled condition switches the seek bars off in two-color mode. Slot 0 is color, slot 1 is
     * shine.
     */
    private void initSkuUnit() {
        styleSession = new SkuUnit2.Builder(this)
                .setSeriesListener(new SkuUnit2.SeriesListener() {
                    @Override
                    public void onSeriesChange(final SkuUnit2 track, final SkuMetadata metadata, final boolean isConfigAvailable) {
                        showDefaultProduct(track);
                        resetSeekBars(track);
                        reloadPalettes();
                        colorPickerUnit.setSkuId(isSkuSetSelected() ? styleSession.getPaletteLoader().getCurrentPanel().getSkuSet().getGuid() : metadata.getGuid());
                        track.applySelection();
                    }

                    private void resetSeekBars(final SkuUnit2 track) {
                        if (track.isTwoColorSupported()) {
                            colorSeekBar.setProgress(50);
                            shineSeekBar.setProgress(50);
                        }
                    }
                })
                .setEnabledCondition(() -> isSeekBarEnabled())
                .setSeekBar(0, colorSeekBar)
                .setSeekBar(1, shineSeekBar)
                .build();
    }

    private boolean isSeekBarEnabled() {
        return !isTwoColorMode();
    }

    /**
     * Makeup is applied when a sku set panel is current or the applied palette guid differs from
     * the session palette. With both guids "" and no set, TextUtils.equals is true and nothing is
     * applied.
     */
    private void reloadPalettes() {
        if (styleSession.isTwoColorSupported()) {
            setCategory(PaletteCategory.TWO_COLORS);
        }
        loadPalettes(styleSession.getPaletteLoader() != null && styleSession.getPaletteLoader().getCurrentPanel() != SkuSetUnit.SkuSetPanel.EMPTY ||
                !TextUtils.equals(getAppliedPaletteGuid(), styleSession.getPalette().getPaletteGuid()));
    }

    /**
     * An empty string stands for no hair dye data.
     */
    private String getAppliedPaletteGuid() {
        final DataEditCenter.HairDyeEditData editData = getEditCenter().getHairDyeData();

        return editData != null ? editData.getPaletteGuid() : "";
    }

    /**
     * A null item animator turns off the RecyclerView change animations, so notifyItemChanged
     * redraws a cell without animating it. The trigger listener is installed before the adapter is
     * attached.
     */
    private void initPaletteGrid() {
        colorGridView = (RecyclerView)findView(R.id.colorGridView);
        colorGridView.setItemAnimator(null);
        paletteAdapter = new HairDyePaletteAdapter(getActivity());
        initPaletteListener();
        colorGridView.setAdapter(paletteAdapter);
        new SkuUnit(styleSession.getPanel()).attachWidget(paletteAdapter);
    }

    private void initPaletteCategory() {
        paletteCategoryView = findView(R.id.paletteCategory);
        paletteCategoryText = (TextView)findView(R.id.paletteCategoryText);
        // Each click moves to the next category in the cycle, relabels the toggle and reloads
        // palettes with both apply and reset flags set. The permission guard and click helper wrap
        // the handler.
        paletteCategoryView.setOnClickListener(PermissionChecker.guard(
                PermissionChecker.forActivity(getActivity()),
                clickHelper().wrap(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        setCurrentCategory(categoryIterator.next());
                        setCategoryText(currentCategory.stringId);
                        loadPalettes(true, true);
                    }
                })
        ));
    }

    private void selectCategoryOfPalette() {
        setCategory(categoryOf(styleSession.getPalette()));
    }

    /**
     * Sets the field first, then advances the iterator until it returns that same category, so the
     * next click goes to the other one. With currentCategory TWO_COLORS, the following click
     * yields ONE_COLOR.
     */
    private void setCategory(final PaletteCategory category) {
        setCurrentCategory(category);
        syncCategoryIterator();
        setCategoryText(currentCategory.stringId);
    }

    /**
     * A palette of 0 or 1 colors counts as ONE_COLOR; 2 or more count as TWO_COLORS.
     */
    private static PaletteCategory categoryOf(final SkuUnit2.PaletteHolder holder) {
        final YMKPrimitiveData.ProductDataItem item = (YMKPrimitiveData.ProductDataItem)holder.getData();

        return item.getColorCount() <= 1 ? PaletteCategory.ONE_COLOR : PaletteCategory.TWO_COLORS;
    }

    /**
     * The do-while calls next at least once. Over the two-element cycle it stops after one or two
     * steps.
     */
    private void syncCategoryIterator() {
        PaletteCategory category;

        do {
            category = categoryIterator.next();
        } while (currentCategory != category);
    }

    private void setCurrentCategory(final PaletteCategory category) {
        currentCategory = category;
    }

    private void setCategoryText(final int stringId) {
        paletteCategoryText.setText(stringId);
    }

    private void setCategoryVisible(final boolean visible) {
        paletteCategoryView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateCategoryVisibility(boolean visible) {
        setCategoryVisible(visible);
    }

    /**
     * Uses separate item layouts for the non-editable entry and for editable color entries.
     */
    private void initMultiColorGrid() {
        multiColorGridView = (RecyclerView)findView(R.id.multiColorGridView);
        multiColorAdapter = new MultiColorAdapter(
                getActivity(),
                new MultiColorAdapter.ViewFactories.NoneEditFactory(R.layout.item_color_hairdye_sku_set_none_edit),
                new MultiColorAdapter.ViewFactories.ColorEditFactory(R.layout.item_color_hairdye_sku_set_color_edit)
        );
        multiColorGridView.setAdapter(multiColorAdapter);
        initMultiColorListener();
    }

    private void initMultiColorListener() {
        // Selecting an entry makes its panel current, shows the item info and renders with
        // isPerfectStyle true, which rebuilds the edit data through updateEditData before
        // applying.
        multiColorAdapter.setOnItemTriggerListener(new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(final ViewHolderFactories.BaseViewHolder viewHolder) {
                multiColorAdapter.setSelectedPosition(viewHolder.getItemPosition());
                selectSkuSetPanel(multiColorAdapter.getSelectedItem().getPanel());
                productItemInfoUnit.show();

                applyEditData(true, true, true);

                return true;
            }
        });
    }

    /**
     * Clears the single palette before switching. The EMPTY panel only refreshes the seek bars.
     * Any other panel becomes current, and its first pattern guid, or "" without one, becomes the
     * loader's filter. needsRefresh then makes the next updateColorPickerState sync the picker.
     */
    private void selectSkuSetPanel(final SkuSetUnit.SkuSetPanel panel) {
        styleSession.setPalette(SkuUnit2.PaletteHolder.EMPTY);

        if (panel == SkuSetUnit.SkuSetPanel.EMPTY) {
            styleSession.refreshSeekBars();
        } else {
            styleSession.getPaletteLoader().setCurrentPanel(panel);
            final String patternGuid = panel.getFirstPattern() == null ? "" : panel.getFirstPattern().getGuid();

            styleSession.getPaletteLoader().setFilterType(new SkuUnit2.PatternHolder(
                    SkuSetUnit.metadataOf(panel),
                    patternGuid,
                    getBeautyMode()
            ));
        }
        updateManualButton();
        needsRefresh = true;
        colorPickerUnit.setSkuId(styleSession.getPaletteLoader().getCurrentPanel().getSkuSet().getGuid());
    }

    /**
     * Hides the other lists and the category toggle, then loads the panel list for the sku.
     * Because there is no subscribeOn, the list is read on the calling thread. The chain fills the
     * adapter, selects the default panel, and waits for that panel's patterns on an io thread.
     * Back on the main thread it fades the grid in, updates the filter and product info, then
     * either renders or only syncs the picker. doFinally closes the busy session.
     */
    private void loadSkuSetPalettes(final boolean isApplyMakeup) {
        styleSession.showMoreBrand();

        perfectStyleUnit.hide();
        multiColorGridView.setVisibility(View.GONE);
        colorGridView.setVisibility(View.GONE);
        setCategoryVisible(false);
        final BusySession busySession = beginBusy();

        Single.fromCallable(new Callable<List<SkuSetUnit.SkuSetPanel>>() {
            @Override
            public List<SkuSetUnit.SkuSetPanel> call() throws Exception {
                return styleSession.getPaletteLoader().getPanelList(styleSession.getSku().getGuid());
            }
        })
        .flatMapCompletable(new Function<List<SkuSetUnit.SkuSetPanel>, CompletableSource>() {
            @Override
            public CompletableSource apply(final List<SkuSetUnit.SkuSetPanel> items) throws Exception {
                return multiColorAdapter.setItems(items);
            }
        })
        .andThen(Completable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                selectDefaultSkuSetPanel();
                return true;
            }
        }))
        .observeOn(Schedulers.io())
        .andThen(Completable.defer(new Callable<CompletableSource>() {
            @Override
            public CompletableSource call() throws Exception {
                return styleSession.getPaletteLoader().getCurrentPanel().getPatternCompletable();
            }
        }))
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally(busySession::close)
        .subscribe(CompletableObservers.of(new Action() {
            @Override
            public void run() {
                multiColorGridView.setAlpha(0f);
                multiColorGridView.setVisibility(View.VISIBLE);
                multiColorGridView.animate().alpha(1);
                updateSkuSetPatternHolder();
                showProductInfo(styleSession.getPaletteLoader());
                if (isApplyMakeup) {
                    applyEditData(true, true, true);
                } else {
                    updateColorPickerState(getEditCenter().getHairDyeData());
                }
                scrollToSelectedSkuSet(true);
            }
        }));
    }

    /**
     * A single palette being set returns 1. Otherwise it returns the current panel's adapter
     * index, or 0 when the panel is not listed: a panel at position 3 gives 3.
     */
    private int getDefaultSkuSetIndex() {
        if (styleSession.getPalette() != SkuUnit2.PaletteHolder.EMPTY) {
            return 1;
        }
        final SkuSetUnit.SkuSetPanel panel = styleSession.getPaletteLoader().getCurrentPanel();
        final int selectIndex = multiColorAdapter.indexOf(panel);

        if (selectIndex != -1) {
            return selectIndex;
        }
        return 0;
    }

    /**
     * An empty adapter selects the EMPTY panel instead of reading an item.
     */
    private void selectDefaultSkuSetPanel() {
        final int selectIndex = getDefaultSkuSetIndex();

        selectSkuSetPanel(multiColorAdapter.getItemCount() > 0 ? multiColorAdapter.getItem(selectIndex).getPanel() : SkuSetUnit.SkuSetPanel.EMPTY);
    }

    /**
     * Uses the same filter that selectSkuSetPanel installs: the current panel's metadata and its
     * first pattern guid, or "".
     */
    private void updateSkuSetPatternHolder() {
        final SkuSetUnit.SkuSetPanel mixColorPattern = styleSession.getPaletteLoader().getCurrentPanel();
        final String patternGuid = mixColorPattern.getFirstPattern() == null ? "" : mixColorPattern.getFirstPattern().getGuid();

        styleSession.getPaletteLoader().setFilterType(new SkuUnit2.PatternHolder(SkuSetUnit.metadataOf(mixColorPattern), patternGuid, getBeautyMode()));
    }

    /**
     * Falls back to the first entry when the current panel is not listed, and does nothing on an
     * empty adapter.
     */
    private void scrollToSelectedSkuSet(final boolean centerTarget) {
        final SkuSetUnit.SkuSetPanel panel = styleSession.getPaletteLoader().getCurrentPanel();
        int targetIndex = multiColorAdapter.indexOf(panel);

        if (targetIndex == -1) {
            if (multiColorAdapter.getItemCount() == 0) {
                return;
            }
            targetIndex = 0;
        }
        if (multiColorGridView != null) {
            multiColorAdapter.setSelectedPosition(targetIndex);
            if (centerTarget) {
                scrollMultiColorGridTo(targetIndex);
            }
        }
    }

    /**
     * Scrolls only when the target lies outside the visible range: with positions 2 to 6 visible,
     * 9 scrolls and 4 does not. The scroll is posted to run after pending layout. The cast needs a
     * LinearLayoutManager.
     */
    private void scrollMultiColorGridTo(final int targetIndex) {
        final LinearLayoutManager layoutManager = (LinearLayoutManager)multiColorGridView.getLayoutManager();
        final int firstVisItemPosition = layoutManager.findFirstVisibleItemPosition();
        final int lastVisItemPosition = layoutManager.findLastVisibleItemPosition();

        if (targetIndex < firstVisItemPosition || targetIndex > lastVisItemPosition) {
            multiColorGridView.post(new Runnable() {
                @Override
                public void run() {
                    multiColorGridView.scrollToPosition(targetIndex);
                }
            });
        }
    }

    /**
     * When the hint animation ends, the hint view is hidden again, so a show plays once and
     * disappears.
     */
    private void initTryFineTuneAnimation() {
        tryFineTuneAnimation = AnimationUtils.loadAnimation(Globals.getInstance().getApplicationContext(), R.anim.try_fine_tune);
        tryFineTuneAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {}

            @Override
            public void onAnimationEnd(final Animation animation) {
                setTryFineTuneVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {}
        });
    }

    private void loadPalettes(final boolean isApplyMakeup) {
        loadPalettes(isApplyMakeup, false);
    }

    /**
     * Loads palettes in the background: one-color palettes, or two-color ones in two-color mode.
     * When a captured original matches the current palette, that palette is removed from the list.
     * On the main thread the list feeds either the perfect-style unit, with seek bars hidden, or
     * the fading-in color grid. onFinished closes the busy session.
     */
    private void loadPalettes(final boolean isApplyMakeup, final boolean isFromReset) {
        perfectStyleUnit.hide();
        colorGridView.setVisibility(View.GONE);
        multiColorGridView.setVisibility(View.GONE);

        final BusySession busySession = beginBusy();

        new AsyncLoader<Void, Void, List<SkuUnit2.PaletteHolder>>() {
            @Override
            protected List<SkuUnit2.PaletteHolder> doInBackground(Void... params) {
                if (originalSession != null
                        && originalSession.getPaletteGuid().equals(styleSession.getPalette().getPaletteGuid())) {
                    List<SkuUnit2.PaletteHolder> palettes = styleSession.getPalettes(!isTwoColorMode() ? 1 : 2);
                    palettes.remove(styleSession.getPalette());
                    return palettes;
                }
                return styleSession.getPalettes(!isTwoColorMode() ? 1 : 2);
            }
        }.execute(new AsyncLoader.AsyncLoaderCallback<List<SkuUnit2.PaletteHolder>>() {
            @Override
            public void onLoaded(AsyncLoader<?, ?, List<SkuUnit2.PaletteHolder>> loader, List<SkuUnit2.PaletteHolder> palettes) {
                updateCategoryVisibility(styleSession.isTwoColorSupported());
                if (isTwoColorMode()) {
                    hideSeekBars();
                    perfectStyleUnit.load(palettes, new Action() {
                        @Override
                        public void run() throws Exception {
                            onPerfectStyleLoaded();
                        }
                    });
                } else {
                    paletteAdapter.setItems(palettes);
                    colorGridView.setAlpha(0f);
                    colorGridView.setVisibility(View.VISIBLE);
                    colorGridView.animate().alpha(1);
                    onPalettesShown(false);
                }
            }

            private void onPerfectStyleLoaded() throws Exception {
                perfectStyleUnit.setEnabled(!styleSession.isEditLocked());
                onPalettesShown(true);
            }

            @Override
            public void onFinished(AsyncLoader<?, ?, List<SkuUnit2.PaletteHolder>> loader, List<SkuUnit2.PaletteHolder> palettes) {
                busySession.close();
            }

            // Picks the palette, renders with the confident face when applying, and highlights and
            // scrolls to the current palette for the grid only. It then sets initialEmpty so later
            // palette taps load default intensities.
            private void onPalettesShown(final boolean fromPerfectStyle) {
                selectPalette(fromPerfectStyle, isFromReset, isApplyMakeup);
                if (isApplyMakeup) {
                    updateColors(true, true);
                }
                if (!fromPerfectStyle) {
                    selectCurrentPalette(true);
                }
                initialEmpty = true;
                updateManualButton();
            }

            private void hideSeekBars() {
                colorSeekBar.setVisibility(View.INVISIBLE);
                shineSeekBar.setVisibility(View.INVISIBLE);
            }
        }, new Void[0]);
    }

    /**
     * Needs both two-color support and the TWO_COLORS category; a two-color sku shown in ONE_COLOR
     * is not in two-color mode.
     */
    private boolean isTwoColorMode() {
        return styleSession != null && styleSession.isTwoColorSupported() && currentCategory == PaletteCategory.TWO_COLORS;
    }

    private boolean isCategoryMatchingPalette() {
        return styleSession != null && styleSession.isTwoColorSupported() && currentCategory == categoryOf(styleSession.getPalette());
    }

    /**
     * Returns 1 while a sku set panel is current. Otherwise it uses the session palette's grid
     * index, which a two-color sku discards when inclusive is set or the palette's category
     * differs from the current one. The fallback is 1 when inclusive, else 0. A matching palette
     * at index 4 with inclusive false gives 4; a two-color sku with inclusive true always gives 1.
     */
    private int getDefaultPaletteIndex(final boolean inclusive) {
        if ((styleSession.getPaletteLoader() != null) && (styleSession.getPaletteLoader().getCurrentPanel() != SkuSetUnit.SkuSetPanel.EMPTY)) {
            return 1;
        }
        final SkuUnit2.PaletteHolder holder = styleSession.getPalette();
        int targetIndex = paletteAdapter.indexOfSku(holder);

        if (styleSession.isTwoColorSupported() && (inclusive || targetIndex != -1 && currentCategory != categoryOf(holder))) {
            targetIndex = -1;
        }

        if (targetIndex != -1) {
            return targetIndex;
        }
        return inclusive ? 1 : 0;
    }

    /**
     * multipleColor receives loadPalettes' isFromReset flag. In perfect-style mode it clears or
     * selects the unit, restores applied colors when there are more than one, and takes the unit's
     * palette. In grid mode it picks an index, or EMPTY on an empty grid. After setPalette,
     * default intensities are loaded only for a real palette, in grid mode, while initialEmpty
     * holds.
     */
    private void selectPalette(boolean fromPerfectStyle, final boolean multipleColor, final boolean applyEffect) {
        final SkuUnit2.PaletteHolder paletteHolder;
        if (fromPerfectStyle) {
            if (TextUtils.isEmpty(getAppliedPaletteGuid())) {
                perfectStyleUnit.clear();
            } else {
                perfectStyleUnit.select(styleSession.getPalette(), applyEffect);
            }
            final List<YMKPrimitiveData.ColorValue> editDataColorValues = getAppliedColors();
            if (!CollectionUtils.isEmpty(editDataColorValues) && editDataColorValues.size() > 1) {
                perfectStyleUnit.setColors(editDataColorValues);
            }
            paletteHolder = perfectStyleUnit.getSelection().getPaletteHolder();
        } else {
            // With no hair colour on the photo and none to apply, the list shows "none" (not the unit's default palette).
            int paletteIndex = applyEffect || !TextUtils.isEmpty(getAppliedPaletteGuid()) ? getDefaultPaletteIndex(multipleColor) : 0;
            if (paletteAdapter.getItemCount() > 0) {
                paletteHolder = ((ColorListAdapter.ColorItem) paletteAdapter.getItemAt(paletteIndex)).getSku();
            } else {
                paletteHolder = SkuUnit2.PaletteHolder.EMPTY;
            }
        }
        setPalette(paletteHolder);
        if (!HairDyePaletteAdapter.isOriginalItem(paletteHolder) && initialEmpty && !fromPerfectStyle) {
            loadDefaultIntensities(styleSession, colorSeekBar, shineSeekBar)
                    .subscribe(Functions.EMPTY_ACTION, ErrorConsumers.LOG);
        }
        Stylist.getInstance().setPalette(paletteHolder);
    }

    /**
     * Returns a new list of the edit's colors, empty when there is no edit, no palette guid or no
     * colors.
     */
    private List<YMKPrimitiveData.ColorValue> getAppliedColors() {
        final List<YMKPrimitiveData.ColorValue> select = new ArrayList<>();
        final DataEditCenter.HairDyeEditData editData = getEditCenter().getHairDyeData();

        if (editData != null && !TextUtils.isEmpty(editData.getPaletteGuid()) && !CollectionUtils.isEmpty(editData.getColors())) {
            select.addAll(editData.getColors());
        }
        return select;
    }

    private boolean hasAppliedMakeup() {
        final DataEditCenter.HairDyeEditData editData = getEditCenter().getHairDyeData();
        return editData != null && !TextUtils.isEmpty(editData.getPaletteGuid()) && editData.isApplyMakeup();
    }

    private void initPaletteListener() {
        // A tap selects the cell, makes its palette current, marks the event applied and renders
        // through applyPalette.
        paletteAdapter.setTriggerListener(new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(final ViewHolderFactories.BaseViewHolder viewHolder) {
                final ColorListAdapter.ColorItem resultColorItem;

                paletteAdapter.setSelectedPosition(viewHolder.getItemPosition());
                resultColorItem = (ColorListAdapter.ColorItem)paletteAdapter.getSelectedItem();
                setPalette(resultColorItem.getSku());
                logApply();
                applyPalette(resultColorItem.getSku());
                return true;
            }
        });
    }

    /**
     * Highlights the session palette's cell, or the first cell when it is not listed, and scrolls
     * to it only when inclusive is set.
     */
    private void selectCurrentPalette(final boolean inclusive) {
        final SkuUnit2.PaletteHolder paletteHolder = styleSession.getPalette();
        int targetIndex = paletteAdapter.indexOfSku(paletteHolder);

        if (targetIndex == -1) {
            if (paletteAdapter.getItemCount() == 0) {
                return;
            }
            targetIndex = 0;
        }
        if (colorGridView != null) {
            paletteAdapter.setSelectedPosition(targetIndex);
            if (inclusive) {
                scrollColorGridTo(targetIndex);
            }
        }
    }

    private void scrollColorGridTo(final int targetIndex) {
        final LinearLayoutManager layoutManager = (LinearLayoutManager)colorGridView.getLayoutManager();
        final int firstVisItemPosition = layoutManager.findFirstVisibleItemPosition();
        final int lastVisItemPosition = layoutManager.findLastVisibleItemPosition();

        if (targetIndex < firstVisItemPosition || targetIndex > lastVisItemPosition) {
            colorGridView.post(new Runnable() {
                @Override
                public void run() {
                    colorGridView.scrollToPosition(targetIndex);
                }
            });
        }
    }

    /**
     * The original (no-dye) item is stored as EMPTY and is not marked applied. The final Stylist
     * call always receives the session palette, so the original item reaches it as EMPTY.
     */
    private void setPalette(final SkuUnit2.PaletteHolder paletteHolder) {
        if (HairDyePaletteAdapter.isOriginalItem(paletteHolder)) {
            styleSession.setPalette(SkuUnit2.PaletteHolder.EMPTY);
        } else {
            styleSession.setPalette(paletteHolder);
            Stylist.getInstance().setPalette(paletteHolder);
            styleSession.setApplied(true);
        }
        styleSession.refreshSeekBars();
        updateManualButton();
        Stylist.getInstance().setPalette(styleSession.getPalette());
    }

    /**
     * The original item renders at once, removing the dye. A real palette renders only while
     * initialEmpty holds, after default intensities are loaded into the bars, so updateColors
     * reads the new progress. Otherwise nothing is applied.
     */
    private void applyPalette(final SkuUnit2.PaletteHolder paletteHolder) {
        if (HairDyePaletteAdapter.isOriginalItem(paletteHolder)) {
            updateColors(true, true);
        } else if (initialEmpty) {
            loadDefaultIntensities(styleSession, colorSeekBar, shineSeekBar)
                    .subscribe(new Action() {
                        @Override
                        public void run() throws Exception {
                            updateColors(true, true);
                        }
                    },
                    ErrorConsumers.LOG);
        }
    }

    /**
     * isPerfectStyle holds in two-color mode with a palette guid that the activity marks as a
     * perfect-style palette.
     */
    private void updateColors(final boolean applyColor, final boolean shouldAttachConfidentFace) {
        updateColors(applyColor, shouldAttachConfidentFace, isTwoColorMode() && !isEmptyText(styleSession.getPalette().getPaletteGuid())
                && getEditViewActivity().isPerfectStylePalette(styleSession.getPalette().getPaletteGuid()));
    }

    /**
     * Resets the Stylist colors. For a real product that still needs a hair mask it starts
     * detection and stops; detection reapplies later. Otherwise it records the product, rebuilds
     * the edit data and feeds the Stylist the stored colors, shine and color intensity from the
     * seek bars. Pending picker colors replace these, with the first color's intensity; otherwise
     * the picker is synced to the new edit. Finally it renders.
     */
    private void updateColors(final boolean applyColor, final boolean shouldAttachConfidentFace, final boolean isPerfectStyle) {
        showDefaultProduct(styleSession);
        final SkuUnit2.PaletteHolder palette = styleSession.getPalette();
        final YMKPrimitiveData.ProductDataItem productItem = (YMKPrimitiveData.ProductDataItem) palette.getData();
        final Stylist stylist = Stylist.getInstance();

        stylist.resetColors();
        if (!TextUtils.isEmpty(productItem.getGuid()) && Stylist.getInstance().needsHairMask()) {
            detectHairMaskAndApply();
            return;
        }
        StatusManager.getInstance().setSelectedProductGuid(productItem.getGuid());
        final List<YMKPrimitiveData.ColorValue> colors = PanelDataCenter.getColors((YMKPrimitiveData.ProductDataItem) palette.getData());
        setProductGuid(productItem.getGuid());
        updateEditData(isPerfectStyle);
        final int colorIndex = colorSeekBar.getProgress();
        final int shineIndex = shineSeekBar.getProgress();
        final List<Integer> colorIndices = new ArrayList<>();
        colorIndices.add(colorIndex);

        stylist.setColors(colors);
        stylist.setShine((float) shineIndex);
        stylist.setIntensities(colorIndices);

        if (colorPickerUnit.consumePending()) {
            stylist.setColors(colorPickerUnit.getColors());
            colorIndices.clear();
            colorIndices.add(((YMKPrimitiveData.ColorValue) colorPickerUnit.getColors().get(0)).getIntensity());
            stylist.setIntensities(colorIndices);
        } else {
            updateColorPickerState(getEditCenter().getHairDyeData());
        }
        applyEffect(applyColor, shouldAttachConfidentFace);
    }

    /**
     * Needs the hair mask before anything else. With isPerfectStyle set it rebuilds the edit data,
     * passing false so canRestoreOriginal may restore the captured original.
     */
    private void applyEditData(final boolean applyColor, final boolean shouldAttachConfidentFace, boolean isPerfectStyle) {
        if (Stylist.getInstance().needsHairMask()) {
            detectHairMaskAndApply();
            return;
        }
        if (isPerfectStyle) {
            updateEditData(false);
        }
        applyEffect(applyColor, shouldAttachConfidentFace);
    }

    /**
     * Renders from the source image with the edit center's data, optionally attaching the
     * confident face. Success shows the fine-tune hint once, completion resets the Stylist, and a
     * failure is only logged. Exceptions thrown while building or submitting the request are
     * logged as warnings.
     */
    private void applyEffect(boolean applyColor, boolean shouldAttachConfidentFace) {
        try {
            final BeautifierTaskInfo.Builder info = BeautifierTaskInfo.builder().useSourceImage().makeup();
            if (shouldAttachConfidentFace) {
                info.attachConfidentFace();
            }
            applyRequest(new Stylist.StylistTask.Builder(new DataEditCenter(getEditCenter()), info.build())
                            .setCallback(Stylist.getInstance().taskCallback)
                            .setApplyColor(applyColor)
                            .setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId).build(),
                    new FutureCallbackAdapter() {
                        @Override
                        public void onSuccess(Object o) {
                            handleResult((BeautifierTaskInfo)o);
                        }

                        public void handleResult(final BeautifierTaskInfo result) {
                            onTaskApplied(result);
                            showTryFineTuneOnce();
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            Log.e(TAG, "applyStyle failure", throwable);
                        }

                        @Override
                        public void onComplete() {
                            resetStylist();
                        }
                    });
        } catch (Throwable th) {
            Log.w(TAG, "applySkuEffect", th);
        }
    }

    /**
     * Stops when the activity or fragment fails the permission checks. The UI busy session is held
     * by busyIndicator and closed by the reapply step or on error. With a face index (hasFaceIndex
     * compares against -1000) it renders and applies the mask through detectHairMask; otherwise
     * VenusHelper detects the mask with the default makeup state. Either path then reapplies the
     * sku set or the palette.
     */
    private void detectHairMaskAndApply() {
        final FragmentActivity activity = getActivity();

        final ActivityUtils.EffectTask effectTask = PermissionChecker.all(
                PermissionChecker.forActivity(activity),
                PermissionChecker.forFragment(this));
        if (!effectTask.pass()) {
            return;
        }
        final UiSession uiSession = (UiSession)beginBusy();

        uiSession.attachView(new View(activity));
        busyIndicator.setSession(uiSession);

        if (hasFaceIndex()) {
            addDisposable(detectHairMask().observeOn(AndroidSchedulers.mainThread()).subscribe(
                    new Consumer<BeautifierTaskInfo>() {
                        @Override
                        public void accept(BeautifierTaskInfo beautifierTaskInfo) throws Exception {
                            if (isSkuSetSelected()) {
                                reapplySkuSet();
                            } else {
                                reapplyPalette();
                            }
                        }
                    },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable ex) throws Exception {
                            Log.e(TAG, "applyWithOnlyFaceReshaperAndDetectHairDyeMask", ex);
                            busyIndicator.close();
                        }
                    }
            ));
        } else {
            addDisposable(VenusHelper.getInstance().detectHairDyeMask(effectTask, EditorFacade.DefaultMakeupStateHolder.get())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            if (isSkuSetSelected()) {
                                reapplySkuSet();
                            } else {
                                reapplyPalette();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable ex) throws Exception {
                            Log.e(TAG, "applyWithOnlyFaceReshaperAndDetectHairDyeMask", ex);
                            busyIndicator.close();
                        }
                    }
            ));
        }
    }

    private boolean hasFaceIndex() {
        return getEditCenter().getFaceIndex() != -1000;
    }

    private void reapplyPalette() {
        setPalette(styleSession.getPalette());
        applyPalette(styleSession.getPalette());
        busyIndicator.close();
    }

    private void reapplySkuSet() {
        applyEditData(true, true, true);
        busyIndicator.close();
    }

    /**
     * Turns Stylist makeup off and renders a fresh DataEditCenter carrying only the face index. It
     * then applies the hair mask with the current hair dye settings. Single.fromFuture blocks
     * while waiting, and subscribeOn keeps that wait on an io thread.
     */
    protected Single<BeautifierTaskInfo> detectHairMask() {
        Stylist.getInstance().setMakeupEnabled(false);
        final BeautifierTaskInfo beautifierTaskInfo = BeautifierTaskInfo.builder().makeup().build();
        final DataEditCenter dataEditCenter = new DataEditCenter();
        dataEditCenter.setFaceIndex(getEditCenter().getFaceIndex());
        return Single.fromFuture(applyStyle(new Stylist.StylistTask.Builder(dataEditCenter, beautifierTaskInfo)
                .setApplyColor(true)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .setCallback(Stylist.getInstance().taskCallback).build()))
                .flatMap(new Function<BeautifierTaskInfo, SingleSource<BeautifierTaskInfo>>() {
                    @Override
                    public SingleSource<BeautifierTaskInfo> apply(BeautifierTaskInfo beautifierTaskInfo) throws Exception {
                        return VenusHelper.getInstance().applyHairDyeMask(beautifierTaskInfo, getHairDyeParams());
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /** The hair dye settings of the current edit, which color the detected hair. */
    private DataEditCenter.HairDyeEditData getHairDyeParams() {
        return getEditCenter().getHairDyeData();
    }

    private static void setProductGuid(final String productGuid) {
        StatusManager.getInstance().setSelectedProductGuid(productGuid);
    }

    /**
     * Puts the captured original back when canRestoreOriginal allows. Otherwise it builds new data
     * for the sku set or the palette. The picker is synced only while a color-picker download
     * session is active.
     */
    private void updateEditData(final boolean isPerfectStyle) {
        if (styleSession == null) {
            return;
        }
        final DataEditCenter dataEditCenter = getEditCenter();

        if (canRestoreOriginal(isPerfectStyle)) {
            dataEditCenter.setHairDyeData(originalSession);
        } else {
            dataEditCenter.setHairDyeData(isSkuSetSelected() ?
                    createEditSession() :
                    createSessionForPalette(isPerfectStyle));
        }

        if (SkuDownloader.ColorPickerSkuDownloader.isSessionActive()) {
            updateColorPickerState(getEditCenter().getHairDyeData());
        }
    }

    /**
     * Copies the palette's pattern settings into the edit. Shine intensities come from a comma
     * list, where "30, 70" parses to [30, 70]. Ombre values of -1.0f are left unset. Intensity
     * lists replace the edit's only when they have exactly two entries.
     */
    private void applyPatternSettings(final DataEditCenter.HairDyeEditData edit, final boolean isApplyMakeup) {
        final SkuUnit2.PaletteHolder palette = styleSession.getPalette();
        final YMKPrimitiveData.Pattern pattern = (YMKPrimitiveData.Pattern)PanelDataCenter.getPattern(palette.getPaletteGuid());
        final String patternGuid = pattern.getGuid();
        final List<Integer> colorIntensities = (List) PanelDataCenter.getColorIntensities(patternGuid, palette.getPaletteGuid(), palette.getVariantId()).getValue();
        final LipstickColors.LipstickColorInfo info = PanelDataCenter.getColorInfo(patternGuid, palette.getPaletteGuid());
        final List<Integer> shineIntensities = new ArrayList<>();
        final String[] indices = info.getShineIntensities().split(",");

        for (final String index : indices) {
            shineIntensities.add(Integer.parseInt(index.trim()));
        }

        if (!TextUtils.isEmpty(patternGuid)) {
            edit.setPatternGuid(patternGuid);
        }
        final float ombreRange = pattern.getOmbreRange();
        final float ombreLinePos = pattern.getOmbreLineOffset();

        if (-1.0f != ombreRange) {
            edit.setOmbreRange(ombreRange);
        }

        if (-1.0f != ombreLinePos) {
            edit.setOmbreLineOffset(ombreLinePos);
        }

        if (!CollectionUtils.isEmpty(shineIntensities) && shineIntensities.size() == 2) {
            edit.setShineIntensities(shineIntensities);
        }

        if (!CollectionUtils.isEmpty(colorIntensities) && colorIntensities.size() == 2) {
            edit.setColorIntensities(colorIntensities);
        }
        edit.setApplyMakeup(isApplyMakeup);
    }

    private static boolean isEmptyText(final CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    private CharSequence getEditedPaletteGuid() {
        final DataEditCenter.EditCenterListener listener = getEditCenter().getHairDyeData();
        return listener != null ? listener.getPaletteGuid() : "";
    }

    /**
     * The button is hidden only when the palette has no product guid and no sku set panel is
     * current; a none palette with a set still shows it.
     */
    private void updateManualButton() {
        final String customizedNoneProductGuid = ((YMKPrimitiveData.ProductDataItem)styleSession.getPalette().getData()).getGuid();
        final boolean hasSkuSet = styleSession.getPaletteLoader() != null && styleSession.getPaletteLoader().getCurrentPanel() != SkuSetUnit.SkuSetPanel.EMPTY;
        final boolean visible = !(TextUtils.isEmpty(customizedNoneProductGuid) && !hasSkuSet);

        manualButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The help button appears only when a post id exists for this feature. A tap flags the
     * activity as leaving for a tutorial and logs the event before opening the post.
     */
    @Override
    protected void initHelpButton() {
        final View tutorialButton = findView(R.id.helpToBc);
        if (tutorialButton != null && TutorialHelper.hasPostId(getTutorialButtonId())) {
            tutorialButton.setVisibility(View.VISIBLE);
            tutorialButton.setOnClickListener(clickHelper().wrap(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    EditViewActivity.leavingForTutorial = true;
                    new YMKSavingPageEvent(YMKSavingPageEvent.Operation.HELP).send();
                    Uri postUri = TutorialHelper.getPostUri(getTutorialButtonId());
                    Intents.viewUri(getActivity(), postUri, null, null);
                }
            }));
        }
    }

    private void initPerfectStyleUnit() {
        perfectStyleUnit = new PerfectStyleUnit(this, ObjectUtils.checkNotNull(getView()));
        perfectStyleUnit.hide();
        // The three perfect-style events map to the handlers below: a color change, a color index
        // change and a style change.
        perfectStyleUnit.setOnColorChangeListener(event -> onPerfectStyleColorChanged(event));
        perfectStyleUnit.setOnColorIndexChangeListener(index -> onPerfectStyleColorIndexChanged(index));
        perfectStyleUnit.setOnStyleChangeListener(event -> onPerfectStyleChanged(event));
    }

    private void onPerfectStyleColorChanged(final PerfectStyleUnit.ColorChangeEvent event) {
        Log.d(TAG, "[initPerfectStyleUnit] setOnColorChangeListener, paletteID:" + event.getPaletteHolder().getPaletteGuid());
        setPalette(event.getPaletteHolder());
        logApply();
        updateColors(true, true);
    }

    /**
     * Skips reselection when the picker already has that index, so the picker is not re-triggered
     * for an unchanged choice.
     */
    private void onPerfectStyleColorIndexChanged(final int index) {
        Log.d(TAG, "[initPerfectStyleUnit] setOnColorIndexChangeListener");
        if (colorPickerUnit.getSelectedIndex() == index) {
            return;
        }
        colorPickerUnit.selectIndex(index);
    }

    /**
     * isApplyMakeup is true when no makeup was applied yet. It is recorded on the activity and
     * passed as isPerfectStyle, and a true value stops canRestoreOriginal from restoring the
     * original.
     */
    private void onPerfectStyleChanged(final PerfectStyleUnit.ColorChangeEvent event) {
        logApply();

        final boolean isApplyMakeup = !hasAppliedMakeup();

        getEditViewActivity().setPerfectStylePalette(event.getPaletteHolder().getPaletteGuid(), isApplyMakeup);
        updateColors(true, true, isApplyMakeup);
    }

    private int getInitialColorIntensity() {
        return getColorIntensity(getEditCenter());
    }

    private static int getColorIntensity(final SessionState state) {
        return getColorIntensity(state.getDataEditState());
    }

    /**
     * Rounds the stored float intensity, so 62.6 gives 63; missing data or a negative value gives
     * 50.
     */
    private static int getColorIntensity(final DataEditCenter session) {
        if (session != null && session.getHairDyeData() != null) {
            final float percent = session.getHairDyeData().getIntensity();
            if (percent >= 0) {
                return Math.round(percent);
            }
        }
        return 50;
    }

    private int getInitialShineIntensity() {
        return getShineIntensity(getEditCenter());
    }

    private static int getShineIntensity(final SessionState state) {
        return getShineIntensity(state.getDataEditState());
    }

    /**
     * Reads the first shine intensity; missing data, an empty list or a negative value gives 50.
     */
    private static int getShineIntensity(final DataEditCenter session) {
        if (session != null && session.getHairDyeData() != null && !CollectionUtils.isEmpty(session.getHairDyeData().getShineIntensities())) {
            final int index = session.getHairDyeData().getShineIntensities().get(0);

            if (index >= 0) {
                return Math.round(index);
            }
        }
        return 50;
    }

    private void showFineTuneMask() {
        ViewUtils.highlight(
                getActivity(), manualButton,
                R.id.hairDyePanel,
                R.id.topToolBar,
                R.id.saveCustomLookButton)
                .show();
    }

    /**
     * Dismissing is skipped when the activity fails the permission check.
     */
    private void hideFineTuneMask() {
        if (PermissionChecker.forActivity(getActivity()).pass()) {
            ViewUtils.highlight(
                    getActivity(), manualButton,
                    R.id.hairDyePanel,
                    R.id.topToolBar,
                    R.id.saveCustomLookButton)
                    .dismiss();
        }
    }

    /**
     * Shows the hint only for a real product outside a color-picker session, and only while the
     * HAS_SHOW_TRY_FINE_TUNE preference is false; the flag is set before showing, so later calls
     * skip it.
     */
    private void showTryFineTuneOnce() {
        if (!TextUtils.isEmpty(((YMKPrimitiveData.ProductDataItem) styleSession.getPalette().getData()).getGuid())
                && !SkuDownloader.ColorPickerSkuDownloader.isSessionActive()) {
            if (!PreferenceHelper.getBoolean("HAS_SHOW_TRY_FINE_TUNE", false)) {
                PreferenceHelper.setBoolean("HAS_SHOW_TRY_FINE_TUNE", true);
                setTryFineTuneVisibility(View.VISIBLE);
            }
            return;
        }
    }

    /**
     * Does nothing when the activity or fragment fails the checks. Showing starts the hint
     * animation, whose end listener hides the view again; hiding clears the animation.
     */
    public final void setTryFineTuneVisibility(final int visibility) {
        final FragmentActivity activity = getActivity();
        final ActivityUtils.EffectTask effectTask = PermissionChecker.all(
                PermissionChecker.forActivity(activity),
                PermissionChecker.forFragment(this));
        if (!effectTask.pass()) {
            return;
        }
        final View tryFineTune = findView(R.id.tryFineTune);

        if (visibility == View.VISIBLE) {
            tryFineTune.startAnimation(tryFineTuneAnimation);
        } else {
            tryFineTune.clearAnimation();
        }
        tryFineTune.setVisibility(visibility);
    }

    @Override
    protected String getTutorialButtonId() {
        return TutorialHelper.HAIR_DYE.getButtonId();
    }

    private static void logApply() {
        YMKApplyBaseEvent.markApplied();
    }

    /**
     * Holds the busy session opened by detectHairMaskAndApply so the reapply and error callbacks
     * can close it.
     */
    private final BusySession.SessionHolder busyIndicator = new BusySession.SessionHolder();

    /**
     * Logs the tap, prepares fine-tuning, highlights the button and disables the bottom toolbar
     * and activity controls. It then opens the dialog on the current hair dye data. onDone
     * re-renders the edit center from the source image with the confident face attached.
     */
    private final View.OnClickListener fineTuneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            new YMKSavingPageEvent(YMKSavingPageEvent.Operation.FINE_TUNE).send();
            new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.FINETUNE).send();
            VenusHelper.getInstance().prepareFineTune().subscribe(Functions.emptyConsumer(), ErrorConsumers.LOG);
            showFineTuneMask();
            getEditViewActivity().setBottomToolbarVisibility(View.INVISIBLE);
            getEditViewActivity().setControlsEnabled(false);
            fineTuneDialog = new HairDyeFineTuneDialog(
                    getActivity(),
                    R.layout.unit_hair_dye_fine_tune_view,
                    getEditCenter().getHairDyeData(), new HairDyeFineTuneDialog.DoneCallback() {
                @Override
                public void onDone() {
                    final BeautifierTaskInfo info = BeautifierTaskInfo.builder().useSourceImage().makeup().attachConfidentFace().build();
                    final Stylist.StylistTask task = new Stylist.StylistTask.Builder(
                            new DataEditCenter(getEditCenter()),
                            info)
                            .setCallback(Stylist.getInstance().taskCallback)
                            .setApplyColor(true)
                            .setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                            .build();

                    applyStyle(task);
                }
            });
            fineTuneDialog.setOnDismissListener(fineTuneDismissListener);
            fineTuneDialog.show();
        }
    };

    /**
     * Clearing fineTuneDialog lets updateBottomToolbar show the bar again. All of this runs only
     * if the activity still passes the check.
     */
    private final DialogInterface.OnDismissListener fineTuneDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(final DialogInterface dialogInterface) {
            if (PermissionChecker.forActivity(getActivity()).pass()) {
                fineTuneDialog = null;
                hideFineTuneMask();
                getEditViewActivity().refreshBottomBar();
                getEditViewActivity().setControlsEnabled(true);
            }
        }
    };

    @Override
    public SkuPanel.FeatureRoomListener getFeatureRoomListener() {
        return skuPanelListener;
    }

    private final SkuPanel.FeatureRoomListener skuPanelListener = new HairDyeSkuListener(this);

    /**
     * Only image changes or an apply after a face change are handled. The previous sku guid, and
     * for a sku set its product guid, are captured before pickSession replaces the session, so
     * onSkuUnitRestored can compare against them.
     */
    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        final SessionState state = event.getSessionState();
        if (!event.isImageChanged() && event.getDirection() != ImageStateChangedEvent.ActionDirection.APPLY_AFTER_FACE_CHANGED) {
            return;
        }
        final String prevSkuGuid = styleSession.getSku().getSkuGuid();
        final String prevProductGuid = styleSession.getSku().getSkuGuid().equals("SKU_SET_SKU_ID") ?
                styleSession.getSku().getGuid() :
                "";

        addDisposable(styleSession.pickSession(state).subscribe(new Action() {
            @Override
            public void run() throws Exception {
                onSkuUnitRestored(prevSkuGuid, state, prevProductGuid);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(final Throwable ex) throws Exception {
                Log.e(TAG, "[onImageStateChanged] pickSession failed.", ex);
            }
        }));
    }

    /**
     * Without hair dye data it only reselects: the set grid, or the palette or perfect-style
     * selection. A sku set reloads the grid unless it is the same item. A palette sku takes the
     * stored intensities into the seek bars unless in two-color mode.
     */
    private void onSkuUnitRestored(String prevSkuGuid, SessionState state, String prevProductGuid) throws Exception {
        final boolean sameSkuGuid = styleSession.getSku().getSkuGuid().equals(prevSkuGuid);
        final boolean isPerfectStyle = isTwoColorMode();
        final boolean isSkuSet = styleSession.getSku().getSkuGuid().equals("SKU_SET_SKU_ID");

        if (!hasHairDyeData(state)) {
            if (isSkuSet) {
                scrollToSelectedSkuSet(true);
                showProductInfo(styleSession.getPaletteLoader());
            } else {
                resetSelection(isPerfectStyle);
                refreshSkuInfo();
            }
            return;
        }

        final boolean sameProductGuid = isSameSkuItem(prevProductGuid);

        if (isSkuSet) {
            if (sameProductGuid) {
                scrollToSelectedSkuSet(true);
                showProductInfo(styleSession.getPaletteLoader());
            } else {
                loadSkuSetPalettes(false);
            }
            return;
        }

        if (!isPerfectStyle) {
            colorSeekBar.setProgress(getColorIntensity(state));
            shineSeekBar.setProgress(getShineIntensity(state));
        }
        final boolean currentCategoryCoincideStyle = isCategoryMatchingPalette();
        // Reselects in place when the sku is unchanged and either lacks two-color support or the
        // category matches the palette. Otherwise, for example after switching skus, it corrects
        // the category and reloads palettes.
        if (sameSkuGuid && (!styleSession.isTwoColorSupported() || currentCategoryCoincideStyle)) {
            if (isPerfectStyle) {
                perfectStyleUnit.select(styleSession.getPalette(), false);
                final List<YMKPrimitiveData.ColorValue> editDataColorValues = getAppliedColors(state);
                if (!CollectionUtils.isEmpty(editDataColorValues) && editDataColorValues.size() > 1) {
                    perfectStyleUnit.setColors(editDataColorValues);
                }
            } else {
                selectCurrentPalette(true);
            }
        } else {
            if (styleSession.isTwoColorSupported()) {
                selectCategoryOfPalette();
            }
            loadPalettes(false);
        }
        refreshSkuInfo();
    }

    private void refreshSkuInfo() {
        showDefaultProduct(styleSession);
    }

    /**
     * True only when the state has edit data that includes hair dye data.
     */
    private static boolean hasHairDyeData(final SessionState state) {
        return state.getDataEditState() != null && state.getDataEditState().getHairDyeData() != null;
    }

    private boolean isSameSkuItem(String guid) {
        return styleSession != null &&
                styleSession.getSku() != null &&
                styleSession.getSku().getGuid().equals(guid);
    }

    /**
     * Same rule as the instance getAppliedColors, but reads the given state instead of the live
     * edit center.
     */
    private static List<YMKPrimitiveData.ColorValue> getAppliedColors(final SessionState state) {
        final List<YMKPrimitiveData.ColorValue> select = new ArrayList<>();
        final DataEditCenter.HairDyeEditData editData = state.getDataEditState().getHairDyeData();

        if (editData != null && !TextUtils.isEmpty(editData.getPaletteGuid()) && !CollectionUtils.isEmpty(editData.getColors())) {
            select.addAll(editData.getColors());
        }
        return select;
    }

    private void resetSelection(final boolean perfectStyle) {
        if (perfectStyle) {
            perfectStyleUnit.clear();
        } else {
            selectCurrentPalette(true);
        }
    }

    /**
     * Keeps the toolbar hidden while the fine-tune dialog is open.
     */
    @Override
    protected void updateBottomToolbar() {
        if (fineTuneDialog != null) {
            getEditViewActivity().setBottomToolbarVisibility(View.INVISIBLE);
        } else {
            super.updateBottomToolbar();
        }
    }

    /**
     * Sets both seek bars to the palette's default intensities, using 50 where a value is negative.
     */
    public static Completable loadDefaultIntensities(final SkuUnit2 track, final SeekBarUnit colorTarget, final SeekBarUnit shineTarget) {
        final SkuUnit2.PaletteHolder selectedPalette = track.getPalette();

        return Single.fromCallable(new Callable<SkuUnit2.ColorIndices>() {
            @Override
            public SkuUnit2.ColorIndices call() throws Exception {
                YMKPrimitiveData.ProductDataItem selectedProduct = (YMKPrimitiveData.ProductDataItem) selectedPalette.getData();
                // The NONE product and a product without colors both yield the builder's default
                // indices.
                if (selectedProduct == YMKPrimitiveData.ProductDataItem.NONE) {
                    return new SkuUnit2.ColorIndices.Builder().build();
                }
                final List<YMKPrimitiveData.ColorValue> effectParam = PanelDataCenter.getColors(selectedProduct);

                if (effectParam.isEmpty()) {
                    return new SkuUnit2.ColorIndices.Builder().build();
                }
                final int color = effectParam.get(0).getIntensity();
                final int shine = effectParam.get(0).getShineIntensity();

                // Each negative stored value becomes 50, so color -1 with shine 30 gives 50 and
                // 30.
                return new SkuUnit2.ColorIndices.Builder()
                        .setColorValue(color < 0 ? 50 : color)
                        .setShapeValue(shine < 0 ? 50 : shine)
                        .build();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSuccess(new Consumer<SkuUnit2.ColorIndices>() {
            @Override
            public void accept(SkuUnit2.ColorIndices colorIndices) throws Exception {
                // The bars are set on the main thread; ignoreElement completes only after both are
                // set, which is why applyPalette renders in onComplete.
                colorTarget.setProgress(colorIndices.getColorValue());
                shineTarget.setProgress(colorIndices.getShapeValue());
            }
        })
        .ignoreElement();
    }
}
