/*
 * Holds the process-wide state of the app: a static instance set in onCreate, a main-thread
 * handler, a lazily built thread pool, the live activities tracked by lifecycle callbacks, and
 * page state for the current editing flow. Activities are kept oldest first, so getActivity scans
 * from the end to find the newest of a type, and finishAllActivity finishes them all before
 * running the registered finish callbacks. Tasks that need a launcher wait in launcherTasks until
 * setLauncherActivity posts them to the main thread. The folder getters dereference the instance,
 * so they may only be called after onCreate has run.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.google.common.eventbus.EventBus;
import com.pf.common.android.DeviceUtils;
import com.pf.heartbeat.PfWorkManager;
import com.pf.ymk.engine.FaceData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.core.VenusModelManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.heartbeat.ChinaNotificationProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.heartbeat.FlushHeartbeatProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.heartbeat.LiveProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.heartbeat.NotificationProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.heartbeat.OneOnOneRemindProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.heartbeat.YMKTorterraProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.TempFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess.Exporter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application. The static getters hand out the instance set in onCreate; before that (for
 * example in code that runs ahead of onCreate) they return null.
 */
public class Globals extends Application {
    private static final String TAG = "Globals";

    /**
     * Volatile so a thread calling getInstance sees the instance written in onCreate on the main
     * thread; null until then.
     */
    private static volatile Globals instance;

    /**
     * Bound to the main looper when the class loads, so post and postDelayed run their work on the
     * main thread whichever thread calls them; onBeforeExit clears every message it holds.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Guava's EventBus delivers events on the thread that posts them, so subscribers run on the
     * poster's thread.
     */
    private static final EventBus eventBus = new EventBus("Globals");

    private static final RefWatcher refWatcher = new RefWatcher();

    /** Live activities, oldest first; kept by the lifecycle callbacks registered in onCreate. */
    private static final List<Activity> activities = new CopyOnWriteArrayList<>();

    /** Run by finishAllActivity, for screens that finish themselves in their own way. */
    private static final List<Runnable> finishCallbacks = new CopyOnWriteArrayList<>();

    /** Waiting in runWhenLauncherReady until a launcher is set. */
    private static final List<Runnable> launcherTasks = new ArrayList<>();

    /** Set from the init response: true when the server turns the feature on. */
    public static volatile boolean featureEnabled;

    /** Feature bits; bits 1 and 4 together allow rule notifications. */
    public static volatile int featureFlags;

    /**
     * Built on the first getThreadPool call; that method is static synchronized, so the class lock
     * guards both the check and the creation.
     */
    private static ThreadPoolExecutor threadPool;

    static {
        // Views that Glide loads into also carry the app's own tags (list positions), so Glide
        // keeps its request under an id of its own; Glide allows this once, before its first load.
        com.bumptech.glide.request.target.ViewTarget.setTagId(R.id.glide_view_target_tag);
    }

    /**
     * Read without a lock by shouldOpenLauncher and runWhenLauncherReady; written only by
     * setLauncherActivity.
     */
    private LauncherActivity launcherActivity;
    private volatile String pausedPage;
    private volatile String selectedPath;
    /**
     * -1 means no photo has been recorded; clearState sets it back to -1.
     */
    private volatile long lastOutput = -1L;
    private volatile Uri lastExportedUri;
    private MakeupItemMetadata makeupItemMetadata;
    private Exporter exporter;

    /** The image the camera last captured, with its faces and the focused face (-1: none). */
    public volatile long cameraImageId = -1L;
    /**
     * A copy-on-write list: each iteration works on a snapshot, so readers on other threads never
     * get a ConcurrentModificationException while the list changes.
     */
    public final List<FaceData> cameraFaces = new CopyOnWriteArrayList<>();
    public volatile int cameraFocusedFaceIndex = -1;

    /**
     * Each constant matches by a simple class name string rather than by class; for example
     * BeautyTipCategory matches an activity whose class, or any superclass, is named
     * MoreMakeupActivity.
     */
    public enum ActivityType {
        EditView("EditViewActivity"),
        WebViewer("IAPWebViewActivity"),
        Notice("NoticeActivity"),
        BeautyTipCategory("MoreMakeupActivity"),
        BeautyTipFilm("BeautyTipCategoryActivity"),
        BeautyTipOneFilm("BeautyTipOneFilmActivity");

        private final String activityName;

        ActivityType(String activityName) {
            this.activityName = activityName;
        }

