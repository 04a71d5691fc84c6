/*
 * Lipstick panel that pairs a lipstick-type list (itemAdapter) with a color swatch list (adapter).
 * Choosing a type passes it to the swatch adapter and moves the color selection to that type's
 * default. The two selection-index methods restore the type from the applied item id and the color
 * from the applied ColorValue in BeautyEffectRegistry. applyEffect combines the selected color,
 * type id and pattern name into an effect config, saves it as the mode's setting and applies it to
 * the camera.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.FlingGestureListener;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorValue;

import java.util.Collections;

/**
 * Lipstick panel.
 */
public final class LipColorPanel extends LiveColorListPanel
{
    SkuPanel.FeatureRoomListener skuListener = new PanelEventListener()
    {
        @Override
        public void sendFeatureEvent()
        {
            new FeatureEventLogger(YMKFeatures.EventFeature.LipColor).send();
        }
    };


    @Override
    public void onFling(FlingGestureListener.Direction direction)
    {
    }

    @Override
    void onPositionSelected(int category)
    {
        ((LipstickAdapter) adapter).setLipstickType(YMKPrimitiveData.LipstickType.fromIndex(category));
        // The type is set on the adapter just above, so the notifyDataSetChanged redraw uses it.
        // The color selection resets to that type's default position.
        adapter.setSelectedPosition(YMKPrimitiveData.LipstickType.fromIndex(category).getDefaultColorPosition());
        adapter.notifyDataSetChanged();
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.LIP_STICK;
    }

    @Override
    int getLayoutId()
    {
        return R.layout.panel_camera_livemakeup_lip_color;
    }

    @Override
    int getDefaultSelectionIndex()
    {
        // Nothing applied yet and the first position selected: preselect gloss
        if (BeautyEffectRegistry.getInstance().getAppliedColor(getBeautyMode()) == null && adapter.getSelectedPosition() == 0)
        {
            return YMKPrimitiveData.LipstickType.GLOSS.ordinal();
        }

        // A fixed style id is used when no item has been applied. If no list entry matches, the
        // base class decides.
        final String targetPatternId = BeautyEffectRegistry.getInstance().getAppliedItemId(getBeautyMode());
        final String targetStyleId = ((null != targetPatternId) ? targetPatternId : "patten_lipstick_03");
        // Linear scan over the type list that skips null item data; the first id match wins.
        for (int idx = 0; idx < itemAdapter.getCount(); ++idx)
        {
            if (null != itemAdapter.getItemData(idx) && itemAdapter.getItemData(idx).id.equals(targetStyleId))
            {
                return idx;
            }
        }
        return super.getDefaultSelectionIndex();
    }

    @Override
    int getCurrentSelectionIndex()
    {
        final ColorValue targetColor = BeautyEffectRegistry.getInstance().getAppliedColor(getBeautyMode());
        if (null == targetColor)
        {
            return super.getCurrentSelectionIndex();
        }

        // The first swatch whose color equals the applied one is chosen. With no match, or nothing
        // applied, the base class decides.
        for (int nIndex = 0; nIndex < adapter.getCount(); ++nIndex)
        {
            if (null != adapter.getColor(nIndex) && adapter.getColor(nIndex).equals(targetColor))
            {
                return nIndex;
            }
        }
        return super.getCurrentSelectionIndex();
    }

    @Override
    void applyEffect()
    {
        final int selectedPosition = adapter.getSelectedPosition();
        final ColorValue selectedColor = adapter.getColor(selectedPosition);
        final ColorValue existColor = BeautyEffectRegistry.getInstance().getAppliedColor(getBeautyMode());
        // Reusing the applied instance when it is equal keeps its stored intensity instead of the
        // swatch's.
        final ColorValue nowColor = (existColor != null && existColor.equals(selectedColor)) ? existColor : selectedColor;

        if (nowColor == null)
        {
            onNothingSelected();
            return;
        }
        final int selectedItemIndex = itemAdapter.getSelectedPosition();
        final LiveItemView.LiveItemData selectedItem = itemAdapter.getItemData(selectedItemIndex);

        // An intensity of 0 or less is replaced by the LIP_STICK default, cast to int, which drops
        // any fraction.
        nowColor.setIntensity(nowColor.getIntensity() > 0 ? nowColor.getIntensity() : (int) BeautyEffectRegistry.getDefaultIntensity(BeautyMode.LIP_STICK));
        // The selected type's id becomes the sub-pattern id; with no item selected it is null.
        final String subId = null != selectedItem ? selectedItem.id : null;

        final String patternId = adapter.getItemName(selectedPosition);
        // This pattern effect is used only to look up effect parameters from PanelDataCenter for
        // this pattern and type.
        final ApplyEffectCtrl.PatternEffect pattern = new ApplyEffectCtrl.PatternEffect.PatternEffectBuilder().setBeautyMode(getBeautyMode()).setPatternId(patternId).setSubPatternId(subId).build();

        final ApplyEffectCtrl.EffectBuilder builder = effectCtrl.createBuilder(getBeautyMode())
                .setSubPatternId(subId)
                .setPatternId(patternId)
                .setColors(Collections.singletonList(nowColor))
                .setEffectParams(PanelDataCenter.getEffectParams(pattern));

        // The setting is saved before the config is built and applied, so storing it does not
        // depend on the apply result.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.toSetting(0));

        final ApplyEffectCtrl.EffectConfig effectConfig = builder.build();

        FutureHelper.addCallback(getCameraCtrl().getEffectManager().apply(effectConfig), effectCallback, CallingThread.ANY);
    }

    @Override
    DataEditCenter.Item getDataEditCenter()
    {
        return LiveMakeupDataFactory.getLipstickData();
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener()
    {
        return skuListener;
    }

    @Override
    LiveMakeupAdapter createAdapter()
    {
        return new LipstickAdapter(getActivity(), getBeautyMode());
    }

    @Override
    public void onSkuTapped()
    {
    }
}
