/*
 * Runs the shared part of an accessory editing panel: a pattern list and a color list, switched by
 * two tabs in a ViewFlipper, drive the mask on the Stylist singleton and the placement drawn on an
 * AccessoryView. A sku change, an image state change, a template or a reload fetches the sku's
 * patterns on an io thread and fills the pattern adapter on the main thread. After that, picking a
 * pattern loads its color data the same way and runs a committed stylist task that redraws the
 * photo. Touch-up on the preview view stores the drawn placements and reapplies the task.
 * Subclasses supply the path, mask, editor state and drawing for their beauty mode. The pattern
 * adapter only exists after the first reloadPanelData, so methods that read it need that load to
 * have run.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.accessory;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.cyberlink.youcammakeup.jniproxy.AccessoryPlacement;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.panzoomviewer.ImageViewer;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BeautyModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.FeatureTabUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UnitLookup;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DownloadUseUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.accessorypreviewview.AccessoryView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.BeautifierTaskActions;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ToggleState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.TopToolBar;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.rx.CompletableObservers;
import com.pf.common.rx.ErrorConsumers;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;

abstract class AccessoryPanelBase extends EditingSessionPanel implements BasePatternAdapter.PatternDownloadCallback,
        ToggleState, BeautifierTaskActions {

  /**
   * Process-wide stylist; the panel writes the pattern and mask here and commits its changes
   * through it.
   */
  protected final Stylist stylist = Stylist.getInstance();
  final AccessoryPanelHelper accessoryHelper = new AccessoryPanelHelper();

  private RecyclerView patternRecyclerView;
  private AccessoryPatternAdapter patternAdapter;
  private RecyclerView colorRecyclerView;
  private AccessoryColorAdapter colorAdapter;
  private BeautyModeUnit moreButtonUnit;
  private ViewFlipper categoryFlipper;
  private FeatureTabUnit tabUnit;
  /**
   * Package-private so AccessoryPanelSkuHost can return it; built in initSkuPanel during
   * onActivityCreated, so it is null before that.
   */
  SkuUnit2 skuPanel;
  private FeatureTabUnit.PatternTab tabListener;
  /**
   * True until the first loadAccessoryData has run the full reset and refresh; isAvailable reports
   * its negation.
   */
  private boolean initialLoad = true;
  /**
   * Set once getTask or getDefaultTask has started a preview task, and cleared by touch-up,
   * pattern or color selection; prepareTemplate sets it to the negation of its initialization
   * flag. While it is false, getTask runs a preview and getDefaultTask adds a reload.
   */
  private boolean previewPending;
  /**
   * Built from this panel at field initialization; it is returned by getFeatureRoomListener and
   * closed by the more button.
   */
  private final SkuPanel.FeatureRoomListener skuListener = new AccessoryPanelSkuHost(this);
  /**
   * The restore of the last image state change (sku pick, preview, list reload). A newer change
   * disposes it, so an older state finishing late cannot replace the newer state's list.
   */
  private Disposable stateRestore = Disposables.disposed();

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflated without attaching; the child views are looked up in onActivityCreated.
    return inflater.inflate(R.layout.panel_accessory, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Views are wired here because initPreviewView reads views from the activity, which is
    // attached by now.
    initViews();
  }

  /**
   * Resets the stylist and the accessory drawings.
   *
   * @param update whether the selected pattern of the sku is applied again
   */
  private void resetAccessories(final boolean update) {
    // Order matters: the subclass state is refreshed before the stylist state is reset, and every
    // drawing control is reset before visibility is applied again.
    Stylist.setApplyEnabled(true);
    refreshState();
    stylist.resetState();
    stylist.refresh();
    clearAccessoryDrawings();
    if (getEditorState() == null) {
      for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getTypes(getBeautyMode())) {
        AccessoryDrawingCtrl.get(type).setVisible(false);
      }
    }
    applyVisibility(true);
    getPanelFrame().setEnabled(true);
    if (update) {
      // The sku's current pattern is looked up in the adapter; when it is not listed (index -1),
      // nothing is applied again.
      final String pattern = skuPanel.getPattern().getId();
      int selectionIndex = patternAdapter.indexOf(pattern);
      if (selectionIndex != -1) {
        final SkuUnit2.PatternHolder accessory = ((AccessoryPatternAdapter.AccessoryPatternItem) patternAdapter.getItemAt(selectionIndex))
                .getData();
        Stylist.getInstance().setPattern(accessory);
        commitSelection();
      }
    }
  }

  /**
   * Leaves the mask unchanged when the color list is null or empty or its first entry is null;
   * otherwise sets the pattern's mask to the color at selectionIndex, which callers take as 0 or a
   * color adapter position.
   */
  private void applyDataItem(final String pattern, final PanelDataCenter.PanelData colorItems, final int selectionIndex) {
    if (colorItems == null || colorItems.size() <= 0 || colorItems.get(0) == null) {
      return;
    }
    stylist.setMask(pattern, colorItems.get(selectionIndex));
  }

  /**
   * Selects the current pattern, then loads its colors and applies it.
   *
   * @param update whether the preview is set up again
   */
  private void refreshAccessories(final boolean update) {
    // With a current path, that path becomes StatusManager's single path and is selected without
    // running selectPattern. The stylist pattern then follows the adapter selection, or EMPTY when
    // nothing matched.
    if (!TextUtils.isEmpty(getCurrentPath())) {
      StatusManager.getInstance().setSinglePath(getCurrentPath());
      selectAccessory(getCurrentPath(), false);
      SkuUnit2.PatternHolder accessory = patternAdapter.hasSelection()
              ? ((AccessoryPatternAdapter.AccessoryPatternItem) patternAdapter.getSelectedItem()).getData()
              : SkuUnit2.PatternHolder.EMPTY;
      Stylist.getInstance().setPattern(accessory);
    } else {
      selectAccessory(skuPanel.getPattern().getId(), false);
    }
    // Read after either branch, so it is the id of whatever ended up selected, or of EMPTY when
    // nothing is selected.
    final String pattern = (patternAdapter.hasSelection()
            ? ((AccessoryPatternAdapter.AccessoryPatternItem) patternAdapter.getSelectedItem()).getData()
            : SkuUnit2.PatternHolder.EMPTY).getId();
    // Colors for the pattern are loaded first, so colorAdapter holds this pattern's data when
    // applyAccessory reads it.
    addDisposable(loadPanelData(pattern)
            .subscribe(() -> applyAccessory(pattern, update), ErrorConsumers.DEFAULT));
  }

  /**
   * A mask from the subclass wins over the color list, and a null pattern id also goes straight to
   * setMask. Otherwise the first color is applied. Then the color selection is synced and the
   * preview is run.
   */
  private void applyAccessory(final String pattern, final boolean update) throws Exception {
    final YMKPrimitiveData.Mask mask = getMask();
    if (mask != null || pattern == null) {
      stylist.setMask(pattern, mask);
    } else {
      applyDataItem(pattern, colorAdapter.getData(), 0);
    }
    syncMaskForPattern(pattern);
    updatePreview(update);
  }

  /**
   * Any Throwable from StatusManager is logged and turned into -1, so building a task never fails
   * on the face lookup.
   */
  static int getFaceIndex() {
    try {
      return StatusManager.getInstance().getFaceIndex();
    } catch (Throwable ex) {
      Log.e("AccessoryPanel", "faceIndex exception: " + ex);
      return -1;
    }
  }

  /**
   * Runs in two stages: a preview task on the subclass's editor, then, if the panel is still
   * active, the selection is refreshed and a committed task on the edit center's data runs. When
   * the subclass has no editor state, it stops after setting the stylist pattern.
   */
  private void updatePreview(final boolean doSetup) {
    // All drawings are cleared only when no accessory is selected; the per-mode drawing controls
    // are reset in every case.
    if (!hasSelectedAccessory()) {
      AccessoryDrawingCtrl.clearAll();
    }
    clearAccessoryDrawings();
    BeautifierTaskInfo taskInfo = getBuilder().preview().build();
    Stylist.StylistTask stylistTask = new Stylist.StylistTask.Builder(createEditor(), taskInfo).setCommit(true).build();
    applyRequest(stylistTask, new FutureCallbackAdapter<BeautifierTaskInfo>() {
      @Override
      public void onSuccess(BeautifierTaskInfo result) {
        // The result is dropped when the panel is no longer active, so no views are touched after
        // it has left.
        if (isPanelActive()) {
          applyResult(doSetup);
        }
      }

      @Override
      public void onFailure(Throwable t) {
      }

      private void applyResult(final boolean setup) {
        selectAccessory(getCurrentPath(), false);
        SkuUnit2.PatternHolder pattern = patternAdapter.hasSelection()
                ? ((AccessoryPatternAdapter.AccessoryPatternItem) patternAdapter.getSelectedItem()).getData()
                : SkuUnit2.PatternHolder.EMPTY;
        Stylist.getInstance().setPattern(pattern);
        if (getEditorState() == null) {
          return;
        }
        BeautifierTaskInfo.Builder builder = getBuilder();
        // With setup, the committed task reloads and applies every feature, not only the preview.
        if (setup) {
          builder.reload().applyAll();
        }
        BeautifierTaskInfo taskInfo = builder.build();
        stylist.commitChanges(true);
        getPanelFrame().setEnabled(true);
        Stylist.StylistTask stylistTask = new Stylist.StylistTask.Builder(new DataEditCenter(getEditCenter()), taskInfo)
                .setEffect(getStylistType()).setCommit(true).build();
        // Without setup the task redraws the state shown (a history step or the panel's reload):
        // it is on the photo already, so it is not saved as a new step.
        applyRequest(stylistTask, setup ? defaultApplyCallback : redrawCallback);
      }
    });
  }

  private void initViews() {
    // The manual editing button is hidden here and again in onIndexChanged.
    findView(R.id.editingManualButton).setVisibility(View.GONE);
    patternRecyclerView = (RecyclerView) findView(R.id.patternRecyclerView);
    colorRecyclerView = (RecyclerView) findView(R.id.colorRecyclerView);
    initMoreButton();
    initPreviewView();
    initCategoryTabs();
    initSkuPanel();
  }

  private void initMoreButton() {
    moreButtonUnit = new BeautyModeUnit(findView(R.id.moreButtonView), getBeautyMode());
    // The click goes through clickHelper, which the delete button also blocks.
    moreButtonUnit.setOnClickListener(clickHelper().wrap(this::onMoreButtonClicked));
  }

  /**
   * The buy list and sku panel are closed and the listener is told before the download page opens
   * over the panel.
   */
  private void onMoreButtonClicked(final View v) {
    patternAdapter.hideBuyList();
    skuPanel.hidePanel();
    skuListener.onClose();
    openDownloadPage();
  }

  private void updateMoreButton() {
    moreButtonUnit.setVisibility(shouldShowMoreButton() ? View.VISIBLE : View.GONE);
  }

  /**
   * The more button is shown only for a built-in sku, and never in HAT mode.
   */
  private boolean shouldShowMoreButton() {
    return skuPanel.isBuiltin() && getBeautyMode() != BeautyMode.HAT;
  }

  private void initPreviewView() {
    final ImageViewer imageViewer = (ImageViewer) ObjectUtils.requireNonNull(getActivity()).findViewById(R.id.panZoomViewer);
    final View toolbar = getActivity().findViewById(R.id.topToolBar);
    final View previewView = findView(R.id.accessoryPreviewView);
    // Top padding is the toolbar's current height; bottom padding is the bottom bar height plus
    // the minimum panel height. The drawing area sits between the two bars.
    previewView.setPadding(0,
            toolbar.getHeight(),
            0,
            (int) DimensionUtils.sum(new int[]{R.dimen.edit_bottom_bar_height, R.dimen.edit_panel_min_height}));
    AccessoryView accessoryView = (AccessoryView) previewView.findViewById(R.id.accessoryView);
    // Delete marks the event applied, blocks clicks, returns the flipper to the pattern page
    // (child 0), and posts clearAccessory to the UI thread.
    accessoryView.setOnDeleteClickListener(new AccessoryView.OnDeleteClickListener() {
      @Override
      public void onDeleteClick() {
        stopDrawingEvents();
        clickHelper().block();
        if (categoryFlipper.getDisplayedChild() != 0) {
          categoryFlipper.setDisplayedChild(0);
        }
        Globals.runOnUiThread(() -> clearAccessory());
      }

      @Override
      public boolean isBlocked() {
        return clickHelper().isBlocked();
      }
    });
    accessoryView.setImageViewer(imageViewer);
    // Registers the view with the static drawing controller; onDestroyView unregisters it by
    // setting null.
    AccessoryDrawingCtrl.setAccessoryView(accessoryView);
    accessoryView.setOnTouchListener(new AccessoryView.OnAccessoryTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        // Only ACTION_UP stores and applies; every event is consumed by returning true.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
          storePlacements();
          previewPending = false;
          applyIfSelected();
        }
        return true;
      }

      // Hands the placement drawn on the preview over to the stylist.
      private void storePlacements() {
        // Only types that VenusHelper reports as holding an accessory are stored.
        for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getTypes(getBeautyMode())) {
          if (!VenusHelper.getInstance().hasAccessory(type)) {
            continue;
          }
          AccessoryDrawingCtrl ctrl = AccessoryDrawingCtrl.get(type);
          // The placement is read before reset and set again after it, so the value stored last is
          // the one read before the reset.
          AccessoryPlacement placement = ctrl.getPlacement();
          AccessoryDrawingCtrl.setPlacement(type, placement);
          ctrl.setVisible(false);
          ctrl.reset();
          AccessoryDrawingCtrl.setPlacement(type, placement);
        }
      }

      private void applyIfSelected() {
        // The selection check runs on the background scheduler and its result is handled on the
        // main thread, where the task is applied only if the panel is still active and an
        // accessory is selected.
        addDisposable(Single.fromCallable((Callable<Boolean>) () -> hasSelectedAccessory())
                .subscribeOn(AppSchedulers.BACKGROUND)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(selected -> {
                  if (isPanelActive() && selected) {
                    applyAccessoryFromTask();
                  }
                }));
      }
    });
  }

  private boolean isPanelActive() {
    // Both the activity's and this fragment's checker must pass; async callbacks use this to drop
    // work that arrives after the panel has gone.
    return PermissionChecker.of(PermissionChecker.of(getActivity()), PermissionChecker.of(this)).pass();
  }

  /**
   * The frame on which the user places the accessory.
   */
  private View getPanelFrame() {
    return findView(R.id.accessoryPreviewView);
  }

  /**
   * The top toolbar the editor holds in its topToolBar slot.
   */
  private TopToolBar getTopToolBar() {
    // Throws if the fragment has no activity.
    return (TopToolBar) ObjectUtils.requireNonNull(getActivity()).getSupportFragmentManager()
            .findFragmentById(R.id.topToolBar);
  }

  private boolean hasSelectedAccessory() {
    // True only when the sku's pattern id is non-empty and PanelDataCenter knows that pattern.
    return !TextUtils.isEmpty(skuPanel.getPattern().getId())
            && PanelDataCenter.hasPattern(skuPanel.getPattern().getId());
  }

  private void clearAccessory() {
    // Order: the list moves to its default item, the tabs hide (null list), the drawings clear,
    // the sku and stylist patterns reset to EMPTY, then a committed preview redraws the photo.
    deselectPattern();
    updateTabVisibility(null);
    AccessoryDrawingCtrl.clearAll();
    resetSelection();
    updateAccessoryPreview();
  }

  private void resetSelection() {
    skuPanel.setPattern(SkuUnit2.PatternHolder.EMPTY);
    Stylist.getInstance().setPattern(SkuUnit2.PatternHolder.EMPTY);
  }

  private void deselectPattern() {
    // The first default position is selected and scrolled to; if there is none, the selection is
    // left as it was.
    for (int i = 0; i < patternAdapter.getItemCount(); i++) {
      if (patternAdapter.isDefaultPosition(i)) {
        patternAdapter.setSelectedPosition(i);
        RecyclerViewUtils.scrollWhenLaidOut(patternRecyclerView, i, true);
        return;
      }
    }
  }

  private void initSkuPanel() {
    skuPanel = new SkuUnit2.Builder(this).setSeriesListener(this::onSkuChanged).build();
  }

  /**
   * update is true when the new sku's pattern is not the current path, so the flipper returns to
   * the pattern page and, after the first load, the sku's pattern is applied through
   * selectPattern. The second argument false makes reloadPanelData create a new pattern adapter.
   */
  private void onSkuChanged(final SkuUnit2 sku, final SkuMetadata data, final boolean swap) {
    showDefaultProduct(sku);
    updateMoreButton();
    addDisposable(reloadPanelData(!isSelectedSku(sku), false).subscribe(() -> {
    }, ErrorConsumers.DEFAULT));
  }

  private boolean isSelectedSku(final SkuUnit2 sku) {
    return ObjectUtils.equals(getCurrentPath(), sku.getPattern().getId());
  }

  @Override
  public void onIndexChanged(final SkuUnit2 sku, final int selectionIndex) {
    super.onIndexChanged(sku, selectionIndex);
    AccessoryDrawingCtrl.clearAll();
    findView(R.id.editingManualButton).setVisibility(View.GONE);
  }

  /**
   * update resets the flipper and is passed to loadAccessoryData. setup is passed to
   * prepareSelection, where true rebuilds the existing adapter and false creates a new one. The
   * busy session closes in doFinally on success, error or disposal.
   */
  private Completable reloadPanelData(final boolean update, final boolean setup) {
    if (update) {
      categoryFlipper.setDisplayedChild(0);
    }
    final BusySession errorDialog = getBusySession();
    // The list is fetched on io; the adapter is swapped on the main thread, where the restore's preview reads it.
    return Single.fromCallable((Callable<List>) this::fetchAccessoryList).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable(items -> prepareSelection(setup, items))
            .observeOn(AndroidSchedulers.mainThread())
            .andThen(Completable.fromCallable((Callable<Object>) () -> loadAccessoryData(update)))
            .doFinally(errorDialog::close);
  }

  private List fetchAccessoryList() throws Exception {
    return skuPanel.getPatterns();
  }

  /**
   * For a sku whose id is "Perfect", the items are filtered by UnitLookup for this beauty mode;
   * otherwise they are copied. A true update needs an existing patternAdapter, because it only
   * rebuilds its items.
   */
  private CompletableSource prepareSelection(final boolean update, final List items) throws Exception {
    List<SkuUnit2.PatternHolder> patterns;
    if ("Perfect".equals(skuPanel.getSku().getSkuId())) {
      patterns = UnitLookup.filterItems(getBeautyMode(), items);
    } else {
      patterns = new ArrayList<>(items);
    }
    return update ? patternAdapter.buildItems(patterns).toCompletable() : initPatternAdapter(patterns);
  }

  /**
   * The pattern tab is selected first. The first call resets and refreshes everything; later calls
   * only select the sku's pattern, through selectPattern when update is true.
   * Completable.fromCallable discards the returned value; only a thrown exception fails the chain.
   */
  private Object loadAccessoryData(final boolean update) throws Exception {
    tabUnit.selectTab(tabListener);
    if (initialLoad) {
      resetAccessories(update);
      refreshAccessories(update);
      initialLoad = false;
    } else {
      selectAccessory(skuPanel.getPattern().getId(), update);
    }
    return Completable.complete();
  }

  @Override
  public boolean isAvailable() {
    return !initialLoad;
  }

  /**
   * The new adapter replaces the old one at once, but it is attached to the RecyclerView only in
   * initAdapters, after its items are built.
   */
  private Completable initPatternAdapter(final List<SkuUnit2.PatternHolder> patterns) {
    patternAdapter = new AccessoryPatternAdapter(this, patternRecyclerView);
    return patternAdapter.buildItems(patterns).toCompletable().observeOn(AndroidSchedulers.mainThread())
            .andThen(Completable.fromCallable((Callable<Object>) this::initAdapters));
  }

  private Object initAdapters() throws Exception {
    // Taps are routed by view type: the "none" item clears the accessory and a pattern item
    // selects it.
    patternAdapter.setTriggerListener(AccessoryPatternAdapter.ViewType.NONE.ordinal(), this::onNoneTapped);
    patternAdapter.setTriggerListener(AccessoryPatternAdapter.ViewType.PATTERN.ordinal(), this::onPatternTapped);
    final SkuUnit sku = new SkuUnit(skuPanel.getPanel()) {
      @Override
      protected void onItemDeleted(boolean current, final String pattern) {
        // When the current item is deleted, the adapter's selected item is applied again through
        // selectPattern.
        if (current) {
          selectAccessory(((AccessoryPatternAdapter.AccessoryPatternItem) patternAdapter.getSelectedItem()).getGuid(), true);
        }
      }
    };
    sku.attachTouchListener(patternAdapter, new SkuUnit.TouchInterceptor() {
      @Override
      public boolean isBlocking() {
        // Touches on the list are blocked while a non-deleted sku is shown; a blocked touch hides
        // the sku panel.
        return SkuUnit2.isNonDeletedSkuShown();
      }

      @Override
      public void setListener(final BarrierView.OnBarrierTouchListener e) {
        getEditViewActivity().showBarrier(patternRecyclerView, e);
      }

      @Override
      public void onBlocked() {
        skuPanel.hidePanel();
      }
    });
    sku.attachWidget(patternAdapter);
    // Set last, so the list shows the adapter only after its listeners and the sku widget are
    // attached.
    patternRecyclerView.setAdapter(patternAdapter);
    return Completable.complete();
  }

  private boolean onNoneTapped(final ViewHolderFactories.BaseViewHolder holder) {
    // Tapping "none" when it is already selected changes nothing, but the tap is still consumed.
    if (holder.getPosition() != patternAdapter.getSelectedPosition()) {
      stopDrawingEvents();
      clearAccessory();
    }
    return true;
  }

  private boolean onPatternTapped(final ViewHolderFactories.BaseViewHolder holder) {
    stopDrawingEvents();
    selectPattern(holder.getPosition());
    return true;
  }

  /**
   * Marks the color, clears previewPending, applies that color as the mask of the selected
   * pattern, redraws the sku's drawings and commits a preview.
   */
  private void selectColor(final int selectionIndex) {
    colorAdapter.setSelectedPosition(selectionIndex);
    previewPending = false;
    String pattern = ((BasePatternAdapter.PatternItem) patternAdapter.getItemAt(patternAdapter.getSelectedPosition()))
            .getGuid();
    applyDataItem(pattern, colorAdapter.getData(), selectionIndex);
    applyVisibility(true);
    clearAccessoryDrawings();
    applyDrawingForSku(pattern);
    updateAccessoryPreview();
  }

  private void initCategoryTabs() {
    categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
    // The tab list is pattern then color, so a tab's position is also the flipper child index: 0
    // for patterns, 1 for colors.
    final FeatureTabUnit.TabItem colorItem = new FeatureTabUnit.ColorTab() {
      @Override
      public void onTabSelected(final View v, final int position, final boolean smooth) {
        categoryFlipper.setDisplayedChild(position);
        if (colorRecyclerView != null) {
          // On switching, the list scrolls to its adapter's current selection.
          RecyclerViewUtils.scrollToPosition(colorRecyclerView, ((ViewHolderFactories)
                  colorRecyclerView.getAdapter()).getSelectedPosition());
        }
      }
    };
    tabListener = new FeatureTabUnit.PatternTab() {
      @Override
      public void onTabSelected(final View v, final int position, final boolean smooth) {
        categoryFlipper.setDisplayedChild(position);
        if (patternRecyclerView != null) {
          RecyclerViewUtils.scrollToPosition(patternRecyclerView, ((ViewHolderFactories)
                  patternRecyclerView.getAdapter()).getSelectedPosition());
        }
      }
    };
    tabUnit = new FeatureTabUnit(getView()) {
      @Override
      protected List<FeatureTabUnit.TabItem> getTabs() {
        return Arrays.asList(tabListener, colorItem);
      }
    };
    tabUnit.bindTabClicks();
  }

  private void openDownloadPage() {
    final Intent intent = new Intent();
    // The subclass fills the target first; the two extras set after it override any it set under
    // the same keys.
    fillDownloadIntent(intent);
    intent.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);
    DownloadUseUtils.setUseAfterDownload(intent, true);
    startActivity(intent);
  }

  /**
   * Mask data is fetched on io and the color adapter is built on the main thread. Callers read
   * colorAdapter only after this completes.
   */
  private Completable loadPanelData(final String pattern) {
    return Single.fromCallable((Callable<PanelDataCenter.DataList>) () -> fetchPanelData(pattern)).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable(this::applyColorData)
            .compose(RxHangUpCompletable.create(PermissionChecker.of(PermissionChecker.of(this), PermissionChecker.of(getActivity()))));
  }

  private static PanelDataCenter.DataList fetchPanelData(final String pattern) throws Exception {
    return PanelDataCenter.getMaskData(pattern);
  }

  private CompletableSource applyColorData(final PanelDataCenter.DataList mask) throws Exception {
    FragmentActivity activity = getActivity();
    // The adapter is replaced only while the activity check passes; otherwise the previous color
    // adapter stays.
    if (PermissionChecker.of(activity).pass()) {
      colorAdapter = new AccessoryColorAdapter(activity, mask);
      colorAdapter.setTriggerListener(AccessoryColorAdapter.ViewType.COLOR.ordinal(), this::onColorSelected);
      colorRecyclerView.setAdapter(colorAdapter);
      updateTabVisibility(colorAdapter.getData());
    }
    return Completable.complete();
  }

  private boolean onColorSelected(final ViewHolderFactories.BaseViewHolder holder) {
    // Tapping the color that is already selected returns false and applies nothing.
    if (holder.getPosition() != colorAdapter.getSelectedPosition()) {
      stopDrawingEvents();
      selectColor(holder.getPosition());
      return true;
    }
    return false;
  }

  private void selectPattern(final int selectionIndex) {
    // Inactive panels and taps on the selected position are ignored, so repeated taps do not
    // reload the colors.
    if (!isPanelActive() || selectionIndex == patternAdapter.getSelectedPosition()) {
      return;
    }
    previewPending = false;
    final TopToolBar toolbar = getTopToolBar();
    // The toolbar stays disabled until finishSelection, which runs after this pattern's colors
    // have loaded.
    toolbar.setEnabled(false);
    patternAdapter.setSelectedPosition(selectionIndex);
    final AccessoryPatternAdapter.AccessoryPatternItem pattern = (AccessoryPatternAdapter.AccessoryPatternItem) patternAdapter
            .getItemAt(selectionIndex);
    pattern.refresh();
    skuPanel.setPattern(pattern.getData());
    final String item = pattern.getGuid();
    StatusManager.getInstance().setSinglePath(item);
    Stylist.getInstance().setPattern(((AccessoryPatternAdapter.AccessoryPatternItem) patternAdapter.getSelectedItem()).getData());
    // The current path becomes this pattern before its colors load, so later isSelectedSku checks
    // compare against it.
    loadPanelData(item).subscribe(CompletableObservers.create(() -> finishSelection(toolbar, item)));
  }

  private void finishSelection(final TopToolBar toolbar, final String pattern) throws Exception {
    // Re-enabled before the active check, so a panel that has left does not keep the toolbar
    // disabled.
    toolbar.setEnabled(true);
    if (!isPanelActive()) {
      return;
    }
    syncMaskForPattern(pattern);
    YMKPrimitiveData.Mask mask = stylist.getMask(pattern);
    // A known mask means syncMaskForPattern has selected its color, so selectColor applies that
    // color again; otherwise the first color is applied and the preview is redrawn by hand.
    if (mask != null) {
      selectColor(colorAdapter.getSelectedPosition());
    } else {
      applyDataItem(pattern, colorAdapter.getData(), 0);
      applyVisibility(true);
      clearAccessoryDrawings();
      applyDrawingForSku(pattern);
      updateAccessoryPreview();
    }
  }

  private void clearAccessoryDrawings() {
    for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getTypes(getBeautyMode())) {
      AccessoryDrawingCtrl.get(type).reset();
    }
  }

  private void updateTabVisibility(final PanelDataCenter.PanelData list) {
    // For example, one color hides the tabs and two colors show them, but only while an accessory
    // is selected.
    boolean visible = hasSelectedAccessory() && list != null && list.size() > 1;
    findView(R.id.tabContainerView).setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  private void updateToolBar() {
    final int selectionIndex = patternAdapter.getSelectedPosition();
    // Nothing selected (-1) or the default item shows the sku id with an empty product; a real
    // pattern shows the sku's default product.
    if (selectionIndex != -1 && !patternAdapter.isDefaultPosition(selectionIndex)) {
      showDefaultProduct(skuPanel);
    } else {
      showProduct(skuPanel.getSku().getSkuId(), "");
    }
  }

  @Override
  public void onImageStateChanged(final ImageStateChangedEvent e) {
    super.onImageStateChanged(e);
    final SessionState session = e.getSessionState();
    // Events that do not change the state are ignored.
    if (!e.hasStateChanged()) {
      return;
    }
    // The previous restore is disposed before the new one starts, so only the latest state reloads
    // the list.
    stateRestore.dispose();
    addDisposable(stateRestore = skuPanel.pickSession(session).andThen(Completable.defer(this::onImageStateChanged))
            .subscribe(this::onPanelReloaded, ErrorConsumers.DEFAULT));
  }

  /**
   * The preview is prepared before the list reload; the reload builds a new pattern adapter and,
   * after the first load, selects the sku's pattern without reapplying it.
   */
  private Completable onImageStateChanged() throws Exception {
    prepareAccessoryPreview();
    return reloadPanelData(false, false);
  }

  private void onPanelReloaded() throws Exception {
    // Colors for the sku's pattern load before the color selection follows the editor state's
    // mask; the toolbar updates at once without waiting.
    addDisposable(loadPanelData(skuPanel.getPattern().getId()).subscribe(() -> {
      if (getMask() != null) {
        syncColorForMask(getEditorState().getMask());
      }
    }, ErrorConsumers.DEFAULT));
    updateToolBar();
  }

  private void updateAccessoryPreview() {
    final TopToolBar toolBar = getTopToolBar();
    // The toolbar is disabled until the style future completes; if building or submitting the task
    // throws, the error is logged and the toolbar is re-enabled here instead.
    toolBar.setEnabled(false);
    updateToolBar();
    commitSelection();
    getPanelFrame().setEnabled(true);
    try {
      BeautifierTaskInfo taskInfo = getBuilder().reload().applyAll().build();
      stylist.commitChanges(true);
      FutureHelper.addCallback(applyStyle(new Stylist.StylistTask.Builder(new DataEditCenter(getEditCenter()),
              taskInfo)
              .setEffect(getStylistType())
              .setCommit(true)
              .setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
              .build()),
              new FutureCallbackAdapter<BeautifierTaskInfo>() {
        @Override
        public void onComplete() {
          toolBar.setEnabled(true);
        }
      });
    } catch (Throwable ex) {
      Log.logException("AccessoryPanel", "updatePreview", ex);
      toolBar.setEnabled(true);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Null until the first reload has built the adapter.
    if (patternAdapter != null) {
      patternAdapter.notifyDataSetChanged();
    }
  }

  @Override
  protected Completable prepareTemplate(final TemplateData data) {
    // loadSkuUnit yields the initialization flag for handleFlag; the more button and toolbar are
    // updated only after the reload completes.
    return loadSkuUnit(skuPanel).flatMapCompletable(this::handleFlag).doOnComplete(this::updateBarVisibility);
  }

  private CompletableSource handleFlag(final Boolean initialization) throws Exception {
    // On initialization the existing adapter is rebuilt and previewPending cleared; otherwise a
    // new adapter is built and previewPending set.
    previewPending = !initialization;
    return reloadPanelData(initialization, false);
  }

  private void updateBarVisibility() throws Exception {
    updateMoreButton();
    updateToolBar();
  }

  /**
   * Runs a preview task the first time; later calls fall back to the base task.
   */
  @Override
  public ListenableFuture<BeautifierTaskInfo> getTask() {
    ListenableFuture<BeautifierTaskInfo> task = null;
    // "First time" means the first call since previewPending was last cleared. The returned future
    // is set with the info built here, after the base task has been started in onComplete; its own
    // future is not used.
    if (!previewPending) {
      previewPending = true;
      commitSelection();
      getPanelFrame().setEnabled(false);
      final BeautifierTaskInfo info = getBuilder().reload().preview().build();
      final Stylist.StylistTask stylistTask = new Stylist.StylistTask.Builder(new DataEditCenter(getEditCenter()), info).build();
      final SettableFuture<BeautifierTaskInfo> futureTask = SettableFuture.create();
      applyRequest(stylistTask, new FutureCallbackAdapter<BeautifierTaskInfo>() {
        @Override
        public void onSuccess(BeautifierTaskInfo result) {
          onTaskApplied(result);
        }

        @Override
        public void onComplete() {
          AccessoryPanelBase.super.getTask();
          futureTask.set(info);
        }

        @Override
        public void onFailure(Throwable t) {
        }
      });
      task = futureTask;
    } else {
      // While a preview is pending, drawings are paused rather than reset before the base task
      // runs.
      clearAccessoryState();
      task = super.getTask();
    }
    return task;
  }

  private void applyAccessoryFromTask() {
    // Applies a reload task for the current face directly on the stylist, with no busy text or
    // commit flag.
    stylist.applyTask(getBuilder().reload().build());
  }

  @Override
  public void onDestroyView() {
    ((AccessoryView) findView(R.id.accessoryView)).clear();
    AccessoryDrawingCtrl.setAccessoryView((AccessoryView) null);
    getPanelFrame().setEnabled(false);
    clearAccessoryDrawings();
    applyVisibility(true);
    Stylist.releaseResources();
    super.onDestroyView();
  }

  /**
   * Selects the pattern with the given id. If it is not listed, the first
   * pattern of a built-in sku is taken instead.
   */
  private void selectAccessory(final String model, final boolean update) {
    // A null or empty model is looked up as "". The selection is cleared first, so no match on a
    // non-built-in sku, or a list holding only the "none" item, leaves nothing selected; otherwise
    // the first accessory after "none" is taken.
    int selectionIndex = patternAdapter.indexOf(TextUtils.isEmpty(model) ? "" : model);
    patternAdapter.clearSelection();
    if (selectionIndex == -1) {
      if (patternAdapter.getItemCount() <= 1
              || !skuPanel.isBuiltin()) {
        return;
      }
      selectionIndex = 1;
    }
    // With update, selectPattern also loads the colors and redraws; without it, only the list
    // selection moves.
    RecyclerViewUtils.scrollToPosition(patternRecyclerView, selectionIndex);
    if (update) {
      selectPattern(selectionIndex);
    } else {
      patternAdapter.setSelectedPosition(selectionIndex);
    }
  }

  /**
   * Selects the color matching the stylist mask of @a pattern, or the first color.
   */
  private void syncMaskForPattern(final String pattern) {
    // For example, a mask that is not in the color list, or no mask at all, selects index 0.
    // colorAdapter must already exist.
    int selectionIndex = 0;
    YMKPrimitiveData.Mask mask = stylist.getMask(pattern);
    if (mask != null) {
      final int newSelection = colorAdapter.indexOf(mask);
      selectionIndex = (newSelection != -1) ? newSelection : 0;
    }
    colorAdapter.setSelectedPosition(selectionIndex);
    colorRecyclerView.smoothScrollToPosition(selectionIndex);
  }

  /**
   * Selects the color matching @a mask, or clears the color selection.
   */
  private void syncColorForMask(final YMKPrimitiveData.Mask mask) {
    // A mask that is not in the list leaves no color selected, unlike syncMaskForPattern, which
    // falls back to the first color.
    final int selectionIndex = colorAdapter.indexOf(mask);
    if (selectionIndex == -1) {
      colorAdapter.clearSelection();
    } else {
      colorAdapter.setSelectedPosition(selectionIndex);
    }
  }

  /**
   * Runs a preview task for the current image and completes with its task info.
   */
  @Override
  public ListenableFuture<BeautifierTaskInfo> getDefaultTask() {
    final SettableFuture<BeautifierTaskInfo> futureTask = SettableFuture.create();
    // An inactive panel gets a future that has already failed, and no task runs.
    if (!isPanelActive()) {
      futureTask.setException(new Throwable("activity or panel is not available."));
      return futureTask;
    }
    commitSelection();
    BeautifierTaskInfo.Builder builder = getBuilder().preview();
    // A reload is added only when no preview is pending; previewPending is then set in either
    // case.
    if (!previewPending) {
      builder.reload();
    }
    previewPending = true;
    final BeautifierTaskInfo info = builder.build();
    final Stylist.StylistTask stylistTask = new Stylist.StylistTask.Builder(new DataEditCenter(getEditCenter()), info).build();
    applyRequest(stylistTask, new FutureCallbackAdapter<BeautifierTaskInfo>() {
      @Override
      public void onSuccess(BeautifierTaskInfo result) {
        onTaskApplied(result);
      }

      @Override
      public void onComplete() {
        // The future is set with the info built here, not the result passed to onSuccess.
        futureTask.set(info);
      }

      @Override
      public void onFailure(Throwable t) {
      }
    });
    return futureTask;
  }

  /**
   * Compared with the sku pattern id in isSelectedSku and set as StatusManager's single path.
   */
  abstract String getCurrentPath();

  /**
   * A non-null mask takes precedence over the color list in applyAccessory.
   */
  abstract YMKPrimitiveData.Mask getMask();

  /**
   * Called in resetAccessories before the stylist state is reset.
   */
  abstract void refreshState();

  /**
   * Called before every preview or committed stylist task.
   */
  abstract void commitSelection();

  /**
   * Fills the @a intent with the parameters for launching the download page.
   */
  abstract void fillDownloadIntent(final Intent intent);

  @Override
  public SkuPanel.FeatureRoomListener getFeatureRoomListener() {
    return skuListener;
  }

  @Override
  protected void onReload() {
    // setup true rebuilds the items of the existing pattern adapter instead of creating one.
    addDisposable(reloadPanelData(false, true).subscribe(() -> {
    }, ErrorConsumers.DEFAULT));
  }

  @Override
  public ListenableFuture<BeautifierTaskInfo> getPaletteTask() {
    // The preview runs asynchronously; the returned future is already complete, with plain builder
    // info, and does not wait for it.
    updatePreview(false);
    return Futures.immediateFuture(getBuilder().build());
  }

  @Override
  public ListenableFuture<BeautifierTaskInfo> getCustomTask() {
    return getDefaultTask();
  }

  private ListenableFuture<BeautifierTaskInfo> prepareAccessoryPreview() {
    // Without editor state, the sku's metadata is applied instead; an editor state that is present
    // but disabled leaves the frame disabled.
    if (getEditorState() != null) {
      getPanelFrame().setEnabled(true);
    } else {
      applyMetadata(skuPanel.getSku());
    }
    if (getEditorState() != null && !getEditorState().isEnabled()) {
      getPanelFrame().setEnabled(false);
    }
    reloadEditor();
    clearAccessoryState();
    return getPaletteTask();
  }

  private void clearAccessoryState() {
    for (final AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getTypes(getBeautyMode())) {
      // Pauses each control of this beauty mode; clearAccessoryDrawings resets them instead.
      AccessoryDrawingCtrl.get(type).pause();
    }
  }

  @Override
  public ListenableFuture<BeautifierTaskInfo> getSkuTask() {
    // After the default task completes, the frame is disabled and the drawings reset on the
    // completing thread.
    return Futures.transform(getDefaultTask(), info -> finishTask(info), MoreExecutors.directExecutor());
  }

  private BeautifierTaskInfo finishTask(final BeautifierTaskInfo info) {
    getPanelFrame().setEnabled(false);
    clearAccessoryDrawings();
    return info;
  }

  private static void stopDrawingEvents() {
    // Marks the apply event as applied; called before each user-driven change.
    YMKApplyBaseEvent.markApplied();
  }

  private static BeautifierTaskInfo.Builder getBuilder() {
    // Each task targets the current face, or -1 when the face lookup throws.
    return BeautifierTaskInfo.builder().faceIndex(AccessoryPanelBase.getFaceIndex());
  }

  /**
   * Invoked by AccessoryPanelSkuHost.sendFeatureEvent.
   */
  abstract void logFeatureEvent();

  /**
   * The effect set on every committed stylist task.
   */
  abstract Stylist.StylistEffect getStylistType();

  /**
   * The editor used by the first, uncommitted stage of updatePreview.
   */
  abstract DataEditCenter createEditor();

  /**
   * Null is treated as having no editor state: drawings are hidden, metadata is applied and the
   * committed stage is skipped.
   */
  abstract DataEditCenter.DataEditorState getEditorState();

  abstract void reloadEditor();

  abstract void applyMetadata(final SkuMetadata metadata);

  /**
   * Called after the drawings are reset, to draw the accessory for the pattern.
   */
  abstract void applyDrawingForSku(final String pattern);

  abstract void applyVisibility(final boolean enabled);

  @Override
  public boolean isActive() {
    // Also inactive while the top toolbar is busy.
    return isPanelActive() && !getTopToolBar().isBusy();
  }

  @Override
  public void onItemDownloaded(int pos) {
    // The downloaded item is scrolled into view and selected; selectPattern ignores it if it is
    // already selected.
    patternRecyclerView.scrollToPosition(pos);
    selectPattern(pos);
  }

}
