/*
 * Hosts the library picker's two screens, the album list and one album's photo grid, stacked in
 * one frame and switched by visibility. The Status field holds which screen shows and which album
 * is open; openAlbum, openSampleAlbum and handleBack change it and then call applyStatus, which
 * shows the matching view, loads it and sets the top bar. Status is saved in the instance state,
 * restored in onCreateView and applied on each onResume, once the views exist. StatusManager
 * carries the open album id as its image index and the grid position as its face index, which
 * applyStatus hands to the photo view.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.MediaRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.Album;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.CursorUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.albumpage.AlbumView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.libraryviewfragment.Status;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.photopage.PhotoView;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LibraryPickerActivity;

import java.io.Serializable;

/**
 * The body of the library picker: the album list, or the photos of one album. Which one shows is
 * kept in a {@link Status} that survives recreation; the top bar follows each change.
 */
public class LibraryViewFragment extends Fragment {
    /**
     * Bundle key under which the Status is saved and read back.
     */
    private static final String KEY_STATUS = "LibraryViewFragment_STATUS";
    /** The name the sample photos' media store bucket carries. */
    private static final String SAMPLE_ALBUM_NAME = "Makeup Camera Plus  Sample";

    public enum ViewType {
        ALBUM_VIEW,
        PHOTO_VIEW
    }

    private Status status = new Status();
    private AlbumView albumView;
    private PhotoView photoView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final Context context = getActivity();
        final FrameLayout root = new FrameLayout(context);
        // Both views are built every time the view is created; applyStatus decides which one is
        // visible.
        albumView = new AlbumView(context, null);
        photoView = new PhotoView(context, null);
        root.addView(albumView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(photoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        albumView.setLibraryViewFragment(this);

        // Only a Status found in the bundle replaces the default one; the views are not updated
        // here but in onResume.
        if (savedInstanceState != null) {
            final Serializable saved = savedInstanceState.getSerializable(KEY_STATUS);
            if (saved instanceof Status) {
                status = (Status) saved;
            }
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the fragment, so the album list is reloaded, or the photo grid
        // set again, each time.
        applyStatus();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_STATUS, status);
    }

    /** Shows the photos of one album; resetPosition starts the grid at its top. */
    public void openAlbum(final long albumId, final boolean resetPosition) {
        status.setViewType(ViewType.PHOTO_VIEW);
        status.setAlbumId(albumId);
        // Example: openAlbum(42, true) stores PHOTO_VIEW and 42, sets image index 42 and face
        // index 0, so applyStatus opens album 42 at grid position 0; with false the last saved
        // position is kept.
        StatusManager.getInstance().setImageIndex(albumId);
        if (resetPosition) {
            StatusManager.getInstance().setFaceIndex(0);
        }
        applyStatus();
    }

    /** Opens the bucket the sample photos were saved to, found by its name. */
    public void openSampleAlbum() {
        // The album query runs on the shared thread pool, off the main thread; only the found id
        // goes back to the UI thread.
        Globals.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Album sample = null;
                for (Album album : MediaRepository.getThumbnailDb().getAlbums(false)) {
                    // The match ignores case, and the first matching album wins.
                    if (SAMPLE_ALBUM_NAME.equalsIgnoreCase(album.getName())) {
                        sample = album;
                        break;
                    }
                }
                // With no such album nothing happens and nothing is shown to the user.
                if (sample == null) {
                    return;
                }
                final long albumId = sample.getId();
                Globals.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached while the search ran; then the
                        // result is dropped.
                        if (isAdded()) {
                            openAlbum(albumId, true);
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the photo for editing. The index is the grid position to come back to; a photo the
     * media store no longer holds is not opened.
     */
    public void showPhoto(final long index, final long photoId, final boolean fromGrid) {
        final FragmentActivity activity = getActivity();
        // Outside LibraryPickerActivity, or with no activity at all, nothing is picked.
        if (!(activity instanceof LibraryPickerActivity)) {
            return;
        }
        // The range check keeps the cast to int exact; a negative or too large index leaves the
        // saved position unchanged, while index 5 saves face index 5.
        if (fromGrid && index >= 0 && index <= Integer.MAX_VALUE) {
            StatusManager.getInstance().setFaceIndex((int) index);
        }
        // The position is saved before this check, so it is kept even when the photo is gone.
        if (!CursorUtils.isPhotoAvailable(activity, photoId)) {
            return;
        }
        ((LibraryPickerActivity) activity).pickImage(photoId);
    }

    /** Back from an album returns to the album list; back from the list leaves the picker. */
    public void handleBack() {
        if (status.getViewType() == ViewType.PHOTO_VIEW) {
            status.setViewType(ViewType.ALBUM_VIEW);
            // Clearing the album id and setting image index -1 marks that no album is open.
            status.setAlbumId(null);
            StatusManager.getInstance().setImageIndex(-1L);
            applyStatus();
            return;
        }
        final FragmentActivity activity = getActivity();
        // A detached fragment has no activity to finish.
        if (activity != null) {
            activity.finish();
        }
    }

    /** Shows the album list or the photos of the album the status names, each loaded afresh. */
    public void applyStatus() {
        // Before onCreateView the views don't exist; the status is still kept and applied on the
        // next onResume.
        if (albumView == null || photoView == null) {
            return;
        }
        // A PHOTO_VIEW status without an album id falls back to the album list.
        final boolean photos = status.getViewType() == ViewType.PHOTO_VIEW && status.getAlbumId() != null;
        albumView.setVisibility(photos ? View.GONE : View.VISIBLE);
        photoView.setVisibility(photos ? View.VISIBLE : View.GONE);
        if (photos) {
            photoView.setSelectedItem(status.getAlbumId(), StatusManager.getInstance().getFaceIndex());
        } else {
            albumView.reloadAlbums();
        }
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // The top bar is found by its container id and told of the change only when it is a
            // TopBarFragment whose view exists.
            final Fragment topBar = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_topbar_panel);
            if (topBar instanceof TopBarFragment && topBar.getView() != null) {
                ((TopBarFragment) topBar).applyViewType(photos ? TopBarFragment.ViewType.PHOTO_VIEW : TopBarFragment.ViewType.ALBUM_VIEW);
            }
        }
    }
}
