/*
 * Ensures a face model folder exists on local storage and returns that folder as a Single. If the
 * signature file is present, the folder is returned at once; otherwise the folder is deleted, the
 * download URL for the model item is fetched, and the archive is downloaded, unzipped into the
 * folder and deleted, retrying on failure. The enum's single constant is the shared entry point.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.faceme;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.ConnectionLimit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemUrlResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.NetworkDownloader;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileHelper;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;

public enum FaceMeInitHelper {

    Instance;

    private static final String modelDirectory =
            DownloadFolderHelper.getStorageRootFolder() + "/faceme_model/";

    private boolean isInitSharedObjects;

    public Single<File> prepareModel() {
        return ensureModelFile("signature.txt");
    }

    /**
     * The signature file's existence is the only check; other files in the folder are not
     * verified.
     */
    private Single<File> ensureModelFile(String modelSignatureFilename) {
        if (new File(modelDirectory + modelSignatureFilename).exists()) {
            return Single.just(new File(modelDirectory));
        }

        // Clears any partial or old contents before the new archive is unzipped into the same
        // folder.
        FileHelper.deleteFile(new File(modelDirectory));
        return downloadModel("FACEME_ANDROID_MODEL_3_4_0");
    }

    private static Single<File> downloadModel(String modelName) {
        return new NetworkRequestFactory.ItemUrlFetch(Collections.singletonList(modelName))
                .build()
                .map(FaceMeInitHelper::firstDownloadItem)
                .flatMap(FaceMeInitHelper::createDownloadSource);
    }

    /**
     * Only the first item is used; an empty list fails the Single with IllegalArgumentException.
     */
    private static ItemUrlResponse.ItemUrl firstDownloadItem(ItemUrlResponse result) throws Exception {
        if (CollectionUtils.isEmpty(result.getItems())) {
            throw new IllegalArgumentException("download item is empty");
        }
        return result.getItems().get(0);
    }

    private static SingleSource createDownloadSource(ItemUrlResponse.ItemUrl response) throws Exception {
        return new ModelDownloader(response.url, new File(modelDirectory)).downloadWithRetry();
    }

    private final static class ModelDownloader {
        private final URI uri;
        private final File targetDir;

        private ModelDownloader(URI uri, File targetDir) {
            this.uri = uri;
            this.targetDir = targetDir;
        }

        private SingleSource downloadOnce() throws Exception {
            return downloadAndUnzip(uri);
        }

        /**
         * defer rebuilds the download for each subscription, so retry(3) reruns the full download
         * and unzip, giving up to four attempts in all.
         */
        Single<File> downloadWithRetry() {
            return Single.defer(this::downloadOnce)
                    .retry(3L);
        }

        /**
         * A temp download file is requested from DownloadFolderHelper on every attempt.
         */
        private Single<File> downloadAndUnzip(URI uri) throws IOException {
            return new DownloadTask.Builder()
                    .setUri(uri)
                    .setFile(DownloadFolderHelper.createTempDownloadFile(uri))
                    .setMaxConnections(ConnectionLimit.getMaxConnections())
                    .setScheduler(NetworkSchedulers.get())
                    .download()
                    .map(this::unzipAndDelete);
        }

        /**
         * The archive is deleted only after unzip succeeds; an unzip error fails this attempt and
         * triggers a retry.
         */
        private File unzipAndDelete(NetworkDownloader.DownloadResult result) throws Exception {
            UnzipHelper.unzip(result.getFile(), targetDir);
            FileHelper.deleteFile(result.getFile());

            return targetDir;
        }
    }
}
