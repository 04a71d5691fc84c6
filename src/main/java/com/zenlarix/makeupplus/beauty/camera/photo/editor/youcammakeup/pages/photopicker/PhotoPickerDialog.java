/*
 * Presents a two-stage picker: an album list, then a three-column photo grid for the chosen album,
 * plus a strip of collected photos when multiSelect is true. onCreate finds the views, wires the
 * three adapters and enters the album stage through setViewType. setViewType swaps visibility and
 * reloads the matching adapter; for photos it also starts a background load whose busy session
 * closes when the future finishes. Results leave through OnCompleteListener: in single-select mode
 * one tap completes at once, while in multi-select mode taps collect in SelectedPhotoAdapter until
 * the accept button delivers them. Back presses go through the back button, which returns from
 * photos to albums before dismissing.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.photopicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.Album;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.Photo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.PhotoAlbum;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.albumpage.AlbumViewAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SessionProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UiSession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ListRecyclerViewAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.PhotoChooser;
import com.pf.common.AppContext;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.Log;
import w.dialogs.BackPressListener;
import w.dialogs.BaseDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PhotoPickerDialog extends BaseDialog {
    private final boolean multiSelect;
    /**
     * Starts as the no-op listener, and setOnCompleteListener never stores null, so the completion
     * paths call it without a null check.
     */
    private OnCompleteListener listener = OnCompleteListener.noOpListener;
    private View backButton;
    private TextView titleTextView;
    private View acceptButton;
    private RecyclerView albumRecyclerView;
    private RecyclerView photoRecyclerView;
    private TextView selectedTextView;
    private RecyclerView selectedPhotoRecyclerView;
    /**
     * Null until the first setViewType call, which lets onCreate's switch to ALBUM pass the
     * equality check in setViewType.
     */
    private ViewType viewType;
    private AlbumViewAdapter albumAdapter;
    private PhotoViewAdapter photoAdapter;
    private Album selectedAlbum;
    /**
     * Starts as an already-completed empty future, so the cancel in the ALBUM branch is harmless
     * before any photo load has begun; each switch to PHOTO replaces it.
     */
    private ListenableFuture<List<PhotoPickerItem>> photoListFuture = Futures.immediateFuture(Collections.<PhotoPickerItem>emptyList());
    private SelectedPhotoAdapter selectedPhotoAdapter;

    public PhotoPickerDialog(final Activity activity, final boolean multiSelect) {
        super(activity, R.layout.dialog_photo_picker);
        this.multiSelect = multiSelect;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backButton = findViewById(R.id.backButton);
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        acceptButton = findViewById(R.id.acceptButton);
        albumRecyclerView = (RecyclerView) findViewById(R.id.albumRecyclerView);
        photoRecyclerView = (RecyclerView) findViewById(R.id.photoRecyclerView);
        selectedTextView = (TextView) findViewById(R.id.selectedTextView);
        selectedPhotoRecyclerView = (RecyclerView) findViewById(R.id.selectedPhotoRecyclerView);
        // In single-select mode the accept button and the selected strip are hidden, since
        // onPhotoSelected completes on the first tap.
        if (!multiSelect) {
        	acceptButton.setVisibility(View.GONE);
            selectedTextView.setVisibility(View.GONE);
            selectedPhotoRecyclerView.setVisibility(View.GONE);
        }
        // The adapters must exist before setViewType runs, because it calls into albumAdapter and
        // photoAdapter.
        setClickListeners();
        initAlbumList();
        initPhotoList();
        initSelectedList();
        setViewType(ViewType.ALBUM);
    }

    @Override
    public void onBackPressed() {
        // callOnClick returns true whenever the back button has a click listener, which
        // setClickListeners installs, so back normally runs onBackClick; the default handling runs
        // only if no listener is attached.
        if (!backButton.callOnClick()) {
            super.onBackPressed();
        }
    }

    private void setClickListeners() {
        backButton.setOnClickListener(this::onBackClick);
        acceptButton.setOnClickListener(this::onAcceptClick);
    }

    private void onBackClick(final View view) {
        // setViewType returns false when the album stage is already showing, so the first back
        // from photos returns to the album list and a second back dismisses the dialog.
        if (setViewType(ViewType.ALBUM)) {
            return;
        }
        dismiss();
    }

    private void onAcceptClick(final View view) {
        // Copies the selected strip in its current order; with nothing selected the listener
        // receives an empty list.
        final List<PhotoEntry> entryList = new ArrayList<>();
        for (int i = 0, count = selectedPhotoAdapter.getItemCount(); i < count; i++) {
            entryList.add(selectedPhotoAdapter.getItemAt(i));
        }
        listener.onComplete(entryList);
        dismiss();
    }

    private void initAlbumList() {
        albumRecyclerView.addItemDecoration(new AlbumViewAdapter.AlbumDividerDecoration(R.dimen.t1dp));
        albumAdapter = new AlbumViewAdapter(getActivity(), false);
        albumAdapter.setHasStableIds(true);
        albumRecyclerView.setAdapter(albumAdapter);
        albumAdapter.setItemClickListener(this::onAlbumSelected);
    }

    /**
     * Stores the chosen album before the switch, because the PHOTO branch of setViewType reads
     * selectedAlbum for its title and album id.
     */
    private void onAlbumSelected(final int index) {
        selectedAlbum = albumAdapter.getAlbum(index).toAlbum();
        setViewType(ViewType.PHOTO);
    }

    private void initPhotoList() {
        final GridLayoutManager layoutManager = (GridLayoutManager) photoRecyclerView.getLayoutManager();
        layoutManager.setSpanCount(3);
        photoRecyclerView.addItemDecoration(new PhotoViewAdapter.GridSpacingDecoration(R.dimen.t4dp));
        photoAdapter = new PhotoViewAdapter(getActivity());
        photoAdapter.setHasStableIds(true);
        photoRecyclerView.setAdapter(photoAdapter);
        photoAdapter.setOnItemClickListener(this::onPhotoSelected);
    }

    private void onPhotoSelected(final int index) {
        // Multi-select adds to the strip, where an entry whose album path is already present is
        // ignored; single-select reports a one-element list and closes the dialog.
        if (multiSelect) {
            final PhotoPickerItem item = photoAdapter.getPhoto(index);
            selectedPhotoAdapter.addPhoto(new PhotoEntry(item.photo, item.album));
        } else {
            final PhotoPickerItem item = photoAdapter.getPhoto(index);
            listener.onComplete(Collections.singletonList(new PhotoEntry(item.photo, item.album)));
            dismiss();
        }
    }

    private void initSelectedList() {
        selectedPhotoRecyclerView.addItemDecoration(new PhotoChooser.PhotoChooserItemDecoration());
        selectedPhotoAdapter = new SelectedPhotoAdapter(getActivity());
        selectedPhotoRecyclerView.setAdapter(selectedPhotoAdapter);
        // The label is refreshed on onChanged, which addPhoto's notifyDataSetChanged triggers;
        // with three entries it reads "Selected (3)".
        selectedPhotoAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onChanged() {
                selectedTextView.setText("Selected (" + selectedPhotoAdapter.getItemCount() + ')');
            }
        });
    }

    public void setOnCompleteListener(final OnCompleteListener listener) {
        this.listener = listener == null ? OnCompleteListener.noOpListener : listener;
    }

    /**
     * Returns true only when the stage actually changed; asking for the current stage does
     * nothing, and onBackClick relies on this to choose between going back and dismissing.
     */
    private boolean setViewType(final ViewType viewType) {
        if (this.viewType == viewType) {
            return false;
        }
        this.viewType = viewType;
        switch (viewType) {
            case ALBUM:
                backButton.setVisibility(View.VISIBLE);
                titleTextView.setVisibility(View.VISIBLE);
                albumRecyclerView.setVisibility(View.VISIBLE);
                photoRecyclerView.setVisibility(View.INVISIBLE);

                updateTitle((Album) null);
                // Leaving the photo stage empties the grid and cancels the pending photo load; the
                // failure callback in loadPhotoList skips logging for a cancelled future.
                albumAdapter.loadAlbums();
                photoAdapter.clearPhotos();
                photoListFuture.cancel(true);
                break;
            case PHOTO:
                backButton.setVisibility(View.VISIBLE);
                titleTextView.setVisibility(View.VISIBLE);
                photoRecyclerView.setVisibility(View.VISIBLE);
                albumRecyclerView.setVisibility(View.INVISIBLE);

                updateTitle(selectedAlbum);
                // Clears the previous album's photos first, then keeps the new future so that
                // loadPhotoList can watch it and a later return to ALBUM can cancel it.
                photoAdapter.clearPhotos();
                photoListFuture = photoAdapter.loadPhotoList(selectedAlbum.getId());
                loadPhotoList();
                break;
        }
        return true;
    }

    private void loadPhotoList() {

        // If the activity is not a SessionProvider, no busy session is shown and no callback is
        // attached; the load still runs, since setViewType already started it.
        Activity activity = getActivity();
        if (!(activity instanceof SessionProvider)) {
            return;
        }
        final SessionProvider sessionProvider = (SessionProvider) activity;
        final BusySession session = sessionProvider.createDefaultSession();
        // For a UI session the back button is hidden and a busy dialog is shown. Its back press is
        // forwarded to onBackRequested, so the user can still leave the photo stage while photos
        // load.
        if (session instanceof UiSession) {
            final UiSession uiSession = (UiSession) session;
            uiSession.hideViews(Collections.singleton(backButton));
            uiSession.setWindowCallback(this);
            uiSession.setEnabled(true);
            uiSession.showDialog((BackPressListener) this::onBackRequested);
        }

        FutureHelper.addCallback(photoListFuture, new FutureCallbackAdapter<List<PhotoPickerItem>>() {
            @Override
            public void onFailure(final Throwable t) {
                // Switching back to albums cancels the future, and that cancellation arrives here
                // as a failure; only other failures are logged.
                if (!photoListFuture.isCancelled()) {
                    Log.e("PhotoPickerDialog", "loadPhotoListFuture failed", t);
                }
            }

            @Override
            public void onFinished() {
                // Runs on success, failure and cancellation alike, so the busy session opened
                // above is closed in each case.
                session.close();
            }
        });
    }

    /**
     * Runs the dialog's own back handling, which in the photo stage switches to albums and cancels
     * the load, then reports the press as consumed.
     */
    private boolean onBackRequested() {
        onBackPressed();
        return true;
    }

    private void updateTitle(final Album album) {
        // A missing album or an id of -1 gets the default library title, as does an album whose
        // title is null or empty.
        if (album == null || album.getId() == -1) {
            titleTextView.setText(AppContext.get().getString(R.string.LibraryView_Makeup_title));
        } else {
            final String albumTitle = album.getTitle();
            if (!TextUtils.isEmpty(albumTitle)) {
                titleTextView.setText(albumTitle);
            } else {
                titleTextView.setText(AppContext.get().getString(R.string.LibraryView_Makeup_title));
            }
        }
    }

    @FunctionalInterface
    public interface OnCompleteListener {
        void onComplete(final List<PhotoEntry> entries);

        /**
         * Shared default that ignores the entries; it is used whenever no listener has been set.
         */
        @SuppressWarnings("UnusedParameters")
        OnCompleteListener noOpListener = entries -> {
        };
    }

    private enum ViewType {
        ALBUM,
        PHOTO
    }

    /**
     * Pairs a chosen photo with its album; listeners receive these, and the selected strip shows
     * them.
     */
    public static final class PhotoEntry implements ListRecyclerViewAdapter.Item {
        public final Photo photo;

        public final PhotoAlbum album;

        public PhotoEntry(final Photo photo, final PhotoAlbum album) {
            this.photo = photo;
            this.album = album;
        }
    }
}
