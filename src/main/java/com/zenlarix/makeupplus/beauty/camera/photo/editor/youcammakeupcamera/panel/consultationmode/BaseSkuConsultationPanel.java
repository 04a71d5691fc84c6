/*
 * Runs the live-camera face contour panel in consultation mode, where the user picks a palette and
 * a pattern and adjusts two sliders. createLiveFilter turns the selected palette and pattern into
 * highlight and contour layers, applies or disables the effect through effectCtrl and blocks until
 * that finishes, then queues seek bar syncing through AppContext.post. refreshPreview rebuilds the
 * seek bars, waits on reportTryout and then runs updateAfterSku to resync menus and reload the
 * filter. The seriesChanged flag is set by the series listener and cleared at the end of
 * updateAfterSku. While it is set, getPatternIndex reports the palette index even when
 * matchesCurrentEffect says the registered contour data does not match.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraFaceContourPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter.PatternItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter.ColorItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories.BaseViewHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facecontour.FaceContourPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.pf.common.AppContext;
import com.pf.common.rx.RxHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.FaceEffectData;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorValue;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Contour panel supporting pattern and color selection.
 */
public class BaseSkuConsultationPanel extends ConsultationPatternPanel2 {

    private static final String TAG = "MultiBrandContourPanel";

    /**
     * Null until onActivityCreated calls setupSeekBars. Each call to refreshPreview replaces both
     * with new instances.
     */
    private SeekBarUnit highlightSeekBar;
    private SeekBarUnit contourSeekBar;

    /**
     * True while the series listener has just reported a new series; read by getPatternIndex and
     * reset by updateAfterSku.
     */
    private boolean seriesChanged;

