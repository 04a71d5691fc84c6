package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;

/**
 * Base of the editor's bottom toolbars: a fragment in the activity's bottom bar slot that fades in
 * when shown, opens busy sessions on the editor and keeps a guard against taps that come too fast.
 */
public abstract class BottomToolbarBase extends EarringsPanel {

    private final TouchGuard touchGuard = new TouchGuard();

    /**
     * The editor activity this toolbar is attached to, or null once detached.
     */
    protected final EditViewActivity getEditActivity() {
        return (EditViewActivity) getActivity();
    }

    protected final TouchGuard getTouchGuard() {
        return touchGuard;
    }

    /**
     * A busy session of the editor; an empty one when the toolbar is not attached.
     */
    protected final BusySession newBusySession() {
        final EditViewActivity activity = getEditActivity();
        return activity != null ? activity.startBusySession() : BusySession.EMPTY;
    }

    /**
     * Fades the toolbar in and tells the callback when the fade has ended.
     */
    @Override
    protected void show(@NonNull final Callback callback) {
        animateIn(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                callback.onFinished();
            }
        });
    }

    /**
     * Keeps taps apart: after markBusy the guard is not idle for a short while, so a second tap
     * that comes before the first one took effect can be turned away.
     */
    public static final class TouchGuard {
        private static final long BUSY_MILLIS = 500L;

        private long busyUntil;

        public void markBusy() {
            busyUntil = SystemClock.uptimeMillis() + BUSY_MILLIS;
        }

        public boolean isIdle() {
            return SystemClock.uptimeMillis() >= busyUntil;
        }
    }
}
