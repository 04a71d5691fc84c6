package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.hairdye;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;

/**
 * Full-screen dialog over the photo in which the user fine-tunes where the hair dye goes. The
 * engine keeps the hair mask being tuned (prepared before the dialog opens); OK hands the result
 * on through the done callback, cancel leaves the dye as it was.
 */
final class HairDyeFineTuneDialog extends Dialog {

    interface DoneCallback {
        void onDone();
    }

    private final int layoutId;
    private final DoneCallback doneCallback;

    /**
     * @param hairDyeData the hair dye being tuned; the engine holds its mask, so the dialog only
     *                    needs the layout and what to do when done
     */
    HairDyeFineTuneDialog(Activity activity, int layoutId, DataEditCenter.HairDyeEditData hairDyeData, DoneCallback doneCallback) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.layoutId = layoutId;
        this.doneCallback = doneCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
        final Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        setCancelable(true);

        final View okButton = findViewById(R.id.okButton);
        if (okButton != null) {
            okButton.setOnClickListener(v -> {
                doneCallback.onDone();
                dismiss();
            });
        }
        final View cancelButton = findViewById(R.id.cancelButton);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(v -> cancel());
        }
    }
}