        boolean matches(Activity activity) {
            // Walks up the superclass chain and stops before Activity itself, so a subclass of a
            // named screen also matches.
            for (Class<?> c = activity.getClass(); c != null && c != Activity.class; c = c.getSuperclass()) {
                if (c.getSimpleName().equals(activityName)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so code run from the rest of onCreate already finds the instance through the
        // static getters.
        instance = this;
        // Only activities created after this registration are tracked; anything created earlier
        // never enters the list.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Appended at the end, which keeps the list in creation order, oldest first, as
                // getActivity relies on.
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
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
                activities.remove(activity);
            }
        });
        PfWorkManager.getInstance().register(new NotificationProvider(), new ChinaNotificationProvider(), new FlushHeartbeatProvider(),
                new LiveProvider(), new OneOnOneRemindProvider(), new YMKTorterraProvider());
    }

    public static Globals getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    // Main thread

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    /** Runs at once on the main thread, otherwise posts to it. */
    public static void runOnUiThread(Runnable runnable) {
        // Comparing loopers tells the main thread apart; on it the runnable runs synchronously,
        // inside the caller.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    // Background

    public static synchronized ThreadPoolExecutor getThreadPool() {
        if (threadPool == null) {
            final int cpus = getCpuCount();
            // Core and maximum size are both the CPU count, and the LinkedBlockingQueue is
            // unbounded, so the pool never grows past that: on 8 cores, at most 8 tasks run and
            // the rest wait in the queue.
            threadPool = new ThreadPoolExecutor(cpus, cpus, 30L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                private final AtomicInteger count = new AtomicInteger();

                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "Globals-pool-" + count.incrementAndGet());
                    // One below normal priority, so pool work yields to the main thread when both
                    // compete.
                    thread.setPriority(Thread.NORM_PRIORITY - 1);
                    return thread;
                }
            });
            // Core threads also end after 30 idle seconds, so an idle app keeps no pool threads
            // alive.
            threadPool.allowCoreThreadTimeOut(true);
        }
        return threadPool;
    }

    public static void runInBackground(Runnable runnable) {
        getThreadPool().execute(runnable);
    }

    // Activities

    public static void finishAllActivity() {
        // Iterates a snapshot of the copy-on-write list, so activities removed by
        // onActivityDestroyed meanwhile do not disturb the loop; ones already finishing are
        // skipped.
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Callbacks run after every tracked activity has been told to finish.
        for (Runnable callback : finishCallbacks) {
            callback.run();
        }
    }

    public static void registerFinishCallback(Runnable callback) {
        finishCallbacks.add(callback);
    }

    public static void unregisterFinishCallback(Runnable callback) {
        finishCallbacks.remove(callback);
    }

    /** True when no launcher is alive, so leaving this screen should open one. */
    public static boolean shouldOpenLauncher(Activity activity) {
        final Globals globals = instance;
        final LauncherActivity launcher = globals == null ? null : globals.launcherActivity;
        // True in three cases: no launcher set (or no instance yet), the launcher is this very
        // screen, or the launcher is already finishing.
        return launcher == null || launcher == activity || launcher.isFinishing();
    }

    /** Runs on the main thread once a launcher has been set (at once if one is set now). */
    public static void runWhenLauncherReady(Runnable runnable) {
        final Globals globals = instance;
        // The check and the add happen under the same lock that setLauncherActivity drains under,
        // so a task is either queued before the drain or sees the launcher set.
        synchronized (launcherTasks) {
            if (globals == null || globals.launcherActivity == null) {
                launcherTasks.add(runnable);
                return;
            }
        }
        // Posted even when called on the main thread, so the runnable runs later and never inside
        // the caller.
        post(runnable);
    }

    public void setLauncherActivity(LauncherActivity activity) {
        // Setting null leaves queued tasks waiting and makes later runWhenLauncherReady calls
        // queue again.
        launcherActivity = activity;
        if (activity != null) {
            final List<Runnable> tasks;
            synchronized (launcherTasks) {
                // Copied and cleared under the lock, then posted outside it, so a task that calls
                // runWhenLauncherReady cannot deadlock on the lock.
                tasks = new ArrayList<>(launcherTasks);
                launcherTasks.clear();
            }
            for (Runnable task : tasks) {
                post(task);
            }
        }
    }

    /** The newest live activity of the type, or null. */
    public Activity getActivity(ActivityType type) {
        // Scans from the end of the oldest-first list, so the newest matching activity wins;
        // finishing ones are passed over.
        for (int i = activities.size() - 1; i >= 0; --i) {
            final Activity activity = activities.get(i);
            if (type.matches(activity) && !activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    public EditViewActivity getEditViewActivity() {
        return (EditViewActivity) getActivity(ActivityType.EditView);
    }

    /** Drops every pending main-thread task and launcher task before the process goes away. */
    public static void onBeforeExit() {
        // A null token removes every callback and message on the handler, including pending
        // RefWatcher checks and posted launcher tasks.
        handler.removeCallbacksAndMessages(null);
        synchronized (launcherTasks) {
            launcherTasks.clear();
        }
        finishCallbacks.clear();
    }

    /** Forgets the page and selection state kept for the current editing flow. */
    public static void clearState() {
        // Does nothing before onCreate has set the instance.
        final Globals globals = instance;
        if (globals != null) {
            globals.pausedPage = null;
            globals.selectedPath = null;
            globals.lastOutput = -1L;
            globals.lastExportedUri = null;
        }
    }

    // Page state

    /** The page that was paused last; null while a page is in front. */
    public void setPausedPage(String name) {
        pausedPage = name;
    }

    public void setSelectedPath(String path) {
        selectedPath = path;
    }

    /** Remembers the id of the photo saved last. */
    public void recordSavedPhoto(long photoId) {
        lastOutput = photoId;
    }

    public long getLastOutput() {
        return lastOutput;
    }

    public void onImageExported(Uri uri) {
        lastExportedUri = uri;
    }

    public MakeupItemMetadata getMakeupItemMetadata() {
        return makeupItemMetadata;
    }

    /**
     * Synchronized on the application, so one Exporter is created and shared, also through
     * getCaptureExporter.
     */
    public synchronized Exporter getExporter() {
        if (exporter == null) {
            exporter = new Exporter();
        }
        return exporter;
    }

    public Exporter getCaptureExporter() {
        return getExporter();
    }

    /** True on a device that the system counts as low-RAM. */
    public boolean isLiteMode() {
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // The service lookup can return null; that case counts as not low-RAM.
        return manager != null && manager.isLowRamDevice();
    }

    // Device

    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** The highest CPU frequency in kHz, or null when it cannot be read. */
    public static Integer getCpuPower() {
        return DeviceUtils.getMaxCpuFrequency();
    }

    public static String getVersionName() {
        final Context context = instance;
        if (context == null) {
            return "";
        }
        try {
            // versionName can be null, and the lookup of the app's own package can throw; both
            // cases yield an empty string.
            final String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static NetworkFeedback.FeedbackConfig getFeedbackConfig() {
        return new NetworkFeedback.FeedbackConfig();
    }

    public static EventBus getEventBus() {
        return eventBus;
    }

    public static RefWatcher getRefWatcher() {
        return refWatcher;
    }

    // Folders

    public static String getInternalFolder() {
        // Throws NullPointerException if called before onCreate, as every folder getter below
        // does.
        return instance.getFilesDir().getAbsolutePath();
    }

    public static String getExternalFolder() {
        final File dir = instance.getExternalFilesDir(null);
        // External storage may be unavailable, in which case getExternalFilesDir returns null and
        // the internal folder is used instead.
        return dir != null ? dir.getAbsolutePath() : getInternalFolder();
    }

    public static String getInternalCacheFolder() {
        return instance.getCacheDir().getAbsolutePath();
    }

    public static String getExternalCacheFolder() {
        final File dir = instance.getExternalCacheDir();
        return dir != null ? dir.getAbsolutePath() : getInternalCacheFolder();
    }

    public static String getWorkingFolder() {
        // Builds the path only; nothing here creates the directory.
        return getInternalFolder() + "/working";
    }

    public static String getTempFolderPath() {
        return TempFolderHelper.getTempFolder();
    }

    public static String getCacheFolderPath() {
        return getInternalCacheFolder();
    }

    public static String getTempImageFolderPath() {
        return getInternalFolder() + "/temp_image";
    }

    /**
     * Warms up what the camera needs: with the model flag, the face model files are prepared on a
     * pool thread.
     */
    public static final class Preloader {
        private final boolean loadModel;

        private Preloader(boolean loadModel) {
            this.loadModel = loadModel;
        }

        public static Preloader prepare(boolean loadModel) {
            return new Preloader(loadModel);
        }

        public void start() {
            // Without the model flag, start does nothing at all.
            if (!loadModel) {
                return;
            }
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        VenusModelManager.getModel();
                    } catch (Throwable t) {
                        Log.w(TAG, "Preloader", t);
                    }
                }
            });
        }
    }

    /**
     * Watches objects that should be collected soon (destroyed fragments and dialogs) and logs the
     * ones still reachable after a while.
     */
    public static final class RefWatcher {
        /**
         * How long a watched object gets to be collected before it is checked.
         */
        private static final long CHECK_DELAY_MS = 5000L;

        public void watch(Object watched) {
            // Only a weak reference is kept, so watching does not itself keep the object alive;
            // the class name is taken now because the object may be gone by check time.
            final WeakReference<Object> reference = new WeakReference<>(watched);
            final String name = watched.getClass().getName();
            // Waits on the main thread, then moves to a pool thread, so the collection request and
            // check never block the UI.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            // Runtime.gc only requests a collection, so a logged name marks a
                            // possible leak, not a proven one.
                            Runtime.getRuntime().gc();
                            if (reference.get() != null) {
                                Log.w(TAG, "Possible leak: " + name + " is still reachable");
                            }
                        }
                    });
                }
            }, CHECK_DELAY_MS);
        }
    }
}
