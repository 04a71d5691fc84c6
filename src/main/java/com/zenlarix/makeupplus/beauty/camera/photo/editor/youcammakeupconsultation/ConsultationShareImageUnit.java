package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.net.Uri;

import com.pf.common.utility.FileHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;

import java.io.File;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * The images a consultation page shares: they are written under consultation_share_image and
 * uploaded to get a link the page can show.
 */
public final class ConsultationShareImageUnit {

    private ConsultationShareImageUnit() {
    }

    public static ConsultationShareImageUnit create() {
        return new ConsultationShareImageUnit();
    }

    /** Clears the share images a previous run left behind, off the main thread. */
    public static void prepare() {
        Completable.fromRunnable(() -> FileHelper.delete(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_share_image")))
                .subscribeOn(Schedulers.io())
                .onErrorComplete()
                .subscribe();
    }

    /** Uploads the image and gives the link of the uploaded file. */
    public Single<Uri> uploadImage(File file) {
        return ConsultationModeUnit.uploadPhoto(file);
    }
}
