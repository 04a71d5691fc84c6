/*
 * Runs zip extraction of downloaded files through UnzipHelper on one shared named thread, so
 * unzips queue and run one at a time.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.downloader.UnzipHelper;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public enum FileDownloader {
    /**
     * No constants, so the enum only holds static members.
     */
    ;

    private static final Executor executor =  Executors.newSingleThreadExecutor(ThreadFactories.named("FileDownloader"));

    public static ListenableFuture<File> unzipAsync(ListenableFuture<File> downloadTask, File srcZipFile) {
        return UnzipHelper.unzip(downloadTask, srcZipFile, executor);
    }

}
