/*
 * Vertical three-column grid of photo tiles, fed by a PhotoViewAdapter, in which header rows span
 * the full width. A tap does one of four things, depending on the zoom and mode flags and the
 * activity's target extra: it opens the photo in the library fragment, toggles its selection,
 * shares it to the post editor, or hands its image id to the picker activity. A long press starts
 * drag selection, and the touch listener then selects or deselects tiles between the anchor and
 * the finger until the finger lifts. The adapter owns the selected-id list; this view mirrors it
 * onto visible tiles and notifies the toggle listener after each change.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photopage;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.adapter.AdapterHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.CursorUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.Photo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.MediaRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.LibraryViewFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.IntentExtras;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LibraryPickerActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.pf.common.utility.PermissionChecker;

import java.io.File;
import java.net.URI;
import java.util.List;

public final class PhotoView extends RecyclerView {
    private PhotoViewAdapter adapter;
    private Mode mode;
    private boolean zoomEnabled;
    private boolean gotoZoomView;
    /**
     * NONE outside a drag. A long press sets it to SELECT or DESELECT, and finger up or cancel
     * resets it to NONE.
     */
    private GestureSelectMode gestureSelectMode;
    /**
     * The anchor is the long-pressed position. gestureLastPosition is the latest position the drag
     * reached, used to bound the range updated on the next move.
     */
    private int gestureAnchorPosition;
    private int gestureLastPosition;
    private OnItemSelectionToggleListener toggleItemSelectionListener;
    private OnGestureSelectionListener gestureSelectionListener;
    /**
     * The last position tapped or long-pressed. getSelectedItemPosition reports it only while
     * something is selected.
     */
    private int selectedPosition;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The defaults are set before the edit-mode check, so the layout preview still has a mode.
     * Outside edit mode the context must be a LibraryPickerActivity because of the cast.
     */
    public void init(Context context) {
        this.mode = Mode.NORMAL;
        this.gestureSelectMode = GestureSelectMode.NONE;
        if (this.isInEditMode()) return;
        final LibraryPickerActivity activity = (LibraryPickerActivity) context;

        // Set the layout.
        GridLayoutManager rvLayoutManager = new GridLayoutManager(context, 3);
        rvLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header positions take all 3 spans and so fill a whole row; every other position
                // takes one cell.
                return adapter.isHeaderPosition(position) ? 3 : 1;
            }
        });
        rvLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        this.setLayoutManager(rvLayoutManager);

        // Set the decoration.
        this.addItemDecoration(new AdapterHelper.SpacingDecoration(R.dimen.t4dp));

        // Set the adapter.
        this.adapter = new PhotoViewAdapter(activity, this, CameraCtrl.sharedState.get());
        this.adapter.setHasStableIds(true);
        this.setAdapter(this.adapter);

        // Set the click listener for squares and ads.
        this.adapter.setOnItemClickListener(new PhotoViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Taps are ignored until the permission check passes.
                if (!PermissionChecker.check(activity).pass()) {
                    return;
                }
                RecyclerView.ViewHolder viewHolder = PhotoView.this.findViewHolderForAdapterPosition(position);
                // A holder of view type 0 is not treated as a photo tile, so it is ignored like a
                // position with no laid-out holder.
                if (viewHolder == null || viewHolder.getItemViewType() == 0) {
                    return;
                }

                PhotoView.this.selectedPosition = position;
                PhotoItemView photoItemView = ((PhotoViewAdapter.PhotoViewHolder) viewHolder).getPhotoItemView();
                long selectedId = photoItemView.getItem().getPhotoId();

                // With zoom off in normal mode, a tap only shows the photo in the library
                // fragment, using StatusManager's image index. No availability check runs on this
                // path.
                if (!PhotoView.this.zoomEnabled && PhotoView.this.mode == Mode.NORMAL) {
                    LibraryViewFragment libraryViewFragment = (LibraryViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
                    long faceIndex = StatusManager.getInstance().getImageIndex();
                    libraryViewFragment.showPhoto(faceIndex, selectedId, true);
                    return;
                }

                // Every other path requires the photo to be available first.
                if (!CursorUtils.isPhotoAvailable(activity, selectedId)) {
                    return;
                }

                StatusManager.getInstance().setFaceIndex(PhotoView.this.getFirstVisiblePosition());

                if (PhotoView.this.mode == Mode.SELECT) {
                    boolean toBeSelected = false;
                    // In select mode a tap flips the id's membership in the adapter's selection
                    // and repaints the tile to match. For example, an already selected id is
                    // removed and its icon drops to half alpha.
                    if (PhotoView.this.adapter.getSelectedIds().contains(selectedId)) {
                        PhotoView.this.adapter.deselectItem(selectedId);
                    } else {
                        toBeSelected = true;
                        PhotoView.this.adapter.selectItem(selectedId);
                    }
                    photoItemView.setSelected(toBeSelected);
                    if (PhotoView.this.toggleItemSelectionListener != null) {
                        PhotoView.this.toggleItemSelectionListener.onItemSelectionToggled();
                    }
                } else {
                    // Without a target extra, entryPoint is null and equalsIgnoreCase(null) is
                    // false, so the tap falls through to picking the image.
                    String entryPoint = IntentExtras.getStringExtra(activity, "target", null);

                    if (activity.getString(R.string.target_BCPost).equalsIgnoreCase(entryPoint)) {
                        PhotoView.shareFile(activity, selectedId);
                    } else {
                        Photo photo = CursorUtils.getPhoto(selectedId);
                        // A photo that CursorUtils cannot return is skipped without feedback.
                        if (photo == null) return;
                        long imageId = photo.getImageId();
                        activity.pickImage(imageId);
                    }
                }
            }

        });

        // Set the long click listener for squares and ads.
        this.adapter.setOnItemLongClickListener(new PhotoViewAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                RecyclerView.ViewHolder viewHolder = PhotoView.this.findViewHolderForAdapterPosition(position);
                if (viewHolder == null || viewHolder.getItemViewType() == 0) {
                    return;
                } else {
                    // Enable gesture selection when long click.
                    PhotoView.this.selectedPosition = PhotoView.this.gestureAnchorPosition = PhotoView.this.gestureLastPosition = position;

                    if (PhotoView.this.gestureSelectionListener != null) {
                        PhotoView.this.gestureSelectionListener.onGestureSelectionEnabled();
                    }

                    PhotoItemView photoItemView = ((PhotoViewAdapter.PhotoViewHolder) viewHolder).getPhotoItemView();
                    long selectedId = photoItemView.getItem().getPhotoId();

                    // Select/deselect if the item is not selected/selected.
                    if (PhotoView.this.adapter.getSelectedIds().contains(selectedId)) {
                        PhotoView.this.gestureSelectMode = GestureSelectMode.DESELECT;
                    } else {
                        PhotoView.this.gestureSelectMode = GestureSelectMode.SELECT;
                    }

                    if (PhotoView.this.gestureSelectMode == GestureSelectMode.SELECT) {
                        PhotoView.this.adapter.selectItem(selectedId);
                        photoItemView.setSelected(true);
                    } else {
                        PhotoView.this.adapter.deselectItem(selectedId);
                        photoItemView.setSelected(false);
                    }

                    if (PhotoView.this.toggleItemSelectionListener != null) {
                        PhotoView.this.toggleItemSelectionListener.onItemSelectionToggled();
                    }
                }
            }
        });

        // Set the touch event listener for dragging.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false outside a drag leaves scrolling and clicks to the RecyclerView's
                // own handling.
                if (PhotoView.this.gestureSelectMode == GestureSelectMode.NONE) {
                    return false;
                }

                int action = event.getActionMasked();
                // Lifting or cancelling ends the drag but still returns false, so the view
                // receives the up event too.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    PhotoView.this.gestureSelectMode = GestureSelectMode.NONE;
                    return false;
                }

                final int x = (int) event.getX();
                final int y = (int) event.getY();

                View child = PhotoView.this.findChildViewUnder(x, y);
                int currentPosition = PhotoView.this.getChildAdapterPosition(child);
                List<Long> selectedIds = PhotoView.this.adapter.getSelectedIds();
                int firstVisibleItemPos = PhotoView.this.getFirstVisiblePosition();

                // Moves that stay on the same tile or land between tiles are consumed without
                // changes, which also keeps the grid from scrolling mid-drag.
                if (currentPosition == PhotoView.this.gestureLastPosition) return true;
                if (currentPosition == RecyclerView.NO_POSITION) return true;

                // Each move updates only the span between the previously reached position and the
                // current one, in either direction.
                int startPos = Math.min(currentPosition, PhotoView.this.gestureLastPosition);
                int endPos = Math.max(currentPosition, PhotoView.this.gestureLastPosition);

                for (int pos = startPos; pos <= endPos; ++pos) {
                    GestureSelectMode mode = PhotoView.this.gestureSelectMode;
                    // Items the drag has moved back over get the opposite action.
                    if ((Math.abs(pos - PhotoView.this.gestureAnchorPosition) > Math.abs(currentPosition - PhotoView.this.gestureAnchorPosition)) &&
                            (Math.abs(pos - PhotoView.this.gestureAnchorPosition) <= Math.abs(PhotoView.this.gestureLastPosition - PhotoView.this.gestureAnchorPosition))) {
                        // Example with anchor 5, last position 9 and current position 7 in SELECT
                        // mode: positions 8 and 9 are farther from 5 than 7 is but no farther than
                        // 9, so they flip to DESELECT, while 7 keeps SELECT.
                        mode = mode == GestureSelectMode.SELECT ? GestureSelectMode.DESELECT : GestureSelectMode.SELECT;
                    }
                    // Adapter positions map to children by subtracting the first visible position.
                    // Tiles are expected to be CardViews wrapping a PhotoItemView, and anything
                    // else is skipped.
                    View itemView = PhotoView.this.getChildAt(pos - firstVisibleItemPos);
                    if (!(itemView instanceof CardView)) {
                        continue;
                    }

                    CardView cardView = (CardView) itemView;
                    if (cardView == null) {
                        continue;
                    }

                    PhotoItemView photoItemView;
                    if (cardView.getChildAt(0) instanceof PhotoItemView) {
                        photoItemView = (PhotoItemView) cardView.getChildAt(0);
                    } else {
                        continue;
                    }
                    long selectedId = photoItemView.getItem().getPhotoId();
                    // Items already in the target state are left untouched, so sweeping over them
                    // again changes nothing.
                    boolean isSelected = selectedIds.contains(selectedId);

                    if (mode == GestureSelectMode.SELECT && !isSelected) {
                        PhotoView.this.adapter.selectItem(selectedId);
                        photoItemView.setSelected(true);
                    } else if (mode == GestureSelectMode.DESELECT && isSelected) {
                        PhotoView.this.adapter.deselectItem(selectedId);
                        photoItemView.setSelected(false);
                    }
                }
                PhotoView.this.gestureLastPosition = currentPosition;

                if (PhotoView.this.toggleItemSelectionListener != null) {
                    PhotoView.this.toggleItemSelectionListener.onItemSelectionToggled();
                }

                return true;
            }

        });
    }

    /**
     * Relies on the layout manager being the GridLayoutManager set in init. It returns NO_POSITION
     * when nothing is laid out.
     */
    public int getFirstVisiblePosition() {
        GridLayoutManager rvLayoutManager = (GridLayoutManager) this.getLayoutManager();
        return rvLayoutManager.findFirstVisibleItemPosition();
    }

    /**
     * Returns NO_POSITION whenever the adapter's selection is empty, even if an item was tapped
     * earlier.
     */
    public int getSelectedItemPosition() {
        if (this.adapter.getSelectedIds().size() == 0) {
            return NO_POSITION;
        } else {
            return this.selectedPosition;
        }
    }

    /**
     * Looks up the photo's file path in the settings database and passes it to the post editor as
     * a file: URI string, then closes the picker.
     */
    private static void shareFile(Activity activity, long selectedId) {
        String path = MediaRepository.getSettingsDb().getFilePath(selectedId);
        File file = new File(path);
        URI file_uri = file.toURI();
        Intents.openPostEditor(activity, file_uri.toString());
        activity.finish();
    }

    public void setSelectedItem(long itemId, int pos) {
        this.adapter.loadAlbum(itemId, pos);
    }

    public void clearSelection() {
        this.adapter.resetPhotos();
    }

    /**
     * Selects every non-header adapter position, including ones off screen, then rebinds all items
     * so visible tiles show the new state.
     */
    public void selectAll() {
        for (int i = 0; i < this.adapter.getItemCount(); ++i) {
            if (!this.adapter.isHeaderPosition(i)) {
                this.adapter.selectItem(this.adapter.getItem(i).getPhotoId());
            }
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Empties the adapter's id list in place and then deselects only the tiles currently attached
     * as children. The toggle listener is not called.
     */
    public void unselectAll() {
        this.adapter.getSelectedIds().clear();
        for (int i = 0; i < this.getChildCount(); ++i) {
            View itemView = this.getChildAt(i);
            if (itemView instanceof CardView && ((CardView) itemView).getChildAt(0) instanceof PhotoItemView) {
                ((PhotoItemView) ((CardView) itemView).getChildAt(0)).setSelected(false);
            }
        }
    }

    public void setEnableTileAD(boolean enable) {
        this.adapter.setAdEnabled(enable);
    }

    /**
     * SELECT mode turns on the adapter's single-select flag, and NORMAL turns it off.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        this.adapter.setSingleSelect(this.mode == Mode.SELECT);
    }

    public void setOnToggleItemSelectionListener(OnItemSelectionToggleListener listener) {
        this.toggleItemSelectionListener = listener;
    }

    public void setOnEnableGestureSelectionListener(OnGestureSelectionListener listener) {
        this.gestureSelectionListener = listener;
    }

    public void setIsGotoZoomView(boolean allowThumbZoom) {
        this.gotoZoomView = allowThumbZoom;
    }

    /**
     * Turning zoom on also makes adapter items selectable. Taps then take the availability,
     * selection and pick path instead of going straight to the library fragment.
     */
    public void setIsZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
        this.adapter.setSelectable(this.zoomEnabled);
    }

    public interface OnItemSelectionToggleListener {
        void onItemSelectionToggled();
    }

    public interface OnGestureSelectionListener {
        void onGestureSelectionEnabled();
    }

    public enum Mode {
        NORMAL, SELECT
    }

    public enum GestureSelectMode {
        NONE, SELECT, DESELECT
    }

}
