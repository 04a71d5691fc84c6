package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.os.SystemClock;
import android.view.View;

/**
 * Drops the repeated clicks of a quick double tap on a panel button, so its action runs once.
 */
final class ClickGuard {
    private static final long MIN_INTERVAL_MS = 500;

    private ClickGuard() {
    }

    /**
     * A listener that passes a click on only when the previous passed click is at least
     * MIN_INTERVAL_MS old.
     */
    static View.OnClickListener wrap(final View.OnClickListener listener) {
        return new View.OnClickListener() {
            private long lastClickTime = -MIN_INTERVAL_MS;

            @Override
            public void onClick(final View v) {
                final long now = SystemClock.elapsedRealtime();
                if (now - lastClickTime < MIN_INTERVAL_MS) {
                    return;
                }
                lastClickTime = now;
                listener.onClick(v);
            }
        };
    }
}
