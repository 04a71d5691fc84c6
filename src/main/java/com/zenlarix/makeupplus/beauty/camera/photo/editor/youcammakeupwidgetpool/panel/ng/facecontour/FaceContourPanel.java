/*
 * Drives the face contour editing panel. Two tabs, pattern and color, let the user pick a palette
 * and a mask pattern from the current SKU. Each choice is written into the edit center's highlight
 * and contour color slots, and a preview is rendered through Stylist. Loading runs as a chain:
 * loadPanelMode picks an InitMode and fetches palettes off the main thread, then onPalettesReady
 * and fetchPatterns fill the adapters, and PatternFetchTask.onPatternsSet applies the selection
 * and ends initializing. The sub type, resolved from the palette's selected color indexes and the
 * pattern's mask position, decides which slot each save writes. The color picker, the seek bars
 * and the built-in style unit all read and write those same two slots. PanelFlags, stored by the
 * activity across panel closes, sequences the one-time detect hint, recommend banner and shimmer.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facecontour;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.ColorSlot;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.MakeupSlot;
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
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DownloadUseUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ViewAnimationUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.rx.RxErrorHandlers;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.AsyncLoader;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import w.dialogs.BusyIndicatorDialog;

/**
 * Methods called here without a definition, such as getEditCenter, applyStyle, addDisposable,
 * findView, beginBusy, showDefaultProduct and getEditViewActivity, are inherited from
 * EditingSessionPanel. They carry the shared edit center and the rendering path that every preview
 * uses.
 */
public class FaceContourPanel extends EditingSessionPanel {

  /**
   * Permission gate for this fragment. fetchPatterns and PatternFetchTask.onLoaded return at once
   * when its pass() check fails, so no pattern list is loaded or applied in that state.
   */
  private final ActivityUtils.EffectTask effectTask = PermissionChecker.forFragment(this);
  /**
   * Replaced in loadSavedState by the instance the activity stored for this beauty mode, and
   * handed back in onClosePanel. Because of that, a recommendation already marked shown stays
   * marked when the panel is reopened.
   */
  private FaceContourPanel.PanelFlags pendingFlags = new FaceContourPanel.PanelFlags();
  /**
   * Set from isDefaultSelection during template preparation. When it is false, the next series
   * change loads in DONT_SELECT_ITEMS mode and sets it back to true, so only that first series
   * change skips selecting items.
   */
  private boolean hasSavedState = true;
  private PerfectStyleUnit perfectStyleUnit;
  /**
   * The SKU for which the palette adapter was last rebuilt. loadPanelMode compares it with the
   * controller's SKU to choose between reusing the listed palettes and a fresh background fetch.
   */
  private SkuMetadata skuMetadata;
  private ViewFlipper categoryFlipper;
  private RecyclerView patternRecyclerView;
  private RecyclerView paletteRecyclerView;
  private View tabContainer;
  private FaceContourPaletteAdapter paletteAdapter;
  private FaceContourPatternAdapter patternAdapter;
  private FeatureTabUnit featureTabs;
  private SeekBarUnit highlightSeekBar;
  private SeekBarUnit contourSeekBar;
  private ColorPickerUnit colorPicker;
  private FaceContourToolView contourHelper;
  /**
   * True when the template arguments are a UseTemplate. setupPalettes and onPatternsSet then keep
   * the controller's current pattern and palette instead of falling back to defaults.
   */
  private boolean fromTemplate;
  /**
   * Each tab forwards to selectCategory with its own category, which switches the flipper page and
   * the SKU panel's list.
   */
  private final FeatureTabUnit.TabItem patternTabListener = new FeatureTabUnit.PatternTab() {
    @Override
    public void onTabSelected(View v, int position, boolean isSelectedNow) {
      selectCategory(Category.PATTERN, isSelectedNow);
    }
  };
  private final FeatureTabUnit.TabItem colorTabListener = new FeatureTabUnit.ColorTab() {
    @Override
    public void onTabSelected(View v, int position, boolean isSelectedNow) {
      selectCategory(Category.COLOR, isSelectedNow);
    }
  };
  /**
   * The order must match Category's PATTERN, COLOR order. restoreFromHistory and onPaletteClick
   * turn getSelectedTabIndex into a Category through Category.values().
   */
  private final List<FeatureTabUnit.TabItem> tabListeners = Arrays
      .asList(patternTabListener, colorTabListener);
  protected SkuUnit2 skuController;
  /**
   * Set to true at the end of every loadPanelMode call and cleared by finishInitializing when the
   * palette or pattern chain ends, including the early exits on empty fetch results.
   */
  private boolean initializing;
  /**
   * Returned by getFeatureRoomListener, so the SKU panel reports its events to this panel through
   * it.
   */
  private final SkuPanel.FeatureRoomListener skuPanelListener = new FaceContourPanelSkuListener(
      this);
  /**
   * Shared ColorState taken from StatusManager's face contour status. Its dirty mark decides
   * whether setPattern seeds the style unit from the pattern (the first time) or restores the
   * saved intensity map (later times).
   */
  private ColorState colorState;

  /**
   * Blocks on the mask query for the GUID and maps the first mask's position. HIGHLIGHT gives
   * HIGHLIGHT and CONTOUR gives CONTOUR. No masks (treated as NONE) or any other position keep
   * HIGHLIGHT_CONTOUR. blockingGet waits on the calling thread until the query ends.
   */
  public static ItemSubType getSubTypeForMask(String activeMaskGuid) {
    ItemSubType subType = ItemSubType.HIGHLIGHT_CONTOUR;
    List<YMKPrimitiveData.Mask> masks = (List) PanelDataCenter.queryMasks(activeMaskGuid).blockingGet();
    YMKPrimitiveData.Mask.Position pos = masks.isEmpty() ? YMKPrimitiveData.Mask.Position.NONE
        : masks.get(0).getPosition();
    switch (pos) {
      case HIGHLIGHT:
        subType = ItemSubType.HIGHLIGHT;
        break;
      case CONTOUR:
        subType = ItemSubType.CONTOUR;
        break;
      default:
        break;
    }
    return subType;
  }

  /**
   * The condition parses as (indexes non-empty and fewer than two) or (palette has fewer than two
   * colors), because && binds tighter than ||. Indexes [3] on a four-color palette therefore go to
   * the mask lookup. Indexes [0, 1], or an empty index list, on a four-color palette stay
   * HIGHLIGHT_CONTOUR. Any palette with one color goes to the mask lookup whatever its indexes
   * are.
   */
  public static ItemSubType resolveItemSubType(SkuUnit2 controller) {
    ItemSubType subType = ItemSubType.HIGHLIGHT_CONTOUR;
    List<Integer> colorIndex = controller.getPalette().getSubColorIndexes();
    int colorNum = ((YMKPrimitiveData.ProductDataItem) controller.getPalette().getData())
        .getColorCount();
    // a single selected color or a single-color palette follows the pattern's mask position; with no pattern
    // selected yet (a palette tap), the palette's own pattern's
    if (!CollectionUtils.isEmpty(colorIndex) && colorIndex.size() < 2 || colorNum < 2) {
      String patternId = controller.getPattern().getId();
      subType = getSubTypeForMask(TextUtils.isEmpty(patternId) ? controller.getPattern(false).getId() : patternId);
    }

    return subType;
  }

  /**
   * Loads the SKU unit first. Its Boolean result tells prepareTemplateApply whether the template
   * detached a SKU, which makes the panel rebuild the image (BUILD_IMAGE) instead of restoring
   * saved state.
   */
  @Override
  protected Completable prepareTemplate(TemplateData templateData) {
    FaceContourPanel self = this;
    return loadSkuUnit(skuController)
        .flatMapCompletable(postDetachSku -> self.prepareTemplateApply(templateData, postDetachSku));
  }

  private CompletableSource prepareTemplateApply(
      TemplateData templateData, Boolean postDetachSku)
      throws Exception {
    // Set before any loading starts, so the setupPalettes and onPatternsSet calls that
    // loadPanelMode triggers later see the template case.
    fromTemplate = templateData.getArgs() instanceof DownloadUseUtils.UseTemplate;

    colorPicker.setSkuId(skuController.getSku().getGuid());

    // Only color picker arguments refresh the palette flags. The color GUID query runs
    // asynchronously and is registered through addDisposable, and the adapter is updated when its
    // result arrives.
    if (templateData.getArgs() instanceof ColorPickerUnit.PickerArgs) {
      YMKPrimitiveData.ProductDataItem baseColorPalette = (YMKPrimitiveData.ProductDataItem) skuController
          .getPalette().getData();
      FaceContourPanel self = this;
      addDisposable(PanelDataCenter.queryPaletteColorGuids(baseColorPalette.getGuid()).subscribe(guidColors -> {
        self.refreshPaletteItems(baseColorPalette, guidColors);
      }));
    }

    // A non-default state selects the SKU's default item, relabels the tab, loads without
    // selecting items, and clears the controller's selection. A default state rebuilds both slots
    // for the current SKU and restores: BUILD_IMAGE after a detach, RESTORE_SKU_EXPIRED when the
    // slot's palette is no longer offered, and RESTORE otherwise.
    hasSavedState = isDefaultSelection();
    if (!hasSavedState) {
      skuController.selectDefaultSku(false, SkuUnit2.ChangeCallback.NO_OP);
      restoreSelection();
      loadPanelMode(InitMode.DONT_SELECT_ITEMS);

      skuController.resetSelection();
    } else {
      saveMakeupState(skuController.getSku());
      restoreSelection();
      loadPanelMode(postDetachSku ? InitMode.BUILD_IMAGE
          : hasExpiredSku() ? InitMode.RESTORE_SKU_EXPIRED
              : InitMode.RESTORE);
    }

    showDefaultProduct(skuController);

    // The seek bar container is shown only once template preparation has chosen a load mode.
    findView(R.id.seekBarContainer).setVisibility(View.VISIBLE);

    return Completable.complete();
  }

  private void refreshPaletteItems(YMKPrimitiveData.ProductDataItem baseColorPalette,
      List guidColors)
      throws Exception {
    paletteAdapter.updatePaletteFlags(guidColors, baseColorPalette.getGuid());
  }

  /**
   * Returns true when neither slot has a palette, when both slots share palette and pattern and
   * the controller holds a palette, or when the palette has exactly one color. Otherwise, only a
   * single selected sub color index can make it true. For example, two selected indexes on a
   * four-color palette, with the slots on different palettes, return false.
   */
  private boolean isDefaultSelection() {
    if (TextUtils.isEmpty(getContourSlot().getPaletteGuid()) && TextUtils
        .isEmpty(getHighlightSlot().getPaletteGuid())) {
      return true;
    }

    if (isSamePaletteForBoth() && skuController.getPalette() != SkuUnit2.PaletteHolder.EMPTY) {
      return true;
    }

    if (((YMKPrimitiveData.ProductDataItem) skuController.getPalette().getData())
        .getColorCount() == 1) {
      return true;
    }

    // a single selected color counts only when the mask's first color is the slot's pattern
    boolean isDefaultSelection = false;
    if (skuController.getPalette().getSubColorIndexes().size() == 1) {
      // getItemSubType returns CONTOUR in this class, so this takes the contour pattern position
      // and, below, the contour slot.
      int colorPos =
          (getItemSubType() == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT
              : TemplateConsts.PatternPosition.CONTOUR).getValue();
      List<String> maskColors = (List) PanelDataCenter.queryMaskColorGuids(
          skuController.getPalette().getId(),
          skuController.getPalette().getSubPaletteKey(),
          Collections.singletonList(colorPos),
          null).blockingGet();
      ColorSlot colorSlot =
          getItemSubType() == ItemSubType.HIGHLIGHT ? getHighlightSlot()
              : getContourSlot();
      // Becomes true only when the mask query returned colors and the first one equals the slot's
      // pattern GUID. An empty result gives false.
      isDefaultSelection = CollectionUtils.isEmpty(maskColors)
          || (!maskColors.get(0).equals(colorSlot.getPatternGuid())) ? false : true;
    }

    return isDefaultSelection;
  }

