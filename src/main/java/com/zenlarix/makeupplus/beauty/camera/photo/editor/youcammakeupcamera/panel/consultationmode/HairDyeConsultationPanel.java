/*
 * Drives the live-camera hair dye panel in consultation mode. It lists hair palettes in the main
 * menu recycler view, keeps two seek bars for color and shine intensity, and turns the selected
 * palette plus both intensities into a hair color effect on the camera's live filter. setupMenus
 * fetches the first adapter. refreshPreview then creates the seek bars, builds, fills and attaches
 * a fresh adapter, wires its row triggers and reapplies any selection. Picking a color row loads
 * that palette's default intensities before the filter is rebuilt, and picking the none row hides
 * the seek bars.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKHairCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKTryoutEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.CameraBasePanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.BaseMakeupPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.hairdye.HairDyePanel;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.HairColorSetting;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import io.reactivex.functions.Action;
import io.reactivex.internal.functions.Functions;

public final class HairDyeConsultationPanel extends BaseConsultationPanel {

    private RecyclerView recyclerView;
    /**
     * Replaced by a new instance on every initPanel call, so read this field after refreshIfReady
     * instead of holding an older reference.
     */
    protected ColorListAdapter<?, ?> adapter;

    /**
     * Both seek bars are created in bindRecyclerView and stay null until refreshPreview first
     * runs; setSeekBarsProgress guards against that.
     */
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shineSeekBar;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_live_cam_base_hair_dye, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hair dye flag is toggled only on devices PreferenceHelper does not report as
        // supported; onDestroy clears the same flag under the same check, so the two conditions
        // must stay identical.
        if(!PreferenceHelper.isSupportedDevice()) {
            getCameraCtrl().getEffectManager().getSettings().setHairDyeActive(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(!PreferenceHelper.isSupportedDevice()) {
            getCameraCtrl().getEffectManager().getSettings().setHairDyeActive(false);
        }
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    /**
     * Builds and applies the hair dye effect from the selected palette and both seek bar values,
     * blocking until the effect controller finishes. It returns the camera's live filter on
     * success, and null when there is no filter, no menu selection, no resolvable color, or the
     * apply throws. It expects bindRecyclerView to have created both seek bars.
     */
    @Override
    protected CLMakeupLiveFilter createLiveFilter() {

        CLMakeupLiveFilter liveFilter = cameraView.getCamera().getLiveMakeupCtrl().getLiveFilter();

        if(liveFilter != null && isMenuSelected()){

            final List<YMKPrimitiveData.ColorValue> clValueList = new ArrayList<>();
            final HairColorSetting.Builder color = new HairColorSetting.Builder();
            String subMenuPanelName = adapter.getSelectedItem().getGuid();
            final YMKPrimitiveData.ColorValue colorValue = resolveFirstColor(skuUnit, getBeautyMode(), adapter);

            // With no color for the selection, the hair dye effect is cleared instead of leaving
            // the previous one on screen.
            if(colorValue == null){
                CameraBasePanel.resetEffect(cameraView, getBeautyMode());
                return null;
            }

            // One ColorValue carries both the color intensity and the shine intensity; the shine
            // value is also set on the builder below.
            colorValue.setIntensity(colorSeekBar.getProgress());
            colorValue.setShineIntensity(shineSeekBar.getProgress());
            clValueList.add(colorValue);
            // The hair color setting ties the palette GUID to the single-entry color list.
            color.add(HairColorSetting.create(Collections.singletonList(subMenuPanelName), clValueList));

            ApplyEffectCtrl.EffectBuilder builder = effectCtrl.getBuilderFactory().newBuilder(getBeautyMode()).setPatternId("").setPaletteId(subMenuPanelName).setColors(clValueList)
                    .setShineIntensity(shineSeekBar.getProgress())
                    .setHairColorSetting(color.build());
            // The setting is saved before the apply, so it is stored even when applyEffect later
            // fails.
            PanelDataCenter.saveLiveSetting(getBeautyMode(),builder.buildSetting(0));
            ApplyEffectCtrl.EffectConfig config = builder.build();
            try {
                // get() blocks the calling thread until the effect is applied, which includes the
                // seek bar callbacks that call this method.
                effectCtrl.applyEffect(config).get();
                return liveFilter;
            } catch (InterruptedException | ExecutionException ex) {
                // Failures are only logged and fall through to the final return null.
                Log.e("MultiBrandFoundationPanel","",ex);
            }
        }
        return null;
    }

    @Override
    protected void setupMenus() {
        super.setupMenus();
        // Only fetches the recycler view and an adapter; the adapter is filled, attached and wired
        // later in refreshPreview.
        initPanel();
    }

    @Override
    protected void refreshPreview() {
        // Seek bars must exist before refreshIfReady, because loadDefaultIntensities receives them
        // and skuUnit.setSeekBars is called here.
        bindRecyclerView();
        refreshIfReady();
        syncMenuSelection();
        // The template and filter are reapplied only when syncMenuSelection left a row selected.
        if (adapter.getSelectedPosition() != RecyclerView.NO_POSITION) {
            applyTemplate(adapter.getSelectedItem().getSku());
            loadFilterAsync();
        }
    }

    @Override
    protected ColorListAdapter<?, ?> getMenuAdapter() {
        return adapter;
    }

    @Override
    protected ColorListAdapter<?,?> getPaletteAdapter(){
        // Returns a new adapter on every call, so each initPanel discards the previous adapter,
        // its items and its selection.
        return new MultiBrandPaletteAdapter.LiveHairPaletteAdapter(getActivity());
    }

    @Override
    protected DataEditCenter.EditCenterListener getEditCenter() {
        return LiveMakeupDataFactory.getHairDyeListener();
    }

    /**
     * Hair dye has no patterns, so every pattern hook here does nothing or returns null.
     */
    @Override
    protected void onPatternChanged(int index) {
    }

    @Override
    protected MultiBrandPatternAdapter getPatternAdapter() { return null; }

    @Override
    protected RecyclerView getPatternRecyclerView() {
        return null;
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView livePanelPatternRecyclerView) {
        return null;
    }

    @Override
    protected boolean isAvailable() {
        return true;
    }

    /**
     * Opening the feature room sends no event here, unlike HighlightConsultationPanel, which logs
     * a feature event.
     */
    SkuPanel.FeatureRoomListener skuListener = new SkuPanelListener() {
        @Override
        public void onOpen() {
        }
    };

    @Override
    public SkuPanel.FeatureRoomListener getSkuListener() {
        return skuListener;
    }

    /**
     * Called from both setupMenus and refreshIfReady; each call rebinds the recycler view
     * reference and replaces the adapter.
     */
    private void initPanel(){
        recyclerView = getMainMenuRecyclerView();
        adapter = getPaletteAdapter();
    }

    private void refreshIfReady() {
        initPanel();
        new SkuUnit(skuUnit.getPanel()).attachWidget(adapter);
        // The new adapter is filled from skuUnit's palettes before it is attached, so the recycler
        // view never shows the empty adapter.
        adapter.setItems(skuUnit.getPalettes());
        recyclerView.setAdapter(adapter);

        loadSkuItems();

        // Completion is ignored on this path; errors go to the shared RxSchedulers.ON_ERROR
        // handler.
        HairDyePanel.loadDefaultIntensities(skuUnit, colorSeekBar, shineSeekBar).subscribe(Functions.EMPTY_ACTION, RxSchedulers.ON_ERROR);

    }

    private void loadSkuItems(){
        adapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder vh) {
                BaseMakeupPanel.markTryoutNoKiss();
                onPaletteChanged(vh.getItemPosition());
                return true;
            }
        });
        // The none row only selects itself and refreshes the panel, which hides both seek bars; it
        // does not call applyTemplate or loadFilterAsync itself.
        adapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder vh) {
                BaseMakeupPanel.markTryoutNoKiss();
                adapter.setSelectedPosition(vh.getItemPosition());
                refreshPanel();
                return true;
            }
        });
    }

    @Override
    protected void onPaletteChanged(int position) {
        adapter.setSelectedPosition(position);
        RecyclerViewUtils.scrollToPositionWithRetry(recyclerView, position);
        applyTemplate(adapter.getSelectedItem().getSku());
        // skuUnit gets the new palette before loadDefaultIntensities, which is handed skuUnit.
        skuUnit.setPalette(adapter.getSelectedItem().getSku());
        // The filter is rebuilt only once the default intensities finish loading, so
        // createLiveFilter reads the new palette's seek bar values rather than the previous
        // palette's.
        HairDyePanel.loadDefaultIntensities(skuUnit, colorSeekBar, shineSeekBar).subscribe(new Action() {
            @Override
            public void run() throws Exception {
                loadFilterAsync();
            }
        }, RxSchedulers.ON_ERROR);
    }
    @Override
    protected void refreshPanel() {
        super.refreshPanel();
        // Hides both seek bars after the base refresh; the none row reaches this path.
        setSeekBarsProgress(View.INVISIBLE);
    }

    /**
     * Creates new color and shine seek bars on the panel's view each time refreshPreview runs,
     * starts both at 50, and hands them to skuUnit.
     */
    private void bindRecyclerView() {
        // color seek bar
        colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(final int progress, final boolean isSuccess, final boolean fromSeekBar) {
                // A successful change rebuilds the filter synchronously on the calling thread; the
                // intensity event is sent only when fromSeekBar is false.
                if (isSuccess) {
                    createLiveFilter();
                    if (!fromSeekBar) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.COLOR_INTENSITY).send();
                    }
                }
            }
        };
        colorSeekBar.setProgress(50);
        colorSeekBar.setTitle(R.string.beautifier_color);

        // shine seek bar
        shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(final int progress, final boolean isSuccess, final boolean fromSeekBar) {
                // Mirrors the color seek bar, but sends the shine intensity event.
                if (isSuccess) {
                    createLiveFilter();
                    if (!fromSeekBar) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.SHINE_INTENSITY).send();
                    }
                }
            }
        };
        shineSeekBar.setProgress(50);
        shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);

        skuUnit.setSeekBars(colorSeekBar, shineSeekBar);
    }

    /**
     * Changes visibility only; the null check covers calls made before bindRecyclerView has
     * created the seek bars.
     */
    private void setSeekBarsProgress(final int visibility) {
        if (colorSeekBar == null || shineSeekBar == null) {
            return;
        }

        colorSeekBar.setVisibility(visibility);
        shineSeekBar.setVisibility(visibility);
    }

    @Override
    SkuUnit2.Builder createSeriesController() {
        return super.createSeriesController().setSupportedMode(SupportedMode.HAIR_DYE);
    }

    @Override
    YMKTryoutEvent.Page getPage(){
        return YMKTryoutEvent.Page.HAIR_CAM;
    }
}
