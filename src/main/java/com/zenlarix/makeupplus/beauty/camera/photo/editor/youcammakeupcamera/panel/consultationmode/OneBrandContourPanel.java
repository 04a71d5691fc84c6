/*
 * Runs the face contour try-on in consultation mode, where one product carries both a highlight
 * layer and a contour layer, each with its own slider. setApplyEnabled builds the two seek bars
 * and loads patterns. Then, on the main thread, refreshSelection restores the palette selection
 * and the sliders. createLiveFilter turns the current palette and pattern selections into a
 * MakeupState, saves or registers it, and blocks until the camera effect is applied. The
 * seriesSelected flag is set by the series listener and cleared on each refresh, and it lets
 * getMainMenuIndex keep a product highlighted even when that product does not match the current
 * effect.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;
import android.view.View;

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
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facecontour.FaceContourPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraFaceContourPanel;
import com.pf.common.AppContext;
import com.pf.common.rx.RxSubscribers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.MakeupState;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class OneBrandContourPanel extends ConsultationPatternPanel {
    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter liveFilter = cameraCtrl.getCamera().getLiveMakeupCtrl().getLiveFilter();
        if (liveFilter == null) {
            return null;
        }

        // A position of -1 means nothing is selected, so the item, the pattern and their guids
        // stay null instead of being read from a missing entry.
        ColorListAdapter.ColorItem item = (paletteAdapter.getSelectedPosition() == -1) ? null : (ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem();
        BasePatternAdapter.PatternItem patternItem = (patternAdapter.getSelectedPosition() == -1) ? null : (BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem();

        String skuGuid = (item == null) ? null : item.getGuid();
        String patternGuid = (patternItem == null) ? null : patternItem.getGuid();
        List<YMKPrimitiveData.ColorValue> contourColors = new ArrayList<>();
        List<YMKPrimitiveData.ColorValue> highlightColor = item == null ? Collections.emptyList() : item.getItems();
        // With no selected item both lists are empty, which forces the row path below. The matrix
        // path reads the selected item again, so it is reached only when a palette item is
        // selected.
        List<Integer> uiIds = item == null ? Collections.emptyList() : item.getSku().getSubColorIndexes();
        // Without sub color indexes, the colors are laid out as rows using the pattern/sku
        // intensities. With them, a matrix is built from the intensities stored under the selected
        // product's sub palette key.
        List<List<YMKPrimitiveData.ColorValue>> allColor = (CollectionUtils.isEmpty(uiIds))?
            FaceContourPanel.buildColorRows(highlightColor, PanelDataCenter.getIntensities(patternGuid, skuGuid)):
                FaceContourPanel.buildColorMatrix(highlightColor, PanelDataCenter.getSubPaletteIntensities(patternGuid, skuGuid, ((ColorListAdapter.ColorItem)paletteAdapter.getSelectedItem()).getSku().getSubPaletteKey()).getValue(), uiIds);

        MakeupState setting = CameraFaceContourPanel.buildContourMakeup(skuUnit, skuGuid, patternGuid, allColor, uiIds);

        // The seek bars and palette highlighting are refreshed from this state in a posted task,
        // not inline.
        applyInBackground(setting);

        final ApplyEffectCtrl.EffectConfig effectConfig;
        // If at least one layer exists, the state is saved to panel data and applied. With neither
        // layer, the effect is disabled, and the empty state is still stored in the registry so
        // later reads of this mode see it.
        if (setting.getHighlightLayer() != null || setting.getContourLayer() != null) {
            ApplyEffectCtrl.EffectBuilder builder = effectCtrl.getBuilderFactory().newBuilder(getBeautyMode())
                    .withState(setting);

            PanelDataCenter.saveSetting(getBeautyMode(), setting);

            effectConfig = builder.build();
        } else {
            effectConfig = effectCtrl.getBuilderFactory().newBuilder(getBeautyMode()).setEnabled(false).buildConfig();
            BeautyEffectRegistry.getInstance().setEffect(getBeautyMode(), setting);
        }

        try {
            // Blocks until the effect is applied. An interrupt or a failure returns null instead
            // of the filter.
            effectCtrl.applyEffect(effectConfig).get();
        } catch (final InterruptedException | ExecutionException ex) {
            Log.e("OneBrandContourPanel", "", ex);
            return null;
        }

        return liveFilter;
    }

    @Override
    protected ColorListAdapter<?,?> createPaletteAdapter() {
        return new LiveFaceContourPaletteAdapter(getActivity(), getItemSubType());
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return new OneBrandPatternAdapter.LiveContourPatternAdapter(this, recyclerView);
    }

    @Override
    DataEditCenter.EditCenterListener getEditListener() {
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
    protected void setApplyEnabled(boolean cancelToNone) {
        // The busy session is closed after the load terminates, on both success and error, so the
        // busy state ends either way.
        final BusySession session = getBusySession();
        // The seek bars are created here, before refreshSelection runs, because refreshSelection
        // refreshes them and resetPanel may hide them.
        showBarrier();
        buildPatternLoadSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(session::close)
                .subscribe(RxSubscribers.fromAction(() -> refreshSelection(cancelToNone)));
    }

    /**
     * Restores the panel after patterns load. With a palette selection, it re-applies the cached
     * mode and syncs the series to the selected product, and it reloads the filter when
     * cancelToNone is true. Without a selection, the sku unit is cleared to an empty palette and
     * pattern. In both cases seriesSelected is cleared and the sliders are synced from the contour
     * state in the registry.
     */
    private void refreshSelection(boolean cancelToNone) throws Exception {
        hidePatternPanel();
        refreshMainMenu();
        initViews();
        if (paletteAdapter.getSelectedPosition() != -1) {
            onCachedModeChanged(getCachedMode());
            syncSelection(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku());
            if (cancelToNone) {
                loadFilter();
            }
        } else {
            skuUnit.setPalette(SkuUnit2.PaletteHolder.EMPTY);
            skuUnit.setPattern(SkuUnit2.PatternHolder.EMPTY);
            skuUnit.resetSkuState();
        }
        seriesSelected = false;
        applyInBackground((MakeupState) BeautyEffectRegistry.getInstance().getEffect(BeautyMode.FACE_CONTOUR));
        skuUnit.refreshSeekBars();
    }

    /**
     * Redraws the selected position together with the position found for its guid, then scrolls to
     * the larger of the two. Example: selected 5, indexOf returns 2, so items 5 and 2 are redrawn
     * and the list scrolls to 5. If indexOf returns 5 itself, position 6 is used as the second one
     * and the scroll goes to 6. Positions 0 and -1 are skipped.
     */
    private void initViews() {
        int position = paletteAdapter.getSelectedPosition();
        if (position > 0) {
            List<Integer> list = new ArrayList<>();
            list.add(position);
            ColorListAdapter.ColorItem selected = (ColorListAdapter.ColorItem) paletteAdapter.getItemAt(position);
            int another = ((LiveFaceContourPaletteAdapter)paletteAdapter).indexOf(selected.getGuid());
            list.add((another == position)? position + 1: another);
            paletteAdapter.notifyItemsChanged(list);
            int offset = Math.max(list.get(0), list.get(1));
            RecyclerViewUtils.scrollToPosition(getRecyclerView(), offset);
        }
    }

    @Override
    protected int getMainMenuIndex() {
        ColorListAdapter adapter = getProductAdapter();
        if (adapter == null) {
            return -1;
        }
        // A product index is returned only while the product matches the current effect or a
        // series was just picked; otherwise the result is -1.
        return BaseSkuConsultationPanel.matchesCurrentEffect(getItemSubType(), skuUnit) || seriesSelected ? getProductAdapter().indexOfSku(skuUnit.getPalette()) : -1;
    }

    @Override
    SkuUnit2.Builder buildSkuUnit() {
        final SkuUnit2.Builder builder = new SkuUnit2.Builder(this)
                .setSeriesListener(new SkuUnit2.SeriesListener() {
                    @Override
                    public void onSeriesChange(SkuUnit2 selector, SkuMetadata current, boolean cancelToNone) {
                        // seriesSelected records cancelToNone, and only when it is true is the
                        // full apply path run again through setApplyEnabled(true).
                        seriesSelected = cancelToNone;
                        syncSelection(selector.getPalette());
                        if (cancelToNone) {
                            setApplyEnabled(true);
                        }
                    }
                })
                .setSupportedMode(SupportedMode.LIVE_CAM);
        // With this class's own overrides both checks pass, so the unit takes contour and
        // highlight-contour subtypes in contour mode.
        if (getItemSubType() != null) {
            if (getBeautyMode() == BeautyMode.FACE_CONTOUR) {
                builder.setSubTypes(getItemSubType(), ItemSubType.HIGHLIGHT_CONTOUR)
                    .setSupportedMode(SupportedMode.CONTOUR);
            } else {
                builder.setSubTypes(getItemSubType());
            }
        }
        if (isAutoSelectEnabled()) {
            builder.setAllowDefaultPick(true);
        }
        return builder;
    }

    /**
     * Creates the highlight and contour sliders. Each slider applies only user-driven moves,
     * passing its own progress and -1 in the other slot. When brand setup is enabled, the sliders
     * are not attached to the sku unit and their container is made invisible, which keeps its
     * layout space.
     */
    private void showBarrier() {
        highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(int progress, boolean fromUser, boolean fromTrackingTouch) {
                Log.d("OneBrandContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + fromTrackingTouch);
                if (fromUser) {
                    CameraFaceContourPanel.applySliderColors(progress, -1, cameraView);
                }
            }
        };
        highlightSeekBar.setTitle(R.string.beautifier_face_highlight);

        contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(int progress, boolean fromUser, boolean fromTrackingTouch) {
                Log.d("OneBrandContourPanel", "[onProgressChanged] progress:"+ progress+" fromUser:"+fromUser+" isTracking:"+fromTrackingTouch);
                if (fromUser) {
                    CameraFaceContourPanel.applySliderColors(-1, progress, cameraView);
                }
            }
        };
        contourSeekBar.setTitle(R.string.beautifier_contour_face);

        if (!ConsultationModeUnit.isBrandSetupEnabled()) {
            skuUnit.setSeekBars(highlightSeekBar, contourSeekBar);
        } else {
            View view = findView(R.id.seekBarContainer);
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Defers refreshPreview through AppContext.post instead of running it inside the current call.
     */
    private void applyInBackground(MakeupState value){
        AppContext.post(() -> refreshPreview(value));
    }

    private void refreshPreview(MakeupState value) {
        // A null state syncs the sliders with null for both the highlight layer and the contour
        // layer.
        CameraFaceContourPanel.syncSeekBars(paletteAdapter, highlightSeekBar, contourSeekBar, FaceContourPanel.resolveItemSubType(skuUnit), (value != null)? value.getHighlightLayer(): null, (value != null)? value.getContourLayer(): null);
        initViews();
    }

    @Override
    void registerPaletteListeners() {
        // Each view type of the palette adapter gets its own handler, keyed by the type's ordinal.
        // Palette and sub-palette taps are handled the same way.
        paletteAdapter.setTriggerListener(LiveFaceContourPaletteAdapter.ViewType.PALETTE.ordinal(), item -> onPaletteSelected(item));
        paletteAdapter.setTriggerListener(LiveFaceContourPaletteAdapter.ViewType.SUB_PALETTE.ordinal(), item -> onSubPaletteSelected(item));
        paletteAdapter.setTriggerListener(LiveFaceContourPaletteAdapter.ViewType.NONE.ordinal(), item -> onNoneSelected(item));
    }

    private boolean onPaletteSelected(ViewHolderFactories.BaseViewHolder item) {
        markTryoutNoKiss();
        notifyPatternChanged(item.getItemPosition());
        return true;
    }

    private boolean onSubPaletteSelected(ViewHolderFactories.BaseViewHolder item) {
        markTryoutNoKiss();
        notifyPatternChanged(item.getItemPosition());
        return true;
    }

    private boolean onNoneSelected(ViewHolderFactories.BaseViewHolder item) {
        markTryoutNoKiss();
        paletteAdapter.setSelectedPosition(item.getItemPosition());
        resetPanel();
        // The (Object) cast selects the overload that clears the contour effect in the registry to
        // null.
        BeautyEffectRegistry.getInstance().setEffect(BeautyMode.FACE_CONTOUR, (Object) null);
        return true;
    }

    @Override
    protected void resetPanel() {
        // The seek bars are hidden after the base reset. hideSeekBars needs showBarrier to have
        // created both of them first.
        super.resetPanel();
        hideSeekBars();
    }

    private void hideSeekBars() {
        highlightSeekBar.setVisibility(View.GONE);
        contourSeekBar.setVisibility(View.GONE);
    }

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return usageListener;
    }

    /**
     * Sends a face contour pattern event each time the feature room opens.
     */
    SkuPanel.FeatureRoomListener usageListener = new TryoutReporter() {
        @Override
        public void onOpen() {
            new FeatureEventLogger(YMKFeatures.EventFeature.FaceContourPattern).send();
        }
    };

    /**
     * Both seek bars are assigned in showBarrier, so they are null until setApplyEnabled has run.
     */
    private SeekBarUnit highlightSeekBar;
    private SeekBarUnit contourSeekBar;
    /**
     * True while a series pick should keep its product highlighted in the main menu.
     * refreshSelection resets it.
     */
    private boolean seriesSelected;

    @Override
    protected int getLayoutResId() {
        return R.layout.panel_unit_live_2gridview_onebrand_contour;
    }
}
