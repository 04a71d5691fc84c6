package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.PaletteConfig;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Camera panel for eye shadow: a palette of several colors laid onto the positions of a pattern.
 * Its effect is applied again after the camera has applied a look.
 */
public final class EyeShadowPanel2 extends CameraPatternPalettePanel implements RefreshablePanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    /**
     * Reapplies the selected palette and pattern, so an applied look does not leave the panel's
     * eye shadow out. Nothing happens before both lists have a selection.
     */
    @Override
    public void refreshFilter() {
        if (hasRequiredViews() && isItemsReady()) {
            applyEffectAsync();
        }
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectConfig> createApplyTask() {
        final ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem();
        final BasePatternAdapter.PatternItem patternItem = (BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem();
        final List<YMKPrimitiveData.ColorValue> colors = colorItem.getItems();

        // A palette without colors fails the task instead of applying an empty effect.
        if (CollectionUtils.isEmpty(colors)) {
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }

        final String paletteGuid = colorItem.getGuid();
        final String patternGuid = patternItem.getGuid();
        final ApplyEffectCtrl applyEffectCtrl = cameraView.getCamera().getApplyEffectCtrl();
        final ApplyEffectCtrl.EffectConfig effectConfig = applyEffectCtrl.newEffectBuilder(getBeautyMode())
                .setPatternGuid(patternGuid)
                .setPaletteGuid(paletteGuid)
                .setColors(colors)
                .setEffectRequest(buildEffectRequest(patternGuid, paletteGuid, colors, colorItem.getSku().getVariantIndices()))
                .build();
        return applyEffectCtrl.apply(effectConfig);
    }

    @Override
    DataEditCenter.EditCenterListener getSelectedLook() {
        return LiveMakeupDataFactory.getEyeShadowLook();
    }

    /**
     * Sku palettes are listed grouped under their palette; built-in palettes are listed one a row.
     */
    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean forExpandPanel) {
        return skuUnit != null && !skuUnit.isBuiltin()
                ? new CameraPaletteAdapter.EyeShadowSkuPaletteAdapter(getActivity(), forExpandPanel)
                : new CameraPaletteAdapter.EyeShadowPerfectPaletteAdapter(getActivity(), forExpandPanel);
    }

    /**
     * The effect of a palette stored as colors (for example a recommended product), laid onto the
     * pattern as {@link #buildEffectRequest} does.
     */
    public static ApplyEffectCtrl.PatternEffect createEffectData(String patternId, String paletteId,
            List<? extends YMKPrimitiveData.ColorValue> colors, List<Integer> colorIndexes) {
        final List<YMKPrimitiveData.ColorValue> colorValues = new ArrayList<>();
        if (colors != null) {
            colorValues.addAll(colors);
        }
        return buildEffectRequest(patternId, paletteId, colorValues, colorIndexes);
    }

    /**
     * Builds the pattern effect for the palette's colors and registers it with PanelDataCenter.
     * Pattern position i takes the palette color at colorIndexes[i]; with no indexes, position i
     * takes color i. For example colors [A, B, C] with indexes [2, 0] give positions C, A. An
     * index outside the colors leaves its position out.
     */
    public static ApplyEffectCtrl.PatternEffect buildEffectRequest(String patternId, String paletteId,
            List<YMKPrimitiveData.ColorValue> colors, List<Integer> colorIndexes) {
        final List<YMKPrimitiveData.ColorValue> allColors = colors != null ? colors : Collections.<YMKPrimitiveData.ColorValue>emptyList();
        final List<PaletteConfig.PaletteColor> paletteColors = new ArrayList<>();
        if (CollectionUtils.isEmpty(colorIndexes)) {
            for (int i = 0; i < allColors.size(); i++) {
                paletteColors.add(new PaletteConfig.PaletteColor(patternId, paletteId, i, i, Collections.singletonList(allColors.get(i))));
            }
        } else {
            for (int position = 0; position < colorIndexes.size(); position++) {
                final Integer index = colorIndexes.get(position);
                if (index != null && index >= 0 && index < allColors.size()) {
                    paletteColors.add(new PaletteConfig.PaletteColor(patternId, paletteId, index, position, Collections.singletonList(allColors.get(index))));
                }
            }
        }
        return PanelDataCenter.registerPatternEffect(new ApplyEffectCtrl.PatternEffect.PatternEffectBuilder()
                .setBeautyMode(BeautyMode.EYE_SHADOW)
                .setPatternId(patternId)
                .setPaletteId(paletteId)
                .setColors(allColors)
                .colors(paletteColors)
                .build());
    }
}
