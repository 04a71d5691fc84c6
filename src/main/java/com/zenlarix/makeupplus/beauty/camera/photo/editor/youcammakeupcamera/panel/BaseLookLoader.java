package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.google.common.collect.ImmutableList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.LiveCameraView;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The adapter of a looks panel: loads the looks of its source, binds them as look items and keeps
 * the selection, the expanded state (while look options are open), the consultation selection
 * mode and the downloads running for in-place looks.
 */
public class BaseLookLoader<T extends LookEffectItem.BaseLookItem> extends eu.davidea.flexibleadapter.FlexibleAdapter<T> {
    private static final String TAG = "BaseLookLoader";

    /** Touches on one item, with the item's position. */
    public interface TouchListener {
        boolean onTouch(View view, MotionEvent event, int position);
    }

    /** A touch listener that handles clicks and long presses by position. */
    public interface PositionTouchListener extends TouchListener {
    }

    /** Clicks on an item's state button (download, locked, ...). */
    public interface ClickListener {
        void onClick(View view, int position);
    }

    /** Changes the user asks for on the items. */
    public interface StateListener {
        void onDeleteClick(int position);
    }

    /** Whether the list of looks has finished loading. */
    public interface DataSource {
        boolean isReady();
    }

    /** How the items are shown. */
    public static final class Config {
        private boolean editMode;

        public boolean isEditMode() {
            return editMode;
        }

        public void setEditMode(boolean editMode) {
            this.editMode = editMode;
        }
    }

    final BasePanelFragment panel;
    final LiveCameraView cameraCtrl;
    final Config config = new Config();
    /** Looks whose running download is already followed; rebinds then only move the progress. */
    final Set<String> downloadingIds = new HashSet<>();
    TouchListener touchListener;
    StateListener stateListener;
    ClickListener clickListener;
    private boolean loaded;
    private final DataSource dataSource = () -> loaded;
    private boolean expanded;
    private boolean selectionActive;
    private boolean photoMode = true;

    public BaseLookLoader(BasePanelFragment panel, LiveCameraView cameraCtrl) {
        super(new ArrayList<T>());
        this.panel = panel;
        this.cameraCtrl = cameraCtrl;
        touchListener = panel.getTouchListener();
        // One look is selected at a time.
        setMode(1);
    }

    /**
     * The looks of this source, first the original look and then the stored looks the live camera
     * supports (default, downloaded and the user's own).
     */
    @SuppressWarnings("unchecked")
    protected Single<List<T>> loadLooks() {
        return Single.fromCallable(() -> {
            final List<T> looks = new ArrayList<>();
            looks.add((T) new LookEffectItem.OriginalLookItem());
            final List<String> guids = PanelDataCenter.getLookGuidsBySource(
                    ImmutableList.of(YMKPrimitiveData.SourceType.DEFAULT, YMKPrimitiveData.SourceType.DOWNLOAD, YMKPrimitiveData.SourceType.CUSTOM),
                    ImmutableList.of(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE));
            for (String guid : guids) {
                if (!"default_original_looks".equals(guid)) {
                    looks.add((T) new LookEffectItem.StoredLookItem(guid));
                }
            }
            return looks;
        });
    }

    /** True when the source lists the favorite looks only. */
    protected boolean isFavoriteOnly() {
        return false;
    }

    /**
     * Loads the looks again and shows them; the selected look stays selected when it is still
     * listed.
     */
    public Disposable reload() {
        return loadLooks()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setLooks, e -> Log.e(TAG, "loadLooks", e));
    }

    private void setLooks(List<T> looks) {
        final T selected = getItem(getSelectedPosition());
        loaded = true;
        updateDataSet(looks);
        if (selected != null) {
            final int position = getGlobalPositionOf(selected);
            if (position >= 0) {
                toggleSelection(position);
            }
        }
        panel.onLooksLoaded();
    }

    DataSource getDataSource() {
        return dataSource;
    }

    /** Follows the download of the look until it ends. */
    void trackDownload(Disposable download, String lookId) {
        downloadingIds.add(lookId);
        panel.addDisposable(download);
    }

    /** Shows the item of the look again once its download has ended. */
    public void updateItem(String lookId) {
        downloadingIds.remove(lookId);
        final int position = indexOfLook(lookId);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    public int indexOfLook(String lookId) {
        final List<T> items = getCurrentItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getLookId().equals(lookId)) {
                return i;
            }
        }
        return -1;
    }

    boolean isConsultationMode() {
        return panel instanceof ConsultationLooksPanel;
    }

    /** The selected position, or -1 when nothing is selected. */
    public int getSelectedPosition() {
        return getSelectedItemCount() > 0 ? getSelectedPositions().get(0) : -1;
    }

    void select(int position) {
        clearSelection();
        if (position >= 0 && position < getItemCount()) {
            toggleSelection(position);
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean isSelectable(int position) {
        return position >= 0 && position < getItemCount();
    }

    public void removeItem(int position) {
        final List<T> items = new ArrayList<>(getCurrentItems());
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.remove(position);
        updateDataSet(items);
    }

    /** Binds every item again. */
    public void refresh() {
        notifyDataSetChanged();
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** Expanded while the look options of an item are open. */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        notifyDataSetChanged();
    }

    /** Whether the consultation selection mode is on. */
    public boolean isSelectionActive() {
        return selectionActive;
    }

    public void updateSelection(boolean active) {
        selectionActive = active;
        notifyDataSetChanged();
    }

    /** Photo and video previews mark the selected look with their own check. */
    void setPhotoMode(boolean photoMode) {
        this.photoMode = photoMode;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        super.onBindViewHolder(holder, position, payloads);
        if (holder instanceof LookItemViewHolder) {
            if (photoMode) {
                ((LookItemViewHolder) holder).showPhotoSelectedCheck();
            } else {
                ((LookItemViewHolder) holder).showVideoSelectedCheck();
            }
        }
    }
}
