/*
 * Drives the eyelash and mascara editing panel. Two controllers each own a SKU unit, a tab unit
 * switches between them, and they share one intensity slider and one color picker. When a template
 * is prepared, both SKU units load in parallel and combineResults picks the tab and what to apply;
 * the eyelash controller then refreshes before the mascara controller, and the active SKU unit
 * refreshes last. The field currentSubType decides which SKU unit the slider, the picker and the
 * apply path act on. Applying loads pattern, palette, colors and intensity into the Stylist
 * singleton, rebuilds the edit state and runs a reloading beautifier task, recording history only
 * when committing.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyelashes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.DirtyWorkUnitFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.FeatureTabUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SeekBarUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.CameraActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerBuilder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.futures.FutureHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import w.dialogs.BusyIndicatorDialog;

public class EyelashesPanel2 extends EditingSessionPanel.BasePanel {

    private static final String TAG = "EyelashesPanel";
    /**
     * Controller for the eyelash tab, built in initEyelashUnit from onActivityCreated; it stays
     * null until then, so prepareTemplate and onImageStateChanged depend on the view having been
     * created.
     */
    EyelashesController eyelashUnit;
    MascaraPanelController mascaraUnit;
    /**
     * Sub type the shared slider, color picker and apply path act on. It starts as NONE and is
     * reassigned by updateSubType, showEyelashes, showMascaraItems, onImageStateChanged and
     * setCurrentSkuUnit; the last of these only ever writes EYELASHES or MASCARA.
     */
    ItemSubType currentSubType = ItemSubType.NONE;
    private ViewFlipper categoryFlipper;
    EyelashTabUnit tabUnit;
    private SeekBarUnit intensitySeekBar;
    /**
     * Set from outside through setReloadPending and consumed at most once by onResume, which
     * re-applies the eyelash selection; prepareTemplate clears it so a template load leaves no
     * queued reload behind.
     */
    private boolean reloadPending;
    /**
     * Cleared on every onResume; the first tab selection after that sets it and calls
     * skuListener.onOpen, so onOpen fires once per resume rather than once per tab click.
     */
    private boolean needsRefresh;
    /**
     * True when prepareTemplate found no edit state; in the shown code it is only logged and can
     * be overridden through setFromOriginal.
     */
    private boolean fromOriginal;
    ColorPickerUnit colorPicker;
    /**
     * Listener handed out by getFeatureRoomListener; it reports the eyelash controller's SKU unit
     * as primary and the mascara controller's as secondary, and picks the feature event from the
     * selected tab.
     */
    private final SkuPanel.FeatureRoomListener skuListener = new EditingSessionPanel.BasePanelListener() {
        @Override
        public void sendFeatureEvent() {
            // getSelectedSubType reports EYELASHES only when the eyelash tab index is selected, so
            // with no tab selected (index -1) it reports MASCARA and the Eyelashes event is sent.
            switch (tabUnit.getSelectedSubType()) {
                case EYELASHES:
                    new FeatureEventLogger(YMKFeatures.EventFeature.FakeEyelashes).send();
                    break;
                case MASCARA:
                    new FeatureEventLogger(YMKFeatures.EventFeature.Eyelashes).send();
                    break;
            }
        }

        @Override
        public SkuUnit2 getSkuUnit() {
            return eyelashUnit.getSkuManager();
        }

        @Override
        protected SkuUnit2 getSecondarySkuUnit() {
            return mascaraUnit.getSkuManager();
        }
    };

    public EyelashesPanel2() {
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected Completable prepareTemplate(final TemplateData templateData) {
        // Drops any reload queued for onResume, so the next resume does not re-apply the eyelash
        // selection over this template.
        reloadPending = false;
        // Captured before either SKU unit loads, while the edit state still reflects the session
        // that existed before this template.
        fromOriginal = hasNoSession();

        // currentSubType must be settled before the zip, because combineResults reads it to decide
        // which unit gets applied.
        updateSubType(templateData);

        // Single.zip subscribes to both loads and calls combineResults only after each has
        // emitted; if either load fails, the returned Completable errors and combineResults never
        // runs. The Boolean result is discarded by ignoreElement.
        return Single.zip(loadSkuUnit(eyelashUnit.getSkuManager()), loadSkuUnit(mascaraUnit.getSkuManager()),
                (eyelashNeedsApply, mascaraNeedsApply) -> combineResults(eyelashNeedsApply, mascaraNeedsApply)
        ).ignoreElement();
    }

    /**
     * Decides which SKU unit to apply, selects the matching tab, then chains the eyelash refresh
     * and the mascara refresh before picking the active unit; the Boolean it returns is always
     * true.
     */
    private Boolean combineResults(Boolean eyelashNeedsApply, Boolean mascaraNeedsApply) throws Exception {
        boolean applyEyelashes = false;
        boolean needsMascara = false;

        // Only the unit matching currentSubType may apply, and NONE counts as eyelashes. Example:
        // both loads return true with currentSubType MASCARA gives applyEyelashes false and
        // needsMascara true; with EYELASHES or NONE it gives true and false.
        applyEyelashes = eyelashNeedsApply && this.currentSubType != ItemSubType.MASCARA;
        needsMascara = mascaraNeedsApply && this.currentSubType == ItemSubType.MASCARA;
        final boolean needsApply = applyEyelashes || needsMascara;
        // isQuickLaunchPending holds only when quick launch is enabled, the eyelash SKU list is
        // empty and the mascara one is not; the override then forces a mascara-only apply whatever
        // currentSubType is.
        if (needsApply && isQuickLaunchPending()) {
            // Quick launch with only a mascara selected: switch to the mascara tab.
            tabUnit.selectTab(tabUnit.mascaraTab);
            applyEyelashes = false;
            needsMascara = true;
        } else {
            selectTabForType(currentSubType);
        }
        // Tabs were disabled in initTabs and are enabled only here, after both SKU loads have
        // finished.
        tabUnit.setTabsEnabled(true);
        Log.debug(TAG, "skuUnit first subType: " + currentSubType);
        Log.debug(TAG, "isFromOriginal: " + fromOriginal);
        Log.debug(TAG, "isNeedApplyEyelashes: " + applyEyelashes);
        Log.debug(TAG, "isNeedApplyMascara: " + needsMascara);

        // Copied into a final local because the anonymous listener below can only capture
        // effectively final variables, and needsMascara is reassigned above.
        final boolean applyMascara = needsMascara;
        // The mascara refresh is started from the eyelash callback, so it always runs after the
        // eyelash controller finishes. The second argument is true when the eyelash sub type is
        // current or its panel is already open.
        eyelashUnit.applySelection(applyEyelashes, currentSubType == ItemSubType.EYELASHES || isEyelashPanelOpen(),
                false, false, new EyelashesController.Callback() {
                    @Override
                    public void onFinished() {
                        mascaraUnit.refreshPalettes(applyMascara, currentSubType == ItemSubType.MASCARA || isMascaraPanelOpen(),
                                false, new MascaraPanelController.FinishListener() {
                                    @Override
                                    public void onFinished() {
                                        // currentSubType is read when this callback runs, not when
                                        // combineResults started, so a tab change made in between
                                        // decides which unit is refreshed here.
                                        SkuUnit2 skuUnit;
                                        if (currentSubType == ItemSubType.EYELASHES) {
                                            skuUnit = eyelashUnit.getSkuManager();
                                        } else {
                                            skuUnit = mascaraUnit.getSkuManager();
                                        }
                                        skuUnit.refreshUi();
                                        // Points the color picker at the SKU of whichever unit was
                                        // chosen just above.
                                        colorPicker.setSkuId(skuUnit.getSku().getGuid());

                                        // When nothing was applied no apply path will move the
                                        // slider, so it is reset from the saved edit state, or to
                                        // 75 when there is none.
                                        if (!needsApply) {
                                            refreshIntensity();
                                        }
                                        // May switch currentSubType to the other unit when exactly
                                        // one panel is open or the current unit has no selection.
                                        updateCurrentSkuUnit();
                                        // When hasBothSelected or isNoneSelected holds, the first
                                        // item of the tab now showing is selected, and needsApply
                                        // decides whether that selection is applied.
                                        if (hasBothSelected() || isNoneSelected()) {
                                            if (tabUnit.getSelectedSubType() == ItemSubType.EYELASHES) {
                                                EyelashesController controller = eyelashUnit;
                                                eyelashUnit.isPanelOpen();
                                                controller.selectPatternAt(0, needsApply, EyelashesController.Callback.NO_OP);
                                            } else {
                                                mascaraUnit.selectItem(0, needsApply, MascaraPanelController.FinishListener.NO_OP);
                                            }
                                        }
                                    }
                                });
                    }
                });
        return true;
    }

    private boolean isQuickLaunchPending() {
        // All three conditions must hold; an empty mascara list or a non-empty eyelash list keeps
        // the normal tab choice.
        return QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()
                && eyelashUnit.getSkuManager().isEmptySkus()
                && !mascaraUnit.getSkuManager().isEmptySkus();
    }

    private boolean hasNoSession() {
        // Opposite of hasSession; true before any edit state has been stored for this mode.
        return getEditCenter().getEditState() == null;
    }

    void setFromOriginal(boolean k) {
        this.fromOriginal = k;
    }

    void refreshIntensity() {
        // Uses the stored edit state intensity, truncated to int, or 75 when no edit state exists.
        setIntensity(getSavedIntensity(getEditCenter()));
    }

    void showMascara() {
        showSubPanel();
    }

    private void showMainPanel() {
        eyelashUnit.setPanelOpen(true);
    }

    private void showSubPanel() {
        mascaraUnit.setPanelOpen(true);
    }

    void showEyelash() {
        showMainPanel();
    }

    void selectEyelashSku(SkuUnit2.ChangeCallback callback) {
        // Both selectSku wrappers pass false as the first argument and forward the caller's
        // callback untouched.
        eyelashUnit.getSkuManager().selectSku(false, callback);
    }

    void selectMascaraSku(SkuUnit2.ChangeCallback callback) {
        mascaraUnit.getSkuManager().selectSku(false, callback);
    }

    void refreshMascara(MascaraPanelController.FinishListener listener) {
        // Reopens the mascara palettes without applying them (first argument false) and reports
        // through the given listener.
        mascaraUnit.refreshPalettes(false, true, false, listener);
    }

    /**
     * Three cases: a perfect session with the eyelash panel closed reselects the SKU; a no-SKU or
     * non-perfect session whose stored sub type is not eyelashes selects the default SKU; anything
     * else just shows the tab. Both callbacks show the tab, so a failed selection still switches
     * the view.
     */
    private void selectEyelashTab() {
        if (isPerfectSkuSession() && !eyelashUnit.isPanelOpen()) {
            eyelashUnit.getSkuManager().selectSku(false, new SkuUnit2.ChangeCallback() {
                @Override
                public void onSuccess() {
                    showEyelashes();
                }

                @Override
                public void onFailure() {
                    showEyelashes();
                }
            });
        } else if ((isNoSkuSession() || !isPerfectSkuSession()) && !getSessionSubTypeName().equals(ItemSubType.EYELASHES.getTypeName())) {
            eyelashUnit.getSkuManager().selectDefaultSku(true, new SkuUnit2.ChangeCallback() {
                @Override
                public void onSuccess() {
                    showEyelashes();
                }

                @Override
                public void onFailure() {
                    showEyelashes();
                }
            });
        } else {
            showEyelashes();
        }
    }

    /**
     * Closes an open eyelash panel and then, with the panel closed, shows the slider only when a
     * pattern is selected; it then makes eyelashes current, refreshes the SKU UI, retargets the
     * picker and scrolls to the selected row.
     */
    private void showEyelashes() {
        if (eyelashUnit.isPanelOpen()) {
            eyelashUnit.setPanelOpen(false);
        }
        if (!eyelashUnit.isPanelOpen()) {
            if (eyelashUnit.hasSelectedPattern()) {
                setIntensityVisible(true);
            } else {
                setIntensityVisible(false);
            }
        }
        currentSubType = ItemSubType.EYELASHES;
        eyelashUnit.getSkuManager().refreshUi();
        colorPicker.setSkuId(eyelashUnit.getSkuManager().getSku().getGuid());
        // The adapter is cast to ViewHolderFactories to read its selected position; both null
        // checks skip the scroll when the list or its adapter is not set up yet.
        if (eyelashUnit.recyclerView != null) {
            if (eyelashUnit.recyclerView.getAdapter() != null) {
                RecyclerViewUtils.scrollToPosition(eyelashUnit.recyclerView,
                        ((ViewHolderFactories) eyelashUnit.recyclerView.getAdapter()).getSelectedPosition());
            }
        }
    }

    private void selectMascaraTab() {
        if (isPerfectSkuSession() && !mascaraUnit.isPanelOpen()) {
            mascaraUnit.getSkuManager().selectSku(false, new SkuUnit2.ChangeCallback() {
                @Override
                public void onSuccess() {
                    showMascaraItems();
                }

                @Override
                public void onFailure() {
                    showMascaraItems();
                }
            });
        } else if ((isNoSkuSession() || !isPerfectSkuSession()) && !getSessionSubTypeName().equals(ItemSubType.MASCARA.getTypeName())) {
            mascaraUnit.getSkuManager().selectDefaultSku(true, new SkuUnit2.ChangeCallback() {
                @Override
                public void onSuccess() {
                    showMascaraItems();
                }

                @Override
                public void onFailure() {
                    showMascaraItems();
                }
            });
        } else {
            showMascaraItems();
        }
    }

    /**
     * Same flow as showEyelashes, except that an open mascara panel reselects the SKU manager's
     * palette instead of being closed, and the slider depends on a selected color.
     */
    private void showMascaraItems() {
        if (mascaraUnit.isPanelOpen()) {
            mascaraUnit.selectPalette(mascaraUnit.getSkuManager().getPalette());
        }
        if (!mascaraUnit.isPanelOpen()) {
            if (mascaraUnit.hasSelectedColor()) {
                setIntensityVisible(true);
            } else {
                setIntensityVisible(false);
            }
        }
        currentSubType = ItemSubType.MASCARA;
        mascaraUnit.getSkuManager().refreshUi();
        colorPicker.setSkuId(mascaraUnit.getSkuManager().getSku().getGuid());
        if (mascaraUnit.recyclerView != null) {
            if (mascaraUnit.recyclerView.getAdapter() != null) {
                RecyclerViewUtils.scrollToPosition(mascaraUnit.recyclerView,
                        ((ViewHolderFactories) mascaraUnit.recyclerView.getAdapter()).getSelectedPosition());
            }
        }
    }

    private boolean isNoSkuSession() {
        // Compares the metadata by reference against the SkuManager2 constant; with no edit state
        // it is false, so such a session counts as neither no-SKU nor perfect here.
        return getEditCenter().getEditState() != null
                && getEditCenter().getEditState().getSkuMetadata() == SkuManager2.NO_SKU_METADATA;
    }

    private boolean isPerfectSkuSession() {
        return getEditCenter().getEditState() != null
                && getEditCenter().getEditState().getSkuMetadata() == SkuManager2.PERFECT_METADATA;
    }

    private String getSessionSubTypeName() {
        // With no edit state it falls back to the NONE type name, which never equals the eyelashes
        // or mascara name, so the tab handlers take their default-SKU branch.
        return getEditCenter().getEditState() != null
                ? getEditCenter().getEditState().getSkuMetadata().getSubType()
                : ItemSubType.NONE.getTypeName();
    }

    void saveEyelashes() {
        // Copies the mascara pattern into the eyelash SKU unit only when the eyelash panel is
        // open, a mascara color is selected and PanelDataCenter marks that pattern as shared.
        if (eyelashUnit.isPanelOpen() && mascaraUnit.hasSelectedColor()
                && PanelDataCenter.isSharedPattern(mascaraUnit.getPattern().getId())) {
            eyelashUnit.getSkuManager().setPattern(mascaraUnit.getPattern());
        }
    }

    void saveMascara() {
        // Mirror of saveEyelashes: copies the eyelash palette into the mascara SKU unit only when
        // the mascara panel is open, an eyelash pattern is selected and the palette is shared.
        if (mascaraUnit.isPanelOpen() && eyelashUnit.hasSelectedPattern()
                && PanelDataCenter.isSharedPalette(eyelashUnit.getPalette().getId())) {
            mascaraUnit.getSkuManager().setPalette(eyelashUnit.getPalette());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting this lets the first tab selection after resume call skuListener.onOpen again.
        needsRefresh = false;
        if (reloadPending) {
            reloadPending = false;
            Log.debug(TAG, "onResume update eyelashMenu");
            // isPerfectSession is also true when there is no edit state, so a panel without a
            // session takes the first branch and passes true as the second argument.
            if (isPerfectSession()) {
                eyelashUnit.applySelection(false, true, true,
                        false, EyelashesController.Callback.NO_OP);
            } else {
                eyelashUnit.applySelection(false, false, true,
                        false, EyelashesController.Callback.NO_OP);
            }
        }
    }

    final void setReloadPending(boolean reload) {
        reloadPending = reload;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.panel_eyelash, group, false);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // initViews must run first: setupColorPicker hands intensitySeekBar to the picker and
        // reads it inside its callbacks.
        initViews();
        setupColorPicker();
    }

    private void setupColorPicker() {
        // Shows a before/after comparison while the picker is pressed and hides it on release,
        // using the edit center built by buildEditCenter.
        ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(this);
        // Every callback in this config acts on getCurrentSkuUnit, so the picker follows whichever
        // unit currentSubType and the selections point to at call time.
        this.colorPicker = ColorPickerUnit.create(this, new ColorPickerConfig() {
            @Override
            public void setColorList(List<YMKPrimitiveData.ColorValue> values) {
                // Stores the colors into the live edit state, which must already exist, then
                // applies the current SKU with the busy indicator shown and a history entry
                // recorded.
                storeColors(values);
                applySkuSelection(getCurrentSkuUnit(), true, true, EyelashesPanel.DoneCallback.NO_OP);
            }

            @Override
            public Completable loadColors() {
                // Marks the current palette as adjusted in ColorPickerBuilder before updating the
                // preview, keyed by the palette's SKU GUID and id.
                SkuUnit2.PaletteHolder palette = getCurrentSkuUnit().getPalette();
                ColorPickerBuilder.getInstance()
                        .markAdjusted(palette.getSkuGuid(), palette.getId());
                return prepareApply();
            }

            Completable buildPalettePreview(SkuUnit2 skuUnit) {
                // Rebuilds the preview palette from the unit's palette data and pattern data for
                // the current image and beauty mode.
                return PanelDataCenter.updatePalette(
                        (YMKPrimitiveData.ProductDataItem) skuUnit.getPalette().getData(),
                        (YMKPrimitiveData.Pattern) skuUnit.getPattern().getData(),
                        currentImageId(), getBeautyMode());
            }

            @Override
            public void confirmUpload() {
                saveColors();
            }

            @Override
            public void refreshDisplay() {
                // Only the mascara tab uses a color list adapter here, so only its selection is
                // cleared.
                if (currentSubType == ItemSubType.MASCARA) {
                    mascaraUnit.getAdapter().clearSelection();
                }
            }

            @Override
            public void reset() {
                // Reads colors from the copy made by buildEditCenter, which holds any repository
                // colors for the current palette and pattern; with no colors the reset does
                // nothing.
                DataEditCenter.EditCenterListener editState = buildEditCenter().getEditState();
                List values = editState.getColors();
                if (!CollectionUtils.isEmpty(values)) {
                    updateColorPicker(editState);
                    // Created with zero delay and no text; doFinally closes it whether the update
                    // succeeds or fails.
                    final BusySession busyIndicator = newTaskOptions(0L, 0);
                    // The adjusted mark is cleared using the metadata GUID and the SKU GUID of the
                    // edit state.
                    ColorPickerBuilder.getInstance()
                            .clearAdjusted(editState.getSkuMetadata().getGuid(), editState.getSkuGuid());
                    addDisposable(prepareApply()
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(busyIndicator::close)
                            .subscribe(() -> applyColors(values), error -> logResetError(error)));
                }
            }

            private void logResetError(Throwable error) throws Exception {
                Log.e(TAG, "[onReset] failed.", error);
            }

            private void applyColors(List values) throws Exception {
                setColorList(values);
            }

            @Override
            public void openCamera() {
                SkuUnit2 skuUnit = getCurrentSkuUnit();
                YMKPrimitiveData.ProductDataItem palette = (YMKPrimitiveData.ProductDataItem) skuUnit.getPalette().getData();
                YMKPrimitiveData.Pattern pattern = (YMKPrimitiveData.Pattern) skuUnit.getPattern().getData();
                // Opens the camera screen on the current SKU, pattern and palette; the palette
                // GUID is sent under both SkuItemGuid and PaletteGuid, and
                // SKIP_CLEAR_SESSION_AND_BUFFER is set to true.
                startActivity(new Intent(getContext(),
                        CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", skuUnit.getSku().getGuid())
                        .putExtra("SkuItemGuid", palette.getGuid())
                        .putExtra("PatternGuid", pattern.getGuid())
                        .putExtra("PaletteGuid", palette.getGuid())
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
            }

            @Override
            public void pressDown() {
                compareHandler.show(colorPicker, buildEditCenter());
            }

            @Override
            public void pressUp() {
                compareHandler.hide(colorPicker);
            }

            Completable prepareApply() {
                // Moves the slider to the intensity of the picker's selected color; the picker
                // must hold colors and a valid selected index, or get throws.
                setIntensity(((YMKPrimitiveData.ColorValue) colorPicker.getColors()
                        .get(colorPicker.getSelectedIndex())).getIntensity());
                if (currentSubType == ItemSubType.MASCARA) {
                    // On the mascara tab the selected color row takes the picker's colors and is
                    // redrawn through notifyItemChanged, so the list matches the preview.
                    if (mascaraUnit.getAdapter().hasSelection()) {
                        ((ColorListAdapter.ColorItem) mascaraUnit.getAdapter().getSelectedItem())
                                .setItems(colorPicker.getColors());
                        mascaraUnit.getAdapter().notifyItemChanged(mascaraUnit.getAdapter().getSelectedPosition());
                    }
                }
                return buildPalettePreview(getCurrentSkuUnit());
            }

            DataEditCenter buildEditCenter() {
                SkuUnit2 skuUnit = getCurrentSkuUnit();
                YMKPrimitiveData.ProductDataItem productDataItem = (YMKPrimitiveData.ProductDataItem) skuUnit.getPalette().getData();
                YMKPrimitiveData.Pattern pattern = (YMKPrimitiveData.Pattern) skuUnit.getPattern().getData();
                // Works on a copy built from the current edit center so the comparison view does
                // not alter the session.
                DataEditCenter editCenter = new DataEditCenter(getEditCenter());
                List<YMKPrimitiveData.ColorValue> colors = ColorPickerRepository.getInstance()
                        .getColors(productDataItem.getGuid(), pattern.getGuid());
                // When the repository has colors for this palette and pattern pair, they replace
                // the copy's colors and the first color's intensity becomes the copy's intensity;
                // otherwise the copy is returned unchanged.
                if (!CollectionUtils.isEmpty(colors)) {
                    DataEditCenter.EditState editState = editCenter.getEditState();
                    editState.setColors(colors);
                    editState.setIntensity(colors.get(0).getIntensity());
                    editCenter.setEditState(editState);
                }
                return editCenter;
            }

            void saveColors() {
                DataEditCenter.EditCenterListener editState = getEditCenter().getEditState();
                // Nothing is saved without an edit state, or when the repository already holds
                // colors for this SKU GUID and SKU item GUID pair.
                if (editState == null) {
                    return;
                }
                boolean exists = ColorPickerRepository.getInstance()
                        .contains(editState.getSkuGuid(), editState.getSkuItemGuid());
                if (exists) {
                    return;
                }
                List<YMKPrimitiveData.ColorValue> values = editState.getColors();
                // Each color is stamped with the edit state's intensity, cast to int, before being
                // saved.
                for (YMKPrimitiveData.ColorValue v : values) {
                    v.setIntensity((int) editState.getIntensity());
                }
                // The palette GUID slot takes the SKU GUID and the pattern GUID slot takes the SKU
                // item GUID of the edit state.
                ColorPickerRepository.ColorPaletteData data = new ColorPickerRepository.ColorPaletteData
                        .ColorPaletteDataBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPaletteGuid(editState.getSkuGuid())
                        .setPatternGuid(editState.getSkuItemGuid())
                        .setColors(values)
                        .build();
                ColorPickerRepository.getInstance()
                        .save(data);
            }

            private void storeColors(List<YMKPrimitiveData.ColorValue> list) {
                getEditCenter().getEditState().setColors(list);
            }
        });
        // Links the picker to the intensity slider so both drive the same value.
        colorPicker.setSeekBarUnits(new SeekBarUnit[]{intensitySeekBar});
        // Without an edit state the picker keeps its defaults until a later session update calls
        // updateColorPicker.
        if (getEditCenter().getEditState() != null) {
            updateColorPicker(getEditCenter().getEditState());
        }
    }

    public void updateColorPicker(DataEditCenter.EditCenterListener editState) {
        // SKU sessions show their colors and enable the picker buttons; no-SKU sessions only
        // disable the buttons and leave the previous colors in place.
        if (editState.getSkuMetadata() != SkuManager2.NO_SKU_METADATA) {
            colorPicker.setColors(editState.getColors());
            colorPicker.setButtonsEnabled(true);
        } else {
            colorPicker.setButtonsEnabled(false);
        }
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        SessionState session = event.getSessionState();
        // Events that report no state change are ignored after the base class has handled them.
        if (!event.hasStateChanged()) {
            return;
        }
        TemplateData dataTemplates = TemplateData.fromSession(session, BeautyMode.EYE_LASHES);
        updateSubType(dataTemplates);

        // currentSubType is then set straight from the template, so the switch below runs on the
        // session's own sub type, NONE included.
        currentSubType = dataTemplates.getSubType();
        switch (currentSubType) {
            case EYELASHES:
                eyelashUnit.loadSession(session, new EyelashesController.Callback() {
                    @Override
                    public void onFinished() {
                        // When exactly one panel is open, the mascara controller reselects
                        // palettes, first the eyelash palette and then its own; otherwise it is
                        // reset. Either way the eyelash unit is restored into the Stylist.
                        if (isSingleSkuSelected()) {
                            mascaraUnit.selectPalette(eyelashUnit.getPalette());
                            mascaraUnit.selectPalette(mascaraUnit.getPalette());
                        } else {
                            mascaraUnit.reset();
                        }
                        restoreSelection(session, eyelashUnit.getSkuManager());
                    }
                });
                break;
            case MASCARA:
                mascaraUnit.loadState(session, new MascaraPanelController.FinishListener() {
                    @Override
                    public void onFinished() {
                        // When exactly one panel is open, the eyelash controller takes the mascara
                        // pattern and opens its panel; otherwise it refreshes its own selection
                        // before the mascara unit is restored.
                        if (isSingleSkuSelected()) {
                            eyelashUnit.setPattern(mascaraUnit.getPattern());
                            eyelashUnit.setPanelOpen(true);
                        } else {
                            eyelashUnit.refreshSelection();
                        }
                        restoreSelection(session, mascaraUnit.getSkuManager());
                    }
                });
                break;
            case NONE:
            default:
                // With no usable sub type both controllers load in turn, eyelash first; the
                // session paths are then cleared and the eyelash unit is restored.
                eyelashUnit.loadSession(session, new EyelashesController.Callback() {
                    @Override
                    public void onFinished() {
                        mascaraUnit.loadState(session, new MascaraPanelController.FinishListener() {
                            @Override
                            public void onFinished() {
                                setSessionPaths("", "");
                                restoreSelection(session, eyelashUnit.getSkuManager());
                            }
                        });
                    }
                });
                break;
        }
    }

    private void restoreSelection(SessionState state, SkuUnit2 skuUnit) {
        DataEditCenter editCenter = state.getDataEditState();
        // A session without a stored edit state leaves the slider, the Stylist and currentSubType
        // untouched.
        if (editCenter == null || editCenter.getEditState() == null) {
            return;
        }
        setIntensity(getSavedIntensity(editCenter));
        // The Stylist gets this unit's pattern and palette with the slider value just restored,
        // and the result is not awaited.
        applyPatternAndPalette(skuUnit.getPattern(), skuUnit.getPalette(),
                getIntensity(), EyelashesPanel.FinishCallback.NO_OP);
        // Makes this unit current, so later slider and picker changes act on it.
        setCurrentSkuUnit(skuUnit);
    }

    /**
     * Sets pattern and palette on the Stylist singleton at once, then loads the palette's colors
     * in the background; once they arrive, the colors and a one-element intensity list are stored
     * and callback runs from onSuccess.
     */
    private void applyPatternAndPalette(SkuUnit2.PatternHolder pattern,
            SkuUnit2.PaletteHolder palette,
            int intensity,
            final EyelashesPanel.FinishCallback callback) {
        final Stylist stylist = Stylist.getInstance();
        stylist.setPattern(pattern);
        stylist.setPalette(palette);

        FutureHelper.addCallback(EyelashesPanel.fetchPatternsFor((YMKPrimitiveData.ProductDataItem) palette.getData()),
                new EyelashesPanel.ResourceTask(newTaskOptions(0L, 0)) {
                    @Override
                    public void onSuccess(Object o) {
                        onColorsLoaded((List) o);
                    }

                    public void onColorsLoaded(List<YMKPrimitiveData.ColorValue> list) {
                        stylist.setColors(list);
                        // The Stylist takes a list, but a single intensity value is stored in it
                        // for every color.
                        List<Integer> intensities = new ArrayList<>();
                        intensities.add(intensity);
                        stylist.setIntensities(intensities);
                        callback.onFinished();
                    }
                });
    }

    private void selectTabForType(ItemSubType type) {
        Log.debug(TAG, "subtype: " + type);
        Log.debug(TAG, "mTab.getSelectedMode(): " + tabUnit.getSelectedSubType());
        // A tab is selected only when it is not already the selected one; NONE or any other sub
        // type leaves the tabs as they are.
        if (type == ItemSubType.EYELASHES &&
                (!tabUnit.hasSelection() || tabUnit.getSelectedSubType() != ItemSubType.EYELASHES)) {
            tabUnit.selectTab(tabUnit.eyelashTab);
        } else if (type == ItemSubType.MASCARA &&
                (!tabUnit.hasSelection() || tabUnit.getSelectedSubType() != ItemSubType.MASCARA)) {
            tabUnit.selectTab(tabUnit.mascaraTab);
        }
    }

    private static int getSavedIntensity(DataEditCenter editCenter) {
        DataEditCenter.EditCenterListener editState = editCenter.getEditState();
        // 75 is the default when no edit state exists; a stored intensity is truncated to int.
        return editState == null ? 75 : (int) editState.getIntensity();
    }

    private void initViews() {
        // initTabs runs last, and the tabs stay disabled until combineResults enables them.
        initIntensitySeekBar();
        initEyelashUnit();
        initMascaraUnit();
        initTabs();
    }

    private void initIntensitySeekBar() {
        intensitySeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressApplied(int progress, boolean fromUser, boolean isTracking) {
                Log.d(TAG, "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                // Only user changes apply. During a drag isTracking is true, so commit is false
                // and the preview updates without history; on release isTracking is false and
                // history is recorded. The busy indicator is never shown here.
                if (fromUser)
                {
                    recordIntensityChange();
                    // With exactly one panel open the unit comes from getPreferredSkuUnit;
                    // otherwise from getCurrentSkuUnit.
                    SkuUnit2 skuUnit = isSingleSkuSelected() ? getPreferredSkuUnit() : getCurrentSkuUnit();
                    applySkuSelection(skuUnit, false, !isTracking, EyelashesPanel.DoneCallback.NO_OP);
                }
            }
        };
        // The listener comes from DirtyWorkUnitFactory for this panel and uses the PROCESSING text
        // variant.
        intensitySeekBar.setListener(DirtyWorkUnitFactory.createForPanel(EyelashesPanel2.this)
                .withVariant(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .apply());
        setIntensity(EyelashesPanel2.this.getSavedIntensity(EyelashesPanel2.this.getEditCenter()));
    }

    private boolean isSingleSkuSelected() {
        // Exclusive or of the two panel states: true when exactly one panel is open, false when
        // both or neither are.
        return isEyelashPanelOpen() && !isMascaraPanelOpen() || !isEyelashPanelOpen() && isMascaraPanelOpen();
    }

    private SkuUnit2 getPreferredSkuUnit() {
        // Returns the eyelash unit when the eyelash panel is closed and the mascara unit
        // otherwise; with only the mascara panel open that is the eyelash unit.
        return !isEyelashPanelOpen() ? eyelashUnit.getSkuManager() : mascaraUnit.getSkuManager();
    }

    private SkuUnit2 getCurrentSkuUnit() {
        Log.debug(TAG, "current item subtype: " + currentSubType);
        // The unit matching currentSubType wins if it has a selection; otherwise eyelashes win
        // when a pattern is selected. Example: currentSubType MASCARA, no mascara color and an
        // eyelash pattern selected returns the eyelash unit.
        if (eyelashUnit.hasSelectedPattern() && currentSubType == ItemSubType.EYELASHES) {
            return eyelashUnit.getSkuManager();
        } else if (mascaraUnit.hasSelectedColor() && currentSubType == ItemSubType.MASCARA) {
            return mascaraUnit.getSkuManager();
        }

        return eyelashUnit.hasSelectedPattern() ? eyelashUnit.getSkuManager() : mascaraUnit.getSkuManager();
    }

    private void initTabs() {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        tabUnit = new EyelashTabUnit(getView()) {
            @Override
            void onEyelashTabSelected(View view, int index, boolean selected) {
                // The flipper follows the tab index even when a tab is being deselected; selection
                // work only runs for the newly selected tab.
                categoryFlipper.setDisplayedChild(index);
                if (!selected) {
                    return;
                }

                onFirstInteraction();
                selectEyelashTab();
            }

            @Override
            void onMascaraTabSelected(View view, int index, boolean selected) {
                categoryFlipper.setDisplayedChild(index);
                if (!selected) {
                    return;
                }

                onFirstInteraction();
                selectMascaraTab();
            }

            // Runs skuListener.onOpen on the first tab selection after a resume.
            private void onFirstInteraction() {
                if (!needsRefresh) {
                    needsRefresh = true;
                    skuListener.onOpen();
                }
            }
        };
        tabUnit.bindTabClicks();
        // Tabs stay disabled until combineResults has seen both SKU units load.
        tabUnit.setTabsEnabled(false);
    }

    private void initEyelashUnit() {
        eyelashUnit = new EyelashesController(this, getView());
    }

    private void initMascaraUnit() {
        mascaraUnit = new MascaraPanelController(this, getView());
    }

    private void updateSubType(TemplateData dataTemplates) {
        if (hasSession()) {
            // With a session only an explicit MASCARA keeps mascara; NONE and any other value map
            // to EYELASHES.
            currentSubType = dataTemplates.getSubType() == ItemSubType.MASCARA ? ItemSubType.MASCARA
                    : ItemSubType.EYELASHES;
        } else {
            currentSubType = resolveSubType();
        }
    }

    private ItemSubType resolveSubType() {
        boolean eyelashSelected = !eyelashUnit.getSkuManager().isEmptySkus();
        boolean mascaraSelected = !mascaraUnit.getSkuManager().isEmptySkus();
        boolean eyelashApplied = eyelashUnit.getSkuManager().isApplied();
        boolean mascaraApplied = mascaraUnit.getSkuManager().isApplied();

        // An applied unit wins, eyelashes first when both are applied; otherwise mascara is chosen
        // only when it has SKUs and eyelashes have none. Example: nothing applied, eyelash list
        // empty and mascara list non-empty gives MASCARA.
        if (eyelashApplied || mascaraApplied) {
            return eyelashApplied ? ItemSubType.EYELASHES : ItemSubType.MASCARA;
        } else {
            return mascaraSelected && !eyelashSelected ? ItemSubType.MASCARA : ItemSubType.EYELASHES;
        }
    }

    private boolean hasSession() {
        return getEditCenter().getEditState() != null;
    }

    private void setIntensity(int intensity) {
        intensitySeekBar.setProgress(intensity);
    }

    private int getIntensity() {
        return intensitySeekBar.getProgress();
    }

    private void updateEditState(SkuUnit2 skuUnit,
            EyelashesPanel.FinishCallback callback) {
        DataEditCenter editCenter = getEditCenter();
        // When isEmptySelection is false, the edit state is built from the Stylist's current
        // contents with the slider intensity, and callback runs at once.
        if (!isEmptySelection()) {
            DataEditCenter.EditCenterListener editState = Stylist.getInstance().createEditState();
            editState.setIntensity(getIntensity());
            editCenter.setEditState(editState);
            callback.onFinished();
        } else {
            // The palette colors have to be loaded before the edit state can be built.
            FutureHelper.addCallback(EyelashesPanel.fetchPatternsFor((YMKPrimitiveData.ProductDataItem) skuUnit.getPalette().getData()),
                    new EyelashesPanel.ResourceTask(newTaskOptions(0L, 0)) {
                        @Override
                        public void onSuccess(Object o) {
                            onColorsLoaded((List) o);
                        }

                        public void onColorsLoaded(List<YMKPrimitiveData.ColorValue> list) {
                            // Built with NO_SKU_METADATA from the unit's pattern and palette ids
                            // and the loaded colors; requireNonNull throws if the loaded list is
                            // null.
                            DataEditCenter.EditCenterListener editState = new DataEditCenter.EditCenterListener(SkuManager2.NO_SKU_METADATA,
                                    skuUnit.getPattern().getId(), skuUnit.getPalette().getId(), null,
                                    Objects.requireNonNull(list), EyelashesPanel2.this.getIntensity());
                            editState.setIntensity(EyelashesPanel2.this.getIntensity());
                            editCenter.setEditState(editState);
                            callback.onFinished();
                        }
                    });
        }
    }

    final void applySkuSelection(SkuUnit2 skuUnit,
            final boolean showBusy,
            final boolean commit,
            final EyelashesPanel.DoneCallback callback) {
        // Refreshes currentSubType before reading the unit, so the log and later steps see the
        // updated choice.
        updateCurrentSkuUnit();
        Log.debug(TAG, "skuUnit subType: " + currentSubType);
        SkuUnit2.PatternHolder pattern = skuUnit.getPattern(),
                defaultPattern;
        SkuUnit2.PaletteHolder palette = skuUnit.getPalette();
        // A custom SKU with no eyelash pattern takes the eyelash controller's selected pattern as
        // its default and applies with it; otherwise the unit's own pattern is used.
        if (skuUnit.isCustomSku() && !eyelashUnit.hasSelectedPattern() && !isEmptySelection()) {
            if (!eyelashUnit.isPanelOpen()) {
                // With the eyelash panel closed the eyelash SKU is reselected first, and the
                // default pattern is applied on success or failure alike.
                eyelashUnit.getSkuManager().selectSku(false, new SkuUnit2.ChangeCallback() {
                    @Override
                    public void onSuccess() {
                        applyDefaultPattern();
                    }

                    @Override
                    public void onFailure() {
                        applyDefaultPattern();
                    }

                    private void applyDefaultPattern() {
                        SkuUnit2.PatternHolder mascaraPattern;
                        mascaraPattern = eyelashUnit.getSelectedPatternGuid();
                        Log.debug(TAG, "skuUnit patternHolder - choose default mascara pattern: " + mascaraPattern.getId());
                        mascaraUnit.setPattern(mascaraPattern);
                        selectEyelashPattern(mascaraPattern);
                        applyPatternHolder(skuUnit, showBusy, commit, mascaraPattern, palette, callback);
                    }
                });
            } else {
                defaultPattern = eyelashUnit.getSelectedPatternGuid();
                Log.debug(TAG, "skuUnit patternHolder - choose default mascara pattern: " + defaultPattern.getId());
                mascaraUnit.setPattern(defaultPattern);
                selectEyelashPattern(defaultPattern);
                applyPatternHolder(skuUnit, showBusy, commit, defaultPattern, palette, callback);
            }
        } else {
            applyPatternHolder(skuUnit, showBusy, commit, pattern, palette, callback);
        }
    }

    /**
     * Order matters: the Stylist gets pattern and palette, session paths are set, pending picker
     * colors override the loaded ones, the edit state is rebuilt, then the picker is refreshed and
     * the beautifier task runs.
     */
    private void applyPatternHolder(final SkuUnit2 skuUnit,
            final boolean showBusy,
            final boolean commit,
            final SkuUnit2.PatternHolder pattern,
            final SkuUnit2.PaletteHolder palette,
            final EyelashesPanel.DoneCallback callback) {
        Log.debug(TAG, "skuUnit patternHolder: " + pattern.getId());
        applyPatternAndPalette(pattern, palette, getIntensity(), new EyelashesPanel.FinishCallback() {
            @Override
            public void onFinished() {
                setSessionPaths(palette.getId(), pattern.getId());
                // When the picker has a pending change, its colors replace those loaded for the
                // palette, and the first color's intensity becomes the single intensity.
                if (colorPicker.consumePending()) {
                    Stylist stylist = Stylist.getInstance();
                    stylist.setColors(colorPicker.getColors());
                    List<Integer> list = new ArrayList<Integer>();
                    list.add(((YMKPrimitiveData.ColorValue) colorPicker.getColors().get(0)).getIntensity());
                    stylist.setIntensities(list);
                }
                updateEditState(skuUnit, new EyelashesPanel.FinishCallback() {
                    @Override
                    public void onFinished() {
                        updateColorPicker(getEditCenter().getEditState());
                        try {
                            if (showBusy) {
                                // The busy indicator starts only when showBusy is true, with
                                // PROCESSING text and no delay.
                                EyelashesPanel2.this.startBeautifierTask(EyelashesPanel2.this.newTaskOptions(0L, BusyIndicatorDialog.Text.PROCESSING.stringResId));
                            }
                            Stylist.getInstance().prepareTask();
                            // Every task reloads; history is added only when commit is true, so
                            // slider drags do not fill the undo history.
                            BeautifierTaskInfo.Builder taskBuilder = BeautifierTaskInfo.builder().reload();
                            if (commit) {
                                taskBuilder.history();
                            }
                            BeautifierTaskInfo info = taskBuilder.build();
                            // When applyTask returns false the busy indicator started above is
                            // ended here.
                            if (!Stylist.getInstance().applyTask(info)) {
                                if (showBusy) {
                                    EyelashesPanel2.this.endTask();
                                }
                            }
                        } catch (Throwable error) {
                            Log.warn(TAG, "updatePreviewWithSku", error);
                        }
                        // Runs even when the task threw, so callers waiting on the callback are
                        // still released.
                        callback.onFinished();
                    }
                });
            }
        });
    }

    private static void setSessionPaths(String paletteId, String patternId) {
        // The session id takes the palette id and the single path takes the pattern id; passing
        // empty strings clears both.
        StatusManager.getInstance().setSessionId(paletteId);
        StatusManager.getInstance().setSinglePath(patternId);
    }

    final boolean hasBothSelected() {
        // Requires both conditions, unlike isEmptySelection below, which needs only one of them.
        return eyelashUnit.isDefaultSelection() && mascaraUnit.isApplicable();
    }

    private boolean isEmptySelection() {
        return eyelashUnit.isDefaultSelection()
                || mascaraUnit.isApplicable();
    }

    final boolean isNoneSelected() {
        // True only when neither an eyelash pattern nor a mascara color is selected.
        return !eyelashUnit.hasSelectedPattern() && !mascaraUnit.hasSelectedColor();
    }

    final boolean isMascaraSingleItem() {
        return mascaraUnit.isSingleItem();
    }

    final boolean isEyelashActive() {
        return eyelashUnit.isPanelOpen()
                && eyelashUnit.hasSelectedPattern();
    }

    final boolean isMascaraColorSelected() {
        return mascaraUnit.hasSelectedColor();
    }

    final boolean isEyelashPatternSelected() {
        return eyelashUnit.isDefaultSelection();
    }

    final boolean isMascaraSelectionActive() {
        return mascaraUnit.isApplicable();
    }

    final boolean isEyelashPanelOpen() {
        return eyelashUnit.isPanelOpen();
    }

    final boolean isMascaraPanelOpen() {
        return mascaraUnit.isPanelOpen();
    }

    final SkuUnit2.PatternHolder getEyelashPattern() {
        return eyelashUnit.getPattern();
    }

    final SkuUnit2.PaletteHolder getMascaraPalette() {
        return mascaraUnit.getPalette();
    }

    final SkuUnit2.PatternHolder getEyelashDefaultPattern() {
        return eyelashUnit.getDefaultPattern();
    }

    final void selectNextEyelashPattern() {
        eyelashUnit.selectNextPattern();
    }

    /**
     * Without a loaded SKU there is nothing to reselect: the mascara panel is opened and the next
     * eyelash pattern is taken directly.
     */
    final void prepareSelection() {
        if (!isMascaraPanelOpen()) {
            showMascara();
        }
        selectNextEyelashPattern();
    }

    /**
     * Clears the palette and pattern paths of the previous SKU's selection.
     */
    final void clearPanel() {
        setSessionPaths("", "");
    }

    final void selectFirstOrNoneMascara() {
        mascaraUnit.selectFirstOrNone();
    }

    final void selectNoneEyelash() {
        eyelashUnit.resetPatternIndex();
    }

    final void resetMascaraSelection() {
        mascaraUnit.reset();
    }

    final void resetEyelashPalette() {
        eyelashUnit.resetPaletteIndex();
    }

    final void resetEyelashPattern() {
        eyelashUnit.resetPatternIndex();
    }

    final void selectNoneMascara() {
        mascaraUnit.selectNone();
    }

    final void refreshEyelashSku() {
        eyelashUnit.getSkuManager().refreshUi();
    }

    final void resetMascaraFeature() {
        mascaraUnit.resetFeature();
    }

    final void selectEyelashPattern(SkuUnit2.PatternHolder pattern) {
        // Sets the pattern and opens the eyelash panel in one step.
        Log.debug(TAG, "selectAndGoToEyelash");
        eyelashUnit.setPattern(pattern);
        eyelashUnit.setPanelOpen(true);
    }

    final void selectEyelashPalette(SkuUnit2.PaletteHolder palette) {
        // Ignored while the eyelash panel is closed; applyMascaraPattern below applies the same
        // rule to the mascara panel.
        if (eyelashUnit.isPanelOpen()) {
            eyelashUnit.setPalette(palette);
        }
    }

    final void applyMascaraPattern(SkuUnit2.PatternHolder pattern) {
        if (mascaraUnit.isPanelOpen()) {
            mascaraUnit.setPattern(pattern);
        }
    }

    final SeekBarUnit getIntensitySeekBar() {
        return intensitySeekBar;
    }

    final String getSkuGuid() {
        DataEditCenter.EditCenterListener editState = getEditCenter().getEditState();
        // Returns an empty string when no edit state exists; getSkuItemGuid does the same.
        return editState != null ? editState.getSkuGuid() : "";
    }

    final String getSkuItemGuid() {
        DataEditCenter.EditCenterListener editState = getEditCenter().getEditState();
        return editState != null ? editState.getSkuItemGuid() : "";
    }

    final boolean isPerfectSession() {
        DataEditCenter.EditCenterListener editState = getEditCenter().getEditState();
        // A missing edit state counts as perfect.
        return editState != null ? SkuManager2.isPerfect(editState.getSkuMetadata()) : true;
    }

    ColorPickerUnit getColorPickerUnit() {
        return this.colorPicker;
    }

    /**
     * A busy session for a background load, shown after delayMillis with the text textResId.
     */
    final BusySession newTaskOptions(long delayMillis, int textResId) {
        // Returns BusySession.EMPTY when the panel is not attached to an edit activity.
        return getEditViewActivity() != null ? getEditViewActivity().showBusyIndicator(delayMillis, textResId) : BusySession.EMPTY;
    }

    @Override
    public SkuPanel.FeatureRoomListener getFeatureRoomListener() {
        return skuListener;
    }

    static void recordIntensityChange() {
        // Marks the apply event as applied whenever the user moves the slider.
        YMKApplyBaseEvent.markApplied();
    }

    final void applyIntensity(SkuUnit2 skuUnit,
            boolean customize) {
        // The saved intensity is kept only for a custom SKU with customize set; in every other
        // case the slider value is used.
        int intensity = getSavedIntensity(getEditCenter());
        if (!customize || !skuUnit.isCustomSku()) {
            intensity = intensitySeekBar.getProgress();
        }
        Log.debug(TAG, "lastIntensity: " + intensity);
        SkuUnit2.ColorIndices indices = new SkuUnit2.ColorIndices.Builder()
                .setColorValue(intensity)
                .build();
        // The SKU lookup runs on the background scheduler and the slider is updated on the main
        // thread; errors are logged, and the disposable is tracked by the panel.
        addDisposable(Single.fromCallable((Callable<Integer>) () -> fetchIntensity(skuUnit, indices)
        ).subscribeOn(
                AppContext.BACKGROUND_SCHEDULER
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<Integer>) integer -> setIntensityFromSku(integer), RxSchedulers.LOG_ERROR));
    }

    private static Integer fetchIntensity(SkuUnit2 skuUnit, SkuUnit2.ColorIndices indices) throws Exception {
        // Asks the SKU unit to resolve the requested color indices and returns the resulting color
        // value.
        return skuUnit.getColorIndices(indices).getColorValue();
    }

    private void setIntensityFromSku(Integer integer) throws Exception {
        Log.debug(TAG, "intensity from sku: " + integer);
        setIntensity(integer.intValue());
    }

    /**
     * Points the shared picker, slider and selection refresh at the given unit.
     */
    private void setCurrentSkuUnit(SkuUnit2 skuUnit) {
        // Compares by identity with the mascara controller's SKU unit; any other unit, including a
        // null one, counts as eyelashes.
        currentSubType = skuUnit == mascaraUnit.getSkuManager() ? ItemSubType.MASCARA : ItemSubType.EYELASHES;
    }

    final void updateCurrentSkuUnit() {
        // Uses the same unit choice as the slider handler, so slider and picker act on the same
        // unit.
        setCurrentSkuUnit(isSingleSkuSelected() ? getPreferredSkuUnit() : getCurrentSkuUnit());
    }

    private void setIntensityVisible(boolean visible) {
        // GONE removes the slider from the layout instead of leaving a blank space.
        intensitySeekBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Tab bar with eyelash and mascara tabs that forwards each tab callback to the panel's
     * abstract handlers.
     */
    abstract static class EyelashTabUnit extends FeatureTabUnit {

        private final TabItem eyelashTab = new TabItem(R.id.room_tab_eyelashes) {
            @Override
            protected String getFeatureKey() {
                return "eyelashes";
            }

            @Override
            public void onTabSelected(View view, int index, boolean selected) {
                onEyelashTabSelected(view, index, selected);
            }
        };
        private final TabItem mascaraTab = new TabItem(R.id.room_tab_mascara) {

            @Override
            protected String getFeatureKey() {
                return "mascara";
            }

            @Override
            public void onTabSelected(View view, int index, boolean selected) {
                onMascaraTabSelected(view, index, selected);
            }
        };

        /**
         * Fixed order: the eyelash tab is index 0 and the mascara tab index 1, and the handlers
         * pass that index to the ViewFlipper, so the flipper's children must follow the same
         * order.
         */
        private final List<TabItem> tabs = Arrays.asList(eyelashTab, mascaraTab);

        EyelashTabUnit(View view) {
            super(view);
        }

        @Override
        protected List<TabItem> getTabs() {
            return tabs;
        }

        final boolean hasSelection() {
            // -1 means no tab is selected.
            return getSelectedTabIndex() != -1;
        }

        final ItemSubType getSelectedSubType() {
            // Any index other than the eyelash tab's, including -1, is reported as MASCARA.
            return getSelectedTabIndex() == indexOfTab(eyelashTab) ? ItemSubType.EYELASHES : ItemSubType.MASCARA;
        }

        abstract void onEyelashTabSelected(View view, int index, boolean selected);

        abstract void onMascaraTabSelected(View view, int index, boolean selected);
    }
}
