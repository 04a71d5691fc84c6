package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.unit;

import android.graphics.Bitmap;

import com.google.common.base.Function;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSaveEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess.Exporter;
import com.pf.common.utility.Log;

/**
 * Saves a live-camera capture to the photo folder: the picture with the makeup as a new photo,
 * and, when the test setting asks for it, the capture without makeup as a photo of its own.
 */
public final class PhotoSaver {

    private static final String TAG = "PhotoSaver";

    private PhotoSaver() {
    }

    /**
     * @param editCenter the makeup of the capture; the save event it holds is sent once the photo
     *                   with the makeup is saved
     * @param original   the capture without makeup
     * @param effect     the capture with the makeup
     * @return the saved photo with the makeup
     */
    public static ListenableFuture<Exporter.Result> save(final DataEditCenter editCenter, Bitmap original, Bitmap effect) {
        if (TestConfigHelper.getInstance().isMakeupCamSaveOriginalPhoto()) {
            Futures.addCallback(Exporter.exportBitmap(original, Exporter.ExportPaths.DEFAULT), new FutureCallback<Exporter.ExportResult>() {
                @Override
                public void onSuccess(Exporter.ExportResult result) {
                    Log.d(TAG, "original photo saved: " + result.getPhotoId());
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e(TAG, "save original photo", t);
                }
            }, MoreExecutors.directExecutor());
        }
        return Futures.transform(Exporter.exportBitmap(effect, Exporter.ExportPaths.DEFAULT), new Function<Exporter.ExportResult, Exporter.Result>() {
            @Override
            public Exporter.Result apply(Exporter.ExportResult result) {
                final YMKSaveEvent saveEvent = editCenter.getSaveEvent();
                if (saveEvent != null) {
                    saveEvent.send();
                }
                return result;
            }
        }, MoreExecutors.directExecutor());
    }
}
