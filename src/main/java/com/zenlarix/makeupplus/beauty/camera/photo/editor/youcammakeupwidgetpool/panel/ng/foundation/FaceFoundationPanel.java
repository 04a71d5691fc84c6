/*
 * Runs the foundation editing panel. It shows a grid of palettes for the current SKU series, an
 * intensity seek bar, and a color picker. When the series changes, refreshAdapter loads the
 * palettes in the background and rebuilds the grid adapter, then refreshSelection picks a cell.
 * selectItem and resetSelection lead to refreshPanel, which writes FoundationSettings into the
 * edit center through saveFoundationSettings and submits a Stylist task. Grid position 0 stands
 * for no foundation. lastSkuMetadata records which SKU the grid was built for, and clearing it
 * forces a rebuild.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.foundation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.DirtyWorkUnitFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerConfig;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.guava.FutureHelper;
import com.pf.common.utility.AsyncLoader;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import w.dialogs.BusyIndicatorDialog;

public class FaceFoundationPanel
    extends EditingSessionPanel
{
    /**
     * Built while fields are initialised, with this panel passed in. The listener reads skuUnit
     * only later, through getSkuUnit, so it does not matter that skuUnit is still null here.
     */
    private final SkuPanel.FeatureRoomListener skuPanelListener = new FoundationSkuListener(this);
    /**
     * selectItem passes this to skuUnit.getColorIndices and moves the seek bar to the color value
     * that comes back. The builder is given a color value of 20.
     */
    public static final SkuUnit2.ColorIndices DEFAULT_CONFIG = new SkuUnit2.ColorIndices.Builder().setColorValue(20).build();
    private SkuUnit skuAdapterBinder;
    private ColorPickerUnit colorPicker;
    private RecyclerView colorGridView;
    private SeekBarUnit seekBarUnit;
    /**
     * Package-private so that FoundationSkuListener can return it.
     */
    SkuUnit2 skuUnit;
    /**
     * The SKU the current adapter was built for. refreshAdapter rebuilds the grid whenever this
     * differs from the SKU unit's SKU, so setting it to null forces a rebuild. COLOR taps are
     * ignored while it is null.
     */
    private SkuMetadata lastSkuMetadata;
    private FaceFoundationAdapter faceAdapter;
    private FoundationBubbleUnit foundationHelper;

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.SKIN_TONER;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.panel_face_foundation, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // initViews has to run first, because initColorPicker hands seekBarUnit to the picker and
        // calls getEditCenter-based updates that touch colorPicker.
        initViews();
        initColorPicker();
    }

    private void initColorPicker()
    {
        ColorPickerUnit.EditCompareHandler editCompareHandler = new ColorPickerUnit.EditCompareHandler(this);
        colorPicker = ColorPickerUnit.create(this, new ColorPickerConfig() {
            @Override
            public void setColorList(List<YMKPrimitiveData.ColorValue> colors)
            {
                // Re-applies with commit and a full update, and passes false for
                // keepIntensityMode, so the intensity mode falls back to NORMAL.
                refreshPanel(true, true, false);
            }

            @Override
            public Completable loadColors()
            {
                // Marks the selected palette as adjusted in ColorPickerBuilder before re-preparing
                // it. reset clears the same mark.
                SkuUnit2.PaletteHolder paletteHolder = faceAdapter.getSelectedItem().getSku();
                ColorPickerBuilder.getInstance().markAdjusted(paletteHolder.getSkuGuid(), paletteHolder.getPaletteGuid());
                return buildApplyCompletable();
            }

            @Override
            public void confirmUpload()
            {
                persistColors();
            }

            @Override
            public void refreshDisplay()
            {
                faceAdapter.refreshItems();
            }

            @Override
            public void reset()
            {
                // If no default colors are stored for the item, reset does nothing. Otherwise the
                // defaults go into the picker, the adjusted mark is cleared, and the palette is
                // re-prepared under a busy indicator. On the main thread the settings are then
                // saved and the picker is told of the colors. The busy session closes on success
                // and on failure.
                SkuUnit2.PaletteHolder paletteHolder = faceAdapter.getSelectedItem().getSku();
                DataEditCenter.FoundationSettings foundationSettings = buildEditCenter().getFoundationSettings();
                final List colors = foundationSettings.getColors();
                if (CollectionUtils.isEmpty(colors)) {
                    return;
                }
                updateColorPicker(foundationSettings);
                BusySession busy = beginBusy();
                ColorPickerBuilder.getInstance().clearAdjusted(paletteHolder.getSkuGuid(), paletteHolder.getPaletteGuid());
                addDisposable(buildApplyCompletable().observeOn(AndroidSchedulers.mainThread()).doFinally(busy::close).subscribe(() -> applyPalette(paletteHolder, colors), throwable -> logResetFailure(throwable)));
            }

            private void applyPalette(SkuUnit2.PaletteHolder paletteHolder, List colors)
                throws Exception
            {
                // The first default color becomes the foundation color. keepIntensityMode is true,
                // so a customized intensity mode survives the reset.
                saveFoundationSettings(paletteHolder, (YMKPrimitiveData.ColorValue)colors.get(0), true);
                onColorsChanged(colors);
            }

            private void logResetFailure(Throwable throwable)
                throws Exception
            {
                Log.e("FaceFoundationPanel", "[onReset] failed.", throwable);
            }

            @Override
            public void openCamera()
            {
                // Opens the camera for the selected grid item. The feature type, series GUID and
                // item GUID are passed as extras, and the back-target flag is keyed by a string
                // resource.
                YMKPrimitiveData.ProductDataItem productDataItem = (YMKPrimitiveData.ProductDataItem)faceAdapter.getSelectedItem().getSku().getData();
                FaceFoundationPanel panel = FaceFoundationPanel.this;
                panel.startActivity(new Intent(panel.getContext(), CameraActivity.class).putExtra(FaceFoundationPanel.this.getResources().getString(R.string.BACK_TARGET_FINISH), true).putExtra("SkuType", FaceFoundationPanel.this.getBeautyMode().getFeatureType().toString()).putExtra("SkuGuid", skuUnit.getSku().getGuid()).putExtra("SkuItemGuid", productDataItem.getGuid()).putExtra("PaletteGuid", productDataItem.getGuid()));
            }

            @Override
            public void pressDown()
            {
                // Shows the comparison using the edit center from buildEditCenter, which holds the
                // stored default colors where they exist.
                editCompareHandler.show(colorPicker, buildEditCenter());
            }

            @Override
            public void pressUp()
            {
                editCompareHandler.hide(colorPicker);
            }

            Completable buildApplyCompletable()
            {
                // Moves the seek bar to the intensity of the picker's selected color. It then
                // copies the picker colors into the selected grid cell, redraws that cell, and
                // returns the work that prepares palette data for the selected product.
                seekBarUnit.setProgress(colorPicker.getColors().get(colorPicker.getSelectedIndex()).getIntensity());
                ColorListAdapter.ColorItem colorItem;
                if (faceAdapter.hasSelection())
                {
                    colorItem = faceAdapter.getSelectedItem();
                    colorItem.setItems(colorPicker.getColors());
                    faceAdapter.refreshItem(faceAdapter.getSelectedPosition());
                }
                return PanelDataCenter.preparePalette((YMKPrimitiveData.ProductDataItem)faceAdapter.getSelectedItem().getSku().getData(), getEditCenter().getSessionInfo(), getBeautyMode());
            }

            DataEditCenter buildEditCenter()
            {
                YMKPrimitiveData.ProductDataItem productDataItem = (YMKPrimitiveData.ProductDataItem)faceAdapter.getSelectedItem().getSku().getData();
                // Builds a second DataEditCenter from the current one. When default colors are
                // stored for the item, its foundation colors and intensity are replaced. The
                // intensity is taken from the first default color.
                DataEditCenter editCenter = new DataEditCenter(getEditCenter());
                List defaultColors = ColorPickerRepository.getInstance().getColors(productDataItem.getGuid(), YMKPrimitiveData.ColorSource.DEFAULT.getKey());
                if (!CollectionUtils.isEmpty(defaultColors))
                {
                    DataEditCenter.FoundationSettings foundationSettings = editCenter.getFoundationSettings();
                    foundationSettings.setColors(defaultColors);
                    foundationSettings.setIntensity(((YMKPrimitiveData.ColorValue)defaultColors.get(0)).getIntensity());
                    editCenter.setFoundationSettings(foundationSettings);
                }
                return editCenter;
            }

            void persistColors()
            {
                // Saves the current foundation colors as the item's default entry only when none
                // exists yet, so the first confirmed set is what reset returns to. Before saving,
                // every color is given the settings' intensity, cast to int.
                DataEditCenter.EditCenterListener foundationSettings = getEditCenter().getFoundationSettings();
                if (foundationSettings == null) {
                    return;
                }
                if (!ColorPickerRepository.getInstance().contains(foundationSettings.getSkuItemGuid(), YMKPrimitiveData.ColorSource.DEFAULT.getKey()))
                {
                    List<YMKPrimitiveData.ColorValue> colors = foundationSettings.getColors();
                    for (YMKPrimitiveData.ColorValue colorValue : colors)
                    {
                        colorValue.setIntensity((int)foundationSettings.getIntensity());
                    }
                    ColorPickerRepository.ColorPaletteData paletteData = new ColorPickerRepository.ColorPaletteData.ColorPaletteDataBuilder().setBeautyMode(getBeautyMode()).setPaletteGuid(foundationSettings.getSkuItemGuid()).setPatternGuid(YMKPrimitiveData.ColorSource.DEFAULT.getKey()).setColors(colors).build();
                    ColorPickerRepository.getInstance().save(paletteData);
                }
            }
        });
        // The picker drives this panel's single seek bar.
        colorPicker.setSeekBarUnits(new SeekBarUnit[] { seekBarUnit });
        // Syncs the picker once at start-up, but only when foundation settings already exist.
        if  (getEditCenter().getFoundationSettings() != null) {
            updateColorPicker(getEditCenter().getFoundationSettings());
        }
    }

    private void updateColorPicker(DataEditCenter.FoundationSettings settings)
    {
        // The picker's buttons are enabled only when the settings have colors and a real SKU
        // rather than NO_SKU_METADATA. In the other case the buttons are disabled and the picker's
        // colors are left unchanged.
        if ((!CollectionUtils.isEmpty(settings.getColors())) && (settings.getSkuMetadata() != SkuManager2.NO_SKU_METADATA))
        {
            colorPicker.setColors(settings.getColors());
            colorPicker.setButtonsEnabled(true);
            return;
        }
        colorPicker.setButtonsEnabled(false);
    }

    private void initViews()
    {
        colorGridView = ((RecyclerView)findView(R.id.colorGridView));
        // Item animations are off, so the refreshItem calls redraw cells without change
        // animations.
        colorGridView.setItemAnimator(null);
        this.seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(getView())
        {
            @Override
            protected void onProgressApplied(int progress, boolean fromUser, boolean uiTouch)
            {
                // Only changes made by the user are applied. fullUpdate is !uiTouch: while uiTouch
                // is true, a light task without reload or history is sent. commit is false, and
                // keepIntensityMode is true so a customized mode is kept.
                if (fromUser)
                {
                    FaceFoundationPanel.logApplyEvent();
                    refreshPanel(false, uiTouch ^ true, true);
                }
            }
        };
        // The listener wraps seek bar work in a busy indicator that shows the processing text.
        this.seekBarUnit.setListener(DirtyWorkUnitFactory.createForEditView(this).withVariant(BusyIndicatorDialog.Text.PROCESSING.stringResId).apply());
        skuUnit = new SkuUnit2.Builder(this).setSeriesListener(new SkuUnit2.SeriesListener()
        {
            @Override
            public void onSeriesChange(SkuUnit2 unit, SkuMetadata skuMetadata, boolean fromUser)
            {
                // A series change resets the selection, because reset is true and the edit center
                // is null. If the grid has to be rebuilt, that happens asynchronously, so setSkuId
                // can run before the palettes have loaded.
                syncSkuUnit(unit);
                refreshAdapter(true, false, null, FinishCallback.NO_OP);
                colorPicker.setSkuId(skuMetadata.getGuid());
            }
        }).setSeekBar(0, this.seekBarUnit).useDefaults().build();
        skuAdapterBinder = new SkuUnit(skuUnit.getPanel());
        foundationHelper = new FoundationBubbleUnit(this);
    }

    /**
     * When reset is false and an edit center is given, the seek bar first takes the primary color
     * intensity of its SKIN_TONER item. If the SKU is unchanged, the selection is refreshed and
     * finishCallback runs at once. Otherwise a new adapter with tap listeners is built and the
     * palettes load in the background under a busy session.
     */
    private void refreshAdapter(boolean reset, boolean apply, DataEditCenter editCenter, FinishCallback finishCallback)
    {
        if ((!reset) && (editCenter != null))
        {
            DataEditCenter.EditCenterListener settings = editCenter.getEditItem(BeautyMode.SKIN_TONER);
            if (settings != null) {
                seekBarUnit.setProgress(getIntensity(settings));
            }
        }
        SkuMetadata skuMetadata = skuUnit.getSku();
        if (!SkuMetadata.isSame(lastSkuMetadata, skuMetadata))
        {
            faceAdapter = new FaceFoundationAdapter(getActivity());
            // Tapping a NONE cell hides the bubbles. A different cell then resets the selection to
            // that position and applies it.
            faceAdapter.setTriggerListener(FaceFoundationAdapter.ViewType.NONE.ordinal(), new ViewHolderFactories.ItemTriggerListener()
            {
                @Override
                public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder)
                {
                    foundationHelper.hideAll();
                    if (holder.getItemPosition() != faceAdapter.getSelectedPosition())
                    {
                        FaceFoundationPanel.logApplyEvent();
                        resetSelection(holder.getItemPosition(), false, true);
                    }
                    return true;
                }
            });
            faceAdapter.setTriggerListener(FaceFoundationAdapter.ViewType.COLOR.ordinal(), new ViewHolderFactories.ItemTriggerListener()
            {
                @Override
                public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder)
                {
                    // Returns false, so the tap is not handled, until a palette load has
                    // succeeded, because lastSkuMetadata is only set in onSuccess.
                    if (lastSkuMetadata == null) {
                        return false;
                    }
                    foundationHelper.updateCushion(lastSkuMetadata);
                    if (holder.getItemPosition() != faceAdapter.getSelectedPosition())
                    {
                        FaceFoundationPanel.logApplyEvent();
                        selectItem(holder.getItemPosition(), false, true);
                    }
                    return true;
                }
            });
            FutureHelper.addCallback(loadPalettesAsync(), new FaceFoundationTask<List<SkuUnit2.PaletteHolder>>(beginBusy())
            {
                @Override
                public void onSuccess(List<SkuUnit2.PaletteHolder> palettes)
                {
                    faceAdapter.setItems(skuUnit.getPalettes());
                    colorGridView.setAdapter(skuAdapterBinder.attachWidget(faceAdapter));
                    // skuMetadata was captured when refreshAdapter was called. If the load fails,
                    // onSuccess never runs: lastSkuMetadata stays unchanged, so the next call
                    // rebuilds again, and finishCallback is never invoked.
                    lastSkuMetadata = skuMetadata;
                    refreshSelection(reset, apply, editCenter);
                    finishCallback.onFinished();
                }
            });
            return;
        }
        refreshSelection(reset, apply, editCenter);
        finishCallback.onFinished();
    }

    private void refreshSelection(boolean reset, boolean apply, DataEditCenter editCenter)
    {
        boolean keepIntensityMode;
        // The intensity mode is kept only when the given edit center holds foundation settings
        // whose mode is customized.
        if ((editCenter != null) && (editCenter.getFoundationSettings() != null) && (editCenter.getFoundationSettings().getIntensityMode().isCustomized())) {
            keepIntensityMode = true;
        } else {
            keepIntensityMode = false;
        }
        // A reset with no foundation settings selects position 0, which means none. Otherwise the
        // SKU unit's current palette is looked up in the grid. For example, a palette that is not
        // listed gives -1, which becomes 0, so the none cell is selected and applied as requested.
        if ((reset) && ((editCenter == null) || (editCenter.getFoundationSettings() == null))) {
            resetSelection(0, keepIntensityMode , apply);
        } else {
            int i = faceAdapter.indexOfSku(skuUnit.getPalette());
            if (i == -1) {
                i = 0;
            }
            if (i >= 0) {
                selectItem(i, keepIntensityMode , apply);
            }
        }
        // Bubbles are hidden for the none cell. For any other cell the cushion bubble is updated
        // for the loaded SKU.
        if (isNoneSelected()) {
            foundationHelper.hideAll();
        } else {
            foundationHelper.updateCushion(lastSkuMetadata);
        }
    }

    @Override
    protected Completable prepareTemplate(TemplateData templateData)
    {
        // The boolean from loadSkuUnit becomes refreshAdapter's reset flag. The Completable
        // returned here completes as soon as refreshAdapter has been called, so a background
        // palette load and applyCurrentSku may finish later.
        return loadSkuUnit(skuUnit).flatMapCompletable(loaded -> resumeAfterLoad(loaded));
    }

    private CompletableSource resumeAfterLoad(Boolean loaded)
        throws Exception
    {
        refreshAdapter(loaded.booleanValue(), false, getEditCenter(), () -> applyCurrentSku());
        return Completable.complete();
    }

    /**
     * Runs once the grid is ready. It points the picker at the SKU, syncs the SKU unit, and hides
     * the seek bar and product when nothing is selected.
     */
    private void applyCurrentSku()
    {
        colorPicker.setSkuId(skuUnit.getSku().getGuid());
        syncSkuUnit(skuUnit);
        if (isNoneSelected()) {
            resetSeekBar();
        }
    }

    private ListenableFuture<List<SkuUnit2.PaletteHolder>> loadPalettesAsync()
    {
        // Wraps the AsyncLoader callbacks in a ListenableFuture. The palette list resolves the
        // future, and a failure is logged and then set as the future's exception.
        final SettableFuture future = SettableFuture.create();
        new AsyncLoader<Void, Void, List<SkuUnit2.PaletteHolder>>() {
            @Override
            protected List<SkuUnit2.PaletteHolder> doInBackground(Void... params)
                throws Throwable
            {
                return skuUnit.getPalettes();
            }
        }.execute(new AsyncLoader.AsyncLoaderCallback<List<SkuUnit2.PaletteHolder>>()
        {
            @Override
            public void onSuccess(AsyncLoader<?, ?, List<SkuUnit2.PaletteHolder>> loader, List<SkuUnit2.PaletteHolder> palettes)
            {
                future.set(palettes);
            }

            @Override
            public void onFailure(AsyncLoader<?, ?, List<SkuUnit2.PaletteHolder>> loader, Throwable throwable)
            {
                Log.e("FaceFoundationPanel", "getPalettes", throwable);
                future.setException(throwable);
            }
        }, new Void[0]);
        return future;
    }

    /**
     * Grid position 0 is the no-foundation cell.
     */
    private boolean isNoneSelected()
    {
        return faceAdapter.getSelectedPosition() == 0;
    }

    private void selectItem(int position, boolean keepIntensityMode, boolean apply)
    {
        // Nothing happens, not even a scroll, unless setSelectedPosition returns true.
        if (faceAdapter.setSelectedPosition(position))
        {
            faceAdapter.setSelectedIndex(position, keepIntensityMode);
            ColorListAdapter.ColorItem colorItem = faceAdapter.getItemAt(position);
            skuUnit.setPalette(colorItem.getSku());
            if (apply) {
                // The seek bar is set before refreshPanel, because refreshPanel reads the
                // intensity from getProgress.
                seekBarUnit.setProgress(skuUnit.getColorIndices(DEFAULT_CONFIG).getColorValue());
                refreshPanel(true, true, keepIntensityMode);
            }
            RecyclerViewUtils.scrollToPosition(colorGridView, position);
        }
    }

    /**
     * Unlike selectItem, this always updates the adapter, resets the SKU unit's selection,
     * scrolls, and finally hides the seek bar and product.
     */
    private void resetSelection(int position, boolean keepIntensityMode, boolean apply)
    {
        faceAdapter.setSelectedPosition(position);
        faceAdapter.setSelectedIndex(position, keepIntensityMode);
        skuUnit.resetSelection();
        if (apply) {
            refreshPanel(true, true, keepIntensityMode);
        }
        RecyclerViewUtils.scrollToPosition(colorGridView, position);
        resetSeekBar();
    }

    private void resetSeekBar()
    {
        hideProduct();
        // The bar is hidden but keeps its layout space.
        seekBarUnit.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onReload()
    {
        // Clearing the recorded SKU makes refreshAdapter rebuild the grid from scratch without
        // resetting the selection.
        lastSkuMetadata = null;
        refreshAdapter(false, false, null, FinishCallback.NO_OP);
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event)
    {
        super.onImageStateChanged(event);
        SessionState sessionState = event.getSessionState();
        if (!event.isImageChanged()) {
            return;
        }
        // Only image changes matter. The session state is loaded into the SKU unit first, and the
        // panel is refreshed only once that has completed.
        addDisposable(skuUnit.pickSession(sessionState).subscribe(() -> onSessionStateChanged(sessionState), throwable -> Log.e("FaceFoundationPanel", "[onImageStateChanged] pickSession failed.", throwable)));
    }

    private void onSessionStateChanged(SessionState sessionState)
        throws Exception
    {
        syncSkuUnit(skuUnit);
        // Uses the session's own edit center and does not reset the selection. The state is on the
        // photo already, so the selection is shown without being applied again.
        refreshAdapter(false, false, sessionState.getDataEditState(), FinishCallback.NO_OP);
    }

    @Override
    public void onDestroyView()
    {
        // Clearing it here means a recreated view rebuilds its grid on the next refresh.
        lastSkuMetadata = null;
        super.onDestroyView();
    }

    private static int getIntensity(DataEditCenter.EditCenterListener settings)
    {
        return settings.getPrimaryColor().getIntensity();
    }

    private void refreshPanel(boolean commit, boolean fullUpdate, boolean keepIntensityMode)
    {
        // A cell above 0 uses the first color of its palette at the seek bar's intensity: position
        // 3 with progress 60 gives that palette's first color at 60. Position 0 or below uses an
        // EMPTY palette and color 0 at intensity 0.
        int i = faceAdapter.getSelectedPosition();
        SkuUnit2.PaletteHolder paletteHolder;
        YMKPrimitiveData.ColorValue colorValue;
        if (i > 0)
        {
            paletteHolder = faceAdapter.getItemAt(i).getSku();
            List<YMKPrimitiveData.ColorValue> colors = PanelDataCenter.getColors((YMKPrimitiveData.ProductDataItem)paletteHolder.getData());
            colorValue = new YMKPrimitiveData.ColorValue(colors.get(0));
            colorValue.setIntensity(seekBarUnit.getProgress());
        }
        else
        {
            paletteHolder = SkuUnit2.PaletteHolder.EMPTY;
            colorValue = new YMKPrimitiveData.ColorValue(0);
            colorValue.setIntensity(0);
        }
        syncSkuUnit(skuUnit);
        // Pending picker colors take priority: their first color and its own intensity are saved,
        // and the picker is not refreshed. Otherwise the computed color is saved and the picker is
        // updated to match.
        if (colorPicker.consumePending())
        {
            colorValue = new YMKPrimitiveData.ColorValue(colorPicker.getColors().get(0));
            colorValue.setIntensity(colorPicker.getColors().get(0).getIntensity());
            saveFoundationSettings(paletteHolder, colorValue, keepIntensityMode);
        }
        else
        {
            saveFoundationSettings(paletteHolder, colorValue, keepIntensityMode);
            updateColorPicker(getEditCenter().getFoundationSettings());
        }
        // A full update asks for reload, makeup and history, and uses Stylist's task callback.
        // Otherwise a plain task with no callback is sent. The commit flag is passed through in
        // both cases.
        Object task = (fullUpdate ? BeautifierTaskInfo.builder().reload().makeup().history() : BeautifierTaskInfo.builder()).build();
        task = new Stylist.StylistTask.Builder(new DataEditCenter(getEditCenter()), (BeautifierTaskInfo)task).setCallback(fullUpdate ? Stylist.getInstance().taskCallback : null).setCommit(commit).build();
        applyStyle((Stylist.StylistTask)task);
    }

    private void saveFoundationSettings(SkuUnit2.PaletteHolder paletteHolder, YMKPrimitiveData.ColorValue colorValue, boolean keepIntensityMode)
    {
        // With the none cell selected, the settings carry NO_SKU_METADATA, which keeps the
        // picker's buttons disabled. The mode is NORMAL unless keepIntensityMode is set and
        // settings already exist, in which case their mode is copied. The new settings replace the
        // old ones in the edit center.
        DataEditCenter.FoundationSettings foundationSettings = new DataEditCenter.FoundationSettings(isNoneSelected() ? SkuManager2.NO_SKU_METADATA : paletteHolder.getMetadata());
        foundationSettings.setPaletteGuid(paletteHolder.getPaletteGuid());
        foundationSettings.setColor(colorValue);
        foundationSettings.setIntensity(colorValue.getIntensity());
        YMKPrimitiveData.FoundationIntensityMode intensityMode = YMKPrimitiveData.FoundationIntensityMode.NORMAL;
        if ((keepIntensityMode) && (getEditCenter().getFoundationSettings() != null)) {
            intensityMode = getEditCenter().getFoundationSettings().getIntensityMode();
        }
        foundationSettings.setIntensityMode(intensityMode);
        getEditCenter().setFoundationSettings(foundationSettings);
    }

    void increaseIntensity()
    {
        // Steps the intensity up by 20, capped at 100. For example, 90 becomes 100, and at 100
        // nothing is applied.
        int i = seekBarUnit.getProgress();
        if (i < 100)
        {
            i = Math.min(i + 20, 100);
            seekBarUnit.setProgress(i);
            refreshPanel(true, true, false);
        }
    }

    @Override
    public void onIndexChanged(SkuUnit2 unit, int index)
    {
        super.onIndexChanged(unit, index);
        // The cushion bubble is shown for any non-zero index while no adapter exists yet, or while
        // a palette cell is selected. Otherwise all bubbles are hidden.
        if ((index != 0) && ((faceAdapter == null) || (!isNoneSelected()))) {
            foundationHelper.updateCushion(unit.getSku());
        } else {
            foundationHelper.hideAll();
        }
    }

    @Override
    public SkuPanel.FeatureRoomListener getFeatureRoomListener()
    {
        return skuPanelListener;
    }

    private static void logApplyEvent()
    {
        YMKApplyBaseEvent.markApplied();
    }

    // Closes the busy indicator once the future callback has run.
    private static abstract class FaceFoundationTask<Result>
        extends FutureCallbackAdapter<Result>
    {
        /**
         * Closed in onComplete.
         */
        final BusySession busySession;

        FaceFoundationTask(BusySession session)
        {
            busySession = session;
        }

        @Override
        public void onComplete()
        {
            busySession.close();
        }
    }

    /**
     * Run by refreshAdapter once the selection has been refreshed, either at once or after the
     * palette load. NO_OP is used where the caller has nothing further to do.
     */
    private static abstract interface FinishCallback
    {
        public static final FinishCallback NO_OP = new FinishCallback() {
            @Override
            public void onFinished() {
                // do nothing
            }
        };

        public abstract void onFinished();
    }
}
