/*
 * Builds and registers the app's network-response caches, each a provider backed by a named
 * PreferenceStore and set up with an entry key and invalidation rules such as a one-day or
 * one-hour expiry, an account-country check or a skincare last-modified check. The
 * JSONCacheProviders singleton creates every provider once and keeps them in a list so clearAll
 * can wipe them together. Helper classes implement load and save over one provider each. JSON
 * helpers parse stored JSONObjects into response types, Gson helpers store whole response objects
 * as serialized strings, and keyed variants address one entry by a caller-supplied key.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.CategoryDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.event.EventRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkincareDataList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare.SkincareStatusResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ColorCodeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GuidListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ItemUrlResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.JsonBaseResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupItemResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.NoticeListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.RacingModeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetIdListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.TemplateListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.TreeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.MoreMakeupActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.pf.common.cache.CacheStrategy;
import com.pf.common.cache.provider.CacheProvider;
import com.pf.common.cache.provider.CacheState;
import com.pf.common.cache.provider.JsonPreferenceCacheProvider;
import com.pf.common.cache.provider.KeyedJsonCacheProvider;
import com.pf.common.cache.provider.KeyedStringCacheProvider;
import com.pf.common.cache.provider.PeriodicNetworkCacheProvider;
import com.pf.common.cache.provider.StringPreferenceCacheProvider;
import com.pf.common.utility.DatabaseSharedPreferences;
import com.pf.common.utility.PreferenceStore;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Holds only static members. The nested provider classes pick the preference store and key, the
 * JSONCacheProviders enum owns one instance of each, and the helper classes are the read and write
 * entry points used by the network code.
 */
