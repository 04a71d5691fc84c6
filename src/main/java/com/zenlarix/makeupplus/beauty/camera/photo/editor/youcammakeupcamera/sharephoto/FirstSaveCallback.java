/*
 * Handles the outcome of the save that the register-benefits banner starts in SharePhotoDialog. On
 * success it marks the dialog as saved and asks the user to log in. On failure it shows a
 * low-storage alert when the error message names the disk-full or file-not-found codec code, and
 * in every failure it reports onFail through the dialog's callback.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.sharephoto;

import android.content.DialogInterface;

import com.cyberlink.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess.Exporter;
import com.pf.common.futures.FutureCallbackAdapter;

import w.dialogs.AlertDialog;

class FirstSaveCallback extends FutureCallbackAdapter<Exporter.Result> {
    /**
     * Gives access to the owning dialog through listener.dialog, which holds the saved flag, the
     * callback and the host activity.
     */
    final FirstSaveClickListener listener;

    FirstSaveCallback(FirstSaveClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Exporter.Result result) {
        onSaved(result);
    }

    /**
     * Setting saved before prompting makes later clicks on the banner skip the save and go
     * straight to promptLogin.
     */
    public void onSaved(Exporter.Result saved) {
        listener.dialog.saved = true;
        listener.dialog.promptLogin();
    }

    @Override
    public void onFailure(Throwable t) {
        String message = t.getMessage();
        // The codec codes are matched as substrings of the message using each enum constant's
        // toString; a null message skips the alert, but onFail below still runs.
        if (message != null && (message.contains(UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL.toString()) || message.contains(UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND.toString()))) {
            showStorageWarning(R.string.save_my_look_not_enough_space_warning);
        }
        listener.dialog.callback.onFail();
    }

    private void showStorageWarning(final int msgId) {
        new AlertDialog.Builder(listener.dialog.getHostActivity()).applyDefaultStyle().setMessage(msgId).setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

            }
        }).show();

    }

}
