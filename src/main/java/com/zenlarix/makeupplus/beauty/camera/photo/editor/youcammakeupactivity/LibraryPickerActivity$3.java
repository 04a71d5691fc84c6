package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.os.AsyncTask;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Uninterruptibles;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.MediaRepository;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.Album;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.Photo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.PhotoAlbum;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.PhotoAlbumDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.PhotoRecordDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AppDataCleaner;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colorpicker.PhotoChooser;
import com.pf.common.utility.Log;

import io.reactivex.CompletableOnSubscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

final class LibraryPickerActivity$3 implements CompletableOnSubscribe {
    final AtomicReference result;

    LibraryPickerActivity$3(AtomicReference atomicReference) {
        this.result = atomicReference;
    }

    @Override
    public void subscribe(final io.reactivex.CompletableEmitter emitter) throws Exception {
        // The pending cleanup task is awaited first, ignoring interrupts, so samples are not
        // downloaded while it still runs.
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
                    // Database work is moved off the download callback thread onto the AsyncTask
                    // pool.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> finishSampleDownload(emitter));
                }

                private void finishSampleDownload(io.reactivex.CompletableEmitter emitter) {
                    LibraryPickerActivity$3.this.selectSamplePhoto();
                    emitter.onComplete();
                }

                @Override
                public void onError(String str) {
                    // On error or cancel the failure is passed on to the emitter.
                    Log.e("activity.LibraryPickerActivity", "Sample photos download failed.");
                    emitter.onError(new RuntimeException("Sample photos download failed: " + str));
                }

                @Override
                public void onCancel() {
                    emitter.onError(new CancellationException("Sample photos download cancelled."));
                }
            });
            return;
        }
        // Samples already present: select them on the pool and signal at once.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> this.loadSamplesAndNotify(emitter));
    }

    private void loadSamplesAndNotify(io.reactivex.CompletableEmitter emitter) {
        selectSamplePhoto();
        emitter.onComplete();
    }

    /**
     * No sample album leaves result untouched. An empty album sets it to null. Otherwise it holds
     * the first path, which is the featured sample when there is one.
     */
    final void selectSamplePhoto() {
        Optional findSampleCollection = findSampleCollection();
        if (findSampleCollection.isPresent()) {
            List loadSamplePhotos = loadSamplePhotos(((Album) findSampleCollection.get()).getId());
            PhotoChooser.setItems(loadSamplePhotos);
            this.result.set(!loadSamplePhotos.isEmpty() ? ((PhotoChooser.PhotoItem) loadSamplePhotos.get(0)).getPath() : null);
        }
    }

    private Optional<Album> findSampleCollection() {
        for (Album album : MediaRepository.getThumbnailDb().getAlbums(false)) {
            // The name must match including the double space; only case is ignored. The first
            // match wins.
            if (album.getName().equalsIgnoreCase("Makeup Camera Plus  Sample")) {
                return Optional.of(album);
            }
        }
        return Optional.absent();
    }

    /**
     * Photos whose record or photo album is missing are skipped. If several paths contain the
     * featured name, only the last one is kept, and the others are dropped.
     */
    private List<PhotoChooser.PhotoItem> loadSamplePhotos(long albumId) {
        long[] photoIds = MediaRepository.getThumbnailDb().getPhotoIds(albumId);
        PhotoRecordDao photoDao = MediaRepository.getSettingsDb();
        PhotoAlbumDao albumDao = MediaRepository.getRecentDb();
        PhotoChooser.PhotoItem photoItem = null;
        List<PhotoChooser.PhotoItem> arrayList = new ArrayList();
        for (long photoId : photoIds) {
            Photo photo = photoDao.getPhoto(photoId);
            if (photo != null) {
                PhotoAlbum photoAlbum = albumDao.getPhotoAlbum(photo.getPhotoAlbumId());
                if (photoAlbum != null) {
                    // The featured sample goes to the front of the list
                    if (photoAlbum.getPath().contains(AppDataCleaner.getFeaturedSampleName())) {
                        photoItem = new PhotoChooser.PhotoItem(photo, photoAlbum, true);
                    } else {
                        arrayList.add(new PhotoChooser.PhotoItem(photo, photoAlbum, true));
                    }
                }
            }
        }
        // For example, ids [a, F, b] with F featured give [F, a, b].
        if (photoItem != null) {
            arrayList.add(0, photoItem);
        }
        return arrayList;
    }
}
