package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.task.DownloadTaskBuilder;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.FaceData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.TempFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import io.reactivex.schedulers.Schedulers;

/**
 * The app's own files outside the databases: the sample photos of the photo picker, temporary
 * files, and helpers that read files (MD5, face data). No sample photos ship with the app: they
 * are the backend's download item {@link #SAMPLE_ITEM}, a zip unpacked into the sample folder: the
 * photo album (media store bucket) of that name in the app's external cache, which the picker finds
 * by its name once the media scanner has listed it, and leaves out of the device's albums.
 */
public final class AppDataCleaner {
    private static final String TAG = "AppDataCleaner";
    private static final String SAMPLE_FOLDER = "Makeup Camera Plus  Sample";
    private static final String FEATURED_SAMPLE_NAME = "sample_featured";
    private static final String SAMPLE_ITEM = "ymk_sample_photos";
    private static final ListeningExecutorService EXECUTOR = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
    private static volatile ListenableFuture<?> pendingTask;

    private AppDataCleaner() {
    }

    /** What a sample photo download reports. */
    public interface SamplePhotoListener {
        void onTotalCount(int count);

        void onProgress(int count);

        void onComplete();

        void onError(String message);

        void onCancel();
    }

    private static File sampleFolder() {
        return new File(Globals.getExternalCacheFolder(), SAMPLE_FOLDER);
    }

    private static List<File> samplePhotos() {
        final List<File> photos = new ArrayList<>();
        final File[] files = sampleFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    photos.add(file);
                }
            }
        }
        return photos;
    }

    public static boolean hasSamplePhotos() {
        return !samplePhotos().isEmpty();
    }

    public static boolean needsSampleDownload() {
        return !hasSamplePhotos();
    }

    /** Makes the sample folder, so photos placed there are found. */
    public static void prepareSamplePhotos() {
        final File folder = sampleFolder();
        if (!folder.exists() && !folder.mkdirs()) {
            Log.e(TAG, "can't create " + folder);
        }
    }

    /** Asks the media scanner to list the sample photos again, so the picker's database has them. */
    public static void refreshSamplePhotos() {
        final List<File> photos = samplePhotos();
        final String[] paths = new String[photos.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = photos.get(i).getAbsolutePath();
        }
        MediaScannerConnection.scanFile(Globals.getContext(), paths, null, null);
    }

    /** The name part of the sample photo shown first. */
    public static String getFeaturedSampleName() {
        return FEATURED_SAMPLE_NAME;
    }

    /** The clean-up still running, or a finished future when there is none. */
    public static ListenableFuture<?> getPendingTask() {
        final ListenableFuture<?> task = pendingTask;
        return task != null ? task : com.google.common.util.concurrent.Futures.immediateFuture(null);
    }

    /** Asks the backend where the sample photos are, downloads their zip, unpacks it into the sample folder and has the media scanner list them. */
    public static void downloadSamples(SamplePhotoListener listener) {
        new NetworkRequestFactory.ItemUrlNetworkFetch(Collections.singletonList(SAMPLE_ITEM)).build()
                .flatMap(response -> {
                    // no such item (an empty list) fails the download
                    final URI url = response.getItems().get(0).url;
                    return new DownloadTaskBuilder().url(url).downloadFile(DownloadFolderHelper.createTempDownloadFile(url))
                            .scheduler(NetworkSchedulers.get()).toSingle();
                })
                .observeOn(Schedulers.from(EXECUTOR))
                .subscribe(download -> {
                    UnzipHelper.unzip(download.getFile(), sampleFolder());
                    refreshSamplePhotos();
                    final int count = samplePhotos().size();
                    listener.onTotalCount(count);
                    listener.onProgress(count);
                    listener.onComplete();
                }, e -> listener.onError(String.valueOf(e)));
    }

    /** Removes the temporary files and the sample photos, in the background. */
    public static void clearAll() {
        pendingTask = EXECUTOR.submit(() -> {
            delete(new File(TempFolderHelper.getTempFolder()));
            delete(sampleFolder());
        });
    }

    private static void delete(File folder) {
        try {
            FileUtils.deleteDirectory(folder);
        } catch (IOException e) {
            Log.e(TAG, "delete " + folder, e);
        }
    }

    /** A new file path in the temporary folder; the file itself is not made. */
    public static String createTempPath() {
        final File folder = new File(TempFolderHelper.getTempFolder());
        if (!folder.exists() && !folder.mkdirs()) {
            Log.e(TAG, "can't create " + folder);
        }
        return new File(folder, UUID.randomUUID().toString()).getAbsolutePath();
    }

    /** The MD5 of the file as lower-case hex, or null when it can't be read. */
    public static String getMd5(String path) {
        try {
            return Files.asByteSource(new File(path)).hash(Hashing.md5()).toString();
        } catch (IOException e) {
            Log.e(TAG, "md5 " + path, e);
            return null;
        }
    }

    /**
     * The first face the engine finds in the image file, read at the given scale; null when the
     * file can't be read or no face is found. With recycle set the decoded image is released
     * afterwards.
     */
    public static FaceData loadFaceData(String path, float scale, boolean recycle) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        if (scale > 0f && scale != 1f) {
            final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        try {
            final List<FaceData> faces = VenusHelper.getFaceDetector().detectFaces(new ImageHolder(bitmap), UIImageOrientation.ImageRotate0);
            return faces == null || faces.isEmpty() ? null : faces.get(0);
        } finally {
            if (recycle) {
                bitmap.recycle();
            }
        }
    }
}
