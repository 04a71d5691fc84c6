/*
 * Lets an activity arm a callback that runs once if the thread that armed it dies from an uncaught
 * exception, by putting a handler in front of whatever handler that thread already had. The
 * activity holds at most one hook at a time. Arming again replaces the hook. Pausing while
 * finishing, destroying or calling finish releases the hook, so the callback stops firing.
 * Releasing also restores the thread's earlier handler, provided nothing else has replaced the
 * hook's handler since.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import com.google.common.util.concurrent.Runnables;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.pf.common.utility.Log;

public abstract class ExceptionHandlerActivity extends BaseFragmentActivity {

    // Runs the callback once on an uncaught exception, then hands off to the previous handler.
    public static class UncaughtExceptionHook {
        private Runnable callback;
        private Thread hookedThread;
        private java.lang.Thread.UncaughtExceptionHandler installedHandler;
        private java.lang.Thread.UncaughtExceptionHandler replacedHandler;

        /**
         * Hooks Thread.currentThread(), so it must be constructed on the thread to be watched;
         * when armed from the activity, that is the thread calling armTerminationCallback. A null
         * runnable becomes a no-op.
         */
        public UncaughtExceptionHook(Runnable runnable) {
            callback = Runnables.doNothing();
            callback = runnable == null ? Runnables.doNothing() : runnable;
            final Thread thread = Thread.currentThread();
            final java.lang.Thread.UncaughtExceptionHandler previousHandler = thread.getUncaughtExceptionHandler();
            thread.setUncaughtExceptionHandler(new java.lang.Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread crashedThread, Throwable throwable) {
                    Log.e("UnexpectedTerminationHelper", "thread=" + crashedThread, throwable);
                    // The callback is read and then cleared before it runs, so a later uncaught
                    // exception reaching this handler finds a no-op and the callback runs at most
                    // once.
                    Runnable pendingCallback = callback;
                    clearCallback();
                    try {
                        pendingCallback.run();
                    } catch (Exception exception) {
                        // ignored so the previous handler still runs
                    }
                    // A null previous handler means no earlier handler was set on the thread, and
                    // the chain ends here.
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(crashedThread, throwable);
                    }
                }
            });
            hookedThread = thread;
            replacedHandler = previousHandler;
            // The installed handler is read back so that release can compare it by identity with
            // whatever handler the thread holds then.
            installedHandler = thread.getUncaughtExceptionHandler();
        }

        public void release() {
            clearCallback();
            // Restores the old handler only if this hook's handler is still on top; if another
            // handler was installed later, resetting would remove it, so this hook stays in the
            // chain with an empty callback. A second release finds the old handler already
            // restored and only clears the callback.
            if (hookedThread.getUncaughtExceptionHandler() == installedHandler)
                hookedThread.setUncaughtExceptionHandler(replacedHandler);
        }

        public void clearCallback() {
            callback = Runnables.doNothing();
        }
    }

    /**
     * Null until the first arm; a released hook stays here, which is harmless because release can
     * be repeated.
     */
    private UncaughtExceptionHook terminationHook;

    protected final void armTerminationCallback(Runnable runnable) {
        // Arming again clears the old hook's callback and removes its handler from the chain
        // when it is still the installed one.
        cancelTerminationCallback();
        terminationHook = new UncaughtExceptionHook(runnable);
    }

    protected final void cancelTerminationCallback() {
        if (terminationHook != null)
            terminationHook.release();
    }

    @Override
    protected void onPause() {
        // Releases only when the activity is going away; an ordinary pause keeps the callback
        // armed.
        if (isFinishing())
            cancelTerminationCallback();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        cancelTerminationCallback();
        super.onDestroy();
    }

    @Override
    public void finish() {
        cancelTerminationCallback();
        super.finish();
    }
}
