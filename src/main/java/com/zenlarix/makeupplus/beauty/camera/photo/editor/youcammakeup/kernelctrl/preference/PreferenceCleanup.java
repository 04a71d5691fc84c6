package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executors;

/**
 * Clears the app's smaller preference files (event, look list, default look, launcher) when the
 * user resets the app's data.
 */
public final class PreferenceCleanup {

    private static final String[] NAMES = {
            "EVENT_PREFERENCE",
            LookListPreference.NAME,
            DefaultLookPreference.NAME,
            LauncherPreference.NAME
    };

    private PreferenceCleanup() {
    }

    /** Starts the cleanup on a background thread; the future completes when every file is cleared. */
    public static ListenableFuture<Void> getCleanupTask() {
        ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
        try {
            return executor.submit(() -> {
                for (String name : NAMES) {
                    new com.pf.common.utility.PreferenceStore(name).clearNow();
                }
                return null;
            });
        } finally {
            executor.shutdown();
        }
    }
}
