/*
 * Drives the eyeliner editing panel: it loads a series' palettes and patterns off the main thread,
 * shows them in two grids behind a color tab and a pattern tab, and turns each pick into a Stylist
 * setup, a saved edit state and a preview render. Loading is chained: runPaletteTask fills the
 * palette grid, then runPatternTask rebuilds the pattern adapter, sets the series pattern and runs
 * a small task object that sets the intensity, and each step closes a busy session. The shared
 * state is skuSeries, the two adapters, the seek bar and the edit center, and palette position 0
 * is handled apart throughout. A color picker unit keeps adjusted colors in a repository keyed by
 * palette and pattern, and updatePreview uses its pending colors in place of the session's.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeliner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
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
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BeautyModeUnit;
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
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ItemBase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.AsyncLoader;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ViewUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;

public class EyelinerPanel extends EditingSessionPanel {

  private static final String TAG = "EyelinerPanel";

  /**
   * Wraps the series panel: it attaches both adapters to their grids and reports deletions, which
   * re-run the current pattern pick.
   */
  private SkuUnit skuGridHelper;

  private BeautyModeUnit beautyModeUnit;

  private RecyclerView colorGridView;

  private RecyclerView patternGridView;

  private ViewFlipper categoryFlipper;

  /**
   * Rebuilt on every palette load by setPalettes, so its listeners are bound again each time;
   * isFirstPalette reads its selected position.
   */
  private EyelinerPaletteAdapter paletteAdapter;

  /**
   * Replaced by loadPatternsAsync on each pattern load; refreshPatterns must run afterwards to
   * bind listeners and attach the new adapter to the grid.
   */
  private EyelinerPatternAdapter patternAdapter;

  /**
   * Pattern sources for runPatternTask: the first keeps the series' current pattern, the second
   * keeps the grid's selection when it is still listed.
   */
  private final CurrentPatternTask currentPatternTask = new CurrentPatternTask();

  private final CurrentPatternTask selectedPatternTask = new PatternSelectTask();

  /**
   * Hooks run by runPatternTask after the pattern grid is synced: do nothing, apply the seek bar
   * intensity, reset the intensity, or reload it from the edit session.
   */
  private final EmptyTask emptyTask = new EmptyTask();

  private final EmptyTask intensityApplyTask = new IntensityApplyTask();

  private final EmptyTask intensityResetTask = new IntensityResetTask();

  private final EmptyTask paletteReloadTask = new PaletteReloadTask();

  /**
   * Package-private so EyelinerSkuListener can return it; built in initSkuSeries from
   * onActivityCreated and read by the loading, selection and preview methods.
   */
  SkuUnit2 skuSeries;

  private SeekBarUnit seekBarUnit;

  /**
   * Set when the beauty mode unit opens the category download, so the next onResume reloads the
   * pattern grid once and clears it.
   */
  private boolean needsPatternMenu;

  private final SkuPanel.FeatureRoomListener skuListener = new EyelinerSkuListener(this);

  @Override
  public BeautyMode getBeautyMode() {
    return BeautyMode.EYE_LINES;
  }

  @Override
  protected Completable prepareTemplate(TemplateData template) {
    // Cleared here so a flag left from an earlier template does not trigger a pattern reload on
    // resume.
    needsPatternMenu = false;
    // loadSkuUnit yields whether the pick must be applied; onPickItem then builds the grids with
    // that flag.
    return loadSkuUnit(skuSeries).flatMapCompletable(this::onPickItem);
  }

  /**
   * Runs once the series is loaded: it rebuilds the grids and chains palette loading and then
   * pattern loading. The returned Completable finishes at once; the loads go on under the busy
   * session and end in the callback that syncs the series and, at palette position 0, hides the
   * intensity bar.
   */
  private CompletableSource onPickItem(Boolean isNeedApply) throws Exception {
    Log.d(TAG, "onPickItem isNeedApply: " + isNeedApply);
    colorPickerUnit.setSkuId(skuSeries.getSku().getGuid());
    // Unless it is applied here, the series' pick is shown only when the photo has an eyeliner; a
    // photo without one shows the none entry.
    if (!isNeedApply && !getEditCenter().hasMode(getBeautyMode())) {
      skuSeries.resetSelection();
    }
    // The grid views must be looked up before runPaletteTask, which sets the palette adapter on
    // colorGridView and later the pattern adapter on patternGridView.
    initBeautyModeUnit();
    initColorGrid();
    initPatternGrid();
    // When applying, the seek bar intensity is pushed through the series and a preview follows;
    // otherwise the intensity is read back from the edit session and nothing is rendered.
    runPaletteTask(
        isNeedApply, this.currentPatternTask, isNeedApply ? intensityApplyTask : paletteReloadTask,
        new OnCompleteCallback() {
          @Override
          public void onComplete() {
            syncSkuUnit(skuSeries);
            if (isFirstPalette()) {
              updateIntensityBarVisibility();
            }
          }
        });
    return Completable.complete();
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume: " + needsPatternMenu);
    if (needsPatternMenu) {
      needsPatternMenu = false;
      Log.d(TAG, "setPatternMenu");
      // Patterns may have changed on the download page, so they are reloaded without rendering a
      // preview.
      runPatternTask(false, currentPatternTask, emptyTask, OnDoneCallback.NO_OP);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.panel_eyeliner, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // initViews builds the seek bar first, and initColorPicker then hands that same seek bar to
    // the picker unit.
    initViews();
    initColorPicker();
  }

  @Override
  public void onImageStateChanged(ImageStateChangedEvent event) {
    super.onImageStateChanged(event);
    SessionState session = event.getSessionState();
    // An event without a state change leaves the grids as they are.
    if (!event.hasStateChanged()) {
      return;
    }
    // Captured before pickSession runs, so refreshSession can tell whether the session switched
    // the series.
    String seriesCode = skuSeries.getSku().getGuid();
    addDisposable(
        skuSeries
            .pickSession(session)
            .subscribe(() -> refreshSession(seriesCode, session), RxSchedulers.LOG_ERROR));
  }

  /**
   * Without an edit state the palette grid is reset to position 0, and the list is fetched again
   * first when the series changed. With an edit state the intensity comes from the session, and
   * the grids either reload fully (new series) or only move their highlights; then Stylist and the
   * series are resynced.
   */
  private void refreshSession(String seriesCode, SessionState session) throws Exception {
    boolean seriesChanged = !(skuSeries.getSku().getGuid().equals(seriesCode));
    if (!hasEditState(session)) {
      reloadPalettes(seriesChanged);
      return;
    }
    applyIntensityFromSession(session.getDataEditState());
    SkuUnit2.PatternHolder patternInfo = skuSeries.getPattern();
    SkuUnit2.PaletteHolder paletteInfo = skuSeries.getPalette();
    // A new series needs new palette and pattern lists; the same series only needs its highlights
    // moved.
    if (seriesChanged) {
      runPaletteTask(false, currentPatternTask, paletteReloadTask, new OnCompleteCallback() {
        @Override
        public void onComplete() {
          syncSelections();
        }
      });
    } else {
      highlightPalette(paletteInfo);
      syncPatternSelection((YMKPrimitiveData.PatternData) patternInfo.getData());
      syncSelections();
    }
  }

  private void syncSelections() {
    // Stylist gets the series' palette and pattern with the seek bar value, so it matches what the
    // grids now show.
    applyStylist(skuSeries.getPalette(), skuSeries.getPattern(), seekBarUnit.getProgress());
    syncSkuUnit(skuSeries);
  }

  @Override
  public void onIndexChanged(SkuUnit2 skuSeries, int stateIndex) {
    super.onIndexChanged(skuSeries, stateIndex);
    // State index 0 hides the manual-edit button with INVISIBLE, which keeps its layout space.
    int visibility = (stateIndex == 0) ? View.INVISIBLE : View.VISIBLE;
    ViewUtils.findView(getView(), R.id.editingManualButton).setVisibility(visibility);
  }

  private static boolean hasEditState(SessionState session) {
    // Both levels must be present; refreshSession uses this to choose between a reset and a
    // restore.
    return session.getDataEditState() != null && session.getDataEditState().getEditState() != null;
  }

  private boolean isFirstPalette() {
    // Position 0 is handled apart: its patterns come from queryTextures, a colorless palette is
    // allowed there, a pattern tap moves the pick to position 1, and no preview follows a pattern
    // load.
    return paletteAdapter.getSelectedPosition() == 0;
  }

  /**
   * isNeedApply here means the palette list itself must be fetched again; in both branches
   * position 0 is then selected without rendering.
   */
  private void reloadPalettes(final boolean isNeedApply) {
    if (isNeedApply) {
      FutureHelper.addCallback(
          loadPalettesAsync(),
          new CloseOnCompleteTask<List<SkuUnit2.PaletteHolder>>(getBusySession()) {
            @Override
            public void onSuccess(List<SkuUnit2.PaletteHolder> allPalettes) {
              setPalettes(allPalettes);
              selectPalette(0, /* needsApply */ false);
            }
          });
    } else {
      selectPalette(0, /* needsApply */ false);
    }
  }

  /**
   * Order matters: the series builder takes the seek bar, and the sku helper takes the series'
   * panel.
   */
  private void initViews() {
    initSeekBar();
    initSkuSeries();
    initSkuHelper();
    initTabs();
  }

  private void initSeekBar() {
    seekBarUnit =
        new SeekBarUnit.FirstSeekBarUnit(getView()) {
          @Override
          protected void onProgressApplied(int progress, boolean fromUser, boolean continuous) {
            if (!fromUser) {
              return;
            }
            // Marks the apply event before each user change, as the other tap handlers do.
            clearSessionBuffer();
            updatePreview(false, !continuous);
          }
        };
    // The dirty-work listener for this edit view shows the processing busy text while the seek
    // bar's work runs.
    seekBarUnit.setListener(
        DirtyWorkUnitFactory.createForEditView(this)
            .withVariant(BusyIndicatorDialog.Text.PROCESSING.stringResId)
            .apply());
    // Default intensity until a session value is read.
    setIntensityBarProgress(50);
  }

  /**
   * Created in initColorPicker after initViews; the callbacks below and updatePreview read it.
   */
  private ColorPickerUnit colorPickerUnit;

  private void initColorPicker() {
    ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(this);
    colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerConfig() {
      @Override
      public void setColorList(List<YMKPrimitiveData.ColorValue> colors) {
        // The passed list is not used here; updatePreview reads the picker's colors itself when it
        // has pending ones.
        updatePreview(true, true);
      }

      @Override
      public Completable loadColors() {
        ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem();
        SkuUnit2.PaletteHolder selectItem = colorItem.getSku();
        // Marks this SKU's palette as adjusted by the picker before the picked colors are applied.
        ColorPickerBuilder.getInstance().markAdjusted(selectItem.getSkuGuid(), selectItem.getPaletteGuid());
        return buildApplyCompletable();
      }

      @Override
      public void confirmUpload() {
        persistSession();
      }

      @Override
      public void refreshDisplay() {
        paletteAdapter.notifyDataSetChanged();
      }

      @Override
      public void reset() {
        final SkuUnit2.PaletteHolder selItem = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku();
        final SkuUnit2.PatternHolder pattern = ((EyelinerPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getData();
        final DataEditCenter dataEditCenter = buildEditCenter();
        final DataEditCenter.EditCenterListener editcenter =
            dataEditCenter.getEditState();
        final List<YMKPrimitiveData.ColorValue> selColor = editcenter.getColors();
        final BusySession busySession = EyelinerPanel.this.getBusySession();
        ColorPickerBuilder.getInstance().clearAdjusted(selItem.getSkuGuid(), selItem.getPaletteGuid());
        addDisposable(
            Completable.defer((Callable<CompletableSource>) () -> {
              if (!CollectionUtils.isEmpty(selColor)) {
                applyEditSessionColors(editcenter);
                return buildApplyCompletable()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .andThen(
                        Completable.fromRunnable(
                            () -> {
                              this.onColorsChanged(selColor);
                              ColorPickerRepository.getInstance()
                                  .setPattern(selItem.getPaletteGuid(), pattern.getId());
                            }));
              }
              return Completable.complete();
            })
                .andThen(
                    Completable.defer(
                        (Callable<CompletableSource>) () ->
                            io.reactivex.Observable.just(
                                ColorPickerRepository.getInstance()
                                    .get(selItem.getPaletteGuid()))
                                .flatMapCompletable(
                                    panelData ->
                                        PanelDataCenter.buildPanelData(
                                            panelData.getPaletteGuid(),
                                            panelData.getPatternGuid(),
                                            PanelDataCenter.copyColors(
                                                panelData.getColors())))))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(busySession::close)
                .subscribe(
                    () -> {
                      // The entry is removed only after the rebuild succeeded; on error it stays
                      // in the repository.
                      ColorPickerRepository.getInstance()
                          .remove(selItem.getPaletteGuid());
                    },
                    RxSchedulers.ON_ERROR));
      }

      @Override
      public void openCamera() {
        // Opens the camera with the current SKU, palette item and pattern so it can show the same
        // look; the extra flag tells it to keep the session and buffer.
        Intent goCamera =
            new Intent(getContext(), CameraActivity.class)
                .putExtra(
                    getResources()
                        .getString(R.string.BACK_TARGET_FINISH),
                    true)
                .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                .putExtra("SkuGuid", skuSeries.getSku().getGuid());
        YMKPrimitiveData.ProductDataItem colorItems =
            (YMKPrimitiveData.ProductDataItem)
                ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem())
                    .getSku()
                    .getData();
        YMKPrimitiveData.PatternData styleInfo =
            (YMKPrimitiveData.PatternData)
                ((EyelinerPatternAdapter.PatternItem) patternAdapter.getSelectedItem())
                    .getData()
                    .getData();
        goCamera.putExtra("SkuItemGuid", colorItems.getGuid());
        goCamera.putExtra("PatternGuid", styleInfo.getGuid());
        goCamera.putExtra("PaletteGuid", colorItems.getGuid());
        goCamera.putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true);

        startActivity(goCamera);
      }

      @Override
      public void pressDown() {
        compareHandler.show(colorPickerUnit, buildEditCenter());
      }

      @Override
      public void pressUp() {
        compareHandler.hide(colorPickerUnit);
      }

      // Takes the selected color's intensity as the seek bar value, copies the picker colors into
      // the selected palette cell and redraws it, then builds panel data for the palette product
      // and the edit state's pattern. Example: a selected color with intensity 70 moves the seek
      // bar to 70.
      Completable buildApplyCompletable() {
        int progress =
            ((YMKPrimitiveData.ColorValue)
                    colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex()))
                .getIntensity();

        seekBarUnit.setProgress(progress);
        if (paletteAdapter.hasSelection()) {
          ColorListAdapter.ColorItem colorItem =
              (ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem();
          colorItem.setItems(colorPickerUnit.getColors());
          paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
        }

        return PanelDataCenter.buildPanelCompletable(
            (YMKPrimitiveData.ProductDataItem)
                ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem())
                    .getSku()
                    .getData(),
            PanelDataCenter.loadPatternData(getOriginalPatternGuid()),
            getEditCenter().getSessionInfo(),
            getBeautyMode());
      }

      // Builds a copy of the edit center for the compare view. If the repository holds colors for
      // the selected product and pattern, they replace the copy's colors and the first color's
      // intensity becomes the copy's intensity; the live edit center is left as it is.
      DataEditCenter buildEditCenter() {
        YMKPrimitiveData.ProductDataItem selItem =
            (YMKPrimitiveData.ProductDataItem)
                ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem())
                    .getSku()
                    .getData();
        YMKPrimitiveData.PatternData pattern =
            (YMKPrimitiveData.PatternData)
                ((EyelinerPatternAdapter.PatternItem) patternAdapter.getSelectedItem())
                    .getData()
                    .getData();
        DataEditCenter editCenter = new DataEditCenter(getEditCenter());
        List<YMKPrimitiveData.ColorValue> items =
            ColorPickerRepository
                .getInstance()
                .getColors(selItem.getGuid(), pattern.getGuid());
        if (!CollectionUtils.isEmpty(items)) {
          DataEditCenter.EditCenterListener edit = editCenter.getEditState();
          edit.setColors(items);
          edit.setIntensity(items.get(0).getIntensity());
          editCenter.setEditState(edit);
        }
        return editCenter;
      }

      // Stores the session's colors once per palette and pattern pair; a pair already in the
      // repository is left as it is. Colors come from the repository's palette entry when its size
      // matches the session's, else from the session, and each is copied with the session
      // intensity. Example: session intensity 60 and three colors give three copies at 60.
      void persistSession() {
        DataEditCenter.EditCenterListener editState = getEditCenter().getEditState();
        if (editState == null) {
          return;
        }
        if (ColorPickerRepository.getInstance().contains(editState.getPaletteGuid(), editState.getPatternGuid())) {
          return;
        }
        ColorPickerRepository.ColorPaletteData sessionPalette =
            ColorPickerRepository.getInstance()
                .get(editState.getPaletteGuid());
        ImmutableList.Builder<YMKPrimitiveData.ColorValue> colors = ImmutableList.builder();
        List<YMKPrimitiveData.ColorValue> baseColors = editState.getColors();
        // A stored palette with a different color count is ignored, so the index-by-index copy
        // below stays in range.
        if (sessionPalette != null && sessionPalette.getColors().size() == baseColors.size()) {
          baseColors = sessionPalette.getColors();
        }
        for (int i = 0; i < baseColors.size(); i++) {
          YMKPrimitiveData.ColorValue colorValue = new YMKPrimitiveData.ColorValue(baseColors.get(i));
          colorValue.setIntensity((int) editState.getIntensity());
          colors.add(colorValue);
        }
        ColorPickerRepository.ColorPaletteData paletteData =
            new ColorPickerRepository.ColorPaletteData.ColorPaletteDataBuilder()
                .setBeautyMode(getBeautyMode())
                .setPaletteGuid(editState.getPaletteGuid())
                .setPatternGuid(editState.getPatternGuid())
                .setColors(colors.build())
                .build();
        ColorPickerRepository.getInstance().save(paletteData);
      }
    });
    // The picker drives the same seek bar the panel uses.
    colorPickerUnit.setSeekBarUnits(new SeekBarUnit[]{seekBarUnit});
    // Restores the picker's colors from an existing session so its buttons start enabled or
    // disabled to match.
    if (getEditCenter().getEditState() != null) {
      applyEditSessionColors(getEditCenter().getEditState());
    }
  }

  /**
   * Picker buttons are enabled only when the state has colors; an empty list disables them and
   * leaves the picker's colors as they were.
   */
  private void applyEditSessionColors(DataEditCenter.EditCenterListener editState) {
    if (!CollectionUtils.isEmpty(editState.getColors())) {
      colorPickerUnit.setColors(editState.getColors());
      colorPickerUnit.setButtonsEnabled(true);
    } else {
      colorPickerUnit.setButtonsEnabled(false);
    }
  }

  /**
   * The flipper child follows the tab index; the tabs are listed color then pattern, so the color
   * tab shows child 0 and the pattern tab child 1. The color tab is selected first.
   */
  private void initTabs() {
    categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
    categoryFlipper.setInAnimation(ViewAnimationUtils.fadeInAnimation());
    categoryFlipper.setOutAnimation(ViewAnimationUtils.fadeOutAnimation());
    FeatureTabUnit.TabItem colorTab =
        new FeatureTabUnit.ColorTab() {
          @Override
          public void onTabSelected(View button, int index, boolean fromUser) {
            categoryFlipper.setDisplayedChild(index);
            if (colorGridView != null) {
              RecyclerViewUtils.scrollToPosition(colorGridView, paletteAdapter.getSelectedPosition());
            }
          }
        };
    FeatureTabUnit.TabItem patternTab =
        new FeatureTabUnit.PatternTab() {
          @Override
          public void onTabSelected(View button, int index, boolean fromUser) {
            categoryFlipper.setDisplayedChild(index);
            // Either may still be unset when the tab is chosen before patterns have loaded.
            if (patternGridView != null && patternAdapter != null) {
              RecyclerViewUtils.scrollToPosition(patternGridView, patternAdapter.getSelectedPosition());
              scrollPatternGrid(patternAdapter.getSelectedPosition());
            }
          }
        };
    findView(R.id.tabContainerView).setVisibility(View.VISIBLE);
    FeatureTabUnit tabUnit =
        new FeatureTabUnit(getView()) {
          @Override
          protected List<TabItem> getTabs() {
            return Arrays.asList(colorTab, patternTab);
          }
        };
    tabUnit.bindTabClicks();
    tabUnit.selectTab(colorTab);
  }

  /**
   * Posts a smooth scroll back to the top when the selected pattern is at index 1 to 3; posting
   * lets the grid lay out first. Example: index 2 scrolls to 0, while index 0 or 5 does nothing.
   */
  private void scrollPatternGrid(int index)
  {
    if ((this.patternGridView != null) && (index > 0) && (index < 4)) {
      this.patternGridView.post(new Runnable()
      {
        public void run() {
          EyelinerPanel.this.patternGridView.smoothScrollToPosition(0);
        }
      });
    }
  }

  /**
   * On a series switch the series is synced, the intensity is reset through a full palette reload,
   * and the picker follows the new SKU id.
   */
  private void initSkuSeries() {
    skuSeries =
        new SkuUnit2.Builder(this)
            .setSeriesListener(
                new SkuUnit2.SeriesListener() {
                  @Override
                  public void onSeriesChange(SkuUnit2 skuSeries, SkuMetadata metadata, boolean hasSeriesChanged) {
                    syncSkuUnit(skuSeries);
                    applyIntensityReset();
                    colorPickerUnit.setSkuId(metadata.getGuid());
                  }
                })
            .setSeekBar(0, seekBarUnit)
            .build();
  }

  private void initSkuHelper() {
    skuGridHelper =
        new SkuUnit(skuSeries.getPanel()) {
          @Override
          protected void onItemDeleted(boolean isPaletteDeleted, String seriesGuid) {
            if (isPaletteDeleted) {
              onPatternItemSelected((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem());
            }
          }
        };
  }

  /**
   * Reloads palettes and patterns, applies the reset intensity (50 for built-in series) and
   * renders unless at position 0.
   */
  private void applyIntensityReset() {
    runPaletteTask(true, currentPatternTask, intensityResetTask, OnCompleteCallback.NO_OP);
  }

  private void initColorGrid() {
    colorGridView = (RecyclerView) findView(R.id.colorGridView);
    // With no item animator, selection changes redraw the cells without animation.
    colorGridView.setItemAnimator(null);
  }

  /**
   * A new adapter per load; the grid gets it wrapped by the sku helper.
   */
  private void setPalettes(List<SkuUnit2.PaletteHolder> allPalettes) {
    paletteAdapter = new EyelinerPaletteAdapter(getActivity(), allPalettes);
    bindPaletteListeners();
    colorGridView.setAdapter(skuGridHelper.attachWidget(paletteAdapter));
  }

  private void bindPaletteListeners() {
    // A none-type cell reloads patterns for its position and renders; tapping the already selected
    // cell does nothing. Both handlers report the tap as consumed.
    paletteAdapter.setTriggerListener(EyelinerPaletteAdapter.ViewType.NONE.ordinal(),
        new ViewHolderFactories.ItemTriggerListener() {
          @Override
          public boolean onTrigger(ViewHolderFactories.BaseViewHolder view) {
            if (paletteAdapter.getSelectedPosition() != view.getItemPosition()) {
              clearSessionBuffer();
              selectPalette(view.getItemPosition(), /* needsApply */ true);
            }
            return true;
          }
        });
    paletteAdapter.setTriggerListener(EyelinerPaletteAdapter.ViewType.COLOR.ordinal(),
        new ViewHolderFactories.ItemTriggerListener() {
          @Override
          public boolean onTrigger(ViewHolderFactories.BaseViewHolder view) {
            // A color cell only changes the palette when it is not already selected; the selection
            // is set before the handler reads getSelectedItem.
            if (paletteAdapter.getSelectedPosition() != view.getItemPosition()) {
              clearSessionBuffer();
              paletteAdapter.setSelectedPosition(view.getItemPosition());
              onPaletteItemSelected((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem());
            }
            return true;
          }
        });
  }

  /**
   * Selects the palette before loading, so loadPatternsAsync sees the new position when it chooses
   * between queryTextures and getPatterns. After the load the pattern grid is rebuilt with no
   * selection.
   */
  private void selectPalette(int index, boolean needsApply) {
    paletteAdapter.setSelectedPosition(index);
    RecyclerViewUtils.scrollToPosition(colorGridView, index);
    FutureHelper.addCallback(loadPatternsAsync(), new CloseOnCompleteTask<List<SkuUnit2.PatternHolder>>(getBusySession()) {
      @Override
      public void onSuccess(List<SkuUnit2.PatternHolder> allPatterns) {
        refreshPatterns();
        patternAdapter.clearSelection();
        applyPaletteChange(needsApply);
      }
    });
  }

  /**
   * Clears the series selection, then either renders a committed preview or only writes Stylist
   * and the edit state; the intensity bar ends hidden in both cases.
   */
  private void applyPaletteChange(boolean needsApply) {
    skuSeries.resetSelection();
    if (needsApply) {
      updatePreview(true, true);
    } else {
      applyCurrentSelection();
    }
    updateIntensityBarVisibility();
  }

  /**
   * Always hides the product view and makes the seek bar INVISIBLE.
   */
  private void updateIntensityBarVisibility() {
    hideProduct();
    seekBarUnit.setVisibility(View.INVISIBLE);
  }

  private void initBeautyModeUnit() {
    beautyModeUnit =
        new BeautyModeUnit(ObjectUtils.checkNotNull(getView()), BeautyMode.EYE_LINES);
    beautyModeUnit.setOnClickListener(
                new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    // Before opening the download page it closes the buy list, drops the barrier
                    // and flags onResume to reload patterns.
                    patternAdapter.hideBuyList();
                    getEditViewActivity().hideBarrier();
                    needsPatternMenu = true;
                    skuGridHelper.openCategoryDownload(CategoryType.EYE_LINES, getString(R.string.beautifier_eye_lines));
                  }
                });
  }

  private void initPatternGrid() {
    patternGridView = (RecyclerView) findView(R.id.patternGridView);
  }

  /**
   * The beauty mode entry is shown only for built-in series. Listeners go on the adapter that
   * loadPatternsAsync just built, and the touch wrapper lets the activity barrier block grid
   * touches.
   */
  private void refreshPatterns() {
    beautyModeUnit.setVisibility(skuSeries.isBuiltin() ? View.VISIBLE : View.GONE);
    bindPatternListeners();
    patternGridView.setAdapter(skuGridHelper.attachTouchListener(patternAdapter, new SkuUnit.TouchInterceptor() {
        @Override
        public boolean isBlocking() {
          return getEditViewActivity().isBarrierShown();
        }

        @Override
        public void setListener(BarrierView.OnBarrierTouchListener listener) {
          getEditViewActivity().showBarrier(patternGridView, listener);
        }

        @Override
        public void onBlocked() {
          getEditViewActivity().hideBarrier();
        }
      }));
  }

  private void bindPatternListeners() {
    patternAdapter.setTriggerListener(new ViewHolderFactories.ItemTriggerListener() {
        @Override
        public boolean onTrigger(ViewHolderFactories.BaseViewHolder view) {
          // Tapping the already selected pattern does nothing; otherwise the apply event is marked
          // and the new pick is handled.
          if (patternAdapter.getSelectedPosition() != view.getItemPosition()) {
            clearSessionBuffer();
            patternAdapter.setSelectedPosition(view.getItemPosition());
            BasePatternAdapter.PatternItem item = (BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem();
            onPatternItemSelected(item);
          }
          return true;
        }
      });
  }

  /**
   * A tap on the pattern already in the edit state does nothing, except at palette position 0,
   * where the pick also moves the palette to position 1. The intensity goes through the series,
   * then a preview is committed and rendered.
   */
  private void onPatternItemSelected(BasePatternAdapter.PatternItem item) {
    SkuUnit2.PatternHolder pattern = item.getData();
    if (((YMKPrimitiveData.PatternData) pattern.getData()).getGuid().equals(getCurrentPatternGuid()) && !isFirstPalette()) {
      return;
    }
    skuSeries.setPattern(pattern);
    if (isFirstPalette()) {
      paletteAdapter.setSelectedPosition(1);
      skuSeries.setPalette(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku());
    }
    applyIntensity(seekBarUnit.getProgress());
    updatePreview(true, true);
  }

  /**
   * A tap on the palette already in the edit state is ignored; otherwise the series takes the
   * palette and confirmPaletteChange reloads patterns.
   */
  private void onPaletteItemSelected(ColorListAdapter.ColorItem item) {
    if (item.getSku().getPaletteGuid().equals(getCurrentPaletteGuid())) {
      return;
    }
    skuSeries.setPalette(item.getSku());
    skuSeries.getPattern(true);
    confirmPaletteChange(item.getSku());
  }

  /**
   * Falls back to position 0 when the palette isn't listed, and does nothing on an empty list.
   * Example: a palette missing from a list of 5 (index -1) selects position 0.
   */
  private void highlightPalette(SkuUnit2.PaletteHolder paletteInfo) {
    SkuUnit2.PaletteHolder colorInfo = paletteInfo;
    int colorIndex = paletteAdapter.indexOfSku(colorInfo);
    if (colorIndex == -1) {
      if (paletteAdapter.getItemCount() == 0) {
        return;
      }
      colorIndex = 0;
    }
    if (colorGridView != null) {
      paletteAdapter.setSelectedPosition(colorIndex);
      RecyclerViewUtils.scrollToPosition(colorGridView, colorIndex);
    }
  }

  /**
   * EMPTY is compared by identity and clears the selection. ORIGINAL is mapped to the edit state's
   * pattern guid before the lookup.
   */
  private void syncPatternSelection(YMKPrimitiveData.PatternData pattern) {
    if (patternGridView == null || patternAdapter == null) {
      return;
    } else if (pattern == YMKPrimitiveData.PatternData.EMPTY) {
      patternAdapter.clearSelection();
      return;
    }
    String patternId = pattern.getGuid();
    Log.d(TAG, "patternGUID: " + patternId);
    if (patternId.equals(YMKPrimitiveData.PatternData.ORIGINAL.getGuid())) {
      Log.d(TAG, "patternGUID equals Original");
      patternId = getOriginalPatternGuid();
    }
    int indexPattern = patternAdapter.indexOf(patternId);
    Log.d(TAG, "patternIndex: " + indexPattern);
    if (patternGridView != null) {
      patternAdapter.setSelectedPosition(indexPattern);
      RecyclerViewUtils.scrollToPosition(patternGridView, indexPattern);
      scrollPatternGrid(indexPattern);
    }
  }

  /**
   * Reads the edit state without a null check, so callers need an edit state to exist.
   */
  private String getOriginalPatternGuid() {
    return getEditCenter().getEditState().getPatternGuid();
  }

  /**
   * Skips palettes without colors and the palette already in the edit state. Otherwise it logs the
   * change and reloads patterns, keeping the grid's pick when its guid is still listed, applying
   * the seek bar intensity and rendering.
   */
  private void confirmPaletteChange(SkuUnit2.PaletteHolder paletteInfo) {

    YMKPrimitiveData.ProductDataItem listPalette = (YMKPrimitiveData.ProductDataItem) paletteInfo.getData();
    if (CollectionUtils.isEmpty(PanelDataCenter.getProductColors(listPalette))) {
      return;
    }
    YMKPrimitiveData.ProductDataItem paletteData = (YMKPrimitiveData.ProductDataItem) paletteInfo.getData();
    String previewPaletteID = getCurrentPaletteGuid();
    if (paletteData.getGuid().equals(previewPaletteID)) {
      return;
    }
    Object value = getBeautyMode();
    if (value == null) {
      value = "null";
    }
    String prefix = "MultiColorToolPanelMenu changePalette, BeautyMode = " + value + " , palette = ";
    if (paletteInfo.getPaletteGuid() != null) {
      value = paletteInfo.getPaletteGuid();
    } else {
      value = "null";
    }
    com.pf.common.utility.Log.print(TAG, prefix + value);
    runPatternTask(
        true, selectedPatternTask, intensityApplyTask, OnDoneCallback.NO_OP);
  }

  /**
   * Both getters return an empty string when there is no edit state.
   */
  private String getCurrentPaletteGuid() {
    DataEditCenter.EditCenterListener editState = getEditCenter().getEditState();
    return (editState != null) ? editState.getPaletteGuid() : "";
  }

  private String getCurrentPatternGuid() {
    DataEditCenter.EditCenterListener editState = getEditCenter().getEditState();
    return (editState != null) ? editState.getPatternGuid() : "";
  }

  /**
   * Loads patterns, then in order: rebuilds the grid, sets the series pattern from patternTask,
   * syncs the grid pick, runs the exitPanel hook, renders if isNeedApply and not at position 0,
   * and calls back. The callback runs only from onSuccess.
   */
  private void runPatternTask(
      final boolean isNeedApply,
      final CurrentPatternTask patternTask,
      final EmptyTask exitPanel,
      final OnDoneCallback callback) {
    CloseOnCompleteTask<List<SkuUnit2.PatternHolder>> futurePalettes =
        new CloseOnCompleteTask<List<SkuUnit2.PatternHolder>>(getBusySession()) {
            @Override
            public void onSuccess(List<SkuUnit2.PatternHolder> allPatterns) {
              refreshPatterns();
              SkuUnit2.PatternHolder pattern = patternTask.currentPattern();
              skuSeries.setPattern(pattern);
              YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData) pattern.getData();
              syncPatternSelection(patternData);
              exitPanel.run();
              if (isNeedApply && !isFirstPalette()) {
                updatePreview(true, true);
              }
              callback.onDone();
            }
          };
    FutureHelper.addCallback(loadPatternsAsync(), futurePalettes);
  }

  private ListenableFuture<List<SkuUnit2.PatternHolder>> loadPatternsAsync() {
    final SettableFuture<List<SkuUnit2.PatternHolder>> ret = SettableFuture.create();
    final EyelinerPaletteAdapter palettes = paletteAdapter;
    // The adapter and the position-0 check are read on the calling thread, before the background
    // work starts.
    final boolean firstPalette = palettes != null && isFirstPalette();
    new AsyncLoader<Void, Void, List<SkuUnit2.PatternHolder>>() {
      @Override
      protected List<SkuUnit2.PatternHolder> doInBackground(Void... params) throws Throwable {
        List<SkuUnit2.PatternHolder> allPatterns;
        // Position 0 loads its list through the palette adapter's queryTextures; other positions
        // take the series' patterns.
        if (firstPalette) {
          allPatterns = palettes.queryTextures(skuSeries);
        } else {
          allPatterns = skuSeries.getPatterns();
        }
        return (List) allPatterns;
      }
    }.execute(
        new AsyncLoader.Callback<List<SkuUnit2.PatternHolder>>() {
          @Override
          public void onResult(
              AsyncLoader<?, ?, List<SkuUnit2.PatternHolder>> loader, List<SkuUnit2.PatternHolder> interest) {
            // A panel left while the patterns loaded has no activity to build the adapter with.
            if (getActivity() == null) {
              // Cancelling keeps every onSuccess from running after the panel has lost its
              // activity.
              ret.cancel(false);
              return;
            }
            // The new adapter replaces patternAdapter before the future is set, so each onSuccess
            // sees the new adapter.
            patternAdapter = new EyelinerPatternAdapter(EyelinerPanel.this, patternGridView, interest);
            ret.set(interest);
          }

          @Override
          public void onError(
              AsyncLoader<?, ?, List<SkuUnit2.PatternHolder>> loader, Throwable error) throws Throwable {
            Log.e(TAG, "getPatterns", error);
            ret.setException(error);
          }
        }, new Void[0]);
    return ret;
  }

  /**
   * Loads palettes, rebuilds the palette grid, highlights the series' palette, then hands off to
   * runPatternTask; the callback fires after the pattern step is done.
   */
  private void runPaletteTask(
          final boolean isNeedApply,
          final CurrentPatternTask patternTask,
          final EmptyTask exitPanel,
          final OnCompleteCallback callback) {
    CloseOnCompleteTask<List<SkuUnit2.PaletteHolder>> futurePalettes =
            new CloseOnCompleteTask<List<SkuUnit2.PaletteHolder>>(getBusySession()) {
              @Override
              public void onSuccess(List<SkuUnit2.PaletteHolder> allPalettes) {
                setPalettes(allPalettes);
                SkuUnit2.PaletteHolder palette = skuSeries.getPalette();
                Log.d(TAG, "palette id: " + palette.getPaletteGuid());
                highlightPalette(palette);
                runPatternTask(
                        isNeedApply,
                        patternTask,
                        exitPanel,
                        new OnDoneCallback() {
                          @Override
                          public void onDone() {
                            callback.onComplete();
                          }
                        });
              }
            };
    FutureHelper.addCallback(loadPalettesAsync(), futurePalettes);
  }

  /**
   * Fetches the series' palettes off the main thread and passes the result or error on to the
   * future.
   */
  private ListenableFuture<List<SkuUnit2.PaletteHolder>> loadPalettesAsync() {
    final SettableFuture<List<SkuUnit2.PaletteHolder>> ret = SettableFuture.create();
    new AsyncLoader<Void, Void, List<SkuUnit2.PaletteHolder>>() {
      @Override
      protected List<SkuUnit2.PaletteHolder> doInBackground(Void... params) throws Throwable {
        return skuSeries.getPalettes();
      }
    }.execute(
            new AsyncLoader.Callback<List<SkuUnit2.PaletteHolder>>() {
              @Override
              public void onResult(
                      AsyncLoader<?, ?, List<SkuUnit2.PaletteHolder>> loader, List<SkuUnit2.PaletteHolder> interest) {
                ret.set(interest);
              }

              @Override
              public void onError(
                      AsyncLoader<?, ?, List<SkuUnit2.PaletteHolder>> loader, Throwable error) throws Throwable {
                Log.e(TAG, "getPalettes", error);
                ret.setException(error);
              }
            }, new Void[0]);
    return ret;
  }

  /**
   * Uses the edit state's intensity, or 50 when there is none.
   */
  private void applyIntensityFromSession(DataEditCenter instance) {
    DataEditCenter.EditCenterListener editCenterListener = instance.getEditState();
    setIntensityBarProgress(
            editCenterListener != null
                    ? (int) editCenterListener.getIntensity()
                    : 50);
  }

  /**
   * The intensity goes through the series' color indices, and the seek bar shows the value they
   * return.
   */
  private void applyIntensity(int intensity) {
    SkuUnit2.ColorIndices settingIntensity = new SkuUnit2.ColorIndices.Builder()
            .setIntensity(intensity).build();
    setIntensityBarProgress(skuSeries.getColorIndices(settingIntensity).getIntensity());
  }

  private void setIntensityBarProgress(int progress) {
    seekBarUnit.setProgress(progress);
  }

  /**
   * The palette guid becomes the session id and the pattern guid the single path.
   */
  private static void setSessionIds(String paletteGuid, String patternGuid) {
    StatusManager.getInstance().setSessionId(paletteGuid);
    StatusManager.getInstance().setSinglePath(patternGuid);
  }

  /**
   * The intensities list holds one entry, equal to the overall intensity.
   */
  private static void applyStylist(SkuUnit2.PaletteHolder paletteData, SkuUnit2.PatternHolder patternData, int intensity) {
    Stylist stylist = Stylist.getInstance();
    stylist.setPattern(patternData);
    stylist.setPalette(paletteData);
    stylist.setColors(
        PanelDataCenter.getProductColors((YMKPrimitiveData.ProductDataItem) paletteData.getData()));
    stylist.setIntensity(intensity);
    List<Integer> colorIds = new ArrayList<>();
    colorIds.add(intensity);
    stylist.setIntensities(colorIds);
  }

  /**
   * At position 0 the edit state is built from the series, with no SKU metadata, the palette's
   * product colors and the seek bar value; otherwise it comes from Stylist, which
   * applyCurrentSelection has just filled.
   */
  private void saveEditSession() {
    DataEditCenter.EditCenterListener editCenterListener = isFirstPalette()
                    ? new DataEditCenter.EditCenterListener(
                            SkuManager2.NO_SKU_METADATA,
                            skuSeries.getPattern().getId(),
                            skuSeries.getPalette().getPaletteGuid(),
                            null,
                            PanelDataCenter.getProductColors((YMKPrimitiveData.ProductDataItem) skuSeries.getPalette().getData()),
                            seekBarUnit.getProgress())
                    : Stylist.getInstance().createEditState();
    getEditCenter().setEditState(editCenterListener);
  }

  /**
   * -1 means nothing is selected.
   */
  private static boolean isItemSelected(ItemBase item) {
    return item.getSelectedPosition() != -1;
  }

  /**
   * Writes the current pick into StatusManager, Stylist and the edit center in that order, since
   * saveEditSession reads Stylist. A colorless palette is skipped unless it is at position 0.
   */
  private void applyCurrentSelection() {
    SkuUnit2.PaletteHolder paletteInfo = skuSeries.getPalette();
    SkuUnit2.PatternHolder patternInfo = skuSeries.getPattern();
    YMKPrimitiveData.ProductDataItem paletteData = (YMKPrimitiveData.ProductDataItem) paletteInfo.getData();
    YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData) patternInfo.getData();
    if (CollectionUtils.isEmpty(PanelDataCenter.getProductColors(paletteData))
            && !isFirstPalette()) {
      return;
    }

    setSessionIds(paletteData.getGuid(), patternData.getGuid());

    applyStylist(paletteInfo, patternInfo, seekBarUnit.getProgress());

    saveEditSession();
  }

  /**
   * isAutoSave commits the result; needsRender asks for a full apply with history and the eyeliner
   * effect, while false gives a preview only. With no pattern selected and more than one entry
   * listed, the entry at index 1 is picked, except at position 0. Errors while building or
   * applying the task are logged, not rethrown.
   */
  private void updatePreview(boolean isAutoSave, boolean needsRender) {
    syncSkuUnit(skuSeries);
    EyelinerPatternAdapter.PatternItem patternItem =
        isItemSelected(patternAdapter) ? (EyelinerPatternAdapter.PatternItem) patternAdapter.getSelectedItem() : null;
    if (patternItem == null && patternAdapter.getItemCount() > 1 && !isFirstPalette()) {
      SkuUnit2.PatternHolder patternInfo = ((EyelinerPatternAdapter.PatternItem) patternAdapter.getItemAt(1)).getData();
      skuSeries.setPattern(patternInfo);
      syncPatternSelection((YMKPrimitiveData.PatternData) patternInfo.getData());
    }
    applyCurrentSelection();
    // Pending picker colors replace Stylist's colors, with the first color's intensity; without
    // them the picker is refreshed from the session.
    if (colorPickerUnit.consumePending()) {
      Stylist stylist = Stylist.getInstance();
      stylist.setColors(colorPickerUnit.getColors());
      List<Integer> colorIds = new ArrayList<>();
      colorIds.add(((YMKPrimitiveData.ColorValue) colorPickerUnit.getColors().get(0)).getIntensity());
      stylist.setIntensities(colorIds);
    } else {
      applyEditSessionColors(getEditCenter().getEditState());
    }
    Stylist.getInstance().prepareTask();
    try {
      BeautifierTaskInfo.Builder taskBuilder;
      if (needsRender) {
        taskBuilder = BeautifierTaskInfo.builder()
                .applyAll()
                .preview()
                .history();
      } else {
        taskBuilder = BeautifierTaskInfo.builder()
                .preview();
      }
      applyStyle(
          new Stylist.StylistTask.Builder(new DataEditCenter(getEditCenter()), taskBuilder.build())
              .setEffect(needsRender ? Stylist.getInstance().eyelinerEffect : null)
              .setCommit(isAutoSave)
              .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
              .build());
    } catch (Throwable e) {
      Log.wtf(TAG, "updatePreview", e);
    }
  }

  @Override
  public SkuPanel.FeatureRoomListener getFeatureRoomListener() {
    return skuListener;
  }

  /**
   * Called before each user-driven change to mark the apply event.
   */
  private static void clearSessionBuffer() {
    YMKApplyBaseEvent.markApplied();
  }

  /**
   * Supplies the pattern that runPatternTask applies; the base keeps the series' pattern, and
   * call() wraps currentPattern() for use as a Callable.
   */
  private class CurrentPatternTask implements Callable {

    @Override
    public Object call() throws Exception {
      return currentPattern();
    }

    public SkuUnit2.PatternHolder currentPattern() {
      return skuSeries.getPattern();
    }
  }

  private final class PatternSelectTask extends CurrentPatternTask {

    @Override
    public Object call() throws Exception {
      return currentPattern();
    }

    /**
     * Keeps the grid's selected pattern when its guid is found in the adapter; otherwise it falls
     * back to the series' pattern fetched with the true flag.
     */
    @Override
    public SkuUnit2.PatternHolder currentPattern() {
      String guid =
          patternAdapter.getSelectedPosition() != -1
              ? ((EyelinerPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getGuid()
              : null;
      if (guid != null && patternAdapter.indexOf(guid) != -1) {
        return ((EyelinerPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getData();
      }
      return skuSeries.getPattern(true);
    }
  }

  /**
   * Hook run by runPatternTask after the grid is synced; the base does nothing and returns null.
   */
  private static class EmptyTask implements Callable {

    @Override
    public Object call() throws Exception {
      return run();
    }

    public Void run() {
      return null;
    }
  }

  private final class PaletteReloadTask extends EmptyTask {

    @Override
    public Object call() throws Exception {
      return run();
    }

    /**
     * Restores the seek bar from the edit center's intensity.
     */
    @Override
    public Void run() {
      applyIntensityFromSession(getEditCenter());
      return null;
    }
  }

  private final class IntensityResetTask extends EmptyTask {

    @Override
    public Object call() throws Exception {
      return run();
    }

    /**
     * Built-in series reset to 50, others keep the seek bar value; in both cases the value passes
     * through applyIntensity.
     */
    @Override
    public Void run() {
      int progress =
          skuSeries.isBuiltin()
              ? 50
              : seekBarUnit.getProgress();
      applyIntensity(progress);
      return null;
    }
  }

  private final class IntensityApplyTask extends EmptyTask {

    @Override
    public Object call() throws Exception {
      return run();
    }

    @Override
    public Void run() {
      applyIntensity(seekBarUnit.getProgress());
      return null;
    }
  }

  /**
   * Signals the end of runPatternTask; NO_OP is used when nothing follows.
   */
  private interface OnDoneCallback {

    OnDoneCallback NO_OP =
        new OnDoneCallback() {
          @Override
          public void onDone() {}
        };

    void onDone();
  }

  /**
   * Signals the end of runPaletteTask, after its pattern step.
   */
  private interface OnCompleteCallback {

    OnCompleteCallback NO_OP =
        new OnCompleteCallback() {
          @Override
          public void onComplete() {}
        };

    void onComplete();
  }

  /**
   * Future callback that closes the busy session given at construction when the future completes;
   * subclasses supply onSuccess.
   */
  private abstract static class CloseOnCompleteTask<Result>
      extends FutureCallbackAdapter<Result> {

    final BusySession busySession;

    CloseOnCompleteTask(BusySession busySession) {
      this.busySession = busySession;
    }

    @Override
    public void onComplete() {
      busySession.close();
    }
  }
}
