/*
 * Drives the blush editing panel: it loads the current SKU's palettes and patterns on background
 * loaders, shows them in two recycler grids switched by a color tab and a pattern tab, and writes
 * each choice of palette, pattern, color and intensity into the edit center's state before asking
 * the stylist to render. Data moves from reactiveSku through the fetchPalettes and fetchPatterns
 * futures into the grid adapters, then through the save helpers into DataEditCenter, and finally
 * into applyEffect. Palette loading is a chain of callbacks: loadPalettes selects the current
 * palette, loadPaletteColors fetches its colors, and applyColors or loadPalettes2 finish by
 * fetching patterns. onActivityCreated must run initViews before setupColorPicker, because the
 * picker is bound to the intensity seek bar and its callbacks read reactiveSku, both created in
 * initViews. A color picker keeps user-adjusted colors per palette and pattern in a shared
 * repository and can upload, compare or restore them.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.blush;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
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
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ViewAnimationUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.AsyncLoader;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;
import io.reactivex.Observable;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;

/**
 * Panel for BeautyMode.BLUSH. Most handlers below dereference the grids, adapters, seek bar,
 * picker and reactiveSku without null checks, so they rely on onActivityCreated and at least one
 * palette and pattern fetch having completed.
 */
public final class BlushPanel extends EditingSessionPanel {

    /**
     * Fallback color that savePalette writes into the edit state when the palette's product data
     * yields no colors.
     */
    private static final YMKPrimitiveData.ColorValue defaultColor =
            new YMKPrimitiveData.ColorValue(Color.parseColor("#fc288f"));

    /**
     * Listener handed to the SKU panel through getFeatureRoomListener; it exposes reactiveSku as
     * the panel's SKU unit and sends a blush feature event when asked.
     */
    private final SkuPanel.FeatureRoomListener skuPanelListener = new BasePanelListener() {

        @Override
        public SkuUnit2 getSkuUnit() {
            return reactiveSku;
        }

        @Override
        public void sendFeatureEvent() {
            new FeatureEventLogger(YMKFeatures.EventFeature.Blush).send();
        }

        public void onDismiss() {

        }
    };
    /**
     * Reactive SKU controller built in initSkuController; it is the source of the palette and
     * pattern lists, the current palette and pattern, and the intensity mapping used by
     * setIntensity.
     */
    SkuUnit2 reactiveSku;
    private SeekBarUnit intensitySeekBar;
    private RecyclerView colorGridView;
    private RecyclerView patternGridView;

    /**
     * Replaced on every setPalettes call; after attachWidget it holds the wrapped adapter that the
     * color grid shows, so later reads see the latest palette list.
     */
    private BlushPaletteAdapter colorGridAdapter;
    /**
     * Recreated in fetchPatterns's success callback on every pattern fetch and then wrapped by
     * setPatterns; any code reading it must run after a fetch has completed.
     */
    private BlushPatternAdapter patternGridAdapter;
    /**
     * Wraps the adapters of both grids (attachWidget for palettes, attachTouchListener for
     * patterns) and reports item deletions through onItemDeleted.
     */
    private SkuUnit patternSkuUnit;
    private ColorPickerUnit colorPicker;
    private ViewFlipper viewFlipperCategory;
    /**
     * Hidden while the SKU index is 0, see onIndexChanged.
     */
    private ViewUtils manualButton;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    /**
     * Loads the SKU unit for the template and feeds the boolean it emits into refreshAfterApply as
     * isMakeupFromTemplate. The Completable completes as soon as reloadPanel has started its
     * asynchronous fetches, not when they finish.
     */
    @Override
    protected io.reactivex.Completable prepareTemplate(final TemplateData templateData) {
        return loadSkuUnit(reactiveSku)
                .flatMapCompletable(this::refreshAfterApply);
    }

    /**
     * The picker is pointed at the loaded SKU's guid before reloadPanel so picker state matches
     * the SKU whose palettes are about to be shown.
     */
    private CompletableSource refreshAfterApply(final Boolean isMakeupFromTemplate) throws Exception {
        colorPicker.setSkuId(reactiveSku.getSku().getGuid());
        reloadPanel(isMakeupFromTemplate);
        return io.reactivex.Completable.complete();
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_blush, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must precede setupColorPicker: the picker is bound to intensitySeekBar and its callbacks
        // read reactiveSku, both created here.
        initViews();
        setupColorPicker();
    }

    /**
     * Position 0 of the palette grid is treated as the empty entry; while it is selected the seek
     * bar is hidden, fetchPatterns queries textures through the adapter, and savePalette uses the
     * no-SKU metadata.
     */
    private boolean isPaletteEmpty() {
        return colorGridAdapter.getSelectedPosition() == 0;
    }

    /**
     * Re-finds both grid views, then loads palettes and ends in loadPalettes2 with the same
     * template flag.
     */
    private void reloadPanel(final boolean isMakeupFromTemplate) {
        initColorGrid();
        initPatternGrid();
        loadPalettes(isMakeupFromTemplate, false, this::loadPalettes2);
    }

    /**
     * Fetches palettes in the background, rebuilds the color grid and selects the SKU's current
     * palette. For template makeup with a selection it loads that palette's colors and lets
     * applyColors call back; otherwise it saves the SKU's palette into the edit state and calls
     * back at once with the incoming isMakeupFromTemplate. Each fetch task is given a busy session
     * from getBusySession, which it closes in onFinished.
     */
    private void loadPalettes(
            final boolean isMakeupFromTemplate,
            final boolean isDefault,
            final FetchCallback callback) {
        FutureHelper.addCallback(fetchPalettes(),
                new CloseableFetchTask<List<SkuUnit2.PaletteHolder>>(getBusySession()) {
            @Override
            public void onSuccess(final List<SkuUnit2.PaletteHolder> palettes) {
                onLoaded(palettes);
            }

            public void onLoaded(final List<SkuUnit2.PaletteHolder> palettes) {
                setPalettes(palettes);

                final SkuUnit2.PaletteHolder selected = reactiveSku.getPalette();
                selectPaletteItem(selected);

                // The color branch casts the selected item, so it needs a selection;
                // selectPaletteItem leaves none only when the grid is empty, and then the SKU's
                // palette is saved instead.
                if (isMakeupFromTemplate && colorGridAdapter.getSelectedPosition() != -1) {
                    loadPaletteColors(
                            (ColorListAdapter.ColorItem) colorGridAdapter.getSelectedItem(),
                            isDefault,
                            callback);
                } else {
                    savePalette(reactiveSku.getPalette());
                    callback.onFetchFinished(isMakeupFromTemplate);
                }
            }
        });
    }

