/* Stand-in for the maker's common library: window flags of activities, and running work on an open activity. */
package com.pf.common.utility;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public final class WindowUtils {

    /**
     * Work to run with an activity.
     */
    public interface ActivityCallback {
        void onActivity(Activity activity);
    }

    /**
     * Runs its callback with the open activity at an index, 0 being the top one.
     */
    public static final class Request {

        private final int index;
        private final ActivityCallback callback;

        private Request(Builder builder) {
            this.index = builder.index;
            this.callback = builder.callback;
        }

        public static final class Builder {

            private int index;
            private ActivityCallback callback;

            public Builder setIndex(int index) {
                this.index = index;
                return this;
            }

            public Builder setCallback(ActivityCallback callback) {
                this.callback = callback;
                return this;
            }

            public Request build() {
                return new Request(this);
            }
        }
    }

    /** Open activities, oldest first; kept from the first use of this class on. */
    private static final List<Activity> OPEN = new ArrayList<>();

    static {
        Context app = AppContextHolder.get();
        if (app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    synchronized (OPEN) {
                        OPEN.remove(activity);
                        OPEN.add(activity);
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    synchronized (OPEN) {
                        if (!OPEN.contains(activity)) {
                            OPEN.add(activity);
                        }
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    synchronized (OPEN) {
                        OPEN.remove(activity);
                    }
                }
            });
        }
    }

    private WindowUtils() {
    }

    /**
     * Runs the request's callback on the main thread with the open activity at its index (0 is
     * the top one); nothing runs when there is no such activity.
     */
    public static void execute(final Request request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Activity target = null;
            synchronized (OPEN) {
                int at = OPEN.size() - 1 - request.index;
                if (request.index >= 0 && at >= 0) {
                    target = OPEN.get(at);
                }
            }
            if (target != null && ActivityUtils.isAlive(target) && request.callback != null) {
                request.callback.onActivity(target);
            }
        });
    }

    public static boolean isFullScreen(Window window) {
        return window != null
                && (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public static void setWindowMode(Activity activity, boolean fullScreen) {
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Lets the window take touches again, or blocks them.
     */
    public static void setInteractive(Activity activity, boolean interactive) {
        if (interactive) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Clears the flags set here: touches blocked and screen kept on.
     */
    public static void reset(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void setKeepScreenOn(Activity activity, boolean keepOn) {
        if (keepOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static void setStatusBarColor(Window window, int colorResId) {
        if (window != null) {
            window.setStatusBarColor(window.getContext().getResources().getColor(colorResId, null));
        }
    }
}
