/*
 * Drives the live-camera eyebrow panel in consultation mode. The user picks a palette color and a
 * pattern, then tunes intensity, shape, arch, thickness and placement, and these changes rebuild
 * the live makeup effect. Selection triggers lead to onPatternChanged or onPaletteChanged, which
 * update the sku unit and run buildLoadCompletable to fill the shared settings object from the
 * pattern's mask and stored eyebrow info. applyEyebrowDefaults then pushes those values into the
 * seek bars before a new filter is requested. createLiveFilter combines the selected palette and
 * pattern, the two top seek bars and settings into one eyebrow effect and waits for it to be
 * applied. The seek bars must exist, through setupSeekBars called from refreshPreview, before
 * applyEyebrowDefaults or createLiveFilter read them.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.FeatureTabUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AccessibilityUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ColorResourceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ProgressConverter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.EyebrowPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.AccessibilitySeekBar;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter.PatternItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EyebrowParams;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Fills the base pattern panel's hooks (adapters, edit center, live filter, layout) for the
 * eyebrow beauty mode, and adds a four-tab strip and slider views on top of them.
 */
public final class ConsultationEyebrowPanel extends ConsultationPatternPanel2 {

    /**
     * Tab items built in initTabs; each one shows a single content view and highlights its own
     * label when selected.
     */
    private FeatureTabUnit.TabItem colorTab;
    private FeatureTabUnit.TabItem archTab;
    private FeatureTabUnit.TabItem thicknessTab;
    private FeatureTabUnit.TabItem placementTab;

    /**
     * Tab label views, restyled in brand setup mode and bolded one at a time by highlightTab.
     */
    private TextView colorTabText;
    private TextView archTabText;
    private TextView thicknessTabText;
    private TextView placementTabText;

    /**
     * The tab strip plus the four content views switched by showOnlyView; advanceView holds the
     * slider views and also supplies the preview offset.
     */
    private View liveMakeupTab;
    private View mainMenuView;
    private View archView;
    private View thicknessView;
    private View placementView;
    private View advanceView;

    /**
     * Read once in onCreateView, so later changes to the consultation state do not affect
     * tab-strip visibility for this view.
     */
    private boolean consultationEnabled;

    /**
     * The color and shape bars together write the THREE_D entry of patternSettings, while the
     * arch, thickness, left/right and top/bottom bars write positionX, positionY, sizeA and sizeB
     * of settings.
     */
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shapeSeekBar;
    private SeekBarUnit archSeekBar;
    private SeekBarUnit thicknessSeekBar;
    private SeekBarUnit.DualTitleSeekBarUnit leftRightSeekBar;
    private SeekBarUnit.DualTitleSeekBarUnit topBottomSeekBar;

