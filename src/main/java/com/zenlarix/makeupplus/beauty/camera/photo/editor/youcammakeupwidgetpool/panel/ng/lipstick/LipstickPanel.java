/*
 * Runs the lipstick editing panel. It loads palettes and patterns for the current SKU unit off the
 * main thread and shows them in two horizontal lists. It then pushes the chosen colours, pattern
 * and intensity into the shared Stylist and into the edit center's lipstick record before asking
 * for a preview render. A cycling palette category (one colour, ombre, two colours) decides which
 * palettes are loaded. Most flows are chained callbacks: load palettes, apply palette colours,
 * change or apply the palette, record the state, then render. A colour-picker unit shares the same
 * state, and image-state events re-sync the selection with the session.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.lipstick;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.DirtyWorkUnitFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.FeatureTabUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerAdjuster;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.f.ObjectUtils;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.AsyncLoader;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import w.dialogs.BusyIndicatorDialog;

/**
 * Panel for the lipstick beauty mode; it keeps its selection in the sku unit, the two adapters and
 * the current category, and mirrors it into Stylist and the edit center.
 */
public class LipstickPanel
        extends EditingSessionPanel {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    /**
     * Callback that ties one async step to a busy session: the session is obtained when the
     * callback is constructed, and onComplete closes it. The busy indicator therefore covers the
     * interval from starting a load to its future finishing, and each load in this panel creates
     * its own callback and session.
     */
    abstract static class UnitBoundCallback<Result> extends FutureCallbackAdapter<Result> {
        final BusySession busySession;

        UnitBoundCallback(BusySession busySession) {
            this.busySession = busySession;
        }

        @Override
        public void onComplete() {
            this.busySession.close();
        }
    }

    /**
     * Filter for the palette list: loadPalettesAsync passes colorCount and style to getPalettes,
     * so the category decides which palettes appear. OMBRE and TWO_COLORS both ask for two colours
     * and differ only in style; stringId is the label shown on the category button.
     */
    private enum PaletteCategory {
        ONE_COLOR(R.string.lipstick_category_one_color, 1, YMKPrimitiveData.LipstickStyle.Style.NONE),
        OMBRE(R.string.lipstick_category_ombre, 2, YMKPrimitiveData.LipstickStyle.Style.OMBRE),
        TWO_COLORS(R.string.lipstick_category_two_colors, 2, YMKPrimitiveData.LipstickStyle.Style.UPPER_LOWER);

        private final int stringId;
        private final int colorCount;
        private final YMKPrimitiveData.LipstickStyle.Style style;

        PaletteCategory(int stringId, int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
            this.stringId = stringId;
            this.colorCount = colorCount;
            this.style = style;
        }
    }

    private ViewFlipper categoryFlipper;
    private View paletteCategoryView;
    private TextView categoryLabel;
    private SeekBarUnit intensitySeekBar;
    SkuUnit2 skuUnit;
    /**
     * Guava's cycle never ends, so each next() walks ONE_COLOR, OMBRE, TWO_COLORS and then
     * ONE_COLOR again. The category button takes the next value from here, so the iterator's
     * position must stay just past currentCategory; advanceCategoryToCurrent restores that after
     * the category is set from a palette.
     */
    private final Iterator<PaletteCategory> categoryIterator = Iterables.cycle(new PaletteCategory[]{PaletteCategory.ONE_COLOR, PaletteCategory.OMBRE, PaletteCategory.TWO_COLORS})
                                                                         .iterator();
    /**
     * Taken from the iterator rather than set directly, so the panel starts on ONE_COLOR with
     * OMBRE as the next value.
     */
    private PaletteCategory currentCategory = categoryIterator.next();
    private TabContainerUnit categoryTabUnit;
    private RecyclerView colorGridView;
    private LinearLayoutManager layoutManager;
    LipstickPaletteAdapter paletteAdapter;
    private RecyclerView patternGridView;
    private LipstickPatternAdapter patternAdapter;
    private ColorPickerUnit colorPickerUnit;
    /**
     * Fallback type used when the unit has the empty pattern or a NONE type. applyPalette also
     * uses its id when the unit's pattern is empty.
     */
    private static final YMKPrimitiveData.LipstickType defaultLipstickType = YMKPrimitiveData.LipstickType.GLOSS;
    /**
     * Listener handed to the base panel through getFeatureRoomListener. It logs the lip-colour
     * feature event and returns the current sku unit. It reads skuUnit at call time, so it sees
     * the unit built later in initSkuUnit.
     */
    private final SkuPanel.FeatureRoomListener lipstickListener = new EditingSessionPanel.BasePanelListener() {
        @Override
        public void sendFeatureEvent() {
            new FeatureEventLogger(YMKFeatures.EventFeature.LipColor).send();
        }

        @Override
        public SkuUnit2 getSkuUnit() {
            return LipstickPanel.this.skuUnit;
        }
    };

    /**
     * Wires the lists and category controls, then hides the tabs until the SKU is known. The
     * returned completable finishes only after the sku unit has loaded and its patterns have been
     * applied. The init calls must precede setTabsVisible, which needs both categoryTabUnit and
     * paletteCategoryView.
     */
    @Override
    protected Completable prepareTemplate(TemplateData templateData) {
        initPatternGrid();
        initColorGrid();
        initPaletteCategory();
        initCategoryTabs();

        setTabsVisible(false);

        // Three stages: loadSkuUnit emits whether a saved selection was restored, onSkuUnitLoaded
        // fixes the selection and category, and applyPatternsAsync loads patterns and applies
        // palettes.
        return loadSkuUnit(this.skuUnit).map(this::onSkuUnitLoaded).flatMapCompletable(this::applyPatternsAsync);
    }

    private Boolean onSkuUnitLoaded(Boolean loaded) throws Exception {
        // Unless it is applied here, the unit's pick is shown only when the photo has a lipstick;
        // a photo without one shows the none entry.
        if (!loaded && !getEditCenter().hasMode(getBeautyMode())) {
            this.skuUnit.resetSelection();
        }
        // The category is derived from the unit's palette before any palette list exists, so the
        // first loadPalettesAsync filters with the matching colour count and style. For example, a
        // two-colour palette whose stored style is upper/lower yields TWO_COLORS.
        resetPaletteCategory();
        return loaded;
    }

    /**
     * loadPatternsAsync returns a Guava future. fromFuture blocks while waiting for it, so it is
     * subscribed on the io scheduler. The result is observed on the main thread because
     * onPatternsLoaded touches views, and ignoreElement turns the single into plain completion.
     */
    private CompletableSource applyPatternsAsync(Boolean loaded) throws Exception {
        return Single.fromFuture(loadPatternsAsync()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(patterns -> onPatternsLoaded(loaded, patterns)).ignoreElement();
    }

    /**
     * The pattern adapter was already rebuilt inside loadPatternsAsync, so setupPatternAdapter
     * here only attaches its tap listener and sets it on the grid. When nothing was restored,
     * applyFirstColor is false, so the current palette is not reapplied as a colour.
     */
    private void onPatternsLoaded(Boolean loaded, List<SkuUnit2.PatternHolder> patterns) throws Exception {
        this.colorPickerUnit.setSkuId(this.skuUnit.getSku().getGuid());
        setupPatternAdapter();
        refreshPalettesAndApply(loaded.booleanValue(), false, false, new FinishListener() {
            @Override
            public void onFinished() {
                // An empty previous guid is passed. For a built-in unit the tabs become visible,
                // otherwise they stay hidden, and in both cases the colour tab is selected.
                LipstickPanel.this.onSkuItemSelected("");
                if (!loaded) {
                    // For a fresh selection, the intensity is reset from the edit record, or to 50
                    // when there is none, once runWhenReady lets it run. Only then is the palette
                    // view refreshed.
                    LipstickPanel.this.runWhenReady(() -> onPalettesReady());
                } else {
                    LipstickPanel.this.refreshPaletteView();
                }
            }

            private void onPalettesReady() {
                LipstickPanel.this.resetIntensity();
                LipstickPanel.this.refreshPaletteView();
            }
        });
    }

    /**
     * Shows product info and seek bars for the unit. When the none entry at position 0 is
     * selected, the product and the intensity bar are hidden again.
     */
    private void refreshPaletteView() {
        updateSkuUnit(this.skuUnit);
        if (isFirstPaletteSelected()) {
            hidePanelControls();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_lipstick, container, false);
    }

    /**
     * The units look up child views through getView, which exists only after onCreateView.
     * initColorPicker hands the intensity seek bar to the picker, so initUnits must run first.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initUnits();
        initColorPicker();
    }

    /**
     * Position 0 is the entry without colour. selectPaletteIndex hides the controls for it, and
     * updateMakeupState records NO_SKU_METADATA instead of the SKU while it is selected.
     */
    private boolean isFirstPaletteSelected() {
        return this.paletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * The colour picker works on the current edit record. The config below lets it render, persist
     * colour info, switch the lipstick type, and show a saved "before" state for compare and
     * reset. The handler shows and hides that comparison.
     */
    private void initColorPicker() {
        ColorPickerUnit.EditCompareHandler handler = new ColorPickerUnit.EditCompareHandler(this);
        this.colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerConfig() {
            @Override
            public void setColorList(List<YMKPrimitiveData.ColorValue> colors) {
                LipstickPanel.this.updatePreview(true, true);
            }

            @Override
            public Completable loadColors() {
                // Marks the selected palette as adjusted in the builder before rebuilding. Reset
                // later clears this mark using the same SKU and palette guids.
                SkuUnit2.PaletteHolder paletteHolder = ((ColorListAdapter.ColorItem) LipstickPanel.this.paletteAdapter.getSelectedItem()).getSku();
                ColorPickerBuilder.getInstance().markAdjusted(paletteHolder.getSkuGuid(), paletteHolder.getPaletteGuid());

                return buildPaletteCompletable();
            }

            // Copies the picker's colours into the selected palette item and redraws only that
            // row, so the thumbnail matches the adjusted colours. It does nothing when no valid
            // position is selected.
            private void applyCurrentColorIfSelected() {
                if (LipstickPanel.this.paletteAdapter.isValidPosition(LipstickPanel.this.paletteAdapter.getSelectedPosition())) {
                    ((ColorListAdapter.ColorItem) LipstickPanel.this.paletteAdapter.getSelectedItem()).setItems(LipstickPanel.this.colorPickerUnit.getColors());
                    LipstickPanel.this.paletteAdapter.notifyItemChanged(LipstickPanel.this.paletteAdapter.getSelectedPosition());
                }
            }

            @Override
            public void confirmUpload() {
                registerColorPalette();
            }

            @Override
            public void refreshDisplay() {
                LipstickPanel.this.paletteAdapter.notifyDataSetChanged();
            }

            // Restores the palette saved in the repository before adjusting. Both the current
            // record and the saved record must exist with colours; otherwise nothing happens. The
            // saved colours go back into the picker and the adjusted mark is cleared. The chain
            // then persists the palette change, writes the saved colour info back under the
            // current pattern and palette, and restores the saved lipstick type. Finally it
            // re-renders with the saved colours on the main thread.
            @Override
            public void reset() {
                DataEditCenter.LipstickInfo editInfo = LipstickPanel.this.getEditCenter().getLipstickInfo();
                DataEditCenter.LipstickInfo record = createEditCenter().getLipstickInfo();
                if (editInfo != null && !CollectionUtils.isEmpty(editInfo.getColors()) && record != null && !CollectionUtils.isEmpty(record.getColors())) {
                    List<YMKPrimitiveData.ColorValue> newPalette = record.getColors();
                    YmkDatabase.LipstickColors.LipstickColorInfo previousColors = record.getColorInfo();
                    LipstickPanel.this.updateColorPicker(newPalette, newPalette.get(0).getIntensity());
                    // The busy session is taken before the chain starts and closed in doFinally,
                    // so it closes on both success and error.
                    BusySession busySession = LipstickPanel.this.getBusySession();
                    ColorPickerBuilder.getInstance().clearAdjusted(record.getSkuMetadata().getGuid(), record.getPaletteGuid());
                    LipstickPanel.this.addDisposable(buildPaletteCompletable().andThen(PanelDataCenter.updateColorInfo(editInfo.getPatternGuid(), editInfo.getPaletteGuid(), previousColors))
                            .andThen(buildPatternCompletable(record.getPatternGuid())).observeOn(AndroidSchedulers.mainThread()).doFinally(busySession::close)
                            .subscribe(() -> reapplyPalette(newPalette), this::logResetFailure));
                }
            }

            private void logResetFailure(Throwable t) throws Exception {
                Log.e("LipstickPanel", "[onReset] failed.", t);
            }

            private void reapplyPalette(List<YMKPrimitiveData.ColorValue> newPalette) throws Exception {
                setColorList(newPalette);
            }

            // Opens the camera on the same look. The extras carry the current SKU, the selected
            // palette item's guid and the selected pattern's guid. Both SkuItemGuid and
            // PaletteGuid come from the palette item's guid.
            @Override
            public void openCamera() {
                YMKPrimitiveData.ProductDataItem itemData = (YMKPrimitiveData.ProductDataItem) ((ColorListAdapter.ColorItem) LipstickPanel.this.paletteAdapter.getSelectedItem())
                        .getSku().getData();
                YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData) ((LipstickPatternAdapter.LipstickPatternItem) LipstickPanel.this.patternAdapter.getSelectedItem())
                        .getData().getData();
                LipstickPanel.this.startActivity(
                        new Intent(LipstickPanel.this.getContext(), CameraActivity.class)
                                .putExtra(LipstickPanel.this.getResources().getString(R.string.BACK_TARGET_FINISH), true)
                                .putExtra("SkuType", LipstickPanel.this.getBeautyMode().getFeatureType().toString())
                                .putExtra("SkuGuid", LipstickPanel.this.skuUnit.getSku().getGuid())
                                .putExtra("SkuItemGuid", itemData.getGuid())
                                .putExtra("PatternGuid", pattern.getGuid())
                                .putExtra("PaletteGuid", itemData.getGuid())
                                .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
            }

            // Compare press: loads the saved "before" colour info and types from the history built
            // by createEditCenter, then shows that state. pressUp puts back the current record's
            // values and hides it.
            @Override
            public void pressDown() {
                DataEditCenter history = createEditCenter();
                DataEditCenter.LipstickInfo record = history.getLipstickInfo();
                if (record != null) {
                    LipstickPanel.this.colorPickerUnit.setLipstickColor(record.getColorInfo());
                    LipstickPanel.this.setupLipstickTypes(record);
                }
                handler.show(LipstickPanel.this.colorPickerUnit, history);
            }

            @Override
            public void pressUp() {
                DataEditCenter.LipstickInfo record = LipstickPanel.this.getEditCenter().getLipstickInfo();
                if (record != null) {
                    LipstickPanel.this.colorPickerUnit.setLipstickColor(record.getColorInfo());
                    LipstickPanel.this.setupLipstickTypes(record);
                }
                handler.hide(LipstickPanel.this.colorPickerUnit);
            }

            // Runs its side effects synchronously before returning. The seek bar takes the first
            // picker colour's intensity, the list item gets the picker's colours, and the edit
            // record is rebuilt. The returned completable persists the palette change for the
            // selected pattern. It requires at least one picker colour and selected items in both
            // adapters, because the casts and get(0) fail otherwise.
            Completable buildPaletteCompletable() {
                LipstickPanel.this.intensitySeekBar.setProgress(((YMKPrimitiveData.ColorValue) LipstickPanel.this.colorPickerUnit.getColors()
                                                                            .get(0)).getIntensity());
                applyCurrentColorIfSelected();
                LipstickPanel.this.updateMakeupState();

                YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData) ((LipstickPatternAdapter.LipstickPatternItem) LipstickPanel.this.patternAdapter
                        .getSelectedItem()).getData().getData();

                return PanelDataCenter.applyPaletteChange((YMKPrimitiveData.ProductDataItem) ((ColorListAdapter.ColorItem) LipstickPanel.this.paletteAdapter
                        .getSelectedItem()).getSku().getData(), pattern, LipstickPanel.this.getEditCenter().getEditState(), LipstickPanel.this.getBeautyMode());
            }

            // Builds a copy of the edit center whose lipstick info is replaced by the palette
            // saved in the repository under the current palette guid. With no current record, or
            // nothing saved, it returns a new empty edit center. When the saved colour list is
            // empty, the copy keeps the current values.
            DataEditCenter createEditCenter() {
                DataEditCenter.LipstickInfo historyRecord = LipstickPanel.this.getEditCenter().getLipstickInfo();
                if (historyRecord == null) {
                    return new DataEditCenter();
                }
                ColorPickerRepository.ColorPaletteData wallet = ColorPickerRepository.getInstance()
                                                                        .get(historyRecord.getPaletteGuid());
                if (wallet == null) {
                    return new DataEditCenter();
                }
                DataEditCenter history = new DataEditCenter(LipstickPanel.this.getEditCenter());

                List<YMKPrimitiveData.ColorValue> colors = wallet.getColors();
                if (!CollectionUtils.isEmpty(colors)) {
                    YmkDatabase.LipstickColors.LipstickColorInfo makeupColorInfo = wallet.getColorInfo();
                    DataEditCenter.LipstickInfo editInfo = history.getLipstickInfo();
                    editInfo.setPatternGuid(wallet.getPatternGuid());
                    editInfo.setColors(colors);
                    // The saved palette keeps one intensity per colour; the record takes the first
                    // colour's value as its single intensity.
                    editInfo.setIntensity(colors.get(0).getIntensity());
                    editInfo.setOpacity(makeupColorInfo.getOpacity());
                    editInfo.setTextureInfo(new DataEditCenter.TextureInfo(makeupColorInfo.getGlossLevel(),
                                                                makeupColorInfo.getShineLevel(),
                                                                makeupColorInfo.getShimmerLevel(),
                                                                makeupColorInfo.getSparkleLevel()));
                    history.setLipstickInfo(editInfo);
                }

                return history;
            }

            // Persists the two LAB colour triples and the last value as colour info for the
            // current pattern and palette. Once that is stored, it continues on the main thread.
            // Without a lipstick record it completes at once and changes nothing.
            @Override
            public Completable applyShimmer(int l1, int a1, int b1, int l2, int a2, int b2, int opacity) {
                DataEditCenter.LipstickInfo editInfo = LipstickPanel.this.getEditCenter().getLipstickInfo();
                if (editInfo == null) {
                    return Completable.complete();
                }
                return PanelDataCenter.updateColorInfo(editInfo.getPatternGuid(), editInfo.getPaletteGuid(), buildColorInfo(l1, a1, b1, l2, a2, b2, opacity))
                        .observeOn(AndroidSchedulers.mainThread()).andThen(Completable.fromRunnable((Runnable) () -> applyHolographicIfNeeded(editInfo)));
            }

            // Only the holographic type has its palette item refreshed after a colour-info change.
            private void applyHolographicIfNeeded(DataEditCenter.LipstickInfo editInfo) {
                if (YMKPrimitiveData.LipstickType.fromId(editInfo.getPatternGuid()) == YMKPrimitiveData.LipstickType.HOLOGRAPHIC) {
                    LipstickPanel.this.paletteAdapter.updatePalette(editInfo.getPaletteGuid());
                }
            }

            @Override
            public Completable applyPattern(ColorPickerAdjuster.PatternInfo pattern) {
                return buildPatternCompletable(pattern.key);
            }

            // Stores the new lipstick type (category) for the current palette, then reapplies the
            // selected palette without keeping the current pattern. After that callback, it looks
            // up the category in the rebuilt pattern list and selects it. If the category is
            // absent, indexOf yields -1 and applyPatternAtIndex fails the completable. Without a
            // lipstick record it completes immediately.
            private Completable buildPatternCompletable(String category) {
                DataEditCenter.LipstickInfo editInfo = LipstickPanel.this.getEditCenter().getLipstickInfo();
                if (editInfo == null) {
                    return Completable.complete();
                }
                return PanelDataCenter.changeLipstickType(editInfo.getPatternGuid(), editInfo.getPaletteGuid(), category).observeOn(AndroidSchedulers.mainThread())
                        .andThen(Single.create((SingleOnSubscribe<Integer>) emitter -> notifyPatternIndex(category, emitter))
                                .flatMapCompletable(index -> applyPatternAtIndex(category, index)));
            }

            // The emitter fires only from applyPalette's finish callback, so the pattern lookup
            // waits until the pattern adapter has been rebuilt for the palette.
            private void notifyPatternIndex(String category, SingleEmitter<Integer> emitter) throws Exception {
                ColorListAdapter.ColorItem paletteItem = (ColorListAdapter.ColorItem) LipstickPanel.this.paletteAdapter.getSelectedItem();
                LipstickPanel.this.applyPalette(paletteItem.getSku(), false, () -> emitPatternIndex(emitter, category));
            }

            private void emitPatternIndex(SingleEmitter<Integer> emitter, String category) {
                emitter.onSuccess(Integer.valueOf(LipstickPanel.this.patternAdapter.indexOf(category)));
            }

            // Updates the unit, the Stylist and StatusManager in that order. It throws when the
            // index is outside the rebuilt list, which makes the whole completable fail.
            private CompletableSource applyPatternAtIndex(String category, Integer index) throws Exception {
                if (!LipstickPanel.this.patternAdapter.isValidPosition(index.intValue())) {
                    throw new IndexOutOfBoundsException("updatePattern to a wrong position");
                }

                SkuUnit2.PatternHolder pattern = ((LipstickPatternAdapter.LipstickPatternItem) LipstickPanel.this.patternAdapter
                        .getItemAt(index.intValue())).getData();
                LipstickPanel.this.skuUnit.setPattern(pattern);
                LipstickPanel.applyPatternToStylist(pattern);

                StatusManager.getInstance().setPatternGuid(category);

                return Completable.complete();
            }

            private YmkDatabase.LipstickColors.LipstickColorInfo buildColorInfo(int l1, int a1, int b1, int l2, int a2, int b2, int intensity) {
                return DataEditCenter.LipstickInfo.createColorInfo(l1, a1, b1, l2, a2, b2, intensity);
            }

            // On upload, saves the current palette to the repository, but only when nothing is
            // stored under its palette guid yet. This keeps the first saved state as the "before"
            // target for compare and reset. Each colour's intensity is first overwritten with the
            // record's intensity, which changes the colour objects the record holds.
            void registerColorPalette() {
                DataEditCenter.LipstickInfo editInfo = LipstickPanel.this.getEditCenter().getLipstickInfo();
                if (editInfo == null) {
                    return;
                }
                if (ColorPickerRepository.getInstance().get(editInfo.getPaletteGuid()) == null) {
                    List<YMKPrimitiveData.ColorValue> colors = editInfo.getColors();
                    for (YMKPrimitiveData.ColorValue color : colors) {
                        color.setIntensity((int) editInfo.getIntensity());
                    }
                    ColorPickerRepository.ColorPaletteData wallet = new ColorPickerRepository.ColorPaletteData.ColorPaletteDataBuilder()
                            .setBeautyMode(LipstickPanel.this.getBeautyMode())
                            .setPaletteGuid(editInfo.getPaletteGuid())
                            .setPatternGuid(editInfo.getPatternGuid())
                            .setColors(colors)
                            .setColorInfo(LipstickPanel.this.getCurrentColorInfo())
                            .build();
                    ColorPickerRepository.getInstance()
                            .save(editInfo.getPaletteGuid(), SkuUnit2.PatternHolder.EMPTY.getId(), wallet);
                }
            }
        });
        // The picker drives the intensity bar as its only seek bar.
        this.colorPickerUnit.setSeekBarUnits(new SeekBarUnit[]{this.intensitySeekBar});

        // Loads the current record into the picker right after it is created.
        syncColorPicker();
    }

    /**
     * When a lipstick record exists, it loads the colours, intensity and lipstick types into the
     * picker. It then reads the stored colour info on the background scheduler and applies it on
     * the main thread. Without a record, an empty list with intensity -1 disables the picker
     * buttons.
     */
    private void syncColorPicker() {
        final DataEditCenter.LipstickInfo record = getEditCenter().getLipstickInfo();
        if (record != null) {
            updateColorPicker(record.getColors(), (int) record.getIntensity());
            setupLipstickTypes(record);

            Single.fromCallable((Callable<YmkDatabase.LipstickColors.LipstickColorInfo>) () -> getSkuPaletteData(record))
                    .subscribeOn(AppContext.BACKGROUND_SCHEDULER).observeOn(AndroidSchedulers.mainThread()).subscribe(RxUtils.observer(this::applyColorInfo));
        } else {
            updateColorPicker(Collections.<YMKPrimitiveData.ColorValue>emptyList(), -1);
        }
    }

    private static YmkDatabase.LipstickColors.LipstickColorInfo getSkuPaletteData(DataEditCenter.LipstickInfo editInfo) throws Exception {
        return PanelDataCenter.getColorInfo(editInfo.getPatternGuid(), editInfo.getPaletteGuid());
    }

    private void applyColorInfo(YmkDatabase.LipstickColors.LipstickColorInfo colorInfo) throws Exception {
        this.colorPickerUnit.setLipstickColor(colorInfo);
    }

    /**
     * Offers every lipstick type except NONE and makes the record's pattern the default. When the
     * pattern matches no type, an "undefined" entry is appended and chosen. For example, with four
     * non-NONE types and no match, the list has five entries and the default index is 4.
     */
    private void setupLipstickTypes(DataEditCenter.LipstickInfo editInfo) {
        List<ColorPickerAdjuster.PatternInfo> lipstickTypes = new LinkedList<>();
        YMKPrimitiveData.LipstickType[] lipstickTypeList = YMKPrimitiveData.LipstickType.values();

        int defaultTypeIndex = -1;
        for (YMKPrimitiveData.LipstickType lipstickType : lipstickTypeList) {
            if (YMKPrimitiveData.LipstickType.NONE != lipstickType) {
                if (lipstickType.getId().equals(editInfo.getPatternGuid())) {
                    defaultTypeIndex = lipstickTypes.size();
                }
                lipstickTypes.add(new ColorPickerAdjuster.PatternInfo(lipstickType.getId(),
                                                                       lipstickType.getLabel(),
                                                                       lipstickType.supportsShimmer(),
                                                                       lipstickType.supportsGloss(),
                                                                       lipstickType.supportsTexture()));
            }
        }
        // Keep an entry for a pattern that has no matching lipstick type.
        if (defaultTypeIndex == -1) {
            defaultTypeIndex = lipstickTypes.size();
            lipstickTypes.add(new ColorPickerAdjuster.PatternInfo("undefined", "undefined", false, false, false));
        }
        this.colorPickerUnit.setPatterns(lipstickTypes, defaultTypeIndex);
    }

    /**
     * Colour info stored for the unit's current pattern and palette pair.
     */
    private YmkDatabase.LipstickColors.LipstickColorInfo getCurrentColorInfo() {
        return PanelDataCenter.getColorInfo(this.skuUnit.getPattern().getId(), this.skuUnit.getPalette().getPaletteGuid());
    }

    /**
     * Overwrites every colour's intensity in the given list, so the caller's objects change. A
     * null or empty list only disables the picker buttons and leaves its previous colours in
     * place.
     */
    private void updateColorPicker(List<YMKPrimitiveData.ColorValue> colors, int intensity) {
        if (!CollectionUtils.isEmpty(colors)) {
            for (YMKPrimitiveData.ColorValue color : colors) {
                color.setIntensity(intensity);
            }
            this.colorPickerUnit.setColors(colors);

            this.colorPickerUnit.setButtonsEnabled(true);
        } else {
            this.colorPickerUnit.setButtonsEnabled(false);
        }
    }

    /**
     * The SKU guid is captured before pickSession moves the unit to the session's selection.
     * handleSessionState compares the two to tell whether the SKU changed. Errors from pickSession
     * are only logged.
     */
    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        final SessionState state = event.getSessionState();
        if (!event.hasStateChanged())
            return;

        final String previousPreferenceSkuId = this.skuUnit.getSku().getGuid();

        addDisposable(this.skuUnit.pickSession(state).subscribe(() -> handleSessionState(previousPreferenceSkuId, state),
                com.pf.common.rx.RxSchedulers.LOG_ERROR));
    }

    /**
     * Re-syncs the lists with a session state. Without lipstick data it reloads or resets the
     * palettes. With the same built-in SKU, it reloads palettes only when the palette is absent
     * from the current list. With the same non-built-in SKU, it selects the palette directly. With
     * a different SKU, it reloads palettes and, for a built-in unit, patterns too.
     */
    private void handleSessionState(String previousPreferenceSkuId, SessionState state) throws Exception {
        boolean isSameSkuUnit = this.skuUnit.getSku().getGuid().equals(previousPreferenceSkuId);
        onSkuItemSelected(previousPreferenceSkuId);

        if (!hasStateData(state)) {
            // A new palette list is fetched only when the SKU changed or no adapter exists yet;
            // otherwise position 0, the none entry, is selected again.
            reloadPalettes(!isSameSkuUnit);
            return;
        }

        int stateIntensity = getStateIntensity(state);
        this.intensitySeekBar.setProgress(stateIntensity);

        SkuUnit2.PaletteHolder paletteHolder = this.skuUnit.getPalette();
        SkuUnit2.PatternHolder pattern = this.skuUnit.getPattern();
        YMKPrimitiveData.ProductDataItem itemData = (YMKPrimitiveData.ProductDataItem) paletteHolder.getData();
        final YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData) pattern.getData();
        // A palette absent from the loaded list means the session switched to another category,
        // for example from one colour to two colours.
        boolean isPaletteMissing = isPaletteIndexMissing(itemData);

        if (isSameSkuUnit) {
            if (this.skuUnit.isBuiltin()) {
                setupPatternSelection(patternData);
                if (isPaletteMissing) {
                    Log.d("LipstickPanel", "changed palette to one or two color");
                    // The category is recomputed from the session's palette before reloading, so
                    // the new list contains that palette.
                    resetPaletteCategory();
                    refreshPalettesAndApply(false, false, false, new LipstickPanel.FinishListener() {
                        @Override
                        public void onFinished() {
                            LipstickPanel.this.updateSkuUnit(LipstickPanel.this.skuUnit);
                        }
                    });
                } else {
                    Log.d("LipstickPanel", "go directly to palette");

                    selectPaletteIndex(paletteHolder, false);
                    updateSkuUnit(this.skuUnit);
                }
            } else {
                Log.d("LipstickPanel", "not a built-in sku, directly go to palette");

                selectPaletteIndex(paletteHolder, false);
                updateSkuUnit(this.skuUnit);
            }
        } else {
            Log.d("LipstickPanel", "different sku unit");

            // The new SKU's palette may belong to another category, so the category is reset
            // before the palettes reload.
            resetPaletteCategory();

            refreshPalettesAndApply(false, false, false, new LipstickPanel.FinishListener() {
                @Override
                public void onFinished() {
                    if (LipstickPanel.this.skuUnit.isBuiltin()) {
                        Log.d("LipstickPanel", "different sku unit with built-in sku");
                        LipstickPanel.this.refreshPatterns(new LipstickPanel.FinishAction() {
                            @Override
                            public void onFinished() {
                                LipstickPanel.this.updateSkuUnit(LipstickPanel.this.skuUnit);
                            }
                        });
                    } else {
                        LipstickPanel.this.updateSkuUnit(LipstickPanel.this.skuUnit);
                    }
                }
            });
        }
    }

    /**
     * Hides the manual button when the unit has no items. INVISIBLE keeps the button's layout
     * space, so the row does not shift.
     */
    @Override
    public void onIndexChanged(SkuUnit2 unit, int itemCount) {
        super.onIndexChanged(unit, itemCount);

        int autoButtons = itemCount == 0 ? View.INVISIBLE : View.VISIBLE;
        ViewUtils.forViews(getView(), Integer.valueOf(R.id.editingManualButton)).setVisibility(autoButtons);
    }

    /**
     * Requires hasStateData to be true; the record's intensity is cast to int.
     */
    private static int getStateIntensity(SessionState state) {
        return (int) state.getDataEditState().getLipstickInfo().getIntensity();
    }

    private static boolean hasStateData(SessionState state) {
        return (state.getDataEditState() != null) && (state.getDataEditState().getLipstickInfo() != null);
    }

    /**
     * indexOf returns -1 when the palette guid is not in the loaded list.
     */
    private boolean isPaletteIndexMissing(YMKPrimitiveData.ProductDataItem currentPalette) {
        String currentPaletteId = currentPalette.getGuid();
        int index = this.paletteAdapter.indexOf(currentPaletteId);
        Log.d("LipstickPanel", "paletteIndex: " + index);
        return index == -1;
    }

    /**
     * Takes the intensity from the edit record, or 50 when there is none. The value is applied to
     * both the seek bar and the record.
     */
    private void resetIntensity() {
        DataEditCenter.EditCenterListener editCenterListener = getEditCenter().getLipstickInfo();
        int intensity = editCenterListener != null ? (int) editCenterListener.getIntensity() : 50;
        this.intensitySeekBar.setProgress(intensity);
        setMakeupIntensity(intensity);
    }

    private void initUnits() {
        initIntensitySeekBar();
        initSkuUnit();
    }

    /**
     * Only preview-phase progress is handled. A preview marks the look as applied, stores the
     * intensity in the record and renders. The render does a full reload unless the drag was
     * cancelled. Both the bar and the Stylist start at 50.
     */
    private void initIntensitySeekBar() {
        this.intensitySeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(int intensity, boolean preview, boolean cancel) {
                if (!preview) {
                    return;
                }
                LipstickPanel.onUserApply();
                LipstickPanel.this.onIntensityChanged(intensity);
                LipstickPanel.this.updatePreview(false, !cancel);
            }
        };
        // The dirty-work listener attached here is built for the edit view with the processing
        // text variant.
        this.intensitySeekBar.setListener(DirtyWorkUnitFactory.createForEditView(this).withVariant(BusyIndicatorDialog.Text.PROCESSING.stringResId).apply());

        this.intensitySeekBar.setProgress(50);
        setStylistIntensity(50);
    }

    /**
     * Sets the Stylist intensity from the seek bar. If the picker has pending colours, they
     * replace the Stylist colours and the first colour's intensity wins; otherwise the picker is
     * re-synced from the record. The render works on a copy of the edit center. initMakeup adds
     * applyAll and reload to the preview, and any failure is only logged.
     */
    private void updatePreview(boolean scrollToBottom, boolean initMakeup) {
        setStylistIntensity(this.intensitySeekBar.getProgress());

        if (this.colorPickerUnit.consumePending()) {
            Stylist.getInstance().setColors(this.colorPickerUnit.getColors());
            setStylistIntensity(((YMKPrimitiveData.ColorValue) this.colorPickerUnit.getColors().get(0)).getIntensity());
        } else {
            syncColorPicker();
        }

        try {
            Stylist.getInstance().prepareTask();

            // True for palette, pattern and colour changes; false only when a seek-bar drag is
            // cancelled, which re-renders the preview without reloading.
            BeautifierTaskInfo beautifierTaskInfo = initMakeup ? BeautifierTaskInfo.builder().applyAll().preview().reload().build()
                                                               : BeautifierTaskInfo.builder().preview().build();
            applyStyle(new Stylist.StylistTask.Builder(new DataEditCenter(getEditCenter()), beautifierTaskInfo)
                                     .setCallback(Stylist.getInstance().taskCallback)
                                     .setScrollToBottom(scrollToBottom)
                                     .build());
        } catch (Throwable t) {
            Log.wtf("LipstickPanel", "updatePreview", t);
        }
    }

    /**
     * Both tab items flip the view flipper to their own position, which shows the matching child.
     * The colour tab is selected at startup.
     */
    private void initCategoryTabs() {
        this.categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);

        this.categoryTabUnit = new TabContainerUnit(getView()) {
            @Override
            void onTabSelected(View view, int position, boolean uiInUse) {
                LipstickPanel.this.categoryFlipper.setDisplayedChild(position);
            }

            @Override
            void onTabUnselected(View view, int position, boolean uiInUse) {
                LipstickPanel.this.categoryFlipper.setDisplayedChild(position);
            }
        };

        this.categoryTabUnit.bindTabClicks();
        this.categoryTabUnit.selectTab(this.categoryTabUnit.tabListener);
    }

    /**
     * The intensity bar is registered at seek-bar index 0, and palettes are enabled. On a series
     * change the product info refreshes, the palettes reload, and the picker is told the new SKU
     * id.
     */
    private void initSkuUnit() {
        this.skuUnit = new SkuUnit2.Builder(this).setSeriesListener(new SkuUnit2.SeriesListener() {
            @Override
            public void onSeriesChange(SkuUnit2 unit, SkuMetadata skuMetadata, boolean applyFirstItem) {
                LipstickPanel.this.updateSkuUnit(unit);
                LipstickPanel.this.onSeriesChanged();
                LipstickPanel.this.colorPickerUnit.setSkuId(skuMetadata.getGuid());
            }
        }).setSeekBar(0, this.intensitySeekBar).enablePalettes().build();
    }

    /**
     * Tabs show only for a built-in unit. The category follows the new series' palette, and the
     * first colour is applied with the intensity reset. The colour tab is reselected afterwards.
     */
    private void onSeriesChanged() {
        setTabsVisible(this.skuUnit.isBuiltin());
        YMKPrimitiveData.ProductDataItem lastPaletteData = (YMKPrimitiveData.ProductDataItem) this.skuUnit.getPalette().getData();
        resetPaletteCategory();
        refreshPalettesAndApply(true, true, false, new LipstickPanel.FinishListener() {
            @Override
            public void onFinished() {
                LipstickPanel.this.categoryTabUnit.selectTab(LipstickPanel.this.categoryTabUnit.tabListener);
            }
        });
    }

    /**
     * Throws on a null guid. A non-built-in unit hides the tabs and category button, and a
     * built-in unit shows them. The colour tab is selected in both cases.
     */
    private void onSkuItemSelected(String previousLastGuid) {
        ObjectUtils.checkNotNull(previousLastGuid);

        if (!this.skuUnit.isBuiltin()) {
            setTabsVisible(false);
        } else if ((!previousLastGuid.equalsIgnoreCase(this.skuUnit.getSku().getGuid())) || (this.skuUnit.isBuiltin())) {
            setTabsVisible(true);
        }

        this.categoryTabUnit.selectTab(this.categoryTabUnit.tabListener);
    }

    /**
     * The tab row and the category button are shown or hidden together.
     */
    private void setTabsVisible(boolean visible) {
        this.categoryTabUnit.setTabContainerVisibility(visible ? View.VISIBLE : View.GONE);

        setCategoryViewVisible(visible);
    }

    /**
     * Without an item animator, the single-item updates from the colour picker redraw without the
     * default change animation.
     */
    private void initColorGrid() {
        this.colorGridView = ((RecyclerView) findView(R.id.colorGridView));
        this.colorGridView.setItemAnimator(null);
    }

    /**
     * The trigger listeners are set on the raw adapter; the adapter returned by attachWidget is
     * the one kept and shown. Orientation 0 is horizontal. updateLipstickState reads
     * patternAdapter, so a pattern load must have run before this.
     */
    private void setupPaletteAdapter(List<SkuUnit2.PaletteHolder> palettes) {
        this.paletteAdapter = new LipstickPaletteAdapter(getActivity(), palettes);
        setupPaletteTriggers();

        this.paletteAdapter = new SkuUnit(this.skuUnit.getPanel()).attachWidget(this.paletteAdapter);

        this.layoutManager = new LinearLayoutManager(getActivity());
        this.layoutManager.setOrientation(0);
        this.colorGridView.setLayoutManager(this.layoutManager);
        this.colorGridView.setAdapter(this.paletteAdapter);

        updateLipstickState();
    }

    /**
     * Tapping the none entry clears the palette and reloads the patterns. Tapping a colour entry
     * applies that palette. Taps on the already-selected position are ignored, and both listeners
     * report the tap as handled.
     */
    private void setupPaletteTriggers() {
        this.paletteAdapter.setTriggerListener(LipstickPaletteAdapter.ViewType.NONE.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder viewHolder) {
                if (LipstickPanel.this.paletteAdapter.getSelectedPosition() != viewHolder.getItemPosition()) {
                    LipstickPanel.onUserApply();
                    LipstickPanel.this.selectPalette(viewHolder.getItemPosition(), true);
                }
                return true;
            }
        });
        this.paletteAdapter.setTriggerListener(LipstickPaletteAdapter.ViewType.COLOR.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder viewHolder) {
                if (LipstickPanel.this.paletteAdapter.getSelectedPosition() != viewHolder.getItemPosition()) {
                    LipstickPanel.onUserApply();

                    LipstickPanel.this.paletteAdapter.setSelectedPosition(viewHolder.getItemPosition());
                    ColorListAdapter.ColorItem paletteItem = (ColorListAdapter.ColorItem) LipstickPanel.this.paletteAdapter.getSelectedItem();

                    LipstickPanel.this.applyColor(paletteItem, false, LipstickPanel.FinishListener.NO_OP);
                }
                return true;
            }
        });
    }

    /**
     * Resets intensity first. The list is refetched only on request or when no adapter exists. In
     * both cases the none entry is selected.
     */
    private void reloadPalettes(boolean restoreDefault) {
        resetIntensity();

        if ((restoreDefault) || (this.paletteAdapter == null)) {
            FutureHelper.addCallback(loadPalettesAsync(), new UnitBoundCallback<List<SkuUnit2.PaletteHolder>>(getBusySession()) {
                @Override
                public void onSuccess(List<SkuUnit2.PaletteHolder> palettes) {
                    LipstickPanel.this.setupPaletteAdapter(palettes);

                    LipstickPanel.this.selectPalette(0, false);
                }
            });
        } else {
            selectPalette(0, false);
        }
    }

    /**
     * The unit's palette is cleared before the selection moves. The pattern reload that follows
     * therefore sees the new position, and at position 0 the adapter's textures are queried
     * instead of the unit's patterns. The pattern selection is then cleared and the empty palette
     * applied.
     */
    private void selectPalette(int newPalette, boolean applyPattern) {
        this.skuUnit.setPalette(SkuUnit2.PaletteHolder.EMPTY);

        this.paletteAdapter.setSelectedPosition(newPalette);
        RecyclerViewUtils.scrollToPosition(this.colorGridView, newPalette);

        FutureHelper.addCallback(loadPatternsAsync(), new UnitBoundCallback<List<SkuUnit2.PatternHolder>>(getBusySession()) {
            @Override
            public void onSuccess(List<SkuUnit2.PatternHolder> patterns) {
                LipstickPanel.this.setupPatternAdapter();

                LipstickPanel.this.patternAdapter.clearSelection();

                LipstickPanel.this.applySelectedPalette(applyPattern);
            }
        });
    }

    /**
     * Applies the unit's current palette and pattern, then records the state and hides the
     * controls. Only the flag passed as applyPattern from selectPalette triggers a full render
     * here.
     */
    private void applySelectedPalette(final boolean initReset) {
        applyPaletteColors(this.skuUnit.getPalette(), new LipstickPanel.FinishCallback() {
            @Override
            public void onFinished() {
                LipstickPanel.applyPatternToStylist(LipstickPanel.this.skuUnit.getPattern());

                LipstickPanel.this.updateMakeupState();

                if (initReset) {
                    LipstickPanel.this.updatePreview(true, true);
                }
                LipstickPanel.this.hidePanelControls();
            }
        });
    }

    private void hidePanelControls() {
        hideSubPanels();
        this.intensitySeekBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the product of the unit's selected item, or hides the product info when the item has
     * none (the built-in SKU's items are no products), and lets the unit show its seek bar for a
     * colour (the entry without a color keeps it hidden).
     */
    private void updateSkuUnit(SkuUnit2 unit) {
        // A null item info means the item is no product, as with the built-in items.
        if (unit.getItemInfo() != null) {
            showDefaultProduct(unit);
        } else {
            hideProduct();
        }
        // Seek bars are refreshed before the palette list exists, or when a colour entry is
        // selected. The none entry keeps them hidden.
        if (this.paletteAdapter == null || !isFirstPaletteSelected()) {
            unit.refreshSeekBars();
        }
    }

    private void hideSubPanels() {
        hideProduct();
    }

    private void showIntensityBar() {
        this.intensitySeekBar.setVisibility(View.VISIBLE);
    }

    /**
     * The category button switches the unit to the built-in SKU and moves to the next category in
     * the cycle. It relabels the button and reloads the palettes with the first colour selected.
     * If the unit ends with no palette, the controls are hidden; otherwise the product and
     * intensity bar are shown. The click passes through the permission guard and the click helper
     * first.
     */
    private void initPaletteCategory() {
        this.paletteCategoryView = findView(R.id.paletteCategory);
        this.categoryLabel = ((TextView) findView(R.id.paletteCategoryText));
        this.paletteCategoryView.setOnClickListener(PermissionChecker.guard(PermissionChecker.forActivity(getActivity()), clickHelper().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LipstickPanel.this.skuUnit.setSku(SkuManager2.PERFECT_METADATA);

                LipstickPanel.this.setCurrentCategory(LipstickPanel.this.categoryIterator.next());
                LipstickPanel.this.setCategoryText(LipstickPanel.this.currentCategory.stringId);

                LipstickPanel.this.refreshPalettesAndApply(true, false, true, new LipstickPanel.FinishListener() {
                    @Override
                    public void onFinished() {
                        if (LipstickPanel.this.isNoPaletteSelected()) {
                            LipstickPanel.this.hidePanelControls();
                        } else {
                            LipstickPanel.this.updateSkuUnit(LipstickPanel.this.skuUnit);
                            LipstickPanel.this.showIntensityBar();
                        }
                    }
                });
            }
        })));
    }

    private boolean isNoPaletteSelected() {
        return this.skuUnit.getPalette() == SkuUnit2.PaletteHolder.EMPTY;
    }

    /**
     * The category is taken from the unit's palette, and the iterator is then moved to match so
     * the next click continues from there.
     */
    private void resetPaletteCategory() {
        setCurrentCategory(categoryForPalette(this.skuUnit.getPalette()));

        advanceCategoryToCurrent();
        setCategoryText(this.currentCategory.stringId);
    }

    // Moves the cycling iterator so that its next value follows the current category.
    private void advanceCategoryToCurrent() {
        // For example, with TWO_COLORS current and OMBRE as the iterator's next value, the loop
        // consumes OMBRE and TWO_COLORS and stops, so the next click yields ONE_COLOR. It always
        // terminates because the cycle contains every category.
        while (this.currentCategory != this.categoryIterator.next()) {
        }
    }

    private void setCategoryViewVisible(boolean visible) {
        this.paletteCategoryView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setCurrentCategory(PaletteCategory currentCategory) {
        this.currentCategory = currentCategory;
    }

    private void setCategoryText(int stringRes) {
        this.categoryLabel.setText(stringRes);
    }

    /**
     * Palettes with one colour or fewer are ONE_COLOR. A multi-colour palette is TWO_COLORS only
     * when its stored style is upper/lower; a missing style or any other style gives OMBRE.
     */
    private static PaletteCategory categoryForPalette(SkuUnit2.PaletteHolder lastPalette) {
        YMKPrimitiveData.ProductDataItem productDataItem = (YMKPrimitiveData.ProductDataItem) lastPalette.getData();
        if (productDataItem.getColorCount() <= 1) {
            return PaletteCategory.ONE_COLOR;
        }

        YMKPrimitiveData.LipstickStyle style = PanelDataCenter.getLipstickStyle(lastPalette.getPaletteGuid());
        return (style != null) && (style.getStyle().isUpperLower()) ? PaletteCategory.TWO_COLORS : PaletteCategory.OMBRE;
    }

    private void initPatternGrid() {
        this.patternGridView = ((RecyclerView) findView(R.id.patternGridView));
    }

    /**
     * Requires patternAdapter to have been rebuilt by loadPatternsAsync. A tap on a new pattern
     * selects it, stores it on the unit, applies it and refreshes the palette textures. Taps on
     * the selected pattern are ignored.
     */
    private void setupPatternAdapter() {
        this.patternAdapter.setTriggerListener(new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder viewHolder) {
                if (LipstickPanel.this.patternAdapter.getSelectedPosition() != viewHolder.getItemPosition()) {
                    LipstickPanel.onUserApply();
                    LipstickPanel.this.patternAdapter.setSelectedPosition(viewHolder.getItemPosition());
                    BasePatternAdapter.PatternItem pattern = (BasePatternAdapter.PatternItem) LipstickPanel.this.patternAdapter.getSelectedItem();

                    LipstickPanel.this.skuUnit.setPattern(pattern.getData());
                    LipstickPanel.this.applyPattern(pattern);
                    LipstickPanel.this.updateLipstickState();
                }
                return true;
            }
        });
        this.patternGridView.setAdapter(this.patternAdapter);
    }

    /**
     * Does nothing when the pattern is already the one in the edit record. If the none entry is
     * selected, it first moves to position 1 and applies that palette's colours, because a pattern
     * needs a colour. This path requires at least two palette entries.
     */
    private void applyPattern(BasePatternAdapter.PatternItem patternItem) {
        final SkuUnit2.PatternHolder pattern = patternItem.getData();
        final String patternId = ((YMKPrimitiveData.PatternData) pattern.getData()).getGuid();
        if (patternId.equals(getAppliedPatternId())) {
            return;
        }
        StatusManager.getInstance().setPatternGuid(patternId);

        this.skuUnit.setPattern(pattern);
        applyPatternToStylist(pattern);

        if (isFirstPaletteSelected()) {
            this.paletteAdapter.setSelectedPosition(1);
            SkuUnit2.PaletteHolder selectedPalette = ((ColorListAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getSku();
            this.skuUnit.setPalette(selectedPalette);

            applyPaletteColors(this.skuUnit.getPalette(), new LipstickPanel.FinishCallback() {
                @Override
                public void onFinished() {
                    LipstickPanel.this.updatePatternIntensity(patternId);
                }
            });
        } else {
            updatePatternIntensity(patternId);
        }
    }

    /**
     * Palettes with pattern overrides take the bar value from the first stored intensity for this
     * pattern, and keep the bar when none is stored. Other palettes take the Stylist's current
     * intensity, passed through the unit's colour indices. The state is then recorded and fully
     * rendered.
     */
    private void updatePatternIntensity(String patternId) {
        SkuUnit2.PaletteHolder paletteHolder = this.skuUnit.getPalette();
        YMKPrimitiveData.ProductDataItem currentItemData = (YMKPrimitiveData.ProductDataItem) paletteHolder.getData();
        String curPaletteId = currentItemData.getGuid();
        if (currentItemData.getPatternOverrides() != null) {
            List<Integer> pattern01Values = PanelDataCenter.getPatternIntensities(patternId, curPaletteId);
            if ((pattern01Values != null) && (!pattern01Values.isEmpty())) {
                String speciaCaseMsg = "pattern seek bar progress: " + pattern01Values.get(0);
                Log.d("LipstickPanel", speciaCaseMsg);
                this.intensitySeekBar.setProgress(((Integer) pattern01Values.get(0)).intValue());
            }
        } else {
            this.intensitySeekBar.setProgress(getIntensityForPalette(false, Stylist.getInstance()));
        }
        selectPaletteIndex(paletteHolder, false);
        updateMakeupState();

        updatePreview(true, true);
    }

    /**
     * Ignores changes until the unit and both of its holders exist.
     */
    private void onIntensityChanged(int intensity) {
        if (this.skuUnit == null) {
            return;
        }
        SkuUnit2.PatternHolder pattern = this.skuUnit.getPattern();
        SkuUnit2.PaletteHolder palette = this.skuUnit.getPalette();
        if ((pattern == null) || (palette == null)) {
            return;
        }
        setMakeupIntensity(intensity);
    }

    /**
     * Only an existing record is updated; with no lipstick record the intensity is not stored.
     */
    private void setMakeupIntensity(int intensity) {
        Log.d("LipstickPanel", "setMakeupStateIntensity: " + intensity);
        DataEditCenter.LipstickInfo historyRecord = getEditCenter().getLipstickInfo();
        if (historyRecord != null) {
            historyRecord.setIntensity(intensity);
            getEditCenter().setLipstickInfo(historyRecord);
        }
    }

    /**
     * Replaces the edit record with one built from the unit's pattern and palette. The none entry
     * records NO_SKU_METADATA instead of the SKU. Colours come from the palette, intensity from
     * the seek bar, and opacity and texture from the stored colour info, which must exist. The
     * lipstick style is looked up only when the palette differs from the applied one. The result
     * is true only when both ids are non-empty.
     */
    private boolean updateMakeupState() {
        String patternId = this.skuUnit.getPattern().getId();
        String paletteId = this.skuUnit.getPalette().getPaletteGuid();
        YmkDatabase.LipstickColors.LipstickColorInfo makeupColorInfo = PanelDataCenter.getColorInfo(patternId, paletteId);
        DataEditCenter tracer = getEditCenter();
        DataEditCenter.LipstickInfo historyRecord = new DataEditCenter.LipstickInfo(
                !isFirstPaletteSelected() ? this.skuUnit.getSku() : SkuManager2.NO_SKU_METADATA,
                patternId, paletteId, null,
                PanelDataCenter.getMakeupColors((YMKPrimitiveData.ProductDataItem) this.skuUnit.getPalette().getData()),
                this.intensitySeekBar.getProgress(), makeupColorInfo.getOpacity(),
                new DataEditCenter.TextureInfo(makeupColorInfo.getGlossLevel(), makeupColorInfo.getShineLevel(),
                                               makeupColorInfo.getShimmerLevel(), makeupColorInfo.getSparkleLevel()));
        if (!getAppliedPaletteId().equals(paletteId)) {
            YMKPrimitiveData.LipstickStyle lipstickStyle = PanelDataCenter.getLipstickStyle(paletteId);
            historyRecord.setLipstickStyle(lipstickStyle != null ? lipstickStyle.getStyleData() : null);
        }

        tracer.setLipstickInfo(historyRecord);
        return (!TextUtils.isEmpty(patternId)) && (!TextUtils.isEmpty(paletteId));
    }

    /**
     * Reloads the patterns, applies the unit's pattern to the Stylist and selects it in the list
     * before calling back.
     */
    private void refreshPatterns(final LipstickPanel.FinishAction callback) {
        FutureHelper.addCallback(loadPatternsAsync(), new UnitBoundCallback<List<SkuUnit2.PatternHolder>>(getBusySession()) {
            @Override
            public void onSuccess(List<SkuUnit2.PatternHolder> patternHolders) {
                LipstickPanel.this.setupPatternAdapter();
                YMKPrimitiveData.PatternData selectedPattern = (YMKPrimitiveData.PatternData) LipstickPanel.this.skuUnit.getPattern().getData();

                LipstickPanel.applyPatternToStylist(LipstickPanel.this.skuUnit.getPattern());
                LipstickPanel.this.setupPatternSelection(selectedPattern);
                callback.onFinished();
            }
        });
    }

    /**
     * Picks the pattern source on a background thread. Quick launch and colour entries use the
     * unit's patterns, and the none entry uses the adapter's textures. The pattern adapter field
     * is replaced inside run, before the future completes, so callers attach it afterwards with
     * setupPatternAdapter. Failures are logged and set on the future.
     */
    private ListenableFuture<List<SkuUnit2.PatternHolder>> loadPatternsAsync() {
        final SettableFuture<List<SkuUnit2.PatternHolder>> result = SettableFuture.create();

        new AsyncLoader<Void, Void, List<SkuUnit2.PatternHolder>>() {
            @Override
            protected List<SkuUnit2.PatternHolder> run(Void... voids) throws Throwable {

                List<SkuUnit2.PatternHolder> patternHolders;
                if (QuickLaunchPreferenceHelper.LaunchState.isQuickLaunch()) {
                    patternHolders = LipstickPanel.this.skuUnit.getPatterns();
                } else {
                    if ((LipstickPanel.this.paletteAdapter != null) && (LipstickPanel.this.isFirstPaletteSelected())) {
                        patternHolders = LipstickPanel.this.paletteAdapter.queryTextures(LipstickPanel.this.skuUnit);
                    } else {
                        patternHolders = LipstickPanel.this.skuUnit.getPatterns();
                    }
                }

                LipstickPanel.this.patternAdapter = new LipstickPatternAdapter.Generic(LipstickPanel.this, LipstickPanel.this.patternGridView, patternHolders);
                return patternHolders;
            }
        }.execute(new AsyncLoader.AsyncLoaderCallback<List<SkuUnit2.PatternHolder>>() {
            @Override
            public void onDone(AsyncLoader<?, ?, List<SkuUnit2.PatternHolder>> loader, List<SkuUnit2.PatternHolder> patternHolders) {
                result.set(patternHolders);
            }

            @Override
            public void onError(AsyncLoader<?, ?, List<SkuUnit2.PatternHolder>> loader, Throwable t) throws Throwable {
                Log.e("LipstickPanel", "getPatterns", t);

                result.setException(t);
            }
        }, new Void[0]);

        return result;
    }

    /**
     * Reloads the palette list for the current category and reapplies the unit's palette colours.
     * It then selects an index, at position 1 when selectDefault is true. When applyFirstColor is
     * true and something is selected, that entry is applied with the built-in-pattern flag;
     * otherwise the listener is called directly.
     */
    private void refreshPalettesAndApply(final boolean applyFirstColor, final boolean resetIntensity, final boolean selectDefault, final LipstickPanel.FinishListener listener) {
        FutureHelper.addCallback(loadPalettesAsync(), new UnitBoundCallback<List<SkuUnit2.PaletteHolder>>(getBusySession()) {
            @Override
            public void onSuccess(List<SkuUnit2.PaletteHolder> palettes) {
                LipstickPanel.this.setupPaletteAdapter(palettes);

                final SkuUnit2.PaletteHolder palette = LipstickPanel.this.skuUnit.getPalette();
                LipstickPanel.this.applyPaletteColors(palette, new LipstickPanel.FinishCallback() {
                    @Override
                    public void onFinished() {
                        LipstickPanel.this.selectPaletteIndex(palette, selectDefault);
                        if (applyFirstColor && LipstickPanel.this.paletteAdapter.hasSelection()) {
                            LipstickPanel.this.applyColor((ColorListAdapter.ColorItem) LipstickPanel.this.paletteAdapter.getSelectedItem(), resetIntensity, listener, true);
                        } else {
                            listener.onFinished();
                        }
                    }
                });
            }
        });
    }

    private ListenableFuture<List<SkuUnit2.PaletteHolder>> loadPalettesAsync() {
        final SettableFuture<List<SkuUnit2.PaletteHolder>> result = SettableFuture.create();

        new AsyncLoader<Void, Void, List<SkuUnit2.PaletteHolder>>() {
            @Override
            protected List<SkuUnit2.PaletteHolder> run(Void... voids) throws Throwable {
                // Filters by the current category, so the category must be set before the load
                // starts.
                return LipstickPanel.this.skuUnit.getPalettes(LipstickPanel.this.currentCategory.colorCount, LipstickPanel.this.currentCategory.style);
            }
        }.execute(new AsyncLoader.AsyncLoaderCallback<List<SkuUnit2.PaletteHolder>>() {
            @Override
            public void onDone(AsyncLoader<?, ?, List<SkuUnit2.PaletteHolder>> loader, List<SkuUnit2.PaletteHolder> palettes) {
                result.set(palettes);
            }

            @Override
            public void onError(AsyncLoader<?, ?, List<SkuUnit2.PaletteHolder>> loader, Throwable t) throws Throwable {
                Log.e("LipstickPanel", "getPalettes", t);

                result.setException(t);
            }
        }, new Void[0]);

        return result;
    }

    /**
     * Sets the unit's palette first, then applies its colours. changePalette runs only after they
     * have loaded.
     */
    private void applyColor(final ColorListAdapter.ColorItem paletteItem, final boolean applyCurrentPattern, final LipstickPanel.FinishListener finishListener, final boolean toBuiltInPattern) {
        this.skuUnit.setPalette(paletteItem.getSku());

        applyPaletteColors(paletteItem.getSku(),
                () -> onPaletteColorsApplied(paletteItem, applyCurrentPattern, finishListener, toBuiltInPattern));
    }

    private void onPaletteColorsApplied(ColorListAdapter.ColorItem paletteItem, boolean applyCurrentPattern, LipstickPanel.FinishListener finishListener, boolean toBuiltInPattern) {
        changePalette(paletteItem.getSku(), applyCurrentPattern, finishListener, toBuiltInPattern);
    }

    /**
     * Same as the four-argument form without forcing the built-in pattern.
     */
    private void applyColor(ColorListAdapter.ColorItem paletteItem, boolean applyCurrentPattern, LipstickPanel.FinishListener finishListener) {
        applyColor(paletteItem, applyCurrentPattern, finishListener, false);
    }

    /**
     * The default index is 1 when selectDefault is true, else 0. For a built-in unit, the
     * palette's own index is ignored when a default is requested or when its category differs from
     * the current one. For example, a built-in ombre palette while showing ONE_COLOR selects 0. An
     * empty list leaves the selection alone. Landing on position 0 clears the pattern selection
     * and hides the controls.
     */
    private void selectPaletteIndex(SkuUnit2.PaletteHolder paletteHolder, boolean selectDefault) {
        int paletteIndex = selectDefault ? 1 : 0;

        int candidate = this.paletteAdapter.indexOfSku(paletteHolder);
        if ((this.skuUnit.isBuiltin()) && ((paletteIndex != 0) || ((candidate != -1) && (this.currentCategory != categoryForPalette(paletteHolder))))) {
            candidate = -1;
        }

        if (candidate == -1) {
            if (this.paletteAdapter.getItemCount() == 0) {
                return;
            }
        } else {
            paletteIndex = candidate;
        }

        this.paletteAdapter.setSelectedPosition(paletteIndex);
        RecyclerViewUtils.scrollToPosition(this.colorGridView, paletteIndex);

        if (isFirstPaletteSelected()) {
            this.patternAdapter.clearSelection();
            hidePanelControls();
        }
    }

    /**
     * Selects the pattern by guid, then refreshes the palette textures for it.
     */
    private void setupPatternSelection(YMKPrimitiveData.PatternData pattern) {
        selectPatternByName(pattern.getGuid());
        updateLipstickState();
    }

    /**
     * An absent name still passes -1 to setSelectedPosition; only the scroll is skipped.
     */
    private void selectPatternByName(String patternName) {
        if ((this.patternGridView == null) || (this.patternAdapter == null)) {
            return;
        }
        int index = this.patternAdapter.indexOf(patternName);
        this.patternAdapter.setSelectedPosition(index);
        if (index != -1) {
            RecyclerViewUtils.scrollToPosition(this.patternGridView, index);
        }
    }

    /**
     * A palette without makeup colours, such as the none entry, is not applied. For a built-in
     * unit on the none entry, the patterns are reloaded first. A palette equal to the applied one
     * is skipped unless the built-in pattern is forced. Every path calls the callback.
     */
    private void changePalette(SkuUnit2.PaletteHolder paletteHolder, boolean applyCurrentPattern, final LipstickPanel.FinishListener callback, boolean toBuiltInPattern) {
        if (CollectionUtils.isEmpty(PanelDataCenter.getMakeupColors((YMKPrimitiveData.ProductDataItem) paletteHolder.getData()))) {
            if ((this.skuUnit.isBuiltin()) && (isFirstPaletteSelected())) {
                FutureHelper.addCallback(loadPatternsAsync(), new UnitBoundCallback<List<SkuUnit2.PatternHolder>>(getBusySession()) {
                    @Override
                    public void onSuccess(List<SkuUnit2.PatternHolder> patternHolders) {
                        LipstickPanel.this.setupPatternAdapter();

                        callback.onFinished();
                    }
                });
            } else {
                callback.onFinished();
            }
            return;
        }
        String prevId = getAppliedPaletteId();

        if (((YMKPrimitiveData.ProductDataItem) paletteHolder.getData()).getGuid().equals(prevId) && !toBuiltInPattern) {
            callback.onFinished();
            return;
        }

        Object beautyMode = getBeautyMode();
        com.pf.common.utility.Log.d("LipstickPanel", "MultiColorToolPanelMenu changePalette, BeautyMode = " + (beautyMode == null ? "null" : beautyMode) + " , palette = " + (paletteHolder.getPaletteGuid() != null ? paletteHolder.getPaletteGuid() : "null"));

        applyPalette(paletteHolder, applyCurrentPattern, callback);
    }

    /**
     * Records the palette guid in StatusManager, then reloads the patterns. A built-in unit keeps
     * its pattern; other units call getPattern(true). An empty pattern falls back to the default
     * type, and a pattern not in the list falls back to index 0. After computing the intensity and
     * selecting the pattern, the palette colours are applied again. Only then are the state
     * recorded, a full render requested and the callback called. An empty pattern list ends early.
     */
    private void applyPalette(final SkuUnit2.PaletteHolder palette, final boolean applyCurrentPattern, final LipstickPanel.FinishListener callback) {
        updateSkuUnit(this.skuUnit);

        final YMKPrimitiveData.ProductDataItem paletteData = (YMKPrimitiveData.ProductDataItem) palette.getData();
        final Stylist stylist = Stylist.getInstance();
        final String prevId = paletteData.getGuid();
        StatusManager.getInstance().setPaletteGuid(prevId);

        FutureHelper.addCallback(loadPatternsAsync(), new UnitBoundCallback<List<SkuUnit2.PatternHolder>>(getBusySession()) {
            @Override
            public void onSuccess(List<SkuUnit2.PatternHolder> patternHolders) {
                LipstickPanel.this.setupPatternAdapter();
                if (LipstickPanel.this.patternAdapter.getItemCount() <= 0) {
                    callback.onFinished();
                    return;
                }
                SkuUnit2.PatternHolder pattern = LipstickPanel.this.skuUnit.isBuiltin() ? LipstickPanel.this.skuUnit.getPattern() : LipstickPanel.this.skuUnit.getPattern(true);

                String inactivePatternId = pattern.getId();
                if (SkuUnit2.PatternHolder.EMPTY.getId().equals(inactivePatternId)) {
                    inactivePatternId = LipstickPanel.defaultLipstickType.getId();
                }
                int patternIndex = LipstickPanel.this.patternAdapter.indexOf(inactivePatternId);
                if (patternIndex == -1) {
                    patternIndex = 0;
                }

                SkuUnit2.PatternHolder selectedPattern = LipstickPanel.this.patternAdapter.getItemCount() > 0 ? ((LipstickPatternAdapter.LipstickPatternItem) LipstickPanel.this.patternAdapter.getItemAt(patternIndex)).getData() : SkuUnit2.PatternHolder.EMPTY;

                LipstickPanel.this.skuUnit.setPattern(selectedPattern);

                final int progress = LipstickPanel.this.getIntensityForPalette(applyCurrentPattern, stylist);
                LipstickPanel.this.intensitySeekBar.setProgress(progress);

                LipstickPanel.this.patternAdapter.setSelectedPosition(patternIndex);
                LipstickPatternAdapter.LipstickPatternItem patternItem = (LipstickPatternAdapter.LipstickPatternItem) LipstickPanel.this.patternAdapter.getSelectedItem();
                SkuUnit2.PatternHolder patternHolder = patternItem.getData();
                YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData) patternHolder.getData();

                LipstickPanel.this.setupPatternSelection(patternData);
                LipstickPanel.applyPatternToStylist(patternHolder);
                LipstickPanel.this.applyPaletteColors(palette, new LipstickPanel.FinishCallback() {
                    @Override
                    public void onFinished() {
                        LipstickPanel.this.setStylistIntensity(progress);
                        LipstickPanel.this.updateMakeupState();

                        LipstickPanel.this.updatePreview(true, true);
                        callback.onFinished();
                    }
                });
            }
        });
    }

    /**
     * A built-in unit that keeps its current pattern starts from 50; otherwise it starts from the
     * Stylist's intensity. The unit's colour indices then decide the final value, so the result
     * can differ from this start.
     */
    private int getIntensityForPalette(boolean applyCurrentPattern, Stylist stylist) {
        int defaultProgress = this.skuUnit.isBuiltin() && applyCurrentPattern ? 50 : (int) stylist.getIntensity();

        SkuUnit2.ColorIndices newColorIndices = new SkuUnit2.ColorIndices.Builder().setIntensity(defaultProgress).build();
        return this.skuUnit.getColorIndices(newColorIndices).getIntensity();
    }

    /**
     * The texture type comes from the selected pattern item when there is one; otherwise it comes
     * from the unit's pattern, falling back to GLOSS for the empty pattern or NONE. The palette
     * adapter gets that type's texture id and the selected item's type id, or an empty string.
     */
    private void updateLipstickState() {
        YMKPrimitiveData.LipstickType patternType;
        if (this.skuUnit.getPattern() != SkuUnit2.PatternHolder.EMPTY) {
            patternType = YMKPrimitiveData.LipstickType.fromId(this.skuUnit.getPattern().getId());
        } else {
            patternType = defaultLipstickType;
        }

        if (patternType == YMKPrimitiveData.LipstickType.NONE) {
            patternType = defaultLipstickType;
        }

        YMKPrimitiveData.LipstickType type = this.patternAdapter.hasSelection()
                ? YMKPrimitiveData.LipstickType.fromId(((LipstickPatternAdapter.LipstickPatternItem) this.patternAdapter.getSelectedItem()).getTypeId())
                : patternType;

        this.paletteAdapter.setTexture(type.getTextureId(), this.patternAdapter.hasSelection()
                ? ((LipstickPatternAdapter.LipstickPatternItem) this.patternAdapter.getSelectedItem()).getTypeId() : "");
    }

    /**
     * Empty string when there is no lipstick record, so comparisons with real palette ids fail.
     */
    private String getAppliedPaletteId() {
        DataEditCenter.EditCenterListener editCenterListener = getEditCenter().getLipstickInfo();
        return editCenterListener != null ? editCenterListener.getPaletteGuid() : "";
    }

    private String getAppliedPatternId() {
        DataEditCenter.EditCenterListener editCenterListener = getEditCenter().getLipstickInfo();
        return editCenterListener != null ? editCenterListener.getPatternGuid() : "";
    }

    /**
     * The Stylist gets the palette at once and its colours only after the background load
     * succeeds. The seek bar intensity is then reapplied before the callback. The callback does
     * not run when the load fails.
     */
    private void applyPaletteColors(final SkuUnit2.PaletteHolder paletteHolder, final LipstickPanel.FinishCallback finishCallback) {
        final Stylist stylist = Stylist.getInstance();
        stylist.setPalette(paletteHolder);

        FutureHelper.addCallback(loadMakeupColorsAsync((YMKPrimitiveData.ProductDataItem) paletteHolder.getData()), new UnitBoundCallback<List<YMKPrimitiveData.ColorValue>>(getBusySession()) {
            @Override
            public void onSuccess(List<YMKPrimitiveData.ColorValue> colors) {
                stylist.setColors(colors);

                LipstickPanel.this.setStylistIntensity(LipstickPanel.this.intensitySeekBar.getProgress());
                finishCallback.onFinished();
            }
        });
    }

    private ListenableFuture<List<YMKPrimitiveData.ColorValue>> loadMakeupColorsAsync(final YMKPrimitiveData.ProductDataItem paletteData) {
        final SettableFuture<List<YMKPrimitiveData.ColorValue>> result = SettableFuture.create();

        new AsyncLoader<Void, Void, List<YMKPrimitiveData.ColorValue>>() {
            @Override
            protected List<YMKPrimitiveData.ColorValue> run(Void... voids) throws Throwable {
                return PanelDataCenter.getMakeupColors(paletteData);
            }
        }.execute(new AsyncLoader.AsyncLoaderCallback<List<YMKPrimitiveData.ColorValue>>() {
            @Override
            public void onDone(AsyncLoader<?, ?, List<YMKPrimitiveData.ColorValue>> loader, List<YMKPrimitiveData.ColorValue> colors) {
                result.set(colors);
            }

            @Override
            public void onError(AsyncLoader<?, ?, List<YMKPrimitiveData.ColorValue>> loader, Throwable t) throws Throwable {
                Log.e("LipstickPanel", "getMakeupColors", t);

                result.setException(t);
            }
        }, new Void[0]);

        return result;
    }

    /**
     * The Stylist keeps a single intensity and a list of per-colour intensities; this panel always
     * passes a one-element list.
     */
    private void setStylistIntensity(int intensity) {
        Stylist stylist = Stylist.getInstance();
        Stylist.getInstance().setIntensity(intensity);

        List<Integer> intensities = new ArrayList<>();
        intensities.add(Integer.valueOf(intensity));
        stylist.setIntensities(intensities);
    }

    private static void applyPatternToStylist(SkuUnit2.PatternHolder pattern) {
        Stylist.getInstance().setPattern(pattern);
    }

    @Override
    public SkuPanel.FeatureRoomListener getFeatureRoomListener() {
        return this.lipstickListener;
    }

    private static void onUserApply() {
        YMKApplyBaseEvent.markApplied();
    }

    /**
     * Two tabs, colour and texture, in that list order, so their positions 0 and 1 match the
     * flipper children. The colour item routes to onTabSelected and the texture item to
     * onTabUnselected. Both hooks are abstract for the panel to implement.
     */
    private abstract static class TabContainerUnit
            extends FeatureTabUnit {
        private final View tabContainer;
        private final FeatureTabUnit.ColorTab tabListener;
        private final TabContainerUnit.TextureTabItem tabCallback;
        private final List<FeatureTabUnit.TabItem> tabItems;

        TabContainerUnit(View rootView) {
            super(rootView);
            this.tabContainer = rootView.findViewById(R.id.tabContainerView);

            this.tabListener = new FeatureTabUnit.ColorTab() {
                @Override
                public void onTabSelected(View view, int position, boolean uiInUse) {
                    TabContainerUnit.this.onTabSelected(view, position, uiInUse);
                }
            };
            // The texture item's selection is routed to the onTabUnselected hook.
            this.tabCallback = new TabContainerUnit.TextureTabItem() {
                @Override
                public void onTabSelected(View view, int position, boolean uiInUse) {
                    TabContainerUnit.this.onTabUnselected(view, position, uiInUse);
                }
            };
            this.tabItems = Arrays.asList(new FeatureTabUnit.TabItem[]{this.tabListener, this.tabCallback});
        }

        @Override
        protected List<FeatureTabUnit.TabItem> getTabs() {
            return this.tabItems;
        }

        final void setTabContainerVisibility(int visibility) {
            this.tabContainer.setVisibility(visibility);
        }

        abstract void onTabSelected(View view, int position, boolean uiInUse);

        abstract void onTabUnselected(View view, int position, boolean uiInUse);

        /**
         * Tab bound to the texture tab view; its feature key is "texture".
         */
        private abstract static class TextureTabItem
                extends FeatureTabUnit.TabItem {
            protected TextureTabItem() {
                super(R.id.room_tab_texture);
            }

            @Override
            protected String getFeatureKey() {
                return "texture";
            }
        }
    }

    /**
     * Completion signal for palette colour loads; NO_OP ignores it.
     */
    interface FinishCallback {
        LipstickPanel.FinishCallback NO_OP = new LipstickPanel.FinishCallback() {
            @Override
            public void onFinished() {
            }
        };

        void onFinished();
    }

    /**
     * Completion signal for a pattern refresh.
     */
    private interface FinishAction {
        FinishAction NO_OP = new FinishAction() {
            @Override
            public void onFinished() {
            }
        };

        void onFinished();
    }

    /**
     * Completion signal for palette and colour application chains; NO_OP is passed when a tapped
     * colour needs no follow-up.
     */
    interface FinishListener {
        LipstickPanel.FinishListener NO_OP = new LipstickPanel.FinishListener() {
            @Override
            public void onFinished() {
            }
        };

        void onFinished();
    }
}
