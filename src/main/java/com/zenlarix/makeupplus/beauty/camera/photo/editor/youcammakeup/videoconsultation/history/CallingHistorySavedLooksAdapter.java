/*
 * A RecyclerView adapter showing a user's saved custom looks in the calling history, with a delete
 * button per look. The constructor loads items from the given look ids, or from the user's stored
 * look history when none are given. In both cases only looks still present among the downloaded
 * custom looks are kept. A delete removes the look on an IO thread, drops it from the list on the
 * main thread, then reports the new size to the listener and refreshes the list.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.history;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.LookEffectItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.unit.ThumbnailPlaceholder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

class CallingHistorySavedLooksAdapter extends ViewHolderFactories<CallingHistorySavedLooksAdapter.ViewHolder> {
    private static final String TAG = "CallingHistorySavedLooksAdapter";

    /**
     * The adapter has a single view type, so every row is a saved look item.
     */
    enum ViewType implements ViewHolderFactories.ViewTypeFactory<CallingHistorySavedLooksAdapter.ViewHolder> {
        LOOK {
            @Override
            public ViewHolder createViewHolder(@NonNull LayoutInflater inflater, ViewGroup parent) {
                return createLookHolder(inflater, parent);
            }

            // The layout is inflated from the parent's context, so the inflater argument goes
            // unused.
            public ViewHolder createLookHolder(@NonNull LayoutInflater inflater, ViewGroup parent) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.saved_look_item, parent, false);
                return new ViewHolder(itemView);
            }
        };
    }

    static class ViewHolder extends ViewHolderFactories.BaseViewHolder {
        private final ImageView thumbnail;
        private final TextView nameText;
        private final View deleteButton;

        public ViewHolder(View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.saved_look_item_thumbnail);
            nameText = (TextView) itemView.findViewById(R.id.saved_look_item_name);
            deleteButton = itemView.findViewById(R.id.saved_look_item_delete_btn);

            // Each new holder starts with the placeholder image until the look's own thumbnail
            // loads.
            thumbnail.setImageResource(ThumbnailPlaceholder.getResId());
        }
    }

    private final long userId;
    /**
     * The rows shown, in display order; it is changed on the main thread once the adapter is
     * built.
     */
    private final List<LookEffectItem> items = new ArrayList<>();
    /**
     * Only controls whether delete buttons show at the next bind; setting it alone does not
     * refresh the rows.
     */
    private boolean editMode;
    private SavedLooksSection.SavedLooksListener listener;

    CallingHistorySavedLooksAdapter(final Activity activity, final long userId, @Nullable final List<String> lookIds) {
        super(activity, Arrays.asList(ViewType.values()));
        this.userId = userId;
        // A null or empty id list falls back to the user's stored history.
        if (CollectionUtils.isEmpty(lookIds)) {
            loadLooksByUser(userId);
        } else {
            loadLooksByIds(lookIds);
        }
    }

    private void loadLooksByIds(@NonNull final List<String> lookIds) {
        items.clear();
        // Ids not found among the downloaded custom looks are treated as deleted and left out of
        // the list.
        List<String> downloadedCustomLooks = PanelDataCenter.getLookGuids(ImmutableList.of(YMKPrimitiveData.SourceType.CUSTOM), ImmutableList.of(PanelDataCenter.SupportMode.ALL));
        // Rows are shown in reverse of the order the ids were given, so the last id comes first.
        for (String lookId : Lists.reverse(lookIds)) {
            LookEffectItem lookItem = new LookEffectItem.StoredLookItem(lookId);
            if (downloadedCustomLooks.contains(lookId)) {
                // Unlike the history path, an id whose stored look reports a different id is
                // dropped here without a log or any cleanup.
                if (lookId.equals(lookItem.getLookId())) {
                    items.add(lookItem);
                }
            } else {
                // look is deleted
                Log.e(TAG, "look is marked as deleted, ID=" + lookId);
            }
        }
    }

    private void loadLooksByUser(final long userId) {
        items.clear();
        List<String> lookHistoryStoreIds = PreferenceHelper.LookHistoryStore.getLookIds(userId);
        List<String> downloadedCustomLooks = PanelDataCenter.getLookGuids(ImmutableList.of(YMKPrimitiveData.SourceType.CUSTOM), ImmutableList.of(PanelDataCenter.SupportMode.ALL));
        // As above, the stored history is shown in reverse order.
        for (String lookId : Lists.reverse(lookHistoryStoreIds)) {
            LookEffectItem lookItem = new LookEffectItem.StoredLookItem(lookId);
            if (downloadedCustomLooks.contains(lookId)) {
                if (lookId.equals(lookItem.getLookId())) {
                    items.add(lookItem);
                } else {
                    // look is deleted
                    Log.e(TAG, "look doesn't exist ID=" + lookId);
                    // A history id with no stored look behind it is removed from the user's
                    // history, so it is not checked again on later loads. Ids missing from the
                    // downloaded set stay in the history.
                    PreferenceHelper.LookHistoryStore.removeLookId(userId, lookId);
                }
            } else {
                // look is deleted
                Log.e(TAG, "look is marked as deleted, ID=" + lookId);
            }
        }
    }

    private Completable deleteLookAsync(final LookEffectItem lookEffectItem) {
        // doFinally runs on success and on error alike, so the listener and list are refreshed
        // even when the deletion throws.
        return Completable.fromAction(() -> removeLook(lookEffectItem))
                .doFinally(this::refreshInBackground)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Runs on the IO scheduler. The stored look and its history entry are removed there, while the
     * list itself is only changed on the main thread.
     */
    private void removeLook(LookEffectItem lookEffectItem) throws Exception {
        PanelDataCenter.deleteLook(lookEffectItem.getLookId(), false);
        PreferenceHelper.LookHistoryStore.removeLookId(userId, lookEffectItem.getLookId());
        AppContext.runOnMainThread(() -> items.remove(lookEffectItem));
    }

    /**
     * Named for the thread the delete chain ends on; the actual refresh is handed to the main
     * thread.
     */
    private void refreshInBackground() throws Exception {
        AppContext.runOnMainThread(this::notifySizeChanged);
    }

    /**
     * The listener gets the size before the full data set change is signalled, so it sees the
     * count after removal.
     */
    private void notifySizeChanged() {
        if (listener != null) {
            listener.onItemSizeChanged(items.size());
        }
        notifyDataSetChanged();
    }

    void setListener(SavedLooksSection.SavedLooksListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null instead of throwing for an out-of-range position, and logs the size and the
     * position asked for.
     */
    public LookEffectItem getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        } else {
            Log.e(TAG, "[getItem] lookItems.size()=" + items.size() + " get position=" + position);
            return null;
        }
    }

    boolean isEditMode() {
        return editMode;
    }

    /**
     * Callers must refresh the list themselves for the new mode to show on the buttons.
     */
    void setEditMode(boolean isEditMode) {
        editMode = isEditMode;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Unlike getItem, this reads the list directly, so the position must be in range.
        final LookEffectItem lookEffectItem = items.get(position);
        holder.nameText.setText(lookEffectItem.getLookName());
        lookEffectItem.loadImage(holder.thumbnail);
        holder.deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // The click handler captures the item rather than the position, so a later shift in
        // positions does not delete the wrong look.
        holder.deleteButton.setOnClickListener(v -> onDeleteClicked(lookEffectItem, v));
    }

    /**
     * The view argument is unused. Each click starts its own subscription, with success and
     * failure only logged.
     */
    private void onDeleteClicked(final LookEffectItem lookEffectItem, View v) {
        deleteLookAsync(lookEffectItem)
            .subscribe(CallingHistorySavedLooksAdapter::logDeleted, CallingHistorySavedLooksAdapter::logDeleteError);
    }

    private static void logDeleted() throws Exception {
        Log.debug(TAG, "[onItemDeleteListener] item deleted");
    }

    private static void logDeleteError(Throwable err) throws Exception {
        Log.e(TAG, "[onItemDeleteListener] delete failed", err);
    }
}
