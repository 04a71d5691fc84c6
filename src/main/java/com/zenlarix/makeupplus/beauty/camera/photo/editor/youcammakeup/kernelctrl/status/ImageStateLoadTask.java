/*
 * Loads an image state on a background thread through ImageStateProvider.loadImageState. It then
 * dispatches the resulting event through StatusManager on the UI thread and reports to the
 * callback: onSuccess for a non-null event, onError for null, and onCancel if the task was
 * cancelled.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status;

import android.os.AsyncTask;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.TaskCallback;

public class ImageStateLoadTask extends AsyncTask<Void, Void, Boolean> {
    private final ImageStateProvider imageStateProvider;
    private final TaskCallback<ImageStateChangedEvent, Void, Void> listener;
    private ImageStateChangedEvent resultEvent;

    public ImageStateLoadTask(ImageStateProvider provider,
                              TaskCallback<ImageStateChangedEvent, Void, Void> listener) {
        this.imageStateProvider = provider;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        resultEvent = imageStateProvider.loadImageState();
        return true;
    }

    public void notifyCancelled(Boolean result) {
        if (listener == null) {
            return;
        }
        listener.onCancel(null);
    }

    @Override
    public void onCancelled(Boolean result) {
        notifyCancelled(result);
    }

    public void deliverResult(Boolean data) {
        if (listener == null) {
            return;
        }
        // The dispatch runs before the callback, even for a null event. It is skipped entirely
        // when no listener was given, because the null check above returns first.
        StatusManager.getInstance().dispatchStateChange(resultEvent);
        if (resultEvent != null) {
            listener.onSuccess(resultEvent);
        } else {
            listener.onError(null);
        }
    }

    @Override
    public void onPostExecute(Boolean data) {
        deliverResult(data);
    }
}
