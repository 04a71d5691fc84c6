/*
 * Live-camera hair dye panel that shows color swatches for either one-color or two-color patterns
 * and sends the chosen look to the camera's effect manager. Selecting a category tab reloads
 * thumbnails for that color count and replaces the adapter field with a new LiveHairDyeAdapter.
 * restoreSelection then picks a position, and onIntensityChanged syncs the seek bars and shows
 * either the bars or the swap button. applyEffect reads the current adapter and the shared
 * BeautyEffectRegistry, builds effect parameters, saves them as the mode's setting, then applies
 * them. Seek bar changes and swap clicks each call applyEffect again, so the effect is rebuilt
 * from the current controls.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKHairCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKTryoutEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.FeatureTabUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DeviceCapability2;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.EffectParams;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorValue;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Hair dye panel with single-color and two-color modes.
 */
public final class HairDyePanel2 extends LiveColorListPanel
{
    private View categoryTabView;
    private FeatureTabUnit.TabItem singleColorTab;
    private FeatureTabUnit.TabItem twoColorsTab;

    private SeekBarUnit colorIntensityBar;
    private SeekBarUnit shineIntensityBar;

    private View switchColorButton;

    SkuPanel.FeatureRoomListener skuListener = new PanelEventListener()
    {
        @Override
        public void sendFeatureEvent()
        {
        }
    };

    @Override
    YMKTryoutEvent.Page getTryoutPage()
    {
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.HAIR_DYE;
    }

    @Override
    int getLayoutId()
    {
        return R.layout.panel_camera_livemakeup_hair_dye;
    }

