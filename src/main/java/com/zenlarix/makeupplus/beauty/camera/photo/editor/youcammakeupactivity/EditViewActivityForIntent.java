package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;

/**
 * The editor opened for another app: the saved photo goes back to that app as the result
 * instead of to the result page.
 */
public class EditViewActivityForIntent extends EditViewActivity {
    @Override
    protected void onSaved(Uri uri) {
        setResult(Activity.RESULT_OK, new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        leave();
    }

    @Override
    protected void goBack() {
        // Back goes to the app that asked for the edit, never to this app's launcher.
        setResult(Activity.RESULT_CANCELED);
        leave();
    }

    /** Leaves the editor with no menu entry left open, as the editor's own goBack does, so the next editor opens its first panel. */
    private void leave() {
        StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, false);
        StatusManager.getInstance().setBeautyMode(BeautyMode.UNDEFINED);
        finish();
    }
}
