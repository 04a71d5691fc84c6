/*
 * Drives the eyelash list of a makeup editing panel in one of two modes picked by isLoaded(): a
 * pattern list backed by patternAdapter, or a palette list backed by paletteAdapter. Loading
 * fetches the list as a future, builds items, installs a freshly built adapter on recyclerView,
 * then either maps the current pattern or palette onto a list position or resets the selection.
 * Taps reach selectPattern, selectPaletteItem or selectPatternAt through trigger listeners; these
 * set the SKU pattern and palette, then ask the owner to apply intensity and the SKU selection,
 * and call the DoneCallback at the end. The owner holds the shared state read throughout: mascara
 * palette, current SKU item guid, open panels and the touch barrier. Each load replaces the
 * adapters, so listeners are reattached every time an adapter is rebuilt.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.CategoryType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BeautyModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ProductItemAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

import w.BarrierView;

class EyelashesController
    extends EyelashesPanel
{
    /**
     * Built by initPanelHelper on the owner's view; it is shown in pattern mode, hidden by
     * initPaletteAdapter in palette mode, and a click on it opens the eyelash category download.
     */
    private BeautyModeUnit panelHelper;
    /**
     * The constructor starts this with an empty list; initPaletteAdapter replaces it on every
     * palette load, so any reference kept elsewhere points at an old adapter.
     */
    private EyelashesPaletteAdapter paletteAdapter;
    /**
     * Rebuilt by initPatternAdapter on every pattern load; the constructor's instance only serves
     * until the first fetch completes.
     */
    private EyelashesPatternAdapter patternAdapter;
    /**
     * Built once in the constructor; its onItemDeleted override reselects the current pattern
     * after an item is deleted.
     */
    private final SkuUnit skuHelper;

    /**
     * Marks the edit as not from the original only when produceCamera is set, and saves the
     * eyelashes before any list work. With a mascara color chosen in pattern mode, restore is
     * forced on; otherwise restore follows produceCamera, e.g. produceCamera=false gives
     * applySelection(false, false, false, true), which reloads and resets the list without
     * applying anything.
     */
    @Override
    protected void onSkuSelected(boolean produceCamera, final SkuUnit2.ChangeCallback callback)
    {
        if (produceCamera)
        {
            getOwner().setFromOriginal(false);
        }
        getOwner().saveEyelashes();
        // Adapts the SKU ChangeCallback to this class's Callback; this path reports only success,
        // once the load chain calls onFinished.
        final Callback successCallback = new Callback()
        {
            @Override
            public void onFinished()
            {
                callback.onSuccess();
            }
        };
        if (getOwner().isMascaraColorSelected() && isLoaded())
        {
            // The owner's mascara palette wins when valid; otherwise the panel's current palette
            // is set again.
            SkuUnit2.PaletteHolder currentPalette = getOwner().getMascaraPalette();
            SkuUnit2.PaletteHolder palette;
            if (currentPalette.isValid())
            {
                palette = currentPalette;
            } else
            {
                palette = getPalette();
            }
            setPalette(palette);
            applySelection(produceCamera, true, false, true, successCallback);
            return;
        } else
        {
            applySelection(produceCamera, produceCamera, false, true, successCallback);
            return;
        }
    }

    /**
     * The SKU guid is read before pickSession runs so loadPatternSession can tell whether picking
     * the session changed the SKU. The subscription is handed to the owner; on error only
     * RxSchedulers.ERROR_HANDLER runs and this code does not call the callback.
     */
    final void loadSession(SessionState sessionstate, Callback callback)
    {
        String skuGuid = getSkuManager().getSku().getGuid();
        getOwner().addDisposable(getSkuManager().pickSession(sessionstate).subscribe(() -> loadPatternSession(skuGuid, sessionstate, callback), RxSchedulers.ERROR_HANDLER));
    }

    /**
     * Same SKU as before the pick: the lists stay and only the selection is refreshed; a different
     * SKU goes through loadFromState, which reloads the list.
     */
    private void loadPatternSession(String skuGuid, SessionState sessionstate, Callback callback) throws Exception
    {
        if (getSkuManager().getSku().getGuid().equals(skuGuid))
        {
            finishSessionLoad(sessionstate, callback);
            return;
        } else
        {
            loadFromState(sessionstate, callback);
            return;
        }
    }

    /**
     * An invalid session selects position 0 without applying it; a valid one maps the current
     * pattern or palette onto the list, keeping the selection when the guid is not found.
     */
    private void finishSessionLoad(SessionState sessionstate, DoneCallback donecallback)
    {
        if (!isSessionValid(sessionstate))
        {
            isLoaded();
            selectPatternAt(0, false, donecallback);
            return;
        } else
        {
            updatePattern(true);
            donecallback.onFinished();
            return;
        }
    }

    /**
     * An invalid session loads the list and selects position 0; a valid one reloads with
     * apply=false, restore=true, keepSelection=true, fromSku=false, so the stored state is shown
     * without being reapplied.
     */
    private void loadFromState(SessionState sessionstate, Callback callback)
    {
        if (!isSessionValid(sessionstate))
        {
            fetchItems(callback);
            return;
        } else
        {
            applySelection(false, true, true, false, callback);
            return;
        }
    }

    /**
     * Position 0 of the palette list is where applyPalette puts Palette.NONE.
     */
    @Override
    protected boolean isApplicable()
    {
        return paletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * Position 0 of the pattern list is where applyPattern puts Pattern.NONE.
     */
    private boolean isPatternDefault()
    {
        return patternAdapter.getSelectedPosition() == 0;
    }

    final boolean isDefaultSelection()
    {
        if (isLoaded())
        {
            return isPatternDefault();
        } else
        {
            return isApplicable();
        }
    }

    /**
     * recyclerView comes from the superclass, so it is usable right after super. initPanelHelper
     * runs last and needs the owner's view to exist already.
     */
    EyelashesController(EyelashesPanel2 eyelashespanel, View view)
    {
        super(eyelashespanel, view, R.id.eyelashContainer, ItemSubType.EYELASHES, true);
        paletteAdapter = new EyelashesPaletteAdapter(eyelashespanel.getActivity(), Collections.emptyList());
        patternAdapter = new EyelashesPatternAdapter(eyelashespanel, recyclerView);
        skuHelper = new SkuUnit(getSkuManager().getPanel()) {

            @Override
            protected void onItemDeleted(boolean deleted, String itemId)
            {
                if (deleted)
                {
                    Log.debug("OnItemDeleted", (new StringBuilder()).append("activatedPosition: ").append(patternAdapter.getSelectedPosition()).append(" totalSize: ").append(patternAdapter.getItemCount()).toString());
                    // Reselects whatever is still selected after the delete, with fromSku=false
                    // and no one waiting for the result.
                    selectPattern((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem(), false, Callback.NO_OP);
                }
            }

        };
        initPanelHelper();
    }

    /**
     * keepSelection only matters in pattern mode; palette mode always maps the current palette.
     */
    void updatePattern(boolean keepSelection)
    {
        if (isLoaded())
        {
            applyPattern((YMKPrimitiveData.Pattern) getDefaultPattern().getData(), keepSelection);
            return;
        } else
        {
            applyPalette((YMKPrimitiveData.Palette) getPalette().getData());
            return;
        }
    }

    /**
     * Palette mode drops keepSelection and fromSku; only pattern mode uses them.
     */
    void applySelection(boolean apply, boolean restore, boolean keepSelection, boolean fromSku, Callback callback)
    {
        if (isLoaded())
        {
            applySelectionAndFinish(apply, restore, keepSelection, fromSku, callback);
            return;
        } else
        {
            fetchPalettesAndSelect(apply, restore, callback);
            return;
        }
    }

    /**
     * Builds a new pattern adapter, fetches patterns, turns them into items and installs them.
     * With restore the callback runs from finishPatternSelection; without it the list goes to
     * position 0 when mascara selection is active, else the selection is cleared, and the callback
     * runs at once.
     */
    private void applySelectionAndFinish(boolean apply, boolean restore, boolean keepSelection, boolean fromSku, DoneCallback donecallback)
    {
        initPatternAdapter(getOwner());
        // directExecutor runs buildItems on whichever thread completes fetchPatterns.
        ListenableFuture future = Futures.transformAsync(fetchPatterns(), list -> loadPatterns(list), MoreExecutors.directExecutor());
        FutureHelper.addCallback(future, new ResourceTask(getOwner().getBusySession()) {

            public void onLoaded(List<EyelashesPatternAdapter.PatternItem> list)
            {
                patternAdapter.replaceItems(list);
                recyclerView.setAdapter(patternAdapter);
                if (restore)
                {
                    finishPatternSelection(apply, keepSelection, fromSku, donecallback);
                } else
                if (getOwner().isMascaraSelectionActive())
                {
                    resetPatternIndex();
                    donecallback.onFinished();
                } else
                {
                    resetPatternSelection();
                    donecallback.onFinished();
                }
                // The helper is shown only once the pattern list is in place.
                panelHelper.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(Object obj)
            {
                onLoaded((List) obj);
            }

        });
    }

    /**
     * Any exception from buildItems fails the transformed future instead of reaching onLoaded.
     */
    private ListenableFuture loadPatterns(List list) throws Exception
    {
        return Futures.immediateFuture(patternAdapter.buildItems(list));
    }

    /**
     * Loads the list for the current mode and selects position 0 with notifyAllowed false, so
     * finishSelection only resets state and never applies a SKU. The pattern branch shows the
     * helper; the palette branch leaves it hidden by initPaletteAdapter.
     */
    private void fetchItems(DoneCallback donecallback)
    {
        if (isLoaded())
        {
            initPatternAdapter(getOwner());
            ListenableFuture future = Futures.transformAsync(fetchPatterns(), list -> loadPalette(list), MoreExecutors.directExecutor());
            FutureHelper.addCallback(future, new ResourceTask(getOwner().getBusySession()) {

                public void onLoaded(List<EyelashesPatternAdapter.PatternItem> list)
                {
                    patternAdapter.replaceItems(list);
                    recyclerView.setAdapter(patternAdapter);
                    isLoaded();
                    selectPatternAt(0, false, donecallback);
                    panelHelper.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(Object obj)
                {
                    onLoaded((List) obj);
                }

            });
            return;
        } else
        {
            ListenableFuture paletteFuture = fetchPalettes();
            FutureHelper.addCallback(paletteFuture, new ResourceTask(getOwner().getBusySession()) {

                public void onLoaded(List<SkuUnit2.PaletteHolder> list)
                {
                    initPaletteAdapter(getOwner().getActivity(), list);
                    recyclerView.setAdapter(paletteAdapter);
                    isLoaded();
                    selectPatternAt(0, false, donecallback);
                }

                @Override
                public void onSuccess(Object obj)
                {
                    onLoaded((List) obj);
                }

            });
            return;
        }
    }

    /**
     * Builds pattern items from the fetched list, exactly as loadPatterns does.
     */
    private ListenableFuture loadPalette(List list) throws Exception
    {
        return Futures.immediateFuture(patternAdapter.buildItems(list));
    }

    /**
     * Palette-mode twin of applySelectionAndFinish: restore goes through finishPaletteSelection,
     * otherwise position 0 or a cleared selection, then the callback.
     */
    private void fetchPalettesAndSelect(boolean apply, boolean restore, DoneCallback donecallback)
    {
        ListenableFuture future = fetchPalettes();
        FutureHelper.addCallback(future, new ResourceTask(getOwner().getBusySession()) {

            public void onLoaded(List<SkuUnit2.PaletteHolder> list)
            {
                initPaletteAdapter(getOwner().getActivity(), list);
                recyclerView.setAdapter(paletteAdapter);
                if (restore)
                {
                    finishPaletteSelection(apply, donecallback);
                } else
                if (getOwner().isMascaraSelectionActive())
                {
                    resetPaletteIndex();
                    donecallback.onFinished();
                } else
                {
                    resetPaletteSelection();
                    donecallback.onFinished();
                }
            }

            @Override
            public void onSuccess(Object obj)
            {
                onLoaded((List) obj);
            }

        });
    }

    private void finishPatternSelection(boolean apply, boolean keepSelection, boolean fromSku, DoneCallback donecallback)
    {
        // Unless it is applied here, the SKU's default pattern is shown only when the photo has a
        // lash; a photo without one shows the none entry.
        applyPattern(apply || getOwner().getEditCenter().hasMode(getBeautyMode()) ? (YMKPrimitiveData.Pattern) getDefaultPattern().getData() : YMKPrimitiveData.Pattern.NONE, keepSelection);
        // With apply and a selected item, the full selectPattern path runs and calls the callback.
        if (apply && hasPatternItems())
        {
            selectPattern((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem(), fromSku, donecallback);
            return;
        }
        if (apply && !hasPatternItems())
        {
            // The second argument is !fromSku: a selection from a SKU only resets state, e.g.
            // fromSku=true gives notifyAllowed=false and finishSelection just calls the callback.
            selectPatternAt(0, fromSku ^ true, donecallback);
            return;
        } else
        {
            donecallback.onFinished();
            return;
        }
    }

    /**
     * Maps the current palette onto the list first; after that, apply decides whether the selected
     * item or position 0 is applied, and without apply the callback runs at once.
     */
    private void finishPaletteSelection(boolean apply, DoneCallback donecallback)
    {
        applyPalette((YMKPrimitiveData.Palette) getPalette().getData());
        if (apply && hasPaletteItems())
        {
            selectPaletteItem((ProductItemAdapter.SkuItem) paletteAdapter.getSelectedItem(), donecallback);
            return;
        }
        if (apply && !hasPaletteItems())
        {
            // The second argument is !isMascaraSelectionActive(), so position 0 is applied only
            // while mascara selection is inactive.
            selectPatternAt(0, getOwner().isMascaraSelectionActive() ^ true, donecallback);
            return;
        } else
        {
            donecallback.onFinished();
            return;
        }
    }

    private void initPanelHelper()
    {
        panelHelper = new BeautyModeUnit(ObjectUtils.requireNonNull(getOwner().getView()), BeautyMode.EYE_LASHES);
        panelHelper.setOnClickListener(view -> onHelperClicked(view));
    }

    /**
     * Editing is cancelled and the barrier hidden before leaving; the reload flag is set so the
     * panel reloads after the download screen, which gets the localized eyelash title.
     */
    private void onHelperClicked(View view)
    {
        patternAdapter.cancelEditing();
        getOwner().getEditViewActivity().hideBarrier();
        getOwner().setReloadPending(true);
        skuHelper.openCategoryDownload(CategoryType.EYE_LASHES, getOwner().getString(R.string.beautifier_eye_lashes));
    }

    /**
     * attachTouchListener returns the adapter that is then kept, so listeners are set after it.
     * The interceptor counts a shown barrier as blocking, shows the barrier over recyclerView to
     * catch touches, and hides it when blocked.
     */
    private void initPatternAdapter(Fragment fragment)
    {
        patternAdapter = new EyelashesPatternAdapter(fragment, recyclerView);
        patternAdapter = skuHelper.attachTouchListener(patternAdapter, new SkuUnit.TouchInterceptor() {
            @Override
            public boolean isBlocking()
            {
                return getOwner().getEditViewActivity().isBarrierShown();
            }

            @Override
            public void setListener(BarrierView.OnBarrierTouchListener listener)
            {
                getOwner().getEditViewActivity().showBarrier(recyclerView, listener);
            }

            @Override
            public void onBlocked()
            {
                getOwner().getEditViewActivity().hideBarrier();
            }

        });
        initPatternListeners();
    }

    private void initPaletteAdapter(Activity activity, List<SkuUnit2.PaletteHolder> list)
    {
        paletteAdapter = new EyelashesPaletteAdapter(activity, list);
        // Only the adapter returned here is kept, and listeners are set on it afterwards.
        paletteAdapter = skuHelper.attachWidgetWithType(paletteAdapter, ItemSubType.EYELASHES);
        // The helper is hidden in palette mode.
        panelHelper.setVisibility(View.GONE);
        initPaletteListeners();
    }

    /**
     * One trigger listener is set without a view type and one for the NONE view type; the NONE
     * entry goes through selectPatternAt so mascara and intensity are reset.
     */
    private void initPatternListeners()
    {
        patternAdapter.setTriggerListener(holder -> onPatternClicked(holder));
        patternAdapter.setTriggerListener(EyelashesPatternAdapter.ViewType.NONE.ordinal(), holder -> onPatternSelected(holder));
    }

    /**
     * Tapping the selected item again does nothing; both branches return true. Otherwise the tap
     * counts as an intensity change, moves the selection and runs selectPattern as a user choice
     * (fromSku=false).
     */
    private boolean onPatternClicked(ViewHolderFactories.BaseViewHolder holder)
    {
        if (patternAdapter.getSelectedPosition() == holder.getItemPosition())
        {
            return true;
        } else
        {
            EyelashesPanel2.recordIntensityChange();
            patternAdapter.setSelectedPosition(holder.getItemPosition());
            getOwner().setFromOriginal(false);
            selectPattern((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem(), false, Callback.NO_OP);
            return true;
        }
    }

    /**
     * The NONE entry is applied through selectPatternAt with notifyAllowed, so finishSelection
     * resets mascara state and applies the SKU selection.
     */
    private boolean onPatternSelected(ViewHolderFactories.BaseViewHolder holder)
    {
        if (patternAdapter.getSelectedPosition() == holder.getItemPosition())
        {
            return true;
        } else
        {
            EyelashesPanel2.recordIntensityChange();
            selectPatternAt(holder.getItemPosition(), true, Callback.NO_OP);
            return true;
        }
    }

    /**
     * NONE entries go to selectPatternAt, PATTERN entries go to selectPaletteItem.
     */
    private void initPaletteListeners()
    {
        paletteAdapter.setTriggerListener(EyelashesPaletteAdapter.ViewType.NONE.ordinal(), holder -> onPaletteSelected(holder));
        paletteAdapter.setTriggerListener(EyelashesPaletteAdapter.ViewType.PATTERN.ordinal(), holder -> onPaletteClicked(holder));
    }

    /**
     * Same flow as onPatternSelected, but reads the palette list's selected position.
     */
    private boolean onPaletteSelected(ViewHolderFactories.BaseViewHolder holder)
    {
        if (paletteAdapter.getSelectedPosition() == holder.getItemPosition())
        {
            return true;
        } else
        {
            EyelashesPanel2.recordIntensityChange();
            selectPatternAt(holder.getItemPosition(), true, Callback.NO_OP);
            return true;
        }
    }

    /**
     * Re-tapping the selected palette is ignored; otherwise the selection moves and the palette
     * item is applied with no one waiting for the result.
     */
    private boolean onPaletteClicked(ViewHolderFactories.BaseViewHolder holder)
    {
        if (paletteAdapter.getSelectedPosition() == holder.getItemPosition())
        {
            return true;
        } else
        {
            EyelashesPanel2.recordIntensityChange();
            paletteAdapter.setSelectedPosition(holder.getItemPosition());
            getOwner().setFromOriginal(false);
            selectPaletteItem((ProductItemAdapter.SkuItem) paletteAdapter.getSelectedItem(), Callback.NO_OP);
            return true;
        }
    }

    /**
     * Exits early with the callback when nothing is selected (-1) or when the pattern is already
     * the owner's current SKU item, so nothing is reapplied. A missing mascara palette is filled
     * first by selecting the first or none mascara.
     */
    private void selectPattern(BasePatternAdapter.PatternItem patternitem, boolean fromSku, DoneCallback donecallback)
    {
        if (patternAdapter.getSelectedPosition() == -1)
        {
            donecallback.onFinished();
            return;
        }
        if (!getOwner().getMascaraPalette().isValid())
        {
            getOwner().selectFirstOrNoneMascara();
        }
        if (patternitem.getData().getId().equals(getOwner().getSkuItemGuid()))
        {
            donecallback.onFinished();
            return;
        }
        SkuUnit2.PatternHolder pattern = patternitem.getData();
        setPattern(pattern);
        // With the eyelash panel closed, the eyelash SKU is selected first and the pattern is
        // applied whether that succeeds or fails.
        if (!getOwner().isEyelashPanelOpen())
        {
            getOwner().selectEyelashSku(new SkuUnit2.ChangeCallback() {

                @Override
                public void onSuccess() {
                    applyPatternHolder(pattern, fromSku, donecallback);
                }

                @Override
                public void onFailure() {
                    applyPatternHolder(pattern, fromSku, donecallback);
                }
            });
            return;
        }
        // A single-item mascara is refreshed before the pattern is applied.
        if (getOwner().isMascaraSingleItem())
        {
            getOwner().refreshMascara((MascaraPanelController.FinishListener) () -> {
                selectPatternHolder(pattern, fromSku, donecallback);
            });
            return;
        } else
        {
            applyPatternHolder(pattern, fromSku, donecallback);
            return;
        }
    }

    private void selectPatternHolder(SkuUnit2.PatternHolder pattern, boolean fromSku, DoneCallback donecallback)
    {
        applyPatternHolder(pattern, fromSku, donecallback);
    }

    /**
     * The mascara panel is opened if needed before the pattern goes in. The owner's mascara
     * palette is used when valid, otherwise the current palette; intensity is applied with
     * fromSku, and applySkuSelection calls the callback.
     */
    private void applyPatternHolder(SkuUnit2.PatternHolder pattern, boolean fromSku, final DoneCallback callback)
    {
        if (!getOwner().isMascaraPanelOpen())
        {
            getOwner().showMascara();
        }
        getOwner().applyMascaraPattern(pattern);
        SkuUnit2.PaletteHolder palette;
        if (getOwner().getMascaraPalette().isValid())
        {
            palette = getOwner().getMascaraPalette();
        } else
        {
            palette = getPalette();
        }
        setPalette(palette);
        getOwner().applyIntensity(getSkuManager(), fromSku);
        getOwner().applySkuSelection(getSkuManager(), true, true, callback);
    }

    /**
     * Unlike selectPattern, the first or none mascara is selected every time here. A palette
     * without pattern ids in the database finishes without applying. The first pattern id is
     * compared with the current SKU item guid: for ids [a, b] and current guid a, the method
     * returns early.
     */
    private void selectPaletteItem(ProductItemAdapter.SkuItem skuitem, DoneCallback donecallback)
    {
        if (paletteAdapter.getSelectedPosition() == -1)
        {
            donecallback.onFinished();
            return;
        }
        getOwner().selectFirstOrNoneMascara();
        SkuUnit2.PaletteHolder palette = skuitem.getSku();
        if (!hasPatterns((YMKPrimitiveData.Palette) palette.getData()))
        {
            donecallback.onFinished();
            return;
        }
        SQLiteDatabase sqlitedatabase = AppContext.getDatabase();
        String paletteGuid = ((YMKPrimitiveData.Palette) palette.getData()).getGuid();
        String patternGuid = null;
        List<String> list = YmkDatabase.ColorQueries.getPatternIds(sqlitedatabase, paletteGuid, (YMKPrimitiveData.SourceType) null);
        if (!CollectionUtils.isEmpty(list))
        {
            patternGuid = list.get(0);
        }
        if (patternGuid != null && patternGuid.equals(getOwner().getSkuItemGuid()))
        {
            donecallback.onFinished();
            return;
        } else
        {
            setPalette(palette);
            // Sets the current pattern again so the new palette is applied together with it.
            setPattern(getPattern());
            getOwner().applyIntensity(getSkuManager(), false);
            getOwner().applySkuSelection(getSkuManager(), true, true, donecallback);
            return;
        }
    }

    /**
     * NONE goes to position 0. CUSTOM is looked up under the owner's SKU item guid. A guid unknown
     * to PanelDataCenter clears the selection and skips updateCurrentSkuUnit.
     */
    private void applyPattern(YMKPrimitiveData.Pattern pattern, boolean keepSelection)
    {
        Log.debug("EyelashesController", (new StringBuilder()).append("pattern is: ").append(pattern).toString());
        if (pattern == YMKPrimitiveData.Pattern.NONE)
        {
            resetPatternIndex();
            return;
        }
        String patternGuid = pattern.getGuid();
        if (patternGuid.equals(YMKPrimitiveData.Pattern.CUSTOM.getGuid()))
        {
            patternGuid = getOwner().getSkuItemGuid();
        }
        if (!PanelDataCenter.hasPattern(patternGuid))
        {
            resetPatternSelection();
            return;
        }
        // A guid not in the list gives -1. In pattern mode without keepSelection the selection is
        // cleared, or, if the list is empty, the method returns before updating the SKU unit. With
        // keepSelection the -1 is passed straight to setSelectedPosition.
        int i = patternAdapter.indexOf(patternGuid);
        if (i == -1 && !keepSelection && isLoaded())
        {
            if (patternAdapter.getItemCount() == 0)
            {
                return;
            }
            resetPatternSelection();
        }
        patternAdapter.setSelectedPosition(i);
        if (i != -1)
        {
            RecyclerViewUtils.scrollToPosition(recyclerView, i);
        }
        getOwner().updateCurrentSkuUnit();
    }

    /**
     * NONE goes to position 0; a palette with no patterns returns without touching the list or the
     * SKU unit. Otherwise the palette's guid is looked up in the list and selected, with a scroll
     * when found.
     */
    private void applyPalette(YMKPrimitiveData.Palette palette)
    {
        if (palette == YMKPrimitiveData.Palette.NONE)
        {
            resetPaletteIndex();
            return;
        }
        if (!hasPatterns(palette))
        {
            return;
        }
        List list = YmkDatabase.ColorQueries.getPatternIds(AppContext.getDatabase(), palette.getGuid(), (YMKPrimitiveData.SourceType) null);
        Log.debug("EyelashesController", (new StringBuilder()).append("patternGUID: ").append(!CollectionUtils.isEmpty(list) ? (String) list.get(0) : null).toString());
        String paletteGuid = palette.getGuid();
        int i = paletteAdapter.indexOf(paletteGuid);
        paletteAdapter.setSelectedPosition(i);
        if (i != -1)
        {
            RecyclerViewUtils.scrollToPosition(recyclerView, i);
        }
        getOwner().updateCurrentSkuUnit();
    }

    /**
     * The index is not range-checked here. In pattern mode a closed eyelash panel is opened first
     * by selecting the eyelash SKU, and the position is set on either outcome. The scroll below
     * runs right away, possibly before that asynchronous selection completes.
     */
    void selectPatternAt(final int index, final boolean notifyAllowed, final DoneCallback callback)
    {
        if (isLoaded())
        {
            if (!getOwner().isEyelashPanelOpen())
            {
                getOwner().selectEyelashSku(new SkuUnit2.ChangeCallback() {

                    @Override
                    public void onSuccess() {
                        patternAdapter.setSelectedPosition(index);
                        finishSelection(notifyAllowed, callback);
                    }

                    @Override
                    public void onFailure() {
                        patternAdapter.setSelectedPosition(index);
                        finishSelection(notifyAllowed, callback);
                    }
                });
            } else
            {
                patternAdapter.setSelectedPosition(index);
                finishSelection(notifyAllowed, callback);
            }
        } else
        {
            paletteAdapter.setSelectedPosition(index);
            finishSelection(notifyAllowed, callback);
        }
        RecyclerViewUtils.scrollToPosition(recyclerView, index);
    }

    /**
     * The resets run in order (mascara feature, intensity, SKU manager selection, mascara
     * selection) before anything is applied. With apply the callback comes from applySkuSelection;
     * otherwise it runs at once.
     */
    private void finishSelection(boolean apply, DoneCallback donecallback)
    {
        getOwner().resetMascaraFeature();
        getOwner().refreshIntensity();
        getSkuManager().resetSelection();
        getOwner().resetMascaraSelection();
        if (apply)
        {
            getOwner().applySkuSelection(getSkuManager(), true, true, donecallback);
            return;
        } else
        {
            donecallback.onFinished();
            return;
        }
    }

    /**
     * Reports whether the active list, pattern or palette, has a selection.
     */
    final boolean hasSelectedPattern()
    {
        if (isLoaded())
        {
            return hasPatternItems();
        } else
        {
            return hasPaletteItems();
        }
    }

    private boolean hasPatternItems()
    {
        return patternAdapter.hasSelection();
    }

    private boolean hasPaletteItems()
    {
        return paletteAdapter.hasSelection();
    }

    /**
     * Clears the selection of the list for the current mode.
     */
    final void refreshSelection()
    {
        if (isLoaded())
        {
            resetPatternSelection();
            return;
        } else
        {
            resetPaletteSelection();
            return;
        }
    }

    private void resetPatternSelection()
    {
        patternAdapter.clearSelection();
    }

    private void resetPaletteSelection()
    {
        paletteAdapter.clearSelection();
    }

    /**
     * Returns the item at position 1, the first entry after position 0; a list of one item, e.g.
     * only the NONE entry, gives EMPTY.
     */
    final SkuUnit2.PatternHolder getSelectedPatternGuid()
    {
        if (patternAdapter.getItemCount() > 1)
        {
            return ((EyelashesPatternAdapter.PatternItem) patternAdapter.getItemAt(1)).getData();
        } else
        {
            return SkuUnit2.PatternHolder.EMPTY;
        }
    }

    /**
     * EMPTY when the pattern list has no selection, else the selected item's holder.
     */
    final SkuUnit2.PatternHolder getActivePatternGuid()
    {
        if (hasPatternItems())
        {
            return ((EyelashesPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getData();
        } else
        {
            return SkuUnit2.PatternHolder.EMPTY;
        }
    }

    /**
     * Selects position 1 and sets its pattern; with exactly one item it falls back to position 0.
     */
    final void selectNextPattern()
    {
        int position = 1;
        if (patternAdapter.getItemCount() == 1)
        {
            position = 0;
        }
        patternAdapter.setSelectedPosition(position);
        setPattern(((EyelashesPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getData());
    }

    final void resetPaletteIndex()
    {
        paletteAdapter.setSelectedPosition(0);
    }

    final void resetPatternIndex()
    {
        patternAdapter.setSelectedPosition(0);
    }

    /**
     * Queries the database on every call. An empty result is logged with a new Throwable so the
     * log carries the caller's stack.
     */
    private static boolean hasPatterns(YMKPrimitiveData.Palette palette)
    {
        if (!CollectionUtils.isEmpty(YmkDatabase.ColorQueries.getPatternIds(AppContext.getDatabase(), palette.getGuid(), (YMKPrimitiveData.SourceType) null)))
        {
            return true;
        } else
        {
            Log.error("EyelashesController", "palette has no any pattern", new Throwable());
            return false;
        }
    }

    // Completion callback; NO_OP ignores the result
    interface Callback
        extends DoneCallback
    {

        /**
         * Used for tap-driven selections where nothing waits for completion.
         */
        Callback NO_OP = () -> {
        };

    }

}
