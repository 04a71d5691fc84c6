/*
 * Lets the user pick a photo and hands it to an editor screen. onCreate takes the State from the
 * intent, or from createState when the intent has none, and clears the image ids of an earlier
 * flow only on a fresh start. It then runs prepareSamples: SamplePhotoLoader works off the main
 * thread and writes the featured sample's path into an AtomicReference, which the main-thread
 * callback reads. pickImage stores the picked id in StatusManager, starts the editor with a copy
 * of the incoming intent, and finishes this picker. Subclasses change the editor class, its extras
 * and the selection clearing through the protected hooks.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Uninterruptibles;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.MediaRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.Album;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.Photo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.PhotoAlbum;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.PhotoAlbumDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.PhotoRecordDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.LibraryViewFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.librarypicker.TopBarFragment;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AppDataCleaner;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.PhotoChooser;
import com.pf.common.utility.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Completable;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Picks the photo to edit: the album and photo pages live in its fragments; a picked photo opens
 * the editor named by the state and this picker finishes.
 */
public class LibraryPickerActivity extends BaseFragmentActivity {
    private static final String TAG = "LibraryPickerActivity";

    /** Which page a picked photo opens. */
    public static class State implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Names the page a picked photo should open. The default state uses "editView".
         */
        private final String nextPage;

        public State(String nextPage) {
            this.nextPage = nextPage;
        }

        public String getNextPage() {
            return nextPage;
        }

