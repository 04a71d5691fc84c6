/*
 * Handles the outcome of the save started by the dialog's save button. On success it dismisses the
 * dialog, calls ADD_Chalao on the dialog's meraAD and reports onSucceed through the dialog
 * callback. On failure it shows a low-storage alert when the error message contains the disk-full
 * or file-not-found codec code, then reports onFail and leaves the dialog open.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.sharephoto;

import android.content.DialogInterface;

import com.cyberlink.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess.Exporter;
import com.pf.common.futures.FutureCallbackAdapter;

import w.dialogs.AlertDialog;

class SaveCallback extends FutureCallbackAdapter<Exporter.Result> {
    final SaveClickListener listener;

    SaveCallback(SaveClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Exporter.Result result) {
        onSaved(result);
    }

    /**
     * meraAD is created in SharePhotoDialog.onCreate, so this relies on the dialog having been
     * shown; dismiss runs first, which also releases the activity observer and clears
     * ShareActionProvider.lookBuilder before the callback is told.
     */
    public void onSaved(Exporter.Result saved) {
        SharePhotoDialog dialog = listener.dialog;
        dialog.dismiss();
        dialog.meraAD.ADD_Chalao();
        listener.dialog.callback.onSucceed();
    }

    @Override
    public void onFailure(Throwable t) {
        String message = t.getMessage();
        // Matching is a substring test on each enum constant's toString; a null message skips the
        // alert while onFail still runs.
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