  /**
   * True when the active slot names a palette that the controller's palette list no longer
   * contains. A null slot or an empty palette GUID counts as not expired.
   */
  private boolean hasExpiredSku() {
    MakeupSlot colorSlot = getActiveSlot();
    if (colorSlot != null && !TextUtils.isEmpty(colorSlot.getPaletteGuid())) {
      String paletteGuid = colorSlot.getPaletteGuid();
      for (SkuUnit2.PaletteHolder holder : skuController.getPalettes()) {
        if (paletteGuid.equals(holder.getId())) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public BeautyMode getBeautyMode() {
    return BeautyMode.FACE_CONTOUR;
  }

  /**
   * Fixed to CONTOUR here. This choice makes the contour slot the active slot, selects the contour
   * effect in updatePreview, and is the sub type saveMakeupState uses when no palette is held.
   */
  public ItemSubType getItemSubType() {
    return ItemSubType.CONTOUR;
  }

  /**
   * The base reads the sub type here (templates, seek bars); it is the panel's own sub type.
   */
  @Override
  public ItemSubType defaultSubType() {
    return getItemSubType();
  }

  /**
   * Reacts only when the state really changed and a session state is present. pickSessionSubType
   * must complete before the panel reloads from history, and its errors are swallowed by the empty
   * consumer.
   */
  @Override
  public void onImageStateChanged(ImageStateChangedEvent event) {
    super.onImageStateChanged(event);
    SessionState state = event.getSessionState();
    if (event.hasStateChanged() && state != null) {
      FaceContourPanel self = this;
      addDisposable(
          skuController.pickSessionSubType(state, getItemSubType())
              .subscribe(() -> self.restoreFromHistory(), io.reactivex.internal.functions.Functions.emptyConsumer()));
    }
  }

  /**
   * HISTORY_CHANGE refetches patterns and sets up from the saved slots without jumping back to the
   * pattern tab. The current tab is then reselected with isSelectedNow false to refresh the lists.
   * A tab must be selected here, because an index of -1 cannot index Category.values().
   */
  private void restoreFromHistory() throws Exception {
    loadPanelMode(InitMode.HISTORY_CHANGE);
    Category targetCategory = Category.values()[featureTabs.getSelectedTabIndex()];
    selectCategory(targetCategory, false);
    showDefaultProduct(skuController);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater
        .inflate(R.layout.panel_face_contour, container, false);
  }

  /**
   * The order matters. The pattern recycler must exist before its adapter is built. The seek bars
   * come before the SKU builder, which binds them. The controller comes before the palette
   * adapter, which attaches to its panel. Both adapters come before initColorPicker, whose
   * applyColors(getCurrentColors()) reads their selections.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    patternRecyclerView = (RecyclerView) findView(R.id.patternRecyclerView);
    initStatusState();
    loadSavedState();
    initCategoryTabs();
    initSeekBars();
    initSkuController();
    initPaletteAdapter();
    bindPaletteAdapter();
    initPatternAdapter();
    bindPatternAdapter();
    initPerfectStyleUnit();
    initCategoryHelper();
    ensureColorState();
    initColorPicker();
  }

  @Override
  public void onClosePanel() {
    // The flags go to the activity before the base class closes the panel, so the next
    // loadSavedState can read them back.
    getEditViewActivity().savePanelState(getBeautyMode(), pendingFlags);
    super.onClosePanel();
  }

  /**
   * Public entry that resets the status and flags and then builds the image buffer synchronously
   * from an empty DataEditCenter. The callback only logs the outcome.
   */
  public void initRecommendationAndFlags() {
    Log.i("FaceContourPanel", "initRecommendationAndFlags");
    initStatusState();
    loadSavedState();
    initImageBuffer(true,
        new FutureCallbackAdapter() {
          @Override
          public void onSuccess(Object result) {
            onBufferReady((BeautifierTaskInfo) result);
          }

          public void onBufferReady(BeautifierTaskInfo info) {
            Log.i("FaceContourPanel", "initImageBuffer succeed");
          }

          @Override
          public void onFailure(Throwable t) {
            Log.e("FaceContourPanel", "initImageBuffer error", t);
          }

          @Override
          public void onComplete() {
            Log.i("FaceContourPanel", "initImageBuffer finish");
          }
        });
  }

  /**
   * colorState is read after init(), so it always refers to the ColorState the shared status holds
   * once initialized.
   */
  private void initStatusState() {
    StatusManager.getInstance().getFaceContourStatus().init();
    colorState = StatusManager.getInstance().getFaceContourStatus().getColorState();
  }

  /**
   * The cast assumes that the state the activity holds for FACE_CONTOUR is a PanelFlags. Without a
   * stored state, fresh flags start with nothing shown or armed.
   */
  private void loadSavedState() {
    pendingFlags = getEditViewActivity().getPanelState(getBeautyMode()) != null
        ? (FaceContourPanel.PanelFlags) getEditViewActivity().getPanelState(getBeautyMode())
        : new FaceContourPanel.PanelFlags();
  }

  /**
   * The config callbacks connect the picker to the palette data: edits flow through setColorList
   * and loadColors, saves through confirmUpload, and cancels through reset. The seek bars are
   * shared with the picker, and the initial colors come from the current slots.
   */
  private void initColorPicker() {
    final ColorPickerUnit.EditCompareHandler compareHandler =
        new ColorPickerUnit.EditCompareHandler(this);
    colorPicker = ColorPickerUnit.create(this,
        new ColorPickerConfig() {
          @Override
          public void setColorList(List<YMKPrimitiveData.ColorValue> colorValues) {
            SkuUnit2.PaletteHolder paletteHolder = skuController.getPalette();
            if (!CollectionUtils.isEmpty(paletteHolder.getSubColorIndexes())
                && paletteHolder.getSubColorIndexes().size() == colorValues.size()) {
              // update colors locally
              List<YMKPrimitiveData.ColorValue> colors =
                  ((YMKPrimitiveData.ProductDataItem) paletteHolder.getData()).getColorValues();
              // When the palette data carries no colors, the stored colors for the current pattern
              // and palette are queried so that indexes can be patched.
              if (CollectionUtils.isEmpty(colors)) {
                colors = new ArrayList<>((Collection) PanelDataCenter
                    .queryColors(skuController.getPattern().getId(), ((YMKPrimitiveData.ProductDataItem) paletteHolder
                        .getData()).getGuid()));
              }

              // With equal indexes such as [3, 3], only the picker's selected color is written.
              // Each intensity then gets its own full copy, in which the color at
              // subColorIndexes[i] takes intensities[i]. The intensities must not outnumber the
              // sub color indexes. saveColorMatrix gives row 0 to highlight and row 1 to contour.
              if (paletteHolder.getSubColorIndexes().size() == 2
                  && paletteHolder.getSubColorIndexes().get(0)
                  .equals(paletteHolder.getSubColorIndexes().get(1))) {
                // both slots use the same color: build one color list per intensity
                int colorIndex = colorPicker.getSelectedIndex();
                List<List<YMKPrimitiveData.ColorValue>> colorList = new ArrayList<>();
                colors.set(paletteHolder.getSubColorIndexes().get(colorIndex),
                    colorValues.get(colorIndex));
                for (int i = 0; i < ((YMKPrimitiveData.ProductDataItem) paletteHolder
                    .getData()).getIntensities().size(); i++) {
                  List<YMKPrimitiveData.ColorValue> processColors = new ArrayList<>();
                  for (YMKPrimitiveData.ColorValue colorValue : colors) {
                    processColors.add(new YMKPrimitiveData.ColorValue(colorValue));
                  }
                  processColors.get(paletteHolder.getSubColorIndexes().get(i))
                      .setIntensity(((YMKPrimitiveData.ProductDataItem) paletteHolder
                          .getData()).getIntensities().get(i));
                  colorList.add(processColors);
                }

                saveColorMatrix(colorList);
              } else {
                for (int i = 0; i < colorValues.size(); i++) {
                  colors.set(paletteHolder.getSubColorIndexes().get(i),
                      colorValues.get(i));
                }
                saveColors(colors);
              }
            }

            // After the colors are stored, the bars, the palette flags and a preview with history
            // are refreshed, so that the edit becomes an undo step.
            updateSeekBarValues();

            if (paletteAdapter.hasPaletteFlags()) {
              paletteAdapter.updatePaletteFlags(
                  ((YMKPrimitiveData.ProductDataItem) paletteHolder.getData()).getColorValues(),
                  ((YMKPrimitiveData.ProductDataItem) paletteHolder.getData()).getGuid());
            }
            updatePreview(true, true);
          }

          @Override
          public Completable loadColors() {
            SkuUnit2.PaletteHolder paletteHolder = skuController.getPalette();

            int colorIndex = paletteHolder.getSubColorIndexes().get(colorPicker.getSelectedIndex());
            ColorPickerBuilder.getInstance()
                .putColor(paletteHolder.getSkuGuid(),
                    paletteHolder.getId(),
                    colorIndex,
                    getCurrentColors().get(colorPicker.getSelectedIndex()));
            return buildApplyCompletable();
          }

          @Override
          public void confirmUpload() {
            saveColorPalette();
          }

          @Override
          public void refreshDisplay() {
            paletteAdapter.notifyDataSetChanged();
          }

          @Override
          public void reset() {
            SkuUnit2.PaletteHolder colorPalette = skuController.getPalette();
            SkuUnit2.PatternHolder pattern = skuController.getPattern();
            ColorSlot highlightSlot = buildEditCenter().getHighlightColor();
            ColorSlot contourSlot = buildEditCenter().getContourColor();
            List<YMKPrimitiveData.ColorValue> result = collectSelectedColors(highlightSlot,
                contourSlot);
            BusySession busySession = beginBusy();
            // store the colors that are being cancelled
            for (int i = 0; i < result.size(); i++) {
              // result.get(i) is paired with subColorIndexes.get(i), so the collected colors must
              // not outnumber the palette's sub color indexes.
              int colorIndex = colorPalette.getSubColorIndexes().get(i);
              ColorPickerBuilder.getInstance()
                  .putDefaultColor(colorPalette.getSkuGuid(),
                      colorPalette.getId(),
                      colorIndex,
                      result.get(i));
            }

            FaceContourPanel.this.addDisposable(
                Completable
                    .defer(() -> applyAndPersist(result, colorPalette, pattern))
                    .andThen(Completable.defer(() -> buildColorSource(colorPalette)))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(busySession::close)
                    .subscribe(() -> clearColorPalette(colorPalette), RxErrorHandlers.DEFAULT));
          }

          // An empty result completes at once. Otherwise the picker takes the colors, the palette
          // update is persisted, and then, on the main thread, setColorList writes them into the
          // slots and the repository records the pattern.
          private CompletableSource applyAndPersist(List<YMKPrimitiveData.ColorValue> result,
              SkuUnit2.PaletteHolder colorPalette, SkuUnit2.PatternHolder pattern)
              throws Exception {
            if (!CollectionUtils.isEmpty(result)) {
              applyColors(result);
              return buildApplyCompletable().observeOn(AndroidSchedulers.mainThread()).andThen(
                  Completable.fromRunnable(() -> {
                    persistSelection(result, colorPalette, pattern);
                  }));
            }
            return Completable.complete();
          }

          private void persistSelection(List<YMKPrimitiveData.ColorValue> result,
              SkuUnit2.PaletteHolder colorPalette, SkuUnit2.PatternHolder pattern) {
            setColorList(result);
            ColorPickerRepository.getInstance()
                .setPattern(colorPalette.getId(),
                    pattern.getId(),
                    colorPalette.getSubPaletteKey());
          }

          // Reads the repository entry for this palette and sub palette and saves it as a color
          // palette. Observable.just rejects null, so an entry must exist when this runs.
          private CompletableSource buildColorSource(
              SkuUnit2.PaletteHolder colorPalette) throws Exception {
            return io.reactivex.Observable.just(ColorPickerRepository
                .getInstance()
                .get(colorPalette.getId(),
                    colorPalette.getSubPaletteKey()))
                .flatMapCompletable(data -> toPaletteData(data));
          }

          private CompletableSource toPaletteData(
              ColorPickerRepository.ColorPaletteData data) throws Exception {
            return PanelDataCenter
                .saveColorPalette(data.getPaletteGuid(),
                    data.getPatternGuid(),
                    PanelDataCenter.toColorValues((Iterable) data.getColors()));
          }

          private void clearColorPalette(SkuUnit2.PaletteHolder colorPalette)
              throws Exception {
            ColorPickerRepository.getInstance()
                .remove(colorPalette.getId(),
                    colorPalette.getSubPaletteKey());
          }

          @Override
          public void pressDown() {
            compareHandler.show(colorPicker, buildEditCenter(),
                collectSelectedColors(buildEditCenter().getHighlightColor(),
                    buildEditCenter().getContourColor()));
          }

          @Override
          public void pressUp() {
            compareHandler.hide(colorPicker);
          }

          @Override
          public void openCamera() {
            YMKPrimitiveData.ProductDataItem styleData =
                (YMKPrimitiveData.ProductDataItem) ((FaceContourPaletteAdapter.PaletteItem) paletteAdapter
                    .getSelectedItem())
                    .getSku()
                    .getData();
            YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData) ((FaceContourPatternAdapter.PatternItem) patternAdapter
                .getSelectedItem())
                .getData()
                .getData();
            startActivity(new Intent(getContext(), CameraActivity.class)
                .putExtra(
                    FaceContourPanel.this.getResources()
                        .getString(R.string.BACK_TARGET_FINISH), true)
                .putExtra("SkuType", FaceContourPanel.this.getBeautyMode().getFeatureType().toString())
                .putExtra("SkuGuid", skuController.getSku().getGuid())
                .putExtra("SkuItemGuid", styleData.getGuid())
                .putExtra("PatternGuid", patternData.getGuid())
                .putExtra("PaletteGuid", styleData.getGuid())
                .putExtra("subPalette", skuController.getPalette().getSubPaletteKey())
                .putExtra("subType", FaceContourPanel.this.getItemSubType().getName())
                .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
          }

          // Mirrors the picker's colors into the style unit when it is visible and redraws a
          // custom palette cell, then persists the palette. With no sub indexes, the picked colors
          // replace the palette's colors. Otherwise the stored colors are patched: indexes [1, 4]
          // with picks [a, b] set colors[1]=a and colors[4]=b, and the intensities become [a's,
          // b's].
          Completable buildApplyCompletable() {
            if (perfectStyleUnit.isVisible()) {
              List<YMKPrimitiveData.ColorValue> colors = colorPicker.getColors();
              perfectStyleUnit.setSelectedColorIndex(colorPicker.getSelectedIndex());
              perfectStyleUnit.updateColors(colors);
            }

            if (paletteAdapter.isSelectedCustom()) {
              paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
            }

            List<YMKPrimitiveData.ColorValue> colors = colorPicker.getColors();

            List<Integer> paletteIndexes = skuController.getPalette().getSubColorIndexes();
            YMKPrimitiveData.ProductDataItem newPalette =
                (YMKPrimitiveData.ProductDataItem) skuController.getPalette().getData();
            // The pattern comes from the active slot, not the controller, so the palette update is
            // saved against the pattern already applied to the image.
            YMKPrimitiveData.Pattern pattern =
                PanelDataCenter.getPattern(getActiveSlot().getPatternGuid());
            if (CollectionUtils.isEmpty(paletteIndexes)) {
              newPalette.setColors(colors);
            } else {
              List<YMKPrimitiveData.ColorValue> curColors = new ArrayList<>((Collection) PanelDataCenter
                  .queryColors(getActiveSlot().getPatternGuid(), newPalette.getGuid()));
              for (int i = 0; i < colors.size(); i++) {
                curColors.set(paletteIndexes.get(i),
                    colors.get(i));
              }
              int selectedIndex = colorPicker.getSelectedIndex();
              curColors.set(paletteIndexes.get(selectedIndex),
                  colors.get(selectedIndex));
              newPalette.setColors(curColors);
              newPalette.setColorIndexes(paletteIndexes);

              List<Integer> colorIntensities = new ArrayList<>();
              for (YMKPrimitiveData.ColorValue colorValue : colors) {
                colorIntensities.add(colorValue.getIntensity());
              }
              newPalette.setIntensities(colorIntensities);
            }

            return PanelDataCenter
                .updatePalette((YMKPrimitiveData.ProductDataItem) skuController.getPalette()
                        .getData(),
                    pattern,
                    getEditCenter().getLookGuid(),
                    getBeautyMode());
          }

          // Works on a copy of the slot's colors, replaces the value at the slot's color index,
          // and stores the copy back with setColors. An empty color list stays empty.
          private void fillSlot(ColorSlot slot, YMKPrimitiveData.ColorValue value) {
            List<YMKPrimitiveData.ColorValue> paletteColors = new ArrayList<>(
                slot.getColors());
            for (int i = 0; i < paletteColors.size(); i++) {
              paletteColors.set(slot.getColorIndex(), value);
            }
            slot.setColors(paletteColors);
          }

          // Returns a copy of the edit center with the repository's edited colors for this
          // palette, pattern and sub palette put in. One color fills the active slot (contour
          // here). Two or more fill highlight with the first and contour with the second. With no
          // repository colors, the copy is returned unchanged.
          DataEditCenter buildEditCenter() {
            YMKPrimitiveData.ProductDataItem productDataItem = (YMKPrimitiveData.ProductDataItem) skuController
                .getPalette().getData();
            YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData) skuController
                .getPattern().getData();
            // The getters create missing slots, so the copy has both slots to fill.
            getHighlightSlot();
            getContourSlot();
            DataEditCenter copy = new DataEditCenter(getEditCenter());
            List<YMKPrimitiveData.ColorValue> selectedColors = ColorPickerRepository
                .getInstance().getColors(productDataItem.getGuid(),
                    pattern.getGuid(),
                    skuController.getPalette().getSubPaletteKey());
            if (!CollectionUtils.isEmpty(selectedColors)) {
              if (selectedColors.size() < 2) { // single color
                ColorSlot pigmentColorSlot = getItemSubType() == ItemSubType.CONTOUR
                    ? copy.getContourColor() : copy.getHighlightColor();
                fillSlot(pigmentColorSlot,
                    selectedColors.get(0));
                if (getItemSubType() == ItemSubType.HIGHLIGHT) {
                  copy.setHighlightColor(pigmentColorSlot);
                } else {
                  copy.setContourColor(pigmentColorSlot);
                }
              } else { // blend colors
                ColorSlot
                    highlightMaskColor =
                    copy.getHighlightColor(),
                    contourMaskColor = copy.getContourColor();
                fillSlot(highlightMaskColor,
                    selectedColors.get(0));
                fillSlot(contourMaskColor, selectedColors.get(1));
                copy.setHighlightColor(highlightMaskColor);
                copy.setContourColor(contourMaskColor);
              }
            }

            return copy;
          }

          // Saves only when the repository has no entry for this slot's palette, pattern and sub
          // palette. An existing entry for the palette and sub palette whose color count matches
          // the current colors gives its colors with the current intensities: stored [x, y] with
          // current intensities [30, 70] save x at 30 and y at 70. Otherwise the current colors
          // are saved as they are.
          void saveColorPalette() {
            ColorSlot pigmentColorSlot = getActiveSlot();
            if (pigmentColorSlot == null) {
              return;
            }

            if (!ColorPickerRepository.getInstance()
                .contains(pigmentColorSlot.getPaletteGuid(),
                    pigmentColorSlot.getPatternGuid(),
                    skuController.getPalette().getSubPaletteKey())) {
              ColorPickerRepository.ColorPaletteData editedPaletteData = ColorPickerRepository
                  .getInstance()
                  .get(pigmentColorSlot.getPaletteGuid(),
                      skuController.getPalette().getSubPaletteKey());
              ImmutableList.Builder<YMKPrimitiveData.ColorValue> colorValuesBuilder = ImmutableList
                  .builder();
              if (editedPaletteData != null && editedPaletteData.getColors().size()
                  == getCurrentColors().size()) {
                for (int i = 0; i < editedPaletteData.getColors().size(); i++) {
                  YMKPrimitiveData.ColorValue result =
                      new YMKPrimitiveData.ColorValue(
                          (YMKPrimitiveData.ColorValue) editedPaletteData.getColors().get(i));
                  result.setIntensity(getCurrentColors().get(i).getIntensity());
                  colorValuesBuilder.add(result);
                }
              } else {
                colorValuesBuilder.addAll(getCurrentColors());
              }
              ColorPickerRepository.ColorPaletteData paletteData =
                  new ColorPickerRepository.ColorPaletteData.ColorPaletteDataBuilder()
                      .setBeautyMode(getBeautyMode())
                      .setPaletteGuid(pigmentColorSlot.getPaletteGuid())
                      .setPatternGuid(pigmentColorSlot.getPatternGuid())
                      .setSubPalette(skuController.getPalette().getSubPaletteKey())
                      .setColors(colorValuesBuilder.build()).build();
              ColorPickerRepository.getInstance().save(paletteData);
            }
          }
        });
    // The picker drives the same two seek bars that the panel created, which is why initSeekBars
    // must already have run.
    colorPicker.setSeekBarUnits(highlightSeekBar, contourSeekBar);
    colorPicker.setAdjusterEnabled(true);
    applyColors(getCurrentColors());
  }

  /**
   * Current colors are taken from the live slots. The same logic on a copied edit center is used
   * for comparisons and resets.
   */
  private List<YMKPrimitiveData.ColorValue> getCurrentColors() {
    return collectSelectedColors(getHighlightSlot(), getContourSlot());
  }

  /**
   * Position 0 of each adapter holds the none item. With real items selected in both adapters, the
   * result gets the highlight slot's color and then the contour slot's color, each only when its
   * slot matches the selected palette and pattern. That gives zero, one or two colors, highlight
   * first. Otherwise the result is the active slot's color list as its getter returns it.
   */
  private List<YMKPrimitiveData.ColorValue> collectSelectedColors(ColorSlot highlightSlot,
      ColorSlot contourSlot) {
    List<YMKPrimitiveData.ColorValue> result = new ArrayList<>();

    if (paletteAdapter.getSelectedPosition() > 0 && patternAdapter.getSelectedPosition() > 0) {
      SkuUnit2.PaletteHolder selectedPalette =
          ((FaceContourPaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem())
              .getSku();
      SkuUnit2.PatternHolder selectedPattern = ((FaceContourPatternAdapter
          .PatternItem) patternAdapter.getSelectedItem()).getData();

      if (!TextUtils.isEmpty(highlightSlot.getPaletteGuid()) && !TextUtils
          .isEmpty(highlightSlot.getPatternGuid()) && highlightSlot.getPaletteGuid()
          .equals(selectedPalette.getId())
          && highlightSlot.getPatternGuid().equals(selectedPattern.getId())) {
        result.add(
            highlightSlot.getColors().get(highlightSlot.getColorIndex()));
      }

      if (!TextUtils.isEmpty(contourSlot.getPaletteGuid()) && !TextUtils
          .isEmpty(contourSlot.getPatternGuid()) && contourSlot.getPaletteGuid()
          .equals(selectedPalette.getId()) && contourSlot.getPatternGuid()
          .equals(selectedPattern.getId())) {
        result.add(contourSlot.getColors().get(contourSlot.getColorIndex()));
      }
    } else {
      ColorSlot pigmentColorSlot = getActiveSlot();
      result = pigmentColorSlot.getColors();
    }

    return result;
  }

  /**
   * No colors, or an active slot holding the NO_SKU_METADATA sentinel, disables the picker buttons
   * and leaves its colors as they are. Otherwise the picker's selection falls back to 0 when it is
   * out of range, for example index 1 after a single color is set.
   */
  private void applyColors(List<YMKPrimitiveData.ColorValue> selectedColors) {
    if (CollectionUtils.isEmpty(selectedColors)
        || getActiveSlot().getSku()
        == SkuManager2.NO_SKU_METADATA) {
      colorPicker.setButtonsEnabled(false);
    } else {
      colorPicker.setColors(selectedColors);
      colorPicker.setButtonsEnabled(true);
      if (colorPicker.getSelectedIndex() >= selectedColors.size()) {
        colorPicker.selectIndex(0);
      }
    }
  }

  /**
   * Gives each color the intensity at the same index; colors past the end of the intensities keep
   * theirs.
   */
  static void setIntensities(List<YMKPrimitiveData.ColorValue> colors, List<Integer> intensities) {
    for (int i = 0; i < colors.size() && i < intensities.size(); i++) {
      colors.get(i).setIntensity(intensities.get(i));
    }
  }

  /**
   * Falls back to 50 for an empty or null list, an index of -1, or an index past the end. For
   * example, color index 2 in a list of two colors gives 50.
   */
  public static int getColorIntensity(ColorSlot slot,
      List<YMKPrimitiveData.ColorValue> list) {
    if (!CollectionUtils.isEmpty(list)) {
      int index = slot.getColorIndex();
      return index != -1 && index < list.size() ? list.get(index).getIntensity()
          : 50;
    } else {
      return 50;
    }
  }

  /**
   * The highlight bar is the first seek bar and the contour bar the second. On a user move, each
   * bar copies its slot's color list, sets the intensity of the color at the slot's index, and
   * stores the list back. The copy shares its ColorValue objects, so the old list sees the new
   * intensity too. While the user is dragging, the preview is rendered without a history entry.
   */
  private void initSeekBars() {
    highlightSeekBar =
        new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
          @Override
          protected void onProgressApplied(int progress,
              boolean fromUser, boolean isTracking) {
            Log.d("FaceContourPanel",
                "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser
                    + " isTracking:" + isTracking);
            if (fromUser) {
              recordApply();

              ColorSlot highlightMaskColor = getHighlightSlot();
              List<YMKPrimitiveData.ColorValue>
                  highlightColors =
                  new ArrayList<>(
                      highlightMaskColor.getColors());
              if (!CollectionUtils.isEmpty(highlightColors)) {
                if (highlightMaskColor.getColorIndex() > -1) {
                  highlightColors.get(highlightMaskColor.getColorIndex())
                      .setIntensity(progress);
                }
                highlightMaskColor.setColors(highlightColors);
              }

              // Built-in SKUs show their colors in the style unit, which needs the updated
              // intensities before the preview is rendered.
              if (skuController.isBuiltin()) {
                perfectStyleUnit.setSelectedColors(
                    getSelectedColorsForPreview());
              }

              updatePreview(false, !isTracking);
            }
          }
        };
    highlightSeekBar.setTitle(R.string.beautifier_face_highlight);

    // The listener comes from DirtyWorkUnitFactory for the edit view and uses the processing text
    // as its busy variant.
    highlightSeekBar.setListener(
        DirtyWorkUnitFactory
            .createForEditView(this).withVariant(BusyIndicatorDialog.Text.PROCESSING.stringResId)
            .apply());

    contourSeekBar =
        new SeekBarUnit.SecondSeekBarUnit(this.getView()) {
          @Override
          protected void onProgressApplied(int progress,
              boolean fromUser, boolean isTracking) {
            Log.d("FaceContourPanel",
                "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser
                    + " isTracking:" + isTracking);
            if (fromUser) {
              recordApply();
              ColorSlot contourMaskColor = getContourSlot();
              List<YMKPrimitiveData.ColorValue>
                  contourColors =
                  new ArrayList<>(
                      contourMaskColor.getColors());
              if (!CollectionUtils.isEmpty(contourColors)) {
                if (contourMaskColor.getColorIndex() > -1) {
                  contourColors.get(contourMaskColor.getColorIndex())
                      .setIntensity(progress);
                }
                contourMaskColor.setColors(contourColors);
              }

              if (skuController.isBuiltin()) {
                perfectStyleUnit.setSelectedColors(
                    getSelectedColorsForPreview());
              }

              updatePreview(false, !isTracking);
            }
          }
        };
    contourSeekBar.setTitle(R.string.beautifier_contour_face);

    contourSeekBar.setListener(
        DirtyWorkUnitFactory
            .createForEditView(this).withVariant(BusyIndicatorDialog.Text.PROCESSING.stringResId)
            .apply());
  }

  /**
   * Built-in SKUs track their selection in the style unit. Other SKUs count any palette position
   * above the none item, and a missing adapter counts as no selection.
   */
  private boolean hasAnyColorSelected() {
    if (skuController.isBuiltin()) {
      return perfectStyleUnit.hasSelection();
    } else {
      return paletteAdapter != null && paletteAdapter.getSelectedPosition() > 0;
    }
  }

  /**
   * For built-ins, the style unit's sub type takes precedence over the resolved one. A bar is set
   * only for a slot that has a palette. With HIGHLIGHT_CONTOUR, both palettes are needed: if only
   * the highlight slot has one, neither bar is set, because the later branches test for the other
   * sub types.
   */
  private void updateSeekBarValues() {
    if (hasAnyColorSelected()) {
      ColorSlot highlightColorSlot = getHighlightSlot();
      ColorSlot contourColorSlot = getContourSlot();
      ItemSubType curSubType = resolveItemSubType(skuController);
      if (skuController.isBuiltin() && perfectStyleUnit.getSubType() != null) {
        curSubType = perfectStyleUnit.getSubType();
      }
      if (curSubType == ItemSubType.HIGHLIGHT_CONTOUR
          && !TextUtils.isEmpty(highlightColorSlot.getPaletteGuid()) &&
          !TextUtils.isEmpty(contourColorSlot.getPaletteGuid())) {
        highlightSeekBar
            .setProgress(
                getColorIntensity(highlightColorSlot,
                    highlightColorSlot.getColors()));
        contourSeekBar
            .setProgress(
                getColorIntensity(contourColorSlot,
                    contourColorSlot.getColors()));
      } else if (curSubType == ItemSubType.HIGHLIGHT
          && !TextUtils.isEmpty(highlightColorSlot.getPaletteGuid())) {
        highlightSeekBar
            .setProgress(
                getColorIntensity(highlightColorSlot,
                    highlightColorSlot.getColors()));
      } else if (curSubType == ItemSubType.CONTOUR
          && !TextUtils.isEmpty(contourColorSlot.getPaletteGuid())) {
        contourSeekBar
            .setProgress(
                getColorIntensity(contourColorSlot,
                    contourColorSlot.getColors()));
      }
    }
  }

  /**
   * The manual button becomes INVISIBLE rather than GONE while the SKU panel is shown, so it keeps
   * its layout space. The tool view then rebinds the brand number.
   */
  public void onSkuPanelVisibilityChanged(SkuUnit2 controller, int panelVisibility) {
    int beautyModeButtonVisibility = panelVisibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
    ViewUtils.find(getView(), Integer.valueOf(R.id.editingManualButton))
        .setVisibility(beautyModeButtonVisibility);
    contourHelper.bindBrandNumber(controller);
  }

  /**
   * The flipper cross-fades between the pattern and color pages. The tab unit reads tabListeners
   * for its tabs and binds their clicks.
   */
  private void initCategoryTabs() {
    categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
    categoryFlipper.setInAnimation(ViewAnimationUtils.fadeInAnimation());
    categoryFlipper.setOutAnimation(ViewAnimationUtils.fadeOutAnimation());

    tabContainer = findView(R.id.tabContainerView);
    featureTabs = new FeatureTabUnit(getView()) {
      @Override
      protected List<FeatureTabUnit.TabItem> getTabs() {
        return tabListeners;
      }
    };

    featureTabs.bindTabClicks();
  }

  private void setTabVisibility(int visibility) {
    tabContainer.setVisibility(visibility);
  }

  /**
   * Pattern ids come from the database for the palette GUID, with a null source type, and are
   * wrapped with the current SKU. When the database gives none, the controller's own patterns are
   * used.
   */
  private List<SkuUnit2.PatternHolder> getPatternList(YMKPrimitiveData.ProductDataItem baseStyleData) {
    List<SkuUnit2.PatternHolder> result = new ArrayList<>();
    List<String> maskGuids = YmkDatabase.ColorQueries
        .getPatternIds(AppContext.getDatabase(), baseStyleData.getGuid(), (YMKPrimitiveData.SourceType) null);
    if (!CollectionUtils.isEmpty(maskGuids)) {
      for (String maskGuid : maskGuids) {
        result.add(new SkuUnit2.PatternHolder(skuController.getSku(), maskGuid));
      }
    }
    if (result.isEmpty()) {
      result = skuController.getPatterns();
    }

    return result;
  }

  /**
   * Takes the first real item (index 1) of each adapter, or the controller's first item when an
   * adapter holds only the none row. Non-built-in SKUs use the palette's own patterns. The pair
   * goes to applyPatternAndPalette, which only relabels the color tab, so no selection changes
   * here.
   */
  private void initSelectionFromAdapters() {
    YMKPrimitiveData.ProductDataItem paletteData;
    if (paletteAdapter.getItemCount() > 1) {
      paletteData = (YMKPrimitiveData.ProductDataItem) ((FaceContourPaletteAdapter.PaletteItem) paletteAdapter
          .getItemAt(1))
          .getSku().getData();
    } else {
      paletteData = firstOrDefault(skuController.getPalettes(),
          YMKPrimitiveData.ProductDataItem.EMPTY);
    }

    YMKPrimitiveData.PatternData patternData;
    if (patternAdapter.getItemCount() > 1) {
      patternData = (YMKPrimitiveData.PatternData) ((FaceContourPatternAdapter.PatternItem) patternAdapter
          .getItemAt(1)).getData().getData();
    } else if (skuController.isBuiltin()) {
      patternData = firstOrDefault(skuController.getPatterns(),
          YMKPrimitiveData.PatternData.EMPTY);
    } else {
      List<SkuUnit2.PatternHolder> unitList = getPatternList(paletteData);
      patternData = firstOrDefault(unitList,
          YMKPrimitiveData.PatternData.EMPTY);
    }

    applyPatternAndPalette(patternData, paletteData);
  }

  /**
   * Returns the data of the first cached item, or the given default for an empty list.
   */
  private static <V, IH extends SkuUnit2.CachedItem<? extends V>> V firstOrDefault(
      List<IH> list, V defaultItem) {
    return !list.isEmpty() ? list.get(0).getData() : defaultItem;
  }

  /**
   * The color tab reads "color" unless the palette has a single pigment. In that case the first
   * mask of the pattern decides: CONTOUR gives the contour label, and any other position,
   * including no masks, gives the highlight label. Every TextView directly inside the tab view
   * receives the label.
   */
  private void applyPatternAndPalette(YMKPrimitiveData.PatternData pattern,
      YMKPrimitiveData.ProductDataItem palette) {
    boolean isSinglePigmentPalette = palette.getColorCount() == 1;
    int tabTextRes = R.string.face_contour_category_color;
    if (isSinglePigmentPalette) {
      List<YMKPrimitiveData.Mask>
          texBlendInfos = PanelDataCenter.getMasks(pattern.getGuid());
      YMKPrimitiveData.Mask.Position pos = texBlendInfos.isEmpty()
          ? YMKPrimitiveData.Mask.Position.NONE
          : texBlendInfos.get(0).getPosition();
      tabTextRes = pos == YMKPrimitiveData.Mask.Position.CONTOUR
          ? R.string.face_contour_category_contour
          : R.string.face_contour_category_highlight;
    }
    View view = featureTabs.findTabView(colorTabListener);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View child = group.getChildAt(i);
        if (child instanceof TextView) {
          TextView tv = (TextView) child;
          tv.setText(tabTextRes);
        }
      }
    }
  }

