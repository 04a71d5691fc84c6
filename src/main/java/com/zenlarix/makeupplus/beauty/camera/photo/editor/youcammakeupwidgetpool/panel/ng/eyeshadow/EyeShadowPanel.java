/*
 * Runs the eye shadow editing panel. The user picks a palette category, a palette and a pattern,
 * and can adjust single colors through a color picker; each choice is written into the edit
 * center's DataEditState before a Stylist task redraws the image. Palette and pattern lists load
 * on the AsyncTask thread pool, and their callbacks run on the main thread. The initializing flag
 * and pendingAction keep one palette fetch running at a time. Each InitMode is a set of flags that
 * controls which steps fetchPalettes, initialize and PatternFetchCallback take. The save* helpers
 * compare a new value with the saved state and report whether it changed, and apply then builds
 * the styling task.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeshadow;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.Runnables;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKFeatureRoomOperationEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.CategoryType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.FeatureTabUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ViewAnimationUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.SavePaletteDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.future.FutureHelper;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.rx.RxConsumers;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.CompletableSource;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;

/**
 * The panel owns the shared selection state: skuUnit2 holds the current SKU, palette and pattern,
 * and three adapters show categories, palettes and patterns. eyeShadowController drives the
 * builtin perfect-style palette editor. The panel talks to the controller, the palette browser and
 * the color picker through listeners and callbacks that are set up in onActivityCreated.
 */
public final class EyeShadowPanel extends EditingSessionPanel {