        @Override
        public String toString() {
            return "State [nextPage=" + nextPage + "]";
        }
    }

    private State state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_picker);
        // Any extra that is missing or is not a State falls back to createState, so state is never
        // null after onCreate.
        final Serializable extra = getIntent().getSerializableExtra("LibraryPickerActivity_STATE");
        state = extra instanceof State ? (State) extra : createState();
        // A non-null savedInstanceState means the activity is being recreated. Skipping
        // resetStatus then keeps the image ids that the running flow already set.
        if (savedInstanceState == null) {
            resetStatus();
        }
        final Fragment topBar = getSupportFragmentManager().findFragmentById(R.id.fragment_topbar_panel);
        if (topBar instanceof TopBarFragment) {
            ((TopBarFragment) topBar).setActive(true);
        }
        prepareSamples();
    }

    /** The state used when the intent carries none. */
    protected State createState() {
        return new State("editView");
    }

    public State getState() {
        return state;
    }

    /** Forgets the images of an earlier editing flow. */
    protected void resetStatus() {
        Globals.clearState();
        StatusManager.getInstance().setImageIds((List) null, (UUID) null);
    }

    /**
     * Sample photos are downloaded (once) in the background; the featured one is preselected and
     * the album list, loaded before they were there, is loaded again.
     */
    private void prepareSamples() {
        // Written by the loader on a background thread and read only after the Completable
        // completes on the main thread. It stays null if there is no sample album or the album is
        // empty.
        final AtomicReference<String> samplePath = new AtomicReference<>();
        addDisposable(Completable.create(new SamplePhotoLoader(samplePath))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    // A failed or cancelled download goes to the error consumer instead. The
                    // preselection and the album reload then never happen, and only a log line is
                    // left.
                    if (samplePath.get() != null) {
                        Globals.getInstance().setSelectedPath(samplePath.get());
                    }
                    final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
                    if (fragment instanceof LibraryViewFragment) {
                        ((LibraryViewFragment) fragment).applyStatus();
                    }
                }, e -> Log.e(TAG, "prepareSamples", e)));
    }

    /** Opens the editor for the picked image. */
    public void pickImage(long imageId) {
        onClearSelection();
        StatusManager.getInstance().setImageId(imageId, (UUID) null);
        // Copying the incoming intent keeps the caller's extras and data for the editor. Only the
        // component and the picker's own state extra are changed.
        final Intent intent = new Intent(getIntent()).setClass(this, getEditViewActivityClass());
        intent.removeExtra("LibraryPickerActivity_STATE");
        // The editor answers whoever asked this picker for a result.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        onPrepareIntent(intent);
        startActivity(intent);
        finish();
    }

    /** Adds the extras of this picker's editor. */
    protected void onPrepareIntent(Intent intent) {
        intent.putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true);
    }

    /** Drops the photo selected earlier before another is picked. */
    protected void onClearSelection() {
        Globals.getInstance().setSelectedPath(null);
    }

    protected Class<?> getEditViewActivityClass() {
        return EditViewActivity.class;
    }

    /**
     * When the library fragment is present, it always consumes back (returns true). Without that
     * fragment, false leaves the back press unhandled here.
     */
    @Override
    protected boolean handleBack() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
        if (fragment instanceof LibraryViewFragment) {
            ((LibraryViewFragment) fragment).handleBack();
            return true;
        }
        return false;
    }

    static final class SamplePhotoLoader implements CompletableOnSubscribe {
        final AtomicReference result;

        SamplePhotoLoader(AtomicReference result) {
            this.result = result;
        }

        @Override
        public void subscribe(final io.reactivex.CompletableEmitter emitter) throws Exception {
            // Download branch: it blocks this io thread until the pending AppDataCleaner task is
            // done, and only then starts the download. The emitter is finished later by one of the
            // listener callbacks, not by this method.
            if (AppDataCleaner.needsSampleDownload()) {
                Uninterruptibles.getUninterruptibly(AppDataCleaner.getPendingTask());
                AppDataCleaner.downloadSamples(new AppDataCleaner.SamplePhotoListener() {
                    @Override
                    public void onProgress(int i) {
                    }

                    @Override
                    public void onTotalCount(int i) {
                    }

                    @Override
                    public void onComplete() {
                        // Moves the database reads off the thread that delivers the callback. Then
                        // the emitter completes after the reads, so the main-thread callback sees
                        // the result already set.
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> finishSampleDownload(emitter));
                    }

                    private void finishSampleDownload(io.reactivex.CompletableEmitter emitter) {
                        SamplePhotoLoader.this.selectSamplePhoto();
                        emitter.onComplete();
                    }

                    @Override
                    public void onError(String message) {
                        // On error or cancel the failure is passed on to the emitter.
                        Log.e("activity.LibraryPickerActivity", "Sample photos download failed.");
                        emitter.onError(new RuntimeException("Sample photos download failed: " + message));
                    }

                    @Override
                    public void onCancel() {
                        emitter.onError(new CancellationException("Sample photos download cancelled."));
                    }
                });
                // Returning here keeps the local path below from also running and completing the
                // emitter a second time.
                return;
            }
            // No download is needed, so the samples already on the device are read on the thread
            // pool and the emitter completes afterwards.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> this.loadSamplesAndNotify(emitter));
        }

        private void loadSamplesAndNotify(io.reactivex.CompletableEmitter emitter) {
            selectSamplePhoto();
            emitter.onComplete();
        }

        /**
         * If no sample album exists, both PhotoChooser and the result are left untouched. If the
         * album exists but has no usable photos, PhotoChooser gets an empty list and the result is
         * set to null.
         */
        final void selectSamplePhoto() {
            Optional sampleAlbum = findSampleCollection();
            if (sampleAlbum.isPresent()) {
                List samplePhotos = loadSamplePhotos(((Album) sampleAlbum.get()).getId());
                PhotoChooser.setItems(samplePhotos);
                this.result.set(!samplePhotos.isEmpty() ? ((PhotoChooser.PhotoItem) samplePhotos.get(0)).getPath() : null);
            }
        }

        private Optional<Album> findSampleCollection() {
            // Returns the first album whose name matches, ignoring letter case. The argument false
            // is passed through unchanged to getAlbums.
            for (Album album : MediaRepository.getThumbnailDb().getAlbums(false)) {
                if (album.getName().equalsIgnoreCase("Makeup Camera Plus  Sample")) {
                    return Optional.of(album);
                }
            }
            return Optional.absent();
        }

        private List<PhotoChooser.PhotoItem> loadSamplePhotos(long albumId) {
            long[] photoIds = MediaRepository.getThumbnailDb().getPhotoIds(albumId);
            PhotoRecordDao photoDao = MediaRepository.getSettingsDb();
            PhotoAlbumDao albumDao = MediaRepository.getRecentDb();
            PhotoChooser.PhotoItem photoItem = null;
            List<PhotoChooser.PhotoItem> photoItems = new ArrayList();
            // Photos whose record or album record is missing are skipped silently. For example,
            // ids for A, F and B, where F's album path contains the featured name, give the list
            // [F, A, B].
            for (long photoId : photoIds) {
                Photo photo = photoDao.getPhoto(photoId);
                if (photo != null) {
                    PhotoAlbum photoAlbum = albumDao.getPhotoAlbum(photo.getPhotoAlbumId());
                    if (photoAlbum != null) {
                        // The featured sample goes to the front of the list
                        if (photoAlbum.getPath().contains(AppDataCleaner.getFeaturedSampleName())) {
                            photoItem = new PhotoChooser.PhotoItem(photo, photoAlbum, true);
                        } else {
                            photoItems.add(new PhotoChooser.PhotoItem(photo, photoAlbum, true));
                        }
                    }
                }
            }
            // The featured item is held back during the loop and put at index 0 here. That makes
            // it the first item, which selectSamplePhoto then uses as the preselected path.
            if (photoItem != null) {
                photoItems.add(0, photoItem);
            }
            return photoItems;
        }
    }
}