  /**
   * For built-in SKUs, the style unit handles the category change, and the SKU panel shows series
   * while it is open or else the patterns or colors. Other SKUs switch the SKU panel's list
   * directly, and the pattern category also rebinds the tool view to the SKU.
   */
  private void selectCategory(Category category, boolean isSelectedNow) {
    if (skuController.isBuiltin()) {
      perfectStyleUnit.prepareCategoryChange();
      if (isSelectedNow) {
        perfectStyleUnit.selectCategory(category);
      } else {
        perfectStyleUnit.reselectCategory(category);
      }
      if (category == Category.PATTERN) {
        if (skuController.isPanelShowing()) {
          skuController.showSeries();
        } else {
          skuController.showPatterns();
        }
      } else {
        if (skuController.isPanelShowing()) {
          skuController.showSeries();
        } else {
          skuController.showColors();
        }
      }
    } else if (category == Category.PATTERN) {
      skuController.showPatterns();
      contourHelper.bindSku(skuController);
    } else {
      skuController.showColors();
    }
    // Built-in SKUs always stay on the PATTERN flipper page. Other SKUs show the page whose index
    // equals the category's ordinal.
    int index;
    if (skuController.isBuiltin()) {
      index = Category.PATTERN.ordinal();
    } else {
      index = category.ordinal();
    }

    // The displayed child is compared first, so reselecting the same page does not run the flip
    // animation again.
    if (categoryFlipper.getDisplayedChild() != index) {
      categoryFlipper.setDisplayedChild(index);
    }
    updateRecyclerVisibility(category);
  }

