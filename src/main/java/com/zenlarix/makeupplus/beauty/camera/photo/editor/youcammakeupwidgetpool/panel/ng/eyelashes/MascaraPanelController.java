/*
 * Drives the mascara palette row inside the eyelash panel. It fetches palettes asynchronously,
 * binds a fresh MascaraPaletteAdapter each time, and turns taps or restored session state into a
 * selected position and an applied SKU. Position 0 acts as the none entry, since selectNone picks
 * it and isApplicable is true only there, while -1 means nothing is selected. Control flows from
 * onSkuSelected, loadState or a tap into refreshPalettes, selectItem or applyPaletteColor. Each
 * path ends by calling its DoneCallback directly or by handing it to the owner's
 * applySkuSelection.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ProductItemAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

class MascaraPanelController extends EyelashesPanel {

    /**
     * Returns the current adapter. bindAdapter replaces it on every palette fetch, so callers
     * should not keep the reference.
     */
    public MascaraPaletteAdapter getAdapter() {
        return adapter;
    }

    /**
     * Starts as an empty adapter from the constructor and is swapped for a new instance each time
     * palettes load. Click listeners live on the instance, so bindAdapter reattaches them.
     */
    private MascaraPaletteAdapter adapter;

    @Override
    protected void onSkuSelected(final boolean applyOnFinish, final SkuUnit2.ChangeCallback callback) {
        // setFromOriginal(false) runs only when the selection will be applied, so a plain refresh
        // leaves that flag as it was.
        if (applyOnFinish) {
            this.getOwner().setFromOriginal(false);
        }

        // Points the color picker at the newly chosen SKU and saves mascara state before palettes
        // are fetched again.
        getOwner().getColorPickerUnit().setSkuId(getSkuManager().getSku().getGuid());
        getOwner().saveMascara();

        // Adapts the SKU change callback to the DoneCallback the refresh path expects, and reports
        // success once that chain finishes.
        FinishListener done = new FinishListener() {
            @Override
            public void onFinished() {
                callback.onSuccess();
            }
        };

        // With an active, loaded eyelash, a built-in pattern is replaced by the default pattern
        // and the stored palette is always reselected. Otherwise the stored palette is reselected
        // only when applyOnFinish is set.
        if (getOwner().isEyelashActive() && isLoaded()) {
            SkuUnit2.PatternHolder pattern = this.getOwner().getEyelashPattern();
            pattern = !pattern.isBuiltin() ? pattern : getDefaultPattern();
            setPattern(pattern);
            refreshPalettes(applyOnFinish, true, true, done);
        } else {
            refreshPalettes(applyOnFinish, applyOnFinish, true, done);
        }
    }

    /**
     * Captures the SKU id before picking the session so that dispatchByPalette can tell whether
     * the session switched SKUs. Errors from pickSession go to an empty consumer.
     */
    final void loadState(final SessionState sessionState, final DoneCallback done) {
        final String skuId = getSkuManager().getSku().getGuid();
        getOwner().addDisposable(getSkuManager().pickSession(sessionState).subscribe(
                () -> dispatchByPalette(skuId, sessionState, done), io.reactivex.internal.functions.Functions.emptyConsumer()));
    }

    /**
     * Example: "A" is captured and the session leaves "B" current, so palettes are fetched again
     * through applyNewState. If the SKU is still "A", the bound adapter is reused through
     * applySameState.
     */
    private void dispatchByPalette(String sessionSkuId, SessionState sessionState, DoneCallback done) throws Exception {
        if (!getSkuManager().getSku().getGuid().equals(sessionSkuId)) {
            applyNewState(sessionState, done);
        } else {
            applySameState(sessionState, done);
        }
    }

    /**
     * The SKU is unchanged, so the bound adapter still fits. An invalid session falls back to item
     * 0 without applying, and a valid one only highlights the stored palette.
     */
    private void applySameState(SessionState sessionState, DoneCallback done) {
        if (!isSessionValid(sessionState)) {
            selectItem(0, false, done);
            return;
        }

        selectPalette(getPalette());
        done.onFinished();
    }

    /**
     * The SKU changed, so the bound adapter is stale and palettes are fetched again. An invalid
     * session binds them and falls back to item 0. A valid one reselects the stored palette
     * without applying.
     */
    private void applyNewState(final SessionState sessionState, final DoneCallback done) {
        if (!isSessionValid(sessionState)) {
            FutureHelper.addCallback(this.fetchPalettes(), new ResourceTask(getOwner().newTaskOptions(0L, 0)) {
                @Override
                public void onSuccess(Object result) {
                    onPalettesLoaded((List<SkuUnit2.PaletteHolder>) result);
                }

                public void onPalettesLoaded(List<SkuUnit2.PaletteHolder> palettes) {
                    bindAdapter(getOwner().getActivity(), palettes);
                    selectItem(0, false, done);
                }
            });
            return;
        }

        refreshPalettes(false, true, false, done);
    }

    @Override
    protected boolean isApplicable() {
        return adapter.getSelectedPosition() == 0;
    }

    MascaraPanelController(EyelashesPanel2 page, View parentView) {
        // Ties the panel to the mascaraContainer view and the MASCARA subtype. The empty adapter
        // keeps the field non-null until the first fetch binds real palettes.
        super(page, parentView, R.id.mascaraContainer, ItemSubType.MASCARA, true);
        adapter = new MascaraPaletteAdapter(page.getActivity(), Collections.<SkuUnit2.PaletteHolder>emptyList());
    }

    /**
     * Fetches palettes, rebinds the adapter, updates the selection, then optionally applies. With
     * selectCurrent the stored palette is highlighted; otherwise the list is cleared to none only
     * if an eyelash pattern is selected, and is merely redrawn if not. refresh is passed on to
     * applyIntensity.
     */
    public final void refreshPalettes(final boolean applyOnFinish, final boolean selectCurrent, final boolean refresh, final DoneCallback done) {
        FutureHelper.addCallback(this.fetchPalettes(), new ResourceTask(getOwner().newTaskOptions(0L, 0)) {
            @Override
            public void onSuccess(Object result) {
                onPalettesLoaded((List<SkuUnit2.PaletteHolder>) result);
            }

            public void onPalettesLoaded(List<SkuUnit2.PaletteHolder> palettes) {
                bindAdapter(getOwner().getActivity(), palettes);

                final SkuUnit2.PaletteHolder palette = getPalette();
                if (selectCurrent) {
                    selectPalette(palette);
                } else {
                    if (!getOwner().isEyelashPatternSelected()) {
                        notifyAdapterChanged();
                    } else {
                        selectNone();
                    }
                }

                // The two apply branches never overlap: hasSelectedColor needs a position other
                // than -1 and 0, and isApplicable needs 0. At -1 neither runs and done finishes at
                // once. On the none entry the SKU is applied only when no eyelash pattern is
                // selected.
                if (applyOnFinish && hasSelectedColor()) {
                    applyPaletteColor((ProductItemAdapter.SkuItem) adapter.getSelectedItem(), refresh, done);
                } else if (applyOnFinish && isApplicable()) {
                    selectItem(0, !getOwner().isEyelashPatternSelected(), done);
                } else {
                    done.onFinished();
                }
            }
        });
    }

    /**
     * Replaces the adapter and reattaches listeners to the new instance. It then registers the
     * adapter with the SKU session under MASCARA, and only after that hands it to the
     * RecyclerView.
     */
    private void bindAdapter(Activity activity, List<SkuUnit2.PaletteHolder> palettes) {
        adapter = new MascaraPaletteAdapter(activity, palettes);
        bindClickListeners();

        getSkuSession().attachWidgetWithType(adapter, ItemSubType.MASCARA);
        recyclerView.setAdapter(adapter);
    }

    private void bindClickListeners() {
        // Tapping the none entry resets the mascara and applies the result. Tapping the position
        // that is already selected does nothing, and both listeners still return true.
        adapter.setTriggerListener(MascaraPaletteAdapter.ViewType.NONE.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                if (adapter.getSelectedPosition() != holder.getItemPosition()) {
                    EyelashesPanel2.recordIntensityChange();
                    selectItem(holder.getItemPosition(), true, FinishListener.NO_OP2);
                }
                return true;
            }
        });

        adapter.setTriggerListener(MascaraPaletteAdapter.ViewType.COLOR.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                // A new color is selected first, because applyPaletteColor reads it back through
                // getSelectedItem. NO_OP2 is passed because nothing waits on a tap.
                if (adapter.getSelectedPosition() != holder.getItemPosition()) {
                    EyelashesPanel2.recordIntensityChange();
                    adapter.setSelectedPosition(holder.getItemPosition());
                    getOwner().setFromOriginal(false);
                    applyPaletteColor((ProductItemAdapter.SkuItem) adapter.getSelectedItem(), false, FinishListener.NO_OP2);
                }
                return true;
            }
        });
    }

    /**
     * Applies a palette color asynchronously. Position -1 finishes at once. The product's patterns
     * are fetched, and an empty result finishes with no change. When loaded, the palette goes
     * through changePalette; when not loaded, it is applied with the panel's current pattern.
     */
    private void applyPaletteColor(ProductItemAdapter.SkuItem colorItem, final boolean refresh, final DoneCallback callback) {
        if (adapter.getSelectedPosition() == -1) {
            callback.onFinished();
            return;
        }

        // When the panel is not loaded, or the owner's eyelash pattern is built in, the eyelash
        // palette is reset before the new color is applied.
        if (!isLoaded() || getOwner().getEyelashPattern().isBuiltin()) {
            getOwner().resetEyelashPalette();
        }

        final SkuUnit2.PaletteHolder palette = colorItem.getSku();
        final YMKPrimitiveData.ProductDataItem productItem = (YMKPrimitiveData.ProductDataItem) palette.getProductData();

        FutureHelper.addCallback(this.fetchPatternsFor(productItem), new ResourceTask(getOwner().newTaskOptions(0L, 0)) {
            @Override
            public void onSuccess(Object result) {
                onColorsLoaded((List<YMKPrimitiveData.ColorValue>) result);
            }

            public void onColorsLoaded(List<YMKPrimitiveData.ColorValue> colorItems) {
                if (CollectionUtils.isEmpty(colorItems)) {
                    callback.onFinished();
                    return;
                }

                // A product that already matches the owner's SKU item is not applied again; the
                // eyelash SKU is only refreshed and the chain ends.
                if (productItem.getGuid().equals(getOwner().getSkuItemGuid())) {
                    getOwner().refreshEyelashSku();
                    callback.onFinished();
                    return;
                }

                setPalette(palette);

                if (isLoaded()) {
                    if (!getOwner().isMascaraPanelOpen()) {
                        // changePalette runs whether selecting the mascara SKU succeeds or fails,
                        // so the callback chain always continues.
                        getOwner().selectMascaraSku(new SkuUnit2.ChangeCallback() {
                            @Override
                            public void onSuccess() {
                                changePalette(palette, refresh, callback);
                            }

                            @Override
                            public void onFailure() {
                                changePalette(palette, refresh, callback);
                            }
                        });
                    } else {
                        changePalette(palette, refresh, callback);
                    }
                } else {
                    final SkuUnit2.PatternHolder pattern = getPattern();
                    changePaletteAndRefresh(pattern, palette, refresh, callback);
                }
            }
        });
    }

    /**
     * Opens the eyelash panel if it is closed and switches it to the new palette. It then applies
     * with the eyelash default pattern rather than the panel's current one.
     */
    private void changePalette(final SkuUnit2.PaletteHolder palette, final boolean refresh, final DoneCallback c) {
        if (!getOwner().isEyelashPanelOpen()) {
            getOwner().showEyelash();
        }

        final SkuUnit2.PatternHolder pattern = getOwner().getEyelashDefaultPattern();
        getOwner().selectEyelashPalette(palette);
        changePaletteAndRefresh(pattern, palette, refresh, c);
    }

    /**
     * Shared final step of every palette change: it sets the pattern, applies intensity with
     * refresh, then applies the SKU selection, which receives c.
     */
    private void changePaletteAndRefresh(SkuUnit2.PatternHolder pattern, SkuUnit2.PaletteHolder palette, boolean refresh, DoneCallback c) {
        setPattern(pattern);
        Object beautyMode = getBeautyMode();
        Log.b("MascaraController", "MultiColorToolPanelMenu changePalette, BeautyMode = " + (beautyMode == null ? "null" : beautyMode) + " , palette = " + (palette.getId() != null ? palette.getId() : "null"));
        getOwner().applyIntensity(getSkuManager(), refresh);
        getOwner().applySkuSelection(getSkuManager(), true, true, c);
    }

    /**
     * Moves the selection to p. A loaded panel advances the eyelash pattern first, selecting the
     * mascara SKU beforehand if its panel is closed. An unloaded panel only prepares the
     * selection. Both paths end in finishSelection.
     */
    void selectItem(final int p, final boolean applyOnFinish, final DoneCallback c) {
        adapter.setSelectedPosition(p);

        if (isLoaded()) {
            if (!getOwner().isMascaraPanelOpen()) {
                getOwner().selectMascaraSku(new SkuUnit2.ChangeCallback() {
                    @Override
                    public void onSuccess() {
                        getOwner().selectNextEyelashPattern();
                        finishSelection(applyOnFinish, c);
                    }

                    @Override
                    public void onFailure() {
                        getOwner().selectNextEyelashPattern();
                        finishSelection(applyOnFinish, c);
                    }
                });
            } else {
                getOwner().selectNextEyelashPattern();
                finishSelection(applyOnFinish, c);
            }
        } else {
            getOwner().prepareSelection();
            finishSelection(applyOnFinish, c);
        }
    }

    private void finishSelection(boolean applyOnFinish, DoneCallback c) {
        // Resets the eyelash pattern, clears the SKU manager selection and sets the eyelash to
        // none. Only after that does applySkuSelection see the cleared state, when applyOnFinish
        // is set.
        this.getOwner().resetEyelashPattern();
        resetFeature();
        this.getOwner().selectNoneEyelash();

        if (applyOnFinish) {
            getOwner().applySkuSelection(getSkuManager(), true, true, c);
        } else {
            c.onFinished();
        }
    }

    /**
     * Maps a palette to its adapter position. EMPTY selects none. An unknown palette falls back to
     * position 0, and an empty adapter is left untouched. Without a recyclerView nothing is
     * selected, scrolled or passed to updateCurrentSkuUnit.
     */
    void selectPalette(SkuUnit2.PaletteHolder palette) {
        if (palette == SkuUnit2.PaletteHolder.EMPTY) {
            selectNone();
            return;
        }

        int selectedIndex = adapter.indexOfSku(palette);
        if (selectedIndex == -1) {
            if (adapter.getItemCount() == 0) {
                return;
            }
            selectedIndex = 0;
        }

        if (recyclerView != null) {
            adapter.setSelectedPosition(selectedIndex);
            RecyclerViewUtils.scrollToPosition(recyclerView, selectedIndex);
            this.getOwner().updateCurrentSkuUnit();
        }
    }

    final void selectFirstOrNone() {
        // Example: a count of 1 picks position 0, while a count of 5 picks 1, skipping position 0.
        // The chosen item's palette then becomes the panel's palette.
        int selectedIndex = adapter.getItemCount() == 1 ? 0 : 1;

        adapter.setSelectedPosition(selectedIndex);
        setPalette(((ColorListAdapter.ColorItem) adapter.getSelectedItem()).getSku());
    }

    final void selectNone() {
        // Goes back to the none entry and scrolls the list to it.
        adapter.setSelectedPosition(0);
        RecyclerViewUtils.scrollToPosition(recyclerView, 0);
    }

    final void resetFeature() {
        // Clears only the SKU manager's selection; finishSelection handles the eyelash state
        // itself.
        getSkuManager().resetSelection();
    }

    final boolean hasSelectedColor() {
        // False for -1 (nothing selected) and for 0 (none entry); true for any other position.
        return adapter.getSelectedPosition() != -1 && !isApplicable();
    }

    final boolean isSingleItem() {
        return adapter.getItemCount() == 1;
    }

    public final void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * NO_OP2 ignores completion and is passed where a tap has no caller waiting for it.
     */
    interface FinishListener extends DoneCallback {
        FinishListener NO_OP2 = new FinishListener() {
            @Override public void onFinished() {}
        };
    }
}
