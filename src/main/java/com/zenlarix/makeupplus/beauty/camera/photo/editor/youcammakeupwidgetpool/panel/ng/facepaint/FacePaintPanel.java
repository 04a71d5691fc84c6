/*
 * Drives the face-art editing panel: a list whose first item means no pattern, followed by
 * face-art patterns, of which at most three listed ones can be selected together. Taps, template
 * loads and download hand-backs change the adapter's selection. saveState turns that selection,
 * plus any applied patterns that have no list item, into the session's stored pattern-id list, and
 * applyMakeup renders a preview only when that list actually changed. Long-pressing a deletable
 * item enters a delete mode guarded by a barrier over the list, and deletion runs asynchronously
 * and re-maps the selected positions. Image-state events, reloads and onStart bring the adapter
 * back in line with the stored state.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.facepaint;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.FeatureEventLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKFacePaintStoreEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.CategoryType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BeautyModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DownloadUseUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.ExtraDownloadActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.CustomToast;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.pf.common.rx.RxErrorConsumers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import w.BarrierView;
import w.dialogs.AlertDialog;
import w.dialogs.BusyIndicatorDialog;

public class FacePaintPanel extends EditingSessionPanel {

    private FacePaintPatternAdapter patternAdapter;
    private RecyclerView patternRecyclerView;
    private BeautyModeUnit moreButtonHelper;
    /**
     * Toast shown when a fourth listed pattern would be selected.
     */
    private final CustomToast.CustomToastController maxPatternWarning = new CustomToast.CustomToastController(R.string.face_tattoo_maximum_pattern_warning_message);
    /**
     * Sends a FaceArt feature event each time the SKU panel's feature room opens.
     */
    private final SkuPanel.FeatureRoomListener skuPanelListener = new SkuPanel.FeatureRoomReporter() {
        @Override
        public void onOpen() {
            new FeatureEventLogger(YMKFeatures.EventFeature.FaceArt).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_ART;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_face_paint, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view must be found before setupAdapter, because the adapter constructor takes it and
        // loads the pattern list at once.
        this.patternRecyclerView = (RecyclerView) findView(R.id.patternRecyclerView);
        setupAdapter();
        bindAdapter();
        // Runs after the adapter is bound so that stored ids can be turned into list positions; it
        // also creates the more button.
        restoreState();
    }

    @Override
    protected Completable prepareTemplate(final TemplateData data) {
        // The pattern is applied only when the returned Completable is subscribed.
        return Completable.fromRunnable(() -> applyPattern(data));
    }

    private void applyPattern(final TemplateData data) {
        if (!TextUtils.isEmpty(data.getPatternId())) {

            List<String> patternIDs = patternAdapter.getPatternIds();
            // A pattern that is already selected leaves the selection and the rendering unchanged.
            if (patternIDs.contains(data.getPatternId())) {
                return;
            }
            
            // The list now holds the listed ids in selection order, followed by the applied ids
            // that have no list item.
            patternIDs.addAll(patternAdapter.setupInplaceTrigger());
            // at most three listed patterns can be applied at once
            if (patternIDs.size() - patternAdapter.setupInplaceTrigger().size() >= 3) {
                showMaxPatternWarning();
            } else {
                patternIDs.add(data.getPatternId());
                // Rebuilds the adapter selection from the ids; an id with no list item only stays
                // applied if its metadata marks it hidden in room.
                refreshSelection(patternIDs);
                // saveState gets the adapter's listed ids after the refresh, and the preview is
                // rendered only when the stored list differs.
                if (saveState(patternAdapter.getPatternIds())) {
                    applyMakeup();
                }
            }
        } else if (CollectionUtils.isEmpty(getPanelState().getPatternIds())) {
            selectPattern(0, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The pattern list may have changed while the panel was stopped, so it is reloaded and the
        // selected positions re-mapped.
        restoreSelection();
    }

    /**
     * After a download and on a resume of the prepared panel: the list is reloaded, and a face-art
     * item the download page handed back to use is added to the selection, once.
     */
    @Override
    protected void onReload() {
        restoreSelection();
        final DownloadUseUtils.UseTemplate useTemplate = DownloadUseUtils.getUseTemplate(getActivity());
        // Only a hand-back for face art is used here; other beauty modes are left to their own
        // panels.
        if (useTemplate != null && useTemplate.beautyMode == getBeautyMode()) {
            // The extra is removed before applying, so a later reload does not add the same item
            // again.
            getActivity().getIntent().removeExtra(DownloadUseUtils.EXTRA_DOWNLOADED_TEMPLATE);
            applyPattern(TemplateData.fromUseTemplate(useTemplate));
        }
    }

    /**
     * Hides the barrier and ends delete mode only once the activity reports no barrier shown;
     * without an EditViewActivity nothing happens.
     */
    public void leaveDeleteMode() {
        final EditViewActivity activity = getEditViewActivity();
        if (activity != null) {
            activity.hideBarrier();
            if (!activity.isBarrierShown()) {
                patternAdapter.exitDeleteMode();
            }
        }
    }

    private void setupMoreButton() {
        moreButtonHelper = new BeautyModeUnit(findView(R.id.moreButtonView), getBeautyMode());
        moreButtonHelper.setOnClickListener(clickHelper().wrap(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Delete mode is ended on the adapter directly, even if a barrier is still
                // reported, before the download page opens.
                patternAdapter.exitDeleteMode();
                leaveDeleteMode();
                YMKFacePaintStoreEvent.send(YMKFacePaintStoreEvent.Source.FEATURE_ROOM);
                openPatternDownload();
            }
        }));
    }

    private void openPatternDownload() {
        Intent intent = new Intent(getActivity(), ExtraDownloadActivity.class);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", 7420137L);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME",  getString(R.string.beautifier_face_art));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE",  CategoryType.FACE_PAINT);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", false);

        // Asks the download page to hand the chosen item back; onReload picks it up through
        // getUseTemplate.
        DownloadUseUtils.setUseAfterDownload(intent, true);
        startActivity(intent);
    }

    private void setupAdapter() {
        patternAdapter = new FacePaintPatternAdapter(this, patternRecyclerView);

        // Tapping the no-pattern item replaces the whole selection with it and renders. It is
        // skipped when the base adapter's single selected position already equals it, which
        // onSelectionChanged keeps only while exactly one position is selected.
        patternAdapter.setTriggerListener(FacePaintPatternAdapter.ViewType.NONE.ordinal(), new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(final ViewHolderFactories.BaseViewHolder c) {
                if (patternAdapter.getSelectedPosition() != c.getItemPosition()) {
                    reportApply();
                    selectPattern(c.getItemPosition(), true);
                }
                return true;
            }
        });

        final ViewHolderFactories.ItemTriggerListener patternTrigger = new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(final ViewHolderFactories.BaseViewHolder c) {
                final FacePaintPatternAdapter adapter = patternAdapter;
                // While in delete mode, a tap only leaves delete mode and does not toggle the
                // item.
                if (adapter.isInDeleteMode()) {
                    leaveDeleteMode();
                    return true;
                }
                togglePattern(adapter, c.getItemPosition());
                // The preview is re-rendered only when the toggle changed the stored id list; a
                // refused fourth pick changes nothing.
                if (saveState(patternAdapter.getPatternIds())) {
                    applyMakeup();
                }
                return true;
            }
        };
        patternAdapter.setTriggerListener(FacePaintPatternAdapter.ViewType.PATTERN.ordinal(), patternTrigger);

        final ViewHolderFactories.ItemTriggerListener barrierTrigger = new ViewHolderFactories.ItemTriggerListener() {

            private final BarrierView.OnBarrierTouchListener barrierTouchListener = new BarrierView.OnBarrierTouchListener() {
                @Override
                public boolean onBarrierTouch(View view, MotionEvent event, boolean consumedByMengine) {
                    // Touches the rendering engine consumed pass through, and any other touch on
                    // the barrier ends delete mode.
                    if (consumedByMengine) {
                        return false;
                    }
                    leaveDeleteMode();
                    return true;
                }
            };

            @Override
            public boolean onTrigger(final ViewHolderFactories.BaseViewHolder c) {
                final FacePaintPatternAdapter adapter = patternAdapter;
                // A long press enters delete mode only on a deletable item while not already in
                // delete mode; in any other case it returns false.
                if (!adapter.isInDeleteMode() && adapter.getItemAt(c.getItemPosition()).isDeletable()) {
                    adapter.enterDeleteMode();
                    getEditViewActivity().showBarrier(patternRecyclerView, barrierTouchListener);
                    return true;
                }
                return false;
            }
        };
        patternAdapter.setLongClickTrigger(FacePaintPatternAdapter.ViewType.PATTERN.ordinal(), barrierTrigger);

        final ViewHolderFactories.ItemTriggerListener deleteTrigger = new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(final ViewHolderFactories.BaseViewHolder c) {
                final String patternID = patternAdapter.getItemAt(c.getItemPosition()).getPatternId();
                // The in-use check is asynchronous, and its result is handled on the main thread
                // because it may show a dialog.
                PanelDataCenter.isPatternInUse(patternID)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Boolean>) b -> deleteWithConfirm(patternID, b), RxErrorConsumers.DEFAULT);
                return true;
            }

            private void deleteWithConfirm(final String patternID, final Boolean b) throws Exception {
                // Confirmation is asked only when the pattern is in use and the activity is alive;
                // otherwise it is deleted at once.
                if (b && ActivityUtils.isAlive(getActivity())) {
                    new AlertDialog.Builder(getActivity())
                        .asConfirmDialog()
                        .setMessage(R.string.beautifier_download_delete_warning)
                        .setPositiveButton(R.string.btn_yes, (dialog1, which) -> onDeleteConfirmed(patternID, dialog1, which))
                        .setNegativeButton(R.string.btn_no, null)
                        .show();
                } else {
                   removePattern(patternID);
                }
            }

            private void onDeleteConfirmed(final String patternID, final DialogInterface dialog1, final int which) {
                removePattern(patternID);
            }

            private void removePattern(final String patternID) {
                deletePattern(patternID);
                // Delete mode is left as soon as no deletable item remains in the list.
                if (!patternAdapter.hasDeletableItems()) {
                    leaveDeleteMode();
                }
            }

            private void deletePattern(final String patternID) { 
                // Deletion is asynchronous; the selection is re-mapped on the main thread after it
                // reports back.
                PanelDataCenter.deletePattern(patternID, true)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Boolean>) b -> onPatternDeleted(patternID, b), RxErrorConsumers.DEFAULT);
            }

            private void onPatternDeleted(final String patternID, final Boolean b) throws Exception {
                final Set<Integer> selected = patternAdapter.getSelectedPositions();
                final Set<Integer> deselect = new LinkedHashSet<>(selected);
                final int deletedPosition = patternAdapter.indexOf(patternID);
                final Set<Integer> newSelection = new LinkedHashSet<>();
                // For example, with selection {1, 3, 5} and item 3 deleted, isSelectedPattern is
                // true and the new selection is {1, 4}. An id not found gives -1, which leaves
                // every position unchanged.
                final boolean isSelectedPattern = deselect.remove(deletedPosition);
                // positions after the deleted item move up by one
                for (int index : deselect) {
                    if (deletedPosition >= 0 && index > deletedPosition) {
                        newSelection.add(index - 1);
                    } else {
                        newSelection.add(index);
                    }
                }
                patternAdapter.setSelectedPositions(newSelection);
                // Reloads the list so the deleted item disappears and the re-mapped positions line
                // up with the new items.
                patternAdapter.loadPatterns();
                // The preview is re-rendered only if the deleted pattern was selected and the
                // stored id list changed.
                if (isSelectedPattern && saveState(patternAdapter.getPatternIds())) {
                    applyMakeup();
                }
            }
        };
        patternAdapter.setOnDeleteListener(deleteTrigger);
    }

    /**
     * Clears both the listed selection and the unlisted applied ids, selects a single position and
     * scrolls to it. With isAppilcable false, the selection changes without saving or rendering.
     */
    private void selectPattern(final int position, final boolean isAppilcable) {
        patternAdapter.clearSelection();
        patternAdapter.clearSelectedPatterns();
        patternAdapter.selectSingle(position);
        RecyclerViewUtils.scrollToPosition(patternRecyclerView, position);
        if (isAppilcable && saveState(patternAdapter.getPatternIds())) {
             applyMakeup();
        }
    }

    private void bindAdapter() {
        patternRecyclerView.setAdapter(patternAdapter);
    }

    private void restoreState() {
        List<String> patternIdList = new ArrayList<>();
        final DataEditCenter.PatternState patternState = getPanelState();
        // Only stored ids whose pattern metadata can still be found are kept.
        for (final String patternID : patternState.getPatternIds()) {
            final YMKPrimitiveData.Pattern meta = PanelDataCenter.getPattern(patternID);
            if (meta != null) {
                patternIdList.add(patternID);
            }

        }
        refreshSelection(patternIdList);
        Stylist.getInstance().setBeautyModeEnabled(BeautyMode.FACE_ART, false);
        // Writes the filtered list back so ids without metadata drop out of the state; its result
        // is ignored, so nothing is rendered here.
        saveState(patternIdList);
        setupMoreButton();
    }

    private void togglePattern(final FacePaintPatternAdapter adapter, final int position) {
        // Read before position 0 is removed, so the toggle direction reflects the tapped item's
        // state before this call.
        final boolean selectedPattern = adapter.isSelected(position);
        // The no-pattern item never stays selected together with a pattern.
        if (adapter.isSelected(0)) {
            adapter.removeSelection(0);
        }

        if (selectedPattern) {
            reportApply();
            adapter.removeSelection(position);
        } else if (adapter.getSelectedCount() >= 3) {
            showMaxPatternWarning();
        } else {
            reportApply();
            adapter.addSelection(position);
        }
        // If nothing listed or unlisted remains selected, the selection falls back to the
        // no-pattern item.
        if (adapter.getSelectedPositions().isEmpty() && adapter.setupInplaceTrigger().isEmpty()) {
            adapter.selectSingle(0);
        }
    }

    private void refreshSelection(final Iterable<String> patternIDs) {
        int lastValidPosition = -1;
        patternAdapter.clearSelection();
        patternAdapter.clearSelectedPatterns();
        for (final String patternID : patternIDs) {
            // indexOf gives -1 for an id with no list item, and addSelection ignores that.
            lastValidPosition = patternAdapter.indexOf(patternID);
            patternAdapter.addSelection(lastValidPosition);

            // An unlisted id is kept in the adapter's applied set only when its metadata says it
            // is hidden in room; other unlisted ids are dropped.
            if (lastValidPosition < 0) {
                final YMKPrimitiveData.Pattern meta = PanelDataCenter.getPattern(patternID);
                if (meta != null) {
                    switch (meta.getHiddenInRoom()) {
                        case YES:
                            patternAdapter.addSelectedPattern(patternID);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // lastValidPosition holds the index of the last id in the list, so if that id has no list
        // item no scroll happens, even when earlier ids were listed.
        if (lastValidPosition < 0) {
            return;
        }

        final int scrollPosition = lastValidPosition;
        // The smooth scroll is posted to the view's message queue so that it runs after the
        // selection change is handled.
        patternRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                patternRecyclerView.smoothScrollToPosition(scrollPosition);
            }
        });
    }

    /**
     * Reloads the list and keeps the old selected positions, shifting them by the change in item
     * count.
     */
    private void restoreSelection() {
        final Set<Integer> selected = patternAdapter.getSelectedPositions();
        final Set<Integer> positions = new HashSet<>();

        final int oldSize = patternAdapter.getItemCount();
        patternAdapter.loadPatterns();
        final int newSize = patternAdapter.getItemCount();

        // The positions are kept unchanged when the size did not change or nothing is stored.
        if (oldSize == newSize || getPanelState().getPatternIds().isEmpty()) {
            positions.addAll(selected);
        } else {
            // the list changed size; shift the selection by the difference
            final int diff = newSize - oldSize;
            for (final Integer position : selected) {
                positions.add(position + diff);
            }
        }
        patternAdapter.setSelectedPositions(positions);
    }

    private void showMaxPatternWarning() {
        maxPatternWarning.showWithResId(getActivity(), 2000, false);
    }

    /**
     * Creates and stores an empty face-paint state on first access, so callers never get null.
     */
    private DataEditCenter.PatternState getPanelState() {
        final DataEditCenter dataEdit = getEditCenter();
        DataEditCenter.PatternState state = dataEdit.getFacePaintState();
        if (state == null) {
            state = new DataEditCenter.PatternState();
            dataEdit.setFacePaintState(state);
        }
        return state;
    }

    /**
     * Builds the stored form, which is the listed ids followed by the unlisted applied ids, and
     * returns whether it differs from the stored list. Callers use this result to skip rendering
     * when nothing changed.
     */
    private boolean saveState(final List<String> patternIDs) {
        List<String> patternIDList = new ArrayList<>();
        patternIDList.addAll(patternIDs);
        patternIDList.addAll(patternAdapter.setupInplaceTrigger());
        // The Throwable records the calling stack alongside the new list.
        Log.debug("FacePaintPanel", "saveMakeupState::" + patternIDList, new Throwable());
        final DataEditCenter.PatternState state = getPanelState();
        if (state.getPatternIds().equals(patternIDList)) {
            return false;
        }
        state.setPatternIds(patternIDList);
        return true;
    }

    private void applyMakeup() {
        final BeautifierTaskInfo info = BeautifierTaskInfo.builder().makeup().preview().build();
        // Runs a preview makeup task with a busy indicator on a new DataEditCenter built from the
        // panel's current edit center.
        applyStyle(new Stylist.StylistTask.Builder(new DataEditCenter(getEditCenter()), info)
                .setShowBusy(true)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .setCallback(Stylist.getInstance().taskCallback)
                .build());
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        // Events that did not change the state leave the selection as it is.
        if (!event.hasStateChanged()) {
            return;
        }

        final SessionState sessionState = event.getSessionState();
        // A session with no face-paint state resets the list to the no-pattern item without
        // rendering.
        if (sessionState.getDataEditState() == null || sessionState.getDataEditState().getFacePaintState() == null) {
            selectPattern(0, false);
            return;
        }

        // Otherwise the selection is rebuilt from the stored ids.
        refreshSelection(getPanelState().getPatternIds());
    }

    @Override
    public SkuPanel.FeatureRoomListener getFeatureRoomListener() {
        return skuPanelListener;
    }

    /**
     * Called before each selection change that a tap makes.
     */
    private static void reportApply() {
        YMKApplyBaseEvent.markApplied();
    }
}