    @Override
    void applyEffect()
    {
        // Both branches fill colorValueList, which becomes the builder's colors. featureId stays
        // empty for single-color patterns and becomes the sub-pattern id for two-color ones.
        final YMKPrimitiveData.ProductDataItem selectedPattern = ((LiveHairDyeAdapter) adapter).getSelectedPanel();
        final String patternId = selectedPattern.getId();

        String featureId = "";
        final EffectParams.Builder advanceHairBuilder = new EffectParams.Builder();

        List<YMKPrimitiveData.ColorValue> colorValueList = new ArrayList<>();
        // Two-color patterns take their palette from stored pattern data rather than from the seek
        // bars, so the bars' progress is not used in this branch.
        if (selectedPattern.getColorCount() == 2)
        {
            colorValueList.addAll(((LiveHairDyeAdapter) adapter).getPanelColors(selectedPattern));

            // The effect info, color-set ids and color list are each resolved through
            // FutureHelper.await before the palette is built. Only the first color set id is used.
            final YMKPrimitiveData.EffectInfo effectInfo = FutureHelper.await(PanelDataCenter.getEffectInfo(patternId).toFuture());
            final List<String> twoColors = FutureHelper.await(PanelDataCenter.getColorSetIds(patternId).toFuture());

            featureId = effectInfo.getFeatureId();

            final List dyeColors = FutureHelper.await(PanelDataCenter.getColors(featureId, patternId, twoColors.get(0)).toFuture());
            final YmkDatabase.LipstickColors.LipstickColorInfo data = PanelDataCenter.getColorInfo(featureId, patternId);

            final List<Integer> colorIndexList = new ArrayList<>();
            // The stored color indexes are a comma-separated string; each entry is trimmed and
            // parsed, so "0, 1" gives [0, 1]. A non-numeric entry makes Integer.parseInt throw
            // NumberFormatException.
            for (String cur : data.getColorIndexes().split(","))
            {
                final int colorIndex = Integer.parseInt(cur.trim());
                colorIndexList.add(colorIndex);
            }

            final float defaultColorIntensity = effectInfo.getColorIntensity();
            final float defaultShineIntensity = effectInfo.getShineIntensity();
            // A stored intensity of -1 leaves that builder value unset; any other value, such as
            // 0.5, is passed through.
            if (-1.f != defaultColorIntensity)
            {
                advanceHairBuilder.setColorIntensity(defaultColorIntensity);
            }
            if (-1.f != defaultShineIntensity)
            {
                advanceHairBuilder.setShineIntensity(defaultShineIntensity);
            }

            advanceHairBuilder.setPalette(EffectParams.fromPalette(Collections.singletonList(patternId), dyeColors, colorIndexList));
            // The swap flag toggled by onSwitchColorClicked is read here, so a swap takes effect
            // on this re-apply.
            advanceHairBuilder.setColorSwapped(BeautyEffectRegistry.getInstance().isColorSwapped(patternId));
        }
        else
        {
            final int colorIndex = adapter.getSelectedPosition();
            final ColorValue selectedColor = adapter.getColor(colorIndex);
            final ColorValue existColor = BeautyEffectRegistry.getInstance().getAppliedColor(getBeautyMode());
            // When the applied color equals the selection, the registered instance is reused, so
            // the intensity setters below change that instance rather than the adapter's color.
            final ColorValue nowColor = (existColor != null && existColor.equals(selectedColor)) ? existColor : selectedColor;

            // With no color at the selected position (for example a selection of -1), control goes
            // to onNothingSelected and nothing is applied.
            if (nowColor == null)
            {
                onNothingSelected();
                return;
            }

            // Single-color intensities come straight from the two seek bars' progress values.
            nowColor.setIntensity(colorIntensityBar.getProgress());
            nowColor.setShineIntensity(shineIntensityBar.getProgress());
            colorValueList.add(nowColor);
            advanceHairBuilder.setPalette(EffectParams.fromColors(Collections.singletonList(patternId), colorValueList));
        }

        final ApplyEffectCtrl.EffectBuilder builder =
                effectCtrl.createBuilder(getBeautyMode())
                        .setPatternId(patternId)
                        .setSubPatternId(featureId)
                        .setColors(colorValueList)
                        .setEffectParams(advanceHairBuilder.build());
        // The setting is saved before the config is built and applied, so it is stored regardless
        // of what the apply call later reports.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.toSetting(0));

        final ApplyEffectCtrl.EffectConfig effectConfig = builder.build();
        // The apply result goes to the inherited effectCallback on whichever thread completes it.
        FutureHelper.addCallback(getCameraCtrl().getEffectManager().apply(effectConfig), effectCallback, CallingThread.ANY);
    }

    @Override
    DataEditCenter.Item getDataEditCenter()
    {
        return LiveMakeupDataFactory.getHairDyeData();
    }

