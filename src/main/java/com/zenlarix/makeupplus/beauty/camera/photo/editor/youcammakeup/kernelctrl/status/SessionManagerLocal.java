/*
 * Keeps one ImageStateProvider per image id for a local session and creates each provider on first
 * lookup. All providers get the session tag of the type, so their pictures are dumped under one
 * session folder. Saves can run synchronously or on a background serial executor that reports back
 * on the main thread, and clear() releases every provider before the map is emptied.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.LoadingListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.viewengine.ImageHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.FineTuneToolBar;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The image states of a local editing session (fine tuning), kept apart from the global ones and
 * dumped to their own session folder.
 */
public class SessionManagerLocal {

    public enum LocalSessionType {
        /**
         * getDumpFolderPath appends this tag to "session", so fine-tune states are dumped under
         * the "session_fine_tune" folder.
         */
        FINE_TUNE("_fine_tune");

        final String sessionTag;

        LocalSessionType(String sessionTag) {
            this.sessionTag = sessionTag;
        }
    }

    private final LocalSessionType type;
    /**
     * Only the synchronized getImageState puts entries, so two callers never build two providers
     * for one id; the concurrent map lets hasImageState read without taking the lock.
     */
    private final Map<Long, ImageStateProvider> imageStates = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SessionManagerLocal(LocalSessionType type) {
        this.type = type;
    }

    /**
     * The provider of the image, made on first use.
     */
    public synchronized ImageStateProvider getImageState(long imageId) {
        ImageStateProvider provider = imageStates.get(imageId);
        if (provider == null) {
            provider = new ImageStateProvider(imageId, type.sessionTag);
            imageStates.put(imageId, provider);
        }
        return provider;
    }

    public boolean hasImageState(long imageId) {
        final ImageStateProvider provider = imageStates.get(imageId);
        // Unlike getImageState, this never creates a provider, and a provider that exists but has
        // no saved or released state counts as having no state.
        return provider != null && provider.getCurrentState() != null;
    }

    public ImageStateInfo getImageStateInfo(long imageId) {
        // This creates an empty provider when none exists and then returns null.
        return getImageState(imageId).getCurrentState();
    }

    public void saveImageState(ImageStateInfo info, ImageHolder holder, FineTuneToolBar.FineTuneTabType waitingTabOpened) {
        // The provider is chosen by info.imageId, so a null info throws here.
        getImageState(info.imageId).saveState(info, holder, waitingTabOpened);
    }

    /**
     * Saves in the background; the listener hears the start and the end on the main thread.
     */
    public void saveImageStateWithCallback(final ImageStateInfo info, final ImageHolder holder,
                                           final FineTuneToolBar.FineTuneTabType waitingTabOpened, final LoadingListener listener) {
        if (listener != null) {
            listener.onLoadingStart();
        }
        // The serial executor runs saves one at a time in submission order, so each image's
        // history gets states in the order they were requested.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                saveImageState(info, holder, waitingTabOpened);
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadingFinish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Releases every image state of the session.
     */
    public synchronized void clear() {
        // After release, any provider a caller still holds is empty, with its count reset to -1.
        for (ImageStateProvider provider : imageStates.values()) {
            provider.release();
        }
        imageStates.clear();
    }
}
