/*
 * Drives a live camera eyebrow panel in consultation mode. A pattern list and a palette list pick
 * the SKU, and tabbed sliders tune color intensity, shape density, arch, thickness and horizontal
 * and vertical placement. Picking a pattern or palette updates skuUnit, then
 * buildEyebrowCompletable loads eyebrow geometry into eyebrowParams, from the pattern's first mask
 * or from the database. refreshSelection then pushes the stored values onto the sliders.
 * createLiveFilter reads patternSettings, eyebrowParams and the slider progress to build and apply
 * the effect. initSeekBarUnits, run from setApplyEnabled, must create the slider units before
 * refreshSelection or createLiveFilter reads them.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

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
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ColorResourceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ProgressConverter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.EyebrowPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

/**
 * Eyebrow consultation panel that keeps two pieces of mutable state, patternSettings and
 * eyebrowParams. Both are written by slider callbacks and database loads, and both are read when
 * the live filter is rebuilt.
 */
public final class OneBrandEyebrowPanel extends ConsultationPatternPanel {

    /**
     * Only the THREE_D key is used in this class. Its entry holds the color intensity as first and
     * the shape value as second, and refreshSelection always leaves an entry there.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> patternSettings = new EnumMap<>(EyebrowsPanel.PatternMode.class);
    /**
     * Current eyebrow geometry, starting from the ORIGINAL mode values. sizeA is arch, sizeB is
     * thickness, and rotationStart and rotationEnd become angle X and Y in createLiveFilter.
     * Writers are setEyebrowValues and the arch, thickness and position slider callbacks.
     */
    private final EyebrowPanel.EyebrowSettings eyebrowParams = new EyebrowPanel.EyebrowSettings(
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getArch(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getAngleX(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getAngleY()
    );

    private TextView colorTabText;
    private TextView archTabText;
    private TextView thicknessTabText;
    private TextView placementTabText;
    private FeatureTabUnit.TabItem colorTab;
    private FeatureTabUnit.TabItem archTab;
    private FeatureTabUnit.TabItem thicknessTab;
    private FeatureTabUnit.TabItem placementTab;
    private View colorRoot;
    private View archSeekBar;
    private View thicknessSeekBar;
    private View moveRoot;
    private View advanceRoot;
    private View tabs;
    /**
     * Read once in onCreateView, so later changes to the consultation state do not affect tab
     * visibility on this panel.
     */
    private boolean consultationEnabled;

    private SeekBarUnit colorUnit;
    private SeekBarUnit archUnit;
    private SeekBarUnit thicknessUnit;
    private SeekBarUnit.DualTitleSeekBarUnit horizontalUnit;
    private SeekBarUnit.DualTitleSeekBarUnit verticalUnit;
    private SeekBarUnit densityUnit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // The view lookups come after the super call, and initViews needs tabs, colorRoot,
        // moveRoot and advanceRoot already assigned, because selecting the first tab toggles them.
        super.onCreateView(inflater, group, bundle);
        consultationEnabled = ConsultationModeUnit.isActivated();
        tabs = findView(R.id.liveMakeupTab);
        colorRoot = findView(R.id.live_makeup_main_menu);
        archSeekBar = findView(R.id.archSliderView);
        thicknessSeekBar = findView(R.id.thicknessSliderView);
        moveRoot = findView(R.id.placementView);
        advanceRoot = findView(R.id.advanceView);
        initViews();
        return rootView;
    }

    //=====================================================================
    //region Abstract Methods

    @Override
    protected int getLayoutResId() {
        // Layout that holds the tab strip, the color menu, the arch and thickness sliders, the
        // placement view and the advance view looked up in onCreateView.
        return R.layout.panel_unit_live_2gridview_onebrand_eyebrow;
    }

    @Override
    public BeautyMode getBeautyMode() {
        // This mode keys the effect reset, the effect registry colors and the live setting stored
        // in PanelDataCenter.
        return BeautyMode.EYE_BROW;
    }

    @Override
    protected void registerPatternListener() {
        // Both the ORIGINAL item and regular PATTERN items go through the same path. They mark the
        // tryout, then select the pattern at the tapped position.
        patternAdapter.setTriggerListener(OneBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.ORIGINAL.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(final ViewHolderFactories.BaseViewHolder holder) {

                BaseMakeupPanel.markTryoutNoKiss();

                OneBrandEyebrowPanel.this.selectPattern(holder.getItemPosition());
                return true;
            }
        });

        patternAdapter.setTriggerListener(OneBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(final ViewHolderFactories.BaseViewHolder holder) {
                BaseMakeupPanel.markTryoutNoKiss();

                OneBrandEyebrowPanel.this.selectPattern(holder.getItemPosition());
                return true;
            }
        });
    }

    @Override
    void registerPaletteListeners() {
        // A color item selects that palette through notifyPatternChanged and shows the tab strip,
        // subject to consultationEnabled.
        paletteAdapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(final ViewHolderFactories.BaseViewHolder holder) {

                BaseMakeupPanel.markTryoutNoKiss();

                OneBrandEyebrowPanel.this.notifyPatternChanged(holder.getItemPosition());
                OneBrandEyebrowPanel.this.setColorTabVisibility(View.VISIBLE);
                return true;
            }
        });

        // The NONE item only moves the palette selection and resets the panel. It does not go
        // through notifyPatternChanged, so skuUnit's palette is not changed here, and the tab
        // strip is hidden.
        paletteAdapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(final ViewHolderFactories.BaseViewHolder holder) {
                BaseMakeupPanel.markTryoutNoKiss();

                paletteAdapter.setSelectedPosition(holder.getItemPosition());
                resetPanel();
                OneBrandEyebrowPanel.this.setColorTabVisibility(View.GONE);
                return true;
            }
        });
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {

        // Returns null in four cases: no live filter, no selected pattern, no resolvable color, or
        // a failed apply. The middle two also reset the eyebrow effect on the camera.
        final CLMakeupLiveFilter filter = cameraCtrl.getCamera().getLiveMakeupCtrl().getLiveFilter();

        if (filter == null) {
            return null;
        }

        // -1 is the adapter's "nothing selected" position.
        if (patternAdapter.getSelectedPosition() == -1) {
            Log.e("OneBrandEyebrowPanel", "can't find valid eyebrow pattern in the list");
            CameraBasePanel.resetEffect(cameraCtrl, getBeautyMode());
            return null;
        }

        final ColorListAdapter.ColorItem color = (ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem();
        final String catId = color.getGuid();
        final String styleId = ((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getGuid();
        // Resolves the color from skuUnit and the palette. A null result resets the effect instead
        // of building one with no color.
        final YMKPrimitiveData.ColorValue colorValue = resolveFirstColor(skuUnit, getBeautyMode(), paletteAdapter);
        if (colorValue == null) {
            CameraBasePanel.resetEffect(cameraCtrl, getBeautyMode());
            return null;
        }

        // The color's stored intensity is replaced by the color slider, so the slider is what the
        // effect shows.
        colorValue.setIntensity(colorUnit.getProgress());
        // Shape intensity comes from the density slider rather than from eyebrowParams.mode. The
        // geometry comes straight from eyebrowParams, as last set by a slider or by a mask or
        // database load.
        final EyebrowParams eyebrowSettings = new EyebrowParams.Builder()
                .setArch(eyebrowParams.sizeA)
                .setThickness(eyebrowParams.sizeB)
                .setPositionX(eyebrowParams.positionX)
                .setPositionY(eyebrowParams.positionY)
                .setShapeIntensity(densityUnit.getProgress())
                .setAngleX(eyebrowParams.rotationStart)
                .setAngleY(eyebrowParams.rotationEnd)
                .build();

        final ApplyEffectCtrl.EffectBuilder builder = effectCtrl.newEffectBuilder().setBeautyMode(getBeautyMode())
                .setPatternGuid(styleId)
                .setPaletteGuid(catId)
                .setColors(Collections.singletonList(colorValue))
                .setEyebrowParams(eyebrowSettings);

        // The live setting is stored before the effect is applied, so it is kept even when the
        // apply below fails.
        PanelDataCenter.updateLiveSetting(getBeautyMode(), builder.buildSetting(0));
        final ApplyEffectCtrl.EffectConfig cfg = builder.build();

        // get() blocks the calling thread until the effect is applied. An interrupt or failure is
        // logged and null is returned.
        try {
            effectCtrl.applyEffect(cfg).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandEyebrowPanel", "", e);
            return null;
        }
        return filter;
    }

    @Override
    protected boolean isFlingAllowed() {
        // Flinging is allowed only when a palette adapter exists and its selection is not the
        // default position, for example the NONE item.
        return paletteAdapter != null && !((MultiBrandPaletteAdapter.LivePaletteAdapter) paletteAdapter).isDefaultPosition(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter() {
        // Palette adapter limited to eyebrow SKUs. Its COLOR and NONE view types are the ones
        // wired in registerPaletteListeners.
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_BROW);
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(final RecyclerView patternView) {
        return new OneBrandPatternAdapter.LiveEyebrowPatternAdapter(this, patternView);
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditListener() {
        return LiveMakeupDataFactory.getEyeBrowData();
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        // Returns the field-initialized panelCallback, so the same listener instance is handed out
        // on every call.
        return panelCallback;
    }

    @Override
    protected void setApplyEnabled(final boolean autoSelect) {

        // Slider units are rebuilt on every call, before anything below reads their progress.
        initSeekBarUnits();

        // Fills patternSettings and eyebrowParams from saved settings before the sliders are
        // refreshed from them.
        EyebrowPanel.loadPatternSettings(patternSettings, eyebrowParams);

        // With false the completable completes at once, so refreshAfterReset runs synchronously
        // inside subscribe and keeps the loaded values, because buildEyebrowCompletable changes
        // nothing.
        addDisposable(buildEyebrowCompletable(false)
                .subscribe(() -> refreshAfterReset(autoSelect))
        );
    }

    /**
     * Restores the sliders from the stored settings, then lets the base class finish enabling the
     * panel with the caller's autoSelect flag.
     */
    private void refreshAfterReset(final boolean keepSelection) throws Exception {
        refreshSelection(false);
        super.setApplyEnabled(keepSelection);
    }


    @Override
    protected void selectPattern(final int pos) {

        //save selected
        patternAdapter.setSelectedPosition(pos);

        // Falls back to the first palette when none is picked, so createLiveFilter later has a
        // color item to read.
        if (paletteAdapter.getSelectedPosition() == -1) {
            paletteAdapter.setSelectedPosition(0);
        }

        RecyclerViewUtils.scrollToPositionWithRetry(subMenuRecyclerView, pos);

        // Hands the pattern to skuUnit first, because buildEyebrowCompletable reads the pattern id
        // back from skuUnit.
        final SkuUnit2.PatternHolder patternData = ((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getData();
        skuUnit.setPattern(patternData);

        // With true the geometry of the new pattern is loaded, from its mask for built-in SKUs or
        // from the database otherwise, before the sliders are refreshed.
        addDisposable(buildEyebrowCompletable(true)
                .subscribe(() -> finishColorSelection(), e -> Log.e("OneBrandEyebrowPanel", "", e))
        );
    }

    /**
     * Resets the color and shape sliders to the ORIGINAL intensities and overwrites the THREE_D
     * entry with them. The geometry sliders take the values just loaded into eyebrowParams. The
     * barrier is then hidden.
     */
    private void finishColorSelection() throws Exception {
        refreshSelection(true);
        hideBarrier();
    }

    @Override
    protected void notifyPatternChanged(final int pos) {

        // The position indexes the palette list, not the pattern list, even though the method is
        // notifyPatternChanged.
        paletteAdapter.setSelectedPosition(pos);

        RecyclerViewUtils.scrollToPositionWithRetry(mainRecyclerView, pos);

        final SkuUnit2.PaletteHolder colorData = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku();
        skuUnit.setPalette(colorData);

        // The id is captured before getPattern(true) switches the pattern, so the two ids can be
        // compared afterwards.
        final String prevPattern = skuUnit.getPattern().getId();

        //switch sku pattern
        skuUnit.getPattern(true);

        //check whether sku previous is available
        final String currentPattern = skuUnit.getPattern().getId();
        // Objects.equals also treats two null ids as equal. Example: previous "A" and current "A"
        // gives true, so the geometry is reloaded and the sliders reset to defaults. A change to
        // "B" gives false, which skips loading and keeps the stored slider values.
        final boolean skuPatternAvailable = Objects.equals(currentPattern, prevPattern);

        // The list selection is synced to the new palette, then the registry colors are reset to
        // that palette's own colors, before the effect is rebuilt.
        syncSelection(colorData);
        restoreColors(colorData.getColors());

        // The inherited completable runs first. The eyebrow values load only after it completes,
        // and any error along the chain is logged.
        addDisposable(completable
                .andThen(buildEyebrowCompletable(skuPatternAvailable))
                .subscribe(() -> refreshAfterPalette(skuPatternAvailable), e -> Log.e("OneBrandEyebrowPanel", "", e)));

    }

    /**
     * keepSelection doubles as useDefaults, so a kept pattern resets the color and shape sliders
     * while a switched pattern restores the stored values.
     */
    private void refreshAfterPalette(final boolean keepSelection) throws Exception {
        refreshSelection(keepSelection);
        hideBarrier();
    }

    /**
     * The eyebrow colors of the effect registry go back to the picked palette's own colors, so a
     * color edited for the previous palette is not carried over.
     */
    private void restoreColors(final List<YMKPrimitiveData.ColorValue> colors) {
        BeautyEffectRegistry.getInstance().setColors(getBeautyMode(), colors);
    }

    @Override
    protected float getPanelOffset() {
        // The offset is the advance view's current y position. togglePatternPanel makes that view
        // INVISIBLE rather than GONE, so it keeps its layout place.
        return advanceRoot.getY();
    }

    @Override
    public void onIndexChanged(SkuUnit2 sku, int state) {
        // After the base handling, the list selection is synced to whatever palette skuUnit now
        // holds.
        super.onIndexChanged(sku, state);
        syncSelection(skuUnit.getPalette());
    }

    private void refreshSelection(final boolean useDefaults) {

        // patternValues is null when no THREE_D entry has been stored yet. That case falls back to
        // the ORIGINAL intensities, just as useDefaults does. Example: useDefaults false with a
        // stored (70, 40) sets the color slider to 70 and the density slider to 40.
        final EyebrowsPanel.PatternValues patternValues = EyebrowPanel.getPatternSettings(patternSettings, EyebrowsPanel.PatternMode.THREE_D);
        final SkuUnit2.ColorIndices indices = new SkuUnit2.ColorIndices.Builder()
                .setColorValue(!useDefaults && patternValues != null ? patternValues.first : YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity())
                .setShapeValue(!useDefaults && patternValues != null ? patternValues.second : YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity())
                .build();

        // Writing the chosen pair back guarantees a THREE_D entry for the slider callbacks and for
        // later refreshes.
        EyebrowPanel.putPatternSettings(patternSettings, EyebrowsPanel.PatternMode.THREE_D, indices.getColorValue(), indices.getShapeValue());

        colorUnit.setProgress(indices.getColorValue());
        densityUnit.setProgress(indices.getShapeValue());
        // Geometry is stored as values and converted to 0–200 slider progress. The slider
        // callbacks convert back with ProgressConverter.toValue.
        archUnit.setProgress(ProgressConverter.toProgress(eyebrowParams.sizeA));
        thicknessUnit.setProgress(ProgressConverter.toProgress(eyebrowParams.sizeB));
        horizontalUnit.setProgress(ProgressConverter.toProgress(eyebrowParams.positionX));
        verticalUnit.setProgress(ProgressConverter.toProgress(eyebrowParams.positionY));
    }

    private Completable buildEyebrowCompletable(final boolean keepSelection) {
        // Without keepSelection nothing is loaded and eyebrowParams keeps its current values.
        if (keepSelection) {
            final String patternGuid = skuUnit.getPattern().getId();
            final String paletteGuid = skuUnit.getPalette().getPaletteGuid();
            final List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(patternGuid);
            // A pattern with no masks completes without touching eyebrowParams.
            if (CollectionUtils.isEmpty(masks)) {
                return Completable.complete();
            }

            // The first mask supplies the defaults, both for built-in SKUs and as the fallback for
            // unset database fields.
            final YMKPrimitiveData.Mask defaultMask = masks.get(0);
            // Built-in SKUs take the geometry straight from the mask, synchronously on the
            // caller's thread.
            if (skuUnit.isBuiltin()) {
                setEyebrowValues(
                        defaultMask.getEyebrowMode().getMode(),
                        defaultMask.getEyebrowSizeA(),
                        defaultMask.getEyebrowSizeB(),
                        defaultMask.getEyebrowPositionX(),
                        defaultMask.getEyebrowPositionY(),
                        defaultMask.getEyebrowRotationStart(),
                        defaultMask.getEyebrowRotationEnd()
                );
                return Completable.complete();
            }

            // Thread hops: the color intensities are stored on the main thread, the eyebrow info
            // query runs on the background scheduler, and the resulting values are applied back on
            // the main thread.
            return PanelDataCenter.queryColorIntensities(patternGuid, paletteGuid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(this::applyPatternColor)
                    .observeOn(AppSchedulers.BACKGROUND)
                    .flatMap(result -> loadPanelMasks(patternGuid, paletteGuid, result))
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMapCompletable(colorInfo -> applyMaskValues(defaultMask, colorInfo));
        }

        //reset to default
        return Completable.complete();
    }


    private SingleSource<Boolean> applyPatternColor(final List<Integer> colors) throws Exception {
        // Stores the first queried intensity as color, paired with whatever eyebrowParams.mode
        // holds at this point. applyMaskValues sets mode only later in the chain. An empty list
        // throws inside flatMap, which RxJava turns into an error for the subscriber's error
        // handler.
        EyebrowPanel.putPatternSettings(
                patternSettings,
                EyebrowsPanel.PatternMode.THREE_D,
                colors.get(0),
                eyebrowParams.mode
        );
        return Single.just(true);
    }

    private static SingleSource<YmkDatabase.LipstickColors.LipstickColorInfo> loadPanelMasks(
            final String patternGuid,
            final String paletteGuid,
            final Boolean result) throws Exception {
        // The Boolean from the previous step is ignored; it only sequences the chain. Because this
        // runs on the background scheduler, the database query stays off the main thread.
        return Single.just(PanelDataCenter.queryEyebrowInfo(patternGuid, paletteGuid));
    }

    private CompletableSource applyMaskValues(final YMKPrimitiveData.Mask defaultMask,
                                              final YmkDatabase.LipstickColors.LipstickColorInfo colorInfo) throws Exception {
        // -1 and -1000 mark values that are not set; the mask's values are used instead
        setEyebrowValues(
                colorInfo.getShapeIntensity() != -1 ? colorInfo.getShapeIntensity() : defaultMask.getEyebrowMode().getMode(),
                colorInfo.getArch() != -1000 ? colorInfo.getArch() : defaultMask.getEyebrowSizeA(),
                colorInfo.getThickness() != -1000 ? colorInfo.getThickness() : defaultMask.getEyebrowSizeB(),
                colorInfo.getPositionX() != -1000 ? colorInfo.getPositionX() : defaultMask.getEyebrowPositionX(),
                colorInfo.getPositionY() != -1000 ? colorInfo.getPositionY() : defaultMask.getEyebrowPositionY(),
                colorInfo.getAngleX() != -1000 ? colorInfo.getAngleX() : defaultMask.getEyebrowRotationStart(),
                colorInfo.getAngleY() != -1000 ? colorInfo.getAngleY() : defaultMask.getEyebrowRotationEnd()
        );
        return Completable.complete();
    }

    private void setEyebrowValues(int shapeIntensity,
                                  int arch,
                                  int thickness,
                                  int positionX,
                                  int positionY,
                                  int angleX,
                                  int angleY) {
        // A second fallback layer: if the chosen value is still the sentinel, the ORIGINAL mode
        // value is used. Example: database arch -1000 and mask sizeA -1000 end with the ORIGINAL
        // arch. The shape intensity is stored into mode.
        eyebrowParams.mode = shapeIntensity == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity() : shapeIntensity;
        eyebrowParams.sizeA = arch == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getArch() : arch;
        eyebrowParams.sizeB = thickness == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness() : thickness;
        eyebrowParams.positionX = positionX == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX() : positionX;
        eyebrowParams.positionY = positionY == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY() : positionY;
        eyebrowParams.rotationStart = angleX == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getAngleX() : angleX;
        eyebrowParams.rotationEnd = angleY == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getAngleY() : angleY;
    }

    //endregion

    //=====================================================================
    //region UI Related

    private void setColorTabVisibility(final int visibility) {
        // The strip shows only when VISIBLE is requested and consultation mode was active at view
        // creation. Any other request hides it with GONE.
        tabs.setVisibility(visibility == View.VISIBLE && consultationEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Returned by getSkuListener; applying in the feature room sends an Eyebrows apply event.
     */
    SkuPanel.FeatureRoomListener panelCallback = new TryoutReporter() {
        // The Eyebrows feature event is sent from onOpen, each time the feature room reports
        // opening.
        @Override
        public void onOpen() {
            new FeatureEventLogger(YMKFeatures.EventFeature.Eyebrows).send();
        }
    };

    private void initViews() {

        // Tab visibility is settled before the tabs are wired.
        setColorTabVisibility(View.VISIBLE);

        colorTabText = (TextView) findView(R.id.room_tab_color_text);
        // Each of the four tabs shows its own sub-panel and highlights its label. None of them
        // reports a feature key.
        colorTab = new FeatureTabUnit.TabItem(R.id.room_tab_color) {
            @Override
            public void onTabSelected(View tab, int id, boolean fromUser) {
                togglePatternPanel(colorRoot);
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
            public void onTabSelected(View tab, int id, boolean fromUser) {
                togglePatternPanel(archSeekBar);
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
            public void onTabSelected(View tab, int id, boolean fromUser) {
                togglePatternPanel(thicknessSeekBar);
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
            public void onTabSelected(View tab, int id, boolean fromUser) {
                togglePatternPanel(moveRoot);
                highlightTab(placementTabText);
            }

            @Override
            protected String getFeatureKey() {
                return null;
            }
        };

        //setup tabs
        final FeatureTabUnit tabsUnit = new FeatureTabUnit(tabs) {
            @Override
            protected List<FeatureTabUnit.TabItem> getTabs() {
                return Arrays.asList(colorTab, archTab, thicknessTab, placementTab);
            }
        };
        tabsUnit.bindTabClicks();
        // Starting on the color tab shows the color menu and makes the advance view invisible.
        tabsUnit.selectTab(colorTab);

        // UI adjustment
        if (ConsultationModeUnit.isBrandSetupEnabled()) {
            // In brand setup mode the outer tabs get left and right edge backgrounds and the
            // middle tabs a plain one. The labels get an accessibility text color.
            advanceRoot.setBackgroundResource(R.color.accessibility_panel_background);
            for (View tab : ViewUtils.findViews(rootView, R.id.room_tab_color, R.id.room_tab_arch, R.id.room_tab_thick, R.id.room_tab_placement)) {
                // findViews can yield null for ids missing from the layout; those tabs are
                // skipped.
                if (tab != null) {
                    if (tab.getId() == R.id.room_tab_color) {
                        tab.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_left);
                    } else if (tab.getId() == R.id.room_tab_placement) {
                        tab.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_right);
                    } else {
                        tab.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg);
                    }
                }
            }

            for (View tab : ViewUtils.of(colorTabText, archTabText, thicknessTabText, placementTabText)) {
                // The instanceof check also skips null label references.
                if (tab instanceof TextView) {
                    ((TextView) tab).setTextColor(getResources().getColorStateList(R.color.eyebrow_tab_accessibility_text_color));
                }
            }
        }
    }

    private void togglePatternPanel(final View panel) {
        // no big deal to hide all again
        ViewUtils.of(colorRoot, archSeekBar, thicknessSeekBar, moveRoot).hide();
        panel.setVisibility(View.VISIBLE);
        // The advance view is INVISIBLE for the color menu and VISIBLE for the slider tabs.
        // Because it is never GONE, its y position stays valid for getPanelOffset.
        if (panel.equals(colorRoot)) {
            advanceRoot.setVisibility(View.INVISIBLE);
        } else {
            advanceRoot.setVisibility(View.VISIBLE);
        }
    }

    private void highlightTab(final View selected) {
        // Bold highlighting applies only in brand setup mode. Otherwise the labels keep their
        // typeface.
        if (ConsultationModeUnit.isBrandSetupEnabled()) {
            for (View tab : ViewUtils.of(colorTabText, archTabText, thicknessTabText, placementTabText)) {
                if (tab instanceof TextView) {
                    ((TextView) tab).setTypeface(null, selected == tab ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }
    }

    private void initSeekBarUnits() {


        // The color and density sliders share this container as its first and second bar.
        final View seekBar = findView(R.id.seekBarContainer);

        colorUnit = new SeekBarUnit.FirstSeekBarUnit(seekBar) {
            @Override
            protected void onProgressApplied(int progress, boolean fromUser, boolean fromTouch) {
                // Only user drags store values and rebuild the filter. Programmatic setProgress
                // calls from refreshSelection do neither.
                if (fromUser) {
                    EyebrowsPanel.PatternMode pattern = EyebrowsPanel.PatternMode.THREE_D;
                    // The density slider's current progress is stored alongside, so the THREE_D
                    // entry always holds both values.
                    EyebrowPanel.putPatternSettings(patternSettings, pattern, progress, densityUnit.getProgress());
                    loadFilter();
                }
            }
        };
        colorUnit.setTitle(R.string.beautifier_color);

        densityUnit = new SeekBarUnit.SecondSeekBarUnit(seekBar) {
            @Override
            protected void onProgressApplied(int progress, boolean fromUser, boolean fromTouch) {
                if (fromUser) {
                    EyebrowsPanel.PatternMode pattern = EyebrowsPanel.PatternMode.THREE_D;
                    EyebrowPanel.putPatternSettings(patternSettings, pattern, colorUnit.getProgress(), progress);
                    loadFilter();
                }
            }
        };
        densityUnit.setTitle(R.string.beautifier_shape);

        // In brand setup mode the shared container is hidden and the two units are not handed to
        // skuUnit.
        if (ConsultationModeUnit.isBrandSetupEnabled()) {
            seekBar.setVisibility(View.INVISIBLE);

        } else {
            skuUnit.setSeekBars(colorUnit, densityUnit);
        }

        boolean consultationApplied = ConsultationModeUnit.isBrandSetupEnabled();
        // This background color is passed to initZeroText for all four geometry sliders.
        int backgroundColor = consultationApplied ? R.color.white : R.color.seek_bar_progress_bg_feature_room;
        archUnit = new SeekBarUnit(rootView, R.id.archSliderView) {
            @Override
            protected void onProgressApplied(final int current, final boolean fromUser, final boolean fromTouch) {
                if (fromUser) {
                    // Stores the converted value, not the raw 0–200 progress, because
                    // createLiveFilter and refreshSelection work in values.
                    eyebrowParams.sizeA = ProgressConverter.toValue(current);
                    loadFilter();
                }
            }

            @Override
            protected void updateProgressText(final int progress) {
                // The label shows the converted value rather than the raw progress.
                super.updateProgressText(ProgressConverter.toValue(progress));
            }
        };
        archUnit.initZeroText(ColorResourceHelper.getColor(backgroundColor));
        // The range is 0–200 progress, and the slider starts at the progress that
        // ProgressConverter gives for value 0. refreshSelection later moves it to the loaded
        // value.
        archUnit.setMax(200);
        archUnit.setProgress(ProgressConverter.toProgress(0));
        setAccessibilityLabel(findView(R.id.archSliderView), AppContext.getContext().getString(R.string.accessibility_arch));

        thicknessUnit = new SeekBarUnit(rootView, R.id.thicknessSliderView) {
            @Override
            protected void onProgressApplied(final int current, final boolean fromUser, final boolean fromTouch) {
                if (fromUser) {
                    eyebrowParams.sizeB = ProgressConverter.toValue(current);
                    loadFilter();
                }
            }

            @Override
            protected void updateProgressText(final int progress) {
                super.updateProgressText(ProgressConverter.toValue(progress));
            }
        };
        thicknessUnit.initZeroText(ColorResourceHelper.getColor(backgroundColor));
        thicknessUnit.setMax(200);
        thicknessUnit.setProgress(ProgressConverter.toProgress(0));
        setAccessibilityLabel(findView(R.id.thicknessSliderView), AppContext.getContext().getString(R.string.accessibility_thickness));

        horizontalUnit = new SeekBarUnit.DualTitleSeekBarUnit(rootView, R.id.seek_bar_unit_left_right, -1) {
            @Override
            protected void onProgressApplied(final int progress, final boolean fromUser, final boolean fromTouch) {
                if (fromUser) {
                    eyebrowParams.positionX = ProgressConverter.toValue(progress);
                    loadFilter();
                }
            }

            @Override
            protected void updateProgressText(final int progress) {
                super.updateProgressText(ProgressConverter.toValue(progress));
            }
        };
        horizontalUnit.initZeroText(ColorResourceHelper.getColor(backgroundColor));
        horizontalUnit.setTitles(DimensionUtils.getString(R.string.seek_bar_left), DimensionUtils.getString(R.string.seek_bar_right));
        horizontalUnit.setMax(200);
        horizontalUnit.setProgress(ProgressConverter.toProgress(0));
        setAccessibilityLabel(findView(R.id.seek_bar_unit_left_right), AppContext.getContext().getString(R.string.accessibility_position_together_apart));

        verticalUnit = new SeekBarUnit.DualTitleSeekBarUnit(rootView, R.id.seek_bar_unit_top_bottom, -1) {
            @Override
            protected void onProgressApplied(final int progress, final boolean fromUser, final boolean fromTouch) {
                if (fromUser) {
                    eyebrowParams.positionY = ProgressConverter.toValue(progress);
                    loadFilter();
                }
            }

            @Override
            protected void updateProgressText(final int progress) {
                super.updateProgressText(ProgressConverter.toValue(progress));
            }
        };

        String bottom = DimensionUtils.getString(R.string.seek_bar_bottom);
        String top = DimensionUtils.getString(R.string.seek_bar_top);

        verticalUnit.setTitles(bottom, top);
        // The vertical slider gets lowercase content descriptions from the same bottom and top
        // labels used as its titles.
        verticalUnit.setContentDescriptions(bottom.toLowerCase(), top.toLowerCase());
        verticalUnit.initZeroText(ColorResourceHelper.getColor(backgroundColor));
        verticalUnit.setMax(200);
        verticalUnit.setProgress(ProgressConverter.toProgress(0));
        setAccessibilityLabel(findView(R.id.seek_bar_unit_top_bottom), AppContext.getContext().getString(R.string.accessibility_position_down_up));

        if (consultationApplied) {
            // In brand setup mode the zero marker text on all four geometry sliders is white.
            archUnit.setZeroTextColor(Color.WHITE);
            thicknessUnit.setZeroTextColor(Color.WHITE);
            horizontalUnit.setZeroTextColor(Color.WHITE);
            verticalUnit.setZeroTextColor(Color.WHITE);
        }
    }

    @Override
    SkuUnit2.Builder buildSkuUnit() {
        // Limits the SKU unit to eyebrow SKUs, with defaults applied.
        return super.buildSkuUnit().setSupportedMode(SupportedMode.EYEBROW).withDefaults();
    }

    private void setAccessibilityLabel(final View view, final String description) {
        // The label goes on the inner unitSeekBar child. A missing container or child is skipped
        // silently.
        if (view != null) {
            final View seekBarUnit = view.findViewById(R.id.unitSeekBar);
            if (seekBarUnit != null) {
                seekBarUnit.setContentDescription(description);
            }
        }
    }

    //endregion
}