    private static final String TAG = "EyeShadowPanel";
    /**
     * fetchPalettes, fetchPatterns, apply and the favorite click all return at once when pass() is
     * false, so none of them runs while the guard refuses.
     */
    private final ActivityUtils.EffectTask clickGuard = PermissionChecker.createGuard(this);
    /**
     * Holds at most one palette fetch that was deferred by requestFetchPalettes while another
     * fetch was in progress. finishInitializing runs it and puts the no-op back. A second request
     * made before that point replaces the first one.
     */
    private Runnable pendingAction = Runnables.doNothing();
    private EyeShadowController eyeShadowController;
    /**
     * Returned by getFeatureRoomListener. Its SKU changes go through skuUnit2 and do not touch the
     * edit state directly.
     */
    private final SkuPanel.FeatureRoomListener skuPanelListener = new EyeShadowSkuListener(this) {
        public void hideSkuPanel() {
            skuUnit2.hidePanel();
        }

        public void changeSKU(@NonNull SkuMetadata sku, boolean showItemChangeDialog) {
            skuUnit2.setSku(sku);
        }

        // True when the SKU guid saved in the edit state differs from the guid of the unit's
        // current SKU.
        public boolean isColorApplied() {
            // If this tab has no changes, the color has not been changed.
            return !dataEditState().getSku().getGuid().equals(skuUnit2.getSku().getGuid());
        }

        // A switch is refused only when no initialization is running and the palette adapter has a
        // non-default item selected. While initializing, it is always allowed.
        public boolean canPerformSwitch() {
            if (!initializing && !paletteAdapter.isDefaultPosition(paletteAdapter.getSelectedPosition())) {
                return false;
            }

            return true;
        }
    };
    private final EyeShadowPanel.ColorPickerCallbacks colorPickerCallbacks = new EyeShadowPanel.ColorPickerCallbacks();
    private View bannerView;
    private EyeShadowPatternAdapter patternAdapter;
    private EyeShadowPaletteCategoryAdapter categoryAdapter;
    private DefaultColorListAdapter<? extends ColorListAdapter.ColorItem, ?> paletteAdapter;
    private EyeShadowPaletteView paletteView;
    private RecyclerView paletteRecycler;
    private RecyclerView patternRecycler;
    private RecyclerView categoryRecycler;
    private TabPanelUnit categoryFlipper;
    private SkuUnit skuUnit;
    /**
     * This is the shared hub for the current SKU, palette and pattern. Nearly every method reads
     * from it, and the adapters and the browser are built from it.
     */
    SkuUnit2 skuUnit2;
    private ColorPickerUnit colorPickerUnit;
    private PaletteBrowser paletteBrowser;
    private View paletteBrowserContainer;
    /**
     * This is the SKU for which the palette adapter was last rebuilt. fetchPalettes compares
     * against it so it can skip rebuilding the adapter when neither the SKU nor the mode asks for
     * new palettes.
     */
    private SkuMetadata lastMetadata;
    private ViewFlipper viewFlipper;
    /**
     * startInitializing sets this only in fetchPalettes. finishInitializing clears it on every
     * ending path of the palette and pattern callbacks, and also when initialize skips the pattern
     * fetch.
     */
    private boolean initializing;
    /**
     * Built lazily on first use and then reused. hideGroup covers the manual button and the color
     * widgets, while showGroup covers only the manual button.
     */
    private ViewUtils hideGroup;
    private ViewUtils showGroup;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_eye_shadow, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The call order matters. skuUnit2 must exist before the SkuUnit widget wraps its panel,
        // and both that widget and the controller must exist before initPaletteAdapter calls
        // skuUnit.attachWidget and eyeShadowController. At that first call categoryAdapter is
        // still null, so currentCategory returns UNDEFINED. The color picker comes last because it
        // reads the controller's seek bar and the saved edit state.
        super.onActivityCreated(savedInstanceState);
        initViewFlipper();
        initSkuUnit();
        initSkuUnitWidget();
        initController();
        initPaletteAdapter();
        initPaletteRecycler();
        initPatternAdapter();
        initPatternRecycler();
        initCategoryAdapter();
        initCategoryRecycler();
        initPaletteBrowser();
        initPaletteView();
        ensureDataEditState();
        setupColorPicker();
    }


    private void setupColorPicker() {
        colorPickerUnit = ColorPickerUnit.create(this, colorPickerCallbacks);
        // The picker drives the controller's single seek bar, so intensity changes made from
        // either side go to the same unit.
        colorPickerUnit.setSeekBarUnits(new SeekBarUnit[]{eyeShadowController.getSeekBarUnit()});
        applyColorPickerState(dataEditState());
    }

    /**
     * Enables the picker buttons only when the saved state holds colors. An empty list disables
     * the buttons but leaves the picker's earlier colors as they are.
     */
    private void applyColorPickerState(DataEditCenter.DataEditState dataEditState) {
        if (!CollectionUtils.isEmpty(dataEditState.getColors())) {
            colorPickerUnit.setColors(dataEditState.getColors());
            colorPickerUnit.setButtonsEnabled(true);
        } else {
            colorPickerUnit.setButtonsEnabled(false);
        }
    }

    private void initViewFlipper() {
        viewFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        viewFlipper.setInAnimation(ViewAnimationUtils.fadeInAnimation());
        viewFlipper.setOutAnimation(ViewAnimationUtils.fadeOutAnimation());

        // The tab callbacks switch the ViewFlipper page. The color tab shows the palette list and
        // the pattern tab shows the pattern list, using the child index that the tab unit passes
        // in.
        categoryFlipper = new TabPanelUnit(getView()) {
            @Override
            void onColorTabSelected(View view, int darkId, boolean refreshTab) {
                // An active controller is deactivated only when the tab is refreshed. An inactive
                // one just hides the product info.
                if (eyeShadowController.isActive()) {
                    if (refreshTab) {
                        eyeShadowController.setActive(false);
                        hideProduct();
                    }
                } else {
                    hideProduct();
                }

                // The browse button is shown only for builtin SKUs. It stays clickable only on the
                // color tab, and the pattern tab turns clickability off.
                setBrowseButtonVisible(skuUnit2.isBuiltin());
                setBrowseButtonClickable(true);
                viewFlipper.setDisplayedChild(darkId);
                scrollToSelection(paletteRecycler);
            }

            @Override
            void onPatternTabSelected(View view, int lightId, boolean refreshTab) {
                viewFlipper.setDisplayedChild(lightId);
                // The flipper is switched first, because refreshPaletteInfo returns early while
                // child 0 is displayed.
                refreshPaletteInfo(refreshTab);
                setBrowseButtonVisible(skuUnit2.isBuiltin());
                setBrowseButtonClickable(false);
                scrollToSelection(patternRecycler);
            }

            @Override
            void onBrowseClick(View view) {
                updatePaletteBrowser(skuUnit2.getSku());
                paletteBrowser.show();
                new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.UNFOLD).send();
            }
        };

        categoryFlipper.bindTabClicks();
    }

    /**
     * Does nothing while the flipper shows child 0. For builtin SKUs, it reactivates the
     * controller and refreshes the product only when refreshTab is set. For other SKUs, it always
     * updates the product info and the palette preview view.
     */
    private void refreshPaletteInfo(boolean refreshTab) {
        if (viewFlipper.getDisplayedChild() == 0) {
            return;
        }

        if (skuUnit2.isBuiltin()) {
            if (refreshTab) {
                eyeShadowController.setActive(true);
                updateSkuSelection();
            }
        } else {
            updateItemInfo();
            paletteView.update(skuUnit2);
        }
    }

    private void updateSkuSelection() {
        // Hides the product when the palette selection is the default (NONE) item or there is no
        // selection at all. Only a real palette shows its product and colors.
        if (this.paletteAdapter.isDefaultPosition(this.paletteAdapter.getSelectedPosition()) || !this.paletteAdapter.hasSelection()) {
            hideProduct();
        } else {
            updateItemInfo();
            updatePaletteViewColors();
        }
    }

    /**
     * Shows the product of the unit's selected item, or hides the product info when the item has
     * none.
     */
    private void updateItemInfo() {
        if (skuUnit2.getItemInfo() != null) {
            showDefaultProduct(skuUnit2);
        } else {
            hideProduct();
        }
    }

    private void initSkuUnit() {
        // The series listener shows the color widgets, switches the series (which saves the SKU
        // and refetches palettes), and then points the color picker at the new series guid.
        skuUnit2 = new SkuUnit2.Builder(this)
                .setSeriesListener(new SkuUnit2.SeriesListener() {
                    @Override
                    public void onSeriesChange(@NonNull SkuUnit2 self, @NonNull SkuMetadata newSeries, boolean refreshCategories) {
                        showColorControls(self);
                        changeSeries(newSeries);
                        colorPickerUnit.setSkuId(newSeries.getGuid());
                    }
                })
                .setSkuListener(new SkuUnit2.SkuListener() {
                    @Override
                    public void onSkuChanged(@NonNull SkuUnit2 self, @NonNull SkuMetadata currentSeries) {
                        // The banner is shown only when SkuManager2.isPerfect accepts the current
                        // series.
                        bannerView.setVisibility(SkuManager2.isPerfect(currentSeries) ? View.VISIBLE : View.GONE);
                    }
                })
                .useDefaults().build();
    }

    /**
     * setSku runs before saveSku so later reads of skuUnit2.getSku() see the new series.
     * SERIES_CHANGE then fetches palettes and patterns, resets the perfect-style unit and applies
     * the result.
     */
    private void changeSeries(@NonNull SkuMetadata newSeries) {
        skuUnit2.setSku(newSeries);
        saveSku(newSeries);
        fetchPalettes(InitMode.SERIES_CHANGE);
    }

    private void initSkuUnitWidget() {
        skuUnit = new SkuUnit(skuUnit2.getPanel()) {
            @Override
            protected void onItemDeleted(boolean currentItemIsBuiltin, String currentItemGuid) {
                // The busy session is closed in doFinally, so it ends whether the deletion
                // succeeds or fails. After a deletion, a builtin item only refreshes the browser.
                // A custom item falls back to the five-color category once no custom items remain.
                final BusySession busySession = EyeShadowPanel.this.beginBusy();

                EyeShadowPanel.this.addDisposable(EyeShadowPanel.this.deletePaletteItem(currentItemGuid)
                        .doFinally(busySession::close)
                        .doOnNext(RxConsumers.fromAction(() -> {
                            if (currentItemIsBuiltin) {
                                paletteBrowser.refresh();
                            } else if (paletteAdapter.hasNoCustomItems()) {
                                switchToFiveColorCategory();
                            }
                        }))
                        .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), RxSchedulers.LOG_ERROR));
            }

            @Override
            protected boolean isOnlineMode() {
                return false;
            }
        };
    }

    /**
     * Applies only to SKUs that SkuManager2.isPerfect accepts. The browser receives EMPTY when the
     * controller's palette colors no longer match their origin, so an edited palette is not shown
     * as the browser's selection.
     */
    private void updatePaletteBrowser(@NonNull final SkuMetadata metadata) {
        if (!SkuManager2.isPerfect(metadata)) {
            return;
        }

        EyeShadowController.EyeShadowPalette palette = eyeShadowController.getCurrentPalette();
        boolean isModified = isPaletteModified(palette);
        paletteBrowser.setPalette(isModified ? SkuUnit2.PaletteHolder.EMPTY : palette.getPalette());
    }

    @Override
    public void onIndexChanged(SkuUnit2 skuUnit, int displayedChild) {
        // Page 0 collapses the controller, hides the editing widgets and rebuilds the category
        // list. Any other page shows only the manual button and leaves the color widgets as they
        // were.
        super.onIndexChanged(skuUnit, displayedChild);

        if (displayedChild == 0) {
            eyeShadowController.collapse();
            hideEditingGroup();
            refreshCategories();
        } else {
            showEditingGroup();
        }

        // A non-builtin SKU always gets GONE. A builtin SKU shows the banner only on page 0.
        bannerView.setVisibility(!skuUnit.isBuiltin() ? View.GONE : (displayedChild == 0 ? View.VISIBLE : View.GONE));
    }

    private void hideEditingGroup() {
        if (hideGroup == null) {
            hideGroup = ViewUtils.of(
                    getView(),
                    R.id.editingManualButton,
                    R.id.colorWidgets
            );
        }

        // INVISIBLE rather than GONE keeps the layout space, so the views around them do not
        // shift.
        hideGroup.setVisibility(View.INVISIBLE);
    }

    private void showEditingGroup() {
        if (showGroup == null) {
            showGroup = ViewUtils.of(getView(),
                    R.id.editingManualButton
            );
        }

        showGroup.setVisibility(View.VISIBLE);
    }

    private void refreshCategories() {
        // The old category is read before the adapter is rebuilt, because currentCategory reads
        // the adapter's selection and a fresh adapter has none.
        final PaletteCategory category = currentCategory();

        // re-create categoryItems
        initCategoryAdapter();
        initCategoryRecycler();

        // re-scroll categoryItems to the index.
        int index = findCategoryIndex(categoryAdapter, category);
        // findCategoryIndex falls back to the default category, then to 0, when the old category
        // is absent from the new adapter.
        categoryAdapter.setSelectedPosition(index);
        RecyclerViewUtils.scrollWhenLaidOut(categoryRecycler, index, true);
    }

    // For palette
    private void initPaletteAdapter() {
        // Runs again on every palette fetch whose SKU or mode requires it. The new adapter
        // replaces the old one, so all trigger listeners are registered again here, and the
        // recycler must be re-bound by initPaletteRecycler.
        paletteAdapter = showPaletteOrPerfect();
        skuUnit.attachWidget(paletteAdapter);

        // The NONE item clears the palette, pattern and colors through applyPaletteSelection, but
        // only when it is not already selected. Tapping it again only scrolls.
        paletteAdapter.setTriggerListener(EyeShadowPaletteAdapter.ViewType.NONE.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                int selectedIndex = holder.getItemPosition();
                if (selectedIndex != paletteAdapter.getSelectedPosition()) {
                    paletteAdapter.setSelectedPosition(selectedIndex);

                    markApplyEvent();

                    applyPaletteSelection();
                }

                scrollToSelectedPalette();
                return true;
            }
        });

        // A single handler serves the palette row and all five sub-palette color rows, so tapping
        // any color of a palette selects it.
        ViewHolderFactories.ItemTriggerListener trigger = EyeShadowPanel.this::onPaletteTriggered;

        paletteAdapter.setTriggerListener(EyeShadowPaletteAdapter.ViewType.PALETTE.ordinal(), trigger);
        paletteAdapter.setTriggerListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(), trigger);
        paletteAdapter.setTriggerListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(), trigger);
        paletteAdapter.setTriggerListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(), trigger);
        paletteAdapter.setTriggerListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(), trigger);
        paletteAdapter.setTriggerListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(), trigger);
    }

    @NonNull
    private DefaultColorListAdapter<? extends ColorListAdapter.ColorItem, ?> showPaletteOrPerfect() {
        // Builtin SKUs get the controller's perfect-style adapter for the current category. Other
        // SKUs get a plain EyeShadowPaletteAdapter.
        return skuUnit2.isBuiltin() ? eyeShadowController.createPaletteAdapter(getActivity(), currentCategory()) : new EyeShadowPaletteAdapter(getActivity());
    }

    /**
     * A newly picked index selects the palette, applies it through the pattern fetch, and scrolls
     * the browser to the same palette. Tapping the current item only re-runs the list scroll.
     */
    private boolean onPaletteTriggered(ViewHolderFactories.BaseViewHolder holder) {
        int selectedIndex = holder.getItemPosition();
        if (selectedIndex != paletteAdapter.getSelectedPosition()) {
            markApplyEvent();

            selectPalette(selectedIndex);

            paletteBrowser.scrollToPalette(paletteAdapter.getItemAt(selectedIndex).getSku());
        }

        scrollToSelectedPalette();

        return true;
    }

    /**
     * Index 0 and any index at or past the item count return early, so the first row never
     * triggers this scroll.
     */
    private void scrollToSelectedPalette() {
        int selectedIndex = paletteAdapter.getSelectedPosition();
        if (selectedIndex <= 0 || paletteAdapter.getItemCount() <= selectedIndex) {
            return;
        }

        if (paletteAdapter instanceof EyeShadowPaletteAdapter) {
            List<Integer> allSelected = new ArrayList<>();
            allSelected.add(selectedIndex);

            ColorListAdapter.ColorItem colorItem = paletteAdapter.getItemAt(selectedIndex);

            // Finds the row of the palette that owns the selected color. When the selected row is
            // that palette row itself, the next row is refreshed instead. For example, selected 4
            // with the palette row at 2 refreshes rows 4 and 2 and scrolls to 4, while selected 4
            // as the palette row refreshes rows 4 and 5 and scrolls to 5.
            int realDefaultItem = (((EyeShadowPaletteAdapter) paletteAdapter)).indexOfPalette(colorItem.getItemGuid());
            allSelected.add(realDefaultItem == selectedIndex ? selectedIndex + 1 : realDefaultItem);
            paletteAdapter.notifyItemsChanged(allSelected);
            int last = Math.max(allSelected.get(0), allSelected.get(1));
            RecyclerViewUtils.scrollToPosition(paletteRecycler, last);
        }
    }

    /**
     * Resets everything for the NONE item. The controller's patterns are cleared, builtin SKUs get
     * the palette with an empty pattern, and the pattern list loses its selection. The palette and
     * an empty pattern are saved, the edit state is moved to the no-SKU metadata with empty
     * colors, the pattern list is refetched, and the image is reprocessed.
     */
    private void applyPaletteSelection() {
        SkuUnit2.PaletteHolder palette = paletteAdapter.getSelectedItem().getSku();
        SkuUnit2.PatternHolder pattern = SkuUnit2.PatternHolder.EMPTY;

        eyeShadowController.clearPatterns();

        if (skuUnit2.isBuiltin()) { // only builtin items can do the following ops
            eyeShadowController.setPalette(palette);
            eyeShadowController.setPattern(SkuUnit2.PatternHolder.EMPTY, null);
        }

        // reset pattern
        patternAdapter.clearSelection();

        skuUnit2.setPalette(palette);
        savePalette(palette);

        // reset pattern
        skuUnit2.setPattern(pattern);
        savePattern(pattern);

        // saveSku builds a new DataEditState from the SKU and the previous edit entries alone. The
        // palette and pattern guids written just above sit on the state it replaces.
        saveSku(SkuManager2.NO_SKU_METADATA);

        // clear custom palette
        saveColors(Collections.emptyList());

        // trigger pattern fetch
        fetchPatterns(InitMode.UPDATE_ITEMS);
        // Reprocesses the image and reloads the makeup colors.
        apply(true, true);
        hideColorControls();
    }

    // For category
    private void initCategoryRecycler() {
        // bannerView and categoryRecycler are looked up again on each call, so a rebuilt
        // categoryAdapter is always attached to the current recycler.
        bannerView = findView(R.id.eyeshadow_palette_category_container);
        categoryRecycler = (RecyclerView) bannerView.findViewById(R.id.theGridView);
        categoryRecycler.setAdapter(categoryAdapter);
    }

    private void initCategoryAdapter() {
        categoryAdapter = new EyeShadowPaletteCategoryAdapter(getActivity());

        // The selection is set before changeSeries, because the background palette loader reads
        // the selected category to decide which palettes to load. The banner is hidden and the SKU
        // panel refreshed after the series switch.
        categoryAdapter.setTriggerListener(EyeShadowPaletteCategoryAdapter.ViewType.CATEGORY.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                skuUnit2.logCategory(((EyeShadowPaletteCategoryAdapter.CategoryItem) categoryAdapter.getItemAt(holder.getItemPosition())).category.eventName);

                categoryAdapter.setSelectedPosition(holder.getItemPosition());
                bannerView.setVisibility(View.GONE);

                changeSeries(SkuManager2.PERFECT_METADATA);

                skuUnit2.updatePanel();

                return true;
            }
        });
    }

    /**
     * BUILD_IMAGE carries DO_APPLY, so once the patterns arrive PatternFetchCallback saves and
     * applies the new palette together with the pattern.
     */
    private void selectPalette(int paletteIndex) {
        paletteAdapter.setSelectedPosition(paletteIndex);

        setSkuPalette(paletteAdapter.getSelectedItem().getSku());
        fetchPatterns(InitMode.BUILD_IMAGE);
    }

    /**
     * Marks the unit as applied together with the palette, so later reads see the palette as in
     * use.
     */
    private void setSkuPalette(@NonNull SkuUnit2.PaletteHolder palette) {
        skuUnit2.setPalette(palette);
        skuUnit2.setApplied(true);
    }

    // For palette
    private void initPaletteRecycler() {
        paletteRecycler = (RecyclerView) findView(R.id.paletteRecyclerView);
        paletteRecycler.setAdapter(paletteAdapter);
    }

    // For pattern
    private void initPatternAdapter() {
        patternAdapter = new EyeShadowPatternAdapter(this, patternRecycler);

        patternAdapter.setTriggerListener(EyeShadowPatternAdapter.ViewType.PATTERN.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                // A pattern needs a real palette. When no palette or only the NONE item is
                // selected, the first custom palette is selected first and scrolled into view.
                boolean needSyncPalette = false;
                int selectedPalette = paletteAdapter.getSelectedPosition();
                // No palette or the NONE item is selected.
                if (selectedPalette == -1) {
                    needSyncPalette = true;
                } else if (paletteAdapter.isDefaultPosition(selectedPalette)) {
                    needSyncPalette = true;
                }

                if (needSyncPalette) {
                    paletteAdapter.setSelectedPosition(paletteAdapter.findFirstCustomPosition());
                    scrollToSelectedPalette();
                }

                final int selectedIndex = holder.getItemPosition();
                if (selectedIndex != patternAdapter.getSelectedPosition()) {
                    markApplyEvent();

                    selectPattern(selectedIndex);
                }

                return true;
            }
        });

        // Tapping the already selected pattern again does nothing. Any other view type in the
        // pattern list also has a no-op trigger.
        patternAdapter.setOnRetriggerListener(EyeShadowPatternAdapter.ViewType.PATTERN.ordinal(), ViewHolderFactories.ItemTriggerListener.NO_OP_TRIGGER);
        patternAdapter.setTriggerListener(ViewHolderFactories.ItemTriggerListener.NO_OP_TRIGGER);
    }

    /**
     * Only builtin SKUs pass the pattern to the controller, with null intensities.
     * refreshPaletteInfo(true) updates the product and preview, and applyPaletteAndPattern saves
     * both choices and reprocesses the image when something changed.
     */
    private void selectPattern(int patternIndex) {
        patternAdapter.setSelectedPosition(patternIndex);
        SkuUnit2.PatternHolder pattern = ((EyeShadowPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getData();
        skuUnit2.setPattern(pattern);
        // only builtin items can do the following ops
        if (skuUnit2.isBuiltin()) {
            eyeShadowController.setPattern(pattern, null);
        }
        refreshPaletteInfo(true);
        applyPaletteAndPattern();
    }

    private void initPatternRecycler() {
        patternRecycler = (RecyclerView) findView(R.id.patternRecyclerView);
        patternRecycler.setAdapter(patternAdapter);
    }

    private void initController() {
        // onActivityCreated runs after onCreateView, so the fragment view exists by the time this
        // is called. requireNonNull enforces that.
        eyeShadowController = new EyeShadowController(this, ObjectUtils.requireNonNull(getView()));
        eyeShadowController.setVisibilityListener(new EyeShadowController.VisibilityListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                // The tab strip and the controller's editor take turns: while the editor is
                // visible the tabs are INVISIBLE, and the other way round.
                categoryFlipper.setTabContainerVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        });

        final EyeShadowActionHandler actionHandler = new EyeShadowActionHandler();
        // A single handler serves as both the action listener and the apply listener, so both
        // paths go through the same applyPalette steps.
        eyeShadowController.setActionListener((EyeShadowController.ActionListener) actionHandler);
        eyeShadowController.setApplyListener((EyeShadowController.ApplyListener) actionHandler);
        eyeShadowController.setFavoriteListener(new EyeShadowController.FavoriteListener() {
            @Override
            public void onFavoriteClick(View v, PerfectStylePaletteAdapter.PaletteItem palette) {
                if (!clickGuard.pass()) {
                    return;
                }

                // The star's activated state chooses the action. When activated, the palette is
                // saved as a favorite, the save dialog is shown and the event is sent. Otherwise
                // the palette currently saved in the edit state is deleted from the favorites.
                boolean isFavorite = v.isActivated();
                if (isFavorite) {
                    saveToFavorites(palette);
                    new SavePaletteDialog(getActivity()).show();
                    new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.FAVORITE).send();
                } else {
                    // dislike it.
                    removeFromFavorites();
                }
            }
        });
        eyeShadowController.setCallbacks(colorPickerCallbacks);
    }

    private void initPaletteBrowser() {
        // The browser starts hidden. Its backdrop container is clickable only while the browser is
        // shown, so taps outside it close it, and while it is hidden taps pass through to the
        // panel.
        paletteBrowser = new PaletteBrowser.Builder()
                .setPanel(this)
                .setView(findView(R.id.paletteBrowser))
                .setSkuUnit(skuUnit2)
                .setSkuUnitWidget(skuUnit)
                .build();
        paletteBrowser.hide();

        final View container = initPaletteBrowserContainer();
        paletteBrowser.setVisibilityListener(new PaletteBrowser.VisibilityListener() {
            @Override
            public void onShown(boolean animate) {
                container.setClickable(true);
            }

            @Override
            public void onHidden(boolean animate) {
                container.setClickable(false);
            }
        });
        paletteBrowser.setOnPaletteSelectedListener(new PaletteBrowser.OnPaletteSelectedListener() {
            @Override
            public void onPaletteSelected(SkuUnit2.PaletteHolder palette, boolean deleted) {
                // When the deletion leaves no custom items, the panel jumps to the five-color
                // category and skips selecting anything. Otherwise the palette is selected and
                // applied through a BUILD_IMAGE pattern fetch.
                if (deleted && paletteAdapter.hasNoCustomItems()) {
                    switchToFiveColorCategory();
                    return;
                }

                markApplyEvent();
                onBrowserPaletteSelected(palette);
                fetchPatterns(InitMode.BUILD_IMAGE);
            }
        });
        // Tapping the add button opens the eye shadow category download screen of the SkuUnit
        // widget.
        paletteBrowser.setOnAddClickListener(clickHelper().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skuUnit.openCategoryDownload(CategoryType.EYE_SHADOWS, getString(R.string.beautifier_eye_shadow));
            }
        }));
    }

    private View initPaletteBrowserContainer() {
        paletteBrowserContainer = findView(R.id.paletteBrowserContainer);
        paletteBrowserContainer.setOnClickListener(clickHelper().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePaletteBrowser();
            }
        })); // Clicking outside the browser closes it.
        paletteBrowserContainer.setClickable(false);
        return paletteBrowserContainer;
    }

    private void closePaletteBrowser() {
        // Clickability is cleared here directly as well as in onHidden, so the backdrop stops
        // catching taps even if the hide listener does not fire.
        paletteBrowser.hide();
        paletteBrowserContainer.setClickable(false);
    }

    private void switchToFiveColorCategory() {
        // The five-color category is selected before the series change, so the refetch loads
        // five-color palettes.
        categoryAdapter.setSelectedPosition(categoryAdapter.findCategoryPosition(PaletteCategory.COLOR_5));
        changeSeries(SkuManager2.PERFECT_METADATA);
    }

    /**
     * Fallback chain: the requested category, then the default (three-color) category, then 0. For
     * example, FAVORITE is absent and returns -1, the default position is used, and if that is
     * also -1 the result is 0.
     */
    private static int findCategoryIndex(@NonNull EyeShadowPaletteCategoryAdapter adapter, @Nullable PaletteCategory category) {
        int index = adapter.findCategoryPosition(category);
        index = index < 0 ? findDefaultCategoryIndex(adapter) : index;
        index = index < 0 ? 0 : index;
        return index;
    }

    private static int findDefaultCategoryIndex(@NonNull EyeShadowPaletteCategoryAdapter adapter) {
        return adapter.findCategoryPosition(PaletteCategory.DEFAULT);
    }

    /**
     * The controller selects the palette first. If the palette list is left with no selection,
     * EMPTY is stored instead. The list's selected position and guid are then synced to the stored
     * holder's id and scrolled into view.
     */
    private void onBrowserPaletteSelected(@NonNull SkuUnit2.PaletteHolder p) {
        eyeShadowController.selectPalette(p);

        if (!paletteAdapter.hasSelection()) {
            p = SkuUnit2.PaletteHolder.EMPTY;
        }

        setSkuPalette(p);
        updatePaletteViewColors();

        int newPaletteIndex = paletteAdapter.indexOf(p.getId());
        paletteAdapter.setSelectedPosition(newPaletteIndex);
        paletteAdapter.setSelectedGuid(p.getId());
        scrollToSelection(paletteRecycler);
    }

    private void initPaletteView() {
        paletteView = new EyeShadowPaletteView(this);
    }

    /**
     * Each mode is a set of flags read by fetchPalettes (fetch palette, fetch pattern, keep tab),
     * initialize (reset or set up the perfect-style unit, history handling) and
     * PatternFetchCallback (apply, set up by setting). For example, UPDATE_ITEMS reloads both
     * lists but keeps the tab, skips the apply and keeps the controller.
     */
    private enum InitMode {
        /**
         * Has no FETCH_PALETTE, so with an unchanged SKU fetchPalettes reuses the current palette
         * list and goes straight to initialize.
         */
        BUILD_IMAGE(Flag.FETCH_PATTERN, Flag.DO_APPLY, Flag.RESET_PERFECT_STYLE_UNIT),

        // when save to my palette by clicking star.
        SAVE_CUSTOM_PALETTE(Flag.SETUP_PERFECT_STYLE_BY_SETTING, Flag.RESET_PERFECT_STYLE_UNIT),

        /**
         * Unlike HISTORY_CHANGE it lacks DO_NOT_CHANGE_TAB, so re-entering the panel switches back
         * to the color tab.
         */
        REENTER_PANEL(Flag.FETCH_PATTERN, Flag.SETUP_PERFECT_STYLE_BY_SETTING, Flag.RESET_PERFECT_STYLE_UNIT, Flag.ON_HISTORY_CHANGE),

        // image state changes such as undo/redo.
        HISTORY_CHANGE(
                Flag.FETCH_PATTERN, Flag.SETUP_PERFECT_STYLE_BY_SETTING, Flag.RESET_PERFECT_STYLE_UNIT,
                Flag.DO_NOT_CHANGE_TAB,
                Flag.ON_HISTORY_CHANGE
        ),

        /**
         * Adds FETCH_PALETTE to HISTORY_CHANGE, so the palette list is reloaded when the category
         * or the list itself changed.
         */
        HISTORY_CHANGE_FOR_PERFECT_STYLE(Flag.FETCH_PALETTE, Flag.FETCH_PATTERN, Flag.SETUP_PERFECT_STYLE_BY_SETTING, Flag.RESET_PERFECT_STYLE_UNIT,
                Flag.DO_NOT_CHANGE_TAB,
                Flag.ON_HISTORY_CHANGE
        ),

        /**
         * Without RESET_PERFECT_STYLE_UNIT, initialize takes its fetch-palette branch and reloads
         * the browser's palettes, keeping the controller's state.
         */
        UPDATE_ITEMS(
                Flag.FETCH_PALETTE, Flag.FETCH_PATTERN,
                Flag.DO_NOT_CHANGE_TAB
        ),

        // change series.
        SERIES_CHANGE(Flag.FETCH_PALETTE, Flag.FETCH_PATTERN, Flag.DO_APPLY, Flag.RESET_PERFECT_STYLE_UNIT);

        private final Set<Flag> flags;

        /**
         * EnumSet.of requires a first element, so every mode has at least one flag. Repeated flags
         * collapse into one.
         */
        InitMode(@NonNull Flag flag, @NonNull Flag... flags) {
            this.flags = EnumSet.of(flag, flags);
        }

        public final boolean shouldFetchPalette() {
            return flags.contains(Flag.FETCH_PALETTE);
        }

        public final boolean shouldFetchPattern() {
            return flags.contains(Flag.FETCH_PATTERN);
        }

        public final boolean shouldApply() {
            return flags.contains(Flag.DO_APPLY);
        }

        public final boolean shouldSetupPerfectStyleBySetting() {
            return flags.contains(Flag.SETUP_PERFECT_STYLE_BY_SETTING);
        }

        public final boolean shouldResetPerfectStyleUnit() {
            return flags.contains(Flag.RESET_PERFECT_STYLE_UNIT);
        }

        public final boolean shouldKeepTab() {
            return flags.contains(Flag.DO_NOT_CHANGE_TAB);
        }

        public final boolean isHistoryChange() {
            return flags.contains(Flag.ON_HISTORY_CHANGE);
        }

        private enum Flag {
            FETCH_PALETTE,
            FETCH_PATTERN,
            DO_APPLY,
            SETUP_PERFECT_STYLE_BY_SETTING,
            RESET_PERFECT_STYLE_UNIT,
            DO_NOT_CHANGE_TAB,
            ON_HISTORY_CHANGE
        }
    }

    private void ensureDataEditState() {
        DataEditCenter dataEditCenter = getEditCenter();
        if (dataEditCenter.getState() == null) {
            DataEditCenter.DataEditState newState = new DataEditCenter.DataEditState();
            dataEditCenter.setState(newState);
        }
    }

    /**
     * The preview is refreshed only while the controller is active. When it is inactive, the view
     * keeps its last colors.
     */
    private void updatePaletteViewColors() {
        if (eyeShadowController.isActive()) {
            paletteView.showColors(eyeShadowController.getCurrentPalette().getColors());
        }
    }

    @NonNull
    private PaletteCategory currentCategory() {
        return categoryAdapter != null && categoryAdapter.hasSelection()
                ? ((EyeShadowPaletteCategoryAdapter.CategoryItem) categoryAdapter.getSelectedItem()).category
                : PaletteCategory.UNDEFINED;
    }

    /**
     * Records in the apply analytics event that the user applied something.
     */
    private static void markApplyEvent() {
        YMKApplyBaseEvent.markApplied();
    }

    /**
     * Runs once the palette list is ready. It resolves which palette to select and shows or hides
     * the color widgets. For builtin SKUs it either resets and re-seeds the controller and the
     * browser, or, when only the palettes were refetched, reloads the browser list and re-syncs
     * its selection. The pattern fetch that follows ends the initialization. Without one,
     * initialization ends here.
     */
    private void initialize(@NonNull final InitMode mode) {
        SkuUnit2.PaletteHolder palette = resolvePalette(mode, skuUnit2.getPalette());
        updateColorControls(palette);
        if (skuUnit2.isBuiltin()) {
            eyeShadowController.resetSelection();

            if (mode.shouldResetPerfectStyleUnit()) {
                eyeShadowController.reset();
                setupPerfectStyle(palette, mode);

                EyeShadowController.EyeShadowPalette initialPalette = eyeShadowController.getCurrentPalette();
                SkuUnit2.PaletteHolder initialPaletteHolder = initialPalette.getPalette();
                boolean modified = isPaletteModified(initialPalette);
                // The browser gets the initial palette only when it is unmodified. An edited
                // palette leaves the browser without a selection, the same rule
                // updatePaletteBrowser follows.
                loadBrowserPalettes(modified ? null : initialPaletteHolder);
            } else if (mode.shouldFetchPalette()) {
                // The callback is wrapped with a guard created for this panel. On success the
                // browser's selection is recomputed from the current SKU, and failures are
                // ignored.
                FutureHelper.addCallback(loadBrowserPalettes(null), PermissionChecker.wrap(PermissionChecker.createGuard(this), new FutureCallbackAdapter<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        updatePaletteBrowser(skuUnit2.getSku());
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }
                }));
            }
        }

        if (mode.shouldFetchPattern()) {
            fetchPatterns(mode);
        } else {
            finishInitializing();
        }
    }

    @Nullable
    private SkuUnit2.PaletteHolder resolvePalette(@NonNull final InitMode mode, @Nullable final SkuUnit2.PaletteHolder previousPalette) {
        SkuUnit2.PaletteHolder palette = previousPalette;

        int paletteIndex = findPalettePosition(palette);
        if (paletteIndex >= 0) {
            if (skuUnit2.isBuiltin() && mode == InitMode.SERIES_CHANGE && palette == SkuUnit2.PaletteHolder.EMPTY) {
                palette = selectFirstPalette();
            } else {
                paletteAdapter.setSelectedPosition(paletteIndex);
                scrollToSelection(paletteRecycler);
                scrollToSelectedPalette();
            }
        } else if (skuUnit2.isBuiltin() && mode == InitMode.SERIES_CHANGE) {
            palette = selectFirstPalette();
        } else if (mode.isHistoryChange()) {
            paletteAdapter.clearSelection();
            return palette;
        } else {
            palette = SkuUnit2.PaletteHolder.EMPTY;
            setSkuPalette(palette);
        }

        return palette;
    }

    /**
     * The perfect-style adapter is searched by palette id. Other adapters match the holder with
     * indexOfSku. Both return a negative value when the palette is not found.
     */
    private int findPalettePosition(@NonNull SkuUnit2.PaletteHolder previousPalette) {
        if (paletteAdapter instanceof PerfectStylePaletteAdapter) {
            int r = paletteAdapter.indexOf(previousPalette.getId());
            if (r < 0) { // check id
                r = ((PerfectStylePaletteAdapter) paletteAdapter).indexOf(previousPalette.getId());
            }

            return r;
        } else {
            return paletteAdapter.indexOfSku(previousPalette);
        }
    }

    @Nullable
    private SkuUnit2.PaletteHolder selectFirstPalette() {
        int first = paletteAdapter.findFirstCustomPosition();

        SkuUnit2.PaletteHolder palette = SkuUnit2.PaletteHolder.EMPTY;
        if (first >= 0) {
            if (paletteAdapter instanceof PerfectStylePaletteAdapter) {
                palette = ((PerfectStylePaletteAdapter.PaletteItem) ((PerfectStylePaletteAdapter) paletteAdapter).getItemAt(first)).getEyeShadowPalette().getPalette();
            } else {
                palette = paletteAdapter.getItemAt(first).getSku();
            }
        }

        // The selection is set by looking the id up again, so the selected index matches the
        // holder that is stored.
        paletteAdapter.setSelectedPosition(paletteAdapter.indexOf(palette.getId()));
        setSkuPalette(palette);
        return palette;
    }

    private void updateColorControls(SkuUnit2.PaletteHolder palette) {
        // Compares by identity with the EMPTY sentinel, so only that exact instance hides the
        // widgets.
        if (palette == SkuUnit2.PaletteHolder.EMPTY) {
            hideColorControls();
        } else {
            showColorControls(skuUnit2);
        }
    }

    /**
     * Shows the color widgets (intensity and color picker) of the unit's palette.
     */
    private void showColorControls(SkuUnit2 unit) {
        View colorWidgets = findView(R.id.colorWidgets);
        if (colorWidgets != null) {
            colorWidgets.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the color widgets, keeping their space as hideEditingGroup does.
     */
    private void hideColorControls() {
        View colorWidgets = findView(R.id.colorWidgets);
        if (colorWidgets != null) {
            colorWidgets.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isInitializing() {
        return initializing;
    }

    /**
     * Marks a fetch as in progress, so requestFetchPalettes defers new requests until
     * finishInitializing runs.
     */
    private void startInitializing() {
        initializing = true;
    }

    /**
     * The flag is cleared before the deferred action runs, so the queued fetchPalettes starts with
     * a clean state and sets the flag again itself.
     */
    private void finishInitializing() {
        initializing = false;

        pendingAction.run();
        pendingAction = Runnables.doNothing();
    }

    /**
     * When the guard refuses, nothing happens and the flag stays untouched. Otherwise the flag is
     * set, the controller's pattern is reset, and the color tab is selected unless the mode keeps
     * the tab. The adapter is rebuilt and palettes are reloaded only when the SKU changed or the
     * mode asks for palettes. Otherwise initialize runs at once on the existing list.
     */
    private void fetchPalettes(@NonNull final InitMode mode) {
        if (!clickGuard.pass()) {
            return;
        }

        startInitializing();

        if (mode.shouldFetchPattern()) {
            eyeShadowController.resetPattern();


            if (!mode.shouldKeepTab()) {
                TabPanelUnit tabs = categoryFlipper;
                tabs.selectTab(tabs.colorTab);
            }
        }

        final SkuMetadata sku = skuUnit2.getSku();
        if (SkuMetadata.isSame(lastMetadata, sku) && !mode.shouldFetchPalette()) {
            initialize(mode);
        } else {
            lastMetadata = sku;
            initPaletteAdapter();
            initPaletteRecycler();

            // The callable runs on the pool thread and reads skuUnit2 and categoryAdapter from
            // there. The result is handed to PaletteFetchCallback on the main thread.
            ListenableFutureTask<List<SkuUnit2.PaletteHolder>> paletteFetcher = ListenableFutureTask.create(new Callable<List<SkuUnit2.PaletteHolder>>() {
                @Override
                public List<SkuUnit2.PaletteHolder> call() throws Exception {
                    final List<SkuUnit2.PaletteHolder> palettes = loadPalettes();
                    // Load palette data and colors in the background.
                    for (SkuUnit2.PaletteHolder palette : palettes) {
                        palette.getData();
                        palette.getColors();
                    }

                    return palettes;
                }

                // Non-builtin SKUs return all palettes of the SKU. The favorite category returns
                // the user's palettes. Any other category asks for palettes with its color count,
                // for example 4 for COLOR_4, and UNDEFINED passes -1.
                private List<SkuUnit2.PaletteHolder> loadPalettes() {
                    if (!skuUnit2.isBuiltin()) {
                        return skuUnit2.getPalettes();
                    } else if (categoryAdapter.isFavoriteCategory(categoryAdapter.getSelectedPosition())) {
                        return skuUnit2.getUserPalettes();
                    } else {
                        PaletteCategory category = currentCategory();
                        final int colorCount = category.colorCount;
                        return skuUnit2.getPalettes(colorCount);
                    }
                }
            });

            // The busy session is opened with a 1500 delay, and PaletteFetchCallback closes it
            // when the fetch completes.
            FutureHelper.addCallbackOn(paletteFetcher, PermissionChecker.wrap(PermissionChecker.createGuard(this), new PaletteFetchCallback(mode, beginBusyDelayed(1500))), CallingThread.MAIN);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(paletteFetcher);
        }
    }

    /**
     * Unlike fetchPalettes this does not set the initializing flag. Still, PatternFetchCallback
     * always calls finishInitializing when it finishes.
     */
    private void fetchPatterns(@NonNull final InitMode mode) {
        if (!clickGuard.pass()) {
            return;
        }

        ListenableFutureTask<List<EyeShadowPatternAdapter.PatternItem>> patternFetcher = ListenableFutureTask.create(EyeShadowPanel.this::loadPatternItems);

        FutureHelper.addCallbackOn(patternFetcher, PermissionChecker.wrap(PermissionChecker.createGuard(this), new PatternFetchCallback(mode, beginBusyDelayed(1500))), CallingThread.MAIN);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(patternFetcher);
    }

    /**
     * With the NONE item or another default position selected, the adapter's textures are listed.
     * Otherwise the unit's patterns are listed. Guava's Lists.transform returns a view that
     * creates a PatternItem each time an element is read, so the wrapping happens on whatever
     * thread reads the list.
     */
    private List<EyeShadowPatternAdapter.PatternItem> loadPatternItems() throws Exception {
        return Lists.transform(
                paletteAdapter.isDefaultPosition(paletteAdapter.getSelectedPosition())
                        ? paletteAdapter.queryTextures(skuUnit2)
                        : skuUnit2.getPatterns(),
                EyeShadowPatternAdapter.PatternItem::new
        );
    }

    /**
     * Saves the selected palette and pattern. When both are real, it also saves colors: the
     * controller's colors for custom palettes or the palette's own colors, with intensities stored
     * for that pattern and palette. The image is reprocessed only when at least one of palette,
     * pattern or colors changed.
     */
    private void applyPaletteAndPattern() {
        SkuUnit2.PaletteHolder activePalette = activePalette();
        SavingResult paletteResult = savePalette(activePalette);
        boolean configured = paletteResult.isSuccess();
        Log.d(TAG, "applyWhenPaletteOrPatternChanged::ConfigErrorCode(palette)=" + paletteResult.name());

        SkuUnit2.PatternHolder activePattern = patternAdapter.hasSelection()
                ? ((EyeShadowPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getData()
                : SkuUnit2.PatternHolder.EMPTY;
        SavingResult patternResult = savePattern(activePattern);
        configured |= patternResult.isSuccess();
        Log.d(TAG, "applyWhenPaletteOrPatternChanged::ConfigErrorCode(pattern)=" + patternResult.name());

        if (activePalette != SkuUnit2.PaletteHolder.EMPTY && activePattern != SkuUnit2.PatternHolder.EMPTY) {
            final String patternGuid = activePattern.getId();
            final String paletteGuid = activePalette.getId();
            SavingResult colorResult;
            // setIntensity is called on elements of this list below, so the intensities are
            // written onto these color objects.
            List<YMKPrimitiveData.ColorValue> colors = activePalette.isCustom() ? eyeShadowController.getCurrentPalette().getPaletteColors() : activePalette.getColors();
            if (!TextUtils.isEmpty(activePalette.getVariantId())) {
                List<Integer> patternColors = (List<Integer>) PanelDataCenter.getSubPaletteIntensities(patternGuid, paletteGuid, activePalette.getVariantId())
                        .getValue();
                // For example, variant indices [0,2,4] with sub-palette intensities [50,60] and
                // five colors set colors 0 and 2 to 50 and 60, and leave color 4 alone because
                // there is no third intensity.
                for (int i = 0; i < activePalette.getVariantIndices().size(); i++) {
                    if (i < patternColors.size()
                            && activePalette.getVariantIndices().get(i) < colors.size()) {
                        colors.get(activePalette.getVariantIndices().get(i)).setIntensity(patternColors.get(i));
                    }
                }
                List<DataEditCenter.DataEditState.EditEntry> editEntries = new ArrayList<>();
                // Creates one entry per variant index inside the color list, with the position i
                // in the variant list, and all entries share the same colors list. With [0,2,4]
                // and five colors that gives three entries for color indices 0, 2 and 4.
                for (int i = 0; i < activePalette.getVariantIndices().size(); i++) {
                    if (activePalette.getVariantIndices().get(i) < colors.size()) {
                        editEntries.add(new DataEditCenter.DataEditState.EditEntry(patternGuid, paletteGuid, activePalette.getVariantIndices().get(i), i, colors));
                    }
                }
                colorResult = saveEditEntries(editEntries);
            } else {
                applyIntensities(colors, PanelDataCenter.getIntensities(patternGuid, paletteGuid));
                colorResult = saveColors(colors);
            }

            configured |= colorResult.isSuccess();
            Log.d(TAG, "applyWhenPaletteOrPatternChanged::ConfigErrorCode(colors)=" + colorResult.name());
        }

        if (configured) {
            apply(true, true);
        }
    }

    @NonNull
    private SkuUnit2.PaletteHolder activePalette() {
        if (!paletteAdapter.hasSelection()) {
            return SkuUnit2.PaletteHolder.EMPTY;
        }

        if (paletteAdapter instanceof PerfectStylePaletteAdapter) {
            PerfectStylePaletteAdapter.PaletteItem selection = (PerfectStylePaletteAdapter.PaletteItem) ((PerfectStylePaletteAdapter) paletteAdapter).getSelectedItem();
            return selection.getEyeShadowPalette().getPalette();
        } else {
            return paletteAdapter.getSelectedItem().getSku();
        }
    }

    /**
     * Creates and stores an empty state on demand, so callers never receive null. saveSku replaces
     * the stored state, so a reference taken before saveSku may no longer be the current one.
     */
    private DataEditCenter.DataEditState dataEditState() {
        DataEditCenter dataEditCenter = getEditCenter();
        DataEditCenter.DataEditState dataEditState = dataEditCenter.getState();
        if (dataEditState == null) {
            dataEditState = new DataEditCenter.DataEditState();
            dataEditCenter.setState(dataEditState);
        }
        return dataEditState;
    }

    /**
     * Both guids empty turns the saved guid into "" and reports no change, and equal guids also
     * report no change. Otherwise the current SKU is saved first. If that replaced the state, the
     * fresh state is read again so the palette guid lands on the state now in the edit center.
     */
    private SavingResult savePalette(SkuUnit2.PaletteHolder paletteHolder) {
        DataEditCenter.DataEditState dataEditState = dataEditState();

        String originPaletteGuid = dataEditState.getPaletteGuid();
        String currentPaletteGuid = paletteHolder.getId();
        if (TextUtils.isEmpty(originPaletteGuid) && TextUtils.isEmpty(currentPaletteGuid)) {
            dataEditState.setPaletteGuid("");
            return SavingResult.UNCHANGED;
        }

        if (TextUtils.equals(originPaletteGuid, currentPaletteGuid)) {
            return SavingResult.UNCHANGED;
        }

        DataEditCenter.DataEditState newState = saveSku(skuUnit2.getSku()).isSuccess() ? dataEditState() : dataEditState;
        newState.setPaletteGuid(paletteHolder.getId());
        return SavingResult.MODIFIED;
    }

    /**
     * Follows the same rules as savePalette: empty-to-empty becomes "", an equal guid is
     * unchanged, and a change re-reads the state after saveSku before writing.
     */
    private SavingResult savePattern(SkuUnit2.PatternHolder patternHolder) {
        DataEditCenter.DataEditState editState = dataEditState();

        String originPatternGuid = editState.getPatternGuid();
        String currentPatternGuid = patternHolder.getId();
        if (TextUtils.isEmpty(originPatternGuid) && TextUtils.isEmpty(currentPatternGuid)) {
            editState.setPatternGuid("");
            return SavingResult.UNCHANGED;
        }
        if (TextUtils.equals(originPatternGuid, currentPatternGuid)) {
            return SavingResult.UNCHANGED;
        }

        DataEditCenter.DataEditState newState = saveSku(skuUnit2.getSku()).isSuccess() ? dataEditState() : editState;
        newState.setPatternGuid(patternHolder.getId());
        return SavingResult.MODIFIED;
    }

    /**
     * isSameColors decides whether anything changed. As with the other savers, the colors go onto
     * the state that is current after saveSku.
     */
    private SavingResult saveColors(List<YMKPrimitiveData.ColorValue> colorValues) {
        DataEditCenter.EditCenterListener info = dataEditState();
        List<YMKPrimitiveData.ColorValue> originColors = info.getColors();
        if (isSameColors(originColors, colorValues)) {
            return SavingResult.UNCHANGED;
        }

        DataEditCenter.EditCenterListener newState = saveSku(skuUnit2.getSku()).isSuccess() ? dataEditState() : info;
        newState.setColors(colorValues);
        return SavingResult.MODIFIED;
    }

    /**
     * Entries are compared in order with isSame. A different length or any pair that differs
     * counts as a change.
     */
    private SavingResult saveEditEntries(List<DataEditCenter.DataEditState.EditEntry> editEntries) {
        DataEditCenter.DataEditState state = dataEditState();
        List<DataEditCenter.DataEditState.EditEntry> originEntries = state.getEditEntries();
        if (isSameEntries(originEntries, editEntries)) {
            return SavingResult.UNCHANGED;
        }

        DataEditCenter.DataEditState newState = saveSku(skuUnit2.getSku()).isSuccess() ? dataEditState() : state;
        newState.setEditEntries(editEntries);
        return SavingResult.MODIFIED;
    }

    /**
     * Reports no change when the guid matches. Otherwise it installs a new state built only from
     * the new SKU and the old edit entries, so the callers above must write their fields after
     * this call.
     */
    private SavingResult saveSku(@NonNull SkuMetadata sku) {
        DataEditCenter.DataEditState dataEditState = dataEditState();
        boolean configured = true;

        configured &= !TextUtils.equals(dataEditState.getSku().getGuid(), sku.getGuid());
        if (!configured) {
            return SavingResult.UNCHANGED;
        }

        DataEditCenter.DataEditState newState = new DataEditCenter.DataEditState(sku, dataEditState.getEditEntries());
        getEditCenter().setState(newState);

        return SavingResult.MODIFIED;
    }

    /**
     * Savers report whether they changed the edit state, and callers OR the results to decide
     * whether to reprocess the image.
     */
    private enum SavingResult {
        UNCHANGED(false),
        MODIFIED(true);
        private final boolean isSuccess;

        SavingResult(boolean success) {
            this.isSuccess = success;
        }

        public boolean isSuccess() {
            return isSuccess;
        }
    }

    /**
     * When the guard refuses, nothing is applied. Otherwise the color widgets and picker are
     * synced to the saved state. applyColor picks a reload makeup task and processImage controls
     * image processing. The task runs on a new DataEditCenter built from the panel's edit center.
     */
    private void apply(boolean processImage, boolean applyColor) {
        if (!clickGuard.pass()) {
            return;
        }

        if (paletteAdapter.hasSelection()) {
            updateColorControls(activePalette());
        }

        applyColorPickerState(dataEditState());

        BeautifierTaskInfo taskInfo = applyColor ? BeautifierTaskInfo.builder().makeup().reload().build()
                : BeautifierTaskInfo.builder().makeup().build();

        applyStyle(new Stylist.StylistTask.Builder(new DataEditCenter(getEditCenter()), taskInfo)
                .setCallback(Stylist.getInstance().taskCallback)
                .setProcessImage(processImage)
                .build());
    }

    /**
     * Rebuilds the colors the origin palette actually uses: all of them, or only the in-range
     * variant indices, so indices [1,3] over four colors give [c1, c3]. It applies the stored
     * intensities for the current pattern and the origin palette, then compares the result with
     * the controller's current colors using isSameColors.
     */
    private boolean isPaletteModified(EyeShadowController.EyeShadowPalette palette) {
        List<YMKPrimitiveData.ColorValue> currentColors = palette.getColors();
        SkuUnit2.PaletteHolder originPalette = palette.getOriginPalette();
        List<YMKPrimitiveData.ColorValue> originColors = originPalette.getColors();
        List<YMKPrimitiveData.ColorValue> originUsedColors = new ArrayList<>();
        if (TextUtils.isEmpty(originPalette.getVariantId())) {
            originUsedColors.addAll(originPalette.getColors());
        } else {
            for (int colorIndex : originPalette.getVariantIndices()) {
                if (colorIndex < originColors.size()) {
                    originUsedColors.add(originColors.get(colorIndex));
                }
            }
        }
        List<Integer> originIntensities = !TextUtils.isEmpty(originPalette.getVariantId())
                ? (List<Integer>) PanelDataCenter.getSubPaletteIntensities(skuUnit2.getPattern().getId(), originPalette.getId(), originPalette.getVariantId()).getValue()
                : PanelDataCenter.getIntensities(skuUnit2.getPattern().getId(), originPalette.getId());
        applyIntensities(originUsedColors, originIntensities);
        return !isSameColors(originUsedColors, currentColors);
    }

    protected static void applyIntensities(List<YMKPrimitiveData.ColorValue> colorValues, List<Integer> intensities) {
        // Forwards to TemplateConsts.ColorHelper.applyIntensities with 0 as its last argument.
        TemplateConsts.ColorHelper.applyIntensities(colorValues, intensities, 0);
    }

    /**
     * Compares in order. Sizes must match, and each pair must be equal and also match in shimmer,
     * intensity and shine, so a difference in any of these three counts. Two empty lists are the
     * same.
     */
    private static boolean isSameColors(List<YMKPrimitiveData.ColorValue> colors1, List<YMKPrimitiveData.ColorValue> colors2) {
        if (colors1.size() != colors2.size()) {
            return false;
        }
        for (int i = 0; i < colors1.size(); i++) {
            // use equals method of color value
            YMKPrimitiveData.ColorValue colorValue1 = colors1.get(i);
            YMKPrimitiveData.ColorValue colorValue2 = colors2.get(i);
            if (!colorValue1.equals(colorValue2)
                    || colorValue1.getShimmer() != colorValue2.getShimmer()
                    || colorValue1.getIntensity() != colorValue2.getIntensity()
                    || colorValue1.getShine() != colorValue2.getShine()) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSameEntries(List<DataEditCenter.DataEditState.EditEntry> editEntries1, List<DataEditCenter.DataEditState.EditEntry> editEntries2) {
        if (editEntries1.size() != editEntries2.size()) {
            return false;
        }
        for (int i = 0; i < editEntries1.size(); i++) {
            if (!editEntries1.get(i).isSame(editEntries2.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Computes the modified and favorite flags on the thread pool, then shows or hides the custom
     * toolbar. The favorite mark is kept only when the toolbar is hidden or the palette id differs
     * from its origin's id. For example, a modified favorite with the same id as its origin shows
     * the toolbar unmarked.
     */
    private void updateCustomToolbar(@NonNull final EyeShadowController.EyeShadowPalette palette) {
        ListenableFutureTask<Pair<Boolean, Boolean>> task = ListenableFutureTask.create(() -> loadToolbarState(palette));
        FutureHelper.addCallback(task, PermissionChecker.wrap(PermissionChecker.createGuard(this), new FutureCallbackAdapter<Pair<Boolean, Boolean>>() {
            @Override
            public void onSuccess(@NonNull final Pair<Boolean, Boolean> result) {
                boolean showCustomToolbar = result.first;
                boolean markFavorite = result.second;

                int visibility = showCustomToolbar ? View.VISIBLE : View.GONE;
                markFavorite = markFavorite && (!showCustomToolbar || !palette.getPalette().getId().equals(palette.getOriginPalette().getId()));
                eyeShadowController.showCustomToolbar(visibility, markFavorite);
                scrollToSelection(paletteRecycler);
            }
        }));
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    private Pair<Boolean, Boolean> loadToolbarState(@NonNull final EyeShadowController.EyeShadowPalette palette) throws Exception {
        return new Pair<>(isPaletteModified(palette), PanelDataCenter.isFavoritePalette(palette.getPalette().getId()));
    }

    /**
     * The controller and the browser always get the palette. Only modes with
     * SETUP_PERFECT_STYLE_BY_SETTING also restore the saved colors and the pattern with the
     * palette's stored pattern intensities.
     */
    private void setupPerfectStyle(SkuUnit2.PaletteHolder paletteHolder, InitMode mode) {
        eyeShadowController.setPalette(paletteHolder);
        paletteBrowser.setPalette(paletteHolder);
        if (mode.shouldSetupPerfectStyleBySetting()) {
            DataEditCenter.EditCenterListener dataEditState = dataEditState();
            eyeShadowController.setPaletteColors(paletteHolder, dataEditState.getColors());
            eyeShadowController.setPattern(skuUnit2.getPattern(), eyeShadowController.getCurrentPalette().getPatternIntensities());
        }
    }

    private void selectPatternItem(@NonNull SkuUnit2.PatternHolder pattern) {
        // Leaves the selection unchanged when the pattern is not in the current list.
        int index = patternAdapter.indexOf(pattern.getId());
        if (index >= 0) {
            patternAdapter.setSelectedPosition(index);
        }
    }

    @Override
    protected io.reactivex.Completable prepareTemplate(TemplateData templateData) {
        // Loads the SKU unit for the template, then refreshes the panel from it with
        // onSkuRefreshed.
        return loadSkuUnit(skuUnit2).flatMapCompletable(this::onSkuRefreshed);
    }

    /**
     * Syncs the picker, the saved SKU and the category. The refetch mode depends on whether the
     * SKU changed: a changed builtin SKU whose category also changed gets SERIES_CHANGE, any other
     * change gets BUILD_IMAGE, and no change gets REENTER_PANEL. The fetch goes through
     * requestFetchPalettes, so it waits while another one runs.
     */
    private CompletableSource onSkuRefreshed(Boolean changed) throws Exception {
        colorPickerUnit.setSkuId(skuUnit2.getSku().getGuid());
        saveSku(skuUnit2.getSku());
        syncPerfectStylePalette();
        boolean categoryChanged = updateCategorySelection();
        requestFetchPalettes(changed
                ? skuUnit2.isBuiltin() && categoryChanged ? InitMode.SERIES_CHANGE : InitMode.BUILD_IMAGE
                : InitMode.REENTER_PANEL);
        closePaletteBrowser();
        return io.reactivex.Completable.complete();
    }

    private void syncPerfectStylePalette() {
        // Runs only when the perfect-style list already holds the unit's palette, and then selects
        // it exactly as a browser pick would.
        if (paletteAdapter instanceof PerfectStylePaletteAdapter
                && ((PerfectStylePaletteAdapter) paletteAdapter).indexOf(skuUnit2.getPalette().getId()) >= 0) {
            onBrowserPaletteSelected(skuUnit2.getPalette());
        }
    }

    /**
     * Rebuilds the category list and selects a category. For builtin SKUs this is FAVORITE for
     * custom-sourced palettes when that category exists, the color-count category for a real
     * palette, or the previous category when the palette is EMPTY. Returns true only when the
     * selection moved away from a previous category other than UNDEFINED.
     */
    private boolean updateCategorySelection() {
        PaletteCategory category = currentCategory();
        initCategoryAdapter();
        initCategoryRecycler();
        int index = findDefaultCategoryIndex(categoryAdapter);
        if (skuUnit2.isBuiltin()) {
            PaletteCategory newCategory;
            if (((YMKPrimitiveData.ProductDataItem) skuUnit2.getPalette().getData()).getSourceType() == YMKPrimitiveData.SourceType.CUSTOM
                    && categoryAdapter.findCategoryPosition(PaletteCategory.FAVORITE) >= 0) {
                newCategory = PaletteCategory.FAVORITE;
            } else if (skuUnit2.getPalette() != SkuUnit2.PaletteHolder.EMPTY) {
                // The variant count wins over the product's color count. Variant indices [0,2]
                // give COLOR_2, and no variants with five colors give COLOR_5. A count with no
                // category, such as 6, gives UNDEFINED, and findCategoryIndex then falls back to
                // the default.
                newCategory = PaletteCategory.fromColorCount(CollectionUtils.isEmpty(skuUnit2.getPalette().getVariantIndices())
                        ? ((YMKPrimitiveData.ProductDataItem) skuUnit2.getPalette().getData()).getColorCount()
                        : skuUnit2.getPalette().getVariantIndices().size());
            } else {
                newCategory = category;
            }
            index = findCategoryIndex(categoryAdapter, newCategory);
        }
        categoryAdapter.setSelectedPosition(index);
        RecyclerViewUtils.scrollWhenLaidOut(categoryRecycler, index, true);
        return ((EyeShadowPaletteCategoryAdapter.CategoryItem) categoryAdapter.getSelectedItem()).category != category
                && category != PaletteCategory.UNDEFINED;
    }

    private void requestFetchPalettes(final InitMode mode) {
        // Starts the fetch at once when idle. Otherwise it queues the fetch as the single pending
        // action.
        if (!isInitializing()) {
            fetchPalettes(mode);
        } else {
            // Run once the current initialization finishes.
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    fetchPalettes(mode);
                }
            };
        }
    }

    protected void onItemsChanged() {
        // The favorite category is left as it is when items change elsewhere.
        if (currentCategory() != PaletteCategory.FAVORITE) {
            requestFetchPalettes(InitMode.UPDATE_ITEMS);
        }
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        SessionState state = event.getSessionState();
        // Events that do not change the state are ignored. The rest wait for the unit to pick the
        // session before the history is replayed.
        if (!event.hasStateChanged()) {
            return;
        }

        addDisposable(skuUnit2.pickSession(state).subscribe(() -> onHistoryChanged(state, event), RxSchedulers.LOG_ERROR));
    }

    /**
     * When the session holds a DataEditCenter with no state, the SKU is reset to no-SKU metadata.
     * The palette list is reloaded through HISTORY_CHANGE_FOR_PERFECT_STYLE when a builtin
     * category changed or the list no longer fits the history. Otherwise HISTORY_CHANGE keeps the
     * list and the tab.
     */
    private void onHistoryChanged(SessionState state, ImageStateChangedEvent event) throws Exception {
        if (state.getDataEditState() != null && state.getDataEditState().getState() == null) {
            saveSku(SkuManager2.NO_SKU_METADATA);
        }
        boolean categoryChanged = updateCategorySelection();
        boolean paletteListChanged = isPaletteListChanged(event);
        fetchPalettes(skuUnit2.isBuiltin() && categoryChanged || paletteListChanged
                ? InitMode.HISTORY_CHANGE_FOR_PERFECT_STYLE : InitMode.HISTORY_CHANGE);
        showColorControls(skuUnit2);
    }

    /**
     * Returns "" when the state, its DataEditCenter or the inner state is missing.
     */
    private static String paletteGuidOf(SessionState state) {
        if (state != null && state.getDataEditState() != null && state.getDataEditState().getState() != null) {
            return state.getDataEditState().getState().getPaletteGuid();
        }
        return "";
    }

    /**
     * True when the new palette guid is not in the list, or when a previous non-favorite palette
     * guid differs from the new one and is still listed. For example, undoing from A to B while B
     * is not in the list returns true.
     */
    private boolean isPaletteListChanged(ImageStateChangedEvent event) {
        String currentGuid = paletteGuidOf(event.getSessionState());
        String previousGuid = paletteGuidOf(event.getOriginalState());
        boolean currentMissing = !TextUtils.isEmpty(currentGuid) && paletteAdapter.indexOf(currentGuid) < 0;
        boolean previousRemoved = !TextUtils.isEmpty(previousGuid) && !PanelDataCenter.isFavoritePalette(previousGuid)
                && !TextUtils.equals(currentGuid, previousGuid) && paletteAdapter.indexOf(previousGuid) >= 0;
        return currentMissing || previousRemoved;
    }

    private void saveToFavorites(PerfectStylePaletteAdapter.PaletteItem item) {
        // While the activity is alive and 100 or more user palettes exist, a dialog is shown and
        // nothing is saved.
        if (ActivityUtils.isAlive(getActivity()) && skuUnit2.getUserPalettes().size() >= 100) {
            new AlertDialog.Builder(getActivity()).useDefaultStyle()
                    .setMessage(R.string.beautifier_my_palette_reach_maximum)
                    .setPositiveButton(R.string.dialog_Ok, null).show();
            return;
        }

        // The custom palette is saved from the item's product data, the current pattern and the
        // item's colors. An empty returned guid means the save failed, and while the activity is
        // alive the star is unmarked and an error dialog is shown.
        String paletteGuid = PanelDataCenter.saveCustomPalette((YMKPrimitiveData.ProductDataItem) item.getSku().getData(),
                (YMKPrimitiveData.PatternData) skuUnit2.getPattern().getData(), item.getEyeShadowPalette().getColors());
        if (ActivityUtils.isAlive(getActivity()) && TextUtils.isEmpty(paletteGuid)) {
            eyeShadowController.unmarkFavorite();
            new AlertDialog.Builder(getActivity()).useDefaultStyle()
                    .setMessage(R.string.CAF_Message_Info_Save_Error)
                    .setPositiveButton(R.string.dialog_Ok, null).show();
            return;
        }

        String appliedGuid = dataEditState().getPaletteGuid();
        String itemGuid = item.getItemGuid();
        String originGuid = item.getEyeShadowPalette().getPalette().getId();
        // The item counts as applied when the saved palette guid matches either the item guid or
        // its palette's id. The new custom holder is bound to the item in either case, and it is
        // applied only when the item was already in use.
        boolean isApplied = TextUtils.equals(appliedGuid, itemGuid) || TextUtils.equals(appliedGuid, originGuid);
        SkuUnit2.PaletteHolder palette = new SkuUnit2.PaletteHolder(SkuManager2.PERFECT_METADATA, paletteGuid);
        eyeShadowController.bindPalette(palette, item);
        if (isApplied) {
            applyFavoritePalette(palette);
        }
    }

    /**
     * Saves the palette, stores it on the unit, saves the controller's colors and pushes the edit
     * center to the session history. SAVE_CUSTOM_PALETTE then re-seeds the controller from the
     * saved setting without fetching patterns.
     */
    private void applyFavoritePalette(SkuUnit2.PaletteHolder palette) {
        savePalette(palette);
        setSkuPalette(palette);
        saveColors(eyeShadowController.getCurrentPalette().getColors());
        updateSessionHistory();
        fetchPalettes(InitMode.SAVE_CUSTOM_PALETTE);
    }

    /**
     * Returns the future from the browser's load for the current category. On success the given
     * palette, when non-null, becomes the browser's selection. Failures are ignored.
     */
    private ListenableFuture<Boolean> loadBrowserPalettes(@Nullable final SkuUnit2.PaletteHolder palette) {
        return FutureHelper.addCallback(paletteBrowser.loadPalettes(currentCategory()), PermissionChecker.wrap(PermissionChecker.createGuard(this), new FutureCallbackAdapter<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (palette != null) {
                    paletteBrowser.setPalette(palette);
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }
        }));
    }

    private void updateSessionHistory() {
        StatusManager.getInstance().setDataEditCenter(getEditCenter());
    }

    private void removeFromFavorites() {
        // Deletes the palette whose guid is saved in the edit state, which is the palette
        // currently applied.
        deleteFavoritePalette(dataEditState().getPaletteGuid());
    }

    private void deleteFavoritePalette(String paletteGuid) {
        PanelDataCenter.deletePalette(paletteGuid, true).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((io.reactivex.functions.Consumer<Boolean>) result -> onFavoritePaletteDeleted(paletteGuid, result), RxSchedulers.LOG_ERROR);
    }

    /**
     * If the deleted guid is still in the list, that item's own holder is saved and bound back to
     * the controller and the browser. The palette is removed from the browser in every case.
     */
    private void onFavoritePaletteDeleted(String paletteGuid, Boolean result) throws Exception {
        int position = paletteAdapter.indexOf(paletteGuid);
        if (position >= 0) {
            PerfectStylePaletteAdapter.PaletteItem item = (PerfectStylePaletteAdapter.PaletteItem) paletteAdapter.getItemAt(position);
            SkuUnit2.PaletteHolder palette = item.getSku();
            savePalette(palette);
            eyeShadowController.bindPalette(palette, item);
            paletteBrowser.setPalette(palette);
        }
        paletteBrowser.removePalette(paletteGuid);
    }

    private Observable<Boolean> deletePaletteItem(String paletteGuid) {
        // The result is handled on the main thread, where the deletion step updates the palette
        // list before passing the result on.
        return PanelDataCenter.deletePalette(paletteGuid, true).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(result -> onPaletteItemDeleted(paletteGuid, result)).toObservable();
    }

    /**
     * Only perfect-style lists are stepped. Removing a listed palette lets PaletteStepper pick
     * what to select next, and the deletion result is returned unchanged.
     */
    private Boolean onPaletteItemDeleted(String paletteGuid, Boolean result) throws Exception {
        if (paletteAdapter instanceof PerfectStylePaletteAdapter) {
            PerfectStylePaletteAdapter adapter = (PerfectStylePaletteAdapter) paletteAdapter;
            int position = adapter.indexOf(paletteGuid);
            if (position >= 0) {
                new PaletteStepper(adapter, position) {
                    @Override
                    void onSelect(int index) {
                        selectPalette(index);
                    }
                }.run();
            }
        }
        return result;
    }

    /**
     * Skips a null recycler and scrolls, retrying, to its adapter's selected position. The adapter
     * must be a ViewHolderFactories.
     */
    private static void scrollToSelection(final RecyclerView recycler) {
        if (recycler != null) {
            RecyclerViewUtils.scrollToPositionWithRetry(recycler, ((ViewHolderFactories) recycler.getAdapter()).getSelectedPosition());
        }
    }


    @Override
    public SkuPanel.FeatureRoomListener getFeatureRoomListener() {
        return skuPanelListener;
    }

    /**
     * onPaletteChanged applies only when asked and does not reprocess the image, and it reloads
     * colors unless skipColor is set. onPaletteApplied always reprocesses and reloads.
     */
    private final class EyeShadowActionHandler implements EyeShadowController.ApplyListener, EyeShadowController.ActionListener {
        @Override
        public void onPaletteChanged(EyeShadowController.EyeShadowPalette palette, boolean apply, boolean skipColor) {
            if (apply) {
                applyPalette(palette);

                EyeShadowPanel.this.apply(false, !skipColor);
            }
        }

        @Override
        public void onPaletteApplied(EyeShadowController.EyeShadowPalette palette) {
            applyPalette(palette);

            EyeShadowPanel.this.apply(true, true);
        }

        /**
         * Re-selects the unit's pattern in the list, then saves the colors and the origin palette,
         * in that order. With a selection, the selected perfect-style item is bound back to the
         * controller and the custom toolbar state is refreshed.
         */
        private void applyPalette(EyeShadowController.EyeShadowPalette palette) {
            markApplyEvent();

            selectPatternItem(skuUnit2.getPattern());
            saveColors(palette.getColors());
            savePalette(palette.getOriginPalette());
            if (paletteAdapter.hasSelection()) {
                PerfectStylePaletteAdapter.PaletteItem newItem = ((PerfectStylePaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem());
                eyeShadowController.bindPalette(newItem.getSku(), newItem);
                updateCustomToolbar(newItem.getEyeShadowPalette());
            }
        }
    }

    /**
     * Carries the InitMode into the fetch callbacks and closes the busy session in onComplete.
     */
    private static abstract class FetchCallbackBase<Result> extends FutureCallbackAdapter<Result> {

        final InitMode mode;
        private final BusySession busySession;

        FetchCallbackBase(InitMode mode, BusySession busySession) {
            this.mode = mode;
            this.busySession = busySession;
        }

        @Override
        public void onComplete() {
            busySession.close();
        }
    }

    private final class PaletteFetchCallback extends FetchCallbackBase<List<SkuUnit2.PaletteHolder>> {
        PaletteFetchCallback(InitMode mode, BusySession busySession) {
            super(mode, busySession);
        }

        @Override
        public void onSuccess(@Nullable List<SkuUnit2.PaletteHolder> result) {
            if (result == null || result.isEmpty()) {
                finishInitializing();
                return;
            }

            paletteAdapter.setItems(result);
            initialize(mode);
        }

        @Override
        public void onFailure(Throwable t) {
            Log.e(TAG, "PaletteFetchCallback", t);
            finishInitializing();
        }
    }

    private final class PatternFetchCallback extends FetchCallbackBase<List<EyeShadowPatternAdapter.PatternItem>> {
        PatternFetchCallback(InitMode mode, BusySession busySession) {
            super(mode, busySession);
        }

        @Override
        public void onSuccess(@Nullable List<EyeShadowPatternAdapter.PatternItem> result) {
            // A fresh adapter and recycler are built before anything else, so no selection from
            // the previous pattern list survives.
            resetPatternViews();

            if (result == null || result.isEmpty()) {
                finishInitializing();
                return;
            }

            patternAdapter.replaceItems(result);

            // Applying modes restore the unit's pattern. The others restore the pattern saved in
            // the edit state.
            String selectedPatternGuid = mode.shouldApply()
                    ? skuUnit2.getPattern().getId()
                    : dataEditState().getPatternGuid();
            int index = patternAdapter.indexOf(selectedPatternGuid);

            SkuUnit2.PatternHolder pattern;
            // The pattern is kept only when it is in the new list and the selected palette is
            // custom. Otherwise the unit and the list both fall back to no pattern.
            if (index >= 0 && paletteAdapter.isSelectedCustom()) {
                patternAdapter.setSelectedPosition(index);
                pattern = ((EyeShadowPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getData();
                scrollToSelection(patternRecycler);
            } else {
                //not Applied, no pattern
                pattern = SkuUnit2.PatternHolder.EMPTY;

                skuUnit2.setPattern(pattern);
                patternAdapter.clearSelection();
            }

            if (skuUnit2.isBuiltin()) {
                // The controller's stored pattern intensities are reused only when the mode sets
                // up from the saved setting. Otherwise null is passed.
                final List<Integer> patternIntensities = mode.shouldSetupPerfectStyleBySetting()
                        ? eyeShadowController.getCurrentPalette().getPatternIntensities()
                        : null;
                eyeShadowController.setPattern(pattern, patternIntensities);
                updatePaletteBrowser(skuUnit2.getSku());
                updateCustomToolbar(eyeShadowController.getCurrentPalette());
            }

            refreshPaletteInfo(true);

            // Only modes with DO_APPLY save and apply here. The others leave the image as it is.
            if (mode.shouldApply()) {
                applyPaletteAndPattern();
            }

            finishInitializing();
        }

        private void resetPatternViews() {
            initPatternAdapter();
            initPatternRecycler();
        }

        @Override
        public void onFailure(Throwable t) {
            Log.e(TAG, "PatternFetchCallback", t);
            finishInitializing();
        }
    }

    /**
     * Each category pairs a color count with its image, label and analytics event name. The count
     * is used both to query palettes and to map a palette back to its category. FAVORITE uses 0
     * and UNDEFINED uses -1.
     */
    enum PaletteCategory {
        UNDEFINED(-1, "", 0, ""),

        FAVORITE(0,
                SkuTemplateUtils.getAssetPath("img_favorite_color.png"),
                R.string.eye_shadow_category_favorite,
                "Eyeshadow_favorite_color"),
        COLOR_5(5,
                SkuTemplateUtils.getAssetPath("img_5color.png"),
                R.string.eye_shadow_category_5_colors,
                "Eyeshadow_5color"),
        COLOR_4(4,
                SkuTemplateUtils.getAssetPath("img_4color.png"),
                R.string.eye_shadow_category_4_colors,
                "Eyeshadow_4color"),
        COLOR_3(3,
                SkuTemplateUtils.getAssetPath("img_3color.png"),
                R.string.eye_shadow_category_3_colors,
                "Eyeshadow_3color"),
        COLOR_2(2,
                SkuTemplateUtils.getAssetPath("img_2color.png"),
                R.string.eye_shadow_category_2_colors,
                "Eyeshadow_2color"),
        COLOR_1(1,
                SkuTemplateUtils.getAssetPath("img_1color.png"),
                R.string.eye_shadow_category_1_colors,
                "Eyeshadow_1color");

        /**
         * Evaluated when the enum class is initialized. It takes the first category with three
         * colors, which is COLOR_3, and throws AssertionError if there is none.
         */
        static final PaletteCategory DEFAULT = findDefault();
        public final int colorCount;
        public final String imagePath;
        public final int textRes;
        public final String eventName;

        PaletteCategory(int colorCount, String imagePath, int textRes, String eventName) {
            this.colorCount = colorCount;
            this.imagePath = imagePath;
            this.textRes = textRes;
            this.eventName = eventName;
        }

        private static PaletteCategory findDefault() {
            for (PaletteCategory category : values()) {
                if (category.colorCount == 3) {
                    return category;
                }
            }

            throw new AssertionError();
        }

        /**
         * Returns the first category with the exact count. For example, 0 gives FAVORITE, while 6
         * or -1 gives UNDEFINED.
         */
        public static PaletteCategory fromColorCount(int colorCount) {
            for (PaletteCategory category : values()) {
                if (category.colorCount == colorCount) {
                    return category;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * Removes one palette and then chooses a selection. Guids are remembered before the removal,
     * because the positions after the removed item shift down by one.
     */
    private abstract static class PaletteStepper implements Runnable {
        private final PerfectStylePaletteAdapter adapter;
        private final int position;

        private String nextGuid;
        private String previousGuid;

        PaletteStepper(@NonNull PerfectStylePaletteAdapter adapter, int index) {
            this.adapter = adapter;
            position = index;
        }

        @Override
        public final void run() {
            rememberSelection();
            adapter.removeItem(position);
            restoreSelection();
        }

        private void rememberSelection() {
            if (!adapter.hasSelection()) {
                return;
            }

            int selected = adapter.getSelectedPosition();

            // With items [NONE, A, B, C], removing the selected B selects C and removing the
            // selected C selects B. Removing A while C is selected restores C at its new index 2,
            // and removing C while A is selected changes nothing.
            if (position == selected) {
                // The selected item is removed.
                pickNeighbour();
            } else if (position < selected) {
                previousGuid = ((PerfectStylePaletteAdapter.PaletteItem) adapter.getSelectedItem()).getItemGuid();
            } // Otherwise, ignore.
        }

        /**
         * The fallbacks are the item after the removed one, then the item before it unless that is
         * the NONE item, then the first custom item when it is not the removed one.
         */
        private void pickNeighbour() {
            if (position + 1 < adapter.getItemCount()) { // There are still items, pick the one after deletion item.
                nextGuid = ((PerfectStylePaletteAdapter.PaletteItem) adapter.getItemAt(position + 1)).getItemGuid();
            } else if (position - 1 >= 0 && !adapter.isDefaultPosition(position - 1)) { // There are still items, pick the one before deletion item except NONE.
                nextGuid = ((PerfectStylePaletteAdapter.PaletteItem) adapter.getItemAt(position - 1)).getItemGuid();
            } else if (!adapter.hasNoCustomItems() && adapter.findFirstCustomPosition() != position) {
                // Fall back to the first item, if possible.
                nextGuid = ((PerfectStylePaletteAdapter.PaletteItem) adapter.getItemAt(adapter.findFirstCustomPosition())).getItemGuid();
            }
        }

        /**
         * A neighbour goes through onSelect, so it is fully selected and applied. An item that
         * only shifted has its position restored in the adapter, with no apply.
         */
        private void restoreSelection() {
            if (nextGuid != null) {
                onSelect(adapter.indexOf(nextGuid));
            } else if (!TextUtils.isEmpty(previousGuid)) { // Keep the selection that was after the removed item.
                int selectedPosition = adapter.indexOf(previousGuid);
                adapter.setSelectedPosition(selectedPosition);
            }
        }

        abstract void onSelect(int position);
    }

    /**
     * Holds the color and pattern tabs and the browse button, and forwards their events to the
     * abstract hooks that the panel implements.
     */
    private abstract static class TabPanelUnit extends FeatureTabUnit {

        View.OnClickListener browseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBrowseClick(v);
            }
        };

        private final View tabContainer;
        private final FeatureTabUnit.ColorTab colorTab;
        private final FeatureTabUnit.PatternTab patternTab;
        private final List<FeatureTabUnit.TabItem> tabs;
        private final View browseButton;

        TabPanelUnit(View panel) {
            super(panel);

            tabContainer = panel.findViewById(R.id.tabContainerView);

            colorTab = new FeatureTabUnit.ColorTab() {
                @Override
                public void onTabSelected(View curView, int lastIndex, boolean isCurrentTab) {
                    onColorTabSelected(curView, lastIndex, isCurrentTab);
                }

                @Override
                protected String getFeatureKey() {
                    return FeatureTabUnit.FeatureTab.PALETTE.getName();
                }
            };
            patternTab = new FeatureTabUnit.PatternTab() {
                @Override
                public void onTabSelected(View curView, int lightId, boolean refreshTab) {
                    onPatternTabSelected(curView, lightId, refreshTab);
                }
            };

            // getTabs returns this fixed two-item list: the color tab first, then the pattern tab.
            tabs = Arrays.asList(new FeatureTabUnit.TabItem[]{colorTab, patternTab});

            browseButton = panel.findViewById(R.id.openPaletteBrowserBtn);
            browseButton.setOnClickListener(browseClickListener);
        }

        void setBrowseButtonVisible(boolean newIsBuiltin) {
            browseButton.setVisibility(newIsBuiltin ? View.VISIBLE : View.GONE);
        }

        void setBrowseButtonClickable(boolean clickable) {
            browseButton.setClickable(clickable);
        }

        @Override
        protected List<FeatureTabUnit.TabItem> getTabs() {
            return tabs;
        }

        final void setTabContainerVisibility(int visibility) {
            tabContainer.setVisibility(visibility);
        }

        abstract void onBrowseClick(View openPaletteBrowserBtn);

        abstract void onColorTabSelected(View curView, int lastIndex, boolean isCurrentTab);

        abstract void onPatternTabSelected(View curView, int lightId, boolean refreshTab);
    }

    /**
     * Connects the color picker and the controller to the saved edit state. It saves edited colors
     * and applies them, persists them to the palette data, restores defaults, and opens the camera
     * with the current palette.
     */
    private final class ColorPickerCallbacks extends ColorPickerConfig implements EyeShadowController.EyeShadowCallbacks {
        ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(EyeShadowPanel.this);

        /**
         * For palettes with variant indices, the edit entries are built from the product's full
         * color list, with the product's intensities written at the variant positions. The loop is
         * bounded by the intensity list, the variant list and the color count, so indices [0,2]
         * with intensities [30,70] set colors 0 and 2. Other palettes save the given colors as
         * they are. Both paths reprocess the image.
         */
        @Override
        public void setColorList(@NonNull List<YMKPrimitiveData.ColorValue> colors) {
            SkuUnit2.PatternHolder pattern = skuUnit2.getPattern();
            SkuUnit2.PaletteHolder palette = skuUnit2.getPalette();
            if (!CollectionUtils.isEmpty(palette.getVariantIndices())) {
                List<YMKPrimitiveData.ColorValue> allColors = PanelDataCenter.getColors((YMKPrimitiveData.ProductDataItem) palette.getData());
                for (int i = 0; i < ((YMKPrimitiveData.ProductDataItem) palette.getData()).getIntensities().size(); i++) {
                    if (i < palette.getVariantIndices().size()
                            && palette.getVariantIndices().get(i) < allColors.size()) {
                        allColors.get(palette.getVariantIndices().get(i)).setIntensity(((YMKPrimitiveData.ProductDataItem) palette.getData()).getIntensities().get(i));
                    }
                }
                List<DataEditCenter.DataEditState.EditEntry> editEntries = new ArrayList<>();
                for (int i = 0; i < palette.getVariantIndices().size(); i++) {
                    if (palette.getVariantIndices().get(i) < allColors.size()) {
                        editEntries.add(new DataEditCenter.DataEditState.EditEntry(pattern.getId(), palette.getId(), palette.getVariantIndices().get(i), i, allColors));
                    }
                }
                saveEditEntries(editEntries);
            } else {
                saveColors(colors);
            }
            apply(true, true);
        }

        @Override
        public io.reactivex.Completable loadColors() {
            SkuUnit2.PaletteHolder palette = skuUnit2.getPalette();
            // The entry at the picker's selected index supplies the color to record, so the saved
            // entries must cover that index. The color is stored under the SKU guid, the palette
            // id and the entry's color index before the colors are persisted.
            DataEditCenter.DataEditState.EditEntry changedEntry = dataEditState().getEditEntries().get(colorPickerUnit.getSelectedIndex());
            ColorPickerBuilder.getInstance().putColor(palette.getSkuGuid(), palette.getId(), changedEntry.getColorIndex(), changedEntry.getColors().get(changedEntry.getColorIndex()));
            return persistColors();
        }

        @Override
        public void confirmUpload() {
            backupPaletteData();
        }

        @Override
        public void refreshDisplay() {
            paletteAdapter.notifyDataSetChanged();
        }

        @Override
        public void onColorSelected(int position) {
            if (colorPickerUnit.getSelectedIndex() == position) {
                return;
            }

            colorPickerUnit.selectIndex(position);
        }

        /**
         * Reads the colors of the saved edit center and records each one as the default picker
         * color at its palette position. It then persists and applies them when there are any,
         * writes the repository data for the palette to the palette store, and finally clears that
         * repository entry. The busy session ends in doFinally either way.
         */
        @Override
        public void reset() {
            SkuUnit2.PaletteHolder editablePalette = skuUnit2.getPalette();
            SkuUnit2.PatternHolder editablePattern = skuUnit2.getPattern();
            DataEditCenter.DataEditState editState = buildSavedDataEditCenter().getState();
            List<YMKPrimitiveData.ColorValue> colors = editState.getColors();
            final BusySession session = EyeShadowPanel.this.beginBusy();

            for (int i = 0; i < colors.size(); i++) {
                // Variant palettes map each color to its variant index. For example, indices [1,3]
                // put colors 0 and 1 at palette positions 1 and 3. Other palettes use i directly.
                int paletteColorPos = !TextUtils.isEmpty(editablePalette.getVariantId()) ? editablePalette.getVariantIndices().get(i) : i;
                ColorPickerBuilder.getInstance().putDefaultColor(editablePalette.getSkuGuid(), editablePalette.getId(), paletteColorPos, colors.get(i));
            }

            EyeShadowPanel.this.addDisposable(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> this.saveIfEdited(colors, editState, editablePalette, editablePattern))
                    .andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> this.syncPaletteData(editablePalette)))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(session::close)
                    .subscribe(() -> this.clearPaletteData(editablePalette), RxSchedulers.LOG_ERROR));
        }

        private CompletableSource saveIfEdited(List<YMKPrimitiveData.ColorValue> colors, DataEditCenter.DataEditState editState, SkuUnit2.PaletteHolder editablePalette, SkuUnit2.PatternHolder editablePattern) throws Exception {
            // With no saved colors, nothing is persisted or applied and the chain moves on to the
            // sync step.
            if (!CollectionUtils.isEmpty(colors)) {
                applyColorPickerState(editState);
                return persistColors().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).andThen(io.reactivex.Completable.fromRunnable((Runnable) () -> {
                    this.applyEditedColors(colors, editablePalette, editablePattern);
                }));
            } else {
                return io.reactivex.Completable.complete();
            }
        }

        private void applyEditedColors(List<YMKPrimitiveData.ColorValue> colors, SkuUnit2.PaletteHolder editablePalette, SkuUnit2.PatternHolder editablePattern) {
            setColorList(colors);
            ColorPickerRepository.getInstance().setPattern(editablePalette.getId(), editablePattern.getId(), editablePalette.getVariantId());
        }

        /**
         * RxJava 2 rejects null in Observable.just with a NullPointerException. If the repository
         * has no data, this step errors, the chain ends in the LOG_ERROR consumer, and
         * clearPaletteData is skipped.
         */
        private CompletableSource syncPaletteData(@NonNull SkuUnit2.PaletteHolder editablePalette) throws Exception {
            return Observable.just(ColorPickerRepository.getInstance()
                    .get(editablePalette.getId(), editablePalette.getVariantId()))
                    .flatMapCompletable(data -> savePaletteData(data));
        }

        private CompletableSource savePaletteData(@NonNull ColorPickerRepository.ColorPaletteData data) throws Exception {
            return PanelDataCenter.saveColorPalette(data.getPaletteGuid(), data.getPatternGuid(),
                    PanelDataCenter.toColorList(data.getColors()));
        }

        private void clearPaletteData(@NonNull SkuUnit2.PaletteHolder editablePalette) throws Exception {
            ColorPickerRepository.getInstance().remove(editablePalette.getId(), editablePalette.getVariantId());
        }

        @Override
        public void openCamera() {
            // Both SkuItemGuid and PaletteGuid carry the product guid, and subPalette carries the
            // palette's variant id.
            YMKPrimitiveData.ProductDataItem product = (YMKPrimitiveData.ProductDataItem) skuUnit2.getPalette().getData();
            YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData) skuUnit2.getPattern().getData();

            startActivity(new Intent(getContext(), CameraActivity.class)
                    .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                    .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                    .putExtra("SkuGuid", skuUnit2.getSku().getGuid())
                    .putExtra("SkuItemGuid", product.getGuid())
                    .putExtra("PatternGuid", pattern.getGuid())
                    .putExtra("PaletteGuid", product.getGuid())
                    .putExtra("subPalette", skuUnit2.getPalette().getVariantId()));
        }

        @Override
        public void pressDown() {
            // While the picker is pressed, the saved edit center is shown for comparison.
            // Releasing the picker hides it again.
            compareHandler.show(colorPickerUnit, buildSavedDataEditCenter());
        }

        @Override
        public void pressUp() {
            compareHandler.hide(colorPickerUnit);
        }

        /**
         * While the controller is active, it receives the picker's colors and selected index
         * first. The picker colors are then merged into the product's full color list: for variant
         * palettes, indices [0,2,4] with three picker colors replace colors 0, 2 and 4, and other
         * palettes take the picker list whole. Intensities come from the picker, and the result is
         * saved for the current session.
         */
        io.reactivex.Completable persistColors() {
            if (eyeShadowController.isActive()) {
                List<YMKPrimitiveData.ColorValue> setConfig = colorPickerUnit.getColors();
                eyeShadowController.setSelectedColorIndex(colorPickerUnit.getSelectedIndex());
                eyeShadowController.setColors(setConfig);
            }
            List<YMKPrimitiveData.ColorValue> pickerColors = colorPickerUnit.getColors();
            YMKPrimitiveData.ProductDataItem product = (YMKPrimitiveData.ProductDataItem) skuUnit2.getPalette().getData();
            YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData) skuUnit2.getPattern().getData();
            List<YMKPrimitiveData.ColorValue> colors = PanelDataCenter.getColors(product); // total colors
            // The unit's palette is re-synced to the list selection before its variant id and its
            // data are read below.
            skuUnit2.setPalette(activePalette());
            if (!TextUtils.isEmpty(skuUnit2.getPalette().getVariantId())) {
                List<Integer> usedIds = skuUnit2.getPalette().getVariantIndices();
                for (int i = 0; i < pickerColors.size(); i++) {
                    if (i < usedIds.size()) {
                        colors.set(usedIds.get(i), pickerColors.get(i));
                    }
                }
                product.setColorIndexes(usedIds);
            } else {
                colors = pickerColors;
            }
            product.setColors(colors);
            if (paletteAdapter.isCustomItem(paletteAdapter.getSelectedPosition()) && paletteAdapter instanceof EyeShadowPaletteAdapter) {
                ((EyeShadowPaletteAdapter) paletteAdapter).updateColors(colors, product.getGuid());
            }
            List<Integer> intensities = new ArrayList<>();
            for (YMKPrimitiveData.ColorValue colorValue : pickerColors) {
                intensities.add(colorValue.getIntensity());
            }
            product.setIntensities(intensities);

            return PanelDataCenter.updatePaletteColors((YMKPrimitiveData.ProductDataItem) skuUnit2.getPalette().getData(), pattern,
                    getEditCenter().getSessionInfo(), getBeautyMode());
        }

        /**
         * Starts from a new DataEditCenter built from the panel's one. When the repository holds
         * colors for this product, pattern and variant, each edit entry is rebuilt with those
         * colors, keeping its guids, color index and position.
         */
        DataEditCenter buildSavedDataEditCenter() {
            YMKPrimitiveData.ProductDataItem product = (YMKPrimitiveData.ProductDataItem) skuUnit2.getPalette().getData();
            YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData) skuUnit2.getPattern().getData();
            DataEditCenter dataEditCenter = new DataEditCenter(getEditCenter());

            List<YMKPrimitiveData.ColorValue> allData = ColorPickerRepository.getInstance().getColors(product.getGuid(), pattern.getGuid(), skuUnit2.getPalette().getVariantId());
            if (!CollectionUtils.isEmpty(allData)) {
                DataEditCenter.DataEditState editState = dataEditCenter.getState();
                List<DataEditCenter.DataEditState.EditEntry> editEntries = new ArrayList<>();
                for (DataEditCenter.DataEditState.EditEntry entry : editState.getEditEntries()) {
                    editEntries.add(new DataEditCenter.DataEditState.EditEntry(entry.getPatternGuid(), entry.getPaletteGuid(), entry.getColorIndex(), entry.getPosition(), allData));
                }
                editState.setEditEntries(editEntries);
                dataEditCenter.setState(editState);
            }

            return dataEditCenter;
        }

        /**
         * Does nothing without a saved state or when the repository already has an entry for this
         * palette, pattern and variant. Otherwise it snapshots the current colors so that reset
         * can restore them later.
         */
        void backupPaletteData() {
            DataEditCenter.DataEditState editState = getEditCenter().getState();
            if (editState == null) {
                return;
            }
            boolean exist = ColorPickerRepository.getInstance().contains(editState.getPaletteGuid(), editState.getPatternGuid(), skuUnit2.getPalette().getVariantId());
            if (!exist) {
                ColorPickerRepository.ColorPaletteData oldData = ColorPickerRepository.getInstance().get(editState.getPaletteGuid(), skuUnit2.getPalette().getVariantId());
                ImmutableList.Builder<YMKPrimitiveData.ColorValue> newColors = ImmutableList.builder();
                if (oldData != null) {
                    // Copies the stored palette colors and takes each intensity from the first
                    // entry's color at the same index. For example, stored [c0, c1] with entry
                    // intensities [40, 60] give c0 at 40 and c1 at 60.
                    for (int i = 0; i < oldData.getColors().size(); i++) {
                        YMKPrimitiveData.ColorValue newValue = new YMKPrimitiveData.ColorValue(oldData.getColors().get(i));
                        newValue.setIntensity(editState.getEditEntries().get(0).getColors().get(i).getIntensity());
                        newColors.add(newValue);
                    }
                } else {
                    // Starts from the first entry's colors. For each entry, the color at its index
                    // is replaced by the picker's recorded color with the entry's intensity when
                    // one exists, or by the entry's own color otherwise.
                    List<YMKPrimitiveData.ColorValue> combinedColors = new ArrayList<>(editState.getEditEntries().get(0).getColors());
                    for (DataEditCenter.DataEditState.EditEntry colorEntry : editState.getEditEntries()) {
                        if (ColorPickerBuilder.getInstance().hasColor(skuUnit2.getPalette().getSkuGuid(), skuUnit2.getPalette().getId(), colorEntry.getColorIndex())) {
                            YMKPrimitiveData.ColorValue tempValue = ColorPickerBuilder.getInstance().getColor(skuUnit2.getPalette().getSkuGuid(), skuUnit2.getPalette().getId(), colorEntry.getColorIndex());
                            if (tempValue != null) {
                                YMKPrimitiveData.ColorValue newValue = new YMKPrimitiveData.ColorValue(tempValue);
                                newValue.setIntensity(colorEntry.getColors().get(colorEntry.getColorIndex()).getIntensity());
                                combinedColors.set(colorEntry.getColorIndex(), newValue);
                            } else {
                                combinedColors.set(colorEntry.getColorIndex(), colorEntry.getColors().get(colorEntry.getColorIndex()));
                            }
                        } else {
                            combinedColors.set(colorEntry.getColorIndex(), colorEntry.getColors().get(colorEntry.getColorIndex()));
                        }
                    }
                    newColors.addAll(combinedColors);
                }

                ColorPickerRepository.ColorPaletteData colorPaletteData = new ColorPickerRepository.ColorPaletteData.ColorPaletteDataBuilder()
                        .setBeautyMode(getBeautyMode()).setPaletteGuid(editState.getPaletteGuid()).setPatternGuid(editState.getPatternGuid())
                        .setSubPalette(skuUnit2.getPalette().getVariantId())
                        .setColors(newColors.build()).build();
                // Saved under this beauty mode's palette, pattern and variant, which is the key
                // that contains() checks above on the next backup.
                ColorPickerRepository.getInstance().save(colorPaletteData);
            }
        }
    }
}