  /**
   * Scrolls the chosen recycler to its adapter's selected item, except for a built-in SKU's color
   * category, where the style unit scrolls to its own selection. The adapter must be a
   * ViewHolderFactories for the cast to work.
   */
  private void updateRecyclerVisibility(Category category) {
    RecyclerView recyclerView;
    if (category == Category.PATTERN) {
      recyclerView = patternRecyclerView;
    } else {
      recyclerView = paletteRecyclerView;
    }
    if (recyclerView != null) {
      // update scroll position
      if (skuController.isBuiltin() && category != Category.PATTERN) {
        perfectStyleUnit.scrollToSelection();
      } else {
        RecyclerViewUtils.scrollToPosition(recyclerView,
            ((ViewHolderFactories) recyclerView.getAdapter()).getSelectedPosition());
      }
    }
  }

  /**
   * The style unit starts hidden and is shown again only for built-in SKUs. Its listeners connect
   * style changes back to the palette, pattern, picker, bars and tabs.
   */
  private void initPerfectStyleUnit() {
    perfectStyleUnit =
        new PerfectStyleUnit(this, ObjectUtils.requireNonNull(getView()),
            getItemSubType());
    perfectStyleUnit.hide();

    perfectStyleUnit.setContourListener(new PerfectStyleUnit
        .ContourListener() {
    });

    perfectStyleUnit.setStateListener(new PerfectStyleUnit.StateListener() {
      @Override
      public void onStateChanged(PerfectStyleUnit.IntensityState state, boolean fromUser) {
        Log.i("FaceContourPanel",
            "[initPerfectStyleUnit] setOnColorChangeListener, paletteID:" + state
                .getHolder().getId());
        recordApply();
        if (hasExpiredSku()) {
          setPalette(state.getHolder());
          fetchPatterns(InitMode.BUILD_IMAGE, fromUser);
        } else {
          setPalette(state.getHolder());
          fetchPatterns(InitMode.BUILD_IMAGE, fromUser);
          updatePaletteColors();
        }
      }
    });

    perfectStyleUnit.setSelectionCallback(
        new PerfectStyleUnit.SelectionCallback() {
          @Override
          public void onSelected(int colorIndex) {
            // The bars are refreshed first. The picker is moved only when its selection differs,
            // which avoids reselecting the same index.
            updateSeekBarValues();
            if (colorPicker.getSelectedIndex() == colorIndex) {
              return;
            }

            colorPicker.selectIndex(colorIndex);
          }
        });

    perfectStyleUnit
        .setVisibilityListener(new PerfectStyleUnit.VisibilityListener() {
          @Override
          public void onVisibilityChanged(int visibility) {
            // The category tabs are hidden while the style unit is visible and shown again when it
            // is hidden.
            updateSeekBarValues();
            setTabVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
          }
        });

    perfectStyleUnit.setSelectionListener(new PerfectStyleUnit.SelectionListener() {
      @Override
      public boolean isCustomized() {
        return patternAdapter.hasSelection()
            && !isPatternListEmpty();
      }

      @Override
      public void onCustomized() {
        applyColors(perfectStyleUnit.getCurrentStyle().getValues());
        patternAdapter.setSelectedPosition(1);
        SkuUnit2.PatternHolder currentPattern = ((FaceContourPatternAdapter
            .PatternItem) patternAdapter.getSelectedItem()).getData();
        skuController.setPattern(currentPattern);
        Log.i("FaceContourPanel",
            "onNoPattern patternSavingResult: " + savePattern(currentPattern).name());
        setPattern(skuController.getPattern());
      }

      @Override
      public void onReset() {
        setPattern(skuController.getPattern());
      }
    });

    perfectStyleUnit
        .setNoneListener(new PerfectStyleUnit.NoneListener() {
          @Override
          public void onNone() {
            patternAdapter.setSelectedPosition(0);
            SkuUnit2.PatternHolder currentPattern = ((FaceContourPatternAdapter
                .PatternItem) patternAdapter.getSelectedItem()).getData();
            skuController.setPattern(currentPattern);
            Log.i("FaceContourPanel", "on Perfect palette none selected patternSavingResult: "
                + savePattern(currentPattern).name());

            updateSeekBarValues();
          }
        });
  }

  /**
   * Seek bar 0 is highlight and 1 is contour, the same order the picker uses. The onSkuChanged
   * callback is left empty, so only series changes drive reloading.
   */
  protected SkuUnit2.Builder createSkuBuilder() {
    return new SkuUnit2.Builder(
        this)
        .setSeriesListener(new SkuUnit2.SeriesListener() {
          @Override
          public void onSeriesChange(SkuUnit2 controller, SkuMetadata sku,
              boolean bySetup) {
            showDefaultProduct(controller);

            contourHelper
                .setShowImage(controller.isBuiltin());
            // Measured against the slots before they are rebuilt: a palette or pattern that
            // differs from the controller's gives BUILD_IMAGE, which applies the selection. A
            // matching pair gives BUILD_IMAGE_NO_APPLY.
            boolean postDetach = hasSelectionChanged(controller);
            if (hasSavedState) {
              saveMakeupState(sku);
              loadPanelMode(
                  postDetach ? InitMode.BUILD_IMAGE
                      : InitMode.BUILD_IMAGE_NO_APPLY);
            } else {
              hasSavedState = true;
              loadPanelMode(InitMode.DONT_SELECT_ITEMS);
            }
            colorPicker.setSkuId(sku.getGuid());
          }
        }).setSkuListener(new SkuUnit2.SkuListener() {
      @Override
      public void onSkuChanged(SkuUnit2 controller,
          SkuMetadata sku) {
      }
    }).setSeekBar(0,
        highlightSeekBar).setSeekBar(1, contourSeekBar).setAllowStyle(true)
        .setSubTypes(ItemSubType.CONTOUR,
            ItemSubType.HIGHLIGHT_CONTOUR);
  }

  private void initSkuController() {
    skuController = createSkuBuilder().build();
  }

  /**
   * True only for an applying, recommend-querying mode on a non-empty built-in SKU whose
   * recommendation has not been shown. loadPanelMode then arms the pending recommend and starts
   * the busy session with 0 instead of 1500L.
   */
  private boolean needsFullRebuild(InitMode initMode) {
    return initMode.queriesRecommend() && !pendingFlags.recommendFlag.isRecommendShown()
        && initMode.doesApply() && skuController.isBuiltin() && !isSkuEmpty();
  }

  /**
   * Null and empty GUIDs are normalized to the same value, so a slot with no palette and a
   * controller with no palette count as unchanged. The result is true when either the palette or
   * the pattern differs.
   */
  private boolean hasSelectionChanged(SkuUnit2 controller) {
    boolean changed = false;
    ColorSlot colorSlot = getActiveSlot();
    String paletteGuid = TextUtils.isEmpty(colorSlot.getPaletteGuid()) ? ""
        : colorSlot.getPaletteGuid();
    String paletteSubGuid =
        TextUtils.isEmpty(colorSlot.getPatternGuid()) ? ""
            : colorSlot.getPatternGuid();
    changed =
        !paletteGuid.equals(controller.getPalette().getId()) || !paletteSubGuid
            .equals(controller.getPattern().getId());
    return changed;
  }

  /**
   * Empty means that neither a palette nor a pattern is selected in the controller.
   */
  private boolean isSkuEmpty() {
    return TextUtils.isEmpty(skuController
        .getPalette().getId()) && TextUtils
        .isEmpty(skuController.getPattern().getId());
  }

  /**
   * Arms and consumes the pending recommend in one call, so a non-empty built-in SKU whose
   * recommendation has not been shown gets the detect hint right away.
   */
  private void runPendingUpdates() {
    markPendingPreview();
    completePendingUpdate();
  }

  private void markPendingPreview() {
    if (!pendingFlags.recommendFlag.isRecommendShown() && skuController.isBuiltin()
        && !isSkuEmpty()) {
      pendingFlags.pendingRecommend.arm();
    }
  }

  /**
   * Consumes an armed pending recommend once. It marks the recommendation shown, which is never
   * undone, shows the detect hint, and arms detectHint so that the next successful preview shows
   * the banner. It arms recommendHint, for the shimmer, only while the SKU panel is showing.
   */
  private void completePendingUpdate() {
    if (pendingFlags.pendingRecommend.isArmed()) {
      pendingFlags.pendingRecommend.disarm();
      pendingFlags.recommendFlag.markRecommendShown();
      this.showDetectHint();
      pendingFlags.detectHint.arm();
      if (skuController.isPanelShowing()) {
        pendingFlags.recommendHint.arm();
      }
    }
  }

