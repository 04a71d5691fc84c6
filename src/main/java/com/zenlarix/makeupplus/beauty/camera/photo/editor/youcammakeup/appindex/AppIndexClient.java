package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.appindex;

import android.net.Uri;
import android.util.Log;

/**
 * Records which app page (deep link, title, description) the user is viewing, between start and
 * end, while connected. No indexing service is part of this build, so the views are only written
 * to the log.
 */
public final class AppIndexClient {

    private static final String TAG = "AppIndexClient";

    private static final AppIndexClient INSTANCE = new AppIndexClient();

    private boolean connected;

    private AppIndexClient() {
    }

    public static AppIndexClient getInstance() {
        return INSTANCE;
    }

    /**
     * A "view" of the page at the deep link.
     */
    public static final class AppIndexAction {
        private final Uri uri;
        private final String title;
        private final String description;

        AppIndexAction(Uri uri, String title, String description) {
            this.uri = uri;
            this.title = title;
            this.description = description;
        }

        @Override
        public String toString() {
            return title + " (" + description + ") " + uri;
        }
    }

    public AppIndexAction createAction(Uri uri, String title, String description) {
        return new AppIndexAction(uri, title, description);
    }

    public synchronized void connect() {
        connected = true;
    }

    public synchronized void disconnect() {
        connected = false;
    }

    /**
     * Ignored while not connected.
     */
    public synchronized void start(AppIndexAction action) {
        if (connected && action != null) {
            Log.d(TAG, "view start: " + action);
        }
    }

    /**
     * Ignored while not connected.
     */
    public synchronized void end(AppIndexAction action) {
        if (connected && action != null) {
            Log.d(TAG, "view end: " + action);
        }
    }
}
