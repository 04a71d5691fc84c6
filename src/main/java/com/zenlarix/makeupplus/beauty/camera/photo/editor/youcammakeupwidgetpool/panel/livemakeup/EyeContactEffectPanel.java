/*
 * Live-camera eye contact panel that pairs a color list with a pattern list, both held in adapters
 * from LiveColorPatternPanel. Picking a pattern clears the stored color and selects that pattern's
 * default color. Picking a color while no pattern or the first pattern is selected fills in a
 * pattern from the stored effect. applyMakeup turns the two selections into a one-color effect at
 * the default intensity, saves the setting and applies it through the camera's effect manager.
 * getNoneIndex is -1, so only color positions from 0 up count as a color.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyecolor.EyeColorPanel;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.NoSuchElementException;

public final class EyeContactEffectPanel extends LiveColorPatternPanel {

  /**
   * Kept in a field so getSkuListener returns the same listener each time.
   */
  SkuPanel.FeatureRoomListener listener =
          new EyeContactEventListener(this);

  @Override
  public BeautyMode getBeautyMode() {
    return BeautyMode.EYE_CONTACT;
  }

  @Override
  LiveMakeupAdapter createColorAdapter() {
    return new SimpleLiveMakeupAdapter(getActivity(), getBeautyMode());
  }

  @Override
  LiveMakeupPanelAdapter createAdapter() {
    return new LiveEyeContactPatternAdapter(getActivity(), getBeautyMode());
  }

  @Override
  void applyMakeup() {
    // When the registry's color equals the selected one, that registry object is reused, so the
    // intensity set below is written to it. A null color removes the effect instead of applying
    // one. The intensity is reset to the mode's default, truncated to int, on every apply.
    final int colorIndex = colorAdapter.getSelectedPosition();
    YMKPrimitiveData.ColorValue value = colorAdapter.getColor(colorIndex);
    YMKPrimitiveData.ColorValue existing = BeautyEffectRegistry.getInstance().getColor(getBeautyMode());
    if (existing != null && existing.equals(value)) {
      value = existing;
    }

    if (value == null) {
      removeEffect();
      return;
    }

    value.setIntensity((int) BeautyEffectRegistry.getDefaultIntensity(BeautyMode.EYE_CONTACT));

    final int patternIndex = patternAdapter.getSelectedPosition();
    // A missing pattern item gives a null pattern id rather than stopping the apply.
    final LiveItemView.LiveItemData item = patternAdapter.getItemData(patternIndex);
    final String colorId = colorAdapter.getItemName(colorIndex);

    final ApplyEffectCtrl.EffectBuilder effectBuilder =
        effectCtrl
            .newBuilder(getBeautyMode())
            .setPatternId(item != null ? item.id : null)
            .setPaletteId(colorId)
            .setColors(Collections.singletonList(value))
            .setColorIndex(0);

    // The setting is saved before the config is built, and the apply then finishes asynchronously
    // into applyCallback on any thread.
    PanelDataCenter.saveEffectSetting(getBeautyMode(), effectBuilder.toSetting(0));
    final ApplyEffectCtrl.EffectConfig config = effectBuilder.build();
    FutureHelper.addCallback(getCameraCtrl().getEffectManager().apply(config), applyCallback, CallingThread.ANY);
  }

  /**
   * Returns a pattern position. It is 0 when no color is stored and the color list sits at the
   * none index. Otherwise it is the position of the stored pattern id, or 1 when no id is stored
   * or none matches; for example, a stored id at position 3 gives 3.
   */
  @Override
  int findSelectedIndex() {
    YMKPrimitiveData.ColorValue color =
        BeautyEffectRegistry.getInstance().getColor(getBeautyMode());
    if (color == null && colorAdapter.getSelectedPosition() == getNoneIndex()) {
      return 0;
    }

    String id = BeautyEffectRegistry.getInstance().getPatternId(getBeautyMode());
    if (id == null) {
      return 1;
    }

    for (int i = 0; i < patternAdapter.getCount(); i++) {
      if (patternAdapter.getItemData(i) != null && patternAdapter.getItemData(i).id.equals(id)) {
        return i;
      }
    }

    return 1;
  }

  /**
   * Returns -1 when selection is locked, no pattern is selected or its id is empty, the pattern
   * has no default color, or no listed color matches. With no stored color, the target is the
   * first color value of the pattern's default color; otherwise it is the stored color. Positions
   * are checked in order with EyeColorPanel.equalsRgb.
   */
  @Override
  int findDefaultColorIndex() {
    if (isSelectionLocked()) {
      return -1;
    }

    final String patternId =
        patternAdapter.getSelectedPosition() > -1
            ? patternAdapter.getItemData(patternAdapter.getSelectedPosition()).id
            : "";
    if (TextUtils.isEmpty(patternId)) {
      return -1;
    }

    int targetColorValue;
    final YMKPrimitiveData.ColorValue selectedColor = BeautyEffectRegistry.getInstance().getColor(getBeautyMode());
    if (selectedColor == null) {
      final String defaultColorId;
      try {
        defaultColorId = PanelDataCenter.getDefaultColorId(patternId);

        if (TextUtils.isEmpty(defaultColorId)) {
          return -1;
        }

        targetColorValue =
            PanelDataCenter.getColorValues(PanelDataCenter.getColorInfo(defaultColorId)).get(0).getColor();
      } catch (NoSuchElementException e) {
        Log.e("EyeContactEffectPanel", "getDefaultColorSelection no such color.");
        return -1;
      }
    } else {
      targetColorValue = selectedColor.getColor();
    }

    // Find color target
    for (int i = 0; i < colorAdapter.getCount(); i++) {
      if (colorAdapter.getColor(i) != null && (EyeColorPanel.equalsRgb(colorAdapter.getColor(i).getColor(), targetColorValue))) {
        return i;
      }
    }

    return -1;
  }

  @Override
  void selectItem(int position, final LiveItemView itemView) {
    patternAdapter.setSelectedPosition(position);
    if (patternAdapter.getItemViewType(position)
            == LiveEyeContactPatternAdapter.ViewType.NULL.ordinal()) {
      this.clearPatternSelection();
    }

    // Clearing the stored color first makes findDefaultColorIndex use the new pattern's default
    // color instead of the previous one.
    BeautyEffectRegistry.getInstance().setColor(getBeautyMode(), (YMKPrimitiveData.ColorValue) null);

    //select palette
    int paletteSelection = findDefaultColorIndex();
    colorAdapter.setSelectedPosition(paletteSelection);
    colorScroller.scrollTo(paletteSelection, true);
    colorScroller.setCenterItem(paletteSelection);

    // Posted so that the highlight is cleared, on the view and in the adapter, after the current
    // UI work has run.
    itemView.post(
        new Runnable() {
          @Override
          public void run() {
            itemView.setHighlighted(false);
            patternAdapter.setItemHighlighted(position, false);
          }
        });
  }

  @Override
  void onColorSelected(int position) {
    colorAdapter.setSelectedPosition(position);
    // A real color with no pattern or the first pattern selected gets a pattern from
    // findSelectedIndex, so choosing a color also fills in a pattern.
    if (position > getNoneIndex() && patternAdapter.getSelectedPosition() <= 0) {
      int defaultSelection = this.findSelectedIndex();
      patternAdapter.setSelectedPosition(defaultSelection);
      patternScroller.scrollTo(defaultSelection, true);
    }
  }

  @Override
  void onSelectionChanged(int position) {}

  @Override
  DataEditCenter.Item getDataEditor() {
    return LiveMakeupDataFactory.getEyeContactData();
  }

  @Override
  public SkuPanel.FeatureRoomListener getSkuListener() {
    return listener;
  }

  @Override
  protected boolean isSeekBarEnabled() {
    return false;
  }

  @Override
  protected int getDefaultIndex() {
    return 0;
  }

  @Override
  protected int getNoneIndex() {
    return -1;
  }

  @Override
  int getLayoutId() {
    return R.layout.panel_camera_livemakeup_eye_contact;
  }
}
