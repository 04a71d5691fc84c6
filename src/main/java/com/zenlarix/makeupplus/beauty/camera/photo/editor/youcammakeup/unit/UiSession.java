/*
 * Extends BusySession with calls that drive the UI while a session runs: a mode, an attached view,
 * a window callback, views to hide, a dialog with back-press handling, an enabled state and a
 * layout. NO_OP gives each method an empty body, so callers can hold it in place of a real session
 * and still call every method, including close.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.view.View;
import android.view.Window;

import w.dialogs.BackPressListener;

/**
 * A busy session that also controls the activity's UI.
 */
public interface UiSession extends BusySession {
    // Does nothing.
    UiSession NO_OP = new UiSession() {
        @Override
        public void setMode(int newMode) {
        }

        @Override
        public void attachView(View focusView) {
        }

        @Override
        public void setWindowCallback(Window.Callback windowCallback) {
        }

        @Override
        public void hideViews(Iterable<View> views) {
        }

        @Override
        public void showDialog(BackPressListener dialog) {
        }

        @Override
        public void setEnabled(boolean enabled) {
        }

        @Override
        public void setLayout(int layoutResId) {
        }

        @Override
        public void close() {
        }
    };

    void setMode(int mode);

    void attachView(View view);

    void setWindowCallback(Window.Callback callback);

    void hideViews(Iterable<View> views);

    void showDialog(BackPressListener listener);

    void setEnabled(boolean enabled);

    /**
     * Shows the session's dialog with the given layout instead of the busy indicator.
     */
    void setLayout(int layoutResId);
}
