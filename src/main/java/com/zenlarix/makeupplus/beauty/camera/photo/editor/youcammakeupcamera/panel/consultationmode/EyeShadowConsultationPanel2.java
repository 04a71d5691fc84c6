/*
 * Builds the live eye shadow filter for consultation mode from the selected palette and pattern:
 * it sets the colors' intensities, applies the effect and waits for it, then returns the camera's
 * live filter. A sku with a sub-palette key applies only the colors its sub color indexes pick,
 * with custom intensities. Taps on the sub-palette color cells go through the same palette change
 * as a palette tap. After a palette change, a preview refresh or an effect build, the selected
 * palette row and a second related row are rebound and scrolled into view.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.EyeShadowPanel2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyeshadow.EyeShadowPaletteAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.pf.common.AppContext;
import com.pf.common.base.ObjectUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public final class EyeShadowConsultationPanel2 extends ConsultationPatternPanel2 {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_unit_live_2gridview_eyeshadow, container, false);
        return rootView;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter filter = cameraView.getCamera().getLiveMakeupCtrl().getLiveFilter();
        // No filter comes back when the camera has no live filter or this panel's menu is not
        // selected.
        if (filter == null || !isMenuSelected()) {
            return null;
        }

        ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem();
        BasePatternAdapter.PatternItem patternItem = (BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem();
        ObjectUtils.checkNotNull(colorItem);
        ObjectUtils.checkNotNull(patternItem);
        String colorKey = colorItem.getGuid();
        String patternKey = patternItem.getGuid();
        List<YMKPrimitiveData.ColorValue> colorValueList = colorItem.getItems();
        List<YMKPrimitiveData.ColorValue> appliedColorValueList;
        // A palette with a custom color id gets its custom intensities and applies only its indexed colors
        if (!TextUtils.isEmpty(colorItem.getSku().getSubPaletteKey())) {
            // Custom value k belongs to the color at sub color index k. For example, indexes [2,
            // 0] and values [80, 60] over colors [A, B, C] give C intensity 80 and A intensity 60.
            // These set the intensities on the list the selected item returns.
            List<Integer> customValues = PanelDataCenter.getCustomIntensities(patternKey, colorKey, colorItem.getSku().getSubPaletteKey()).getValue();
            for (int customIdx = 0, maxId = colorItem.getSku().getSubColorIndexes().size(); customIdx < maxId; ++customIdx) {
                // Indexes beyond the custom values or beyond the palette's colors are skipped, so
                // a short or stale list leaves those colors at their current intensity.
                if (customIdx < customValues.size() && colorItem.getSku().getSubColorIndexes().get(customIdx) < colorValueList.size()) {
                    colorValueList.get(colorItem.getSku().getSubColorIndexes().get(customIdx)).setIntensity(customValues.get(customIdx));
                }
            }
            // Only the picked colors are applied, in index order; with the example above the
            // applied list is [C, A].
            List<YMKPrimitiveData.ColorValue> partialColorValueList = new ArrayList<>();
            for (int i = 0; i < colorItem.getSku().getSubColorIndexes().size(); ++i) {
                if (colorItem.getSku().getSubColorIndexes().get(i) < colorValueList.size()) {
                    partialColorValueList.add(colorValueList.get(colorItem.getSku().getSubColorIndexes().get(i)));
                }
            }
            appliedColorValueList = partialColorValueList;
        } else {
            // Without a sub-palette key, every color takes the intensities stored for this pattern
            // and palette.
            TemplateConsts.IntensityHelper.applyIntensities(
                    colorValueList,
                    PanelDataCenter.getIntensities(
                            patternKey,
                            colorKey
                    ),
                    0
            );
            appliedColorValueList = colorValueList;
        }

        // Posted to the UI thread because the rows it rebinds are views.
        AppContext.runOnUiThread(this::scrollToSelected);

        ApplyEffectCtrl.EffectBuilder effectBuilder = effectCtrl.newBuilder(getBeautyMode()).setPatternGuid(patternKey).setPaletteGuid(colorKey).setColors(appliedColorValueList);
        // The first applied color becomes the stored color for eye shadow.
        PanelDataCenter.updateColor(getBeautyMode(), effectBuilder.getColor(0));
        ApplyEffectCtrl.EffectConfig effectConfig = effectBuilder
                .setEffectRequest(EyeShadowPanel2.buildEffectRequest(patternKey, colorKey, colorValueList, colorItem.getSku().getSubColorIndexes())).build();
        try {
            // Blocks until the effect is applied; a failed or interrupted apply is logged and
            // yields no filter.
            effectCtrl.applyEffect(effectConfig).get();
        } catch (ExecutionException | InterruptedException e) {
            Log.e("MultiBrandEyeShadowPanel", "", e);
            return null;
        }
        return filter;
    }

    @Override
    protected boolean isPatternFlingEnabled() {
        // Pattern flings work only when the selected palette is not at the adapter's default
        // position.
        return paletteAdapter != null && !((LiveEyeShadowPaletteAdapter) paletteAdapter).isDefaultPosition(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected void refreshPreview() {
        super.refreshPreview();
        scrollToSelected();
    }

    @Override
    protected ColorListAdapter<?, ?> getPaletteAdapter() {
        return new LiveEyeShadowPaletteAdapter(getActivity()) {
            @Override
            public void onBindViewHolder(EyeShadowPaletteAdapter.PaletteViewHolder vh, int position) {
                super.onBindViewHolder(vh, position);
                // Every palette row shows its name.
                vh.setNameVisibility(View.VISIBLE);
            }
        };
    }

    @Override
    void initPanel() {
        super.initPanel();

        // The same listener serves all five sub-palette color view types.
        ViewHolderFactories.ItemTriggerListener colorTriggerListener = this::onColorTriggered;
        paletteAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(), colorTriggerListener);
        paletteAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(), colorTriggerListener);
        paletteAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(), colorTriggerListener);
        paletteAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(), colorTriggerListener);
        paletteAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(), colorTriggerListener);
    }

    private boolean onColorTriggered(ViewHolderFactories.BaseViewHolder vh) {
        // A sub color tap is marked as a tryout and then handled as a palette change at the tapped
        // row's position. It returns true for every trigger.
        markTryoutNoKiss();

        onPaletteChanged(vh.getItemPosition());

        return true;
    }

    @Override
    void loadSkuItems() {
        super.loadSkuItems();
        // With no item animator, the row changes that scrollToSelected notifies are not animated.
        paletteRecycler.setItemAnimator(null);
    }

    @Override
    protected void onPaletteChanged(int position) {
        super.onPaletteChanged(position);
        scrollToSelected();
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditCenter() {
        return LiveMakeupDataFactory.getEyeShadowData();
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return skuListener;
    }

    SkuPanel.FeatureRoomListener skuListener = new BaseConsultationPanel.SkuPanelListener() {
        @Override
        public void onOpen() {
            // CLFlurry Event
            new FeatureEventLogger(YMKFeatures.EventFeature.EyeShadow).send();
        }
    };

    /**
     * Rebinds the selected row and the row where indexOf finds the selected item's guid, then
     * scrolls to the later of the two.
     */
    private void scrollToSelected() {
        int selected = paletteAdapter.getSelectedPosition();
        // Position 0 or no selection leaves the list as it is.
        if (selected <= 0) {
            return;
        }

        List<Integer> updateList = new ArrayList<>();
        ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem) paletteAdapter.getItemAt(selected);
        int alphaSelected = ((LiveEyeShadowPaletteAdapter) paletteAdapter).indexOf(colorItem.getGuid());
        // When the guid is found at the selected row itself, the next row is refreshed instead.
        // For example, selected 4 found at 4 refreshes 5 and 4 and scrolls to 5. Selected 7 found
        // at 3 refreshes 7 and 3 and scrolls to 7.
        updateList.add(alphaSelected == selected ? selected + 1 : selected);
        updateList.add(alphaSelected);

        paletteAdapter.notifyItemsChanged(updateList);

        int scrollPos = Math.max(updateList.get(0), updateList.get(1));
        RecyclerViewUtils.scrollToPosition(getMainMenuRecyclerView(), scrollPos);
    }

    @Override
    protected boolean isAvailable() {
        return true;
    }
}
