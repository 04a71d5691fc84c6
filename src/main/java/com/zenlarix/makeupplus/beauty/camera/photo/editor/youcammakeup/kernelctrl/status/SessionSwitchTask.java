/*
 * Runs ImageStateProvider.switchSession on a background thread for one image state, holder and
 * fine-tune tab, then reports to a LoadingListener on the UI thread. A true result maps to
 * onLoadingFinish. A false result and cancellation both map to onLoadingCancel, so the listener
 * can't tell a failed switch from a cancelled one. With a null listener, both reports do nothing.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status;

import android.os.AsyncTask;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.LoadingListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.FineTuneToolBar;

@Deprecated
public class SessionSwitchTask extends AsyncTask<Void, Void, Boolean> {
    private final ImageStateProvider imageStateProvider;
    private final ImageStateInfo imageStateInfo;
    private final ImageHolder viewEngine;
    private final FineTuneToolBar.FineTuneTabType fineTuneTab;
    private final LoadingListener editCallback;

    @Deprecated
    public SessionSwitchTask(ImageStateProvider imageStateProvider,
                             ImageStateInfo imageStateInfo,
                             ImageHolder viewEngine,
                             FineTuneToolBar.FineTuneTabType fineTuneTab,
                             LoadingListener callback) {
        this.imageStateProvider = imageStateProvider;
        this.imageStateInfo = imageStateInfo;
        this.viewEngine = viewEngine;
        this.fineTuneTab = fineTuneTab;
        this.editCallback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The fields are passed on as given, with no copies made by this task. Changes made to the
        // ImageStateInfo or holder before the background run starts are therefore seen by
        // switchSession.
        return imageStateProvider.switchSession(imageStateInfo, viewEngine, fineTuneTab);
    }

    public void notifyCancelled(Boolean result) {
        if (editCallback == null) {
            return;
        }
        editCallback.onLoadingCancel();
    }

    @Override
    public void onCancelled(Boolean result) {
        notifyCancelled(result);
    }

    public void notifyPostExecute(Boolean data) {
        if (editCallback == null) {
            return;
        }
        if (data)
            editCallback.onLoadingFinish();
        else
            editCallback.onLoadingCancel();
    }

    @Override
    public void onPostExecute(Boolean data) {
        notifyPostExecute(data);
    }
}
