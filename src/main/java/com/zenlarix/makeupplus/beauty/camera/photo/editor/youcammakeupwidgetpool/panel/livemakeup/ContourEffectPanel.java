/*
 * Live-camera face contour panel that builds a FaceContourEffect from a palette list, a pattern
 * list and highlight and contour sliders, and pushes it to the camera. onActivityCreated loads the
 * palettes, restores the selection and sliders from the effect stored in BeautyEffectRegistry, and
 * wires the item clicks. Choosing a palette loads its patterns in the background and selects the
 * first one. Choosing a pattern calls applyCurrentSelection, which fetches the pattern's colors,
 * builds a config on top of the stored effect, saves it through PanelDataCenter and applies it.
 * Results of background loads are observed on the main thread and tracked with addDisposable.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.FlingGestureListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraFaceContourPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facecontour.FaceContourPanel;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.FaceContourEffect;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public class ContourEffectPanel extends BaseMakeupPanel {
  /**
   * Set by onCreateView and read by onActivityCreated, so the view lookups there rely on
   * onCreateView having run first.
   */
  private View rootView;
  private RecyclerView paletteRecycler;
  private RecyclerView patternRecycler;
  /**
   * Created in initSeekBars; initSeekBars and syncSeekBars set their progress, and user drags on
   * them go straight to the camera view.
   */
  private SeekBarUnit highlightSeekBar;
  private SeekBarUnit contourSeekBar;
  private ContourPaletteAdapter paletteAdapter;
  private ContourPatternAdapter patternAdapter;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.panel_camera_livemakeup_contour, container, false);
    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    paletteRecycler = (RecyclerView) rootView.findViewById(R.id.cameraContourPaletteRecyclerView);
    patternRecycler = (RecyclerView) rootView.findViewById(R.id.cameraContourPatternRecyclerView);

    paletteAdapter = new ContourPaletteAdapter(getActivity());
    patternAdapter = new ContourPatternAdapter(this, patternRecycler);

    // Palette items fetch the palette's patterns in the background, then list them, select the
    // first and apply it.
    paletteAdapter.setTriggerListener(
        ContourPaletteAdapter.ViewType.PALETTE.ordinal(),
        new ViewHolderFactories.ItemTriggerListener() {
          @Override
          public boolean onTrigger(ViewHolderFactories.BaseViewHolder item) {
            // The selection must be set before getSelectedItem is read just below, because that
            // call returns the newly chosen palette.
            paletteAdapter.setSelectedPosition(item.getItemPosition());

            final SkuUnit2.PaletteHolder selectedHolder =
                ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette();
            // Pattern ids arrive on the main thread; a failed lookup is only logged and leaves the
            // pattern list as it was.
            addDisposable(
                PanelDataCenter.getPatternIdsSingle(
                        selectedHolder.getId(), (YMKPrimitiveData.SourceType) null)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        new Consumer<List<String>>() {
                          @Override
                          public void accept(final List<String> patternIds) throws Exception {
                            addPatterns(selectedHolder, patternIds);
                          }
                        },
                        new Consumer<Throwable>() {
                          @Override
                          public void accept(Throwable throwable) throws Exception {
                            logError(throwable);
                          }
                        }));

            return false;
          }

          // Every pattern holder points back to the chosen palette, and selecting position 0
          // before applying means a palette click immediately shows its first pattern.
          private void addPatterns(
              SkuUnit2.PaletteHolder holder, List<String> patternIds) throws Exception {
            Collection<SkuUnit2.PatternHolder> patternHolders = new ArrayList<>();
            for (String patternId : patternIds) {
              patternHolders.add(
                  new SkuUnit2.PatternHolder(
                      holder, SkuManager2.PERFECT_METADATA, patternId, getBeautyMode()));
            }
            patternAdapter.setPatterns(patternHolders);
            patternAdapter.setSelectedPosition(0);
            applyCurrentSelection();
          }

          private void logError(Throwable throwable) throws Exception {
            Log.e("ContourEffectPanel", "getPatternIdsSingle " + throwable);
          }
        });
    // The NONE entry removes the contour: it empties the pattern list, clears the registry effect
    // and applies an empty config, without saving anything to PanelDataCenter.
    paletteAdapter.setTriggerListener(
        ContourPaletteAdapter.ViewType.NONE.ordinal(),
        new ViewHolderFactories.ItemTriggerListener() {
          @Override
          public boolean onTrigger(ViewHolderFactories.BaseViewHolder item) {
            paletteAdapter.setSelectedPosition(item.getItemPosition());
            patternAdapter.setPatterns(Collections.<SkuUnit2.PatternHolder>emptyList());
            BeautyEffectRegistry.getInstance().setEffect(getBeautyMode(), (Object) null);
            ApplyEffectCtrl.EffectConfig config =
                effectCtrl.forMode(getBeautyMode()).buildEmpty();
            effectCtrl.apply(config);
            return false;
          }
        });
    // The selection is set first because applyCurrentSelection reads the selected items of both
    // adapters.
    patternAdapter.setTriggerListener(
        new ViewHolderFactories.ItemTriggerListener() {
          @Override
          public boolean onTrigger(ViewHolderFactories.BaseViewHolder item) {
            patternAdapter.setSelectedPosition(item.getItemPosition());
            applyCurrentSelection();
            return false;
          }
        });

    paletteRecycler.setAdapter(paletteAdapter);
    patternRecycler.setAdapter(patternAdapter);

    // Palette ids for the second argument 1, then 2, are joined into one list; this order is the
    // display order and the order that indexOfPattern counts in.
    List<String> paletteIds = PanelDataCenter.getPaletteIds(getBeautyMode(), 1);
    paletteIds.addAll(PanelDataCenter.getPaletteIds(getBeautyMode(), 2));

    Collection<SkuUnit2.PaletteHolder> paletteHolders = new ArrayList<>();
    // Each palette is asked for patterns at the positions from getPatternPositions, and
    // blockingGet waits on the current thread for the answer. A palette with no such patterns is
    // left out, and one with several gets one holder per pattern. For example, palette P1 with
    // patterns [a, b] gives holders (P1, a) and (P1, b), so the same palette id can appear more
    // than once.
    for (String paletteId : paletteIds) {
      List<String> patternIds =
          PanelDataCenter.getPatternIdsByPositions(paletteId, getPatternPositions()).blockingGet();
      if (!CollectionUtils.isEmpty((Collection<?>) patternIds)) {
        for (String patternId : patternIds) {
          paletteHolders.add(
              new SkuUnit2.PaletteHolder(
                  SkuUnit2.PatternHolder.EMPTY, SkuManager2.PERFECT_METADATA, paletteId, patternId));
        }
      }
    }
    paletteAdapter.setItems(paletteHolders);

    // The seek bars must exist before syncSeekBars is reached below.
    initSeekBars();

    final FaceContourEffect contourEffect =
        (FaceContourEffect) BeautyEffectRegistry.getInstance().getEffect(BeautyMode.FACE_CONTOUR);
    // The selection is restored after setItems because the positions it computes are positions in
    // paletteHolders.
    updatePaletteSelection(paletteHolders, contourEffect);
    // Only a position above 0 is a real palette: 0 is chosen when nothing is stored and -1 when
    // nothing matched, and in neither case are patterns loaded. The branches of
    // updatePaletteSelection that yield a position ensure the layer picked here is non-null.
    if (paletteAdapter.getSelectedPosition() > 0 && contourEffect != null) {
      final FaceContourEffect.Layer activeLayer;
      if (getSubType() == ItemSubType.HIGHLIGHT) {
        activeLayer = contourEffect.getHighlight();
      } else {
        activeLayer = contourEffect.getContour();
      }
      // The sliders take the stored layer's own colors, not the palette's.
      syncSeekBars(activeLayer.getColors(), contourEffect);

      addDisposable(
          PanelDataCenter.getPatternIdsSingle(
                  activeLayer.getPaletteId(), (YMKPrimitiveData.SourceType) null)
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(
                  new Consumer<List<String>>() {
                    @Override
                    public void accept(List<String> patternIds) throws Exception {
                      populatePatterns(activeLayer, patternIds);
                    }
                  },
                  new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                      logError(throwable);
                    }
                  }));
    }

    setPanelInitialized(true);
  }

  /**
   * Builds the pattern list for the palette currently selected in paletteAdapter and selects the
   * stored layer's pattern; if that id is not in patternIds, indexOf gives -1 and no pattern is
   * selected.
   */
  private void populatePatterns(FaceContourEffect.Layer layer, List<String> patternIds)
      throws Exception {
    Collection<SkuUnit2.PatternHolder> patternHolders = new ArrayList<>();
    for (String patternId : patternIds) {
      patternHolders.add(
          new SkuUnit2.PatternHolder(
              ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette(),
              SkuManager2.PERFECT_METADATA,
              patternId,
              getBeautyMode()));
    }
    patternAdapter.setPatterns(patternHolders);
    int selection = patternIds.indexOf(layer.getPatternId());
    patternAdapter.setSelectedPosition(selection);
  }

  private boolean panelInitialized;

  /**
   * Marks that the lists, seek bars and selection of this panel have been set up.
   */
  private void setPanelInitialized(boolean initialized) {
    panelInitialized = initialized;
  }

  private static void logError(Throwable throwable) throws Exception {
    Log.e("ContourEffectPanel", "getPatternIdsSingle " + throwable);
  }

  /**
   * Picks the palette position for the stored effect. It is 0 when there is no effect or the
   * effect has neither layer, and the shared palette when both layers use the same one. Otherwise
   * it is the single-color layer matching getSubType, or -1 when none of these fit. Positions come
   * from indexOfPattern, so an id missing from the list also gives -1.
   */
  private void updatePaletteSelection(
      Iterable<SkuUnit2.PaletteHolder> paletteHolders, FaceContourEffect effectConfig) {
    if (effectConfig == null
        || (effectConfig.getHighlight() == null && effectConfig.getContour() == null)) {
      paletteAdapter.setSelectedPosition(0);
    } else {
      FaceContourEffect.Layer highlightLayer = effectConfig.getHighlight();
      FaceContourEffect.Layer contourLayer = effectConfig.getContour();
      // Example: highlight on palette A and a one-color contour on palette B under subtype CONTOUR
      // skip the first two branches, and B's position is selected.
      if (highlightLayer != null
          && contourLayer != null
          && highlightLayer.getPaletteId().equals(contourLayer.getPaletteId())) {
        paletteAdapter.setSelectedPosition(
            indexOfPattern(paletteHolders, highlightLayer.getPaletteId()));
      } else if (highlightLayer != null
          && highlightLayer.getColors().size() == 1
          && getSubType() == ItemSubType.HIGHLIGHT) {
        paletteAdapter.setSelectedPosition(
            indexOfPattern(paletteHolders, highlightLayer.getPaletteId()));
      } else if (contourLayer != null
          && contourLayer.getColors().size() == 1
          && getSubType() == ItemSubType.CONTOUR) {
        paletteAdapter.setSelectedPosition(
            indexOfPattern(paletteHolders, contourLayer.getPaletteId()));
      } else {
        paletteAdapter.setSelectedPosition(-1);
      }
    }
  }

  /**
   * Compares each holder's getId() with the given id and counts from 1, one past the list index,
   * so position 0 stays free for the value used when nothing is stored. For example, holders [A,
   * B, C] and id B give 2, and an absent id gives -1. With duplicate ids the first match wins.
   */
  private static int indexOfPattern(
      Iterable<SkuUnit2.PaletteHolder> paletteHolders, String patternId) {
    int idx = 1;
    for (SkuUnit2.PaletteHolder paletteHolder : paletteHolders) {
      if (paletteHolder.getId().equals(patternId)) {
        return idx;
      }
      ++idx;
    }
    return -1;
  }

  /**
   * Stops only when neither list has a selection; otherwise both selected items are read, so each
   * adapter must hold one. The palette's colors are captured now, while the pattern's colors are
   * fetched in the background and handed to applyContourEffect on the main thread; a failure is
   * only logged.
   */
  private void applyCurrentSelection() {
    if (patternAdapter.getSelectedPosition() == -1 && paletteAdapter.getSelectedPosition() == -1) {
      return;
    }

    final String paletteId =
        ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getId();
    final String patternId =
        ((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getData().getId();
    final List<YMKPrimitiveData.ColorValue> colors =
        ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getColors();
    addDisposable(
        PanelDataCenter.getColorsSingle(patternId, paletteId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                new Consumer<List<YMKPrimitiveData.ColorValue>>() {
                  @Override
                  public void accept(List<YMKPrimitiveData.ColorValue> colorValues)
                      throws Exception {
                    applyContourEffect(colors, paletteId, patternId, colorValues);
                  }
                },
                new Consumer<Throwable>() {
                  @Override
                  public void accept(Throwable throwable) throws Exception {
                    Log.e("ContourEffectPanel", "getColorsSingle " + throwable);
                  }
                }));
  }

  @Override
  public View getContentView() {
    return null;
  }

  @Override
  public String getScreenName() {
    return null;
  }

  @Override
  public boolean isFlingEnabled() {
    return true;
  }

  @Override
  public void onFling(FlingGestureListener.Direction direction) {}

  @Override
  public void onFlingReset() {}

  /**
   * Order matters here: the colors are merged first, the config is built from that list, the
   * sliders are synced to it, and the config is saved to PanelDataCenter before it is applied
   * through effectCtrl.
   */
  private void applyContourEffect(
      List<YMKPrimitiveData.ColorValue> colors,
      String paletteId,
      String patternId,
      List<YMKPrimitiveData.ColorValue> colorValues)
      throws Exception {
    FaceContourPanel.mergeColors(colors, colorValues);

    FaceContourEffect contourEffectConfig =
        buildEffectConfig(paletteId, patternId, colors);
    syncSeekBars(colors, contourEffectConfig);
    ApplyEffectCtrl.EffectBuilder effectBuilder =
        cameraCtrl
            .getApplyEffectCtrl()
            .newParams()
            .forMode(BeautyMode.FACE_CONTOUR)
            .setFaceContour(contourEffectConfig);

    PanelDataCenter.saveFaceContour(BeautyMode.FACE_CONTOUR, contourEffectConfig);
    effectCtrl.apply(effectBuilder.build());
  }

  /**
   * Starts from the layers and intensity of the effect in BeautyEffectRegistry and replaces only
   * what the selection covers. Two colors mean both layers are rebuilt from the same palette,
   * pattern and colors: the highlight with 0, 0 and the contour with 1, 1. This matches
   * syncSeekBars, which reads color 0 for the highlight bar and color 1 for the contour bar. An
   * empty palette id makes each replaced layer null. Intensity stays as stored, or is 50 when
   * nothing is stored.
   */
  public FaceContourEffect buildEffectConfig(
      String paletteId, String patternId, List<YMKPrimitiveData.ColorValue> colors) {
    FaceContourEffect existingEffect =
        (FaceContourEffect) BeautyEffectRegistry.getInstance().getEffect(BeautyMode.FACE_CONTOUR);
    FaceContourEffect.Layer highlightLayer =
        existingEffect == null ? null : existingEffect.getHighlight();
    FaceContourEffect.Layer contourLayer =
        existingEffect == null ? null : existingEffect.getContour();
    // Example: a stored highlight H with one selected color under subtype CONTOUR gives highlight
    // H plus a new contour layer.
    ItemSubType subType = colors.size() == 2 ? ItemSubType.HIGHLIGHT_CONTOUR : getSubType();

    // A subtype outside these three cases falls through and leaves both stored layers unchanged.
    switch (subType) {
      case HIGHLIGHT:
        highlightLayer =
            TextUtils.isEmpty(paletteId)
                ? null
                : new FaceContourEffect.Layer(
                    patternId, paletteId, colors, ItemSubType.HIGHLIGHT, 0, 0, true);
        break;
      case CONTOUR:
        contourLayer =
            TextUtils.isEmpty(paletteId)
                ? null
                : new FaceContourEffect.Layer(
                    patternId, paletteId, colors, ItemSubType.CONTOUR, 0, 0, true);
        break;
      case HIGHLIGHT_CONTOUR:
        highlightLayer =
            TextUtils.isEmpty(paletteId)
                ? null
                : new FaceContourEffect.Layer(
                    patternId, paletteId, colors, ItemSubType.HIGHLIGHT, 0, 0, true);
        contourLayer =
            TextUtils.isEmpty(paletteId)
                ? null
                : new FaceContourEffect.Layer(
                    patternId, paletteId, colors, ItemSubType.CONTOUR, 1, 1, true);
        break;
    }

    return new FaceContourEffect.Builder()
        .setHighlight(highlightLayer)
        .setContour(contourLayer)
        .setIntensity(existingEffect == null ? 50 : existingEffect.getIntensity())
        .build();
  }

  @Override
  public BeautyMode getBeautyMode() {
    return BeautyMode.FACE_CONTOUR;
  }

  /**
   * Both bars are built on getView(). A user change goes straight to the camera view, with -1
   * passed for the other bar's value; changes not made by the user, such as setProgress calls, are
   * only logged.
   */
  private void initSeekBars() {
    highlightSeekBar =
        new SeekBarUnit.FirstSeekBarUnit(getView()) {
          @Override
          protected void onProgressApplied(int progress, boolean fromUser, boolean dragging) {
            Log.d(
                "ContourEffectPanel",
                "[onProgressChanged] progress:"
                    + progress
                    + " fromUser:"
                    + fromUser
                    + " isTracking:"
                    + dragging);
            if (fromUser) {
              CameraFaceContourPanel.applySliderColors(progress, -1, cameraView);
            }
          }
        };
    highlightSeekBar.setTitle(R.string.beautifier_face_highlight);

    contourSeekBar =
        new SeekBarUnit.SecondSeekBarUnit(getView()) {
          @Override
          protected void onProgressApplied(int progress, boolean fromUser, boolean dragging) {
            Log.d(
                "ContourEffectPanel",
                "[onProgressChanged] progress:"
                    + progress
                    + " fromUser:"
                    + fromUser
                    + " isTracking:"
                    + dragging);
            if (fromUser) {
              CameraFaceContourPanel.applySliderColors(-1, progress, cameraView);
            }
          }
        };
    contourSeekBar.setTitle(R.string.beautifier_contour_face);

    // Each bar's initial progress is the intensity of the color at its layer's color index in the
    // stored effect. A missing layer, or one whose index falls outside its color list, leaves the
    // bar as it was created.
    final FaceContourEffect contourEffect =
        (FaceContourEffect) BeautyEffectRegistry.getInstance().getEffect(BeautyMode.FACE_CONTOUR);
    if (contourEffect != null) {
      FaceContourEffect.Layer highlightLayer = contourEffect.getHighlight();
      FaceContourEffect.Layer contourLayer = contourEffect.getContour();
      if (highlightLayer != null && isValidSelection(highlightLayer)) {
        int progress =
            highlightLayer.getColors().get(highlightLayer.getColorIndex()).getIntensity();
        highlightSeekBar.setProgress(progress);
      }
      if (contourLayer != null && isValidSelection(contourLayer)) {
        int progress = contourLayer.getColors().get(contourLayer.getColorIndex()).getIntensity();
        contourSeekBar.setProgress(progress);
      }
    }
  }

  /**
   * Example: index 1 on a two-color list is valid, but index 2 is not.
   */
  private static boolean isValidSelection(FaceContourEffect.Layer layer) {
    return layer.getColorIndex() >= 0 && layer.getColorIndex() < layer.getColors().size();
  }

  /**
   * Two colors show both bars, highlight from color 0 and contour from color 1. Otherwise only the
   * bar for getSubType is shown, set from the color at that layer's color index, so effectConfig
   * must then contain that layer. An empty list, or another subtype, changes nothing.
   */
  private void syncSeekBars(
      List<YMKPrimitiveData.ColorValue> values, FaceContourEffect effectConfig) {
    if (values.size() == 2) {
      highlightSeekBar.setProgress(values.get(0).getIntensity());
      contourSeekBar.setProgress(values.get(1).getIntensity());
      highlightSeekBar.setVisibility(View.VISIBLE);
      contourSeekBar.setVisibility(View.VISIBLE);
    } else if (getSubType() == ItemSubType.HIGHLIGHT && !CollectionUtils.isEmpty(values)) {
      FaceContourEffect.Layer contourEffectLayer = effectConfig.getHighlight();
      highlightSeekBar.setProgress(values.get(contourEffectLayer.getColorIndex()).getIntensity());
      highlightSeekBar.setVisibility(View.VISIBLE);
      contourSeekBar.setVisibility(View.GONE);
    } else if (getSubType() == ItemSubType.CONTOUR && !CollectionUtils.isEmpty(values)) {
      FaceContourEffect.Layer contourEffectLayer = effectConfig.getContour();
      contourSeekBar.setProgress(values.get(contourEffectLayer.getColorIndex()).getIntensity());
      highlightSeekBar.setVisibility(View.GONE);
      contourSeekBar.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Sends the face contour feature event on every resume, not only on first creation.
    new FeatureEventLogger(YMKFeatures.EventFeature.FaceContourPattern).send();
  }

  /**
   * Returns two positions: the one for getSubType (CONTOUR unless the subtype is HIGHLIGHT) and
   * the value combining CONTOUR and HIGHLIGHT. The palette list therefore holds patterns that
   * cover this subtype alone or both together.
   */
  private List<Integer> getPatternPositions() {
    int currentSubType =
        (getSubType() == ItemSubType.HIGHLIGHT
                ? TemplateConsts.PatternPosition.HIGHLIGHT
                : TemplateConsts.PatternPosition.CONTOUR)
            .getValue();
    int highlightAndContour =
        TemplateConsts.PatternPosition.combine(
            TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
    return Arrays.asList(currentSubType, highlightAndContour);
  }

  /**
   * In this class it is always CONTOUR, so each getSubType branch above takes its CONTOUR path.
   */
  public ItemSubType getSubType() {
    return ItemSubType.CONTOUR;
  }

}