    /**
     * 根据palette的颜色列表设定颜色
     */
    private void loadPaletteColors(
            final ColorListAdapter.ColorItem colorItem,
            final boolean isDefault,
            final FetchCallback callback) {
        // The SKU's palette is switched before the colors load, so reactiveSku.getPalette in the
        // callbacks already returns this palette.
        reactiveSku.setPalette(colorItem.getSku());
        final SkuUnit2.PaletteHolder palette = colorItem.getSku();
        // Colors come from the palette's product data on a background loader; applyColors then
        // decides whether anything must be saved or re-rendered.
        FutureHelper.addCallback(loadColors((YMKPrimitiveData.ProductDataItem) palette.getData()),
                new CloseableFetchTask<List<YMKPrimitiveData.ColorValue>>(getBusySession()) {
                    @Override
                    public void onSuccess(final List<YMKPrimitiveData.ColorValue> colors) {
                        onLoaded(colors);
                    }

                    public void onLoaded(final List<YMKPrimitiveData.ColorValue> colors) {
                        applyColors(colors, palette, isDefault, callback);
                    }
                });
    }

    /**
     * Handles two cases. With no colors it restores intensity, saves the SKU's palette and
     * pattern, refetches patterns and selects the SKU pattern without rendering. With colors it
     * stops early when the palette guid already stored in the edit state equals the chosen one,
     * and otherwise refetches patterns, saves pattern and palette and renders with history via
     * applyEffect(true, true). Every path ends in callback.onFetchFinished(true).
     */
    private void applyColors(
            final Collection<YMKPrimitiveData.ColorValue> colors,
            final SkuUnit2.PaletteHolder palette,
            final boolean isDefault,
            final FetchCallback callback) {
        // Intensity is 35 only for a default load of a builtin SKU; otherwise it keeps
        // getIntensity, which also turns a negative stored value into 35. For example isDefault
        // false with a stored 60 keeps 60, which setIntensity then maps through the SKU before it
        // reaches the seek bar.
        if (CollectionUtils.isEmpty(colors)) {
            // colors为空
            setIntensity(isDefault && reactiveSku.isBuiltin()
                    ? 35
                    : getIntensity());

            // The seek bar value after mapping, not the requested number, is what is saved.
            saveIntensity(intensitySeekBar.getProgress());

            savePalette(reactiveSku.getPalette());
            savePattern(reactiveSku.getPattern());

            FutureHelper.addCallback(fetchPatterns(),
                    new CloseableFetchTask<List<SkuUnit2.PatternHolder>>(getBusySession()) {
                @Override
                public void onSuccess(final List<SkuUnit2.PatternHolder> patterns) {
                    onLoaded(patterns);

                }

                public void onLoaded(final List<SkuUnit2.PatternHolder> patterns) {
                    setPatterns();
                    applyPattern((YMKPrimitiveData.PatternData) reactiveSku.getPattern().getData());
                    callback.onFetchFinished(true);
                }
            });

            return;
        }
        // Guid of the palette last written to the edit state, compared below with the newly chosen
        // palette.
        final String photoPaletteGuid = getPaletteGuid();

        // Same palette as already stored: nothing needs re-rendering, so only the callback runs.
        if (((YMKPrimitiveData.ProductDataItem) palette.getData()).getGuid().equals(photoPaletteGuid)) {
            //先前作用的palette和新选择的palette一样
            callback.onFetchFinished(true);
        } else {
            final BeautyMode beautyMode = getBeautyMode();
            Log.debug("BlushPanel", "MultiColorToolPanelMenu changePalette, "
                    + "BeautyMode = " + (beautyMode == null ? "null" : beautyMode)
                    + " , palette = " + (palette.getPaletteGuid() != null ? palette.getPaletteGuid() : "null"));

            // Pattern is captured before the asynchronous fetch so the pattern saved and selected
            // afterwards is the one current at this point.
            final SkuUnit2.PatternHolder selectedPattern = reactiveSku.getPattern(true);
            final YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData) selectedPattern.getData();

            // Same intensity rule as the empty-colors branch above: 35 only for a default load of
            // a builtin SKU.
            setIntensity(isDefault && reactiveSku.isBuiltin() ? 35 : getIntensity());
            saveIntensity(intensitySeekBar.getProgress());

            FutureHelper.addCallback(fetchPatterns(),
                    new CloseableFetchTask<List<SkuUnit2.PatternHolder>>(getBusySession()) {
                @Override
                public void onSuccess(final List<SkuUnit2.PatternHolder> patterns) {
                    onLoaded(patterns);
                }

                // Order matters: setPatterns installs the new adapter before applyPattern looks up
                // the index, and pattern and palette must both be in the edit state before
                // applyEffect renders.
                public void onLoaded(final List<SkuUnit2.PatternHolder> patterns) {
                    setPatterns();
                    applyPattern(pattern);
                    savePattern(selectedPattern);
                    savePalette(palette);
                    applyEffect(true, true);
                    callback.onFetchFinished(true);
                }
            });
        }
    }

    /**
     * Final step of reloadPanel. Non-template loads fetch patterns, save and select the SKU's
     * pattern and push the stored intensity to the seek bar before syncing; template loads skip
     * the pattern fetch and only sync visibility.
     */
    private void loadPalettes2(final boolean isMakeupFromTemplate) {
        if (!isMakeupFromTemplate) {
            FutureHelper.addCallback(fetchPatterns(),
                    new CloseableFetchTask<List<SkuUnit2.PatternHolder>>(getBusySession()) {
                @Override
                public void onSuccess(final List<SkuUnit2.PatternHolder> patterns) {
                    onLoaded(patterns);
                }

                public void onLoaded(final List<SkuUnit2.PatternHolder> patterns) {
                    setPatterns();
                    final YMKPrimitiveData.PatternData pattern =
                            (YMKPrimitiveData.PatternData) reactiveSku.getPattern().getData();
                    savePattern(reactiveSku.getPattern());
                    applyPattern(pattern);
                    refreshIntensity();
                    updateVisibility();
                }
            });
        } else {
            updateVisibility();
        }
    }

    /**
     * Syncs the SKU unit, then hides the seek bar and product info while the empty palette entry
     * is selected.
     */
    private void updateVisibility() {
        syncSkuUnit(reactiveSku);
        if (isPaletteEmpty()) {
            hideIntensity();
        }
    }

    /**
     * Wraps the AsyncLoader in a SettableFuture so callers can attach FutureHelper callbacks;
     * failures are logged and passed on as the future's exception.
     */
    private static ListenableFuture<List<YMKPrimitiveData.ColorValue>> loadColors(
            final YMKPrimitiveData.ProductDataItem palette) {
        final SettableFuture<List<YMKPrimitiveData.ColorValue>> future = SettableFuture.create();

        new AsyncLoader<Void, Void, List<YMKPrimitiveData.ColorValue>>() {
            @Override
            protected List<YMKPrimitiveData.ColorValue> doInBackground(final Void... voids) {
                return PanelDataCenter.getColors(palette);
            }
        }.execute(new AsyncLoader.AsyncLoaderCallback<List<YMKPrimitiveData.ColorValue>>() {
                                  @Override
                                  public void onSuccess(
                                          final AsyncLoader<?, ?, List<YMKPrimitiveData.ColorValue>> loader,
                                          final List<YMKPrimitiveData.ColorValue> result) {
                                      future.set(result);
                                  }

                                  @Override
                                  public void onFailure(
                                          final AsyncLoader<?, ?, List<YMKPrimitiveData.ColorValue>> loader,
                                          final Throwable e) {
                                      Log.e("BlushPanel", "getColors", e);
                                      future.setException(e);
                                  }
                              },
                new Void[0]
        );

        return future;
    }


    /**
     * Builds a fresh BlushPatternAdapter on success and assigns it to patternGridAdapter before
     * completing the future, so each onLoaded that follows can call setPatterns on it. The list
     * comes from the palette adapter's texture query while the empty entry is selected, otherwise
     * from the SKU.
     */
    private ListenableFuture<List<SkuUnit2.PatternHolder>> fetchPatterns() {
        final SettableFuture<List<SkuUnit2.PatternHolder>> future = SettableFuture.create();

        new AsyncLoader<Void, Void, List<SkuUnit2.PatternHolder>>() {
            @Override
            protected List<SkuUnit2.PatternHolder> doInBackground(final Void... voids) {
                List<SkuUnit2.PatternHolder> patterns;
                // colorGridAdapter is null until the first setPalettes, so a fetch before that
                // always asks the SKU for its patterns.
                if (colorGridAdapter != null && isPaletteEmpty()) {
                    patterns = colorGridAdapter.queryTextures(reactiveSku);
                } else {
                    patterns = reactiveSku.getPatterns();
                }

                return patterns;
            }
        }.execute(new AsyncLoader.AsyncLoaderCallback<List<SkuUnit2.PatternHolder>>() {
                                  @Override
                                  public void onSuccess(
                                          final AsyncLoader<?, ?, List<SkuUnit2.PatternHolder>> loader,
                                          final List<SkuUnit2.PatternHolder> result) {
                                      patternGridAdapter = new BlushPatternAdapter(BlushPanel.this, patternGridView, result);
                                      future.set(result);
                                  }

                                  @Override
                                  public void onFailure(
                                          final AsyncLoader<?, ?, List<SkuUnit2.PatternHolder>> loader,
                                          final Throwable e) {
                                      Log.e("BlushPanel", "getPatterns", e);
                                      future.setException(e);
                                  }
                              },
                new Void[0]
        );

        return future;
    }

    /**
     * Reads the SKU's palette list off the main thread and exposes it as a future; errors are
     * logged and forwarded.
     */
    private ListenableFuture<List<SkuUnit2.PaletteHolder>> fetchPalettes() {
        final SettableFuture<List<SkuUnit2.PaletteHolder>> future = SettableFuture.create();

        new AsyncLoader<Void, Void, List<SkuUnit2.PaletteHolder>>() {
            @Override
            protected List<SkuUnit2.PaletteHolder> doInBackground(final Void... voids) {
                return reactiveSku.getPalettes();
            }
        }.execute(
                new AsyncLoader.AsyncLoaderCallback<List<SkuUnit2.PaletteHolder>>() {
                    @Override
                    public void onSuccess(
                            final AsyncLoader<?, ?, List<SkuUnit2.PaletteHolder>> loader,
                            final List<SkuUnit2.PaletteHolder> result) {
                        future.set(result);
                    }

                    @Override
                    public void onFailure(
                            final AsyncLoader<?, ?, List<SkuUnit2.PaletteHolder>> loader,
                            final Throwable e) {
                        Log.e("BlushPanel", "getPalettes", e);
                        future.setException(e);
                    }
                }, new Void[0]);

        return future;
    }

    /**
     * Creates the color picker with a config whose callbacks read the selected items of both
     * grids, so they assume a palette and a pattern are selected. It ends by binding the intensity
     * seek bar to the picker and loading the current edit state's colors into it.
     */
    private void setupColorPicker() {

        final ColorPickerUnit.EditCompareHandler editCompareHandler =
                new ColorPickerUnit.EditCompareHandler(this);

        colorPicker = ColorPickerUnit.create(this,
                new ColorPickerConfig() {
                    @Override
                    public void setColorList(final List<YMKPrimitiveData.ColorValue> colorValues) {
                        // The incoming list is not read; the effect is re-rendered from the edit
                        // state, committing to history.
                        applyEffect(true, true);
                    }

                    @Override
                    public io.reactivex.Completable loadColors() {
                        final SkuUnit2.PaletteHolder paletteHolder =
                                ((ColorListAdapter.ColorItem) colorGridAdapter.getSelectedItem()).getSku();
                        // The selected palette and pattern item is marked as user-adjusted before
                        // the picker's colors are pushed to the data center by updateColors.
                        ColorPickerBuilder.getInstance().markAdjusted(paletteHolder.getItemGuid(), paletteHolder.getPaletteGuid());

                        return updateColors();
                    }

                    @Override
                    public void confirmUpload() {
                        saveColorPalette();
                    }

                    @Override
                    public void refreshDisplay() {
                        colorGridAdapter.notifyDataSetChanged();
                    }

                    // Reverts user color edits for the selected palette. It takes the edit state
                    // from createEditSession, clears the adjusted mark, restores those colors if
                    // any, then writes the repository's stored palette back through
                    // PanelDataCenter, observed on the main thread. doFinally closes the busy
                    // session on success and on error, and only on success is the repository entry
                    // for the palette removed.
                    @Override
                    public void reset() {
                        final SkuUnit2.PaletteHolder paletteHolder =
                                ((ColorListAdapter.ColorItem) colorGridAdapter.getSelectedItem()).getSku();

                        final SkuUnit2.PatternHolder patternHolder =
                                ((BlushPatternAdapter.SelectedPattern) patternGridAdapter.getSelectedItem()).getPattern();

                        final DataEditCenter editSession = createEditSession();
                        final DataEditCenter.EditState editState = editSession.getEditState();
                        final List<YMKPrimitiveData.ColorValue> colors = editState.getColors();
                        final BusySession stylistSession = BlushPanel.this.getBusySession();

                        ColorPickerBuilder.getInstance().clearAdjusted(paletteHolder.getItemGuid(), paletteHolder.getPaletteGuid());

                        // defer postpones both restore steps until subscription, so they run in
                        // order after the adjusted mark has been cleared.
                        final io.reactivex.Completable finish = io.reactivex.Completable.defer((Callable<CompletableSource>) () ->
                                restoreColors(colors, editState, paletteHolder, patternHolder))
                                .andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> restoreOriginalPalette(paletteHolder)))
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .doFinally(stylistSession::close);

                        addDisposable(finish.subscribe(() -> applyPaletteOnSuccess(paletteHolder), RxSchedulers.ERROR_CONSUMER));
                    }

                    // With stored colors it loads them into the picker, pushes them to the data
                    // center and then, on the main thread, writes them into the edit state and
                    // records the pattern for the palette; with none it completes at once.
                    private CompletableSource restoreColors(
                            final List<YMKPrimitiveData.ColorValue> colors,
                            final DataEditCenter.EditState editState,
                            final SkuUnit2.PaletteHolder paletteHolder,
                            final SkuUnit2.PatternHolder patternHolder) throws Exception {
                        if (!CollectionUtils.isEmpty(colors)) {
                            applyEditState(editState);

                            return updateColors()
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .andThen(io.reactivex.Completable.fromRunnable((Runnable)
                                            () -> applyRestoredColors(colors, paletteHolder, patternHolder)));
                        } else {
                            return io.reactivex.Completable.complete();
                        }
                    }

                    private void applyRestoredColors(
                            final List<YMKPrimitiveData.ColorValue> colors,
                            final SkuUnit2.PaletteHolder paletteHolder,
                            final SkuUnit2.PatternHolder patternHolder) {
                        // Only the first color sets the edit state's color and intensity, the same
                        // index applyEffect uses for pending picker colors.
                        applyColor(colors.get(0));

                        onColorsChanged(colors);

                        ColorPickerRepository.getInstance().setPattern(
                                paletteHolder.getPaletteGuid(),
                                patternHolder.getId());
                    }

                    // Wraps the repository lookup in an Observable so saving the stored palette
                    // becomes part of the reset chain.
                    private CompletableSource restoreOriginalPalette(final SkuUnit2.PaletteHolder paletteHolder)
                            throws Exception {
                        return Observable
                                .just(ColorPickerRepository.getInstance().get(paletteHolder.getPaletteGuid()))
                                .flatMapCompletable(data -> savePaletteData(data));
                    }


                    // Converts the stored colors and restores them under the stored palette and
                    // pattern guids.
                    private CompletableSource savePaletteData(final ColorPickerRepository.ColorPaletteData colorPaletteData)
                            throws Exception {
                        return PanelDataCenter.restoreColors(
                                colorPaletteData.getPaletteGuid(),
                                colorPaletteData.getPatternGuid(),
                                PanelDataCenter.convertColors(colorPaletteData.getColors()));
                    }

                    private void applyPaletteOnSuccess(final SkuUnit2.PaletteHolder paletteHolder)
                            throws Exception {
                        ColorPickerRepository.getInstance().remove(paletteHolder.getPaletteGuid());
                    }


                    @Override
                    public void openCamera() {
                        final YMKPrimitiveData.ProductDataItem productDataItem =
                                (YMKPrimitiveData.ProductDataItem) ((ColorListAdapter.ColorItem) colorGridAdapter.getSelectedItem()).getSku().getData();
                        final YMKPrimitiveData.PatternData patternData =
                                (YMKPrimitiveData.PatternData) ((BlushPatternAdapter.SelectedPattern) patternGridAdapter.getSelectedItem()).getPattern().getData();

                        startActivity(
                                new Intent(getContext(), CameraActivity.class)
                                        .putExtra(
                                                getResources().getString(R.string.BACK_TARGET_FINISH),
                                                true)
                                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                                        .putExtra("SkuGuid", reactiveSku.getSku().getGuid())
                                        .putExtra("SkuItemGuid", productDataItem.getGuid())
                                        .putExtra("PatternGuid", patternData.getGuid())
                                        .putExtra("PaletteGuid", productDataItem.getGuid())
                                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true)
                        );
                    }

                    @Override
                    public void pressDown() {
                        // While pressed, the compare handler shows the edit session built from
                        // repository colors; pressUp hides it again.
                        editCompareHandler.show(colorPicker, createEditSession());
                    }

                    @Override
                    public void pressUp() {
                        editCompareHandler.hide(colorPicker);
                    }

                    // Moves the seek bar to the intensity of the picker's selected color stop,
                    // copies the picker colors into the selected palette item and redraws that
                    // cell, then asks PanelDataCenter to update colors for the selected product
                    // and pattern. For example with stop 2 selected the seek bar takes
                    // getColors().get(2).getIntensity().
                    io.reactivex.Completable updateColors() {
                        final int currentColorStop = colorPicker.getSelectedIndex();

                        setSeekBarValue(colorPicker.getColors().get(currentColorStop).getIntensity());

                        if (colorGridAdapter.hasSelection()) {
                            ((ColorListAdapter.ColorItem) colorGridAdapter.getSelectedItem()).setItems(colorPicker.getColors());
                            colorGridAdapter.notifyItemChanged(colorGridAdapter.getSelectedPosition());
                        }

                        final YMKPrimitiveData.ProductDataItem productData =
                                (YMKPrimitiveData.ProductDataItem) ((ColorListAdapter.ColorItem) colorGridAdapter.getSelectedItem()).getSku().getData();
                        final YMKPrimitiveData.PatternData patternData =
                                (YMKPrimitiveData.PatternData) ((BlushPatternAdapter.SelectedPattern) patternGridAdapter.getSelectedItem()).getPattern().getData();
                        final List<?> pickerColors = colorPicker.getColors();
                        return PanelDataCenter.updateColors(productData, patternData, pickerColors, getBeautyMode());
                    }

                    // Builds a DataEditCenter from the edit center; when the repository holds
                    // colors for the selected product and pattern, those colors replace the
                    // state's colors and the first one's intensity becomes the state's intensity,
                    // otherwise the state is left as built.
                    DataEditCenter createEditSession() {
                        final YMKPrimitiveData.ProductDataItem product =
                                (YMKPrimitiveData.ProductDataItem) ((ColorListAdapter.ColorItem) colorGridAdapter.getSelectedItem()).getSku().getData();
                        final YMKPrimitiveData.PatternData pattern =
                                (YMKPrimitiveData.PatternData) ((BlushPatternAdapter.SelectedPattern) patternGridAdapter.getSelectedItem()).getPattern().getData();

                        final DataEditCenter editSession = new DataEditCenter(getEditCenter());

                        final List<YMKPrimitiveData.ColorValue> colors =
                                ColorPickerRepository.getInstance().getColors(product.getGuid(), pattern.getGuid());

                        if (!CollectionUtils.isEmpty(colors)) {
                            final DataEditCenter.EditState editState = editSession.getEditState();
                            editState.setColors(colors);
                            editState.setIntensity(colors.get(0).getIntensity());

                            editSession.setEditState(editState);
                        }

                        return editSession;
                    }

                    // Stores the current edit state's colors in the repository unless an entry for
                    // this palette and pattern already exists. When a palette-level entry has as
                    // many colors as the edit state, its colors are reused; otherwise the edit
                    // state's colors are used. Every stored color gets the edit state's intensity,
                    // so for example three colors and an intensity of 50 give three entries at 50.
                    void saveColorPalette() {
                        final DataEditCenter.EditState editState = getEditCenter().getEditState();

                        // No edit state means nothing has been applied yet, so there is nothing to
                        // store.
                        if (editState == null) {
                            return;
                        }

                        if (ColorPickerRepository.getInstance().contains(editState.getPaletteGuid(), editState.getPatternGuid())) {
                            return;
                        }

                        final ColorPickerRepository.ColorPaletteData existingColorPaletteData =
                                ColorPickerRepository.getInstance().get(editState.getPaletteGuid());
                        final ImmutableList.Builder<YMKPrimitiveData.ColorValue> builder = ImmutableList.builder();
                        final List<YMKPrimitiveData.ColorValue> colors;

                        if (existingColorPaletteData != null
                                && existingColorPaletteData.getColors().size() == editState.getColors().size()) {
                            colors = existingColorPaletteData.getColors();
                        } else {
                            colors = editState.getColors();
                        }

                        // New ColorValue objects are built from each source color, and the
                        // intensity is set on those new objects before they are added.
                        for (int i = 0; i < colors.size(); i++) {
                            final YMKPrimitiveData.ColorValue color = new YMKPrimitiveData.ColorValue(colors.get(i));

                            color.setIntensity((int) editState.getIntensity());
                            builder.add(color);
                        }

                        final ColorPickerRepository.ColorPaletteData colorPaletteData =
                                new ColorPickerRepository.ColorPaletteData.ColorPaletteDataBuilder()
                                        .setBeautyMode(getBeautyMode())
                                        .setPaletteGuid(editState.getPaletteGuid())
                                        .setPatternGuid(editState.getPatternGuid())
                                        .setColors(builder.build())
                                        .build();

                        ColorPickerRepository.getInstance().save(colorPaletteData);
                    }
                });

        // Binding happens after create so the picker can drive the intensity seek bar.
        colorPicker.setSeekBarUnits(new SeekBarUnit[] {intensitySeekBar});

        // Loads the current or a fresh edit state into the picker, which also decides whether its
        // buttons are enabled.
        applyEditState(getOrCreateState());
    }

    /**
     * Enables the picker and loads colors only when the state has colors and its palette is not
     * the EMPTY placeholder's guid. Each color's intensity is overwritten with the state's
     * intensity cast to int, so a state intensity of 42.7 gives 42 on every color.
     */
    private void applyEditState(final DataEditCenter.EditState editState) {
        final List<YMKPrimitiveData.ColorValue> colors = editState.getColors();

        if (!CollectionUtils.isEmpty(colors) &&
                !SkuUnit2.PaletteHolder.EMPTY.getPaletteGuid().equals(editState.getPaletteGuid())) {
            for (final YMKPrimitiveData.ColorValue color : colors) {
                color.setIntensity((int) editState.getIntensity());
            }

            colorPicker.setColors(colors);
            colorPicker.setButtonsEnabled(true);
        } else {
            colorPicker.setButtonsEnabled(false);
        }
    }

    /**
     * Ignores events whose state did not change. Otherwise it remembers the current SKU guid, lets
     * reactiveSku pick the session's SKU, and compares guids in onSessionStateChanged to decide
     * how much to reload.
     */
    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        final SessionState sessionState = event.getSessionState();

        if (!event.hasStateChanged()) {
            return;
        }

        final String lastPaletteGuid = reactiveSku.getSku().getGuid();

        addDisposable(reactiveSku.pickSession(sessionState).subscribe(
                () -> onSessionStateChanged(lastPaletteGuid, sessionState),
                RxSchedulers.LOG_ERROR));
    }

    /**
     * Without a usable edit state it selects the first palette entry, refetching palettes first
     * only when the SKU changed. With one it refreshes intensity and then either reselects palette
     * and pattern in place for the same SKU or reloads palettes and patterns for a new one; both
     * paths end in refreshUi.
     */
    private void onSessionStateChanged(final String lastPaletteGuid, final SessionState sessionState) throws Exception {
        final boolean isSamePalette = reactiveSku.getSku().getGuid().equals(lastPaletteGuid);

        if (!hasValidSession(sessionState)) {
            showPalettes(!isSamePalette);
            return;
        }

        refreshIntensity();

        final HistoryListener listener = this::refreshUi;

        if (isSamePalette) {
            selectPaletteItem(reactiveSku.getPalette());
            applyPattern((YMKPrimitiveData.PatternData) reactiveSku.getPattern().getData());
            listener.onPostHistoryChanged();
        } else {
            loadWithCallback(false, false, listener);
        }
    }

    /**
     * Writes the SKU's palette, pattern and current seek bar value into the edit state, then syncs
     * the SKU unit with it.
     */
    private void refreshUi() {
        savePalette(reactiveSku.getPalette());
        savePattern(reactiveSku.getPattern());
        saveIntensity(intensitySeekBar.getProgress());
        syncSkuUnit(reactiveSku);
    }

    @Override
    public void onIndexChanged(final SkuUnit2 sku, final int selectedIndex) {
        super.onIndexChanged(sku, selectedIndex);
        // INVISIBLE rather than GONE, so the button keeps its layout space at index 0.
        manualButton.setVisibility(selectedIndex == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * A session is usable only when both its data edit state and the inner edit state are present.
     */
    private static boolean hasValidSession(final SessionState sessionState) {
        return sessionState.getDataEditState() != null &&
                sessionState.getDataEditState().getEditState() != null;
    }

    /**
     * Adapts the palette-load callback to the history listener by continuing with
     * restoreFromHistory.
     */
    private void runHistoryCallback(final HistoryListener listener, final boolean finished) {
        restoreFromHistory(listener);
    }

    /**
     * Loads palettes and then continues with restoreFromHistory for the given listener, whatever
     * flag loadPalettes reports.
     */
    private void loadWithCallback(
            final boolean isMakeupFromTemplate,
            final boolean isDefault,
            final HistoryListener callback) {
        loadPalettes(
                isMakeupFromTemplate,
                isDefault,
                isFinished -> runHistoryCallback(callback, isFinished));
    }

    /**
     * Fetches patterns, installs the new adapter, saves and selects the SKU's pattern, then
     * notifies the listener.
     */
    private void restoreFromHistory(final HistoryListener callback) {
        FutureHelper.addCallback(fetchPatterns(),
                new CloseableFetchTask<List<SkuUnit2.PatternHolder>>(getBusySession()) {
            @Override
            public void onSuccess(final List<SkuUnit2.PatternHolder> patterns) {
                onLoaded(patterns);
            }

            public void onLoaded(final List<SkuUnit2.PatternHolder> patterns) {
                setPatterns();

                final YMKPrimitiveData.PatternData pattern =
                        (YMKPrimitiveData.PatternData) reactiveSku.getPattern().getData();
                savePattern(reactiveSku.getPattern());
                applyPattern(pattern);
                callback.onPostHistoryChanged();
            }
        });
    }

    /**
     * Selects the first palette entry; with isDefault true the palettes are refetched and the grid
     * rebuilt before selecting.
     */
    private void showPalettes(final boolean isDefault) {
        if (isDefault) {
            FutureHelper.addCallback(fetchPalettes(),
                    new CloseableFetchTask<List<SkuUnit2.PaletteHolder>>(getBusySession()) {
                @Override
                public void onSuccess(final List<SkuUnit2.PaletteHolder> palettes) {
                    onLoaded(palettes);
                }

                public void onLoaded(final List<SkuUnit2.PaletteHolder> palettes) {
                    setPalettes(palettes);
                    selectPaletteIndex(0, false);
                }
            });
        } else {
            selectPaletteIndex(0, false);
        }
    }

    /**
     * Selects and scrolls to the palette position, then fetches patterns for it, so position 0
     * makes fetchPatterns use the texture query. After the new pattern adapter is installed its
     * selection is cleared and reloadSku resets the SKU, rendering only when the change came from
     * the user.
     */
    private void selectPaletteIndex(final int selectedPaletteIndex, final boolean fromUser) {
        colorGridAdapter.setSelectedPosition(selectedPaletteIndex);
        RecyclerViewUtils.scrollToPosition(colorGridView, selectedPaletteIndex);

        FutureHelper.addCallback(fetchPatterns(),
                new CloseableFetchTask<List<SkuUnit2.PatternHolder>>(getBusySession()) {
            @Override
            public void onSuccess(final List<SkuUnit2.PatternHolder> patterns) {
                onLoaded(patterns);
            }

            public void onLoaded(final List<SkuUnit2.PatternHolder> patterns) {
                setPatterns();
                patternGridAdapter.clearSelection();
                reloadSku(fromUser);
            }
        });
    }

    /**
     * Passes the requested value through the SKU's ColorIndices, so the seek bar receives the
     * intensity the SKU maps it to rather than the raw number.
     */
    private void setIntensity(final int intensity) {
        final SkuUnit2.ColorIndices selection = new SkuUnit2.ColorIndices.Builder()
                .setIntensity(intensity)
                .build();

        setSeekBarValue(reactiveSku.getColorIndices(selection).getIntensity());
    }

    /**
     * Pushes the stored intensity (35 when negative) to the seek bar and saves it back, so seek
     * bar and edit state agree.
     */
    private void refreshIntensity() {
        final int intensity = getIntensity();
        setSeekBarValue(intensity);
        saveIntensity(intensity);
    }

    /**
     * Single point where the seek bar is moved from code; such changes arrive in onProgressApplied
     * with fromUser false and are ignored there.
     */
    private void setSeekBarValue(final int value) {
        intensitySeekBar.setProgress(value);
    }

    private void initViews() {
        initSeekBar();
        initSkuController();
        initSkuSelector();
        initCategoryTabs();
        manualButton = ViewUtils.of(getView(), R.id.editingManualButton);
    }

    private void initSeekBar() {
        // Changes from code are ignored. User changes mark the session applied, save the value and
        // render without committing history; the reload and makeup task runs only once dragging
        // stops.
        intensitySeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(final int progress, final boolean fromUser, final boolean isDragging) {
                Log.debug("BlushPanel", "fromUser: " + fromUser);
                if (!fromUser) {
                    return;
                }
                clearSession();
                saveIntensity(progress);
                applyEffect(false, !isDragging);
            }
        };
        // The listener comes from DirtyWorkUnitFactory for this edit view with the processing text
        // variant.
        intensitySeekBar.setListener(DirtyWorkUnitFactory.createForEditView(this)
                .withVariant(BusyIndicatorDialog.Text.PROCESSING.stringResId).apply());
        initIntensity();
    }

    /**
     * Starts at the stored intensity, or 35 when there is no edit state yet.
     */
    private void initIntensity() {
        final DataEditCenter.EditState editState = getEditCenter().getEditState();
        setSeekBarValue(editState != null ? (int) editState.getIntensity() : 35);
    }

    /**
     * Syncs the SKU and saves the seek bar value, then either writes the picker's pending first
     * color into the edit state or refills the picker from the state. isAddingColor picks a
     * reload, preview and makeup task with the stylist callback, otherwise a preview-only task
     * with no callback; withHistory sets whether the task commits. The stylist gets a new
     * DataEditCenter built from the edit center.
     */
    private void applyEffect(final boolean withHistory, final boolean isAddingColor) {
        syncSkuUnit(reactiveSku);
        saveIntensity(intensitySeekBar.getProgress());

        if (colorPicker.consumePending()) {
            applyColor(colorPicker.getColors().get(0));
        } else {
            applyEditState(getOrCreateState());
        }

        final BeautifierTaskInfo taskInfo =
                isAddingColor
                        ? BeautifierTaskInfo.builder().reload().preview().makeup().build()
                        : BeautifierTaskInfo.builder().preview().build();

        applyStyle(new Stylist.StylistTask.Builder(
                new DataEditCenter(getEditCenter()), taskInfo)
                .setCallback(isAddingColor ? Stylist.getInstance().taskCallback : null)
                .setCommit(withHistory)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());
    }

    /**
     * 訂製 ViewFlipper 的動畫
     */
    private void initCategoryTabs() {
        // The flipper fades between the color grid and the pattern grid when a tab is chosen.
        viewFlipperCategory = (ViewFlipper) findView(R.id.categoryFlipper);
        viewFlipperCategory.setInAnimation(ViewAnimationUtils.fadeInAnimation());
        viewFlipperCategory.setOutAnimation(ViewAnimationUtils.fadeOutAnimation());

        // selectTab below runs during initViews, before initColorGrid has set colorGridView, so
        // the null checks in both tabs are needed at that point.
        final FeatureTabUnit.TabItem colorTab = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(
                    final View view,
                    final int viewFlipperChild,
                    final boolean fromUser) {

                viewFlipperCategory.setDisplayedChild(viewFlipperChild);
                if (colorGridView != null) {
                    RecyclerViewUtils.scrollToPosition(colorGridView,
                            ((ViewHolderFactories) colorGridView.getAdapter()).getSelectedPosition());
                }
            }
        };

        final FeatureTabUnit.TabItem patternTab = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(
                    final View view,
                    final int viewFlipperChild,
                    final boolean fromUser) {

                viewFlipperCategory.setDisplayedChild(viewFlipperChild);
                if (patternGridView != null) {
                    RecyclerViewUtils.scrollToPosition(patternGridView,
                            ((ViewHolderFactories) patternGridView.getAdapter()).getSelectedPosition());
                }
            }
        };

        // Tab order is color then pattern, and the color tab is selected first.
        final FeatureTabUnit tabUnit = new FeatureTabUnit(getView()) {
            @Override
            protected List<TabItem> getTabs() {
                return Arrays.asList(colorTab, patternTab);
            }
        };

        tabUnit.bindTabClicks();
        tabUnit.selectTab(colorTab);
    }

    /**
     * Built after initSeekBar because the seek bar is bound at index 0; series changes are routed
     * to onSkuChanged.
     */
    private void initSkuController() {
        reactiveSku = new SkuUnit2.Builder(this)
                .setSeriesListener((sku, md, fromUser) -> onSkuChanged(sku, md, fromUser))
                .setSeekBar(0, intensitySeekBar)
                .useDefaults()
                .build();
    }

    /**
     * On a new SKU series it syncs the unit, reloads palettes as a default template load, so a
     * builtin SKU with a selected palette starts at intensity 35, and points the picker at the new
     * guid.
     */
    private void onSkuChanged(
            final SkuUnit2 sku,
            final SkuMetadata metadata,
            final boolean fromUser) {

        syncSkuUnit(sku);
        applyDefault();
        colorPicker.setSkuId(metadata.getGuid());
    }

    private void initSkuSelector() {
        // When the user deletes an item, the pattern still selected in the pattern grid is
        // re-applied.
        patternSkuUnit = new SkuUnit(reactiveSku.getPanel()) {
            @Override
            protected void onItemDeleted(final boolean fromUser, final String imageFilePath) {
                if (fromUser) {
                    applyPatternItem((BasePatternAdapter.PatternItem) patternGridAdapter.getSelectedItem());
                }
            }
        };
    }

    private void initColorGrid() {
        colorGridView = (RecyclerView) findView(R.id.colorGridView);
        // Item animations are turned off on the color grid.
        colorGridView.setItemAnimator(null);
    }

    /**
     * Triggers are bound on the raw adapter before attachWidget wraps it; only the wrapped result
     * is stored and shown.
     */
    private void setPalettes(final List<SkuUnit2.PaletteHolder> palettes) {
        colorGridAdapter = new BlushPaletteAdapter(getActivity(), palettes);

        bindPaletteClicks();

        colorGridAdapter = patternSkuUnit.attachWidget(colorGridAdapter);

        colorGridView.setAdapter(colorGridAdapter);
    }

    private void bindPaletteClicks() {
        // NONE-type cells switch the whole palette through onPaletteClick; COLOR-type cells load
        // that item's colors through onColorClick.
        colorGridAdapter.setTriggerListener(
                BlushPaletteAdapter.ViewType.NONE.ordinal(),
                v -> onPaletteClick(v));

        colorGridAdapter.setTriggerListener(
                BlushPaletteAdapter.ViewType.COLOR.ordinal(),
                v -> onColorClick(v));
    }

    /**
     * Clicking the already selected palette does nothing; a new one marks the session applied and
     * reselects with fromUser true, which renders. The click is always reported as consumed.
     */
    private boolean onPaletteClick(final ViewHolderFactories.BaseViewHolder v) {
        if (colorGridAdapter.getSelectedPosition() != v.getItemPosition()) {
            clearSession();

            selectPaletteIndex(v.getItemPosition(), true);
        }

        return true;
    }

    /**
     * Only a change of position acts: it shows the seek bar, selects the cell and loads its colors
     * as a non-default load whose callback does nothing.
     */
    private boolean onColorClick(final ViewHolderFactories.BaseViewHolder v) {
        final BlushPaletteAdapter adapter = colorGridAdapter;

        if (adapter.getSelectedPosition() != v.getItemPosition()) {
            clearSession();
            showIntensity();

            adapter.setSelectedPosition(v.getItemPosition());

            loadPaletteColors(
                    (ColorListAdapter.ColorItem) adapter.getSelectedItem(), false,
                    FetchCallback.DEFAULT_CALLBACK);
        }

        return true;
    }

    private void initPatternGrid() {
        patternGridView = (RecyclerView) findView(R.id.patternGridView);
    }

    /**
     * Must follow a successful fetchPatterns, which has just created patternGridAdapter. The click
     * trigger is set before the touch wrapper replaces the field, and touches are blocked while
     * the edit activity shows its barrier.
     */
    private void setPatterns() {
        patternGridAdapter.setTriggerListener(this::onPatternClick);
        patternGridAdapter = patternSkuUnit.attachTouchListener(patternGridAdapter, new SkuUnit.TouchInterceptor() {
            @Override
            public boolean isBlocking() {
                return getEditViewActivity().isBarrierShown();
            }

            @Override
            public void setListener(final BarrierView.OnBarrierTouchListener listener) {
                getEditViewActivity().showBarrier(patternGridView, listener);
            }

            @Override
            public void onBlocked() {
                getEditViewActivity().hideBarrier();
            }
        });

        patternGridView.setAdapter(patternGridAdapter);
    }

    /**
     * Only a change of position acts: it marks the session applied, shows the seek bar, selects
     * the cell and applies its pattern.
     */
    private boolean onPatternClick(final ViewHolderFactories.BaseViewHolder v) {
        if (patternGridAdapter.getSelectedPosition() != v.getItemPosition()) {
            clearSession();
            showIntensity();

            patternGridAdapter.setSelectedPosition(v.getItemPosition());

            applyPatternItem((BasePatternAdapter.PatternItem) patternGridAdapter.getSelectedItem());
        }

        return true;
    }

    /**
     * Like the other save helpers, it changes a state from getOrCreateState and writes it back, so
     * the edit center only sees the change after setEditState.
     */
    private void savePattern(final SkuUnit2.PatternHolder patternHolder) {
        final DataEditCenter.EditState editState = getOrCreateState();

        editState.setPatternGuid(patternHolder.getId());

        getEditCenter().setEditState(editState);
    }

    /**
     * Rebuilds the state on the palette's SKU metadata, or on the no-SKU metadata while the empty
     * entry is selected, keeping the old guids, color and intensity. It then overwrites the
     * palette guid, the color with the palette's first color or defaultColor, and the intensity
     * with the seek bar value.
     */
    private void savePalette(final SkuUnit2.PaletteHolder paletteHolder) {
        final DataEditCenter.EditState editState =
                applyDefaults(getOrCreateState(),
                        !isPaletteEmpty() ? paletteHolder.getMetadata() : SkuManager2.NO_SKU_METADATA);

        editState.setPaletteGuid(paletteHolder.getPaletteGuid());

        final List<YMKPrimitiveData.ColorValue> colors =
                PanelDataCenter.getColors((YMKPrimitiveData.ProductDataItem) paletteHolder.getData());
        editState.setColor(!CollectionUtils.isEmpty(colors) ? colors.get(0) : defaultColor);

        editState.setIntensity(intensitySeekBar.getProgress());

        getEditCenter().setEditState(editState);
    }

    @Deprecated
    private void applyColor(final YMKPrimitiveData.ColorValue color) {
        final DataEditCenter.EditState editState = getOrCreateState();

        editState.setColor(color);
        editState.setIntensity(color.getIntensity());

        getEditCenter().setEditState(editState);
    }

    private void saveIntensity(final int intensity) {
        final DataEditCenter.EditState editState = getOrCreateState();

        editState.setIntensity(intensity);
        getEditCenter().setEditState(editState);
    }

    /**
     * Never returns null: a new empty state when none exists, otherwise a new state built from the
     * current one.
     */
    private DataEditCenter.EditState getOrCreateState() {
        final DataEditCenter.EditState editState = getEditCenter().getEditState();

        return editState == null
                ? new DataEditCenter.EditState()
                : new DataEditCenter.EditState(editState);
    }

    /**
     * Starts a state from the SKU metadata and carries over only palette guid, pattern guid, color
     * and intensity; other fields are whatever EditState(skuMetadata) sets.
     */
    private static DataEditCenter.EditState applyDefaults(
            final DataEditCenter.EditState editState,
            final SkuMetadata skuMetadata) {

        final DataEditCenter.EditState newEditState = new DataEditCenter.EditState(skuMetadata);

        newEditState.setPaletteGuid(editState.getPaletteGuid());
        newEditState.setPatternGuid(editState.getPatternGuid());
        newEditState.setColor(editState.getColor());
        newEditState.setIntensity(editState.getIntensity());

        return newEditState;
    }

    /**
     * Default reload with both flags true and a callback that ignores its result.
     */
    private void applyDefault() {
        final FetchCallback callback = FetchCallback.DEFAULT_CALLBACK;
        loadPalettes(true, true, callback);
    }

    /**
     * Skips when the pattern is already the stored one. Picking a pattern while the empty entry is
     * selected moves the palette selection to position 1 so a palette exists to apply. Then
     * intensity, pattern and palette are saved and the effect renders with history.
     */
    private void applyPatternItem(final BasePatternAdapter.PatternItem patternItem) {
        final SkuUnit2.PatternHolder patternHolder = patternItem.getData();

        final YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData) patternHolder.getData();

        if (pattern.getGuid().equals(getPatternGuid())) {
            return;
        }

        reactiveSku.setPattern(patternHolder);

        if (isPaletteEmpty()) {
            colorGridAdapter.setSelectedPosition(1);
            reactiveSku.setPalette(((ColorListAdapter.ColorItem) colorGridAdapter.getSelectedItem()).getSku());
        }

        final SkuUnit2.PaletteHolder paletteHolder = reactiveSku.getPalette();

        setIntensity(intensitySeekBar.getProgress());
        saveIntensity(intensitySeekBar.getProgress());

        savePattern(patternHolder);
        savePalette(paletteHolder);

        applyEffect(true, true);
    }

    /**
     * Resets the SKU selection, saves its palette and pattern, renders only for user changes, and
     * always hides intensity.
     */
    private void reloadSku(final boolean isAddingColor) {
        reactiveSku.resetSelection();
        savePalette(reactiveSku.getPalette());
        savePattern(reactiveSku.getPattern());

        if (isAddingColor) {
            applyEffect(true, true);
        }

        hideIntensity();
    }

    private void hideIntensity() {
        hideProduct();
        intensitySeekBar.setVisibility(View.INVISIBLE);
    }

    private void showIntensity() {
        intensitySeekBar.setVisibility(View.VISIBLE);
    }

    private void applyPattern(final YMKPrimitiveData.PatternData pattern) {
        selectPatternById(pattern.getGuid());
    }

    /**
     * A guid not present in the grid clears the selection instead of leaving a previous one
     * selected.
     */
    private void selectPatternById(final String guid) {
        final int index = patternGridAdapter.indexOf(guid);

        if (index == -1) {
            patternGridAdapter.clearSelection();
            return;
        }

        patternGridAdapter.setSelectedPosition(index);

        RecyclerViewUtils.scrollToPosition(patternGridView, index);
    }

    /**
     * A palette not found in the grid falls back to position 0; an empty grid is left untouched.
     */
    private void selectPaletteItem(final SkuUnit2.PaletteHolder paletteHolder) {
        int index = colorGridAdapter.indexOfSku(paletteHolder);

        if (index == -1) {
            if (colorGridAdapter.getItemCount() == 0) {
                // 空的
                return;
            }
            index = 0;
        }

        colorGridAdapter.setSelectedPosition(index);
        RecyclerViewUtils.scrollToPosition(colorGridView, index);
    }

    private String getPaletteGuid() {
        final String paletteGuid = getOrCreateState().getPaletteGuid();

        return paletteGuid == null ? "" : paletteGuid;
    }

    private String getPatternGuid() {
        final String patternGuid = getOrCreateState().getPatternGuid();

        return patternGuid == null ? "" : patternGuid;
    }

    /**
     * Negative stored intensities read as 35; for example -1 yields 35 while 0 stays 0.
     */
    private int getIntensity() {
        final int intensity = (int) getOrCreateState().getIntensity();

        return intensity < 0 ? 35 : intensity;
    }

    @Override
    public SkuPanel.FeatureRoomListener getFeatureRoomListener() {
        return skuPanelListener;
    }

    /**
     * Only marks the apply event; no panel state changes.
     */
    private static void clearSession() {
        YMKApplyBaseEvent.markApplied();
    }

    /**
     * Fetch callback that holds the busy session from getBusySession and closes it in onFinished.
     */
    private abstract static class CloseableFetchTask<Result> extends FutureCallbackAdapter<Result> {
        final BusySession busySession;

        CloseableFetchTask(final BusySession busySession) {
            this.busySession = busySession;
        }

        @Override
        public void onFinished() {
            busySession.close();
        }
    }

    /**
     * Called once history-driven reloads have saved and selected palette and pattern; refreshUi is
     * the listener in use.
     */
    private interface HistoryListener {
        void onPostHistoryChanged();
    }

    /**
     * DEFAULT_CALLBACK ignores the flag and is passed where no follow-up step is needed after
     * loading palettes.
     */
    private interface FetchCallback {
        FetchCallback DEFAULT_CALLBACK = BlushPanel.FetchCallback::ignoreResult;

        static void ignoreResult(final boolean isMakeupFromTemplate) {
        }

        void onFetchFinished(boolean isMakeupFromTemplate);
    }
}
