/*
 * Shows the live eye-shadow try-on panel in consultation mode, with a palette list and a pattern
 * list. createLiveFilter reads the selected color item and pattern item and builds the list of
 * colors to apply, which is either a sub-palette subset or the full color list. It applies the
 * effect through effectCtrl and waits for it to finish. Taps on any of the five sub-palette color
 * view types go to notifyPatternChanged. That method, like setApplyEnabled and createLiveFilter,
 * then calls initViews, which refreshes the highlighted palette rows and scrolls them into view.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.text.TextUtils;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.EyeShadowPanel2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.pf.common.AppContext;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public final class EyeShadowConsultationPanel extends ConsultationPatternPanel
{

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    protected boolean isPanelEnabled()
    {
        return false;
    }

    @Override
    protected boolean isFlingAllowed()
    {
        // Fling is allowed only when a palette adapter exists and its selected position is not the
        // adapter's default position.
        return paletteAdapter != null && !((LiveEyeShadowPaletteAdapter) paletteAdapter).isDefaultPosition(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter()
    {
        CLMakeupLiveFilter clLiveMakeupFilter = cameraView.getCamera().getLiveMakeupCtrl().getLiveFilter();
        // With no live filter or no current selection, no effect is applied and null is returned.
        if (clLiveMakeupFilter == null || !hasSelection()) {
            return null;
        }

        ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem();
        BasePatternAdapter.PatternItem patternItem = (BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem();
        // The two checks below fail at once if hasSelection passed but either adapter still has no
        // selected item.
        ObjectUtils.checkNotNull(colorItem);
        ObjectUtils.checkNotNull(patternItem);
        String colorKey = colorItem.getGuid();
        String patternKey = patternItem.getGuid();

        //important setup color for multiple color
        List<YMKPrimitiveData.ColorValue> colorValues = colorItem.getItems();
        List<YMKPrimitiveData.ColorValue> appliedColors;
        // The sub-palette branch writes each queried intensity into colorValues at index
        // subColorIndexes[i]. For example, with subColorIndexes [2, 0], a queried set [40, 60] and
        // three color values, colorValues[2] gets 40 and colorValues[0] gets 60.
        if (!TextUtils.isEmpty(colorItem.getSku().getSubPaletteKey())) {
            List<Integer> colorList = (List<Integer>) PanelDataCenter.queryColorSet(patternKey, colorKey, colorItem.getSku().getSubPaletteKey()).getValue();
            for (int i = 0; i < colorItem.getSku().getSubColorIndexes().size(); i++) {
                if (i < colorList.size() && colorItem.getSku().getSubColorIndexes().get(i) < colorValues.size()) {
                    ((YMKPrimitiveData.ColorValue) colorValues.get(colorItem.getSku().getSubColorIndexes().get(i))).setIntensity(colorList.get(i));
                }
            }
            // Collects the sub-palette colors in subColorIndexes order and skips any index beyond
            // colorValues. It does not check colorList, so a color can be included even if no
            // intensity was queried for it. In the example above the result is [colorValues[2],
            // colorValues[0]].
            ArrayList multipleColors = new ArrayList();
            for (int i = 0; i < colorItem.getSku().getSubColorIndexes().size(); i++) {
                if (colorItem.getSku().getSubColorIndexes().get(i) < colorValues.size()) {
                    multipleColors.add(colorValues.get(colorItem.getSku().getSubColorIndexes().get(i)));
                }
            }
            appliedColors = multipleColors;
        } else {
            // Without a sub-palette key, the colors queried for this pattern and palette are
            // applied onto the whole list, and the whole list is used.
            TemplateConsts.ColorUtils.applyColors(colorValues, PanelDataCenter.queryColors(patternKey, colorKey), 0);
            appliedColors = colorValues;
        }

        // initViews touches the adapter and the RecyclerView, so it is posted to the UI thread
        // instead of being called here.
        AppContext.runOnUiThread(() -> initViews());

        ApplyEffectCtrl.EffectBuilder builder = effectCtrl
                .newBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(patternKey)
                .setPaletteGuid(colorKey)
                .setColors(appliedColors);

        // The first effect parameter is stored in PanelDataCenter before the config is built.
        PanelDataCenter.updateEffectParam(getBeautyMode(), builder.getEffectParam(0));


        // The effect request takes the full colorValues list and the sub-color indexes, not
        // appliedColors.
        ApplyEffectCtrl.EffectConfig effectConfig = builder
                .setEffectRequest(EyeShadowPanel2.buildEffectRequest(patternKey, colorKey, colorValues, colorItem.getSku().getSubColorIndexes()))
                .build();

        try {
            // get() blocks until the effect has been applied. If the wait is interrupted or the
            // apply fails, the error is logged and null is returned in place of the filter.
            effectCtrl.apply(effectConfig).get();
            return clLiveMakeupFilter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandEyeShadowPanel", "", e);
            return null;
        }
    }

    @Override
    protected void setApplyEnabled(boolean isActivated)
    {
        super.setApplyEnabled(isActivated);
        // Refreshes the palette highlighting after the base class has changed the apply state.
        initViews();
    }

    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter()
    {
        return new LiveEyeShadowPaletteAdapter(getActivity());
    }

    @Override
    void registerPaletteListeners()
    {
        super.registerPaletteListeners();
        // One listener is shared by all five sub-palette color view types.
        ViewHolderFactories.ItemTriggerListener listener = this::onSubPaletteTrigger;
        paletteAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(), listener);
        paletteAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(), listener);
        paletteAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(), listener);
        paletteAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(), listener);
        paletteAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(), listener);
    }

    private boolean onSubPaletteTrigger(ViewHolderFactories.BaseViewHolder viewHolder)
    {
        // A sub-palette tap is marked as a try-out and reselects the tapped position, which also
        // refreshes the views through notifyPatternChanged.
        markTryoutNoKiss();
        notifyPatternChanged(viewHolder.getItemPosition());
        return true;
    }

    // Disable item animations on the palette list
    @Override
    void buildSelectionLoad()
    {
        super.buildSelectionLoad();
        mainRecyclerView.setItemAnimator(null);
    }


    @Override
    protected void notifyPatternChanged(int position)
    {
        super.notifyPatternChanged(position);
        initViews();
    }

    private void initViews()
    {
        // Palette
        int selectedPos = paletteAdapter.getSelectedPosition();
        // Position 0 and a missing selection (any value of 0 or below) are skipped. Otherwise the
        // selected row is notified along with the row that indexOfPalette returns for the same
        // GUID. If that index equals the selection, it is moved one row down. For example, a
        // selection of 3 with index 3 refreshes rows [3, 4] and scrolls to 4. With index 1 it
        // refreshes rows [3, 1] and scrolls to 3.
        if (selectedPos > 0) {
            List<Integer> selectedList = new ArrayList<>();
            selectedList.add(selectedPos);
            ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem) paletteAdapter.getItemAt(selectedPos);
            int subPaletteColorIndex = ((LiveEyeShadowPaletteAdapter) paletteAdapter).indexOfPalette(colorItem.getGuid());
            if (subPaletteColorIndex == selectedPos) {
                subPaletteColorIndex += 1;
            }
            selectedList.add(subPaletteColorIndex);
            paletteAdapter.notifyItemsChanged(selectedList);
            selectedPos = Math.max(selectedList.get(0), selectedList.get(1));
            RecyclerViewUtils.scrollToPosition(getRecyclerView(), selectedPos);
        }
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditListener()
    {
        return LiveMakeupDataFactory.getEyeShadowData();
    }


    /**
     * Logs an EyeShadow feature event each time the SKU feature room opens.
     */
    SkuPanel.FeatureRoomListener skuListener = new TryoutReporter()
    {
        @Override
        public void onOpen()
        {
            new FeatureEventLogger(YMKFeatures.EventFeature.EyeShadow).send();
        }
    };

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener()
    {
        return skuListener;
    }

}
