/*
 * Runs the wig editing panel: the user picks a pattern (style) and a palette (color) from the
 * current SKU. Each choice is copied into the Stylist singleton, the StatusManager guids and the
 * edit center's wig setting before beautifier tasks preview or commit it. Loading is asynchronous:
 * loadPatterns and loadColorItems query their lists on an io thread and apply them on the main
 * thread, and PatternMenuInitType decides how much state each pass resets. selectedPatternId,
 * selectedPaletteId, the applying flag and the inverted intensity seek bar (progress equals 100
 * minus intensity) are shared by all these paths. The overridden task methods getTask,
 * getDefaultTask, getSkuTask and getPaletteTask commit or preview the current choice.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.wig;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cyberlink.youcammakeup.jniproxy.ay;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKHairStoreEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.CategoryType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.ImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.ImageViewer;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BeautyModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.FeatureTabUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UnitLookup;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.BeautifierTaskActions;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.TopToolBar;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.wigpreviewview.WigPreviewManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.wigpreviewview.WigView;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.debug.NotAnError;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.rx.RxErrorConsumers;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.Log;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;

public class WigPanel extends EditingSessionPanel implements StatusManager.WigWarpObserver, BasePatternAdapter.PatternDownloadCallback, BeautifierTaskActions {

    /**
     * Read once when the panel is built. initIntensity seeds the seek bar with it, and
     * resetToDefault and the no-wig branch of handleSessionState restore intensity to it.
     */
    private final int defaultIntensity = Stylist.getInstance().getDefaultIntensity();
    /**
     * Pattern and palette ids the panel treats as chosen. Both start empty, so hasValidSelection
     * stays false and the intensity bar stays hidden until a pattern and a palette are set;
     * syncStatusManager copies them into StatusManager.
     */
    private String selectedPatternId = "";
    private String selectedPaletteId = "";

    /**
     * Set from the Boolean that loadSkuUnit yields in onStateRestored. When true, initPatternMenu
     * does not take the pattern, palette and intensity from the stored wig setting.
     */
    private boolean skipInit;
    private BeautyModeUnit beautyModeUnit;
    private FeatureTabUnit.ColorTab colorTab;
    private FeatureTabUnit.PatternTab patternTab;
    private ToolViewHolder toolHolder;
    private FeatureTabUnit tabUnit;
    private ViewFlipper categoryFlipper;

    private SeekBarUnit intensitySeekBar;
    private RecyclerView colorGrid;
    private WigPaletteAdapter paletteAdapter;
    private RecyclerView patternGrid;
    private WigPatternAdapter patternAdapter;
    /**
     * Set when the beauty mode button opens the wig category download, so that onResume rebuilds
     * the pattern list once with UPDATE_UI and then clears the flag.
     */
    private boolean returnedFromFeatureRoom;
    /**
     * Makes hidePreviewLoading act only on the first preview that succeeds; later previews leave
     * the loading state alone.
     */
    private boolean firstPreview = true;
    /**
     * Wraps skuUnit2's panel. It is built in initViews after skuUnit2 and is used to attach touch
     * interception and the adapter widget, and to open the category download.
     */
    private SkuUnit skuUnit;
    SkuUnit2 skuUnit2;

    /**
     * Guards the task methods. getTask starts a new apply only while this is false, and
     * getDefaultTask adds applyAll only while it is false; both set it to true. Each user edit
     * (touch end, seek bar, pattern click, item deletion, reset) sets it back to false.
     */
    private boolean applying;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.WIG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_wig, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initStylist runs first so that the Stylist singleton and the wig observer are reset
        // before any view callback can read them.
        super.onActivityCreated(savedInstanceState);
        initStylist();
        initViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addWigObserver in initStylist, so onWigWarp stops arriving once the view is
        // gone.
        StatusManager.getInstance().removeWigObserver(this);
    }

    private void initViews() {
        // Order matters. initSkuUnit passes intensitySeekBar to the builder, so initIntensity must
        // run before it. The SkuUnit below wraps skuUnit2's panel, so it must be built after
        // initSkuUnit.
        initToolbar();
        initIntensity();
        initSkuUnit();
        initTabs();
        skuUnit = new SkuUnit(skuUnit2.getPanel()) {
            @Override
            protected void onItemDeleted(boolean isCurrent, String categoryId) {
                // Only deleting the item now in use resets anything. The apply flag is cleared and
                // the list is refreshed as a SKU change, but changeSku is false, so the adapter's
                // current selection is kept.
                if (isCurrent) {
                    setApplying(false);
                    refreshPatterns(PatternMenuInitType.CHANGE_SKU, false).subscribe(RxSchedulers.emptyObserver());
                }
            }
        };
    }

    private void initToolbar() {
        View bottomBar = ObjectUtils.requireNonNull(getActivity())
                .findViewById(R.id.topToolBar);

        ImageViewer panZoomViewer = (ImageViewer) getActivity()
                .findViewById(R.id.panZoomViewer);

        View wigPreviewView = findView(R.id.wigPreviewView);
        // The preview sits below the view found by R.id.topToolBar, whose measured height becomes
        // the top padding. The bottom padding is the bottom bar height plus the panel's minimum
        // height, summed in pixels.
        wigPreviewView.setPadding(0, bottomBar.getHeight(),
                0, (int) DimensionUtils.sumPixelSize(new int[]{
                        R.dimen.edit_bottom_bar_height,
                        R.dimen.edit_panel_min_height}));
        WigView wigView = (WigView) findView(R.id.wigView);

        // Delete takes the wig off through WigEditHelper, which only switches the setting off.
        // resetToDefault then releases VenusHelper's wig, restores the default intensity and
        // selects the EMPTY pattern.
        wigView.setOnDeleteClickListener(new WigView.OnDeleteClickListener() {
            @Override
            public void onDeleteClick() {
                clearApplyEvent();
                getWigEditHelper().delete();
                resetToDefault().subscribe(RxSchedulers.emptyObserver());
            }

            @Override
            public boolean isDeleteEnabled() {
                return getWigEditHelper().canDelete();
            }
        });

        wigView.setImageViewer(panZoomViewer);
        WigPreviewManager.getInstance().setWigView(wigView);
        // The lambda is cast to WigView.OnWigTouchListener, and onPreviewTouch decides the result
        // for every event.
        wigView.setOnTouchListener((WigView.OnWigTouchListener) (view, event) -> onPreviewTouch(view, event));
    }

    /**
     * Returns true for every event, so the preview keeps the whole gesture. Only ACTION_UP clears
     * the apply flag and may start an apply pass.
     */
    private boolean onPreviewTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            setApplying(false);
            onPreviewTouchEnd();
        }
        return true;
    }

    private void onPreviewTouchEnd() {
        // Both checks are needed. Without permission nothing may be applied, and hasValidSelection
        // rejects empty or unavailable pattern and palette ids, as after the None pattern is
        // chosen.
        if (hasPermission() && hasValidSelection()) {
            applyCurrentTask();
        }
    }

    @Override
    public boolean isActive() {
        return hasPermission();
    }

    /**
     * Passes only when both the activity check and the fragment check pass. Many paths gate on it:
     * syncStatusManager returns false, loadColors builds nothing, and the base preview pass skips
     * the wig pass.
     */
    private boolean hasPermission() {
        return PermissionChecker.all(
                PermissionChecker.forActivity(getActivity()),
                PermissionChecker.forFragment(this)
        ).pass();
    }

    private void refreshPreview(boolean force) {
        applyPreview(force);
    }

    private void initStylist() {
        Stylist stylist = Stylist.getInstance();
        // The wig and palette are reset before initFromSession reads the session, and the pattern,
        // colors and task are reset after it. setColorChanged(true) and setApplied(false) then
        // mark the state as not yet applied.
        stylist.resetWig();
        stylist.resetPalette();
        stylist.initFromSession(getEditCenter(), getFaceIndex());
        stylist.resetPattern();
        stylist.resetColors();
        stylist.resetTask();
        WigPreviewManager.getInstance().reset();
        WigPreviewManager.getInstance().setVisible(false);
        VenusHelper.getInstance().clearWig();
        stylist.setColorChanged(true);
        stylist.setApplied(false);

        // Registered here and removed in onDestroyView; while it is registered, onWigWarp receives
        // warp state changes.
        StatusManager.getInstance().addWigObserver(this);
        getPanZoomViewer().setWigMode(true);
    }

    private Completable initPatternMenu() {
        final DataEditCenter dataEditCenter = getEditCenter();
        // All conditions must hold to restore from the stored wig setting. validateSelectedPattern
        // is evaluated last, and only if the others hold, because it has a side effect: when the
        // SKU's pattern is missing from the adapter, it replaces it with the first item and
        // returns false. A first item exists because applyPatterns reaches this method only after
        // its empty-list check.
        final boolean shouldLoadFromMakeup = !skipInit && (dataEditCenter != null && dataEditCenter.getWigSetting() != null) &&
                dataEditCenter.getWigSetting().getPatternGuid() != null &&
                !dataEditCenter.getWigSetting().getPaletteGuid().isEmpty() &&
                validateSelectedPattern();

        SkuUnit2.PatternHolder patternHolder = skuUnit2.getPattern();
        // The SKU's pattern is shown only when the photo has a wig; a photo without one shows
        // the none entry, so choosing the brand or tapping the pattern puts it on.
        selectedPatternId = dataEditCenter != null && dataEditCenter.hasMode(BeautyMode.WIG) ? patternHolder.getId() : SkuUnit2.PatternHolder.EMPTY.getId();
        selectPattern(selectedPatternId);
        // patternHolder was read before selectPattern, so Stylist gets the SKU's pattern even if
        // selectPattern replaced the unit's pattern with EMPTY. refreshPatterns below sets the
        // pattern again from the adapter's selection.
        Stylist.getInstance().setPattern(patternHolder);

        // refreshPatterns ends in loadColors, so loadFromMakeup runs only after the palette
        // adapter has been rebuilt and filled.
        PatternMenuInitType type = shouldLoadFromMakeup ? PatternMenuInitType.INIT_AND_USE_MAKEUP_SETTING : PatternMenuInitType.INIT;
        return refreshPatterns(type, false)
                .doOnComplete(() -> loadFromMakeup(shouldLoadFromMakeup, dataEditCenter));
    }

    /**
     * Chooses the palette and intensity once the color list exists. When restoring and the palette
     * adapter has a selected item, that item's SKU palette is used; in every other case
     * skuUnit2.getPalette(true) is used.
     */
    private void loadFromMakeup(boolean shouldLoadFromMakeup, DataEditCenter dataEditCenter) throws Exception {
        int makeupIndex = paletteAdapter.getSelectedPosition();
        SkuUnit2.PaletteHolder paletteHolder = shouldLoadFromMakeup && makeupIndex != -1 ?
                ((ColorListAdapter.ColorItem) paletteAdapter.getItemAt(makeupIndex)).getSku() : skuUnit2.getPalette(true);
        selectedPaletteId = paletteHolder.getId();
        selectColor(selectedPaletteId);
        StatusManager.getInstance().setPaletteGuid(selectedPaletteId);
        Stylist.getInstance().setPalette(paletteHolder);

        // When restoring, intensity comes from the wig setting and the float is truncated (62.7
        // gives 62); the side and customized flags are restored with it. Otherwise the bar is read
        // back, so progress 30 gives intensity 70.
        int value;
        if (shouldLoadFromMakeup) {
            value = (int) dataEditCenter.getWigSetting().getIntensity();
            boolean isWsSide = dataEditCenter.getWigSetting().isWsSide();
            Stylist.getInstance().setPatternPalette(selectedPatternId, selectedPaletteId);
            Stylist.getInstance().setWsSide(selectedPatternId, isWsSide);
            Stylist.getInstance().setCustomized(dataEditCenter.getWigSetting().isCustomized());
        } else {
            Stylist.getInstance().setCustomized(false);
            value = 100 - intensitySeekBar.getProgress();
        }

        // Stylist needs the palette's color values as well as the holder. applyIntensity then
        // pushes the intensity to Stylist and the bar, and syncStatusManager writes the result
        // into the edit center.
        List<YMKPrimitiveData.ColorValue> color = PanelDataCenter.getColorValues((YMKPrimitiveData.ProductDataItem)paletteHolder.getData());
        Stylist.getInstance().setColors(color);
        applyIntensity(value);
        syncStatusManager();
        updateIntensityVisibility();
    }

    private void initIntensity() {
        // The bar shows 100 minus the intensity, so progress 30 stands for intensity 70.
        intensitySeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(int value, boolean isUserChanged, boolean isFinished) {
                super.onProgressApplied(value, isUserChanged, isFinished);
                // Only changes made by the user continue past the base handling; progress set by
                // the panel is not treated as an edit.
                if (!isUserChanged) {
                    return;
                }
                setApplying(false);
                clearApplyEvent();
                // While dragging, isFinished is false, so applyIfChanged(true) commits and
                // re-applies the task on each reported change. On release it calls
                // commitChanges(false) and starts no apply.
                applyIntensity(100 - value);
                if (syncStatusManager()) {
                    applyIfChanged(!isFinished);
                }
            }

            @Override
            protected boolean isLocked() {
                // The bar is locked while VenusHelper reports busy.
                return VenusHelper.getInstance().isBusy();
            }
        };
        // Seeds Stylist and the bar with the default; for example, a default of 70 shows progress
        // 30.
        applyIntensity(defaultIntensity);
    }

    private void initTabs() {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        toolHolder = new ToolViewHolder();
        // The index received selects the flipper child. The grid is then scrolled to its selected
        // item, the SKU unit switches to colors, and the tool label is refreshed.
        colorTab = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View panel, int index, boolean smooth) {
                categoryFlipper.setDisplayedChild(index);
                // colorGrid stays null until loadColors first runs, so selecting this tab before
                // colors load only flips the view.
                if (colorGrid != null) {
                    RecyclerViewUtils.scrollToPosition(colorGrid, ((ViewHolderFactories) colorGrid.getAdapter()).getSelectedPosition());
                }
                skuUnit2.showColors();
                toolHolder.update();
            }
        };

        patternTab = new FeatureTabUnit.PatternTab() {
            @Override
            protected String getFeatureKey() {
                return FeatureTabUnit.FeatureTab.STYLE.getName();
            }

            @Override
            public void onTabSelected(View panel, int index, boolean smooth) {
                categoryFlipper.setDisplayedChild(index);
                // patternGrid is null until loadPatterns first runs.
                if (patternGrid != null) {
                    RecyclerViewUtils.scrollToPosition(patternGrid, ((ViewHolderFactories) patternGrid.getAdapter()).getSelectedPosition());
                }
                skuUnit2.showPatterns();
            }
        };
        findView(R.id.tabContainerView).setVisibility(View.VISIBLE);
        tabUnit = new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.TabItem> getTabs() {
                // Pattern tab first and color tab second; each handler uses the index it receives
                // directly as the flipper child.
                return Arrays.asList(patternTab, colorTab);
            }
        };
        tabUnit.bindTabClicks();
    }

    private void initSkuUnit() {
        // Registers onSkuChanged for series changes and gives intensitySeekBar to the unit as seek
        // bar 0, so the bar must already exist.
        skuUnit2 = new SkuUnit2.Builder(this)
                .setSeriesListener((panel, selected, forceUpdate) -> onSkuChanged(panel, selected, forceUpdate))
                .setSeekBar(0, intensitySeekBar)
                .useDefaults().build();
    }

    /**
     * A SKU change always shows the pattern tab. When the unit's pattern id equals
     * selectedPatternId, the list is rebuilt as UPDATE_UI without forcing; otherwise it is rebuilt
     * as CHANGE_SKU with forceUpdate true.
     */
    private void onSkuChanged(final SkuUnit2 panel, SkuMetadata selected, final boolean forceUpdate) {
        bindSkuUnit(panel);
        tabUnit.selectTab(patternTab);
        updateTabState();
        loadPatterns(isSameSku(panel) ? PatternMenuInitType.UPDATE_UI : PatternMenuInitType.CHANGE_SKU, !isSameSku(panel))
                .subscribe(RxSchedulers.emptyObserver());
    }

    private void updateTabState() {
        // A COLORED model mode hides both tab views and forces the pattern tab; INVISIBLE keeps
        // their space. Any other mode shows both tabs.
        boolean isPureColor = ((YMKPrimitiveData.WigPattern) skuUnit2.getPattern().getData()).getModelMode() == YMKPrimitiveData.WigModelMode.COLORED;
        tabUnit.findTabView(colorTab).setVisibility(isPureColor ? View.INVISIBLE : View.VISIBLE);
        tabUnit.findTabView(patternTab).setVisibility(isPureColor ? View.INVISIBLE : View.VISIBLE);
        if (isPureColor) {
            tabUnit.selectTab(patternTab);
        }
    }

    /**
     * Compares pattern ids, not SKUs: the panel's current pattern against the last recorded
     * selectedPatternId.
     */
    private boolean isSameSku(SkuUnit2 panel) {
        return ObjectUtils.isEqual(selectedPatternId, panel.getPattern().getId());
    }

    private static void clearApplyEvent() {
        YMKApplyBaseEvent.markApplied();
    }

    private void bindPatternListeners() {
        // The None entry resets the wig to default, and a pattern entry applies that pattern.
        patternAdapter.setTriggerListener(WigPatternAdapter.ViewType.NONE.ordinal(), item -> onPatternSelected(item));
        patternAdapter.setTriggerListener(WigPatternAdapter.ViewType.PATTERN.ordinal(), item -> onPatternClick(item));
    }

    /**
     * The None entry: resetToDefault releases the wig and refreshes with changeSku true, so the
     * EMPTY pattern becomes the selection.
     */
    private boolean onPatternSelected(ViewHolderFactories.BaseViewHolder item) {
        patternAdapter.setSelectedPosition(item.getItemPosition());
        clearApplyEvent();
        resetToDefault().subscribe(RxSchedulers.emptyObserver());
        return true;
    }

    /**
     * setSelectedPosition must come first, because refreshPatterns with changeSku false reads the
     * pattern from the adapter's selection.
     */
    private boolean onPatternClick(ViewHolderFactories.BaseViewHolder item) {
        patternAdapter.setSelectedPosition(item.getItemPosition());
        setApplying(false);
        clearApplyEvent();
        refreshPatterns(PatternMenuInitType.CHANGE_SKU, false).subscribe(RxSchedulers.emptyObserver());
        return true;
    }

    private void initBeautyModeUnit() {
        beautyModeUnit = new BeautyModeUnit(ObjectUtils.requireNonNull(getView()), BeautyMode.WIG);
        beautyModeUnit.setOnClickListener(view -> onHairStoreClick(view));
    }

    /**
     * Clears the pattern selection and any barrier before the download screen opens. It also sets
     * returnedFromFeatureRoom, so onResume rebuilds the list with what was downloaded.
     */
    private void onHairStoreClick(View view) {
        patternAdapter.clearSelection();
        getEditViewActivity().hideBarrier();
        returnedFromFeatureRoom = true;
        YMKHairStoreEvent.send(YMKHairStoreEvent.Source.FEATURE_ROOM);
        skuUnit.openCategoryDownload(CategoryType.WIGS, getString(R.string.makeup_mode_hair));
    }

    /**
     * Every type except APPLY_INPLACE_DOWNLOAD builds a new grid adapter, which drops the old
     * selection. An in-place download keeps the adapter, so the position set in onItemDownloaded
     * survives. The query runs on an io thread and applyPatterns runs on the main thread.
     */
    private Completable loadPatterns(PatternMenuInitType type, boolean forceUpdate) {
        tabUnit.selectTab(patternTab);
        if (type != PatternMenuInitType.APPLY_INPLACE_DOWNLOAD) {
            this.patternGrid = (RecyclerView) findView(R.id.patternGridView);
            this.patternAdapter = new WigPatternAdapter(this, patternGrid);
        }
        return Single.fromCallable((Callable<List>) () -> queryPatterns())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(patternSessionLayers -> applyPatterns(type, forceUpdate, patternSessionLayers));
    }

    /**
     * Runs on the io thread. For a SKU named Perfect, the list is filtered through UnitLookup for
     * the wig mode. For any other SKU, the list is copied into a new ArrayList before the adapter
     * builds items from it.
     */
    private List queryPatterns() throws Exception {
        List patternSessionLayers = skuUnit2.getPatterns();
        if ("Perfect".equals(skuUnit2.getSku().getName())) {
            patternSessionLayers = UnitLookup.filterItems(getBeautyMode(), patternSessionLayers);
        } else {
            patternSessionLayers = new ArrayList<>(patternSessionLayers);
        }
        return patternAdapter.buildItems(patternSessionLayers);
    }

    /**
     * Runs on the main thread. A new adapter is wired here once: touch interception through the
     * editor barrier, the beauty mode unit (shown only when the SKU has a feature room), item
     * listeners and the SKU widget.
     */
    private CompletableSource applyPatterns(PatternMenuInitType type, boolean forceUpdate, List patternSessionLayers) throws Exception {
        patternAdapter.replaceItems(patternSessionLayers);
        if (type != PatternMenuInitType.APPLY_INPLACE_DOWNLOAD) {
            patternGrid.setAdapter(skuUnit.attachTouchListener(patternAdapter, new SkuUnit.TouchInterceptor() {
                @Override
                public boolean isBlocking() {
                    return getEditViewActivity().isBarrierShown();
                }

                @Override
                public void setListener(BarrierView.OnBarrierTouchListener clickInterceptor) {
                    getEditViewActivity().showBarrier(patternGrid, clickInterceptor);
                }

                @Override
                public void onBlocked() {
                    getEditViewActivity().hideBarrier();
                }
            }));
            initBeautyModeUnit();
            beautyModeUnit.setVisibility(skuUnit2.hasFeatureRoom() ? View.VISIBLE : View.GONE);
            bindPatternListeners();
            skuUnit.attachWidget(patternAdapter);
        }
        // An empty list completes at once, so nothing is selected or applied, and initPatternMenu
        // never sees an empty adapter.
        if (patternAdapter.getItemCount() == 0) {
            return Completable.complete();
        }
        switch (type) {
            case INIT:
            case INIT_AND_USE_MAKEUP_SETTING:
                // Full init: initPatternMenu selects and restores, then the first preview runs
                // with forceUpdate.
                return initPatternMenu().doOnComplete(() -> applyInitialPreview(forceUpdate));

            case CHANGE_SKU:
            case APPLY_INPLACE_DOWNLOAD:
                // A SKU change or an in-place download clears the apply flag before refreshing;
                // undo, redo and UI updates keep it.
                setApplying(false);
                return refreshPatterns(type, false);

            case UNDO_REDO:
            case UPDATE_UI:
            default:
                return refreshPatterns(type, false);
        }
    }

    private void applyInitialPreview(boolean forceUpdate) throws Exception {
        refreshPreview(forceUpdate);
    }

    /**
     * changeSku true forces the EMPTY pattern. Otherwise the adapter's selected item is used, and
     * the SKU unit's pattern is the fallback when nothing is selected. UNDO_REDO and UPDATE_UI
     * keep the current colors and task, while every other type resets them through
     * applyPatternData. The chain always ends in loadColors.
     */
    private Completable refreshPatterns(PatternMenuInitType type, boolean changeSku) {
        getPanZoomViewer().setWigMode(true);
        SkuUnit2.PatternHolder patternHolder;
        if (changeSku) {
            patternHolder = SkuUnit2.PatternHolder.EMPTY;
            selectPattern(patternHolder.getId());
        } else {
            patternHolder = patternAdapter.getSelectedPosition() > -1 ? ((WigPatternAdapter.WigPatternItem)patternAdapter.getSelectedItem()).getData() : skuUnit2.getPattern();
        }
        skuUnit2.setPattern(patternHolder);
        Stylist.getInstance().setPattern(patternHolder);

        updateTabState();
        switch (type) {
            case UNDO_REDO:
            case UPDATE_UI:
                break;
            case INIT:
            case INIT_AND_USE_MAKEUP_SETTING:
            case CHANGE_SKU:
            case APPLY_INPLACE_DOWNLOAD:
            default:
                applyPatternData(type, patternHolder.getId());
                break;
        }
        StatusManager.getInstance().setPatternGuid(patternHolder.getId());
        return loadColors(type);
    }

    /**
     * Records the pattern and resets the Stylist task. The INIT types read skuUnit2.getPalette().
     * Every other type first marks colors changed, saves the preview state (null when VenusHelper
     * has no wig model), clears the preview and VenusHelper's wig, and then reads
     * skuUnit2.getPalette(true).
     */
    private void applyPatternData(PatternMenuInitType type, String patternId) {
        selectedPatternId = patternId;
        Stylist.getInstance().resetTask();

        SkuUnit2.PaletteHolder color;
        switch (type) {
            case INIT:
            case INIT_AND_USE_MAKEUP_SETTING:
                color = skuUnit2.getPalette();
                break;

            case CHANGE_SKU:
            case APPLY_INPLACE_DOWNLOAD:
            case UNDO_REDO:
            case UPDATE_UI:
            default:
                Stylist.getInstance().setColorChanged(true);
                Stylist.getInstance().setPreviewState(VenusHelper.getInstance().getWigModel() == null ? null : WigPreviewManager.getInstance().getPreviewState());
                WigPreviewManager.getInstance().reset();
                VenusHelper.getInstance().clearWig();
                color = skuUnit2.getPalette(true);
                break;
        }

        // An empty pattern id shows the default preview.
        if (TextUtils.isEmpty(patternId)) {
            WigPreviewManager.getInstance().showDefault();
        }

        selectedPaletteId = color.getId();
        List<YMKPrimitiveData.ColorValue> colorValueList = PanelDataCenter.getColorValues((YMKPrimitiveData.ProductDataItem)color.getData());
        Stylist.getInstance().setColors(colorValueList);
        // Re-pushes the current bar value so the new colors keep the same intensity; for example,
        // progress 40 keeps intensity 60.
        applyIntensity(100 - intensitySeekBar.getProgress());
    }

    /**
     * Without permission it writes nothing and returns false, and callers use the result to decide
     * whether to preview or apply. Otherwise both ids go to StatusManager, and Stylist's wig
     * setting replaces the edit center's.
     */
    private boolean syncStatusManager() {
        if (!hasPermission()) {
            return false;
        }
        StatusManager.getInstance().setPatternGuid(selectedPatternId);
        StatusManager.getInstance().setPaletteGuid(selectedPaletteId);
        getEditCenter().setWigSetting(Stylist.getInstance().getWigSetting());
        return true;
    }

    /**
     * Builds a preview task over all features on a new DataEditCenter made from the edit center,
     * and success calls hidePreviewLoading. Any throwable raised while building or submitting the
     * task is logged and not rethrown.
     */
    private void updatePreview() {
        Log.debug("WigPanel", "updatePreview start");
        // The product info is refreshed before the task starts.
        bindSkuUnit(skuUnit2);
        try {
            BeautifierTaskInfo info = getTaskInfoBuilder()
                    .applyAll()
                    .preview()
                    .build();

            Stylist.getInstance().resetTask();
            Stylist.StylistTask task = new Stylist.StylistTask.Builder(new DataEditCenter(getEditCenter()), info)
                    .setCallback(Stylist.getInstance().taskCallback)
                    .setShowBusy(true)
                    .setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                    .build();
            FutureHelper.addCallback(applyStyle(task), new FutureCallbackAdapter() {
                @Override
                public void onSuccess(Object value) {
                    onPreviewApplied((BeautifierTaskInfo) value);
                }

                public void onPreviewApplied(BeautifierTaskInfo info) {
                    hidePreviewLoading();
                }
            });
        } catch (Throwable e) {
            Log.warn("WigPanel", "updatePreview", e);
        }
    }

    /**
     * commitChanges runs with enable in both cases; the task is applied only when it reports a
     * change and enable is true.
     */
    private void applyIfChanged(boolean enable) {
        if (Stylist.getInstance().commitChanges(enable)) {
            if (enable) {
                applyCurrentTask();
            }
        }
    }

    /**
     * Two passes. The first runs a history task on a new DataEditCenter whose wig setting has its
     * guid blanked. On success, and only with permission, the panel is refreshed and a second pass
     * applies the wig. onFailure closes the busy indicator.
     */
    private void applyPreview(boolean initIfNeeded_elseApplyInit) {
        Stylist stylist = Stylist.getInstance();
        WigPreviewManager.getInstance().reset();
        stylist.setApplied(false);

        BeautifierTaskInfo info = getTaskInfoBuilder()
                .history()
                .build();

        DataEditCenter tempSession = new DataEditCenter(getEditCenter());
        if (tempSession.getWigSetting() != null) {
            tempSession.getWigSetting().setGuid("");
        }

        Stylist.StylistTask task = new Stylist.StylistTask.Builder(tempSession, info).setShowBusy(true).build();
        applyRequest(task, new FutureCallbackAdapter()
        {
            @Override
            public void onSuccess(Object value)
            {
                onBaseApplied((BeautifierTaskInfo) value);
            }

            public void onBaseApplied(BeautifierTaskInfo info)
            {
                if (hasPermission()) {
                    refreshPanel();
                    hideBusy();
                    // Runs after hideBusy, and the second pass opens its own busy indicator
                    // through setShowBusy.
                    initWigButNoDisplay(initIfNeeded_elseApplyInit);
                }
            }

            private void initWigButNoDisplay(final boolean init)
            {
                // No wig pass runs when the selected palette id maps to the EMPTY product item.
                if (PanelDataCenter.getProductItem(selectedPaletteId) == YMKPrimitiveData.ProductDataItem.EMPTY)
                {
                    return;
                }

                getPanZoomViewer().setWigMode(true);

                BeautifierTaskInfo.Builder taskInfoBuilder = getTaskInfoBuilder();
                // init adds applyAll and preview; without init the builder carries only the face
                // index and makeup.
                if (init)
                {
                    taskInfoBuilder.applyAll().preview();
                }
                BeautifierTaskInfo info = taskInfoBuilder.build();

                Stylist.StylistTask task = new Stylist.StylistTask.Builder(new DataEditCenter(getEditCenter()), info)
                        .setCallback(Stylist.getInstance().taskCallback)
                        .setShowBusy(true)
                        .build();
                Log.debug("WigPanel", "initWigButNoDisplay start");
                // Without init the task redraws the state shown (a history step or the panel's
                // restore): it is on the photo already, so it is not saved as a new step.
                FutureHelper.addCallback(applyRequest(task, init ? defaultApplyCallback : redrawCallback), new FutureCallbackAdapter() {
                    @Override
                    public void onSuccess(Object value) {
                        onWigApplied((BeautifierTaskInfo) value);
                    }

                    public void onWigApplied(BeautifierTaskInfo info) {
                        hidePreviewLoading();
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable)
            {
                hideBusy();
            }
        });
    }

    /**
     * Hides the preview manager's loading state on the first success only, because firstPreview
     * stays false afterwards.
     */
    private void hidePreviewLoading() {
        if (firstPreview) {
            firstPreview = false;
            WigPreviewManager.getInstance().hideLoading();
        }
    }

    /**
     * Without permission nothing is built and the chain completes. Otherwise each call replaces
     * the palette adapter, so its selection has to be restored by applyColors or loadFromMakeup.
     * The item animator is removed from the grid.
     */
    private Completable loadColors(PatternMenuInitType type) {
        if (!hasPermission()) {
            return Completable.complete();
        }

        colorGrid = (RecyclerView) findView(R.id.colorGridView);
        colorGrid.setItemAnimator(null);
        paletteAdapter = new WigPaletteAdapter(getActivity());
        paletteAdapter.setTriggerListener(WigPaletteAdapter.ViewType.COLOR.ordinal(), item -> onColorSelected(item));
        colorGrid.setAdapter(paletteAdapter);
        return loadColorItems(type);
    }

    /**
     * updatePatternSelection runs first and returns false while None is selected. In that case the
     * palette still changes through resetPatternSelection, but updatePreview is skipped. With a
     * pattern selected and permission granted, the preview runs after the palette is set.
     */
    private boolean onColorSelected(ViewHolderFactories.BaseViewHolder item) {
        boolean hasChange = updatePatternSelection();
        paletteAdapter.setSelectedPosition(item.getItemPosition());
        ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem();
        clearApplyEvent();
        resetPatternSelection();
        skuUnit2.setPalette(colorItem.getSku());
        Stylist.getInstance().setPalette(colorItem.getSku());
        if (hasChange && syncStatusManager()) {
            updatePreview();
        }
        return true;
    }

    /**
     * Re-reads the adapter's selected pattern and reapplies it as UPDATE_UI, which clears the
     * preview and VenusHelper's wig and reloads colors into Stylist. The None check runs only when
     * the adapter has a None item.
     */
    private boolean updatePatternSelection() {
        // Nothing to update while the None pattern is selected
        if (this.patternAdapter.hasNoneItem()) {
            if (patternAdapter.getItemViewType(patternAdapter.getSelectedPosition()) == patternAdapter.getNoneViewType()) {
                return false;
            }
        }
        getPanZoomViewer().setWigMode(true);
        SkuUnit2.PatternHolder patternHolder = this.patternAdapter.findSelectedPattern();
        selectPattern(patternHolder.getId());
        skuUnit2.setPattern(patternHolder);
        Stylist.getInstance().setPattern(patternHolder);
        applyPatternData(PatternMenuInitType.UPDATE_UI, patternHolder.getId());
        StatusManager.getInstance().setPatternGuid(patternHolder.getId());
        return true;

    }

    /**
     * Runs on the io thread inside loadColorItems.
     */
    private List queryColors() throws Exception {
        return skuUnit2.getPalettes();
    }

    private Completable loadColorItems(PatternMenuInitType type) {
        return Single.fromCallable((Callable<List>) () -> queryColors())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(ombres -> applyColors(type, ombres));
    }

    /**
     * Runs on the main thread after the items are set. INIT leaves the selection to
     * loadFromMakeup. INIT_AND_USE_MAKEUP_SETTING and UNDO_REDO only restore the selection, and
     * UPDATE_UI also syncs. CHANGE_SKU and APPLY_INPLACE_DOWNLOAD sync and, with permission,
     * preview.
     */
    private CompletableSource applyColors(PatternMenuInitType type, List ombres) throws Exception {
        paletteAdapter.setItems(ombres);
        switch (type) {
            case INIT_AND_USE_MAKEUP_SETTING:
            case UNDO_REDO:
                updateSelectionState(type);
                break;
            case UPDATE_UI:
                updateSelectionState(type);
                syncStatusManager();
                break;
            case CHANGE_SKU:
            case APPLY_INPLACE_DOWNLOAD:
                updateSelectionState(type);
                if (syncStatusManager()) {
                    updatePreview();
                }
                break;
            case INIT:
            default:
                break;
        }
        return Completable.complete();
    }

    /**
     * The highlighted palette comes from getPalette() for UPDATE_UI, UNDO_REDO and
     * INIT_AND_USE_MAKEUP_SETTING, and from getPalette(true) for the other types. applyPalette
     * always receives getPalette().
     */
    private void updateSelectionState(PatternMenuInitType type) {
        selectPattern(skuUnit2.getPattern().getId());
        selectColor((type == PatternMenuInitType.UPDATE_UI || type == PatternMenuInitType.UNDO_REDO || type == PatternMenuInitType.INIT_AND_USE_MAKEUP_SETTING ?
                skuUnit2.getPalette() : skuUnit2.getPalette(true)).getId());
        applyPalette(skuUnit2.getPalette());
    }

    /**
     * Applies the palette item the adapter has selected, so the caller must set that selection
     * first. syncStatusManager then gates applyIfChanged(true), which applies only when Stylist
     * reports a change.
     */
    private void resetPatternSelection() {
        setApplying(false);
        getPanZoomViewer().setWigMode(true);
        applyPalette(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku());
        toolHolder.update();
        if (syncStatusManager()) {
            applyIfChanged(true);
        }
    }

    /**
     * Keeps selectedPaletteId, the SKU unit and Stylist on the same palette. It then re-pushes
     * intensity from the bar and updates the bar's visibility.
     */
    private void applyPalette(SkuUnit2.PaletteHolder paletteHolder) {
        selectedPaletteId = paletteHolder.getId();
        skuUnit2.setPalette(paletteHolder);
        Stylist.getInstance().setPalette(paletteHolder);
        List<YMKPrimitiveData.ColorValue> colors = PanelDataCenter.getColorValues((YMKPrimitiveData.ProductDataItem)paletteHolder.getData());
        Stylist.getInstance().setColors(colors);
        applyIntensity(100 - intensitySeekBar.getProgress());
        updateIntensityVisibility();
    }

    /**
     * Stylist takes a one-element list, while the bar shows the inverse: a value of 75 gives
     * progress 25, and callers pass 100 minus progress to go back.
     */
    private void applyIntensity(int value) {
        List<Integer> intensities = new ArrayList<>();
        intensities.add(value);
        Stylist.getInstance().setIntensities(intensities);
        intensitySeekBar.setProgress(100 - value);
    }

    /**
     * When the id is not in the adapter, each item's SKU palette is collected and searched for
     * skuUnit2's palette with SkuUnit2.indexOfPaletteItem. With an empty adapter the search is
     * skipped and pos stays -1.
     */
    private void selectColor(String paletteId) {
        int pos = paletteAdapter.indexOf(paletteId);
        if (pos == -1 && paletteAdapter.getItemCount() > 0) { // Palette is not found
            List<SkuUnit2.PaletteHolder> list = new LinkedList<>();
            for(int i=0;i<paletteAdapter.getItemCount();++i) {
                list.add(((ColorListAdapter.ColorItem) paletteAdapter.getItemAt(i)).getSku());
            }
            pos = SkuUnit2.indexOfPaletteItem(list, skuUnit2.getPalette());
        }
        paletteAdapter.setSelectedPosition(pos);
        RecyclerViewUtils.scrollToPosition(colorGrid, pos);
    }

    /**
     * An id missing from the adapter selects position 0 and sets the SKU unit's pattern to EMPTY.
     */
    private void selectPattern(String patternId) {
        int pos = patternAdapter.indexOf(patternId);
        if (pos <= -1) {
            pos = 0;
            skuUnit2.setPattern(SkuUnit2.PatternHolder.EMPTY);
        }

        patternAdapter.setSelectedPosition(pos);
        RecyclerViewUtils.scrollToPosition(patternGrid, pos);
    }

    /**
     * On a miss, the SKU unit takes the first item's pattern as a side effect, so callers must
     * ensure the adapter is not empty.
     */
    private boolean validateSelectedPattern() {
        if (patternAdapter.indexOf(skuUnit2.getPattern().getId()) < 0) {
            skuUnit2.setPattern(((WigPatternAdapter.WigPatternItem) patternAdapter.getItemAt(0)).getData());
            return false;
        }
        return true;
    }

    /**
     * Releases VenusHelper's wig, drops customization and restores the default intensity. It then
     * refreshes with changeSku true, so the EMPTY pattern is selected and colors reload.
     */
    private Completable resetToDefault() {
        releaseSession();
        Stylist.getInstance().setCustomized(false);
        applyIntensity(defaultIntensity);
        setApplying(false);
        return refreshPatterns(PatternMenuInitType.CHANGE_SKU, true);

    }

    /**
     * The warp state is set to false with 0, and the viewer's curView buffer is redrawn after the
     * wig is released.
     */
    private void releaseSession() {
        VenusHelper.getInstance().releaseWig();
        Stylist.getInstance().setWarpState(false, 0);
        getPanZoomViewer().refreshBuffer(ImageLoader.BufferName.curView);
    }

    @Override
    public void onWigWarp(StatusManager.WigWarpState state) {
        // Only END counts: the warp state is set with the creator guide id plus one, so id 3
        // stores 4.
        if (state == StatusManager.WigWarpState.END) {
            int creatorGuideId = Stylist.getInstance().getCreatorGuide().getId();
            Stylist.getInstance().setWarpState(true, creatorGuideId+1);
        }
    }

    /**
     * An empty path changes nothing. Otherwise the edit center must already hold a wig setting;
     * the path is stored on it, and the edit center is handed to the status manager.
     */
    private void setSessionPath(String sessionPath) {
        if (sessionPath.isEmpty()) {
            return;
        }
        getEditCenter().getWigSetting().setSessionPath(sessionPath);
        EditorFacade.statusManager.setDataEditCenter(getEditCenter());
    }

    /**
     * Any throwable is logged and -2 is returned, so task builders still receive a face index.
     */
    private int getFaceIndex() {
        try {
            return EditorFacade.statusManager.getFaceIndex();
        } catch (Throwable e) {
            Log.error("WigPanel", "faceIndex exception", e);
            return -2;
        }
    }

    /**
     * The first call starts an apply: applying is set, state is synced, the session is prepared
     * and its path stored, wig mode is turned off, and an applyAll plus history task runs. Success
     * saves global history, and completion runs super.getTask and then sets the future to the info
     * built here. A call while already applying calls onTaskFinished and returns super.getTask
     * directly.
     */
    @Override
    public ListenableFuture<BeautifierTaskInfo> getTask() {
        if (isApplying()) {
            onTaskFinished();
            return super.getTask();
        }
        setApplying(true);
        syncStatusManager();
        Stylist.getInstance().prepareSession();
        setSessionPath(Stylist.getInstance().getSessionPath());
        Stylist.getInstance().setApplied(true);
        getPanZoomViewer().setWigMode(false);
        BeautifierTaskInfo currentInfo = getTaskInfoBuilder()
                .applyAll()
                .history()
                .build();

        Stylist.StylistTask task = new Stylist.StylistTask.Builder(new DataEditCenter(getEditCenter()), currentInfo)
                .build();
        final SettableFuture future = SettableFuture.create();
        applyRequest(task, new FutureCallbackAdapter()
        {
            @Override
            public void onSuccess(Object value)
            {
                onTaskDone((BeautifierTaskInfo) value);
            }

            public void onTaskDone(BeautifierTaskInfo info)
            {
                saveGlobalHistory(info);
            }

            @Override
            public void onComplete() {
                WigPanel.super.getTask();
                future.set(currentInfo);
            }

            @Override
            public void onFailure(Throwable throwable)
            {
            }
        });
        return future;
    }

    /**
     * Applies all features through applyTaskInfo, without the preview or history flags.
     */
    private void applyCurrentTask() {
        applyTaskInfo(getTaskInfoBuilder()
                .applyAll()
                .build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only after a return from the download screen; the flag is cleared on every
        // resume.
        if (returnedFromFeatureRoom) {
            loadPatterns(PatternMenuInitType.UPDATE_UI, false).subscribe(RxSchedulers.emptyObserver());
        }
        returnedFromFeatureRoom = false;
    }

    /**
     * onStateRestored starts the pattern load without waiting for it, so patterns may still be
     * loading when this Completable finishes.
     */
    @Override
    protected Completable prepareTemplate(TemplateData templateData) {
        return loadSkuUnit(skuUnit2).flatMapCompletable(panel -> onStateRestored(panel));
    }

    /**
     * skipInit takes the loaded Boolean, and applying is set to its inverse. skipInit is also
     * passed as forceUpdate, which reaches applyInitialPreview.
     */
    private CompletableSource onStateRestored(Boolean panel) throws Exception {
        skipInit = panel;
        setApplying(!skipInit);
        loadPatterns(PatternMenuInitType.INIT, skipInit).doOnComplete(() -> afterRestore()).subscribe(RxSchedulers.emptyObserver());
        return Completable.complete();
    }

    /**
     * After the first load, the pattern tab is shown, the tab state follows the pattern's model
     * mode, and the product info is refreshed.
     */
    private void afterRestore() throws Exception {
        tabUnit.selectTab(patternTab);
        updateTabState();
        bindSkuUnit(skuUnit2);
    }

    /**
     * Undoes initToolbar: listeners are detached from the wig view before it is released, and the
     * preview manager drops its reference to it.
     */
    protected void releaseViews() {
        WigView wigView = (WigView) findView(R.id.wigView);
        wigView.setOnTouchListener(null);
        wigView.setOnDeleteClickListener(null);
        wigView.release();
        WigPreviewManager.getInstance().setWigView(null);
        getPanZoomViewer().setWigMode(false);
        WigPreviewManager.getInstance().reset();
    }

    /**
     * Works like getTask, but applyAll is added only when no apply is in progress, and applying is
     * then set in every case. The preview manager is reset before the request. Success saves
     * global history, and completion sets the future to the built info.
     */
    @Override
    public ListenableFuture<BeautifierTaskInfo> getDefaultTask() {
        final SettableFuture future = SettableFuture.create();
        syncStatusManager();
        Stylist.getInstance().prepareSession();
        setSessionPath(Stylist.getInstance().getSessionPath());
        Stylist.getInstance().setApplied(true);

        BeautifierTaskInfo.Builder taskInfoBuilder = getTaskInfoBuilder().history();
        if (!this.applying)
        {
            taskInfoBuilder.applyAll();
        }
        applying = true;

        final BeautifierTaskInfo currentInfo = taskInfoBuilder.build();

        Stylist.StylistTask task = new Stylist.StylistTask.Builder(new DataEditCenter(getEditCenter()), currentInfo)
                .build();

        WigPreviewManager.getInstance().reset();
        Log.debugWithStack("WigPanel", "applyStyleForOverlayPanel start", new NotAnError("triggers applyAndSaveSession"));
        applyRequest(task, new FutureCallbackAdapter()
        {
            @Override
            public void onSuccess(Object value)
            {
                onDefaultTaskDone((BeautifierTaskInfo) value);
            }

            public void onDefaultTaskDone(BeautifierTaskInfo info)
            {
                saveGlobalHistory(info);
            }

            @Override
            public void onComplete()
            {
                future.set(currentInfo);
            }

            @Override
            public void onFailure(Throwable throwable)
            {
            }
        });

        return future;
    }

    /**
     * Starts the two-pass preview without init and returns at once with a plain face index and
     * makeup info; the future does not wait for the preview.
     */
    @Override
    public ListenableFuture<BeautifierTaskInfo> getPaletteTask() {
        applyPreview(false);
        return Futures.immediateFuture(getTaskInfoBuilder()
                .build());
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> getCustomTask() {
        return getDefaultTask();
    }

    /**
     * Switches the stored wig setting back on, or creates one from the SKU when there is none. Wig
     * mode is turned off if the setting has no effect, the preview manager refreshes, and the
     * palette preview starts.
     */
    private ListenableFuture<BeautifierTaskInfo> fetchPaletteTask() {
        if (getEditCenter().getWigSetting() != null) {
            getEditCenter().getWigSetting().setEnabled(true);
        } else {
            getEditCenter().setWigSetting(createSkuSession(skuUnit2.getSku()));
        }
        if (!getEditCenter().getWigSetting().hasEffect()) {
            getPanZoomViewer().setWigMode(false);
        }
        WigPreviewManager.getInstance().refresh();
        return getPaletteTask();
    }

    /**
     * Builds a wig setting for the SKU with empty strings, no colors, intensity 0 and both flags
     * false, passed in the constructor's order.
     */
    private static DataEditCenter.WigSetting createSkuSession(SkuMetadata metadata) {
        List<YMKPrimitiveData.ColorValue> multiColors = Collections.emptyList();
        ay proxyModel = new ay();
        return new DataEditCenter.WigSetting(
                metadata,
                "",
                "",
                multiColors,
                0F,
                "",
                proxyModel,
                false,
                false);
    }

    /**
     * The default task's info passes through finishTask on the completing thread (direct
     * executor). finishTask turns wig mode off and resets the preview manager before the caller
     * receives the info.
     */
    @Override
    public ListenableFuture<BeautifierTaskInfo> getSkuTask() {
        return Futures.transform(getDefaultTask(), info -> finishTask(info), com.google.common.util.concurrent.MoreExecutors.directExecutor());
    }

    private BeautifierTaskInfo finishTask(BeautifierTaskInfo info) {
        getPanZoomViewer().setWigMode(false);
        WigPreviewManager.getInstance().reset();
        return info;
    }

    /**
     * Selectable only with permission and while the toolbar found by R.id.topToolBar is not busy.
     */
    public boolean isSelectable() {
        return hasPermission() && !getEditViewHost().isBusy();
    }

    /**
     * Selects the downloaded position before the in-place reload. That reload keeps the adapter
     * and therefore this selection, and the grid scrolls to it once the reload completes.
     */
    @SuppressLint("CheckResult")
    @Override
    public void onItemDownloaded(int pos) {
        patternAdapter.setSelectedPosition(pos);
        loadPatterns(PatternMenuInitType.APPLY_INPLACE_DOWNLOAD, false).subscribe(RxSchedulers.completeObserver(() -> scrollPatternTo(pos)));
    }

    private void scrollPatternTo(int pos) throws Exception {
        patternGrid.scrollToPosition(pos);
    }

    /**
     * Gives the SKU panel this unit and sends the wig feature event when asked.
     */
    private final SkuPanel.FeatureRoomListener skuPanelListener = new BasePanelListener() {
        @Override
        public SkuUnit2 getSkuUnit() {
            return skuUnit2;
        }

        @Override
        public void sendFeatureEvent() {
            new FeatureEventLogger(YMKFeatures.EventFeature.Wig).send();
        }
    };

    @Override
    public SkuPanel.FeatureRoomListener getFeatureRoomListener() {
        return skuPanelListener;
    }

    /**
     * Each SKU index change hides the manual editing button and shows the default preview.
     */
    @Override
    public void onIndexChanged(SkuUnit2 skuUnit2, int skuIndex) {
        super.onIndexChanged(skuUnit2, skuIndex);
        ViewUtils.find(getView(), R.id.editingManualButton).setVisibility(View.GONE);
        WigPreviewManager.getInstance().showDefault();
    }

    /**
     * Only real state changes are handled. The SKU name is captured before pickSession so that
     * handleSessionState can tell whether the step switched SKUs. The subscription is tracked with
     * addDisposable, the UI refresh runs on completion, and errors go to the default consumer.
     */
    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        final SessionState state = event.getSessionState();
        if (!event.hasStateChanged()) return;
        final String skuId = skuUnit2.getSku().getName();
        addDisposable(skuUnit2.pickSession(state)
                .toSingleDefault(true)
                .flatMapCompletable(isAnalyzed -> handleSessionState(state, skuId, isAnalyzed))
                .subscribe(() -> refreshPatternUi(),
                        RxErrorConsumers.DEFAULT));
    }

    /**
     * Rebuilds Stylist from the session and re-enables the wig setting first. The EMPTY checks
     * below compare identity, so only the shared EMPTY holders count.
     */
    private CompletableSource handleSessionState(final SessionState state, String skuId, Boolean isAnalyzed) throws Exception {
        String currentSkuId = skuUnit2.getSku().getName();
        Stylist.getInstance().initFromSession(getEditCenter(), getFaceIndex());

        fetchPaletteTask();

        if (state.getDataEditState() == null ||
                state.getDataEditState().getWigSetting() == null ||
                skuUnit2.getPattern() == SkuUnit2.PatternHolder.EMPTY ||
                skuUnit2.getPalette() == SkuUnit2.PaletteHolder.EMPTY) {

            // No wig in this state: both lists show their empty entries, intensity returns to the
            // default, and the palette list is filled from the session products.
            selectPattern(SkuUnit2.PatternHolder.EMPTY.getId());
            selectColor(SkuUnit2.PaletteHolder.EMPTY.getId());
            selectedPatternId = SkuUnit2.PatternHolder.EMPTY.getId();
            selectedPaletteId = SkuUnit2.PaletteHolder.EMPTY.getId();
            updateIntensityVisibility();

            Stylist.getInstance().setPattern(SkuUnit2.PatternHolder.EMPTY);
            applyIntensity(defaultIntensity);
            loadSessionPatterns().subscribe(RxSchedulers.completeObserver(() -> refreshPatternUi()));
            return Completable.complete();
        }

        // A wig exists: the bar follows the stored intensity, and the ids follow the SKU unit.
        syncIntensityFromSession();

        SkuUnit2.PatternHolder patternHolder = skuUnit2.getPattern();
        selectedPatternId = patternHolder.getId();
        selectedPaletteId = skuUnit2.getPalette().getId();
        Stylist.getInstance().setPattern(patternHolder);
        updateIntensityVisibility();

        Completable loadAction = Completable.complete();
        // Same SKU: the pattern is reselected, and an empty pattern id only updates the palette
        // highlight; otherwise colors reload as UNDO_REDO. Another SKU: patterns reload as
        // UPDATE_UI and then colors reload as UNDO_REDO, one after the other.
        if (currentSkuId.equals(skuId)) {
            selectPattern(patternHolder.getId());
            if (TextUtils.isEmpty(patternHolder.getId())) {
                paletteAdapter.updateSelection();
            } else {
                loadAction = loadColorItems(PatternMenuInitType.UNDO_REDO);
            }
        } else {
            patternAdapter.updateSelection();
            loadAction = loadPatterns(PatternMenuInitType.UPDATE_UI, false)
                    .andThen(loadColorItems(PatternMenuInitType.UNDO_REDO));
        }
        return loadAction;
    }

    /**
     * Queries on an io thread, then fills the palette adapter on the main thread from the pattern
     * adapter's product query.
     */
    private Completable loadSessionPatterns() {
        return Single.fromCallable((Callable<List>) () -> querySessionLayers())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(patternSessionLayers -> applySessionList(patternSessionLayers));
    }

    private List querySessionLayers() throws Exception {
        List sessionLayers = patternAdapter.queryProducts(skuUnit2);
        return sessionLayers;
    }

    private CompletableSource applySessionList(List patternSessionLayers) throws Exception {
        paletteAdapter.setItems(patternSessionLayers);
        paletteAdapter.updateSelection();
        return Completable.complete();
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's space in the layout.
     */
    private void updateIntensityVisibility() {
        if (hasValidSelection()) {
            intensitySeekBar.setVisibility(View.VISIBLE);
        } else {
            intensitySeekBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * All four must hold: both ids non-empty and both reported available by PanelDataCenter.
     */
    private boolean hasValidSelection() {
        return !TextUtils.isEmpty(selectedPatternId) && !TextUtils.isEmpty(selectedPaletteId)
                && PanelDataCenter.isPatternAvailable(selectedPatternId)
                && PanelDataCenter.isPaletteAvailable(selectedPaletteId);
    }

    private void refreshPatternUi() {
        updateTabState();
        bindSkuUnit(skuUnit2);
        toolHolder.update();
    }

    /**
     * Applies only when there is a wig setting. The float is inverted and truncated, so 62.5
     * becomes progress 37.
     */
    private void syncIntensityFromSession() {
        if (getEditCenter().getWigSetting() != null) {
            intensitySeekBar.setProgress((int) (100F - getEditCenter().getWigSetting().getIntensity()));
        }
    }

    /**
     * Shows the thumbnail and name of the current pattern in the tool view.
     */
    private final class ToolViewHolder {
        private final ImageView imageView;
        private final TextView labelView;
        /**
         * Uses the fragment's activity, which must be attached when the holder is built.
         */
        private final ActivityImageLoader imageLoader = ActivityImageLoader.getInstance(ObjectUtils.requireNonNull(getActivity()));

        ToolViewHolder() {
            View toolView = findView(R.id.toolView);
            imageView = (ImageView) toolView.findViewById(R.id.panel_beautify_template_button_image);
            labelView = (TextView) toolView.findViewById(R.id.panel_beautify_template_item_name);
        }

        /**
         * Uses the SKU unit's pattern, or the adapter's selected pattern when that is EMPTY.
         * Before the pattern adapter exists, it returns without drawing.
         */
        final void update() {
            YMKPrimitiveData.WigPattern item = (YMKPrimitiveData.WigPattern) skuUnit2.getPattern().getData();
            if (item == YMKPrimitiveData.WigPattern.EMPTY) {
                if (patternAdapter == null) {
                    return;
                }
                item = (YMKPrimitiveData.WigPattern) patternAdapter.findSelectedPattern().getData();
            }
            String imageUrl = item.getThumbnail();
            CharSequence label = getLabelText(item);
            imageLoader.display(imageUrl, imageView);
            setLabel(labelView, label);
        }

        /**
         * Patterns with the DEFAULT source type take their name from UnitLookup, and others use
         * their own name. Any exception, including requireNonNull on a missing lookup, yields an
         * empty label.
         */
        private CharSequence getLabelText(YMKPrimitiveData.WigPattern item) {
            try {
                return item.getSourceType() == YMKPrimitiveData.SourceType.DEFAULT ?
                        Objects.requireNonNull(UnitLookup.find(item.getGuid(), getBeautyMode())).getName() :
                        item.getName();

            } catch (Exception ignore) {
            }
            return "";
        }

        private void setLabel(TextView labelView, CharSequence label) {
            // An empty label hides the text view but keeps its space.
            labelView.setVisibility(!TextUtils.isEmpty(label) ? View.VISIBLE : View.INVISIBLE);
            labelView.setText(label);
        }
    }

    private void setApplying(boolean applying) {
        this.applying = applying;
    }

    /**
     * Shows the product of the unit's selected item, or hides the product info when the item has
     * none.
     */
    private void bindSkuUnit(SkuUnit2 unit) {
        if (unit.getItemInfo() != null) {
            showDefaultProduct(unit);
        } else {
            hideProduct();
        }
    }

    /**
     * Runs the task on a copy of the session, as the preview passes do.
     */
    private void applyTaskInfo(BeautifierTaskInfo info) {
        Stylist.StylistTask task = new Stylist.StylistTask.Builder(new DataEditCenter(getEditCenter()), info)
                .setCallback(Stylist.getInstance().taskCallback)
                .setShowBusy(true)
                .build();
        applyStyle(task);
    }

    /**
     * The editor's top toolbar, busy while the current panel's task runs.
     */
    private TopToolBar getEditViewHost() {
        return (TopToolBar) ObjectUtils.requireNonNull(getActivity()).getSupportFragmentManager()
                .findFragmentById(R.id.topToolBar);
    }

    private boolean isApplying() {
        return applying;
    }

    /**
     * Every task here starts from the face index and the makeup flag; callers add applyAll,
     * preview or history.
     */
    private BeautifierTaskInfo.Builder getTaskInfoBuilder() {
        return BeautifierTaskInfo.builder()
                .faceIndex(getFaceIndex())
                .makeup();
    }

    /**
     * Closes the editor's busy indicator that the preview tasks opened (a failed or cancelled
     * task leaves it open).
     */
    private void hideBusy() {
        if (getEditViewActivity() != null) {
            getEditViewActivity().hideBusyIndicator();
        }
    }

    private final WigEditHelper wigEditHelper = new WigEditHelper();

    private WigEditHelper getWigEditHelper() {
        return wigEditHelper;
    }

    /**
     * The wig the panel's edit state puts on the photo, for the wig view's delete button.
     */
    private final class WigEditHelper {
        /**
         * Null when there is no edit center or when it has no wig setting.
         */
        private DataEditCenter.WigSetting getSetting() {
            DataEditCenter editCenter = getEditCenter();
            return editCenter != null ? editCenter.getWigSetting() : null;
        }

        /**
         * Takes the applied wig off the edit state: its setting stays, switched off, so it no
         * longer has an effect (fetchPaletteTask switches it on again).
         */
        void delete() {
            DataEditCenter.WigSetting setting = getSetting();
            if (setting != null) {
                setting.setEnabled(false);
            }
        }

        /**
         * True while the edit state puts a wig on the photo.
         */
        boolean canDelete() {
            DataEditCenter.WigSetting setting = getSetting();
            return setting != null && setting.hasEffect();
        }
    }
}