  /**
   * Runs only for built-in SKUs. An expired SKU falls back to the first pattern. The recommend
   * modes then seed or restore the style unit and may apply its colors. After that, an inactive
   * style or empty palette clears the style unit's selection, and setting modes reselect the saved
   * palette.
   */
  private void setupPalettes(List<SkuUnit2.PaletteHolder> paletteHolders,
      InitMode initMode) {
    perfectStyleUnit.setPalettes(paletteHolders);

    if (initMode.isSkuExpired() && !CollectionUtils
        .isEmpty(skuController.getPatterns())) {
      perfectStyleUnit.setPattern(skuController.getPatterns().get(0));
    }

    // A template keeps its own pattern. The first time, with colorState still clean, the style
    // unit is seeded from a non-empty pattern and colorState is marked dirty, and any armed
    // pending recommend is consumed. Later times restore the saved intensities.
    if (initMode.queriesRecommend()) {
      if (fromTemplate) {
        perfectStyleUnit.setPattern(skuController.getPattern());
      } else if (!colorState.isDirty()) {
        if (!TextUtils.isEmpty(skuController.getPattern().getId())) {
          perfectStyleUnit.setPattern(skuController.getPattern());
          colorState.markDirty();
        }

        completePendingUpdate();
      } else {
        perfectStyleUnit.setIntensityMap(colorState.getColors());
      }

      // A template selects its palette by its 1-based index, only when the palette is listed
      // (index above 0) and its pattern is available. Otherwise a non-empty pattern selects the
      // default palette. The style's colors then go to the picker and the slots. For
      // HIGHLIGHT_CONTOUR, the single-row matrix writes nothing, and saveColors fills both slots.
      if (initMode.doesApply()) {
        if (fromTemplate) {
          int paletteIndex = findPaletteIndex(skuController.getPalette().getId());
          if (paletteIndex > 0) {
            if (PanelDataCenter.isPatternAvailable(skuController.getPattern().getId())) {
              perfectStyleUnit.selectPaletteAt(paletteIndex);
            }
          }
        } else if (!TextUtils.isEmpty(skuController.getPattern().getId())) {
          perfectStyleUnit.selectDefaultPalette();
        }

        applyColors(perfectStyleUnit.getCurrentStyle().getValues());
        saveColorMatrix(Collections.singletonList(perfectStyleUnit.getCurrentStyle().getValues()));
        saveColors(perfectStyleUnit.getCurrentStyle().getValues());

        updatePaletteColors();
      }
    }

    // coexist with the normal style
    if (!perfectStyleUnit.isActive()
        || TextUtils
        .isEmpty(
            skuController.getPalette().getId())) {
      // With no palette in either slot, the style unit shows its empty state. Otherwise its
      // selection is cleared while the slots keep their palettes.
      if (TextUtils
          .isEmpty(
              getHighlightSlot().getPaletteGuid())
          && TextUtils
          .isEmpty(getContourSlot().getPaletteGuid())) {
        perfectStyleUnit.showEmpty();
      } else {
        perfectStyleUnit.deselect();
      }

      updatePaletteColors();
    }

    // show the selected palette
    if (initMode.setupBySetting() && !TextUtils
        .isEmpty(
            skuController.getPalette().getId())) {
      // An expired SKU is deselected rather than reselecting a palette the controller no longer
      // lists.
      if (initMode.isSkuExpired()) {
        perfectStyleUnit.deselect();
      } else {
        perfectStyleUnit
            .selectPalette(skuController.getPalette(),
                false);
        perfectStyleUnit
            .setSelectedColors(getSelectedColorsForPreview());
        perfectStyleUnit
            .applyPattern(skuController.getPattern(),
                perfectStyleUnit.getCurrentStyle()
                    .getIntensities());
        updatePaletteColors();
      }
    }
  }

  /**
   * Gives the colors that the style unit should show. When both slots share a palette, it returns
   * up to two colors, highlight then contour. Otherwise it returns the active slot's color. A slot
   * is skipped when its index is outside its list: index 3 with three colors adds nothing.
   */
  private List<YMKPrimitiveData.ColorValue> getSelectedColorsForPreview() {
    List<YMKPrimitiveData.ColorValue>
        selectedColors = new ArrayList<>();

    if (!TextUtils.isEmpty(getHighlightSlot().getPaletteGuid()) &&
        !TextUtils.isEmpty(getContourSlot().getPaletteGuid())
        && getHighlightSlot().getPaletteGuid()
        .equals(getContourSlot().getPaletteGuid())) {
      // double color

      if (!CollectionUtils
          .isEmpty(getHighlightSlot().getColors())
          && getHighlightSlot().getColorIndex()
          >= 0 && getHighlightSlot().getColorIndex()
          < getHighlightSlot().getColors()
          .size()) {
        selectedColors
            .add(getHighlightSlot()
                .getColors()
                .get(getHighlightSlot()
                    .getColorIndex()));
      }

      if (!CollectionUtils
          .isEmpty(getContourSlot().getColors())
          && getContourSlot().getColorIndex()
          >= 0 && getContourSlot().getColorIndex() <
          getContourSlot().getColors()
              .size()) {
        selectedColors
            .add(getContourSlot().getColors()
                .get(getContourSlot()
                    .getColorIndex()));
      }
    } else {
      if (!CollectionUtils
          .isEmpty(getActiveSlot().getColors())
          && getActiveSlot().getColorIndex()
          >= 0 && getActiveSlot().getColorIndex()
          < getActiveSlot().getColors()
          .size()) {
        selectedColors
            .add(getActiveSlot()
                .getColors().get(
                    getActiveSlot()
                        .getColorIndex()));
      }
    }

    return selectedColors;
  }

  // 1-based position of the palette in the sku's palette list, 0 when not found
  private int findPaletteIndex(String guid) {
    // Counting starts at 1 so that 0 can mean not found. setupPalettes tests for a value above 0,
    // and the third listed palette gives 3.
    int i = 1;
    for (SkuUnit2.PaletteHolder paletteHolder : skuController.getPalettes()) {
      if (guid.equals(paletteHolder.getId())) {
        return i;
      }

      ++i;
    }

    return 0;
  }

  /**
   * Builds a fresh adapter on every call, because loadPanelMode calls this again for each new SKU.
   * It attaches the adapter to the controller's panel with this panel's sub type, and registers
   * one trigger per view type ordinal: none, palette and sub palette.
   */
  private void initPaletteAdapter() {
    paletteAdapter = new FaceContourPaletteAdapter(getActivity());
    new SkuUnit(skuController.getPanel())
        .attachWidgetWithType(paletteAdapter, getItemSubType());

    FaceContourPanel self = this;
    paletteAdapter
        .setTriggerListener(FaceContourPaletteAdapter.ViewType.NONE
            .ordinal(), holder -> self.onNonePaletteTrigger(holder));
    paletteAdapter
        .setTriggerListener(FaceContourPaletteAdapter.ViewType.PALETTE
            .ordinal(), holder -> self.onPaletteTrigger(holder));
    paletteAdapter
        .setTriggerListener(FaceContourPaletteAdapter.ViewType.SUB_PALETTE
            .ordinal(), holder -> self.onSubPaletteTrigger(holder));
  }

  /**
   * Tapping the none item when it is not already selected records an apply and clears the
   * selection, with a pattern refetch. Every tap counts as handled.
   */
  private boolean onNonePaletteTrigger(ViewHolderFactories.BaseViewHolder holder) {
    if (paletteAdapter.getSelectedPosition() != holder.getAdapterPosition()) {
      sendApplyEvent();
      resetSelection(true);
    }
    return true;
  }

  /**
   * A new position records an apply and selects the palette. The highlight and scroll sync runs
   * even for a repeated tap on the same item.
   */
  private boolean onPaletteTrigger(ViewHolderFactories.BaseViewHolder holder) {
    if (paletteAdapter.getSelectedPosition() != holder.getAdapterPosition()) {
      sendApplyEvent();
      selectPalette(holder.getAdapterPosition());
    }
    syncPaletteSelection();
    return true;
  }

  private boolean onSubPaletteTrigger(ViewHolderFactories.BaseViewHolder holder) {
    if (paletteAdapter.getSelectedPosition() != holder.getAdapterPosition()) {
      sendApplyEvent();
      selectPalette(holder.getAdapterPosition());
    }
    syncPaletteSelection();
    return true;
  }

  // adjusts the sub palette selection and the scroller when the color selection changes
  private void syncPaletteSelection() {
    int position = paletteAdapter.getSelectedPosition();
    if (position > 0 && paletteAdapter.getItemCount() > position) {
      List<Integer> selections = new ArrayList<>();
      selections.add(position);
      FaceContourPaletteAdapter.PaletteItem parentPalette =
          (FaceContourPaletteAdapter.PaletteItem) paletteAdapter
              .getItemAt(position);
      // Highlights the selected row and the row for its parent palette. When the lookup returns
      // the selected row itself, meaning it is a parent, the next row is highlighted instead. The
      // list then scrolls to the larger position. For example, a selected parent at 3 highlights
      // [3, 4] and scrolls to 4, and a sub palette at 5 with its parent at 2 highlights [5, 2] and
      // scrolls to 5.
      int nextParentPosition = paletteAdapter
          .indexOfPalette(parentPalette.getSku().getPaletteId());
      if (nextParentPosition == position) {
        ++nextParentPosition;
      }

      selections.add(nextParentPosition);
      paletteAdapter.setHighlightedPositions(selections);
      int scrollPosition = Math.max(selections.get(0), selections.get(1));
      RecyclerViewUtils.scrollToPosition(paletteRecyclerView,
          scrollPosition);
    }
  }

  /**
   * Position -1, which onPalettesReady sets for a palette missing from the list, also counts as
   * none here. Built-in SKUs never count, because their selection lives in the style unit.
   */
  private boolean isNoPaletteSelected() {
    return !skuController.isBuiltin() && paletteAdapter.getSelectedPosition() <= 0;
  }

  /**
   * Built-in SKUs whose style unit has the none choice selected.
   */
  private boolean isPerfectStyleReady() {
    return skuController.isBuiltin() && perfectStyleUnit.isNoneSelected();
  }

  /**
   * Built-in SKUs whose style unit has a selection; isPerfectStyleLocked covers the opposite case.
   */
  private boolean isPerfectStyleEditing() {
    return skuController.isBuiltin() && perfectStyleUnit.hasSelection();
  }

  private boolean isPerfectStyleLocked() {
    return skuController.isBuiltin() && !perfectStyleUnit.hasSelection();
  }

  /**
   * True for the none row and for no selection at all, not only for an empty list.
   */
  private boolean isPatternListEmpty() {
    return patternAdapter.getSelectedPosition() <= 0;
  }

  /**
   * Clears the controller, writes the empty palette and pattern into both slots, selects the none
   * row in both adapters, and hides both bars. It renders a preview with history. With buildImage,
   * patterns are refetched in UPDATE_ITEMS mode, which applies nothing and falls back to the first
   * adapter items.
   */
  private void resetSelection(boolean buildImage) {
    SkuUnit2.PaletteHolder empty = SkuUnit2.PaletteHolder.EMPTY;
    SkuUnit2.PatternHolder emptyPattern = SkuUnit2.PatternHolder.EMPTY;
    skuController.resetSelection();

    // HIGHLIGHT_CONTOUR is passed explicitly so that both slots are cleared, whatever the resolved
    // sub type would be.
    savePaletteState(empty,
        ItemSubType.HIGHLIGHT_CONTOUR);
    savePatternState(emptyPattern,
        ItemSubType.HIGHLIGHT_CONTOUR);

    if (skuController.isBuiltin()) {
      perfectStyleUnit.showEmpty();
    }

    patternAdapter.setSelectedPosition(0);
    paletteAdapter.setSelectedPosition(0);
    if (buildImage) {
      fetchPatterns(InitMode.UPDATE_ITEMS, true);
    }
    highlightSeekBar.setVisibility(View.GONE);
    contourSeekBar.setVisibility(View.GONE);
    updatePreview(true, true);
  }

  /**
   * True only when both slots name the same non-empty palette and the same pattern.
   */
  private boolean isSamePaletteForBoth() {
    ColorSlot contourMaskColor = getContourSlot();
    ColorSlot highlightMaskColor = getHighlightSlot();
    return !TextUtils.isEmpty(contourMaskColor.getPaletteGuid())
        && !TextUtils
        .isEmpty(highlightMaskColor.getPaletteGuid())
        && contourMaskColor.getPaletteGuid()
        .equals(highlightMaskColor.getPaletteGuid())
        && contourMaskColor.getPatternGuid()
        .equals(highlightMaskColor.getPatternGuid());
  }

  /**
   * Selecting a palette marks it applied on the controller. BUILD_IMAGE then refetches its
   * patterns, and onPatternsSet applies the pair once they are loaded.
   */
  private void selectPalette(int position) {
    paletteAdapter.setSelectedPosition(position);
    setPalette(((FaceContourPaletteAdapter.PaletteItem) paletteAdapter
        .getSelectedItem()).getSku());
    fetchPatterns(InitMode.BUILD_IMAGE, true);
  }

  private void setPalette(SkuUnit2.PaletteHolder paletteHolder) {
    skuController.setPalette(paletteHolder);
    skuController.setApplied(true);
  }

  private void bindPatternAdapter() {
    patternRecyclerView.setAdapter(patternAdapter);
  }

  private void bindPaletteAdapter() {
    paletteRecyclerView = (RecyclerView) findView(R.id.paletteRecyclerView);
    paletteRecyclerView.setAdapter(paletteAdapter);
  }

