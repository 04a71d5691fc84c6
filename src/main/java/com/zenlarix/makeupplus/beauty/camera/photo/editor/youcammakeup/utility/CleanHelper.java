/*
 * Wipes app data at several depths: user data (preferences, downloads, SKU ids, caches), cached
 * data (network tasks, database tables, SKU state, many periodic caches and per-category
 * preference entries), a file-level reset run as an Rx Completable, or the whole app data through
 * the system. The synchronous cache paths hold the monitor of the SkuManager2 singleton for the
 * whole clear, so they exclude any other code synchronized on that object. cleanAllCaches calls
 * clearNetworkAndSkuData while already holding that monitor, which works because Java monitors are
 * reentrant. Each step is wrapped in a DebugTrace section that is opened before the call and
 * closed after it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bumptech.glide.Glide;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.BeautyFilmMetadataDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.CategoryDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.CategoryRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.DebugTrace;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.NetworkCacheHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceCleanup;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.CacheProviders;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.lookspanel.MakeupStoreShoppingHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.hairdye.TutorialHelper;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.FileHelper;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;

import java.io.File;
import java.util.Collection;
import java.util.Objects;

public final class CleanHelper {
    private static final String TAG = "CleanHelper";

    /**
     * Reset preferences.
     */
    static void clearSharedPrefs() {
        // Deletes the whole shared_prefs directory on disk rather than clearing values through the
        // SharedPreferences API.
        runSharedPrefsCleanup();
    }

    /**
     * Reset download folder.
     */
    static void clearDownloadFolder() {
        deleteDownloadFolder();
    }

    /**
     * It is used when clean all user data.
     */
    public static void cleanAll() {
        // Preferences are reset through the helpers first, then downloads and SKU ids are removed.
        // The two waits at the end make the method return only after the preference cleanup task
        // and the cache clear have finished.
        PreferenceHelper.resetAll();
        QuickLaunchPreferenceHelper.clear();

        cleanDownloadsAndSku();
        FutureHelper.waitFor(PreferenceCleanup.getCleanupTask());
        FutureHelper.waitFor(CacheProviders.clearAllAsync());
    }

    public static void cleanDownloadsAndSku() {
        // Order: SKU ids first, then the files on disk, then the in-memory run-time state through
        // AppContext.resetState.
        SkuManager2.getInstance().clearSkuIds();

        deleteDownloadFolder();

        // Clear the run-time states
        AppContext.resetState();
    }

    private static void deleteDownloadFolder() {
        // Delete the download folder
        File f = new File(DownloadFolderHelper.getDownloadFolder());
        // Only an existing directory is deleted, so the call does nothing when the path is missing
        // or is a plain file.
        if (f.exists() && f.isDirectory()) {
            FileHelper.deleteRecursively(f);
        }
    }

    static void clearNetworkAndSkuData() {
        // Holds the SkuManager2 singleton's monitor across every step. Pending network tasks are
        // cancelled before the makeup item table is emptied, and SKU downloads are cancelled
        // before SkuManager2.clearAll, so work is stopped before the data it touches is deleted.
        synchronized (SkuManager2.getInstance()) {
            {
                DebugTrace.TraceSection traceSection = DebugTrace.begin(TAG, "NetworkManager.getInstance().cancelAllTask");
                NetworkSchedulers.getInstance().cancelAllTasks();
                // The trace label names NetworkManager and cancelAllTask while the call goes to
                // NetworkSchedulers.cancelAllTasks; these labels are free text and need not match
                // the call.
                traceSection.close();
            }

            {
                DebugTrace.TraceSection traceSection = DebugTrace.begin(TAG, "MakeupItemDAO.deleteAll");
                // Clear the makeup item table from the embed db
                MakeupItemDao.deleteAll(AppContext.getDatabase());
                traceSection.close();
            }

            {
                DebugTrace.TraceSection traceSection = DebugTrace.begin(TAG, "SkuManager.getInstance().cancelAllDownloads");
                SkuManager2.getInstance().cancelAllDownloads();
                traceSection.close();
            }

            {
                DebugTrace.TraceSection traceSection = DebugTrace.begin(TAG, "SkuManager.getInstance().clearAll");

                SkuManager2.getInstance().clearAll();

                traceSection.close();
            }

            {
                DebugTrace.TraceSection traceSection = DebugTrace.begin(TAG, "clearVideoConsultationProducts");
                VideoConsultationUtility.clearProducts();
                traceSection.close();
            }

            {
                DebugTrace.TraceSection traceSection = DebugTrace.begin(TAG, "NetworkCache.clearAll");
                // Clear the NetworkCache
                NetworkCacheHelper.clearPreferences();
                traceSection.close();
            }
        }
    }

    public static void clearAppUserData() {
        // clearApplicationUserData exists only from API 19 (KITKAT), so on older devices this
        // method does nothing; requireNonNull throws NullPointerException if the activity service
        // is unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((ActivityManager) Objects.requireNonNull(Globals.getContext().getSystemService(Context.ACTIVITY_SERVICE))).clearApplicationUserData();
        }
    }

    /**
     * It is used when clean all cache data.
     * It clears sku data and other caches.
     * Note that it also perform SkuManager.clearAll().
     */
    public static void cleanAllCaches() {
        // Re-entering the same monitor inside clearNetworkAndSkuData is allowed because intrinsic
        // locks are reentrant; the outer trace section spans the whole method.
        synchronized (SkuManager2.getInstance()) {
            DebugTrace.TraceSection traceSection = DebugTrace.begin(TAG, "cleanSkuAndAllCaches");
            // Runs first, so network tasks and SKU downloads are stopped before the remaining
            // caches are dropped.
            clearNetworkAndSkuData();

            {
                DebugTrace.TraceSection traceSection2 = DebugTrace.begin(TAG, "MakeupItemTreeManager.INSTANCE.cleanCache");
                // Clear the makeup item tree cache
                MakeupItemTreeManager.INSTANCE.clearCache();
                traceSection2.close();
            }

            {
                // Each AppFlags entry below is cleared one at a time in this fixed order; the
                // trace labels name PeriodicCacheUtils, though the calls go to AppFlags fields.
                DebugTrace.TraceSection traceSection2 = DebugTrace.begin(TAG, "PeriodicCacheUtils.AD_UNIT_LIST.clearCache");
                // Clear ad unit list cache.
                AppFlags.AD_UNIT_LIST.clearCache();
                traceSection2.close();
            }

            {
                DebugTrace.TraceSection traceSection2 = DebugTrace.begin(TAG, "PeriodicCacheUtils.AD_UNIT_CONTENT.clearCache");
                // Clear ad unit content cache.
                AppFlags.AD_UNIT_CONTENT.clearCache();
                traceSection2.close();
            }

            {
                DebugTrace.TraceSection traceSection2 = DebugTrace.begin(TAG, "PeriodicCacheUtils.NATIVE_AD.clearCache");
                // Clear native ad cache.
                AppFlags.NATIVE_AD.clearCache();
                traceSection2.close();
            }

            {
                DebugTrace.TraceSection traceSection2 = DebugTrace.begin(TAG, "PeriodicCacheUtils.YCS_TILE.clearCache");
                AppFlags.YCS_TILE.clearCache();
                traceSection2.close();
            }

            {
                DebugTrace.TraceSection traceSection2 = DebugTrace.begin(TAG, "PeriodicCacheUtils.YMK_LAUNCHER_LIVE_BANNER");
                // Clear the live banner cache
                AppFlags.YMK_LAUNCHER_LIVE_BANNER.clearCache();
                traceSection2.close();
            }

            {
                DebugTrace.TraceSection traceSection2 = DebugTrace.begin(TAG, "PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE");
                // Clear the InplaceMakeupCollection's network cache
                AppFlags.INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE.clearCache();
                traceSection2.close();
            }

            {
                DebugTrace.TraceSection traceSection2 = DebugTrace.begin(TAG, "PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION");
                AppFlags.INPLACE_MAKEUP_COLLECTION.clearCache();
                traceSection2.close();
            }

            {
                DebugTrace.TraceSection traceSection2 = DebugTrace.begin(TAG, "PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION_METADATA");
                AppFlags.INPLACE_MAKEUP_COLLECTION_METADATA.clearCache();
                traceSection2.close();
            }

            {
                DebugTrace.TraceSection traceSection2 = DebugTrace.begin(TAG, "PeriodicCacheUtils.TOP_N_MAKEUP_COLLECTION");
                AppFlags.TOP_N_MAKEUP_COLLECTION.clearCache();
                traceSection2.close();
            }

            {
                DebugTrace.TraceSection traceSection2 = DebugTrace.begin(TAG, "PeriodicCacheUtils.TOP_N_MAKEUP_COLLECTION_METADATA");
                AppFlags.TOP_N_MAKEUP_COLLECTION_METADATA.clearCache();
                traceSection2.close();
            }

            {
                DebugTrace.TraceSection traceSection2 = DebugTrace.begin(TAG, "CollageTemplateRequest.deleteDownloadContent");
                CollageTemplateRequest.deleteDownloadContent();
                traceSection2.close();
            }

            {
                DebugTrace.TraceSection traceSection2 = DebugTrace.begin(TAG, "PeriodicCacheUtils.BC_POST.clearCache");

                AppFlags.BC_POST.clearCache();

                traceSection2.close();
            }

            {
                DebugTrace.TraceSection traceSection2 = DebugTrace.begin(TAG, "TutorialHelper.clearMap");
                TutorialHelper.clearPostIds();
                traceSection2.close();
            }

            {
                DebugTrace.TraceSection traceSection2 = DebugTrace.begin(TAG, "MakeupStoreShoppingHelper.clearMap");
                MakeupStoreShoppingHelper.clearMap();
                traceSection2.close();
            }

            {
                DebugTrace.TraceSection traceSection2 = DebugTrace.begin(TAG, "CategoryMetadataDAO.getAll");
                // Categories are read here and the table is emptied only later, at
                // CategoryDao.deleteAll; reversing that order would leave the loop with nothing to
                // iterate and the per-category preferences and film rows behind.
                final Collection<CategoryRecord> categories = CategoryDao.getAll(AppContext.getDatabase());
                traceSection2.close();

                for (final CategoryRecord category : categories) {
                    // This section is opened and closed at once, so it only marks the category's
                    // last-modified value in the trace rather than timing any work.
                    DebugTrace.begin(TAG, "CategoryMetadata=" + category.getLastModified(-1)).close();

                    {
                        DebugTrace.TraceSection traceSection3 = DebugTrace.begin(TAG, "PreferenceHelper.removeBeautyCategoryLastModified");
                        // The last-modified preference is keyed by the id as a String, while the
                        // film total count and the film metadata rows take the id directly.
                        PreferenceHelper.removeBeautyCategoryLastModified(String.valueOf(category.getId()));
                        traceSection3.close();
                    }

                    {
                        DebugTrace.TraceSection traceSection3 = DebugTrace.begin(TAG, "PreferenceHelper.removeBeautyFilmTotalCount");
                        PreferenceHelper.removeBeautyFilmTotalCount(category.getId());
                        traceSection3.close();
                    }

                    {
                        DebugTrace.TraceSection traceSection3 = DebugTrace.begin(TAG, "BeautyFilmMetadataDAO.deleteAll");
                        BeautyFilmMetadataDao.deleteAll(AppContext.getDatabase(), category.getId());
                        traceSection3.close();
                    }
                }
            }

            {
                DebugTrace.TraceSection traceSection2 = DebugTrace.begin(TAG, "PreferenceHelper.removeBeautyCategoryLastModified");
                // This aggregate key is handled outside the loop, which removes only keys derived
                // from stored category ids.
                PreferenceHelper.removeBeautyCategoryLastModified("KEY_BEAUTY_CATEGORY_ALL");
                traceSection2.close();
            }

            {
                DebugTrace.TraceSection traceSection2 = DebugTrace.begin(TAG, "CategoryMetadataDAO.deleteAll");
                CategoryDao.deleteAll(AppContext.getDatabase());
                traceSection2.close();
            }

            // Unlike in cleanAll, the returned task is not waited on, so cache providers may still
            // be clearing after this method returns and releases the lock.
            CacheProviders.clearAllAsync();

            {
                DebugTrace.TraceSection traceSection2 = DebugTrace.begin(TAG, "PreferenceHelper.removeIbonHtmlPackUrl");

                // Clear Ibon's html pack url.
                PreferenceHelper.removeIbonHtmlPackUrl();

                traceSection2.close();
            }

            traceSection.close();
        }
    }

    /**
     * Clears the cached data (see cleanAllCaches), for example after the server settings changed.
     */
    public static void clearCache() {
        cleanAllCaches();
    }

    public static Completable cleanAllAsync() {
        // Nothing runs until the returned Completable is subscribed. It first completes the
        // cache-clear queue from NetworkSchedulers and then runs the file and preference reset; an
        // error in the queue ends the chain before any deletion.
        return NetworkSchedulers.getInstance().getCacheClearQueue().andThen(buildCleanTask());
    }

    private static CompletableSource buildCleanTask() {
        // fromRunnable defers every step to subscription time and runs them on the subscribing
        // thread unless a scheduler is applied; Glide's clearDiskCache must not run on the main
        // thread, so this must be subscribed on a background scheduler.
        return Completable.fromRunnable(() -> {
            clearSharedPrefs();
            AppContext.resetState();
            clearDownloadFolder();
            Glide.get(Globals.getContext())
                    .clearDiskCache();
            // The temp, cache, working and temp image folders are deleted whole, without the
            // existence check that deleteDownloadFolder makes.
            FileHelper.deleteRecursively(new File(Globals.getTempFolderPath()));
            FileHelper.deleteRecursively(new File(Globals.getCacheFolderPath()));
            FileHelper.deleteRecursively(new File(Globals.getWorkingFolder()));
            FileHelper.deleteRecursively(new File(Globals.getTempImageFolderPath()));
        });
    }

    private static void runSharedPrefsCleanup() {
        // A null directory means the package lookup failed, and nothing is deleted in that case.
        final File dir = getSharedPrefsDir(Globals.getContext());
        if (dir != null && dir.exists()) {
            FileHelper.deleteRecursively(dir);
        }
    }

    private static File getSharedPrefsDir(final Context appContext) {
        PackageManager packageManager = appContext.getPackageManager();
        String dataDir = null;
        try {
            // On NameNotFoundException for this app's own package, the error is logged and null is
            // returned instead of a path.
            PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
            dataDir = packageInfo.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(e);
            return null;
        }
        // Builds dataDir plus /shared_prefs, the folder where Android keeps SharedPreferences XML
        // files; for example, a dataDir of /data/data/pkg gives /data/data/pkg/shared_prefs.
        return new File(dataDir + "/shared_prefs");
    }

}
