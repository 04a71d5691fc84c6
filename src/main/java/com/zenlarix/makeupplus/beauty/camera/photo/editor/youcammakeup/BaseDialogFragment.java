/*
 * Base dialog fragment whose dialog forwards key, touch, trackball and generic-motion events to
 * the host activity's onUserInteraction, and recolours the status bar after each setContentView.
 * At creation it picks a no-title style that matches whether the activity window is full screen.
 * Subscriptions passed to addDisposable live in one CompositeDisposable that is disposed when the
 * fragment is destroyed. A dismiss listener set beforehand is called after the fragment's own
 * dismiss handling.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.lang.ObjectUtils;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.WindowUtils;

import io.reactivex.disposables.Disposable;

public abstract class BaseDialogFragment extends DialogFragment implements DisposableHost {
    private DialogInterface.OnDismissListener dismissListener;
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity() must be non-null here, since the dialog needs the activity as its context;
        // the anonymous subclass hooks input dispatch and content changes.
        return new Dialog(ObjectUtils.requireNonNull(getActivity()), getTheme()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Interaction is reported before the event is dispatched, so the activity learns
                // of it even when the dialog consumes the event.
                notifyUserInteraction();
                return super.dispatchKeyEvent(event);
            }

            @Override
            public boolean dispatchKeyShortcutEvent(KeyEvent event) {
                notifyUserInteraction();
                return super.dispatchKeyShortcutEvent(event);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                notifyUserInteraction();
                return super.dispatchTouchEvent(ev);
            }

            @Override
            public boolean dispatchTrackballEvent(MotionEvent ev) {
                notifyUserInteraction();
                return super.dispatchTrackballEvent(ev);
            }

            @Override
            public boolean dispatchGenericMotionEvent(MotionEvent ev) {
                notifyUserInteraction();
                return super.dispatchGenericMotionEvent(ev);
            }

            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                notifyUserInteraction();
                return super.onKeyDown(keyCode, event);
            }

            @Override
            public void setContentView(View view, ViewGroup.LayoutParams params) {
                super.setContentView(view, params);
                // Every setContentView overload re-applies the colour after the base call has
                // installed the content.
                applyStatusBarColor();
            }

            @Override
            public void setContentView(int layoutResID) {
                super.setContentView(layoutResID);
                applyStatusBarColor();
            }

            @Override
            public void setContentView(View view) {
                super.setContentView(view);
                applyStatusBarColor();
            }

            private void applyStatusBarColor() {
                WindowUtils.setStatusBarColor(getWindow(), R.color.pfcommon_status_bar);
            }

            private void notifyUserInteraction() {
                // Forwards only while ActivityUtils reports the activity alive, so events that
                // arrive after it is gone are dropped.
                if (ActivityUtils.isAlive(getActivity())) {
                    getActivity().onUserInteraction();
                }
            }
        };
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before onCreateDialog reads getTheme(); otherwise the dialog
        // is built with the default theme.
        applyWindowStyle();
    }

    /**
     * Subclasses may override this. If the activity is not alive, no style is set and the default
     * stays. Example: a full-screen activity window gives FullScreenWindow, any other window gives
     * NonFullScreenWindow.
     */
    protected void applyWindowStyle() {
        if (ActivityUtils.isAlive(getActivity())) {
            setStyle(DialogFragment.STYLE_NO_TITLE,
                    WindowUtils.isFullScreen(getActivity().getWindow()) ?
                            R.style.FullScreenWindow :
                            R.style.NonFullScreenWindow);
        }
    }

    public void onDismiss(DialogInterface dialog) {
        // Dismiss is ignored while the fragment is not resumed
        if (!isResumed()) {
            return;
        }
        // Base dismiss handling runs first, then the optional listener, which stays null when none
        // was set.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    /**
     * Only one listener is kept; a later call replaces it, and passing null clears it.
     */
    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the destroyed fragment to the ref watcher, so a lingering reference to it can be
        // reported.
        Globals.getRefWatcher().watch(this);
        // A disposed CompositeDisposable also disposes anything added to it later, so late
        // subscriptions cannot outlive the fragment.
        disposables.dispose();
    }

    @Override
    public void addDisposable(final Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void removeDisposable(final Disposable disposable) {
        // CompositeDisposable.remove also disposes the removed item if it was in the container.
        disposables.remove(disposable);
    }

}