  /**
   * The none trigger ignores a repeated tap, records an apply and clears the selection without
   * refetching. The pattern trigger ignores a repeated tap, and also any tap while the palette
   * adapter is empty. The long click trigger and the default trigger both return false.
   */
  private void initPatternAdapter() {
    patternAdapter =
        new FaceContourPatternAdapter(this, patternRecyclerView);
    patternAdapter
        .setTriggerListener(FaceContourPatternAdapter.ViewType.NONE.ordinal(),
            new ViewHolderFactories.ItemTriggerListener() {
              @Override
              public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                if (holder.getAdapterPosition() == patternAdapter
                    .getSelectedPosition()) {
                  return true;
                }
                recordApply();
                resetSelection(false);
                return true;
              }
            });
    patternAdapter.setTriggerListener(
        FaceContourPatternAdapter.ViewType.PATTERN
            .ordinal(),
        new ViewHolderFactories.ItemTriggerListener() {
          @Override
          public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
            if (holder.getAdapterPosition() == patternAdapter.getSelectedPosition()
                || paletteAdapter.getItemCount() <= 0) {
              return true;
            } else {
              recordApply();
              selectPattern(holder.getAdapterPosition());
              return true;
            }
          }
        });
    patternAdapter
        .setLongClickTrigger(FaceContourPatternAdapter.ViewType.PATTERN
                .ordinal(),
            new ViewHolderFactories.ItemTriggerListener() {
              @Override
              public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                return false;
              }
            });
    patternAdapter.setTriggerListener(
        new ViewHolderFactories.ItemTriggerListener() {
          @Override
          public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
            return false;
          }
        });
  }

  /**
   * Stores the tapped pattern in the controller. Built-ins seed the style unit and fill an empty
   * palette from the style's default. A non-built-in with no palette takes the first real palette
   * (position 1), while a locked style takes its default. Built-ins with a pattern then write the
   * style's colors, and the pair is saved and applied.
   */
  private void selectPattern(int position) {
    patternAdapter.setSelectedPosition(position);
    FaceContourPatternAdapter.PatternItem patternItem = (FaceContourPatternAdapter
        .PatternItem) patternAdapter.getSelectedItem();
    skuController.setPattern(patternItem.getData());

    if (skuController.isBuiltin() && !TextUtils
        .isEmpty(skuController.getPattern()
            .getId())) {
      setPattern(skuController.getPattern());
    }

    if (skuController.isBuiltin() && TextUtils
        .isEmpty(skuController.getPalette().getId())) {
      perfectStyleUnit.selectDefaultPalette();
      applyColors(perfectStyleUnit.getCurrentStyle().getValues());
      runPendingUpdates();
    }

    if (this.isNoPaletteSelected()) {
      paletteAdapter.setSelectedPosition(1);
      syncPaletteSelection();
      setPalette(((FaceContourPaletteAdapter.PaletteItem) paletteAdapter
          .getSelectedItem()).getSku());
    } else if (this
        .isPerfectStyleLocked()) {
      perfectStyleUnit.selectDefaultPalette();
    }

    if (skuController.isBuiltin() && !TextUtils
        .isEmpty(skuController.getPattern()
            .getId())) {
      applyColors(perfectStyleUnit.getCurrentStyle().getValues());
      perfectStyleUnit.refresh();
      saveColorMatrix(Collections.singletonList(perfectStyleUnit.getCurrentStyle().getValues()));
      saveColors(perfectStyleUnit.getCurrentStyle().getValues());
    }

    applyCurrentSelection();
  }

  /**
   * The first call for this ColorState seeds the style unit's intensities from the pattern and
   * marks the state dirty. Later calls restore the saved intensity map instead, so edits survive
   * pattern changes.
   */
  private void setPattern(SkuUnit2.PatternHolder pattern) {
    if (!colorState.isDirty()) {
      perfectStyleUnit.setPattern(pattern);
      colorState.markDirty();
    } else {
      perfectStyleUnit.setIntensityMap(colorState.getColors());
    }
  }

  /**
   * Relabels the color tab from the controller's current pattern and palette, or from the
   * adapters' first items when the controller has neither.
   */
  private void restoreSelection() {
    if (isSkuEmpty()) {
      initSelectionFromAdapters();
    } else {
      applyPatternAndPalette(
          (YMKPrimitiveData.PatternData) skuController.getPattern().getData(),
          (YMKPrimitiveData.ProductDataItem) skuController.getPalette().getData());
    }
  }

  /**
   * The same SKU in any mode without FETCH_PALETTE reuses the listed palettes and goes straight
   * on. A new SKU, or SAVE_CUSTOM_PALETTE, rebuilds the palette adapter and fetches palettes in
   * the background. The busy session passed to PaletteFetchTask closes when the load finishes.
   * startInitializing runs before that work completes.
   */
  private void loadPanelMode(InitMode initMode) {
    if (initMode.fetchesPattern()) {
      contourHelper.setShowImage(skuController.isBuiltin());
      if (!skuController.isBuiltin()) {
        perfectStyleUnit.hide();
      }
      // Only modes with RESET_CATEGORY jump back to the pattern tab. HISTORY_CHANGE keeps the
      // user's current tab.
      if (initMode.resetsCategory()) {
        featureTabs.selectTab(patternTabListener);
      }
    }
    SkuMetadata sku = skuController.getSku();
    if (SkuMetadata.isSame(skuMetadata, sku) && !initMode.fetchesPalette()) {
      postFetchPalettes(initMode);
    } else {
      skuMetadata = sku;
      initPaletteAdapter();
      bindPaletteAdapter();
      boolean fullRebuild = needsFullRebuild(initMode);
      if (fullRebuild) {
        pendingFlags.pendingRecommend.arm();
      }
      new AsyncLoader<Void, Void, List<SkuUnit2.PaletteHolder>>() {
        @Override
        protected List<SkuUnit2.PaletteHolder> doInBackground(Void... params) throws Throwable {
          List<SkuUnit2.PaletteHolder> palettes = new ArrayList<>();
          palettes.addAll(skuController.getPalettes(2));
          return palettes;
        }
      }.execute(new PaletteFetchTask(initMode, getEditViewActivity().startBusySession(fullRebuild ? 0L : 1500L, 0)),
          new Void[0]);
    }
    startInitializing();
  }

  private void startInitializing() {
    initializing = true;
  }

  private void finishInitializing() {
    initializing = false;
  }

  /**
   * Makes sure the image buffer is ready before palettes are selected. When it is not, the buffer
   * is built asynchronously and onPalettesReady runs from the callback's onComplete. Otherwise it
   * runs right away.
   */
  private void postFetchPalettes(InitMode initMode) {
    long imageId = StatusManager.getInstance().getImageId();
    if (!StatusManager.getInstance().getImageState(imageId).isBufferReady()) {
      Log.i("FaceContourPanel", "postFetchPalettes initImageBuffer");
      initImageBuffer(false, new FutureCallbackAdapter() {
        @Override
        public void onSuccess(Object result) {
          onBufferReady((BeautifierTaskInfo) result);
        }

        public void onBufferReady(BeautifierTaskInfo info) {
          Log.i("FaceContourPanel", "initImageBuffer succeed");
        }

        @Override
        public void onFailure(Throwable t) {
          Log.e("FaceContourPanel", "initImageBuffer error", t);
        }

        @Override
        public void onComplete() {
          Log.i("FaceContourPanel", "initImageBuffer finish");
          FaceContourPanel.this.onPalettesReady(initMode);
        }
      });
    } else {
      onPalettesReady(initMode);
    }
  }

  /**
   * Builds a preview-only task on an empty DataEditCenter, so the buffer is prepared without
   * applying any of the panel's colors.
   */
  private ListenableFuture<BeautifierTaskInfo> initImageBuffer(boolean sync,
      FutureCallback<BeautifierTaskInfo> callback) {
    BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().preview().build();
    return FutureHelper.addCallback(applyStyle(
        new Stylist.StylistTask.Builder(new DataEditCenter(), taskInfo).setSync(sync).build()),
        callback);
  }

  /**
   * Selects the controller's palette in the adapter when it is listed. When it is not listed and
   * neither slot has a palette, the none row and the empty palette are chosen. Otherwise the
   * selection is set to -1, for a slot palette the list no longer holds. Modes with FETCH_PATTERN
   * continue to fetchPatterns, and the other modes end initializing here.
   */
  private void onPalettesReady(InitMode initMode) {
    List<SkuUnit2.PaletteHolder> palettes = skuController.getPalettes();
    SkuUnit2.PaletteHolder selectedPalette = skuController.getPalette();
    int paletteIndex = paletteAdapter.indexOfSku(selectedPalette);
    if (!initMode.dontSelectPatternPalette()) {
      if (paletteIndex >= 0) {
        paletteAdapter.setSelectedPosition(paletteIndex);
        RecyclerViewUtils.scrollToPosition(paletteRecyclerView, paletteIndex);
        syncPaletteSelection();
        setPalette(((FaceContourPaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem())
            .getSku());
      } else if (TextUtils.isEmpty(getHighlightSlot().getPaletteGuid())
          && TextUtils.isEmpty(getContourSlot().getPaletteGuid())) {
        paletteAdapter.setSelectedPosition(0);
        skuController.setPalette(SkuUnit2.PaletteHolder.EMPTY);
      } else {
        paletteAdapter.setSelectedPosition(-1);
      }
    }
    if (skuController.isBuiltin()) {
      setupPalettes(palettes, initMode);
    }
    if (initMode.setupBySetting()) {
      updateSeekBarValues();
    }
    if (initMode.fetchesPattern()) {
      fetchPatterns(initMode, true);
    } else {
      finishInitializing();
    }
  }

  /**
   * Stops before loading when the permission check fails. In the background, the controller's
   * patterns are used when a palette or style is active, and the palette adapter's textures
   * otherwise.
   */
  private void fetchPatterns(InitMode initMode, boolean applySelection) {
    if (!effectTask.pass()) {
      return;
    }
    new AsyncLoader<Void, Void, List<SkuUnit2.PatternHolder>>() {
      @Override
      protected List<SkuUnit2.PatternHolder> doInBackground(Void... params) throws Throwable {
        return !isNoPaletteSelected() && !isPerfectStyleLocked() ? skuController.getPatterns()
            : paletteAdapter.queryTextures(skuController);
      }
    }.execute(new PatternFetchTask(initMode, applySelection, getEditViewActivity().startBusySession(1500L, 0)),
        new Void[0]);
  }

  /**
   * A palette click in the tool view switches to the color tab, unless no tab is selected or the
   * color tab is already shown.
   */
  private void initCategoryHelper() {
    contourHelper = new FaceContourToolView(this) {
      @Override
      void onPaletteClick() {
        int currentPosition = featureTabs.getSelectedTabIndex();
        if (currentPosition == -1) {
          return;
        }

        Category current = Category.values()[currentPosition];
        if (current != Category.COLOR) {
          featureTabs.selectTab(colorTabListener);
        }
      }
    };
  }

  /**
   * Only the contour slot is created here. The highlight slot is created later by the first
   * getHighlightSlot call.
   */
  private void ensureColorState() {
    DataEditCenter dataEditCenter = getEditCenter();
    if (dataEditCenter.getContourColor() == null) {
      dataEditCenter.setContourColor(new ColorSlot());
    }
  }

  /**
   * Runs only while the style unit is visible. An empty style shows the first palette's colors, or
   * nothing when there are no palettes.
   */
  private void updatePaletteColors() {
    if (perfectStyleUnit.isVisible()) {
      if (perfectStyleUnit.getCurrentStyle().getValues().isEmpty()) {
        contourHelper.bindPalettes(
            !skuController.getPalettes().isEmpty() ? skuController
                .getPalettes().get(0).getColors()
                : Collections.emptyList());
      } else {
        contourHelper
            .bindPalettes(perfectStyleUnit.getCurrentStyle().getValues());
      }
    }
  }

  /**
   * Saves the palette into the slots: the controller's for built-ins, or else the adapter's
   * selected one. It then saves the selected pattern. With both real, colors are filled: a matrix
   * row per queried intensity when the palette has sub indexes, or default intensities otherwise.
   * After that it relabels, previews with history and refreshes the bars. With no palette, or the
   * style's none choice, it falls back to the first items.
   */
  private void applyCurrentSelection() {
    SkuUnit2.PaletteHolder paletteHolder = SkuUnit2.PaletteHolder.EMPTY;
    if (skuController.isBuiltin()) {
      paletteHolder = skuController.getPalette();
      SavingResult ret = savePalette(paletteHolder);
      saveColors(perfectStyleUnit.getCurrentStyle().getValues());
      Log.i("FaceContourPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(palette)=" + ret
          .name());
    } else if (paletteAdapter.hasSelection()) {
      paletteHolder = ((FaceContourPaletteAdapter.PaletteItem) paletteAdapter
          .getSelectedItem()).getSku();
      Log.i("FaceContourPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(palette)="
          + savePalette(paletteHolder).name());
    }

    SkuUnit2.PatternHolder patternHolder = SkuUnit2.PatternHolder.EMPTY;
    if (patternAdapter.hasSelection()) {
      patternHolder = ((FaceContourPatternAdapter.PatternItem) patternAdapter
          .getSelectedItem()).getData();
      Log.i("FaceContourPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(pattern)="
          + savePattern(patternHolder).name());
    }

    // The holders are compared by identity with the EMPTY sentinels, so only the real selections
    // chosen above reach the color fill.
    if (paletteHolder != SkuUnit2.PaletteHolder.EMPTY
        && patternHolder != SkuUnit2.PatternHolder.EMPTY) {
      String patternGuid = patternHolder.getId();
      String paletteGuid = paletteHolder.getId();
      if (paletteHolder.isValid()) {
        List<YMKPrimitiveData.ColorValue> updatedColors = paletteHolder.getColors();
        if (!CollectionUtils.isEmpty(paletteHolder.getSubColorIndexes())) {
          saveColorMatrix(buildColorMatrix(updatedColors,
              (List) PanelDataCenter.queryColorIntensities(patternGuid, paletteGuid,
                  paletteHolder.getSubPaletteKey()).blockingGet(),
              paletteHolder.getSubColorIndexes()));
        } else {
          // sets the default intensities on the colors
          buildColorRows(updatedColors,
              (List) PanelDataCenter.queryDefaultIntensities(patternGuid, paletteGuid).blockingGet());
          saveColors(updatedColors);
        }
      }

      if (perfectStyleUnit.isVisible()) {
        updatePaletteColors();
      }

      applyPatternAndPalette(
          (YMKPrimitiveData.PatternData) patternHolder.getData(),
          (YMKPrimitiveData.ProductDataItem) paletteHolder.getData());
      updatePreview(true, true);
      updateSeekBarValues();
    } else if (isNoPaletteSelected() || isPerfectStyleReady()) {
      initSelectionFromAdapters();
      updatePreview(true, true);
      refreshPreviewUi();
    }
  }

  /**
   * The editor is refreshed before the bars read the slots' intensities.
   */
  private void refreshPreviewUi() {
    refreshEditor();
    updateSeekBarValues();
  }

  /**
   * Renders a copy of the edit center. With create, the task applies everything and records
   * history; without it, the task is a plain preview. The effect follows the sub type, which is
   * the contour effect here. A successful render may show the pending recommend banner.
   */
  private void updatePreview(boolean sync, boolean create) {
    showDefaultProduct(skuController);
    applyColors(getCurrentColors());
    BeautifierTaskInfo taskInfo = create
        ? BeautifierTaskInfo.builder().applyAll().preview().history().build()
        : BeautifierTaskInfo.builder().preview().build();
    FutureHelper
        .addCallback(applyStyle(new Stylist.StylistTask.Builder(
            new DataEditCenter(getEditCenter()), taskInfo)
            .setEffect(getItemSubType() == ItemSubType.CONTOUR
                ? Stylist.getInstance().contourEffect
                : Stylist.getInstance().highlightEffect)
            .setSync(sync)
            .build()), new FutureCallbackAdapter() {
          @Override
          public void onSuccess(Object result) {
            onPreviewUpdated((BeautifierTaskInfo) result);
          }

          public void onPreviewUpdated(BeautifierTaskInfo info) {
            showRecommendIfReady();
          }

          @Override
          public void onFailure(Throwable t) {
            Log.e("FaceContourPanel", "updatePreview", t);
          }
        });
  }

  /**
   * Consumes detectHint once. The runnable checks every 100 ms until the detect hint is no longer
   * visible and then shows the banner. It stops without showing anything when the permission check
   * fails. The detect view is looked up once, when the runnable is created.
   */
  private void showRecommendIfReady() {
    if (pendingFlags.detectHint.isArmed()) {
      pendingFlags.detectHint.disarm();
      new Runnable() {
        final View detectView =
            FaceContourPanel.this.findView(R.id.faceContourDetectView);

        @Override
        public void run() {
          if (!PermissionChecker.forFragment(FaceContourPanel.this).pass()) {
            return;
          }

          // wait until the detect hint is hidden
          if (detectView.getVisibility() == View.VISIBLE) {
            Globals.postDelayed(this, 100L);
          } else {
            showRecommendView();
          }
        }
      }.run();
    }
  }

  /**
   * The banner fades in, stays for 3000 ms, and fades out. After that the shimmer plays once, if
   * recommendHint was armed.
   */
  private void showRecommendView() {
    final View v = findView(R.id.faceContourRecommendView);
    v.setVisibility(View.VISIBLE);
    v.startAnimation(ViewAnimationUtils.fadeInAnimation(150L));
    Globals.postDelayed(new Runnable() {
      @Override
      public void run() {
        v.startAnimation(ViewAnimationUtils.fadeOutAnimation(150L));
        v.setVisibility(View.INVISIBLE);
        hideRecommendView();
      }
    }, 3000L);
  }

  private void hideRecommendView() {
    if (pendingFlags.recommendHint.isArmed()) {
      pendingFlags.recommendHint.disarm();
      contourHelper.showShimmer();
    }
  }

  /**
   * Sets each color's intensity from the list at the same index, or 50 past its end, so colors [a,
   * b, c] with intensities [20] become 20, 50, 50. The returned list holds the same colors list
   * once per color.
   */
  public static List<List<YMKPrimitiveData.ColorValue>> buildColorRows(
      List<YMKPrimitiveData.ColorValue> colors, List<Integer> intensities) {
    List<List<YMKPrimitiveData.ColorValue>>
        result = new ArrayList<>();

    for (int i = 0; i < colors.size(); ++i) {
      int intensity = i < intensities.size() ? intensities.get(i).intValue()
          : 50;
      colors.get(i).setIntensity(intensity);
      result.add(colors);
    }

    return result;
  }

  /**
   * Builds one row per updated intensity. Each row copies all the default colors at 50, except the
   * one at that row's selected index. For example, intensities [30, 80] with indexes [2, 0] over
   * [a, b, c] give [a50, b50, c30] and [a80, b50, c50]. There must be at least as many indexes as
   * intensities.
   */
  public static List<List<YMKPrimitiveData.ColorValue>> buildColorMatrix(
      List<YMKPrimitiveData.ColorValue> defaultColors,
      List<Integer> updatedIntensities,
      List<Integer> selectiveIndexes) {
    List<List<YMKPrimitiveData.ColorValue>>
        result = new ArrayList<>();

    for (int selectivePos = 0;
        selectivePos < updatedIntensities.size(); ++selectivePos) {
      int selectedIndex = selectiveIndexes.get(selectivePos)
          .intValue();
      List<YMKPrimitiveData.ColorValue> rowColors = new ArrayList<>();
      for (int pos = 0; pos < defaultColors.size(); ++pos) {
        YMKPrimitiveData.ColorValue
            sourceColor = defaultColors.get(pos);
        YMKPrimitiveData.ColorValue rowColor =
            new YMKPrimitiveData.ColorValue(sourceColor);
        int intensity = selectedIndex == pos
            ? updatedIntensities.get(selectivePos)
            .intValue()
            : 50;
        rowColor.setIntensity(intensity);
        rowColors.add(rowColor);
      }

      result.add(rowColors);
    }

    return result;
  }

  private SavingResult savePalette(SkuUnit2.PaletteHolder newPalette) {
    ItemSubType subType = resolveItemSubType(
        skuController);
    return savePaletteState(newPalette, subType);
  }

  /**
   * Returns UNCHANGED when both slots already hold this palette id. Otherwise the slots are
   * rebuilt for the current SKU and read again, because saveMakeupState replaces the slot objects.
   * The id is then written to the contour slot, the highlight slot, or both, by sub type.
   */
  private SavingResult savePaletteState(SkuUnit2.PaletteHolder newPalette,
      ItemSubType subType) {
    MakeupSlot contourMaskColor = getContourSlot();
    MakeupSlot
        highlightMaskColor = getHighlightSlot();
    if (newPalette.getId()
        .equals(contourMaskColor.getPaletteGuid())
        && newPalette.getId()
        .equals(highlightMaskColor.getPaletteGuid())) {
      return SavingResult.UNCHANGED;
    }

    if (saveMakeupState(skuController
        .getSku()).isSuccess()) {
      contourMaskColor = getContourSlot();
      highlightMaskColor = getHighlightSlot();
    }

    switch (subType) {
      case CONTOUR:
        contourMaskColor.setPaletteGuid(newPalette.getId());
        break;
      case HIGHLIGHT:
        highlightMaskColor.setPaletteGuid(newPalette.getId());
        break;
      case HIGHLIGHT_CONTOUR:
      default:
        highlightMaskColor.setPaletteGuid(newPalette.getId());
        contourMaskColor.setPaletteGuid(newPalette.getId());
    }

    return SavingResult.MODIFIED;
  }

  private SavingResult savePattern(SkuUnit2.PatternHolder newPattern) {
    ItemSubType subType = resolveItemSubType(
        skuController);
    return savePatternState(newPattern, subType);
  }

  /**
   * Handles patterns the same way savePaletteState handles palettes: UNCHANGED when both slots
   * already hold the id, otherwise rebuild, read again and write by sub type.
   */
  private SavingResult savePatternState(SkuUnit2.PatternHolder newPattern,
      ItemSubType subType) {
    MakeupSlot contourMaskColor = getContourSlot();
    MakeupSlot
        highlightMaskColor = getHighlightSlot();
    if (newPattern.getId()
        .equals(contourMaskColor.getPatternGuid())
        && newPattern.getId()
        .equals(highlightMaskColor.getPatternGuid())) {
      return SavingResult.UNCHANGED;
    }

    if (saveMakeupState(skuController
        .getSku()).isSuccess()) {
      contourMaskColor = getContourSlot();
      highlightMaskColor = getHighlightSlot();
    }

    switch (subType) {
      case CONTOUR:
        contourMaskColor.setPatternGuid(newPattern.getId());
        break;
      case HIGHLIGHT:
        highlightMaskColor.setPatternGuid(newPattern.getId());
        break;
      case HIGHLIGHT_CONTOUR:
      default:
        highlightMaskColor.setPatternGuid(newPattern.getId());
        contourMaskColor.setPatternGuid(newPattern.getId());
    }

    return SavingResult.MODIFIED;
  }

  /**
   * CONTOUR and HIGHLIGHT take row 0. HIGHLIGHT_CONTOUR writes only when there are exactly two
   * rows, highlight first. A single-row matrix therefore leaves both slots as they were, and
   * callers follow it with saveColors.
   */
  private void saveColorMatrix(List<List<YMKPrimitiveData.ColorValue>> colorMatrix) {
    SkuMetadata sku = skuController.getSku();
    saveMakeupState(sku);
    ItemSubType bodyType = resolveItemSubType(
        skuController);
    switch (bodyType) {
      case CONTOUR:
        getContourSlot().setColors(colorMatrix.get(0));
        break;
      case HIGHLIGHT:
        getHighlightSlot()
            .setColors(colorMatrix.get(0));
        break;
      case HIGHLIGHT_CONTOUR:
        if (colorMatrix.size() == 2) {
          getHighlightSlot().setColors(colorMatrix.get(0));
          getContourSlot().setColors(colorMatrix.get(1));
        }
        break;
      default:
        break;
    }
  }

  /**
   * The copy is shallow. In the HIGHLIGHT_CONTOUR case, both slots receive the same copied list
   * object, so a later setIntensity on one of its colors shows in both slots.
   */
  private void saveColors(List<YMKPrimitiveData.ColorValue> rowColors) {
    List<YMKPrimitiveData.ColorValue>
        clonedColors = new ArrayList<>(rowColors);
    saveMakeupState(skuController.getSku());
    ColorSlot contourMaskColor = getContourSlot();
    ColorSlot
        highlightMaskColor = getHighlightSlot();
    ItemSubType bodyType = resolveItemSubType(
        skuController);
    switch (bodyType) {
      case CONTOUR:
        contourMaskColor.setColors(clonedColors);
        break;
      case HIGHLIGHT:
        highlightMaskColor.setColors(clonedColors);
        break;
      case HIGHLIGHT_CONTOUR:
      default:
        highlightMaskColor.setColors(clonedColors);
        contourMaskColor.setColors(clonedColors);
    }
  }

  /**
   * Replaces the slots with new ColorSlot objects for this SKU. They keep pattern, palette,
   * colors, item GUID and source type, and take their last argument from the sub color indexes, or
   * a default when there are none. For example, indexes [2, 5] give highlight 2 and contour 5.
   * HIGHLIGHT_CONTOUR with exactly one index logs and returns UNCHANGED without replacing
   * anything.
   */
  private SavingResult saveMakeupState(SkuMetadata sku) {
    ColorSlot contourMaskColor = getContourSlot();
    ColorSlot
        highlightMaskColor = getHighlightSlot();
    // When the controller holds no palette, the sub type cannot come from a palette, so the
    // panel's own sub type is used.
    ItemSubType subType = skuController.getPalette() == SkuUnit2.PaletteHolder.EMPTY
        ? this.getItemSubType()
        : resolveItemSubType(skuController);
    List<Integer> curColors = skuController.getPalette().getSubColorIndexes();
    ColorSlot
        contourSlot;
    ColorSlot
        newSlot;
    switch (subType) {
      case CONTOUR:
        newSlot =
            new ColorSlot(sku,
                contourMaskColor.getPatternGuid(),
                contourMaskColor.getPaletteGuid(),
                contourMaskColor.getColors(),
                contourMaskColor.getSkuItemGuid(),
                contourMaskColor.getSourceType(),
                0,
                CollectionUtils.isEmpty(curColors) ? 0
                    : curColors.get(0));
        getEditCenter().setContourColor(newSlot);
        break;
      case HIGHLIGHT:
        newSlot =
            new ColorSlot(sku,
                highlightMaskColor.getPatternGuid(),
                highlightMaskColor.getPaletteGuid(),
                highlightMaskColor.getColors(),
                highlightMaskColor.getSkuItemGuid(),
                highlightMaskColor.getSourceType(),
                0,
                CollectionUtils.isEmpty(curColors) ? 0
                    : curColors.get(0));
        getEditCenter().setHighlightColor(newSlot);
        break;
      case HIGHLIGHT_CONTOUR:
        if (!CollectionUtils.isEmpty(curColors)
            && curColors.size() < 2) {
          Log.e("FaceContourPanel",
              "saveMakeupState paletteColorIndexes size is wrong");
          return SavingResult.UNCHANGED;
        }

        newSlot =
            new ColorSlot(sku,
                highlightMaskColor.getPatternGuid(),
                highlightMaskColor.getPaletteGuid(),
                highlightMaskColor.getColors(),
                highlightMaskColor.getSkuItemGuid(),
                highlightMaskColor.getSourceType(),
                0,
                CollectionUtils.isEmpty(curColors) ? 0
                    : curColors.get(0));
        contourSlot =
            new ColorSlot(sku,
                contourMaskColor.getPatternGuid(),
                contourMaskColor.getPaletteGuid(),
                contourMaskColor.getColors(),
                contourMaskColor.getSkuItemGuid(),
                contourMaskColor.getSourceType(),
                1,
                CollectionUtils.isEmpty(curColors) ? 1
                    : curColors.get(1));
        getEditCenter().setContourColor(contourSlot);
        getEditCenter().setHighlightColor(newSlot);
        break;
      default:
        break;
    }

    return SavingResult.MODIFIED;
  }

  /**
   * Since getItemSubType returns CONTOUR here, the contour slot is always the active one.
   */
  private ColorSlot getActiveSlot() {
    return getItemSubType() == ItemSubType.CONTOUR ?
        getContourSlot()
        : getHighlightSlot();
  }

  /**
   * Creates and stores a slot when the edit center has none, so callers never get null. Repeated
   * calls return the same object until saveMakeupState replaces it.
   */
  private ColorSlot getContourSlot() {
    DataEditCenter dataEditCenter = getEditCenter();
    ColorSlot contourSlot = dataEditCenter.getContourColor();
    if (contourSlot == null) {
      contourSlot = new ColorSlot();
      dataEditCenter.setContourColor(contourSlot);
    }
    return contourSlot;
  }

  private ColorSlot getHighlightSlot() {
    DataEditCenter dataEditCenter = getEditCenter();
    ColorSlot highlightSlot = dataEditCenter.getHighlightColor();
    if (highlightSlot == null) {
      highlightSlot = new ColorSlot();
      dataEditCenter.setHighlightColor(highlightSlot);
    }
    return highlightSlot;
  }

  /**
   * Requires both the fragment and the activity permission checks to pass. The hint fades in and
   * fades out again after 1500 ms.
   */
  private void showDetectHint() {
    if (!PermissionChecker.all(PermissionChecker.forFragment(this),
        PermissionChecker.forActivity(getActivity()))
        .pass()) {
      return;
    }
    final View detectHint = findView(R.id.faceContourDetectView);
    detectHint.setVisibility(View.VISIBLE);
    detectHint.startAnimation(ViewAnimationUtils.fadeInAnimation(150L));
    Globals.postDelayed(new Runnable() {
      @Override
      public void run() {
        detectHint.startAnimation(ViewAnimationUtils.fadeOutAnimation(150L));
        detectHint.setVisibility(View.INVISIBLE);
      }
    }, 1500L);
  }

  @Override
  public SkuPanel.FeatureRoomListener getFeatureRoomListener() {
    return skuPanelListener;
  }

  /**
   * Each ordinal doubles as the tab index and, for non-built-in SKUs, as the flipper page index.
   */
  enum Category {
    PATTERN,
    COLOR,
    ;
  }

  /**
   * Marks the apply event, which the seek bars, the style unit and the pattern triggers call
   * before they change the look.
   */
  static void recordApply() {
    sendApplyEvent();
  }

  private static void sendApplyEvent() {
    YMKApplyBaseEvent.markApplied();
  }

  /**
   * Receives the background pattern list, reloads the pattern adapter, and then selects and
   * applies patterns according to the mode.
   */
  private class PatternFetchTask extends FetchTask<List<SkuUnit2.PatternHolder>> {
    private final boolean applySelection;

    public PatternFetchTask(FaceContourPanel.InitMode initMode, boolean applySelection,
        BusySession session) {
      super(initMode, session);
      this.applySelection = applySelection;
    }

    @Override
    public void onLoaded(
        AsyncLoader<?, ?, List<SkuUnit2.PatternHolder>> loader,
        List<SkuUnit2.PatternHolder> fetchedPatterns) {
      // Returns without ending initializing when the check fails. The adapter is rebuilt first, so
      // its triggers are new and any earlier selection is gone. A non-empty list is loaded
      // asynchronously and continues on the main thread, while a null or empty list ends
      // initializing.
      if (!FaceContourPanel.this.effectTask.pass()) {
        return;
      }

      rebindPatternAdapter();
      if (fetchedPatterns != null && !fetchedPatterns.isEmpty()) {
        PatternFetchTask self = this;
        patternAdapter.loadPatterns(fetchedPatterns)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(RxUtils.toObserver(patterns -> self.onPatternsSet(patterns)));
        return;
      }
      finishInitializing();
    }

    private void onPatternsSet(List patterns) throws Exception {
      // Applying modes look up the controller's selected pattern (after a palette tap, the palette's
      // own, selected); other modes use the one stored in the active slot.
      String selectedPatternGuid = mode.doesApply()
          ? fromTemplate ? skuController.getPattern().getId()
              : skuController.getPattern(true).getId()
          : getActiveSlot().getPatternGuid();

      // A pattern missing from the list gives a negative index, which sends the selection to the
      // none row below.
      int patternIndex = patternAdapter.indexOf(selectedPatternGuid);

      // Selection is skipped in DONT_SELECT_ITEMS mode. Otherwise it needs a palette position of 0
      // or more, where the none row counts but -1 does not, or a style selection.
      if (!mode.dontSelectPatternPalette()
          && (paletteAdapter.getSelectedPosition() >= 0 || isPerfectStyleEditing())) {
        SkuUnit2.PatternHolder pattern;
        // A real pattern is selected only when a palette and style are active and the pattern is
        // listed. Otherwise the none row is selected and stored in the controller.
        if (!isNoPaletteSelected() && !isPerfectStyleReady() && patternIndex >= 0) {
          patternAdapter.setSelectedPosition(patternIndex);
          pattern = ((FaceContourPatternAdapter.PatternItem) patternAdapter
              .getSelectedItem()).getData();
          RecyclerViewUtils.scrollToPosition(patternRecyclerView, patternIndex);
        } else {
          patternAdapter.setSelectedPosition(0);
          skuController.setPattern(
              ((FaceContourPatternAdapter.PatternItem) patternAdapter
                  .getSelectedItem()).getData());
          pattern = skuController.getPattern();
        }

        // Setting modes keep the style's current intensities when reapplying the pattern, while
        // the other modes pass null.
        if (skuController.isBuiltin() && applySelection) {
          List<Integer> curColors = mode.setupBySetting()
              ? perfectStyleUnit.getCurrentStyle().getIntensities()
              : null;
          perfectStyleUnit.applyPattern(pattern, curColors);
          perfectStyleUnit.setPattern(skuController.getPattern());
          perfectStyleUnit.refresh();
        }
      }

      // Applying modes save and render the pair. Other modes only relabel from the controller, or
      // fall back to the first items and refresh the editor and bars.
      if (mode.doesApply()) {
        applyCurrentSelection();
      } else if (!isNoPaletteSelected() && !isPerfectStyleReady()) {
        applyPatternAndPalette(
            (YMKPrimitiveData.PatternData) skuController.getPattern().getData(),
            (YMKPrimitiveData.ProductDataItem) skuController.getPalette().getData());
      } else {
        initSelectionFromAdapters();
        refreshPreviewUi();
      }

      finishInitializing();
    }

    private void rebindPatternAdapter() {
      initPatternAdapter();
      bindPatternAdapter();
    }

    @Override
    public void onFailed(
        AsyncLoader<?, ?, List<SkuUnit2.PatternHolder>> loader,
        Throwable error) throws Throwable {
      Log.e("FaceContourPanel", "PatternFetchCallback", error);
    }
  }

  /**
   * A non-empty list fills the adapter and continues through the buffer check. An empty or null
   * list ends initializing, and a failure is only logged.
   */
  private class PaletteFetchTask extends FetchTask<List<SkuUnit2.PaletteHolder>> {
    PaletteFetchTask(FaceContourPanel.InitMode initMode, BusySession session) {
      super(initMode, session);
    }

    @Override
    public void onLoaded(
        AsyncLoader<?, ?, List<SkuUnit2.PaletteHolder>> loader,
        List<SkuUnit2.PaletteHolder> fetchedPalettes) {
      if (fetchedPalettes != null && !fetchedPalettes.isEmpty()) {
        paletteAdapter.setItems(fetchedPalettes);
        postFetchPalettes(mode);
        return;
      }
      finishInitializing();
    }

    @Override
    public void onFailed(
        AsyncLoader<?, ?, List<SkuUnit2.PaletteHolder>> loader,
        Throwable error) throws Throwable {
      Log.e("FaceContourPanel", "PaletteFetchCallback", error);
    }
  }

  /**
   * onFinished is final, so each subclass's busy session is always closed by this class once the
   * loader finishes.
   */
  private abstract static class FetchTask<Result> extends
      AsyncLoader.AsyncLoaderCallback<Result> {
    final FaceContourPanel.InitMode mode;
    private final BusySession busyUnit;

    FetchTask(FaceContourPanel.InitMode initMode, BusySession session) {
      this.mode = initMode;
      this.busyUnit = session;
    }

    @Override
    public final void onFinished(AsyncLoader<?, ?, Result> loader, Result result) {
      this.busyUnit.close();
    }
  }

  /**
   * MODIFIED is the only success. UNCHANGED tells callers that the slots were not replaced, so
   * their slot references are still current.
   */
  private enum SavingResult {
    UNCHANGED(false),
    MODIFIED(true);

    private final boolean isSuccess;

    private SavingResult(boolean isSuccess) {
      this.isSuccess = isSuccess;
    }

    public boolean isSuccess() {
      return this.isSuccess;
    }
  }

  /**
   * Kept by the activity between panel openings. recommendFlag can only be set, never cleared. The
   * three toggles are each armed by one step and disarmed by the step that consumes them.
   */
  private static final class PanelFlags implements EditViewActivity.PanelSavedState {
    final FaceContourPanel.PanelFlags.RecommendFlag recommendFlag = new FaceContourPanel.PanelFlags.RecommendFlag();
    final FaceContourPanel.PanelFlags.ToggleFlag pendingRecommend = new FaceContourPanel.PanelFlags.ToggleFlag();
    final FaceContourPanel.PanelFlags.ToggleFlag detectHint = new FaceContourPanel.PanelFlags.ToggleFlag();
    final FaceContourPanel.PanelFlags.ToggleFlag recommendHint = new FaceContourPanel.PanelFlags.ToggleFlag();

    static final class RecommendFlag {
      private boolean shown;

      boolean isRecommendShown() {
        return this.shown;
      }

      void markRecommendShown() {
        this.shown = true;
      }
    }

    static final class ToggleFlag {
      private boolean armed;

      void arm() {
        this.armed = true;
      }

      boolean isArmed() {
        return this.armed;
      }

      void disarm() {
        this.armed = false;
      }
    }
  }

  /**
   * Holds saved highlight and contour intensity lists, with both keys always present. Lists are
   * copied on set and on get, so callers never share them. A missing entry becomes
   * Collections.emptyList(), which cannot be modified.
   */
  public static final class ColorState {

    private final Map<PerfectStyleUnit.ContourColorType, List<Integer>>
        colors = new EnumMap<>(PerfectStyleUnit.ContourColorType.class);
    private boolean dirty;

    public ColorState() {
      this.colors.put(PerfectStyleUnit.ContourColorType.HIGHLIGHT, Collections.emptyList());
      this.colors.put(PerfectStyleUnit.ContourColorType.CONTOUR, Collections.emptyList());
    }

    void setColors(Map<PerfectStyleUnit.ContourColorType, List<Integer>> colors) {
      this.colors.clear();
      this.colors.putAll(copyColors(colors));
    }

    static Map<PerfectStyleUnit.ContourColorType, List<Integer>> copyColors(
        Map<PerfectStyleUnit.ContourColorType, List<Integer>> originalColors) {
      Map<PerfectStyleUnit.ContourColorType, List<Integer>> result =
          new EnumMap<>(PerfectStyleUnit.ContourColorType.class);
      List<Integer> highlights = originalColors.get(PerfectStyleUnit.ContourColorType.HIGHLIGHT);
      List<Integer> contours = originalColors.get(PerfectStyleUnit.ContourColorType.CONTOUR);
      result.put(PerfectStyleUnit.ContourColorType.HIGHLIGHT,
          highlights == null ? Collections.emptyList() : new ArrayList<>(highlights));
      result.put(PerfectStyleUnit.ContourColorType.CONTOUR,
          contours == null ? Collections.emptyList() : new ArrayList<>(contours));
      return result;
    }

    Map<PerfectStyleUnit.ContourColorType, List<Integer>> getColors() {
      return copyColors(this.colors);
    }

    private boolean isDirty() {
      return this.dirty;
    }

    private void markDirty() {
      this.dirty = true;
    }
  }

  /**
   * Each mode is a set of flags. FETCH_PALETTE forces a palette refetch for the same SKU,
   * FETCH_PATTERN continues into pattern loading, DO_APPLY writes and renders the selection,
   * SETUP_BY_SETTING selects from saved slots, and QUERY_RECOMMEND_PALETTES runs the style
   * recommend flow. RESET_CATEGORY returns to the pattern tab, SKU_EXPIRED falls back and
   * deselects, and DONT_SELECT_PATTERN_PALETTE leaves the adapters unselected.
   */
  private enum InitMode {
    BUILD_IMAGE(Flag.FETCH_PATTERN, Flag.DO_APPLY,
        Flag.QUERY_RECOMMEND_PALETTES,
        Flag.RESET_CATEGORY),
    BUILD_IMAGE_NO_APPLY(Flag.FETCH_PATTERN, Flag.QUERY_RECOMMEND_PALETTES,
        Flag.RESET_CATEGORY),
    SAVE_CUSTOM_PALETTE(Flag.FETCH_PALETTE),
    HISTORY_CHANGE(Flag.FETCH_PATTERN, Flag.SETUP_BY_SETTING),
    RESTORE(Flag.FETCH_PATTERN, Flag.SETUP_BY_SETTING,
        Flag.QUERY_RECOMMEND_PALETTES,
        Flag.RESET_CATEGORY),
    RESTORE_SKU_EXPIRED(Flag.FETCH_PATTERN, Flag.SETUP_BY_SETTING,
        Flag.RESET_CATEGORY,
        Flag.SKU_EXPIRED),
    DONT_SELECT_ITEMS(Flag.FETCH_PATTERN,
        Flag.QUERY_RECOMMEND_PALETTES,
        Flag.RESET_CATEGORY,
        Flag.DONT_SELECT_PATTERN_PALETTE),
    /**
     * Has no flags, so it neither fetches nor applies, and resetSelection uses it only to drive a
     * plain pattern refetch.
     */
    UPDATE_ITEMS;

    private final Set<Flag> flags;

    private InitMode() {
      this.flags = EnumSet.noneOf(Flag.class);
    }

    /**
     * EnumSet.of needs at least one element, so modes with flags use this constructor and
     * UPDATE_ITEMS uses the empty one.
     */
    private InitMode(FaceContourPanel.InitMode.Flag flag, FaceContourPanel.InitMode.Flag... flags) {
      this.flags = EnumSet.of(flag, flags);
    }

    public final boolean fetchesPalette() {
      return this.flags.contains(Flag.FETCH_PALETTE);
    }

    public final boolean fetchesPattern() {
      return this.flags.contains(Flag.FETCH_PATTERN);
    }

    public final boolean doesApply() {
      return this.flags.contains(Flag.DO_APPLY);
    }

    public final boolean setupBySetting() {
      return this.flags.contains(Flag.SETUP_BY_SETTING);
    }

    public final boolean queriesRecommend() {
      return this.flags.contains(Flag.QUERY_RECOMMEND_PALETTES);
    }

    public final boolean resetsCategory() {
      return this.flags.contains(Flag.RESET_CATEGORY);
    }

    public final boolean isSkuExpired() {
      return this.flags.contains(Flag.SKU_EXPIRED);
    }

    public final boolean dontSelectPatternPalette() {
      return this.flags.contains(Flag.DONT_SELECT_PATTERN_PALETTE);
    }

    private enum Flag {
      FETCH_PALETTE,
      FETCH_PATTERN,
      DO_APPLY,
      SETUP_BY_SETTING,
      QUERY_RECOMMEND_PALETTES,
      RESET_CATEGORY,
      SKU_EXPIRED,
      DONT_SELECT_PATTERN_PALETTE,
    }
  }

  /**
   * Gives each color the intensity of the stored color at the same index (the pattern and palette's
   * saved values); colors past the end of the stored list keep theirs.
   */
  public static void mergeColors(List<YMKPrimitiveData.ColorValue> colors,
      List<YMKPrimitiveData.ColorValue> storedColors) {
    // storedColors must not be null. An empty list leaves every color's intensity as it was.
    List<Integer> intensities = new ArrayList<>();
    for (YMKPrimitiveData.ColorValue stored : storedColors) {
      intensities.add(stored.getIntensity());
    }
    setIntensities(colors, intensities);
  }

  /**
   * One layer per pattern (at least one), each a copy of all the palette's colors, so a layer's
   * color index picks from the whole palette. The given colors are not modified; null gives empty
   * layers.
   */
  public static List<List<YMKPrimitiveData.ColorValue>> buildLayers(
      List<YMKPrimitiveData.ColorValue> colors, List<?> patterns) {
    List<List<YMKPrimitiveData.ColorValue>> layers = new ArrayList<>();
    // Three patterns with colors [a, b] give three layers, each with its own copies of a and b.
    int count = Math.max(1, patterns == null ? 0 : patterns.size());
    for (int i = 0; i < count; ++i) {
      List<YMKPrimitiveData.ColorValue> layer = new ArrayList<>();
      for (YMKPrimitiveData.ColorValue color : colors == null
          ? Collections.<YMKPrimitiveData.ColorValue>emptyList() : colors) {
        layer.add(new YMKPrimitiveData.ColorValue(color));
      }
      layers.add(layer);
    }
    return layers;
  }

  /**
   * As buildLayers(colors, patterns), with one layer per layer id when the SKU lists layer ids.
   */
  public static List<List<YMKPrimitiveData.ColorValue>> buildLayers(
      List<YMKPrimitiveData.ColorValue> colors, List<?> patterns, List<Integer> layerIds) {
    // Layer ids only set the count: ids [7, 9] give two layers whatever the patterns are, and null
    // or empty ids fall back to the patterns.
    return buildLayers(colors, layerIds == null || layerIds.isEmpty() ? patterns : layerIds);
  }
}
