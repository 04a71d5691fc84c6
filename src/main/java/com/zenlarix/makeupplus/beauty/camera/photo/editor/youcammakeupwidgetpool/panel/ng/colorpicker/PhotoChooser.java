/*
 * Shows a strip of photo thumbnails in the editor and lets the user move the current makeup look
 * onto another photo, add photos from a picker, or delete photos that are not permanent. A
 * process-wide synchronized list holds the items. Each adapter is built from a snapshot of that
 * list, and a deletion removes the same index from both, so their orders must stay aligned.
 * Tapping a thumbnail switches the status manager to that photo and runs ApplyTask, an Rx chain
 * that waits for the activity, checks storage permission, detects face and hair, then re-applies
 * the saved makeup state. If the chain fails, the photo shown before is switched back in. A long
 * press enters a selection mode, guarded by a touch barrier over the list, in which deletion
 * buttons appear.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.PhotoAlbum;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.Photo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.Stylist;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.BeautifierEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.photopicker.PhotoPickerDialog;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.face.FaceDataUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.RecyclerViewUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit.TouchInterceptor;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ListRecyclerViewAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories.BaseViewHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories.ItemTriggerListener;
import com.pf.common.AppContext;
import com.pf.common.base.ObjectUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.ThreadAssert;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.glide.module.GlideLoader;
import com.pf.common.rx.RxHelper;
import com.pf.common.utility.ClickListenerFactory;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ThrowableUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.engine.FaceData;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

import w.BarrierView;

public final class PhotoChooser {
    /**
     * Shared by every adapter and every activity. Readers that iterate it lock on the list itself,
     * and positions in it must match positions in the adapter built from it, because deletion
     * removes the same index from both.
     */
    private static final List<PhotoItem> photoItems = Collections.synchronizedList(new ArrayList<PhotoItem>());

    /**
     * One thumbnail entry: the photo whose id drives selection and switching, and the album entry
     * whose path is used for loading, for existence checks and for finding duplicates.
     */
    public static final class PhotoItem implements ListRecyclerViewAdapter.Item {
        final Photo photo;
        final PhotoAlbum album;
        /**
         * Permanent items never get a deletion button. They also do not count when deciding
         * whether selection mode can be entered.
         */
        final boolean permanent;

        public PhotoItem(Photo photo, PhotoAlbum album, boolean permanent) {
            this.photo = photo;
            this.album = album;
            this.permanent = permanent;
        }

        public Photo getPhoto() {
            return photo;
        }

        /** The file path of the photo, as its photo album records it. */
        public String getPath() {
            return album.getPath();
        }
    }

    /**
     * Clearing and refilling happen under the list's lock, so a concurrent buildPhotoList sees
     * either the old contents or the new ones, never a half-filled list.
     */
    public static void setItems(List<PhotoItem> items) {
        synchronized (photoItems) {
            photoItems.clear();
            photoItems.addAll(items);
        }
    }


    /**
     * Inserts at increasing indices, so the new items keep their given order ahead of the old
     * ones. For example, [A, B] prepended to [X] gives [A, B, X]. Each add is synchronized on its
     * own, but the loop as a whole is not.
     */
    private static void prependItems(Iterable<PhotoItem> items) {
        int i = 0;
        for (PhotoItem item : items) {
            photoItems.add(i++, item);
        }
    }

    public static void clearItems() {
        photoItems.clear();
    }

    /**
     * Does nothing when the activity's permission checker does not pass. Otherwise it makes the
     * container visible, builds the list and wires the add button.
     */
    static void show(@NonNull Activity activity, @NonNull View parent) {
        if (!PermissionChecker.of(activity).pass()) {
            return;
        }
        final View scrollView = parent.findViewById(R.id.photoChooserContainer);
        scrollView.setVisibility(View.VISIBLE);
        bindRecyclerView(activity, scrollView);
        bindAddButton(activity, scrollView);
    }

    private static void bindRecyclerView(@NonNull final Activity activity, @NonNull View scrollView) {
        final RecyclerView recyclerView = findRecyclerView(scrollView);
        // The decoration is added here and not in setupAdapter, because setupAdapter runs again
        // after every pick and would otherwise stack spacings.
        recyclerView.addItemDecoration(new PhotoChooserItemDecoration());
        setupAdapter(activity, recyclerView, StatusManager.getInstance().getImageId());
    }

    @NonNull
    private static RecyclerView findRecyclerView(@NonNull View scrollView) {
        return (RecyclerView) scrollView.findViewById(R.id.photoRecyclerView);
    }

    /**
     * Builds a fresh adapter from a snapshot of the shared list and selects the item whose photo
     * id equals imageId. It installs the thumbnail tap handler and, in the edit activity only, the
     * selection and deletion wiring. It then attaches the adapter and scrolls to the selection. It
     * is called both on first show and after photos are added.
     */
    private static void setupAdapter(@NonNull final Activity activity, @NonNull final RecyclerView recyclerView, long imageId) {
        PhotoAdapter adapter = new PhotoAdapter(activity);
        Pair<List<PhotoItem>, Integer> itemPair = buildPhotoList(imageId);
        adapter.replaceItems(itemPair.first);
        adapter.setSelectedPosition(itemPair.second);
        // A tap on a thumbnail in normal mode reaches this listener, because the holder's own
        // click listener is NONE outside selection mode.
        adapter.setTriggerListener(PhotoAdapter.ViewType.THUMBNAIL.ordinal(), holder -> {
            return onPhotoClick(adapter, activity, holder);
        });
        // Selection mode needs the activity's barrier view, so other activities get a plain list
        // with no long-press deletion.
        if (activity instanceof EditViewActivity) {
            TouchInterceptor interceptor = new EditTouchInterceptor((EditViewActivity) activity, recyclerView);
            bindSelection(adapter, interceptor, new SelectionListener(adapter, interceptor) {
                @Override
                void onDeleted(boolean selectionMode) {
                    // The flag passed in is whether the deleted item was the selected one. Only in
                    // that case, and only if a selection remains after the index shift, does the
                    // look move to the photo that now holds the selection.
                    if (!selectionMode || !adapter.hasSelection()) {
                        return;
                    }
                    PhotoItem photoItem = adapter.getItemAt(adapter.getSelectedPosition());
                    String path = photoItem.album.getPath();
                    File file = new File(path);
                    if (!file.exists()) {
                        return;
                    }
                    // Skipped when the newly selected file is gone from disk, so no switch is
                    // attempted onto a missing image.
                    applyOnPreviousPhoto(activity, adapter, photoItem.photo.getId());
                }
            });
        }
        recyclerView.setAdapter(adapter);
        // itemPair.second is -1 when the current image id is not in the list.
        RecyclerViewUtils.scrollToPosition(recyclerView, itemPair.second);
    }

    /**
     * Always returns true, so the tap counts as handled even when it is ignored.
     */
    private static boolean onPhotoClick(final PhotoAdapter adapter, final Activity activity, BaseViewHolder holder) {
        final int position = holder.getAdapterPosition();
        // A negative position means the holder is no longer bound. Tapping the already selected
        // photo is ignored, so the same image is not switched onto itself.
        if (position < 0 || position == adapter.getSelectedPosition()) {
            return true;
        }

        final PhotoItem photoItem = adapter.getItemAt(position);
        String path = photoItem.album.getPath();
        File file = new File(path);
        // A photo whose file has been deleted outside the app stays in the list but cannot be
        // chosen. The selection stays where it was.
        if (!file.exists()) {
            return true;
        }
        // The selection moves before the switch starts. If the switch fails, onApplied later moves
        // it back to the previous image.
        adapter.setSelectedPosition(position);
        applyOnPreviousPhoto(activity, adapter, photoItem.photo.getId());
        return true;
    }

    @NonNull
    private static Pair<List<PhotoItem>, Integer> buildPhotoList(long imageId) {
        List<PhotoItem> list = new ArrayList<>();
        int index = -1;
        int i = 0;
        synchronized (photoItems) {
            for (PhotoItem item : photoItems) {
                list.add(item);
                if (item.photo.getId() == imageId) {
                    index = i;
                }
                ++i;
            }
        }
        return Pair.create(list, index);
    }

    /**
     * Wires the three adapter listeners. Secondary runs when selection mode is entered and raises
     * the barrier. Primary runs when selection mode is left by a tap and lowers it. Tertiary
     * handles taps on a deletion button.
     */
    private static void bindSelection(@NonNull final PhotoAdapter adapter, @NonNull final TouchInterceptor interceptor, @NonNull ViewHolderFactories.ItemTriggerListener deletionListener) {
        adapter.setSecondaryListener(new ViewHolderFactories.ItemTriggerListener() {
            // Created once per listener, so every entry into selection mode hands the same
            // callback to the barrier.
            private final BarrierView.OnBarrierTouchListener touchCallback = (view, event, isInside) -> touchOutside(interceptor, adapter, view, event, isInside);

            private boolean touchOutside(@NonNull TouchInterceptor interceptor, @NonNull PhotoAdapter adapter, @NonNull View view, @NonNull MotionEvent event, boolean isInside) {
                // Touches inside the barrier's region pass through, so the list can still be
                // tapped. A touch elsewhere lowers the barrier, ends selection mode and is
                // consumed.
                if (isInside) {
                    return false;
                }
                interceptor.onBlocked();
                adapter.exitSelectionMode();
                return true;
            }
            @Override
            public boolean onTrigger(@NonNull ViewHolderFactories.BaseViewHolder holder) {
                // Runs after the adapter has switched into selection mode. Showing the barrier
                // here means touches outside the list end the mode.
                interceptor.setListener(touchCallback);
                return true;
            }
        });
        // Reached through the adapter's exitSelectionListener, after selection mode has already
        // been turned off, so only the barrier is left to hide.
        adapter.setPrimaryListener(holder -> {
            return blockTrigger(interceptor, holder);
        });
        adapter.setTertiaryListener(deletionListener);
    }

    private static boolean blockTrigger(@NonNull TouchInterceptor interceptor, BaseViewHolder holder) {
        interceptor.onBlocked();
        return true;
    }

    /**
     * Captures the image id shown before the switch, then switches to prevImageId, the id passed
     * in by the caller. When ApplyTask reports failure by returning the makeup state, the captured
     * image is reselected and the look is applied to it again.
     */
    private static void applyOnPreviousPhoto(@NonNull final Activity activity, @NonNull final PhotoAdapter adapter, final long prevImageId) {
        // Read before applyPreviousTask, because that call replaces the status manager's image id
        // with the new one.
        final long curImageId = StatusManager.getInstance().getImageId();
        applyPreviousTask(activity, prevImageId).subscribe(new io.reactivex.functions.Consumer<Optional<DataEditCenter>>() {
            @Override
            public void accept(Optional<DataEditCenter> prevDataEditCenter) throws Exception {
                onApplied(prevDataEditCenter);
            }

            public void onApplied(Optional<DataEditCenter> prevDataEditCenter) {
                // A present value comes from ApplyTask.toFailure and carries the makeup state. An
                // absent value comes from toSuccess or from applyPreviousTask's early returns.
                if (prevDataEditCenter.isPresent()) {
                    Log.e("PhotoChooser", "#applyOnNewPhoto() failed.");
                    // Besides finding the item, this call also moves the adapter's selection back
                    // to it, or to -1 when it is no longer listed.
                    PhotoItem lastItem = findItemById(curImageId);
                    if (lastItem == null) {
                        Log.e("PhotoChooser", "There's no lastItem to apply effect on previous photo.");
                        return;
                    }

                    String path = lastItem.album.getPath();
                    File file = new File(path);
                    if (!file.exists()) {
                        return;
                    }
                    // Runs the same switching task with the captured id, so the editor returns to
                    // the image it showed before.
                    applyPreviousImage(curImageId);
                } else {
                    Log.b("PhotoChooser", "#applyOnNewPhoto() success.");
                }
            }

            @Nullable
            private PhotoItem findItemById(long imageId) {
                int idx = -1;
                int count = adapter.getItemCount();
                for (int i = 0; i < count; ++i) {
                    PhotoItem item = adapter.getItemAt(i);
                    if (item.photo.getId() == imageId) {
                        idx = i;
                        break;
                    }
                }
                adapter.setSelectedPosition(idx);
                return adapter.hasSelection() ? adapter.getItemAt(adapter.getSelectedPosition()) : null;
            }

            private void applyPreviousImage(long lastImageId) {
                applyPreviousTask(activity, lastImageId).subscribe(currentDataEditCenter -> {
                    onPreviousApplied(currentDataEditCenter);
                }, error -> {
                    onPreviousFailed(error);
                });
            }

            private void onPreviousApplied(Optional<DataEditCenter> currentDataEditCenter) throws Exception {
                if (currentDataEditCenter.isPresent()) {
                    Log.e("PhotoChooser", "#applyOnPreviousPhoto() failed.");
                } else {
                    Log.b("PhotoChooser", "#applyOnPreviousPhoto() success.");
                }
            }

            // Applying the look back onto the previous photo reached an error path that the chain
            // normally turns into a value, so the error is logged and passed on through
            // ThrowableUtils.
            private void onPreviousFailed(Throwable error) throws Exception {
                Log.e("PhotoChooser", "There's a bug. Should not apply effect failed with exception. #applyOnPreviousPhoto() failed.");
                ThrowableUtils.propagate(error);
            }

        }, error -> {
            onUnexpectedError(error);
        });
    }

    /**
     * Receives errors that escape the outer subscription. It logs them and throws what
     * ThrowableUtils.propagate returns.
     */
    private static void onUnexpectedError(Throwable e) throws Exception {
        Log.e("PhotoChooser", "Shouldn't get exception!!!", e);
        throw ThrowableUtils.propagate(e);
    }

    @NonNull
    private static Single<Optional<DataEditCenter>> applyPreviousTask(@NonNull Activity activity, long imageId) {
        if (!(activity instanceof EditViewActivity)) {
            Log.e("PhotoChooser", "activity is NOT EditViewActivity.");
            return Single.just(Optional.absent());
        }
        SessionState sessionState = StatusManager.getInstance().getCurrentImageState().getSessionState();
        if (sessionState == null) {
            Log.e("PhotoChooser", "sessionState is null.");
            return Single.just(Optional.absent());
        }
        DataEditCenter makeupState = sessionState.getDataEditState();
        if (makeupState == null) {
            Log.e("PhotoChooser", "makeupState is null.");
            return Single.just(Optional.absent());
        }
        // These three switches run before the permission check below. When permission is missing,
        // the method returns after the image has already been switched.
        StatusManager.getInstance().setImageId(imageId, (UUID) null);
        BeautifierEditCenter.getInstance().reset();
        BeautifierManager.getInstance().switchImage(imageId);
        EditViewActivity editViewActivity = (EditViewActivity) activity;

        // Checked here as well as inside ApplyTask. This check produces an absent result before
        // any busy indicator is shown.
        if (ActivityCompat.checkSelfPermission(
                activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.e("PhotoChooser", "No READ_EXTERNAL_STORAGE permission.");
            new ToastUtils.Builder()
                    .shortDuration()
                    .message(AppContext.get().getResources().getText(R.string.permission_storage_fail))
                    .show();
            return Single.just(Optional.absent());
        }

        editViewActivity.prepareForPhotoSwitch();
        // The edit center gets a new DataEditCenter built from the old makeup state, while
        // ApplyTask keeps the original object for applying the style and for reporting failure.
        StatusManager.getInstance().setDataEditCenter(new DataEditCenter(makeupState));

        ApplyTask task = new ApplyTask(editViewActivity, makeupState);
        return task.apply(imageId);
    }

    /**
     * The add button's click listener is built in layers: the picker listener, then the activity's
     * click-listener factory if the activity provides one, then an outer permission-checker
     * wrapper.
     */
    private static void bindAddButton(@NonNull final Activity activity, @NonNull View scrollView) {
        View addButton = scrollView.findViewById(R.id.addPhotoButton);
        ClickListenerFactory listener = null;
        if (activity instanceof ClickListenerFactory.Provider) {
            listener = ((ClickListenerFactory.Provider) activity).getClickListenerFactory();
        }
        RecyclerView recyclerView = findRecyclerView(scrollView);
        View.OnClickListener onClickListener = new AddPhotoClickListener(activity, recyclerView);
        if (listener != null) {
            onClickListener = listener.wrap(onClickListener);
        }
        onClickListener = PermissionChecker.wrap(PermissionChecker.of(activity), onClickListener);
        addButton.setOnClickListener(onClickListener);
    }

    /**
     * Opens the photo picker and, when it completes, adds the chosen photos to the front of the
     * shared list and rebuilds the adapter.
     */
    private static final class AddPhotoClickListener implements View.OnClickListener {
        private final Activity activity;
        private final RecyclerView recyclerView;

        private AddPhotoClickListener(@NonNull Activity activity, @NonNull RecyclerView recyclerView) {
            this.activity = activity;
            this.recyclerView = recyclerView;
        }

        @Override
        public void onClick(View view) {
            PhotoPickerDialog dialog = new PhotoPickerDialog(activity, true);
            dialog.setOnCompleteListener(list -> {
                onPicked(list);
            });
            dialog.show();
        }

        /**
         * Only entries whose paths are not yet listed are prepended. The adapter is then rebuilt
         * from the whole list rather than updated in place.
         */
        private void onPicked(List<PhotoPickerDialog.PhotoEntry> list) {
            Log.b("AddPhotoClickListener", "pickPhoto success.");
            prependItems(toNewItems(list));
            PhotoAdapter adapter = (PhotoAdapter) this.recyclerView.getAdapter();
            // The new adapter reselects by photo id, because prepending shifts every old position.
            // For example, a selection at 0 with two photos added ends up at 2. With no selection,
            // -1 matches no id.
            long scrollId = adapter.hasSelection() ? adapter.getItemAt(adapter.getSelectedPosition()).photo.getId() : -1;
            setupAdapter(activity, recyclerView, scrollId);
        }

        @NonNull
        private static List<PhotoItem> toNewItems(@NonNull Iterable<PhotoPickerDialog.PhotoEntry> list) {
            List<PhotoItem> newItems = new ArrayList<>();
            for (PhotoPickerDialog.PhotoEntry entry : list) {
                boolean isNew = true;
                for (PhotoItem item : photoItems) {
                    if (ObjectUtils.equal(entry.album.getPath(), item.album.getPath())) {
                        isNew = false;
                        break;
                    }
                }
                if (isNew) {
                    newItems.add(new PhotoItem(entry.photo, entry.album, false));
                }
            }
            return newItems;
        }
    }

    /**
     * Adapter with one view type. It switches between a normal mode and a selection mode in which
     * deletable items show a deletion button and taps end the mode.
     */
    private final static class PhotoAdapter extends ListRecyclerViewAdapter<PhotoItem, PhotoAdapter.PhotoViewHolder> {
        private boolean selectionMode;
        /**
         * Given to every holder as the tap handler in selection mode. It leaves the mode first,
         * then calls the primary listener, which lowers the barrier.
         */
        private final ItemTriggerListener exitSelectionListener = new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(@NonNull ViewHolderFactories.BaseViewHolder holder) {
                PhotoAdapter.this.setSelectionMode(false);
                PhotoAdapter.this.primaryListener.onTrigger(holder);
                return true;
            }
        };
        /**
         * Given to every holder as the long-press handler in normal mode. It returns false without
         * changing mode when nothing could be deleted.
         */
        private final ItemTriggerListener enterSelectionListener = new ViewHolderFactories.ItemTriggerListener() {
            @Override
            public boolean onTrigger(@NonNull ViewHolderFactories.BaseViewHolder holder) {
                if (!PhotoAdapter.this.canDelete()) {
                    return false;
                }
                PhotoAdapter.this.setSelectionMode(true);
                PhotoAdapter.this.secondaryListener.onTrigger(holder);
                return true;
            }
        };
        /**
         * All three listeners start as NONE, and their setters swap null for NONE, so they can be
         * called without null checks.
         */
        private ItemTriggerListener primaryListener = ItemTriggerListener.NONE;
        private ItemTriggerListener secondaryListener = ItemTriggerListener.NONE;
        private ItemTriggerListener tertiaryListener = ItemTriggerListener.NONE;

        PhotoAdapter(@NonNull Activity activity) {
            super(activity, Arrays.asList(ViewType.values()));
        }

        @Override
        public void onBindViewHolder(@NonNull PhotoViewHolder holder, int index) {
            super.onBindViewHolder(holder, index);
            PhotoItem item = getItemAt(index);
            holder.bind(getActivity(), item);
            bindListeners(item, holder, index);
        }

        void setPrimaryListener(ItemTriggerListener primaryListener) {
            this.primaryListener = ViewHolderFactories.orNone(primaryListener);
        }

        void setSecondaryListener(ItemTriggerListener secondaryListener) {
            this.secondaryListener = ViewHolderFactories.orNone(secondaryListener);
        }

        boolean isSelectionMode() {
            return selectionMode;
        }

        /**
         * Ignores a repeated value. A real change rebinds every item, so listeners and deletion
         * buttons follow the new mode.
         */
        private void setSelectionMode(boolean selectionMode) {
            if (this.selectionMode == selectionMode) {
                return;
            }
            this.selectionMode = selectionMode;
            notifyDataSetChanged();
        }

        final void exitSelectionMode() {
            setSelectionMode(false);
        }

        void setTertiaryListener(ItemTriggerListener deletionListener) {
            this.tertiaryListener = ViewHolderFactories.orNone(deletionListener);
        }

        private void bindListeners(@NonNull PhotoItem item, @NonNull PhotoViewHolder holder, int index) {
            if (isSelectionMode()) {
                holder.selectListener = ItemTriggerListener.NONE;
                holder.clickListener = exitSelectionListener;
                // In selection mode a permanent item gets NONE, which hides its deletion button
                // through setDeletionListener.
                holder.setDeletionListener(isDeletable(item) ? tertiaryListener : ItemTriggerListener.NONE);
            } else {
                holder.selectListener = enterSelectionListener;
                holder.clickListener = ItemTriggerListener.NONE;
                holder.setDeletionListener(ItemTriggerListener.NONE);
            }
        }

        /**
         * Needs at least two items and at least one non-permanent item. For example, [permanent,
         * added] gives true, [added] alone gives false, and [permanent, permanent] gives false.
         * The last photo can therefore never be removed.
         */
        boolean canDelete() {
            if (items.size() <= 1) {
                return false;
            }
            for (PhotoItem item : items) {
                if (isDeletable(item)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean isDeletable(@NonNull PhotoItem item) {
            return !item.permanent;
        }

        /**
         * Holds the thumbnail and the deletion button, plus three listeners that the adapter
         * replaces on each bind according to the mode.
         */
        static final class PhotoViewHolder extends ViewHolderFactories.BaseViewHolder {
            private final ImageView thumbnail;
            private final View deletionButton;
            private ItemTriggerListener deletionListener = ItemTriggerListener.NONE;
            private ItemTriggerListener selectListener = ItemTriggerListener.NONE;
            private ItemTriggerListener clickListener = ItemTriggerListener.NONE;

            PhotoViewHolder(@NonNull View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                deletionButton = findView(R.id.deletionButton);
                // The deletion button calls whichever listener is current when it is clicked, not
                // the one bound when the holder was created.
                deletionButton.setOnClickListener(wrapClickListener(view -> {
                    onDeleteClick(view);
                }));
            }

            private void onDeleteClick(@NonNull View view) {
                deletionListener.onTrigger(this);
            }

            void bind(@NonNull Activity activity, @NonNull PhotoItem item) {
                GlideLoader.with(activity)
                        .load(item.album.getPath())
                        .into(thumbnail);
            }

            /**
             * INVISIBLE rather than GONE keeps the button's space in the layout, so thumbnails do
             * not shift when the mode changes.
             */
            void setDeletionListener(@NonNull ItemTriggerListener deletionListener) {
                this.deletionListener = ViewHolderFactories.orNone(deletionListener);
                deletionButton.setVisibility(ViewHolderFactories.isNone(this.deletionListener) ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            protected boolean onItemClick() {
                // In normal mode clickListener is NONE. The tap then falls through to the base
                // holder, which leads to the adapter's trigger listener.
                return ViewHolderFactories.dispatch(this, clickListener) || super.onItemClick();
            }

            @Override
            protected boolean onItemLongClick() {
                // The select listener and the click listener both go through
                // ViewHolderFactories.dispatch, with the base long-click handling as the fallback.
                return ViewHolderFactories.dispatch(this, selectListener, clickListener) || super.onItemLongClick();
            }
        }

        enum ViewType implements ViewHolderFactories.ViewTypeFactory<PhotoViewHolder> {
            THUMBNAIL {
                @NonNull
                @Override
                public PhotoViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
                    // Inflates from the parent's context rather than the inflater that is passed
                    // in, and does not attach to the parent, as a RecyclerView requires.
                    View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_picker_photo_view, parent, false);
                    return new PhotoViewHolder(rootView);
                }
            }
        }
    }

    /**
     * Deletion handler that keeps the selected index consistent, removes the item from both the
     * shared list and the adapter, and ends selection mode once nothing more can be deleted.
     * Subclasses decide what happens after a removal through onDeleted.
     */
    private static abstract class SelectionListener implements ItemTriggerListener {
        private final PhotoAdapter adapter;
        private final TouchInterceptor interceptor;

        SelectionListener(@NonNull PhotoAdapter adapter, @NonNull TouchInterceptor touchInterceptor) {
            this.adapter = adapter;
            interceptor = touchInterceptor;
        }

        @Override
        public final boolean onTrigger(@NonNull BaseViewHolder holder) {
            // Uses the holder's adapter position at the moment of the tap, so the index matches
            // the current adapter contents.
            onDelete(holder.getAdapterPosition());
            return true;
        }

        private void onDelete(int position) {
            updateChecked(position);
            // Leaves the mode only when it is still active and canDelete has turned false. For
            // example, after deleting down to one item, the barrier is lowered and the mode ends.
            if (!adapter.isSelectionMode() || adapter.canDelete()) {
                return;
            }
            interceptor.onBlocked();
            adapter.exitSelectionMode();
        }

        /**
         * Shifts the selection before removing, so that it keeps pointing at the same photo, or at
         * a neighbour when the selected photo itself is deleted.
         */
        private void updateChecked(int position) {
            final int oldIdx = adapter.getSelectedPosition();
            final boolean requestSamePosition = oldIdx == position;
            if (oldIdx == -1) {
                adapter.clearSelection();
            } else {
                // Items after the removed one move down by one. For example, selection 3 with
                // deletion 1 gives 2. Selection 2 with deletion 2 gives 1, and that counts as the
                // same position. Selection 0 with deletion 0 gives -1, which is clamped to 0.
                int newIdx = position >= 0 && oldIdx >= position ? oldIdx - 1 : oldIdx;
                if (newIdx < 0) {
                    newIdx = 0;
                }
                adapter.setSelectedPosition(newIdx);
            }
            // Removal happens after the selection update, so onDeleted sees the final selection.
            remove(position, requestSamePosition);
        }

        private void remove(int position, boolean samePosition) {
            // The shared list is removed by the same index as the adapter, which relies on the
            // adapter having been built from that list in the same order.
            photoItems.remove(position);
            adapter.removeItem(position);
            onDeleted(samePosition);
        }

        abstract void onDeleted(boolean selectionMode);
    }

    /**
     * Adapts the edit activity's barrier view to the TouchInterceptor interface. The barrier is
     * shown over the list view passed in and reports touches to the given listener.
     */
    private final static class EditTouchInterceptor implements TouchInterceptor {
        private final EditViewActivity activity;
        private final View view;

        EditTouchInterceptor(@NonNull EditViewActivity activity, @NonNull View recyclerView) {
            this.activity = activity;
            this.view = recyclerView;
        }

        @Override
        public boolean isBlocking() {
            return activity.isBarrierShown();
        }

        @Override
        public void setListener(@NonNull BarrierView.OnBarrierTouchListener interceptor) {
            activity.showBarrier(view, interceptor);
        }

        @Override
        public void onBlocked() {
            activity.hideBarrier();
        }
    }

    /**
     * Adds spacing before every item except the first, which gives a gap only between neighbours.
     */
    public static final class PhotoChooserItemDecoration extends RecyclerView.ItemDecoration {
        private final int spacing = DimensionUtils.getDimensionPixelSize(R.dimen.t2dp);


        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // getChildAdapterPosition returns -1 for a view that is not yet placed, so such a view
            // gets no offset, like the first item.
            if (parent.getChildAdapterPosition(view) > 0) {
                outRect.set(spacing, 0, 0, 0);
            } else {
                outRect.set(0, 0, 0, 0);
            }
        }
    }

    /**
     * Runs the face, hair and style steps that a photo switch needs, against one edit activity and
     * the makeup state to re-apply. The Single it builds resolves to absent on success or to that
     * makeup state on any error.
     */
    private final static class ApplyTask {
        private final EditViewActivity activity;
        private final DataEditCenter makeupState;

        ApplyTask(@NonNull EditViewActivity editViewActivity, @NonNull DataEditCenter dataEditCenter) {
            activity = ObjectUtils.checkNotNull(editViewActivity);
            makeupState = ObjectUtils.checkNotNull(dataEditCenter);
        }

        @NonNull
        Single<Optional<DataEditCenter>> apply(final long nextImageId) {
            // Filled in by detectFaces and read by closeSession. It stays empty if the chain fails
            // before the busy indicator is shown.
            final AtomicReference<BusySession> s = new AtomicReference<>();
            // Each stage starts only after the one before succeeds. The order is activity
            // readiness and permission, busy indicator and face detection, face update and hair
            // detection, a switch to the main thread, then the style. onErrorReturn at the end
            // turns any error in these stages into a failure value, so subscribers do not receive
            // an error from this chain.
            return Single.create((SingleOnSubscribe<Boolean>) emitter -> {
                requestPermission(emitter);
            })
                    .flatMap((io.reactivex.functions.Function<Boolean, SingleSource<List<FaceData>>>) granted -> {
                        return detectFaces(s, granted);
                    })
                    .flatMap((io.reactivex.functions.Function<List<FaceData>, SingleSource<Boolean>>) list -> {
                        return updateFaceAndDetectHair(list);
                    })
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(() -> {
                        // doFinally sits before the style stage, so the busy indicator closes when
                        // the upstream stages finish, fail or are disposed.
                        closeSession(s);
                    })
                    .flatMap((io.reactivex.functions.Function<Boolean, SingleSource<BeautifierTaskInfo>>) hairDetected -> {
                        // Runs on the main thread because of observeOn above.
                        return onHairDetected(hairDetected);
                    })
                    .map(info -> {
                        return toSuccess(info);
                    })
                    .onErrorReturn(error -> {
                        return toFailure(error);
                    });
        }

        /**
         * Nothing is emitted until the activity's runOnReady runs the check.
         */
        private void requestPermission(@NonNull io.reactivex.SingleEmitter<Boolean> emitter) throws Exception {
            activity.runOnReady(() -> {
                checkPermission(emitter);
            });
        }

        /**
         * A missing storage permission shows a toast and fails the chain with SecurityException.
         * The failure ends in toFailure.
         */
        private void checkPermission(@NonNull io.reactivex.SingleEmitter<Boolean> emitter) {
            if (ActivityCompat.checkSelfPermission(
                    activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.e("PhotoChooser", "No READ_EXTERNAL_STORAGE permission.");
                new ToastUtils.Builder()
                        .shortDuration()
                        .message(AppContext.get().getResources().getText(R.string.permission_storage_fail))
                        .show();
                emitter.onError(new SecurityException("No READ_EXTERNAL_STORAGE permission."));
            } else {
                emitter.onSuccess(true);
            }
        }

        @NonNull
        private SingleSource<List<FaceData>> detectFaces(@NonNull AtomicReference<BusySession> s, @NonNull Boolean granted) throws Exception {
            // ThreadAssert.check guards the thread this stage runs on.
            ThreadAssert.check();
            if (!granted) {
                throw new AssertionError("Shouldn't get false.");
            }
            s.set(activity.showBusyIndicator(0L, 0));
            return Single.create((SingleOnSubscribe<List<FaceData>>) emitter -> {
                observeFaces(emitter);
            });
        }

        /**
         * The observer finishes the Single with the detected list, or with CancellationException
         * when detection is cancelled.
         */
        private void observeFaces(@NonNull io.reactivex.SingleEmitter<List<FaceData>> emitter) throws Exception {
            StatusManager.getInstance().addFaceObserver(new VenusHelper.FaceDetectionCallback() {
                @Override
                public void onDetected(List<FaceData> faceDataList) {
                    Log.b("PhotoChooser", "detectFaceAndUpdateFaceInfo::faceList size=" + faceDataList.size());
                    emitter.onSuccess(faceDataList);
                }

                @Override
                public void onCancel() {
                    Log.e("PhotoChooser", "detectFaceAndUpdateFaceInfo::onCancel");
                    emitter.onError(new CancellationException("detectFaceAndUpdateFaceInfo::onCancel"));
                }
            });
        }

        @NonNull
        private SingleSource<Boolean> updateFaceAndDetectHair(@NonNull List<FaceData> faceList) throws Exception {
            ThreadAssert.check();
            if (isInvalid(faceList)) {
                Log.e("PhotoChooser", "Invalid face list or state.");
                throw new IllegalStateException("Invalid face list or state.");
            }
            applyFaceInfo(faceList.get(0));
            return VenusHelper.getInstance().detectHair(PermissionChecker.of(activity), true);
        }

        /**
         * Idempotent with respect to an empty reference. Nothing is closed when detectFaces never
         * ran.
         */
        private static void closeSession(@NonNull AtomicReference<BusySession> s) throws Exception {
            BusySession session = s.get();
            if (session != null) {
                session.close();
            }
        }

        @NonNull
        private SingleSource<BeautifierTaskInfo> onHairDetected(@NonNull Boolean hairDetected) throws Exception {
            if (!hairDetected) {
                throw new RuntimeException("Hair detect failed.");
            }
            return RxHelper.fromFuture(applyStyle(), CallingThread.MAIN);
        }

        @NonNull
        private static Optional<DataEditCenter> toSuccess(@NonNull BeautifierTaskInfo taskInfo) throws Exception {
            return Optional.absent();
        }

        @NonNull
        private Optional<DataEditCenter> toFailure(@NonNull Throwable error) throws Exception {
            Log.e("PhotoChooser", "Detect face or hair failed.", error);
            return Optional.of(makeupState);
        }

        /**
         * Makes the given face the only detected face, copies its skin colour, hair colour,
         * gender, age and race into the stylist, and clears feature, effect, mask, colour, shared,
         * model and face caches. Only after that does it recompute face features and face state,
         * so the recomputation does not read cached data from the previous photo.
         */
        private static void applyFaceInfo(@NonNull FaceData faceInfo) {
            StatusManager.getInstance().applyFace(faceInfo);
            StatusManager.getInstance().setDetectedFaces(Collections.singletonList(faceInfo));
            BeautifierEditCenter.getInstance().setEnabled(false);
            BeautifierEditCenter.getInstance().setFaceData(faceInfo, false, BeautifierTaskInfo.builder().faceChanged().build());
            VenusHelper.getInstance().resetFeatures();
            VenusHelper.getInstance().resetFace();
            Stylist.getInstance().setSkinColor(faceInfo.getAttributes().getSkinColor().getValue());
            Stylist.getInstance().setHairColor(faceInfo.getAttributes().getHairColor().getValue());
            Stylist.getInstance().setGender(faceInfo.getAttributes().getGender(), false);
            Stylist.getInstance().setAgeAndRace(faceInfo.getAttributes().getAge(), faceInfo.getAttributes().getRace());
            Stylist.getInstance().resetFeatureCache();
            Stylist.getInstance().resetEffectCache();
            Stylist.getInstance().resetMaskCache();
            Stylist.getInstance().resetColorCache();
            Stylist.clearSharedCache();
            Stylist.getInstance().resetPreview();
            com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.core.VenusModelManager.getModel().clearMakeupCache();
            FaceDataUnit.FaceFeatureCache.clear();
            FaceDataUnit.clearCache();
            Stylist.getInstance().updateFaceFeatures();
            Stylist.getInstance().refreshFaceState();
        }

        @NonNull
        private ListenableFuture<BeautifierTaskInfo> applyStyle() {

            // Preview, face-changed and global flags together. The global flag is what makes
            // handleSuccess save a global image state.
            BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().preview().faceChanged().global().build();
            Stylist.StylistTask task = new Stylist.StylistTask.Builder(makeupState, taskInfo).setRefresh(true).build();

            // Both the style callback and the save callback are wrapped by the activity's
            // permission checker. The returned future is the one to which the callback is added.
            return FutureHelper.addCallback(activity.applyStyle(task), PermissionChecker.wrap(PermissionChecker.of(activity), new FutureCallbackAdapter<BeautifierTaskInfo>() {
                @Override
                public void onSuccess(BeautifierTaskInfo result) {
                    handleSuccess(result);
                }

                public void handleSuccess(BeautifierTaskInfo result) {
                    Log.b("PhotoChooser", "applyStyle success.");

                    // Clears the activity's processing flag once the style has been applied.
                    activity.setProcessing(false);

                    // A global apply also records a GLOBAL image state. Its outcome is only logged
                    // and does not affect the result of the chain.
                    if (taskInfo.isGlobal()) {
                        final ImageStateInfo info = ImageStateInfo.newBuilder().setType(ImageStateInfo.Type.GLOBAL).build();
                        FutureHelper.addCallback(
                                activity.saveImageState(false, info),
                                PermissionChecker.wrap(PermissionChecker.of(activity), new FutureCallbackAdapter<ImageStateInfo>() {
                                    @Override
                                    public void onSuccess(ImageStateInfo result) {
                                        handleSuccess(result);
                                    }

                                    public void handleSuccess(@SuppressWarnings("unused") ImageStateInfo result) {
                                        Log.b("SaveGlobalHistory", "save global history success");
                                    }

                                    @Override
                                    public void onFailure(@NonNull Throwable t) {
                                        Log.e("SaveGlobalHistory", "save global history failed", t);
                                    }
                                }),
                                CallingThread.MAIN);
                    }
                    // Auto-save is turned on after the style succeeds, whether or not the state
                    // save has finished.
                    EditorFacade.statusManager.setAutoSave(true);
                }

                @Override
                public void onFailure(@NonNull Throwable t) {
                    Log.e("PhotoChooser", "applyStyle failed.", t);
                }
            }));
        }

        /**
         * Treats the face list as invalid when it is empty, when no image holder can be found for
         * the current image id at scale 1.0, or when the activity's permission checker does not
         * pass. The no-face toast appears only for the first two cases.
         */
        private boolean isInvalid(@NonNull Collection<FaceData> faceList) {
            if (faceList.isEmpty()) {
                Log.e("PhotoChooser", "faceList is empty");
                showNoFaceWarning();
                return true;
            }

            if (ViewEngine.getInstance().getImageHolder(EditorFacade.statusManager.getImageId(), 1.0, null) == null) {
                Log.e("PhotoChooser", "srcBuffer is null");
                showNoFaceWarning();
                return true;
            }

            if (!PermissionChecker.of(activity).pass()) {
                Log.e("PhotoChooser", "Activity is dead.");
                return true;
            }
            return false;
        }

        /**
         * Shared by two of the isInvalid checks, so an empty face list and a missing image buffer
         * show the same message to the user.
         */
        private static void showNoFaceWarning() {
            new ToastUtils.Builder()
                    .shortDuration()
                    .message(AppContext.get().getResources().getText(R.string.no_face_warning_picker))
                    .show();
        }
    }
}
