/*
 * Handles clicks on the register-benefits banner of SharePhotoDialog. The first click logs the
 * preview page as source, sends a SAVE preview event, starts saveImage and hands the future to
 * FirstSaveCallback. Once that save succeeds, the dialog's saved flag is set and later clicks only
 * call promptLogin. Clicks do nothing while the dialog is busy.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.sharephoto;

import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKHairCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamPreviewpage;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSaveEvent;
import com.pf.common.futures.FutureHelper;

class FirstSaveClickListener implements View.OnClickListener {
    final SharePhotoDialog dialog;

    FirstSaveClickListener(SharePhotoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // busy is set by the makeup button, after which every button on the dialog ignores clicks.
        if (dialog.busy) {
            return;
        }
        if (dialog.saved) {
            dialog.promptLogin();
        } else {
            if (SharePhotoDialog.hairCamMode) {
                YMKHairCamEvent.setSource(YMKHairCamEvent.Source.PREVIEW_PAGE);
            } else {
                YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.PREVIEW_PAGE);
            }
            new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SAVE).send();
            // Stored on the dialog so dismiss can cancel it; when the dialog already holds a
            // cached result, saveImage returns it at once without saving again.
            dialog.pendingSave = dialog.saveImage(YMKSaveEvent.SaveButton.SAVE);
            FutureHelper.addCallback(dialog.pendingSave, new FirstSaveCallback(this));
        }
    }
}
