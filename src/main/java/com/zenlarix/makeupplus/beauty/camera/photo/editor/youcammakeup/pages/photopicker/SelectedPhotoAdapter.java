/*
 * Backs the strip of collected photos in multi-select mode, holding PhotoPickerDialog.PhotoEntry
 * items in the inherited items list. addPhoto appends with a duplicate check. Each holder's delete
 * button calls back into onSwipeRemove, which keeps the current selection on the same entry and
 * then removes the item. Thumbnails are loaded with Glide from the entry album's path.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.photopicker;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ListRecyclerViewAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.glide.module.GlideApp;
import com.pf.common.lang.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class SelectedPhotoAdapter extends ListRecyclerViewAdapter<PhotoPickerDialog.PhotoEntry, SelectedPhotoAdapter.SelectedPhotoViewHolder> {
    private final ViewHolderFactories.ItemTriggerListener removeListener;

    SelectedPhotoAdapter(final Activity activity) {
        // A single view type, whose factory inflates each cell through createViewHolder.
        super(activity, Collections.singletonList((ViewHolderFactories.ViewTypeFactory<SelectedPhotoViewHolder>) (inflater, parent) -> createViewHolder(inflater, parent)));
        removeListener = this::onSwipeRemove;
    }

    private static SelectedPhotoViewHolder createViewHolder(final LayoutInflater inflater,
                                                            final ViewGroup parent) {
        final View view = inflater.inflate(R.layout.item_color_picker_photo_view, parent, false);
        return new SelectedPhotoViewHolder(view);
    }

    /**
     * With entry 3 selected, removing entry 1 moves the selection to 2; removing the selected
     * entry 0 gives -1, which is clamped to 0. With no selection (-1) the selection is cleared.
     * Always returns true as handled.
     */
    private boolean onSwipeRemove(final ViewHolderFactories.BaseViewHolder baseViewHolder) {
        final int removed = baseViewHolder.getItemPosition();
        int currentSelected = getSelectedPosition();
        if (currentSelected == -1) {
            clearSelection();
        } else {
            // Shift the selection so it stays on the same entry once the item is removed.
            if ((removed >= 0) && (currentSelected >= removed)) {
                --currentSelected;
            }
            currentSelected = currentSelected < 0 ? 0 : currentSelected;
            setSelectedPosition(currentSelected);
        }

        removeItem(removed);
        return true;
    }

    @Override
    public void onBindViewHolder(final SelectedPhotoViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        final PhotoPickerDialog.PhotoEntry photoEntry = getItemAt(position);
        holder.loadThumbnail(getActivity(), photoEntry);
        // Set on every bind, so recycled holders call this adapter's remove handler.
        holder.setRemoveCallback(removeListener);
    }

    void addPhoto(final PhotoPickerDialog.PhotoEntry newEntry) {
        // An entry counts as a duplicate when its album path equals that of an existing entry; a
        // duplicate changes nothing and sends no notification.
        for (PhotoPickerDialog.PhotoEntry entry : items) {
            if (ObjectUtils.equal(entry.album.getPath(), newEntry.album.getPath())) {
                return;
            }
        }

        // Builds a new list and assigns it to items instead of adding to the current one;
        // notifyDataSetChanged also updates the dialog's "Selected (n)" label through its
        // observer.
        final List<PhotoPickerDialog.PhotoEntry> newList = new ArrayList<>(items);
        newList.add(newEntry);
        items = newList;
        notifyDataSetChanged();
    }

    static final class SelectedPhotoViewHolder extends ViewHolderFactories.BaseViewHolder {
        private final ImageView thumbnail;
        private final View deleteButton;

        /**
         * Holds NONE until onBindViewHolder supplies the adapter's remove listener.
         */
        private ViewHolderFactories.ItemTriggerListener removeCallback = ViewHolderFactories.ItemTriggerListener.NONE;

        SelectedPhotoViewHolder(final View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            deleteButton = findView(R.id.deletionButton);
            deleteButton.setOnClickListener(wrapClickListener(this::onDeleteClick));
        }

        private void onDeleteClick(final View view) {
            removeCallback.onTrigger(this);
        }

        void loadThumbnail(final Activity activity, final PhotoPickerDialog.PhotoEntry photoEntry) {
            // Loads the entry album's path into the thumbnail, with the activity as Glide's
            // lifecycle scope.
            GlideApp.with(activity)
                    .load(photoEntry.album.getPath())
                    .into(thumbnail);

        }

        void setRemoveCallback(final ViewHolderFactories.ItemTriggerListener callback) {
            this.removeCallback = ViewHolderFactories.orNone(callback);
        }
    }
}
