/* Stand-in for the maker's common library: com.pf.common.AppContext, the application Context and
 * main-thread helpers. The Application is obtained from the platform through
 * android.app.ActivityThread.currentApplication() (called reflectively), so nothing has to set it. */
package com.pf.common;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppContext {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(
            com.pf.common.concurrent.ThreadFactories.named("AppContext"));
    private static volatile Application application;

    private AppContext() {
    }

    public static Context get() {
        // The application the platform names now (a host may start a new one); else the last seen.
        Application app = currentApplication();
        if (app != null) {
            application = app;
        } else {
            app = application;
        }
        return app;
    }

    public static Context getContext() {
        return get();
    }

    public static Context c() {
        return get();
    }

    /** Whether the application is debuggable (ApplicationInfo.FLAG_DEBUGGABLE). */
    public static boolean isDebug() {
        Context context = get();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebugBuild() {
        return isDebug();
    }

    public static boolean a() {
        return isDebug();
    }

    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    public static void a(Runnable runnable) {
        post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        MAIN.postDelayed(runnable, delayMillis);
    }

    public static void a(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    /** Runs at once when called on the main thread, otherwise posts to it. */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /** Runs on the main thread once its message queue is idle. */
    public static void runWhenReady(final Runnable runnable) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        runnable.run();
                        return false;
                    }
                });
            }
        });
    }

    /** Runs on a background thread. */
    public static void execute(Runnable runnable) {
        BACKGROUND.execute(runnable);
    }

    /** The application's default notification channel (created on first use); null before API 26. */
    public static NotificationChannel getNotificationChannel() {
        if (Build.VERSION.SDK_INT < 26) {
            return null;
        }
        Context context = get();
        if (context == null) {
            return null;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return null;
        }
        NotificationChannel channel = manager.getNotificationChannel("default");
        if (channel == null) {
            CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
            channel = new NotificationChannel("default", name, NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
        return channel;
    }

    /** Unwraps ContextWrappers down to the Activity, or null when there is none. */
    public static Activity toActivity(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    static Application currentApplication() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Application) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
