package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;

/**
 * What a makeup item download reports, per item.
 */
public final class DownloadItemUtility {
    private DownloadItemUtility() {
    }

    public interface DownloadItemCallback {
        void onComplete(MakeupItemMetadata data);

        void onError(MakeupItemMetadata data, Throwable ex);

        /** progress runs from 0 to 1. */
        void onProgress(MakeupItemMetadata data, double progress);
    }
}