    /**
     * Returned by getSkuListener; sends a face contour pattern feature event when the SKU panel
     * opens.
     */
    SkuPanel.FeatureRoomListener featureRoomListener = new SkuPanelListener() {
        @Override
        public void onOpen() {
            new FeatureEventLogger(YMKFeatures.EventFeature.FaceContourPattern).send();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host adds the returned view itself.
        rootView = inflater.inflate(R.layout.panel_unit_live_2gridview_contour, container, false);

        return rootView;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // With no live filter nothing is built or applied and the caller gets null.
        CLMakeupLiveFilter filter = cameraView.getCamera().getLiveMakeupCtrl().getLiveFilter();
        if (filter == null) {
            return null;
        }

        // A selected position of -1 means no selection. A null item gives null ids, an empty color
        // list and empty layer ids.
        ColorItem paletteItem = paletteAdapter.getSelectedPosition() == -1 ? null : paletteAdapter.getSelectedItem();

        PatternItem patternItem = patternAdapter.getSelectedPosition() == -1 ? null : patternAdapter.getSelectedItem();

        String paletteId = paletteItem == null ? null : paletteItem.getGuid();
        String patternGuid = patternItem == null ? null : patternItem.getGuid();

        List<List<ColorValue>> layers = new ArrayList<>();
        List<ColorValue> colors = paletteItem == null ? Collections.<ColorValue>emptyList() : paletteItem.getItems();
        List<Integer> layerIds = paletteItem == null ? Collections.<Integer>emptyList() : paletteItem.getSku().getMetadata().getLayerIds();
        // Without layer ids, which includes the no-palette case, patterns are looked up by pattern
        // guid and palette id only. Otherwise the lookup is narrowed to the SKU metadata's pattern
        // ids, and layers are matched to those layer ids.
        if (CollectionUtils.isEmpty(layerIds)) {
            List patterns = (List) PanelDataCenter.queryPatterns(patternGuid, paletteId).getValue();
            layers = FaceContourPanel.buildLayers(colors, patterns);
        } else {
            List patterns = (List) PanelDataCenter.queryPatternsWithIds(
                    patternGuid,
                    paletteId,
                    paletteItem.getSku().getMetadata().getPatternIds()
            ).getValue();
            layers = FaceContourPanel.buildLayers(colors, patterns, layerIds);
        }

        FaceEffectData faceEffectData = CameraFaceContourPanel.buildContourMakeup(skuUnit, paletteId, patternGuid, layers, layerIds);

        // Seek bar and palette updates are queued through AppContext.post instead of being done
        // inside this call.
        postContour(faceEffectData);

        ApplyEffectCtrl.EffectConfig config;
        // With neither a highlight nor a contour layer, a disabled empty config is built. The
        // empty data is still registered, so matchesCurrentEffect reads it later.
        if (faceEffectData.getHighlight() == null && faceEffectData.getContour() == null) {
            config = effectCtrl.forMode(getBeautyMode()).setEnabled(false).buildEmpty();

            // Nothing to apply, so the empty data is registered for the UI
            BeautyEffectRegistry.getInstance().register(getBeautyMode(), faceEffectData);
        } else {
            ApplyEffectCtrl.EffectBuilder builder = effectCtrl.forMode(getBeautyMode()).with(faceEffectData);
            // Only non-empty effects are stored in PanelDataCenter.
            PanelDataCenter.storeEffect(getBeautyMode(), faceEffectData);
            config = builder.build();
        }

        // get() blocks until the effect run finishes. If it is interrupted or fails, the error is
        // logged and null is returned, but the data has already been stored or registered.
        try {
            effectCtrl.run(config).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "", e);
            return null;
        } catch (ExecutionException e) {
            Log.e(TAG, "", e);
            return null;
        }
        return filter;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected ColorListAdapter<?, ?> getPaletteAdapter() {
        // scrollPaletteToSelection casts paletteAdapter to LiveFaceContourPaletteAdapter, so this
        // must keep returning that type.
        return new LiveFaceContourPaletteAdapter(getActivity(), getItemSubType());
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView patternRecyclerView) {
        return new MultiBrandPatternAdapter.LiveContourPatternAdapter(this, patternRecyclerView);
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditCenter() {
        return LiveMakeupDataFactory.getFaceContourData(getItemSubType());
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.CONTOUR;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after super.onActivityCreated because the seek bar units are built from getView().
        setupSeekBars();
    }

    private void setupSeekBars() {
        // Only changes made by the user reach applySliderColors. Programmatic updates, such as
        // those from syncSeekBars, are only logged. This bar passes its progress in the first slot
        // and -1 in the second; the contour bar does the reverse.
        highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(int progress, boolean fromUser, boolean isTracking) {
                Log.d(TAG, "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    CameraFaceContourPanel.applySliderColors(progress,
                            -1,
                            cameraCtrl);
                }
            }
        };
        highlightSeekBar.setTitle(R.string.beautifier_face_highlight);

        contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(int progress, boolean fromUser, boolean isTracking) {
                Log.d(TAG, "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    CameraFaceContourPanel.applySliderColors(
                            -1,
                            progress,
                            cameraCtrl);
                }
            }
        };
        contourSeekBar.setTitle(R.string.beautifier_contour_face);

        // In brand setup mode the container becomes INVISIBLE, keeping its layout space, and
        // skuUnit never receives the bars. Otherwise skuUnit gets both.
        if (ConsultationModeUnit.isBrandSetupEnabled()) {
            View seekBarView = findView(R.id.seekBarContainer);
            if (seekBarView != null) {
                seekBarView.setVisibility(View.INVISIBLE);
            }
        } else {
            skuUnit.setSeekBars(highlightSeekBar, contourSeekBar);
        }
    }

    @Override
    protected void refreshPreview() {
        // The busy session is taken before subscribing and closed in doFinally, so it closes on
        // success and on error alike.
        final BusySession busySession = getBusySession();
        setupSeekBars();
        reportTryout()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(busySession::close)
                .subscribe(RxHelper.action(this::updateAfterSku));
    }

    private void updateAfterSku() throws Exception {
        // The menu is synced and the palette scrolled before the SKU is applied. With no palette
        // selected, the SKU unit is cleared instead of loading a filter.
        hidePatternSubMenu();

        syncMenuSelection();

        scrollPaletteToSelection();

        if (paletteAdapter.getSelectedPosition() != -1) {
            ColorItem item = paletteAdapter.getSelectedItem();

            skuUnit.setSku(item.getSku().getMetadata());

            loadFilterAsync();
        } else {
            skuUnit.clearPanel();
            skuUnit.resetSelection();
        }

        // Cleared last, so anything in this update that calls getPatternIndex still sees a new
        // series.
        seriesChanged = false;
    }

    @Override
    protected int getPatternIndex() {
        // -1 means no pattern index, both when the menu adapter is missing and when neither
        // condition below holds.
        if (getMenuAdapter() == null) {
            return -1;
        }

        if (matchesCurrentEffect(getItemSubType(), skuUnit) || seriesChanged) {
            return getMenuAdapter().indexOfSku(skuUnit.getPalette());
        }

        return -1;
    }

    @Override
    SkuUnit2.Builder createSeriesController() {
        // On each series change the flag records whether the series is new and the palette
        // template is applied. Only a new series triggers refreshPreview, which later clears the
        // flag through updateAfterSku.
        SkuUnit2.Builder builder = new SkuUnit2.Builder(this)
                .setSeriesListener(new SkuUnit2.SeriesListener() {
                    @Override
                    public void onSeriesChange(SkuUnit2 skuUnit, SkuMetadata metadata, boolean isNewSeries) {
                        seriesChanged = isNewSeries;
                        applyTemplate(skuUnit.getPalette());
                        if (isNewSeries) {
                            refreshPreview();
                        }
                    }
                });

        // getBeautyMode here always returns FACE_CONTOUR, so this class also loads
        // HIGHLIGHT_CONTOUR SKUs. The single-subtype branch runs only when a subclass overrides
        // getBeautyMode.
        if (getItemSubType() != null) {
            if (getBeautyMode() == BeautyMode.FACE_CONTOUR) {
                builder.setSubTypes(getItemSubType(), ItemSubType.HIGHLIGHT_CONTOUR)
                        .setSupportedMode(SupportedMode.FACE_CONTOUR);
            } else {
                builder.setSubTypes(new ItemSubType[] {getItemSubType()});
            }
        }

        if (shouldAllowDefaultPick()) {
            builder.setAllowDefaultPick(true);
        }

        return builder;
    }

    private void postContour(final FaceEffectData faceEffectData) {
        AppContext.post(() -> applyContour(faceEffectData));
    }

    private void applyContour(final FaceEffectData faceEffectData) {
        // A null faceEffectData is passed on as null highlight and null contour layers.
        CameraFaceContourPanel.syncSeekBars(paletteAdapter,
                highlightSeekBar, contourSeekBar,
                FaceContourPanel.resolveItemSubType(skuUnit),
                faceEffectData != null ? faceEffectData.getHighlight() : null,
                faceEffectData != null ? faceEffectData.getContour() : null
        );

        scrollPaletteToSelection();
    }

    private void scrollPaletteToSelection() {
        final int paletteTargetIndex = paletteAdapter.getSelectedPosition();
        // Example: with selected position 3, if indexOf finds the guid at 3 the changed indices
        // are [4, 3], giving a scroll target of 4. If it finds it at 1, they are [3, 1], giving a
        // target of 3.
        if (paletteTargetIndex > 0) {
            // Only scroll and replace palette list when set is NOT 'None'

            List<Integer> replaceIndices = new ArrayList<>();

            ColorItem colorItem = paletteAdapter.getItemAt(paletteTargetIndex);
            int seriesTargetIndex = ((LiveFaceContourPaletteAdapter) paletteAdapter).indexOf(
                    colorItem.getGuid());

            if (seriesTargetIndex == paletteTargetIndex) {
                replaceIndices.add(paletteTargetIndex + 1);
            } else {
                replaceIndices.add(paletteTargetIndex);
            }

            replaceIndices.add(seriesTargetIndex);

            paletteAdapter.notifyItemsChanged(replaceIndices);

            int smartIndex = Math.max(
                    replaceIndices.get(0),
                    replaceIndices.get(1));

            RecyclerViewUtils.scrollToPosition(getMainMenuRecyclerView(), smartIndex);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    void initPanel() {
        // Each palette view type (palette, sub-palette, none) gets its own click handler, keyed by
        // the enum ordinal.
        paletteAdapter.setTriggerListener(LiveFaceContourPaletteAdapter.ViewType.PALETTE.ordinal(), c -> onPaletteClicked(c));

        paletteAdapter.setTriggerListener(LiveFaceContourPaletteAdapter.ViewType.SUB_PALETTE.ordinal(), c -> onSubPaletteClicked(c));

        paletteAdapter.setTriggerListener(LiveFaceContourPaletteAdapter.ViewType.NONE.ordinal(), c -> onNoneSelected(c));
    }

    private boolean onPaletteClicked(BaseViewHolder c) {
        // Called before the palette change so the tryout is marked before the new selection is
        // processed.
        markTryoutNoKiss();

        onPaletteChanged(c.getPosition());

        return true;
    }

    private boolean onSubPaletteClicked(BaseViewHolder c) {
        markTryoutNoKiss();

        onPaletteChanged(c.getPosition());

        return true;
    }

    /**
     * Choosing none selects that row, refreshes the panel (which also hides the seek bars) and
     * hides the pattern button and submenu. It then empties the pattern list and registers null
     * for FACE_CONTOUR, so matchesCurrentEffect afterwards returns true.
     */
    private boolean onNoneSelected(BaseViewHolder c) {
        markTryoutNoKiss();

        paletteAdapter.setSelectedPosition(c.getPosition());
        paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());

        refreshPanel();

        patternButton.setVisibility(View.GONE);

        hidePatternSubMenu();

        patternAdapter.replaceItems(Collections.emptyList());

        BeautyEffectRegistry.getInstance().register(BeautyMode.FACE_CONTOUR, (Object) null);

        return true;
    }

    @Override
    protected void refreshPanel() {
        super.refreshPanel();

        // Runs after super.refreshPanel, so the seek bars end up hidden whatever the base class
        // shows.
        hideSeekBars();
    }

    private void hideSeekBars() {
        highlightSeekBar.setVisibility(View.GONE);
        contourSeekBar.setVisibility(View.GONE);
    }

    /**
     * Checks in order and returns true on the first that holds: no registered contour data;
     * highlight and contour from the same SKU with a palette other than EMPTY; a product category
     * of 1; or a single-SKU palette whose first pattern at the selected position equals the
     * current layer's pattern id. Otherwise it returns false.
     */
    static boolean matchesCurrentEffect(ItemSubType selected, SkuUnit2 skuUnit) {
        FaceEffectData current = (FaceEffectData) BeautyEffectRegistry.getInstance().getData(BeautyMode.FACE_CONTOUR);
        if (null == current) {
            return true;
        }

        if (CameraFaceContourPanel.isSameSku(current.getHighlight(), current.getContour())
                && skuUnit.getPalette() != SkuUnit2.PaletteHolder.EMPTY) {
            // Highlight and contour share one SKU and a palette other than 'none' is chosen.
            return true;
        }

        // A category value of 1 counts as a match without any pattern comparison.
        if (((YMKPrimitiveData.ProductData) skuUnit.getPalette().getProductData()).getCategory() == 1) {
            return true;
        }

        if (skuUnit.getPalette().getSkuIds().size() == 1) {
            // A single SKU: compare its pattern for the selected subtype with the current one.

            int patternPosition = selected == ItemSubType.HIGHLIGHT
                    ? TemplateConsts.PatternPosition.HIGHLIGHT.getValue()
                    : TemplateConsts.PatternPosition.CONTOUR.getValue();

            // The query is limited to one pattern position: highlight when the selected subtype is
            // HIGHLIGHT, contour for every other subtype.
            List<String> patterns = (List) PanelDataCenter.queryPatternsByPosition(
                    skuUnit.getPalette().getId(),
                    skuUnit.getPalette().getPatternIds(),
                    Collections.singletonList(patternPosition),
                    null
            ).getValue();

            FaceEffectData.Layer layer = selected == ItemSubType.HIGHLIGHT
                    ? current.getHighlight()
                    : current.getContour();

            // Only the first returned pattern is compared. An empty result falls through to false.
            if (!CollectionUtils.isEmpty(patterns) && patterns.get(0).equals(layer.getPatternId())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return featureRoomListener;
    }
}