    /**
     * Per-pattern-mode color and shape values; this panel reads and writes only the THREE_D entry,
     * using first as the color value and second as the shape value.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> patternSettings = new EnumMap<>(EyebrowsPanel.PatternMode.class);
    /**
     * Mutable eyebrow geometry shared by the loaders, the slider callbacks and createLiveFilter,
     * starting from the ORIGINAL mode defaults so a filter can be built before any pattern data
     * has loaded.
     */
    private final EyebrowPanel.EyebrowSettings settings = new EyebrowPanel.EyebrowSettings(
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultMode(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultPositionX(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultPositionY(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultSizeA(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultSizeB(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultRotationStart(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultRotationEnd()
    );

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Captured before initTabs, because setLiveMakeupTabVisibility, called from initTabs,
        // reads this flag.
        consultationEnabled = ConsultationModeUnit.isActivated();
        liveMakeupTab = findView(R.id.liveMakeupTab);
        mainMenuView = findView(R.id.live_makeup_main_menu);
        archView = findView(R.id.archSliderView);
        thicknessView = findView(R.id.thicknessSliderView);
        placementView = findView(R.id.placementView);
        advanceView = findView(R.id.advanceView);

        // The views looked up above must be assigned first, since the tab callbacks and the
        // brand-setup styling use them.
        initTabs();
        return rootView;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    protected void refreshIfReady() {
        // Both the ORIGINAL and the PATTERN view types route to onPatternChanged with the tapped
        // position, so the two entry kinds behave the same once triggered.
        patternAdapter.setTriggerListener(MultiBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.ORIGINAL.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(final ViewHolderFactories.BaseViewHolder holder) {
                BaseMakeupPanel.markTryoutNoKiss();
                onPatternChanged(holder.getItemPosition());
                return true;
            }
        });

        patternAdapter.setTriggerListener(MultiBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(final ViewHolderFactories.BaseViewHolder holder) {
                BaseMakeupPanel.markTryoutNoKiss();
                onPatternChanged(holder.getItemPosition());
                return true;
            }
        });
    }

    @Override
    void initPanel() {
        // Choosing a real color brings back the tab strip (subject to consultationEnabled) before
        // the palette change is applied.
        paletteAdapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(final ViewHolderFactories.BaseViewHolder holder) {
                BaseMakeupPanel.markTryoutNoKiss();
                setLiveMakeupTabVisibility(View.VISIBLE);
                onPaletteChanged(holder.getItemPosition());

                return true;
            }
        });

        // The NONE entry removes the eyebrow effect rather than applying a color, and also hides
        // the tabs and sliders that would have nothing to adjust.
        paletteAdapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(final ViewHolderFactories.BaseViewHolder holder) {
                BaseMakeupPanel.markTryoutNoKiss();
                setLiveMakeupTabVisibility(View.GONE);
                paletteAdapter.setSelectedPosition(holder.getItemPosition());

                com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel.resetEffect(cameraCtrl, getBeautyMode());

                // Hides the color/shape seek bars so intensity cannot be changed while no eyebrow
                // is applied.
                findView(R.id.seekBarContainer).setVisibility(View.GONE);
                refreshPanel();
                // With no pattern selected, createLiveFilter takes its missing-pattern branch
                // until the user picks a pattern again.
                patternAdapter.clearSelection();
                return true;
            }
        });
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // Returns null without resetting when the camera has no live filter yet, since there is
        // nothing to apply the effect to.
        CLMakeupLiveFilter filter = cameraCtrl.getCamera().getLiveMakeupCtrl().getLiveFilter();

        if (filter == null) {
            return null;
        }

        // A position of -1 means no pattern is selected, so the eyebrow effect is cleared instead
        // of built.
        if (patternAdapter.getSelectedPosition() == -1) {
            Log.e("MultiBrandEyebrowPanel", "can't find valid eyebrow pattern in the list");
            com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel.resetEffect(cameraCtrl, getBeautyMode());
            return null;
        }

        // Both casts assume the adapters currently have a selected item; onPatternChanged ensures
        // a palette selection exists before this runs.
        final String color = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPaletteGuid();
        final String pattern = ((PatternItem) patternAdapter.getSelectedItem()).getData().getId();
        final YMKPrimitiveData.ColorValue internalValueForSku = resolveFirstColor(skuUnit, getBeautyMode(), paletteAdapter);

        // Any missing piece (no first color, or an empty pattern or palette holder in the sku
        // unit) clears the eyebrow effect and yields no filter.
        if (
                internalValueForSku == null
                        || skuUnit.getPattern() == SkuUnit2.PatternHolder.EMPTY
                        || skuUnit.getPalette() == SkuUnit2.PaletteHolder.EMPTY
                ) {
            com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel.resetEffect(cameraCtrl, getBeautyMode());
            return null;
        }

        // The color seek bar's progress becomes the intensity of the single color value sent to
        // the effect.
        internalValueForSku.setIntensity(
                colorSeekBar.getProgress()
        );

        // Geometry comes from settings, which the loaders and sliders keep up to date, while shape
        // intensity is read live from the shape seek bar.
        final EyebrowParams eyebrowSettings = new EyebrowParams.Builder()
                .setPositionX(settings.positionX)
                .setPositionY(settings.positionY)
                .setSizeA(settings.sizeA)
                .setSizeB(settings.sizeB)
                .setShapeIntensity(shapeSeekBar.getProgress())
                .setRotationStart(settings.rotationStart)
                .setRotationEnd(settings.rotationEnd)
                .build();

        final ApplyEffectCtrl.EffectBuilder builder = effectCtrl
                .newEffectBuilder()
                .setBeautyMode(BeautyMode.EYE_BROW)
                .setPatternGuid(pattern)
                .setPaletteGuid(color)
                .setColorValues(Collections.singletonList(internalValueForSku))
                .setEyebrowParams(eyebrowSettings)
                ;

        // The setting is stored in PanelDataCenter before the effect is applied, so it is recorded
        // even when the apply call below fails.
        PanelDataCenter.setLiveSetting(BeautyMode.EYE_BROW, builder.buildSetting(0));
        ApplyEffectCtrl.EffectConfig effectConfig = builder.build();

        // get() blocks the calling thread until the effect is applied; only then is the filter
        // returned, and an interrupt or execution failure is logged and yields null.
        try {
            effectCtrl.applyEffect(effectConfig).get();
            return filter;

        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandEyebrowPanel", "", e);
        }
        return null;
    }

