package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.android.camera.exif.ExifInterface;
import com.android.camera.exif.ExifTag;
import com.cyberlink.youcammakeup.jniproxy.UIImageBuffer;
import com.cyberlink.youcammakeup.jniproxy.UIImageCodec;
import com.cyberlink.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.cyberlink.youcammakeup.jniproxy.UIImageEncodeParam;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DevelopSetting;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.LastLocationManager;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.utility.FileHelper;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Saves images as JPEG files in the app's picture folder and records each saved file in the media
 * store, whose row id is the photo id the rest of the app uses. Globals hands out one instance;
 * the folder, path and EXIF helpers are static.
 */
public class Exporter {
    private static final String TAG = "Exporter";
    private static final String MIME_JPEG = "image/jpeg";
    private static final int JPEG_QUALITY = 100;

    /**
     * Tags every exported image carries: the device that made it.
     */
    public static final Collection<ExifTag> exifDefaults = Collections.unmodifiableList(Arrays.asList(
            new ExifTag(android.media.ExifInterface.TAG_MAKE, Build.MANUFACTURER),
            new ExifTag(android.media.ExifInterface.TAG_MODEL, Build.MODEL)));

    /**
     * Exports run one after another on this thread, so two exports never pick the same file name
     * or write the media store at the same time.
     */
    private static final ListeningExecutorService executor =
            MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(ThreadFactories.named("Exporter")));

    /** Names made within the same millisecond get a running number. */
    private static final AtomicInteger fileCounter = new AtomicInteger();
    private static String lastFileStamp = "";

    /**
     * Writes a bitmap to a new JPEG file in the folder of the paths; the file is not recorded in
     * the media store, since callers upload it and delete it afterwards.
     */
    public final io.reactivex.functions.Function<Pair<Bitmap, ExportPaths>, File> exportToFile =
            new io.reactivex.functions.Function<Pair<Bitmap, ExportPaths>, File>() {
                @Override
                public File apply(Pair<Bitmap, ExportPaths> pair) throws Exception {
                    final ExportPaths paths = pair.second != null ? pair.second : ExportPaths.DEFAULT;
                    final File folder = paths.getFolder();
                    if (!folder.exists() && !folder.mkdirs()) {
                        throw toException(new Error(Error.JavaError.MakeDirs));
                    }
                    final File file = new File(newFileName(folder.getPath()));
                    try (OutputStream out = openOutputStream(file.getPath())) {
                        if (!pair.first.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                            throw toException(new Error(UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL));
                        }
                    }
                    return file;
                }
            };

    public Exporter() {
    }

    // ---- Results and errors

    /**
     * The outcome of a save: the photo id (media store row id) of the saved image.
     */
    public static class Result {
        private final long output;

        public Result(long output) {
            this.output = output;
        }

        public long getOutput() {
            return output;
        }
    }

    /**
     * A saved image: its photo id, its file and the media store URI of the file (null when the
     * media store did not take it).
     */
    public static class ExportResult extends Result {
        private final File file;
        private final Uri uri;

        public ExportResult(long photoId, File file, Uri uri) {
            super(photoId);
            this.file = file;
            this.uri = uri;
        }

        public long getPhotoId() {
            return getOutput();
        }

        public File getFile() {
            return file;
        }

        public Uri getUri() {
            return uri;
        }
    }

    /**
     * Why an export failed: either a codec error or an error of the export itself. Its text is
     * the name of the code, which callers look for in the exception message.
     */
    public static class Error {
        public enum JavaError {
            MakeDirs, OutOfMemory, InvalidBuffer, FileNotFound, UnsupportExportFormat
        }

        private final Object code;

        public Error(JavaError error) {
            this.code = error;
        }

        public Error(UIImageCodecErrorCode error) {
            this.code = error;
        }

        @Override
        public String toString() {
            return String.valueOf(code);
        }
    }

    public static Exception toException(Error error) {
        return new IOException("Export failed: " + error);
    }

    /**
     * Where an image was taken. Without a location hasLocation stays false.
     */
    public static class ExportLocation {
        public boolean hasLocation;
        public double latitude;
        public double longitude;

        public ExportLocation() {
        }
    }

    /**
     * Where exports of an image go. DEFAULT is the app's picture folder.
     */
    public static final class ExportPaths {
        public static final ExportPaths DEFAULT = new ExportPaths(null);

        private final String folderPath;

        private ExportPaths(String folderPath) {
            this.folderPath = folderPath;
        }

        File getFolder() {
            return new File(TextUtils.isEmpty(folderPath) ? getExportFolderPath() : folderPath);
        }
    }

    // ---- Folders and paths

    private static Context context() {
        return Globals.getAppContext();
    }

    /**
     * The folder photos are saved in: a folder named after the app in the shared pictures folder.
     */
    public static String getExportFolderPath() {
        final CharSequence label = context().getApplicationInfo().loadLabel(context().getPackageManager());
        final String name = TextUtils.isEmpty(label) ? context().getPackageName() : label.toString().replaceAll("[\\\\/:*?\"<>|]", "_");
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name).getPath();
    }

    /**
     * The export folder, created when missing.
     */
    public static File getExportFolder() {
        final File folder = new File(getExportFolderPath());
        if (!folder.exists() && !folder.mkdirs()) {
            Log.w(TAG, "Can't create " + folder);
        }
        return folder;
    }

    public static boolean isExportFolderReady() {
        final File folder = new File(getExportFolderPath());
        return folder.isDirectory() && folder.canWrite();
    }

    /**
     * Creates the folder when missing. On failure the future, when given, fails with MakeDirs.
     */
    public static boolean checkFolderAccess(SettableFuture<?> future, File folder) {
        if ((folder.isDirectory() || folder.mkdirs()) && folder.canWrite()) {
            return true;
        }
        Log.e(TAG, "No access to " + folder);
        if (future != null) {
            future.setException(toException(new Error(Error.JavaError.MakeDirs)));
        }
        return false;
    }

    /**
     * Photos saved while quick launch is on go to a folder of their own inside the export folder.
     */
    public static String getQuickLaunchFolderPath() {
        return new File(getExportFolderPath(), "QuickLaunch").getPath();
    }

    public static String newPhotoFilePath() {
        return newFileName(getExportFolderPath());
    }

    public static String newBufferFilePath() {
        return newFileName(getExportFolderPath());
    }

    public static String newQuickLaunchFilePath() {
        return newFileName(getQuickLaunchFolderPath());
    }

    /**
     * A file name in the folder from the current time, e.g. IMG_20240131_154500.jpg; a second name
     * in the same second gets a number, e.g. IMG_20240131_154500_1.jpg.
     */
    private static synchronized String newFileName(String folder) {
        final String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        if (!stamp.equals(lastFileStamp)) {
            lastFileStamp = stamp;
            fileCounter.set(0);
        }
        String name;
        do {
            final int n = fileCounter.getAndIncrement();
            name = "IMG_" + stamp + (n == 0 ? "" : "_" + n) + ".jpg";
        } while (new File(folder, name).exists());
        return new File(folder, name).getPath();
    }

    /**
     * The root of a removable SD card, or "" when there is none.
     */
    public static String getSdCardPath() {
        final File[] dirs = context().getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            final File dir = dirs[i];
            if (dir != null && Environment.isExternalStorageRemovable(dir)
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                // .../Android/data/<package>/files -> the card's root
                final String path = dir.getPath();
                final int index = path.indexOf("/Android/data/");
                return index > 0 ? path.substring(0, index) : path;
            }
        }
        return "";
    }

    /**
     * The app's own folder for debug images, created when missing.
     */
    public static String getDebugFolder() {
        File folder = context().getExternalFilesDir("debug");
        if (folder == null) {
            folder = new File(context().getFilesDir(), "debug");
        }
        if (!folder.exists() && !folder.mkdirs()) {
            Log.w(TAG, "Can't create " + folder);
        }
        return folder.getPath();
    }

    /**
     * Opens the file for writing, creating its folder when missing.
     */
    public static OutputStream openOutputStream(String path) throws FileNotFoundException {
        final File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new FileNotFoundException("Can't create " + parent);
        }
        return new FileOutputStream(path);
    }

    /**
     * Copies the staged file to its destination and removes the staged one. False when the copy
     * failed (e.g. the disk is full); the destination is then removed too.
     */
    public static Boolean copyToDestination(String sourcePath, String destinationPath, String mimeType) {
        final File source = new File(sourcePath);
        final File destination = new File(destinationPath);
        try {
            final File parent = destination.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Can't create " + parent);
            }
            FileHelper.copy(source, destination);
            if (!source.delete()) {
                Log.w(TAG, "Can't delete " + source);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copy " + sourcePath + " to " + destinationPath + " (" + mimeType + ")", e);
            if (destination.exists() && !destination.delete()) {
                Log.w(TAG, "Can't delete " + destination);
            }
            return false;
        }
    }

    // ---- EXIF

    /**
     * Makes the tags read from a photo fit its re-encoded copy: the pixels are written already
     * turned, so the orientation tag is dropped.
     */
    public static ExifInterface prepareExif(ExifInterface exif) {
        exif.deleteTag(android.media.ExifInterface.TAG_ORIENTATION);
        return exif;
    }

    /**
     * The position in the tags, or null when there is none.
     */
    public static ExportLocation toExportLocation(ExifInterface exif) {
        final double[] latLong = exif != null ? exif.getLatLongAsDoubles() : null;
        if (latLong == null) {
            return null;
        }
        final ExportLocation location = new ExportLocation();
        location.hasLocation = true;
        location.latitude = latLong[0];
        location.longitude = latLong[1];
        return location;
    }

    // ---- Media store

    /**
     * Removes the media store row of a file that has been deleted.
     */
    public static void notifyFileDeleted(String path) {
        try {
            context().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[]{path});
        } catch (Throwable t) {
            Log.e(TAG, "notifyFileDeleted " + path, t);
        }
    }

    /**
     * Records the file in the media store (or finds its row) and returns the row's URI, or null.
     */
    private static Uri addToMediaStore(File file, ExportLocation location) {
        final ContentResolver resolver = context().getContentResolver();
        final Uri table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = resolver.query(table, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=?", new String[]{file.getPath()}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(table, cursor.getLong(0));
            }
        } catch (Throwable t) {
            Log.e(TAG, "query " + file, t);
        }

        final long now = System.currentTimeMillis();
        final ContentValues values = new ContentValues();
        final boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (scoped) {
            // The media store takes no file path (_data) here: it keeps its own copy, written below.
            final String parentPath = file.getParentFile().getPath();
            final String picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + File.separator;
            final String subPath = parentPath.startsWith(picturesPath) ? parentPath.substring(picturesPath.length()) : file.getParentFile().getName();
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + subPath);
        } else {
            values.put(MediaStore.Images.Media.DATA, file.getPath());
        }
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.TITLE, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, MIME_JPEG);
        values.put(MediaStore.Images.Media.SIZE, file.length());
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);
        values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
        if (location != null && location.hasLocation) {
            values.put(MediaStore.Images.Media.LATITUDE, location.latitude);
            values.put(MediaStore.Images.Media.LONGITUDE, location.longitude);
        }
        try {
            final Uri uri = resolver.insert(table, values);
            if (scoped && uri != null) {
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    java.nio.file.Files.copy(file.toPath(), out);
                }
            }
            return uri;
        } catch (Throwable t) {
            Log.e(TAG, "insert " + file, t);
            return null;
        }
    }

    /**
     * Ends an export: on a codec error the file is removed and the future fails with the code;
     * otherwise the file is recorded in the media store and the result carries its photo id (-1
     * when the media store did not take it). The holder, when given, is released either way.
     */
    public static ListenableFuture<ExportResult> completeExport(final long taskId, final File file,
                                                                final UIImageCodecErrorCode errorCode,
                                                                final ImageHolder imageHolder,
                                                                final UIImageOrientation orientation,
                                                                final ExportLocation location) {
        return executor.submit(new Callable<ExportResult>() {
            @Override
            public ExportResult call() throws Exception {
                try {
                    if (errorCode != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                        if (file.exists() && !file.delete()) {
                            Log.w(TAG, "Can't delete " + file);
                        }
                        throw toException(new Error(errorCode));
                    }
                    final Uri uri = addToMediaStore(file, location);
                    final long photoId = uri != null ? ContentUris.parseId(uri) : -1L;
                    Log.d(TAG, "Exported task " + taskId + " (" + orientation + ") to " + file + ", photo " + photoId);
                    return new ExportResult(photoId, file, uri);
                } finally {
                    if (imageHolder != null) {
                        imageHolder.release();
                    }
                }
            }
        });
    }

    // ---- Exports

    /**
     * The image of the task (an image id), at full size, in a task info. The future fails with
     * InvalidBuffer when the image can't be had.
     */
    public static ListenableFuture<BeautifierTaskInfo> getTaskInfo(final long taskId, final DevelopSetting developSetting) {
        return executor.submit(new Callable<BeautifierTaskInfo>() {
            @Override
            public BeautifierTaskInfo call() throws Exception {
                final ImageHolder holder = ViewEngine.getInstance().getImageHolder(taskId, 1.0, developSetting);
                if (holder == null || holder.getImageBuffer() == null) {
                    if (holder != null) {
                        holder.release();
                    }
                    throw toException(new Error(Error.JavaError.InvalidBuffer));
                }
                final BeautifierTaskInfo info = BeautifierTaskInfo.builder().resultBuffer(BeautifierTaskInfo.ResultBufferType.ACCESSORY).build();
                info.setImageHolder(holder);
                return info;
            }
        });
    }

    /**
     * The location to record with a photo: the last known one (refreshed from the device's
     * providers), when saving locations is on.
     */
    private static ExportLocation currentLocation() {
        if (!QuickLaunchPreferenceHelper.isSaveLocationEnabled()) {
            return null;
        }
        LastLocationManager.getInstance().updateLocation(null);
        final Location last = LastLocationManager.getInstance().getLastLocation();
        if (last == null) {
            return null;
        }
        final ExportLocation location = new ExportLocation();
        location.hasLocation = true;
        location.latitude = last.getLatitude();
        location.longitude = last.getLongitude();
        return location;
    }

    /**
     * Encodes the buffer to the file and completes the export.
     */
    private static ListenableFuture<ExportResult> encode(final UIImageBuffer buffer, final UIImageOrientation orientation,
                                                         final File file, final ExportLocation location,
                                                         final ImageHolder holderToRelease) {
        if (buffer == null) {
            if (holderToRelease != null) {
                holderToRelease.release();
            }
            return Futures.immediateFailedFuture(toException(new Error(Error.JavaError.InvalidBuffer)));
        }
        final SettableFuture<ExportResult> future = SettableFuture.create();
        final File folder = file.getParentFile();
        if (folder != null && !checkFolderAccess(future, folder)) {
            if (holderToRelease != null) {
                holderToRelease.release();
            }
            return future;
        }
        final ExifInterface exif = new ExifInterface();
        exif.setTags(exifDefaults);
        if (location != null && location.hasLocation) {
            exif.addGpsTags(location.latitude, location.longitude);
        }
        final UIImageCodec codec = new UIImageCodec();
        codec.setOutputStreamFactory(new UIImageCodec.OutputStreamFactory() {
            @Override
            public OutputStream openStream(String path) throws FileNotFoundException {
                return openOutputStream(path);
            }
        });
        final UIImageCodecErrorCode errorCode = codec.encodeToFile(file.getPath(), buffer,
                new UIImageEncodeParam(JPEG_QUALITY, orientation), exif);
        future.setFuture(completeExport(-1L, file, errorCode, holderToRelease, orientation, location));
        return future;
    }

    private static File newFile(ExportPaths paths) {
        final ExportPaths exportPaths = paths != null ? paths : ExportPaths.DEFAULT;
        final String folder = QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() && exportPaths == ExportPaths.DEFAULT
                ? getQuickLaunchFolderPath() : exportPaths.getFolder().getPath();
        return new File(newFileName(folder));
    }

    /**
     * Saves the image of the image id (with its edits) as a new photo.
     */
    public static ListenableFuture<ExportResult> exportImage(final long imageId, final ExportLocation location, final ExportPaths paths) {
        final SettableFuture<ExportResult> future = SettableFuture.create();
        Futures.addCallback(getTaskInfo(imageId, null), new com.google.common.util.concurrent.FutureCallback<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo info) {
                final ImageHolder holder = info.getImageHolder();
                future.setFuture(encode(holder.getImageBuffer(), UIImageOrientation.ImageRotate0, newFile(paths),
                        location != null ? location : currentLocation(), holder));
            }

            @Override
            public void onFailure(Throwable t) {
                future.setException(t);
            }
        }, executor);
        return future;
    }

    /**
     * Saves the bitmap as a new photo.
     */
    public static ListenableFuture<ExportResult> exportBitmap(final Bitmap bitmap, final ExportPaths paths) {
        if (bitmap == null || bitmap.isRecycled()) {
            return Futures.immediateFailedFuture(toException(new Error(Error.JavaError.InvalidBuffer)));
        }
        return Futures.submitAsync(new com.google.common.util.concurrent.AsyncCallable<ExportResult>() {
            @Override
            public ListenableFuture<ExportResult> call() {
                final ImageHolder holder = new ImageHolder(bitmap);
                return encode(holder.getImageBuffer(), UIImageOrientation.ImageRotate0, newFile(paths), currentLocation(), holder);
            }
        }, executor);
    }

    /**
     * Saves the holder's image as a new photo; with addLocation the last known location is
     * recorded when saving locations is on. The holder stays the caller's.
     */
    public ListenableFuture<ExportResult> exportImage(final UIImageOrientation orientation, final ImageHolder holder,
                                                      final boolean addLocation, final ExportPaths paths) {
        if (holder == null) {
            return Futures.immediateFailedFuture(toException(new Error(Error.JavaError.InvalidBuffer)));
        }
        return export(orientation, holder.getImageBuffer(), addLocation, paths);
    }

    /**
     * Saves the holder's image to the given file and records it as a photo. The holder stays the
     * caller's.
     */
    public ListenableFuture<ExportResult> exportImage(final UIImageOrientation orientation, final ImageHolder holder,
                                                      final String destination, final ExportPaths paths) {
        if (holder == null) {
            return Futures.immediateFailedFuture(toException(new Error(Error.JavaError.InvalidBuffer)));
        }
        final UIImageBuffer buffer = holder.getImageBuffer();
        final File file = TextUtils.isEmpty(destination) ? newFile(paths) : new File(destination);
        return Futures.submitAsync(new com.google.common.util.concurrent.AsyncCallable<ExportResult>() {
            @Override
            public ListenableFuture<ExportResult> call() {
                return encode(buffer, orientation, file, null, null);
            }
        }, executor);
    }

    /**
     * Saves the buffer as a new photo; with addLocation the last known location is recorded when
     * saving locations is on.
     */
    public ListenableFuture<ExportResult> export(final UIImageOrientation orientation, final UIImageBuffer buffer,
                                                 final boolean addLocation, final ExportPaths paths) {
        return Futures.submitAsync(new com.google.common.util.concurrent.AsyncCallable<ExportResult>() {
            @Override
            public ListenableFuture<ExportResult> call() {
                return encode(buffer, orientation, newFile(paths), addLocation ? currentLocation() : null, null);
            }
        }, executor);
    }
}