public final class CacheProviders {
    /**
     * Clears every registered cache off the calling thread. The returned future completes with
     * true, or fails with whatever exception a provider's clear threw, so callers that must not
     * read stale data should wait on it.
     */
    public static ListenableFuture<Boolean> clearAllAsync() {
        ListenableFutureTask<Boolean> task = ListenableFutureTask.create(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return clearAllCaches();
            }
        });
        // The task is both the Runnable handed to the shared AsyncTask pool and the future
        // returned to the caller, so no extra wrapping is needed to observe completion.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return task;
    }

    /**
     * Returns true only after every provider in the registry has been cleared. An exception from
     * any provider propagates out and skips the providers after it in the list.
     */
    private static Boolean clearAllCaches() throws Exception {
        JSONCacheProviders.INSTANCE.clearAll();
        return true;
    }

    /**
     * Clears only the status entry and the three makeup-tree entries. The status is cleared
     * together with the trees because the tree helper reads the cached status while rebuilding a
     * tree.
     */
    public static void clearTreeCaches() {
        JSONCacheProviders.INSTANCE.statusHelper.getCache().clear();
        JSONCacheProviders.INSTANCE.fullTree.clear();
        JSONCacheProviders.INSTANCE.editTree.clear();
        JSONCacheProviders.INSTANCE.liveTree.clear();
    }

    /**
     * Keyed string store for individual makeup collections. Entries are addressed by the key each
     * MakeupCollectionHelper is created with, and no expiry is configured here.
     */
    private static class MakeupCollectionCacheProvider extends KeyedStringCacheProvider {
        @Override
        protected PreferenceStore createPreferenceStore() {
            return new PreferenceStore(DatabaseSharedPreferences.get("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.MakeupCollectionCacheProvider"));
        }
    }

    /**
     * Single-entry string cache for the top-N collection list, set to expire one day after it was
     * written.
     */
    private static class TopNMakeupCollectionCacheProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected CacheStrategy createStrategy() {
            return new CacheStrategy.Builder(new PreferenceStore(DatabaseSharedPreferences.get("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.TopNMakeupCollectionCacheProvider")), PrimaryKey.TOP_N_COLLECTION.key)
                    .expireAfter(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Uses the same preference file name as RacingModeCacheProvider. The two entries are kept
     * apart only by their different primary keys, so both keys must stay distinct.
     */
    private static class SkuSetIdListCacheProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected CacheStrategy createStrategy() {
            return new CacheStrategy.Builder(new PreferenceStore(DatabaseSharedPreferences.get("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.GetRacingModeProvider")), PrimaryKey.GET_SKU_SET_ID_LIST.key)
                    .expireAfter(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Single-entry string cache for the racing-mode response, held in the same preference file as
     * the SKU set id list and set to expire after one day.
     */
    private static class RacingModeCacheProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected CacheStrategy createStrategy() {
            return new CacheStrategy.Builder(new PreferenceStore(DatabaseSharedPreferences.get("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.GetRacingModeProvider")), PrimaryKey.GET_RACING_MODE.key)
                    .expireAfter(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Cache for the skincare data list. It has no time-based expiry: it becomes invalid only when
     * the cached skincare status reports a newer last-modified value than the one recorded when
     * the list was stored.
     */
    private static class SkincareDataListCacheProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected CacheStrategy createStrategy() {
            // Shares the preference file name used by SkincareStatusCacheProvider. The two entries
            // stay separate through their different primary keys.
            return new CacheStrategy.Builder(new PreferenceStore(DatabaseSharedPreferences.get("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.SkincareStatusCacheProvider")), PrimaryKey.SKINCARE_DATA_LIST.key)
                    .addCondition(this::lastModifiedCache)
                    .build();
        }

        // Invalidates the data list once the skincare status reports a newer last-modified time.
        private CacheStrategy.Condition lastModifiedCache(PreferenceStore preferences, String key) {
            // The recorded last-modified value is kept beside the entry under the entry key plus a
            // "_last_modified" suffix, so it lives in the same store and under a name derived from
            // the same key.
            return new CacheStrategy.Condition(preferences, key + "_last_modified") {
                @Override
                protected boolean isInvalid() {
                    // A missing record reads as -1, so a first check against any non-negative
                    // status value reports invalid. Example: recorded 1000 and status now
                    // reporting 1500 gives 1000 < 1500, so the list is invalid. Recorded 1500 and
                    // status still 1500 keeps it valid.
                    return store.getLong(entryKey, -1L) < currentLastModified();
                }

                @Override
                protected void update() {
                    // Records the status value as it is now, so the next isInvalid call compares
                    // against the version current when the data was written.
                    store.putLong(entryKey, currentLastModified());
                }

                // Read fresh on every call from the cached skincare status, so a new status saved
                // through skincareStatusCacheHelper takes effect without rebuilding this strategy.
                private long currentLastModified() {
                    try {
                        return JSONCacheProviders.INSTANCE.skincareStatusCacheHelper.load().getLastModified();
                    } catch (Throwable t) {
                        // Any failure, including an empty or unreadable status cache, counts as 0.
                        // With a recorded value of 1000 the check 1000 < 0 is false, so the stored
                        // list stays valid until a status can be read again.
                        return 0;
                    }
                }
            };
        }
    }

    /**
     * Single-entry string cache for the skincare status, set to expire after one day. Its
     * last-modified value drives the invalidation of the skincare data list.
     */
    private static class SkincareStatusCacheProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected CacheStrategy createStrategy() {
            return new CacheStrategy.Builder(new PreferenceStore(DatabaseSharedPreferences.get("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.SkincareStatusCacheProvider")), PrimaryKey.SKINCARE_STATUS.key)
                    .expireAfter(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Keyed string store for skincare product responses, one entry per caller-supplied key, with
     * no expiry set here.
     */
    private static class SkincareProductCacheProvider extends KeyedStringCacheProvider {
        @Override
        protected PreferenceStore createPreferenceStore() {
            return new PreferenceStore(DatabaseSharedPreferences.get("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.SkincareProductCacheProvider"));
        }
    }

    /**
     * Keyed string store for skincare brand responses, one entry per caller-supplied key, with no
     * expiry set here.
     */
    private static class SkincareBrandCacheProvider extends KeyedStringCacheProvider {
        @Override
        protected PreferenceStore createPreferenceStore() {
            return new PreferenceStore(DatabaseSharedPreferences.get("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.SkincareBrandCacheProvider"));
        }
    }

    /**
     * Keyed JSON store for promotion pages. Unlike the string providers above, its PreferenceStore
     * is built directly from a name rather than through DatabaseSharedPreferences. The same
     * applies to the notice, item-list, download and filter providers below.
     */
    private static class PromotionPageCacheProvider extends KeyedJsonCacheProvider {
        @Override
        protected PreferenceStore createPreferenceStore() {
            return new PreferenceStore("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.PromotionPageCacheProvider");
        }
    }

    /**
     * Keyed JSON store read and written by NoticeHelper, one entry per helper key.
     */
    private static class NoticeCacheProvider extends KeyedJsonCacheProvider {
        @Override
        protected PreferenceStore createPreferenceStore() {
            return new PreferenceStore("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NoticeCacheProvider");
        }
    }

    /**
     * Keyed JSON store read and written by MakeupItemListHelper, one entry per helper key.
     */
    private static class GetMakeupItemListCacheProvider extends KeyedJsonCacheProvider {
        @Override
        protected PreferenceStore createPreferenceStore() {
            return new PreferenceStore("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.GetMakeupItemListCacheProvider");
        }
    }

    /**
     * Keyed JSON store read and written by DownloadItemHelper, one entry per helper key.
     */
    private static class DownloadItemCacheProvider extends KeyedJsonCacheProvider {
        @Override
        protected PreferenceStore createPreferenceStore() {
            return new PreferenceStore("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.DownloadItemCacheProvider");
        }
    }

    /**
     * Periodic network cache for customer info. It is read through CustomerInfoHelper as a keyed
     * JSON cache.
     */
    private static class CustomerInfoCacheProvider extends YMKPeriodicNetworkCacheProvider {
        private CustomerInfoCacheProvider() {
        }

        @Override
        protected PreferenceStore createPreferenceStore() {
            // The one-day period for the GET_CUSTOMER_INFO key is registered as part of creating
            // the store, so it is in place whenever this provider's store has been set up.
            setPeriod(PrimaryKey.GET_CUSTOMER_INFO.key, 1L, TimeUnit.DAYS);
            return new PreferenceStore("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.GetCustomerInfoCacheProvider");
        }
    }

    /**
     * Single-entry JSON cache for the launcher feed. The entry is invalid when it is older than
     * one day or when the account country differs from the country recorded at write time.
     */
    private static class LauncherFeedCacheProvider extends YMKJSONPreferenceCacheProvider {
        private LauncherFeedCacheProvider() {
        }

        @Override
        protected CacheStrategy createStrategy() {
            return new CacheStrategy.Builder(new PreferenceStore("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.GetLauncherFeedCacheProvider"), PrimaryKey.GET_LAUNCHER_FEED.key)
                    .expireAfter(1, TimeUnit.DAYS)
                    .addCondition(new CacheStrategy.ConditionFactory() {
                        @Override
                        public CacheStrategy.Condition create(PreferenceStore preferences, String key) {
                            return new CountryCache(preferences, key);
                        }
                    })
                    .build();
        }
    }

    // Invalidates the cached entry when the account country changes.
    private static final class CountryCache extends CacheStrategy.Condition {
        /**
         * The recorded country is kept under the entry key plus a "_COUNTRY" suffix, in the same
         * store as the cached entry.
         */
        CountryCache(PreferenceStore preferences, String key) {
            super(preferences, key + "_COUNTRY");
        }

        @Override
        protected boolean isInvalid() {
            // Example: a feed cached while the country was "US" is reported invalid once
            // AccountManager returns "TW". Before any country has been recorded, the string
            // default is compared instead.
            return !TextUtils.equals(store.getString(entryKey, ""), AccountManager.getCountry());
        }

        @Override
        protected void update() {
            // Records the country current at write time, so later isInvalid checks compare against
            // it.
            store.putString(entryKey, AccountManager.getCountry());
        }
    }

    /**
     * Single-entry JSON cache for built-in color codes, set to expire after one day.
     */
    private static class BuiltInColorCacheProvider extends YMKJSONPreferenceCacheProvider {
        private BuiltInColorCacheProvider() {
        }

        @Override
        protected CacheStrategy createStrategy() {
            return new CacheStrategy.Builder(new PreferenceStore("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.GetBuiltInColorCacheProvider"), PrimaryKey.BUILT_IN_COLOR.key)
                    .expireAfter(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Single-entry JSON cache for the live makeup tree, set to expire after one day. It is cleared
     * by clearTreeCaches.
     */
    private static class LiveTreeCacheProvider extends YMKJSONPreferenceCacheProvider {
        private LiveTreeCacheProvider() {
        }

        @Override
        protected CacheStrategy createStrategy() {
            return new CacheStrategy.Builder(new PreferenceStore("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.LiveTreeCacheProvider"), PrimaryKey.LIVE_TREE.key)
                    .expireAfter(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Single-entry JSON cache for the edit makeup tree, set to expire after one day. It is cleared
     * by clearTreeCaches.
     */
    private static class EditTreeCacheProvider extends YMKJSONPreferenceCacheProvider {

        private EditTreeCacheProvider() {
        }

        @Override
        protected CacheStrategy createStrategy() {
            return new CacheStrategy.Builder(new PreferenceStore("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.EditTreeCacheProvider"), PrimaryKey.EDIT_TREE.key)
                    .expireAfter(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Single-entry JSON cache for the full makeup tree, set to expire after one day. It is cleared
     * by clearTreeCaches.
     */
    private static class FullTreeCacheProvider extends YMKJSONPreferenceCacheProvider {
        private FullTreeCacheProvider() {
        }

        @Override
        protected CacheStrategy createStrategy() {
            // Same preference file name as StatusCacheProvider. The full tree and the status are
            // told apart only by their primary keys.
            return new CacheStrategy.Builder(new PreferenceStore("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.StatusCacheProvider"), PrimaryKey.FULL_TREE.key)
                    .expireAfter(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Cache for the status record that tree building reads. It has the shortest lifetime here, one
     * hour, so it is refreshed more often than the one-day tree entries.
     */
    private static class StatusCacheProvider extends YMKJSONPreferenceCacheProvider {
        private StatusCacheProvider() {
        }

        @Override
        protected CacheStrategy createStrategy() {
            return new CacheStrategy.Builder(new PreferenceStore("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.StatusCacheProvider"), PrimaryKey.STATUS.key)
                    .expireAfter(1, TimeUnit.HOURS)
                    .build();
        }
    }

    private static class FilterCacheProvider extends KeyedJsonCacheProvider {
        @Override
        protected PreferenceStore createPreferenceStore() {
            return new PreferenceStore("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.FilterCacheProvider");
        }
    }

    /**
     * Base for periodic network providers, supplying the primary key names they register periods
     * under.
     */
    private abstract static class YMKPeriodicNetworkCacheProvider extends PeriodicNetworkCacheProvider {
        /**
         * Each constant's key equals its own name. Subclasses refer to it as PrimaryKey, which
         * resolves to the nested enum of their own base class.
         */
        protected enum PrimaryKey {
            GET_CUSTOMER_INFO("GET_CUSTOMER_INFO");

            public final String key;

            PrimaryKey(String key) {
                this.key = key;
            }
        }
    }

    private abstract static class YMKJSONPreferenceCacheProvider extends JsonPreferenceCacheProvider {
        /**
         * Entry keys for the single-entry JSON providers. Each key equals its constant name and
         * selects the entry inside that provider's store.
         */
        protected enum PrimaryKey {
            STATUS("STATUS"),
            FULL_TREE("FULL_TREE"),
            EDIT_TREE("EDIT_TREE"),
            LIVE_TREE("LIVE_TREE"),
            BUILT_IN_COLOR("BUILT_IN_COLOR"),
            GET_LAUNCHER_FEED("GET_LAUNCHER_FEED"),
            GET_BANNER("GET_BANNER");

            public final String key;

            PrimaryKey(String key) {
                this.key = key;
            }
        }
    }

    private abstract static class YMKStringPreferenceCacheProvider extends StringPreferenceCacheProvider {
        /**
         * Entry keys for the single-entry string providers. GET_BANNER also exists in the JSON
         * enum; BannerCacheProvider resolves PrimaryKey to this enum because it extends
         * YMKStringPreferenceCacheProvider.
         */
        protected enum PrimaryKey {
            SKINCARE_STATUS("SKINCARE_STATUS"),
            SKINCARE_DATA_LIST("SKINCARE_DATA_LIST"),
            GET_PRODUCTS_FOR_PERFECT_COLOR("GET_PRODUCTS_FOR_PERFECT_COLOR"),
            GET_SKU_BRAND_ORDER("GET_SKU_BRAND_ORDER"),
            GET_BANNER("GET_BANNER"),
            GET_RACING_MODE("GET_RACING_MODE"),
            GET_SKU_SET_ID_LIST("GET_SKU_SET_ID_LIST"),
            TOP_N_COLLECTION("TOP_N_COLLECTION");


            public final String key;

            PrimaryKey(String key) {
                this.key = key;
            }
        }
    }

    /**
     * Enum singleton that owns exactly one instance of each provider and helper. The helpers look
     * up their providers through INSTANCE, so the first access to any of them builds every cache.
     */
    public enum JSONCacheProviders {
        INSTANCE;

        final JsonPreferenceCacheProvider fullTree;
        final JsonPreferenceCacheProvider editTree;
        final JsonPreferenceCacheProvider liveTree;
        final KeyedJsonCacheProvider downloadItemCache;
        final KeyedJsonCacheProvider noticeCache;
        final KeyedJsonCacheProvider getMakeupItemListCache;
        public final KeyedJsonCacheProvider promotionPageCache;
        final JsonPreferenceCacheProvider getBuiltInColorCache;
        public final JsonPreferenceCacheProvider getLauncherFeedCache;
        public final PeriodicNetworkCacheProvider getCustomerInfoCache;
        public final StatusHelper statusHelper;
        final SkincareStatusHelper skincareStatusCacheHelper;
        final SkincareDataListHelper skincareDataListCacheHelper;
        final KeyedStringCacheProvider skincareBrandCache;
        final KeyedStringCacheProvider skincareProductCache;
        final ProductsForPerfectColorHelper productsForPerfectColorCacheHelper;
        final SkuBrandOrderHelper skuBrandOrderCacheHelper;
        final BannerHelper bannerCacheHelper;
        final RacingModeHelper racingModeHelper;
        final KeyedJsonCacheProvider filterCacheProvider;
        final KeyedStringCacheProvider makeupCollectionProvider;
        final SkuSetIdListHelper skuSetIDListHelper;
        final TopNMakeupCollectionHelper topNMakeupCollectionHelper;

        /**
         * Registry that clearAll walks. Any provider added to this enum must also be added here,
         * or clearing all caches will leave it in place.
         */
        private final List<CacheProvider> all;

        /**
         * Each provider is created and then registered right away. The Gson helpers are registered
         * through getStore, because the provider, not the helper, is what can be cleared.
         */
        JSONCacheProviders() {
            all = new ArrayList<>();
            // The status provider is wrapped in its helper at once, and the helper's cache is what
            // is registered. clearTreeCaches reaches the same provider through
            // statusHelper.getCache().
            statusHelper = new StatusHelper(new StatusCacheProvider());
            all.add(statusHelper.getCache());
            fullTree = new FullTreeCacheProvider();
            all.add(fullTree);
            editTree = new EditTreeCacheProvider();
            all.add(editTree);
            liveTree = new LiveTreeCacheProvider();
            all.add(liveTree);
            downloadItemCache = new DownloadItemCacheProvider();
            all.add(downloadItemCache);
            noticeCache = new NoticeCacheProvider();
            all.add(noticeCache);
            getMakeupItemListCache = new GetMakeupItemListCacheProvider();
            all.add(getMakeupItemListCache);
            promotionPageCache = new PromotionPageCacheProvider();
            all.add(promotionPageCache);
            getBuiltInColorCache = new BuiltInColorCacheProvider();
            all.add(getBuiltInColorCache);
            getLauncherFeedCache = new LauncherFeedCacheProvider();
            all.add(getLauncherFeedCache);
            getCustomerInfoCache = new CustomerInfoCacheProvider();
            all.add(getCustomerInfoCache);
            skincareStatusCacheHelper = SkincareStatusHelper.create();
            all.add(skincareStatusCacheHelper.getStore());
            skincareDataListCacheHelper = SkincareDataListHelper.create();
            all.add(skincareDataListCacheHelper.getStore());
            skincareBrandCache = new SkincareBrandCacheProvider();
            all.add(skincareBrandCache);
            skincareProductCache = new SkincareProductCacheProvider();
            all.add(skincareProductCache);
            productsForPerfectColorCacheHelper = ProductsForPerfectColorHelper.create();
            all.add(productsForPerfectColorCacheHelper.getStore());
            skuBrandOrderCacheHelper = SkuBrandOrderHelper.create();
            all.add(skuBrandOrderCacheHelper.getStore());
            bannerCacheHelper = BannerHelper.create();
            all.add(bannerCacheHelper.getStore());
            racingModeHelper = RacingModeHelper.create();
            all.add(racingModeHelper.getStore());
            filterCacheProvider = new FilterCacheProvider();
            all.add(filterCacheProvider);
            makeupCollectionProvider = new MakeupCollectionCacheProvider();
            all.add(makeupCollectionProvider);
            skuSetIDListHelper = SkuSetIdListHelper.create();
            all.add(skuSetIDListHelper.getStore());
            topNMakeupCollectionHelper = TopNMakeupCollectionHelper.create();
            all.add(topNMakeupCollectionHelper.getStore());
        }

        /**
         * Clears in construction order, from status through the top-N collection store. It stops
         * at the first provider whose clear throws.
         */
        void clearAll() {
            for (CacheProvider store : all) {
                store.clear();
            }
        }
    }

    /**
     * Contract shared by all helpers: load returns what is cached in the helper's own form, and
     * save stores a fresh network response and returns the form callers should use.
     */
    public interface CacheHelper<Result, NetworkResponse> {
        Result load();

        Result save(NetworkResponse networkResponse);
    }

    /**
     * Base for helpers over a single-entry JSON provider. Subclasses decide how a stored
     * JSONObject becomes a result and how a response is saved.
     */
    public abstract static class JsonCacheHelper<Result extends JsonBaseResponse, NetworkResponse extends JsonBaseResponse> implements CacheHelper<Result, NetworkResponse> {
        protected final JsonPreferenceCacheProvider cache;

        protected JsonCacheHelper(JsonPreferenceCacheProvider cache) {
            this.cache = cache;
        }

        public JsonPreferenceCacheProvider getCache() {
            return cache;
        }

        /**
         * The subclass parse receives whatever the provider returns for its one entry. Every parse
         * in this file catches failures and returns null, so null from load means nothing usable
         * is cached.
         */
        public Result load() {
            return parse(cache.getJson());
        }

        protected abstract Result parse(JSONObject jsonObject);
    }

    /**
     * Base for helpers over one named entry of a keyed JSON provider. Several helpers with
     * different keys can share one provider without touching each other's entries.
     */
    public abstract static class KeyedJsonCacheHelper<Result extends JsonBaseResponse, NetworkResponse extends JsonBaseResponse>
            implements CacheHelper<Result, NetworkResponse> {
        protected final KeyedJsonCacheProvider cache;
        public final String key;

        KeyedJsonCacheHelper(String key, KeyedJsonCacheProvider cache) {
            this.cache = cache;
            this.key = key;
        }

        public KeyedJsonCacheProvider getCache() {
            return cache;
        }

        public Result load() {
            return parse(cache.getJson(key));
        }

        /**
         * Stores the raw response JSON under this helper's key, then parses the same JSON again.
         * The caller gets a newly parsed object, or null if parsing fails, rather than the
         * response it passed in.
         */
        public Result save(NetworkResponse network) {
            cache.putJson(key, network.getJson());
            return parse(network.getJson());
        }

        protected abstract Result parse(JSONObject jsonObject);
    }


    /**
     * Base for helpers that keep a whole response as one Gson-serialized string in a single-entry
     * provider.
     */
    public abstract static class GsonCacheHelper<Result, NetworkResponse> implements CacheHelper<Result, NetworkResponse> {
        private final Gson gson;
        protected final StringPreferenceCacheProvider store;
        private final Type type;

        protected GsonCacheHelper(Gson gson, TypeToken<NetworkResponse> type, StringPreferenceCacheProvider cache) {
            this.gson = gson;
            store = cache;
            // The Type is taken from a TypeToken so the full generic type survives erasure when
            // Gson deserializes.
            this.type = type.getType();
        }

        public StringPreferenceCacheProvider getStore() {
            return store;
        }

        /**
         * Deserializes the single stored string with the Type from the constructor, which is the
         * type of the network response.
         */
        public Result load() {
            return gson.fromJson(store.getString(), type);
        }

        /**
         * Serializes with the same Gson instance used in load, so a value written here reads back
         * through load.
         */
        public void write(Result result) {
            store.putString(gson.toJson(result));
        }
    }

    /**
     * Keyed form of GsonCacheHelper: each instance reads and writes only the entry under its own
     * key in a shared KeyedStringCacheProvider.
     */
    public abstract static class KeyedGsonCacheHelper<Result, NetworkResponse> implements CacheHelper<Result, NetworkResponse> {
        private final Gson gson;
        protected final KeyedStringCacheProvider store;
        private final Type type;
        public final String key;

        protected KeyedGsonCacheHelper(String key, Gson gson, TypeToken<NetworkResponse> type, KeyedStringCacheProvider cache) {
            this.gson = gson;
            store = cache;
            this.type = type.getType();
            this.key = key;
        }

        public KeyedStringCacheProvider getStore() {
            return store;
        }

        /**
         * Reads only this helper's entry, so entries stored under other keys in the same provider
         * are never touched.
         */
        public Result load() {
            return gson.fromJson(store.getString(key), type);
        }

        public void write(Result result) {
            store.putString(key, gson.toJson(result));
        }
    }

    /**
     * Helper for one of the makeup-tree caches. Besides load and save, its save rebuilds the
     * in-memory makeup tree and the derived SKU-to-item map.
     */
    static class MakeupTreeHelper extends JsonCacheHelper<TreeResponse, TreeResponse> {
        private final MakeupItemTreeManager.DisplayMakeupType displayMakeupType;

        MakeupTreeHelper(MakeupItemTreeManager.DisplayMakeupType displayMakeupType) {
            // The display type supplies which tree cache, full, edit or live, this helper reads
            // from.
            super(displayMakeupType.getTreeCache());
            this.displayMakeupType = displayMakeupType;
        }

        /**
         * Unlike the other JSON helpers, this save does not call putJson itself. It feeds the
         * response to the tree manager together with the current cached status.
         */
        public TreeResponse save(TreeResponse network) {
            try {
                MakeupItemTreeManager manager = MakeupItemTreeManager.INSTANCE;
                // The status is read from the cache, not from the network, so the tree is built
                // against whatever status was last saved.
                CacheStatus cacheStatus = JSONCacheProviders.INSTANCE.statusHelper.load();
                // Both DAOs are initialised with the app database before buildTree, which comes
                // right after.
                MakeupDao.init(AppContext.getDatabase());
                CategoryDao.init(AppContext.getDatabase());
                manager.buildTree(this.displayMakeupType, cacheStatus, network.getTree());
                // The tree version is recorded only after buildTree returns without throwing,
                // since any exception jumps straight to the catch.
                PreferenceHelper.put("MAKEUP_TREE_VERSION", TemplateUtils.TEMPLATE_VERSION);
                Map<Long, Long> skuL3Item = manager.getSkuL3Items();
                // Publishes the SKU-to-item map under the key MoreMakeupActivity reads. It is
                // skipped, like the version, if any earlier step throws.
                NetworkManager.getInstance().getItemCache().put(MoreMakeupActivity.ITEM_CACHE_KEY, skuL3Item);
            } catch (Throwable t) {
                // failures are ignored; the response is returned unchanged
            }
            // The response is returned as given whether or not the tree was built, so callers
            // cannot tell a failed build from a successful one by the result.
            return network;
        }

        public TreeResponse parseResponse(JSONObject jsonObject) {
            try {
                // Needs a "tree" field that holds a JSON object. A missing field, a value of
                // another type or a null input all end in the catch and yield null.
                return new TreeResponse(new TreeResponse.MakeupItemTree((JSONObject) jsonObject.get("tree")));
            } catch (Throwable t) {
                return null;
            }
        }

        public TreeResponse parse(JSONObject jsonObject) {
            return parseResponse(jsonObject);
        }
    }

    public static class StatusHelper extends JsonCacheHelper<CacheStatus, CacheStatus> {
        StatusHelper(JsonPreferenceCacheProvider cache) {
            super(cache);
        }

        /**
         * Overwrites the single status entry with the response JSON and returns the same response
         * object, not a re-parsed copy.
         */
        public CacheStatus save(CacheStatus network) {
            cache.putJson(network.getJson());
            return network;
        }

        /**
         * Rebuilds the status from the object's string form. Any failure, including a null input,
         * yields null.
         */
        public CacheStatus parseResponse(JSONObject jsonObject) {
            try {
                return new CacheStatus(jsonObject.toString());
            } catch (Throwable t) {
                return null;
            }
        }

        public CacheStatus parse(JSONObject jsonObject) {
            return parseResponse(jsonObject);
        }
    }

    /**
     * Keyed helper over the shared makeup item list provider. The key picks which item list entry
     * it reads and writes.
     */
    static class MakeupItemListHelper extends KeyedJsonCacheHelper {
        MakeupItemListHelper(String key) {
            super(key, JSONCacheProviders.INSTANCE.getMakeupItemListCache);
        }

        /**
         * Failures while building the response, including a null input, yield null, which load and
         * save pass on to the caller.
         */
        protected MakeupItemResponse parseResponse(JSONObject jsonObject) {
            try {
                return new MakeupItemResponse(jsonObject.toString());
            } catch (Throwable t) {
                return null;
            }
        }

        protected JsonBaseResponse parse(JSONObject jsonObject) {
            return parseResponse(jsonObject);
        }
    }

    /**
     * Keyed helper over the shared notice provider, one entry per key.
     */
    static class NoticeHelper extends KeyedJsonCacheHelper {
        NoticeHelper(String key) {
            super(key, JSONCacheProviders.INSTANCE.noticeCache);
        }

        protected NoticeListResponse parseResponse(JSONObject jsonObject) {
            try {
                // Each parse starts the response with a new empty list as its second argument.
                return new NoticeListResponse(jsonObject.toString(), new ArrayList<>());
            } catch (Throwable t) {
                return null;
            }
        }

        protected JsonBaseResponse parse(JSONObject jsonObject) {
            return parseResponse(jsonObject);
        }
    }

    /**
     * Keyed helper over the shared download item provider, one entry per key.
     */
    static class DownloadItemHelper extends KeyedJsonCacheHelper {
        DownloadItemHelper(String key) {
            super(key, JSONCacheProviders.INSTANCE.downloadItemCache);
        }

        /**
         * Any failure while building the URL response yields null.
         */
        protected ItemUrlResponse parseResponse(JSONObject jsonObject) {
            try {
                return new ItemUrlResponse(jsonObject.toString());
            } catch (Throwable t) {
                return null;
            }
        }

        protected JsonBaseResponse parse(JSONObject jsonObject) {
            return parseResponse(jsonObject);
        }
    }

    /**
     * Caches template event records in the filter provider, one entry per record key. It reads a
     * fixed set of keys back as one list.
     */
    public static final class TemplateCacheHelper implements CacheHelper<List<EventRecord>, TemplateListResponse> {
        private final KeyedJsonCacheProvider cache;
        private final Collection<String> keys;

        /**
         * The key collection is kept by reference, so later changes by the caller affect which
         * entries load reads.
         */
        TemplateCacheHelper(Collection<String> keys) {
            this.cache = JSONCacheProviders.INSTANCE.filterCacheProvider;
            this.keys = keys;
        }

        // Returns null unless every key could be read from the cache.
        public List<EventRecord> load() {
            // Records come back in the order the key collection iterates. An empty key collection
            // returns an empty list, not null, because both sizes are 0.
            List<EventRecord> ret = Lists.newArrayList();
            try {
                for (String key : keys) {
                    ret.add(new EventRecord(cache.getJson(key)));
                }
            } catch (Exception e) {
                return null;
            }

            if (ret.size() == keys.size()) {
                return ret;
            } else {
                return null;
            }
        }

        /**
         * Each record is stored under its own key. Two records with the same key leave only the
         * later one in the cache.
         */
        public void write(List<EventRecord> records) {
            for (EventRecord record : records) {
                cache.putJson(record.getKey(), record.toJson());
            }
        }

        /**
         * Returns the network's template list after writing it, not a reload from the cache.
         */
        public List<EventRecord> save(TemplateListResponse network) {
            write(network.getTemplates());
            return network.getTemplates();
        }

        /**
         * Reports the state of the whole filter provider, not of the entries for this helper's
         * keys.
         */
        public CacheState getState() {
            return cache.getState();
        }
    }

    /**
     * Single-entry string cache for products-for-perfect-color GUIDs, set to expire after one day.
     */
    private static class ProductsForPerfectColorCacheProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected CacheStrategy createStrategy() {
            return new CacheStrategy.Builder(new PreferenceStore(DatabaseSharedPreferences.get("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.GetProductsForPerfectColorCacheProvider")), PrimaryKey.GET_PRODUCTS_FOR_PERFECT_COLOR.key)
                    .expireAfter(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Gson helper for the perfect-color product GUID list. Built only through create, which pairs
     * it with its own provider.
     */
    public static class ProductsForPerfectColorHelper
            extends GsonCacheHelper<GuidListResponse, GuidListResponse> {

        ProductsForPerfectColorHelper(Gson gson, TypeToken<GuidListResponse> type, StringPreferenceCacheProvider cache) {
            super(gson, type, cache);
        }

        /**
         * Stores the response and returns it unchanged. All the single-entry Gson helpers below
         * save the same way.
         */
        public GuidListResponse save(GuidListResponse network) {
            write(network);
            return network;
        }

        /**
         * Each call creates a new provider. JSONCacheProviders calls this once and registers the
         * resulting store for clearAll.
         */
        static ProductsForPerfectColorHelper create() {
            return new ProductsForPerfectColorHelper(
                    GsonResponse.GSON,
                    new TypeToken<GuidListResponse>() {
                    },
                    new ProductsForPerfectColorCacheProvider());
        }
    }

    /**
     * Single-entry string cache for the SKU brand order, set to expire after one day.
     */
    private static class SkuBrandOrderCacheProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected CacheStrategy createStrategy() {
            return new CacheStrategy.Builder(new PreferenceStore(DatabaseSharedPreferences.get("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.GetSkuBrandOrderCacheProvider")), PrimaryKey.GET_SKU_BRAND_ORDER.key)
                    .expireAfter(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Gson helper for the SKU brand order response, paired with its provider by create.
     */
    public static class SkuBrandOrderHelper
            extends GsonCacheHelper<CategoryResponse, CategoryResponse> {

        SkuBrandOrderHelper(Gson gson, TypeToken<CategoryResponse> type, StringPreferenceCacheProvider cache) {
            super(gson, type, cache);
        }

        public CategoryResponse save(CategoryResponse network) {
            write(network);
            return network;
        }

        static SkuBrandOrderHelper create() {
            return new SkuBrandOrderHelper(
                    GsonResponse.GSON,
                    new TypeToken<CategoryResponse>() {
                    },
                    new SkuBrandOrderCacheProvider());
        }
    }

    /**
     * Single-entry string cache for banners under the string GET_BANNER key, set to expire after
     * one day.
     */
    private static class BannerCacheProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected CacheStrategy createStrategy() {
            return new CacheStrategy.Builder(new PreferenceStore(DatabaseSharedPreferences.get("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.GetBannerCacheProvider")), PrimaryKey.GET_BANNER.key)
                    .expireAfter(1, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Gson helper for the banner item list, paired with its provider by create.
     */
    public static class BannerHelper
            extends GsonCacheHelper<ItemListResponse, ItemListResponse> {

        BannerHelper(Gson gson, TypeToken<ItemListResponse> type, StringPreferenceCacheProvider cache) {
            super(gson, type, cache);
        }

        public ItemListResponse save(ItemListResponse network) {
            write(network);
            return network;
        }

        static BannerHelper create() {
            return new BannerHelper(
                    GsonResponse.GSON,
                    new TypeToken<ItemListResponse>() {
                    },
                    new BannerCacheProvider());
        }
    }

    /**
     * Gson helper for the racing-mode response. Its provider shares a preference file with the SKU
     * set id list.
     */
    public static class RacingModeHelper
            extends GsonCacheHelper<RacingModeResponse, RacingModeResponse> {

        RacingModeHelper(Gson gson, TypeToken<RacingModeResponse> type, StringPreferenceCacheProvider cache) {
            super(gson, type, cache);
        }

        public RacingModeResponse save(RacingModeResponse network) {
            write(network);
            return network;
        }

        static RacingModeHelper create() {
            return new RacingModeHelper(
                    GsonResponse.GSON,
                    new TypeToken<RacingModeResponse>() {
                    },
                    new RacingModeCacheProvider());
        }
    }

    /**
     * Gson helper for the SKU set id list. Its provider shares a preference file with racing mode.
     */
    public static class SkuSetIdListHelper
            extends GsonCacheHelper<SkuSetIdListResponse, SkuSetIdListResponse> {

        SkuSetIdListHelper(Gson gson, TypeToken<SkuSetIdListResponse> type, StringPreferenceCacheProvider cache) {
            super(gson, type, cache);
        }

        public SkuSetIdListResponse save(SkuSetIdListResponse network) {
            write(network);
            return network;
        }

        static SkuSetIdListHelper create() {
            return new SkuSetIdListHelper(
                    GsonResponse.GSON,
                    new TypeToken<SkuSetIdListResponse>() {
                    },
                    new SkuSetIdListCacheProvider());
        }
    }

    /**
     * Keyed Gson helper for one makeup collection. All instances share makeupCollectionProvider
     * and differ only by key.
     */
    static class MakeupCollectionHelper extends KeyedGsonCacheHelper<CollectionResponse, CollectionResponse> {
        protected MakeupCollectionHelper(String key) {
            super(key, GsonResponse.GSON, new TypeToken<CollectionResponse>() {
            },
                    JSONCacheProviders.INSTANCE.makeupCollectionProvider);
        }

        public CollectionResponse save(CollectionResponse network) {
            write(network);
            return network;
        }
    }

    /**
     * Gson helper for the top-N collection list, paired with its one-day provider by create.
     */
    static class TopNMakeupCollectionHelper extends GsonCacheHelper<CollectionListResponse, CollectionListResponse> {
        TopNMakeupCollectionHelper(Gson gson, TypeToken<CollectionListResponse> type, StringPreferenceCacheProvider cache) {
            super(gson, type, cache);
        }

        public CollectionListResponse save(CollectionListResponse network) {
            write(network);
            return network;
        }

        static TopNMakeupCollectionHelper create() {
            return new TopNMakeupCollectionHelper(
                    GsonResponse.GSON,
                    new TypeToken<CollectionListResponse>() {
                    },
                    new TopNMakeupCollectionCacheProvider());
        }
    }

    /**
     * Gson helper for the skincare data list. Its provider's validity depends on the cached
     * skincare status, so saving a newer status can make this entry invalid.
     */
    public static class SkincareDataListHelper
            extends GsonCacheHelper<SkincareDataList, SkincareDataList> {

        SkincareDataListHelper(Gson gson, TypeToken<SkincareDataList> type, StringPreferenceCacheProvider cache) {
            super(gson, type, cache);
        }

        public SkincareDataList save(SkincareDataList network) {
            write(network);
            return network;
        }

        static SkincareDataListHelper create() {

            return new SkincareDataListHelper(
                    GsonResponse.GSON,
                    new TypeToken<SkincareDataList>() {
                    },
                    new SkincareDataListCacheProvider());
        }
    }

    /**
     * Gson helper for the skincare status. Saving here changes the last-modified value the data
     * list's invalidation check reads.
     */
    public static class SkincareStatusHelper
            extends GsonCacheHelper<SkincareStatusResponse, SkincareStatusResponse> {

        SkincareStatusHelper(Gson gson, TypeToken<SkincareStatusResponse> type, StringPreferenceCacheProvider cache) {
            super(gson, type, cache);
        }

        public SkincareStatusResponse save(SkincareStatusResponse network) {
            write(network);
            return network;
        }

        static SkincareStatusHelper create() {
            return new SkincareStatusHelper(
                    GsonResponse.GSON,
                    new TypeToken<SkincareStatusResponse>() {
                    },
                    new SkincareStatusCacheProvider());
        }
    }


    /**
     * JSON helper for the launcher feed, using the provider whose entry is also invalidated by a
     * change of account country.
     */
    static final class LauncherFeedHelper extends JsonCacheHelper<GetLauncherFeedResponse, GetLauncherFeedResponse> {
        LauncherFeedHelper() {
            super(JSONCacheProviders.INSTANCE.getLauncherFeedCache);
        }

        protected GetLauncherFeedResponse parseResponse(JSONObject jsonObject) {
            try {
                return new GetLauncherFeedResponse(jsonObject.toString());
            } catch (Throwable t) {
                return null;
            }
        }

        /**
         * Overwrites the single feed entry and returns the same response object.
         */
        public GetLauncherFeedResponse save(GetLauncherFeedResponse network) {
            cache.putJson(network.getJson());
            return network;
        }

        protected GetLauncherFeedResponse parse(JSONObject jsonObject) {
            return parseResponse(jsonObject);
        }
    }

    /**
     * Keyed JSON helper over the periodic customer-info provider. The one-day period registered in
     * CustomerInfoCacheProvider is tied to the GET_CUSTOMER_INFO key.
     */
    static class CustomerInfoHelper extends KeyedJsonCacheHelper {
        protected CustomerInfoHelper(String key) {
            // The periodic provider is passed where a KeyedJsonCacheProvider is expected, so it
            // must be that type for this to compile.
            super(key, JSONCacheProviders.INSTANCE.getCustomerInfoCache);
        }

        protected CustomerInfoResponse parseResponse(JSONObject jsonObject) {
            try {
                return new CustomerInfoResponse(jsonObject.toString());
            } catch (Throwable t) {
                return null;
            }
        }

        protected JsonBaseResponse parse(JSONObject jsonObject) {
            return parseResponse(jsonObject);
        }
    }

    /**
     * JSON helper for built-in color codes over the one-day single-entry provider.
     */
    static class BuiltInColorHelper extends JsonCacheHelper<ColorCodeResponse, ColorCodeResponse> {
        protected BuiltInColorHelper() {
            super(JSONCacheProviders.INSTANCE.getBuiltInColorCache);
        }

        /**
         * Overwrites the single color entry and returns the response as given.
         */
        public ColorCodeResponse save(ColorCodeResponse network) {
            cache.putJson(network.getJson());
            return network;
        }

        public ColorCodeResponse parseResponse(JSONObject jsonObject) {
            try {
                return new ColorCodeResponse(jsonObject.toString());
            } catch (Throwable t) {
                return null;
            }
        }

        public ColorCodeResponse parse(JSONObject jsonObject) {
            return parseResponse(jsonObject);
        }
    }
}