    /**
     * 由基類調用
     */
    @Override
    protected boolean isPatternFlingEnabled() {
        // False before the palette adapter exists or while the palette's default position is
        // selected, so pattern flinging works only once a non-default palette entry is active.
        return paletteAdapter != null && !((MultiBrandPaletteAdapter.LivePaletteAdapter) paletteAdapter).isDefaultPosition(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorListAdapter<?, ?> getPaletteAdapter() {
        // Builds a new live palette adapter scoped to the eyebrow feature mode each time it is
        // called.
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_BROW);
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(final RecyclerView mPatternRecyclerView) {
        return new MultiBrandPatternAdapter.LiveEyebrowPatternAdapter(this, mPatternRecyclerView);
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditCenter() {
        return LiveMakeupDataFactory.getEyeBrowData();
    }

    /**
     * Sends an Eyebrows feature event each time the sku feature room opens.
     */
    private final SkuPanel.FeatureRoomListener featureRoomListener = new SkuPanelListener() {
        @Override
        public void onOpen() {
            new FeatureEventLogger(YMKFeatures.EventFeature.Eyebrows).send();
        }
    };

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return featureRoomListener;
    }

    @Override
    protected void refreshPreview() {
        // Seek bars are created first and the stored pattern settings loaded next, because
        // applyEyebrowDefaults in the callback writes to both.
        setupSeekBars();
        EyebrowPanel.loadPatternSettings(patternSettings, settings);

        // With false, buildLoadCompletable completes at once, so the callback runs without loading
        // pattern data and keeps any stored THREE_D values before the base preview refresh.
        addDisposable(
                buildLoadCompletable(false).subscribe(() -> {
                    applyEyebrowDefaults(false);
                    ConsultationEyebrowPanel.super.refreshPreview();
                })
        );
    }

    @Override
    protected void onPatternChanged(int pattern) {
        // Selection is updated and redrawn first so the getSelectedItem call below reads the new
        // pattern.
        patternAdapter.setSelectedPosition(pattern);
        patternAdapter.notifyItemChanged(pattern);

        // Falls back to the first palette entry when none is selected, so later palette casts and
        // createLiveFilter have a color to use.
        if (paletteAdapter.getSelectedPosition() == -1) {
            paletteAdapter.setSelectedPosition(0);
        }

        skuUnit.setPattern(
                ((PatternItem) patternAdapter.getSelectedItem()).getData()
        );
        // Scrolls the pattern list so the chosen item is visible, retrying until the list can
        // scroll.
        RecyclerViewUtils.scrollToPositionWithRetry(subMenuRecycler, pattern);

        // Loads the new pattern's geometry, resets color and shape to their defaults, then
        // rebuilds the filter; load errors are only logged, leaving settings as they were.
        addDisposable(
                buildLoadCompletable(true).subscribe(() -> {
                    applyEyebrowDefaults(true);
                    loadFilterAsync();
                }, e -> Log.e("MultiBrandEyebrowPanel", "", e))
        );
    }

    @Override
    protected void onPaletteChanged(final int color) {
        // Selection is set before the palette sku is read, because getSelectedItem must return the
        // newly chosen color.
        paletteAdapter.setSelectedPosition(color);
        paletteAdapter.notifyItemChanged(color);
        RecyclerViewUtils.scrollToPositionWithRetry(paletteRecycler, color);

        final SkuUnit2.PaletteHolder palette = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku();
        // Applies the palette's template before the patterns are reloaded for it.
        applyTemplate(palette);

        onAccessibilityReadingOrder(getActivity());

        // Patterns are reloaded for the new palette first; the following load completes
        // immediately, so stored color and shape values are kept rather than reset to defaults.
        addDisposable(
                loadPatternsAndRefresh().andThen(
                        buildLoadCompletable(false)
                ).subscribe(() -> {
                    applyEyebrowDefaults(false);
                    loadFilterAsync();
                })
        );
    }

    @Override
    protected float getPreviewOffset() {
        // Uses the advanced slider container's top edge; showOnlyView hides it with INVISIBLE
        // rather than GONE, so it keeps its place in the layout.
        return advanceView.getY();
    }

    /**
     * Sets color and shape from the stored THREE_D entry, or from the ORIGINAL defaults when the
     * pattern just changed or nothing is stored. For example, with stored values (40, 2) and
     * patternChanged false, the bars show 40 and 2; with patternChanged true, they show the
     * ORIGINAL default color value and default mode. The result is written back, so the map always
     * holds a THREE_D entry afterwards.
     */
    private void applyEyebrowDefaults(boolean patternChanged) {
        final EyebrowsPanel.PatternValues odValues = EyebrowPanel.getPatternSettings(patternSettings, EyebrowsPanel.PatternMode.THREE_D);
        SkuUnit2.ColorIndices tempColor = new SkuUnit2.ColorIndices.Builder()
                .setColorValue(
                        patternChanged || odValues == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultColorValue() : odValues.first)
                .setShapeValue(
                        patternChanged || odValues == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultMode() : odValues.second
                ).build();
        EyebrowPanel.putPatternSettings(patternSettings, EyebrowsPanel.PatternMode.THREE_D, tempColor.getColorValue(), tempColor.getShapeValue());

        // setProgress here is not a user change, so the seek bar callbacks do not write settings
        // back or request a new filter.
        colorSeekBar.setProgress(tempColor.getColorValue());
        shapeSeekBar.setProgress(tempColor.getShapeValue());

        // Position and size values are converted to slider progress; the arch bar shows positionX,
        // thickness shows positionY, left/right shows sizeA and top/bottom shows sizeB.
        archSeekBar.setProgress(ProgressConverter.toProgress(settings.positionX));
        thicknessSeekBar.setProgress(ProgressConverter.toProgress(settings.positionY));
        leftRightSeekBar.setProgress(ProgressConverter.toProgress(settings.sizeA));
        topBottomSeekBar.setProgress(ProgressConverter.toProgress(settings.sizeB));
    }

    /**
     * Only a pattern change loads anything; with false, or when the pattern has no masks, it
     * returns an already-completed Completable and leaves settings untouched.
     */
    private Completable buildLoadCompletable(final boolean patternChanged) {
        if (patternChanged) {
            final String pattern = skuUnit.getPattern().getId();
            final String color = skuUnit.getPalette().getPaletteGuid();

            List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(pattern);

            if (CollectionUtils.isEmpty(masks)) {
                return Completable.complete();
            }

            // Only the first mask of the pattern supplies the fallback eyebrow geometry.
            final YMKPrimitiveData.Mask m = masks.get(0);

            // Built-in skus take their geometry straight from the mask without a database lookup.
            if (skuUnit.isBuiltin()) {
                setSettings(
                        m.getEyebrowMode().getMode(),
                        m.getEyebrowPositionX(),
                        m.getEyebrowPositionY(),
                        m.getEyebrowSizeA(),
                        m.getEyebrowSizeB(),
                        m.getEyebrowRotationStart(),
                        m.getEyebrowRotationEnd()
                );
                return Completable.complete();
            }

            // Loads the pattern values and stores them on the main thread, queries eyebrow info on
            // the background scheduler, then returns to the main thread to merge it into settings.
            return PanelDataCenter.loadPatternValues(pattern, color)
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap((Function) new Function<List, SingleSource>() {
                               @Override
                               public SingleSource apply(final List list) throws Exception {
                                   // The first list element becomes the THREE_D color value,
                                   // paired with the current settings.mode as the shape value.
                                   EyebrowPanel.putPatternSettings(
                                           patternSettings,
                                           EyebrowsPanel.PatternMode.THREE_D,
                                           (Integer) list.get(0),
                                           settings.mode
                                   );
                                   return Single.just(true);
                               }
                           }
                    )
                    .observeOn(AppSchedulers.BACKGROUND)
                    .flatMap((Function) new Function<Boolean, SingleSource>() {
                        @Override
                        public SingleSource apply(final Boolean aBoolean) throws Exception {
                            // Database lookup of per-color eyebrow info for this pattern and
                            // palette, kept off the main thread by the preceding observeOn.
                            return Single.just(PanelDataCenter.getEyebrowInfo(pattern, color));
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMapCompletable(new Function<YmkDatabase.LipstickColors.LipstickColorInfo, CompletableSource>() {
                        @Override
                        public CompletableSource apply(final YmkDatabase.LipstickColors.LipstickColorInfo colorInfo) throws Exception {
                            // Each field of the color info overrides the mask, except where it
                            // holds its unset marker (-1 for mode, -1000 otherwise). For example,
                            // sizeA of -1000 falls back to the mask's sizeA, and if that is also
                            // -1000, setSettings replaces it with the ORIGINAL default.
                            setSettings(
                                    colorInfo.getMode() != -1 ? colorInfo.getMode() : m.getEyebrowMode().getMode(),
                                    colorInfo.getPositionX() != -1000 ? colorInfo.getPositionX() : m.getEyebrowPositionX(),
                                    colorInfo.getPositionY() != -1000 ? colorInfo.getPositionY() : m.getEyebrowPositionY(),
                                    colorInfo.getSizeA() != -1000 ? colorInfo.getSizeA() : m.getEyebrowSizeA(),
                                    colorInfo.getSizeB() != -1000 ? colorInfo.getSizeB() : m.getEyebrowSizeB(),
                                    colorInfo.getRotationStart() != -1000 ? colorInfo.getRotationStart() : m.getEyebrowRotationStart(),
                                    colorInfo.getRotationEnd() != -1000 ? colorInfo.getRotationEnd() : m.getEyebrowRotationEnd()
                            );

                            return Completable.complete();
                        }
                    });
        }

        return Completable.complete();
    }

    /**
     * Writes all seven geometry fields at once, replacing each unset marker (-1 for mode, -1000
     * for the rest) with the matching ORIGINAL default, so settings never keeps a marker value.
     */
    private void setSettings(
            final int mode,
            final int pX,
            final int pY,
            final int sX,
            final int sY,
            final int rS,
            final int re) {
        settings.mode = mode == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultMode() : mode;
        settings.positionX = pX == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultPositionX() : pX;
        settings.positionY = pY == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultPositionY() : pY;
        settings.sizeA = sX == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultSizeA() : sX;
        settings.sizeB = sY == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultSizeB() : sY;
        settings.rotationStart = rS == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultRotationStart() : rS;
        settings.rotationEnd = re == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultRotationEnd() : re;
    }

    private void initTabs() {
        // Shows the strip only if consultation mode was active at view creation.
        setLiveMakeupTabVisibility(View.VISIBLE);

        colorTabText = (TextView) findView(R.id.room_tab_color_text);
        // getFeatureKey returns null for all four tabs.
        colorTab = new FeatureTabUnit.TabItem(R.id.room_tab_color) {
            @Override
            public void onTabSelected(final View currTab, final int index, final boolean smoothScroll) {
                showOnlyView(mainMenuView);
                highlightTab(colorTabText);
            }

            @Override
            protected String getFeatureKey() {
                return null;
            }
        };

        archTabText = (TextView) findView(R.id.room_tab_arch_text);
        archTab = new FeatureTabUnit.TabItem(R.id.room_tab_arch) {
            @Override
            public void onTabSelected(final View currTab, final int index, final boolean smoothScroll) {
                showOnlyView(archView);
                highlightTab(archTabText);
            }

            @Override
            protected String getFeatureKey() {
                return null;
            }
        };

        thicknessTabText = (TextView) findView(R.id.room_tab_thick_text);
        thicknessTab = new FeatureTabUnit.TabItem(R.id.room_tab_thick) {
            @Override
            public void onTabSelected(final View currTab, final int index, final boolean smoothScroll) {
                showOnlyView(thicknessView);
                highlightTab(thicknessTabText);
            }

            @Override
            protected String getFeatureKey() {
                return null;
            }
        };

        placementTabText = (TextView) findView(R.id.room_tab_placement_text);
        placementTab = new FeatureTabUnit.TabItem(R.id.room_tab_placement) {
            @Override
            public void onTabSelected(final View currTab, final int index, final boolean smoothScroll) {
                showOnlyView(placementView);
                highlightTab(placementTabText);
            }

            @Override
            protected String getFeatureKey() {
                return null;
            }
        };

        // The list order fixes the tab order: color, arch, thickness, placement.
        final FeatureTabUnit tabUnit = new FeatureTabUnit(liveMakeupTab) {
            @Override
            protected List<TabItem> getTabs() {
                return Arrays.asList(colorTab, archTab, thicknessTab, placementTab);
            }
        };

        tabUnit.bindTabClicks();
        // Starts on the color tab, which shows the main menu and hides the advanced slider
        // container.
        tabUnit.selectTab(colorTab);

        // Brand setup mode gives the slider area and tabs an accessibility-styled look; otherwise
        // the layout's own styling stays.
        if (ConsultationModeUnit.isBrandSetupEnabled()) {
            advanceView.setBackgroundResource(R.color.accessibility_panel_background);

            // The first and last tabs get left- and right-edge backgrounds and the middle ones a
            // plain one; views not found are skipped.
            for (final View v : ViewUtils.findViews(rootView, R.id.room_tab_color, R.id.room_tab_arch, R.id.room_tab_thick, R.id.room_tab_placement)) {
                if (v != null) {
                    if (v.getId() == R.id.room_tab_color) {
                        v.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_left);

                    } else if (v.getId() == R.id.room_tab_placement) {
                        v.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_right);

                    } else {
                        v.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg);
                    }
                }
            }

            // The instanceof check also skips labels that were not found, since null fails it.
            for (final View v : ViewUtils.wrap(colorTabText, archTabText, thicknessTabText, placementTabText)) {
                if (v instanceof TextView) {
                    ((TextView) v).setTextColor(getResources().getColorStateList(R.color.eyebrow_tab_accessibility_text_color));
                }
            }
        }
    }

    /**
     * Hides all four content views, then shows only the target, so exactly one is visible
     * afterwards.
     */
    private void showOnlyView(final View targetView) {
        ViewUtils.wrap(mainMenuView, archView, thicknessView, placementView).hide();
        targetView.setVisibility(View.VISIBLE);

        if (targetView.equals(mainMenuView)) {
            // The main menu needs no advanced sliders; INVISIBLE keeps advanceView's layout
            // position for getPreviewOffset.
            advanceView.setVisibility(View.INVISIBLE);

        } else {
            advanceView.setVisibility(View.VISIBLE);
        }
    }

    private void highlightTab(final View targetView) {
        // Bolding applies only in brand setup mode; otherwise the labels keep their existing
        // typeface.
        if (ConsultationModeUnit.isBrandSetupEnabled()) {
            for (final View view : ViewUtils.wrap(colorTabText, archTabText, thicknessTabText, placementTabText)) {
                if (view instanceof TextView) {
                    ((TextView) view).setTypeface(null, view == targetView ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }
    }

    private void setLiveMakeupTabVisibility(final int visibility) {
        // Shown only when asked and consultation was active at creation; for example, VISIBLE with
        // consultationEnabled false results in GONE.
        liveMakeupTab.setVisibility(visibility == View.VISIBLE && consultationEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds new seek bar units on each call, replacing the fields and any previous callbacks.
     */
    private void setupSeekBars() {
        final View seekBarContainerView = findView(R.id.seekBarContainer);

        colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(seekBarContainerView) {
            @Override
            protected void onProgressApplied(final int progress, final boolean fromUser, final boolean immediate) {
                // Only user drags store the value and rebuild the filter; programmatic setProgress
                // calls from applyEyebrowDefaults do not re-trigger rendering.
                if (fromUser) {
                    // Color and shape are saved as a pair, so the other bar's current progress is
                    // read to keep its half of the entry.
                    EyebrowPanel.putPatternSettings(patternSettings, EyebrowsPanel.PatternMode.THREE_D, progress, shapeSeekBar.getProgress());
                    loadFilterAsync();
                }
            }
        };

        colorSeekBar.setTitle(R.string.beautifier_color);

        shapeSeekBar = new SeekBarUnit.SecondSeekBarUnit(seekBarContainerView) {
            @Override
            protected void onProgressApplied(final int progress, final boolean fromUser, final boolean immediate) {
                if (fromUser) {
                    EyebrowPanel.putPatternSettings(patternSettings, EyebrowsPanel.PatternMode.THREE_D, colorSeekBar.getProgress(), progress);
                    loadFilterAsync();
                }
            }
        };

        shapeSeekBar.setTitle(R.string.beautifier_shape);

        // In brand setup mode the color and shape bars are hidden and not handed to the sku unit.
        if (ConsultationModeUnit.isBrandSetupEnabled()) {
            seekBarContainerView.setVisibility(View.INVISIBLE);

        } else {
            skuUnit.setSeekBars(colorSeekBar, shapeSeekBar);
        }

        final boolean brandSetupEnabled = ConsultationModeUnit.isBrandSetupEnabled();
        // White progress text in brand setup mode, the feature-room color otherwise.
        final int progressTextColor = brandSetupEnabled ? R.color.white : R.color.seek_bar_progress_bg_feature_room;

        // Arch slider: user changes convert progress back to a positionX value and rebuild the
        // filter, while the shown text uses the converted value instead of the raw progress.
        archSeekBar = new SeekBarUnit(rootView, R.id.archSliderView) {
            @Override
            protected void onProgressApplied(final int internalValue, final boolean fromUser, final boolean append) {
                if (fromUser) {
                    settings.positionX = ProgressConverter.toValue(internalValue);
                    loadFilterAsync();
                }
            }

            @Override
            protected void updateProgressText(final int value) {
                super.updateProgressText(ProgressConverter.toValue(value));
            }
        };

        archSeekBar.initZeroText(ColorResourceHelper.getColor(progressTextColor));
        // Range 0 to 200, initialized to the progress that corresponds to value 0; the thickness,
        // left/right and top/bottom bars follow the same pattern.
        archSeekBar.setMax(200);
        archSeekBar.setProgress(ProgressConverter.toProgress(0));

        // Gives the arch slider a spoken description and a value converter.
        showArchAccessibility(
                findView(R.id.archSliderView),
                AppContext.get().getString(R.string.accessibility_arch)
        );

        thicknessSeekBar = new SeekBarUnit(rootView, R.id.thicknessSliderView) {

            @Override
            protected void onProgressApplied(final int internalValue, final boolean fromUser, final boolean append) {
                if (fromUser) {
                    settings.positionY = ProgressConverter.toValue(internalValue);
                    loadFilterAsync();
                }
            }

            @Override
            protected void updateProgressText(final int value) {
                super.updateProgressText(ProgressConverter.toValue(value));
            }
        };

        thicknessSeekBar.initZeroText(ColorResourceHelper.getColor(progressTextColor));
        thicknessSeekBar.setMax(200);
        thicknessSeekBar.setProgress(ProgressConverter.toProgress(0));

        showArchAccessibility(
                findView(R.id.thicknessSliderView),
                AppContext.get().getString(R.string.accessibility_thickness)
        );

        // Left/right slider maps to sizeA.
        leftRightSeekBar = new SeekBarUnit.DualTitleSeekBarUnit(rootView, R.id.seek_bar_unit_left_right, -1) {
            @Override
            protected void onProgressApplied(final int internalValue, final boolean fromUser, final boolean append) {
                if (fromUser) {
                    settings.sizeA = ProgressConverter.toValue(internalValue);
                    loadFilterAsync();
                }
            }

            @Override
            protected void updateProgressText(final int value) {
                super.updateProgressText(ProgressConverter.toValue(value));
            }
        };

        leftRightSeekBar.initZeroText(ColorResourceHelper.getColor(progressTextColor));
        leftRightSeekBar.setTitles(DimensionUtils.getString(R.string.seek_bar_left), DimensionUtils.getString(R.string.seek_bar_right));
        leftRightSeekBar.setMax(200);
        leftRightSeekBar.setProgress(ProgressConverter.toProgress(0));

        showArchAccessibility(
                findView(R.id.seek_bar_unit_left_right),
                AppContext.get().getString(R.string.accessibility_position_together_apart)
        );

        // Top/bottom slider maps to sizeB.
        topBottomSeekBar = new SeekBarUnit.DualTitleSeekBarUnit(rootView, R.id.seek_bar_unit_top_bottom, -1) {
            @Override
            protected void onProgressApplied(final int internalValue, final boolean fromUser, final boolean append) {
                if (fromUser) {
                    settings.sizeB = ProgressConverter.toValue(internalValue);
                    loadFilterAsync();
                }
            }

            @Override
            protected void updateProgressText(final int value) {
                super.updateProgressText(ProgressConverter.toValue(value));
            }
        };

        final String bottom = DimensionUtils.getString(R.string.seek_bar_bottom);
        final String top = DimensionUtils.getString(R.string.seek_bar_top);

        topBottomSeekBar.setTitles(bottom, top);
        // Lowercased titles are used as content descriptions for the two ends.
        topBottomSeekBar.setContentDescriptions(bottom.toLowerCase(), top.toLowerCase());
        topBottomSeekBar.initZeroText(ColorResourceHelper.getColor(progressTextColor));
        topBottomSeekBar.setMax(200);
        topBottomSeekBar.setProgress(ProgressConverter.toProgress(0));

        showArchAccessibility(
                findView(R.id.seek_bar_unit_top_bottom),
                AppContext.get().getString(R.string.accessibility_position_down_up)
        );

        // Brand setup also forces white zero-marker text on all four position sliders.
        if (brandSetupEnabled) {
            archSeekBar.setZeroTextColor(Color.WHITE);
            thicknessSeekBar.setZeroTextColor(Color.WHITE);
            leftRightSeekBar.setZeroTextColor(Color.WHITE);
            topBottomSeekBar.setZeroTextColor(Color.WHITE);
        }
    }

    @Override
    SkuUnit2.Builder createSeriesController() {
        // Adds eyebrow mode and defaults to the base series controller builder.
        return super.createSeriesController()
                .setSupportedMode(SupportedMode.EYEBROW).withDefaults();
    }

    /**
     * When the view holds an AccessibilitySeekBar, sets its description and makes it report
     * converted values, the same conversion the progress text uses.
     */
    private void showArchAccessibility(final View view, final String accessibilityString) {
        if (view != null) {
            final View seekBar = view.findViewById(R.id.unitSeekBar);

            if (seekBar instanceof AccessibilitySeekBar) {
                seekBar.setContentDescription(accessibilityString);
                ((AccessibilitySeekBar) seekBar).setConverter(ProgressConverter::toValue);
            }
        }
    }

    @Override
    public void onAccessibilityReadingOrder(final Activity activity) {
        // Does nothing unless the permission check passes.
        if (!PermissionChecker.check(activity).pass()) {
            return;
        }

        final View cameraTopBarContainer = findView(R.id.cameraTopBarContainer);
        final View brand_watermark_container = activity.findViewById(R.id.brand_watermark_container);
        final View consultation_mode_preview_text = activity.findViewById(R.id.consultation_mode_preview_text);
        // This local lookup from the activity shadows the liveMakeupTab field.
        final View liveMakeupTab = activity.findViewById(R.id.liveMakeupTab);
        final View live_makeup_main_menu = activity.findViewById(R.id.live_makeup_main_menu);
        final View liveCameraCategoryContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
        final View cameraMediaButtonContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
        final View liveCamShowPatternButton = activity.findViewById(R.id.liveCamShowPatternButton);
        final View livePanelSubMenuRecyclerView = activity.findViewById(R.id.livePanelSubMenuRecyclerView);

        // Fixed chain across the top area: the camera top bar follows the preview text, which
        // follows the watermark.
        AccessibilityUtils.setTraversalAfter(cameraTopBarContainer, R.id.consultation_mode_preview_text);
        AccessibilityUtils.setTraversalAfter(consultation_mode_preview_text, R.id.brand_watermark_container);

        // The visible tab strip is inserted into the reading order; when it is hidden, the back
        // button becomes the anchor in its place.
        if (liveMakeupTab.getVisibility() == View.VISIBLE) {
            // The watermark follows the product brand name when a valid makeup name exists,
            // otherwise the tab strip.
            AccessibilityUtils.setTraversalAfter(brand_watermark_container, hasValidMakeupName() ? R.id.product_brand_name : R.id.liveMakeupTab);
            AccessibilityUtils.setTraversalAfter(liveMakeupTab, R.id.onebrand_back_button);
            AccessibilityUtils.setTraversalAfter(liveCamShowPatternButton, R.id.livePanelSubMenuRecyclerView);
            AccessibilityUtils.setTraversalAfter(livePanelSubMenuRecyclerView, R.id.liveMakeupTab);

        } else {
            AccessibilityUtils.setTraversalAfter(brand_watermark_container, R.id.onebrand_back_button);
            AccessibilityUtils.setTraversalAfter(liveCamShowPatternButton, R.id.livePanelSubMenuRecyclerView);
            AccessibilityUtils.setTraversalAfter(livePanelSubMenuRecyclerView, R.id.onebrand_back_button);
        }

        // The bottom chain runs from the main menu through the category container and media
        // buttons to the camera mode container.
        AccessibilityUtils.setTraversalAfter(live_makeup_main_menu, R.id.liveCameraCategoryContainer);
        AccessibilityUtils.setTraversalAfter(liveCameraCategoryContainer, R.id.cameraMediaButtonContainer);
        AccessibilityUtils.setTraversalAfter(cameraMediaButtonContainer, R.id.cameraModeContainer);
    }

    @Override
    protected int getLayoutResId() {
        // Layout containing the two grids, the tab strip and the slider views looked up above.
        return R.layout.panel_unit_live_2gridview_multibrand_eyebrow;
    }
}