    @Override
    LiveMakeupAdapter createAdapter()
    {
        // This adapter is built for one color; setupColorTabs replaces it whenever a tab loads its
        // colors.
        return new LiveHairDyeAdapter(getActivity(), getBeautyMode(), 1);
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener()
    {
        return skuListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // The tab container is kept so setupColorTabs can bind the FeatureTabUnit to it later.
        categoryTabView = rootView.findViewById(R.id.categoryTab);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // On devices that fail the DeviceCapability2 check, hair dye is marked active in the
        // effect settings while the panel lives; onDestroy clears the flag again.
        if (!DeviceCapability2.isSupportedDevice())
        {
            getCameraCtrl().getEffectManager().getSettings().setHairDyeActive(true);
        }

        // The seek bars must exist before onIntensityChanged runs, because syncSeekBarsToColor and
        // setSeekBarVisibility dereference them.
        setupSeekBars();
        setupSwitchButton();
    }

    @Override
    void onPositionSelected(int position)
    {
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (!DeviceCapability2.isSupportedDevice())
        {
            getCameraCtrl().getEffectManager().getSettings().setHairDyeActive(false);
        }
        ((LiveHairDyeAdapter) adapter).disposeAll();
    }

    @Override
    void onIntensityChanged(int position)
    {
        super.onIntensityChanged(position);

        syncSeekBarsToColor();

        // Position 0 hides both the bars and the swap button. A positive position shows the bars
        // in single-color mode and the button in two-color mode; for example, position 3 with a
        // one-color adapter shows the bars and hides the button.
        final int visibility = ((0 < position) && !isTwoColorMode()) ? View.VISIBLE : View.INVISIBLE;
        setSeekBarVisibility(visibility);

        final int switchButtonVisibility = ((0 < position) && isTwoColorMode()) ? View.VISIBLE : View.INVISIBLE;
        setSwitchButtonVisibility(switchButtonVisibility);
    }

    @Override
    void onTabsReset()
    {
        setupColorTabs();
    }

    private boolean isTwoColorMode()
    {
        // The mode comes from the current adapter's color count, which updateColorAdapter sets
        // from the chosen tab.
        return ((LiveHairDyeAdapter) adapter).getColorCount() == 2;
    }

    // ==================== SeekBars ====================

    private void setupSeekBars()
    {
        // Both bars start at 50. A change that alters the value re-applies the whole effect, whose
        // single-color branch reads both bars' progress.
        colorIntensityBar = new SeekBarUnit.SecondSeekBarUnit(getView())
        {
            @Override
            protected void onProgressApplied(int newProgress, boolean valueChanged, boolean fromUser)
            {
                if (valueChanged)
                {
                    applyEffect();
                    if (!fromUser)
                    {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.COLOR_INTENSITY).send();
                    }
                }
            }
        };
        colorIntensityBar.setProgress(50);
        colorIntensityBar.setTitle(R.string.beautifier_color);

        shineIntensityBar = new SeekBarUnit.FirstSeekBarUnit(getView())
        {
            @Override
            protected void onProgressApplied(int newProgress, boolean valueChanged, boolean fromUser)
            {
                if (valueChanged)
                {
                    applyEffect();
                    if (!fromUser)
                    {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.SHINE_INTENSITY).send();
                    }
                }
            }
        };
        shineIntensityBar.setProgress(50);
        shineIntensityBar.setTitle(R.string.beautifier_hair_dye_shine);
    }

    // ==================== Switch color button ====================

    private void setupSwitchButton()
    {
        switchColorButton = rootView.findViewById(R.id.switchColorButton);
        // The click listener is wrapped through PermissionChecker, using a checker that combines
        // the activity and this fragment.
        switchColorButton.setOnClickListener(PermissionChecker.wrap(
                PermissionChecker.allOf(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment(this)),
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onSwitchColorClicked(v);
                    }
                }));
    }

    private void onSwitchColorClicked(View view)
    {
        // The swap flag is keyed by the selected item's name. An empty or null name skips both the
        // toggle and the re-apply.
        String styleId = adapter.getItemName(adapter.getSelectedPosition());
        if (!TextUtils.isEmpty(styleId))
        {
            final boolean nowStatus = BeautyEffectRegistry.getInstance().isColorSwapped(styleId);
            BeautyEffectRegistry.getInstance().setColorSwapped(styleId, !nowStatus);
            applyEffect();
        }
    }

    private void setSwitchButtonVisibility(int visiblility)
    {
        // The button is assigned only in setupSwitchButton, so calls made before that are ignored.
        if (switchColorButton != null)
        {
            switchColorButton.setVisibility(visiblility);
        }
    }

    // ==================== Category tabs ====================

    private void setupColorTabs()
    {
        // Each tab reloads the swatches for its color count, 1 or 2; getFeatureKey returns null
        // for both.
        singleColorTab = new FeatureTabUnit.TabItem(R.id.room_tab_single_color)
        {
            @Override
            public void onTabSelected(View view, int index, boolean isChanged)
            {
                loadColors(1);
            }

            @Override
            protected String getFeatureKey()
            {
                return null;
            }
        };

        twoColorsTab = new FeatureTabUnit.TabItem(R.id.room_tab_two_colors)
        {
            @Override
            public void onTabSelected(View view, int index, boolean isChanged)
            {
                loadColors(2);
            }

            @Override
            protected String getFeatureKey()
            {
                return null;
            }
        };

        final FeatureTabUnit categoryTabUnit = new FeatureTabUnit(categoryTabView)
        {
            @Override
            protected List<FeatureTabUnit.TabItem> getTabs()
            {
                return Arrays.asList(singleColorTab, twoColorsTab);
            }
        };

        categoryTabUnit.bindTabClicks();
        // The two-color tab is selected first, so the initial load fetches two-color products.
        categoryTabUnit.selectTab(twoColorsTab);
    }

    private void loadColors(final int colorCount)
    {
        // Lists.transform gives a lazy view of the product ids for this mode and color count.
        final List<String> productIds = Lists.transform(PanelDataCenter.getProducts(getBeautyMode(), colorCount), YMKPrimitiveData.ProductDataItem::getId);
        // Results are observed on the main thread. doFinally rebuilds the adapter whether
        // initialization succeeds or fails; errors go to RxSchedulers.ERROR_HANDLER and success
        // only logs. The subscription is registered through addDisposable.
        addDisposable(VenusHelper.getInstance().initHairDyeColorThumbnails(productIds)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> updateColorAdapter(colorCount))
                .subscribe(HairDyePanel2::onColorsLoaded, RxSchedulers.ERROR_HANDLER));
    }

    private void updateColorAdapter(int colorCount) throws Exception
    {
        Log.debug("HairDyeEffectPanel", "updateColorAdapter initHairDyeColorThumbnails doFinally.");
        ((LiveHairDyeAdapter) adapter).disposeAll();
        adapter = new LiveHairDyeAdapter(getActivity(), getBeautyMode(), colorCount);
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);
        // restoreSelection runs after the new adapter is attached, so its position lookup and the
        // seek bar sync use the new data.
        restoreSelection();
    }

    private static void onColorsLoaded(Boolean result) throws Exception
    {
        Log.debug("HairDyeEffectPanel", "updateColorAdapter initHairDyeColorThumbnails succeed.");
    }

    // ==================== SeekBar Sync ====================

    private void syncSeekBarsToColor()
    {
        int selectedPosition = adapter.getSelectedPosition();
        ColorValue colorValue = adapter.getColor(selectedPosition);
        if (colorValue != null)
        {
            // A stored intensity of 0 or less falls back to 50: intensity 0 sets a bar to 50,
            // while 70 stays 70. A null color leaves both bars unchanged.
            int colorData = (colorValue.getIntensity() > 0 ? colorValue.getIntensity() : 50);
            int shineData = (colorValue.getShineIntensity() > 0 ? colorValue.getShineIntensity() : 50);
            colorIntensityBar.setProgress(colorData);
            shineIntensityBar.setProgress(shineData);
        }
    }

    private void setSeekBarVisibility(int vis)
    {
        colorIntensityBar.setVisibility(vis);
        shineIntensityBar.setVisibility(vis);
    }

    /**
     * Priority is the preset position first, then the applied colors' index, then the initial
     * position. onIntensityChanged receives defaultSelection after the adapter's own selection is
     * updated.
     */
    private void restoreSelection()
    {
        int defaultSelection;

        if (isEffectApplied())
        {
            // indexOfColor looks up, in the new adapter, the product item id applied for this
            // mode.
            defaultSelection = ((LiveHairDyeAdapter) adapter).indexOfColor(BeautyEffectRegistry.getInstance().getProductItemId(getBeautyMode()));
        }
        else
        {
            defaultSelection = getInitialPosition();
        }

        if (hasPresetPosition())
        {
            defaultSelection = getPresetPosition();
        }

        // The adapter's selection is set first, so onIntensityChanged reads the new position when
        // it syncs the bars and visibility.
        adapter.setSelectedPosition(defaultSelection);
        onIntensityChanged(defaultSelection);
        recyclerView.setSelection(defaultSelection);
        recyclerView.scrollToCenter(defaultSelection, true);
    }
}
