/*
 * Handles clicks on the dialog's save button. Unless the dialog is busy, it records the preview
 * page as event source, sends a SAVE preview event for hair cam or live cam as hairCamMode
 * selects, then starts saveImage and attaches SaveCallback to the future.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.sharephoto;

import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKHairCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKHairCamPreviewpage;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKLiveCamPreviewpage;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSaveEvent;
import com.pf.common.futures.FutureHelper;

class SaveClickListener implements View.OnClickListener {
    final SharePhotoDialog dialog;

    SaveClickListener(SharePhotoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (dialog.busy) {
            return;
        }
        // hairCamMode is static and is set by the most recently constructed SharePhotoDialog from
        // its activity's intent.
        if (SharePhotoDialog.hairCamMode) {
            YMKHairCamEvent.setSource(YMKHairCamEvent.Source.PREVIEW_PAGE);
            new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.SAVE).send();
        } else {
            YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.PREVIEW_PAGE);
            new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SAVE).send();
        }
        // Assigning pendingSave lets dismiss cancel the save; a click after an earlier success
        // gets the cached result back at once, with no new save and no saved overlay.
        dialog.pendingSave = dialog.saveImage(YMKSaveEvent.SaveButton.SAVE);
        FutureHelper.addCallback(dialog.pendingSave, new SaveCallback(this));
    }
}
