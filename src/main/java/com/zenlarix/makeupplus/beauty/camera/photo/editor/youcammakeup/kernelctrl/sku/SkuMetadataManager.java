/*
 * Keeps SKU metadata in the app's SQLite database and decides when it must be fetched again,
 * alongside preference-backed caches for brand store settings and per-type SKU trees. Reads look
 * up valid rows at one captured timestamp inside a transaction, and updateAllSkuMetadata merges
 * server items into the tables and then prunes rows that are not preserved. Refresh decisions
 * compare the saved SKU status JSON in BannerAdUnitCache.SKU_STATUS, the stored template version
 * and per-SKU last-modified values. The status cache, the modified date in
 * ModifiedDateCacheUtils.BRAND_SKU_STATUS and both preference caches are shared state, and they
 * are cleared together with the rows so they stay in step.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKDbTransaction;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.CursorUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.sku.SkuListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.BrandStoreRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.FilterSettingResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.dao.SkuMetadataDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.dao.SkuStatusDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.ExclusiveModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.BannerAdUnitCache;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ModifiedDateCacheUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.CacheProviders;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationLogger;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.cache.Cache;
import com.pf.common.cache.CacheStrategy;
import com.pf.common.cache.provider.StringPreferenceCacheProvider;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DatabaseSharedPreferences;
import com.pf.common.utility.PreferenceStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class SkuMetadataManager {
    /**
     * Captures the request time once, so the DAO judges validity against a single instant. Returns
     * null when no readable database is available, and otherwise returns whatever the DAO yields
     * inside the transaction, which may itself be null.
     */
    public static SkuMetadata getSkuMetadata(final String skuGuid, final String brandId) {
        ObjectUtils.checkNotNull(skuGuid);

        final long requestTimeMs = System.currentTimeMillis();
        final SQLiteDatabase database = AppContext.getReadableDatabase();
        if (database == null) {
            return null;
        }
        return CursorUtils.callInTransaction(
                database,
                () -> SkuMetadataDao.getValidSkuMetadata(database, skuGuid, requestTimeMs, brandId),
                YMKDbTransaction.Source.GET_VALID_SKU_METADATA);
    }

    /**
     * For each guid the DAO returns a list of valid rows, filtered by an exclusive flag that is
     * true in exclusive mode or in video consultation mode. Collections2.transform is a lazy view,
     * so addAll runs copySkuMetadata here once per row and stores new SkuMetadata objects built
     * from the DAO's results.
     */
    public static Collection<SkuMetadata> getSkuMetadataList(
            final Iterable<String> skuGuidList, final String brandId) {
        final Collection<SkuMetadata> skuMetadataList = new ArrayList<>();
        final long requestTimeMs = System.currentTimeMillis();
        for (String skuGuid : skuGuidList) {
            skuMetadataList.addAll(Collections2.transform(SkuMetadataDao
                    .getValidSkuMetadataList(AppContext.getReadableDatabase(), skuGuid, requestTimeMs, ExclusiveModeUnit.isActive() || VideoConsultationUtility.isVideoConsultationMode(), brandId), SkuMetadataManager::copySkuMetadata));
        }
        return skuMetadataList;
    }

    private static SkuMetadata copySkuMetadata(final SkuMetadata skuMetadata) {
        ObjectUtils.checkNotNull(skuMetadata);
        return new SkuMetadata(skuMetadata);
    }

    /**
     * Adds exactly one entry per guid, including null when no valid row exists or no database is
     * available, so the result lines up with the input order. Each lookup runs its own transaction
     * with its own timestamp.
     */
    static Collection<SkuMetadata> loadSkuMetadataList(
            final Iterable<String> skuGuidList, final String brandId) {
        final Collection<SkuMetadata> skuMetadataList = new ArrayList<>();
        for (String skuGuid : skuGuidList) {
            skuMetadataList.add(getSkuMetadata(skuGuid, brandId));
        }
        return skuMetadataList;
    }

    static Collection<String> getSkuIds(final String brandId) {
        return SkuMetadataDao.getSkuGuids(AppContext.getReadableDatabase(), brandId);
    }

    /**
     * Returns false without touching any cache when no writable database exists. The dependent
     * caches are cleared only after the delete transaction reports success, so a failed delete
     * leaves rows and caches consistent with each other. This path uses the deferred clear
     * variants, whereas evictAllCaches uses the immediate ones.
     */
    static boolean clearSkuMetadata() {
        final SQLiteDatabase database = AppContext.getWritableDatabase();
        if (database == null) {
            return false;
        }
        final boolean deleteSuccess = CursorUtils.callInTransaction(
                database,
                () -> deleteAllSkuMetadata(database),
                YMKDbTransaction.Source.DELETE_ALL_SKU_METADATA);

        if (deleteSuccess) {
            SkuTreeCacheProvider.evictAllCaches();
            BannerAdUnitCache.SKU_STATUS.clear();
            ModifiedDateCacheUtils.BRAND_SKU_STATUS.removeModifiedDate();
            BrandStoreSettingCacheProvider.evictAllCaches();
        }

        return deleteSuccess;
    }

    private static Boolean deleteAllSkuMetadata(final SQLiteDatabase database) throws Exception {
        return SkuMetadataDao.deleteAll(database);
    }

    /**
     * Wraps the status array under "SKU_STATUS_ARRAY", the key parseSkuStatusList later reads. Any
     * failure while building or storing the value is swallowed; if setValue throws, markUpdated is
     * skipped and the cache keeps its previous state.
     */
    static void saveSkuStatus(final CacheStatus cacheStatus) {
        try {
            BannerAdUnitCache.SKU_STATUS.setValue( new JSONObject().put("SKU_STATUS_ARRAY", cacheStatus.getSkuStatusArray()));
            BannerAdUnitCache.SKU_STATUS.markUpdated();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stores the server's last-modified value; isSkuStatusChanged compares against it when quick
     * launch is enabled.
     */
    static void setSkuStatusModifiedDate(final CacheStatus cacheStatus) {
        ModifiedDateCacheUtils.BRAND_SKU_STATUS.setModifiedDate(cacheStatus.getLastModified());
    }

    /**
     * The whole merge runs in one write transaction. The template version is recorded only after
     * runInTransaction returns, which makes hasTemplateValueChanged report false on the next
     * needsSkuRefresh check.
     */
    static void updateAllSkuMetadata(
            final Collection<SkuItem> skuMetadataList,
            final Iterable<String> validSkuGuidList,
            final RequestSkuTask.SkuRequestSettings requestSettings) {
        ObjectUtils.checkNotNull(skuMetadataList);

        CursorUtils.runInTransaction(
                AppContext.getWritableDatabase(),
                () -> syncSkuMetadata(validSkuGuidList, skuMetadataList, requestSettings),
                YMKDbTransaction.Source.UPDATE_ALL_SKU_METADATA);

        PreferenceHelper.setTemplateVersion(TemplateUtils.TEMPLATE_VERSION);
    }

    /**
     * preserveSkuGuidList starts as a copy of the valid guids and grows with rows already flagged
     * as preserved. At the end it decides which rows survive deleteExcept.
     */
    private static void syncSkuMetadata(final Iterable<String> validSkuGuidList, final Collection<SkuItem> skuMetadataList, final RequestSkuTask.SkuRequestSettings requestSettings) {
        final SQLiteDatabase database = AppContext.getReadableDatabase();

        List<String> preserveSkuGuidList = Lists.newArrayList(validSkuGuidList);

        for (SkuItem skuMetadataUpdate : skuMetadataList) {
            // An empty brand id stops the loop before any item is merged. The final deleteExcept
            // can still run with the initial valid guids if that list is non-empty and quick
            // launch is off.
            if (TextUtils.isEmpty(requestSettings.brandId)) {
                break;
            }

            SkuMetadata newSkuMetadata = skuMetadataUpdate.getMetadata();

            // Existing rows are looked up by guid and request locale, so the same SKU stored under
            // another locale counts as absent and is inserted.
            SkuItem existingSkuMetadataUpdate = SkuMetadataDao.getSkuMetadataUpdate(database, newSkuMetadata.getSkuGuid(), requestSettings.locale);

            SkuMetadata existingSkuMetadata = null;

            if (existingSkuMetadataUpdate != null) {
                existingSkuMetadata = existingSkuMetadataUpdate.getMetadata();
            }

            // Brand-new SKUs are inserted with the request's task type as their download type.
            if (existingSkuMetadata == null) {
                SkuMetadataDao.insert(
                        database, newSkuMetadata, requestSettings.locale,
                        skuMetadataUpdate.getStatusJson(), requestSettings.taskType);
            } else {
                // A changed last-modified value rewrites the row. A "DOWNLOAD" type already stored
                // is kept, and any other type is replaced by the task type, so a downloaded SKU is
                // never downgraded. The old status is then kept if absent, and incomplete files of
                // the old version are removed.
                if (existingSkuMetadata.getLastModified() != newSkuMetadata.getLastModified()) {
                    String type = existingSkuMetadata.getDownloadType();

                    if (!TextUtils.equals("DOWNLOAD", type)) {
                        type = requestSettings.taskType;
                    }

                    SkuMetadataDao.update(
                            database, newSkuMetadata, requestSettings.locale,
                            skuMetadataUpdate.getStatusJson(), type);

                    insertSkuMetadataIfAbsent(
                            existingSkuMetadata, requestSettings.locale, existingSkuMetadataUpdate.getStatusJson());

                    SkuDownloader.deleteIncomplete(existingSkuMetadata, requestSettings.locale);

                } else if (!existingSkuMetadata.isEnabled() && newSkuMetadata.isEnabled()) {
                    // Same last-modified value, but the SKU went from disabled to enabled: the row
                    // is rewritten with the same download-type rule as above.
                    String type = existingSkuMetadata.getDownloadType();

                    if (!TextUtils.equals("DOWNLOAD", type)) {
                        type = requestSettings.taskType;
                    }

                    SkuMetadataDao.update(
                            database, newSkuMetadata, requestSettings.locale,
                            skuMetadataUpdate.getStatusJson(), type);

                } else if (!TextUtils.equals("DOWNLOAD", existingSkuMetadata.getDownloadType())
                        && TextUtils.equals("DOWNLOAD", newSkuMetadata.getDownloadType())) {

                    // Only the type is upgraded here. For example, stored type equal to the task
                    // type and new type "DOWNLOAD", with the date and enabled state unchanged,
                    // leads to an update storing "DOWNLOAD".
                    SkuMetadataDao.update(
                            database, newSkuMetadata, requestSettings.locale,
                            skuMetadataUpdate.getStatusJson(), newSkuMetadata.getDownloadType());
                }
            }

            // Preservation is tracked only when quick launch is off. A guid already in the list
            // gets its in-memory metadata flagged, and metadata that arrives flagged adds its
            // guid, so it survives deleteExcept.
            if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                if (preserveSkuGuidList.contains(newSkuMetadata.getSkuGuid())) {
                    newSkuMetadata.setPreserved(true);
                } else if (newSkuMetadata.isPreserved()) {
                    newSkuMetadata.setPreserved(true);
                    preserveSkuGuidList.add(newSkuMetadata.getSkuGuid());
                }
            }
        }

        // Pruning is skipped when the list is empty or quick launch is on, so in those cases stale
        // rows remain.
        if (!CollectionUtils.isEmpty(preserveSkuGuidList) && !QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
            SkuMetadataDao.deleteExcept(database, preserveSkuGuidList);
        }
    }

    /**
     * Inserts a status row for the guid and locale only when the query finds none. The check uses
     * the readable handle and the insert uses the writable one.
     */
    private static void insertSkuMetadataIfAbsent(SkuMetadata skuMetadata, String locale, JSONObject statusJsonObject) {
        if (SkuStatusDao.query(AppContext.getReadableDatabase(), skuMetadata.getSkuGuid(), locale) == null) {
            SkuStatusDao.insert(AppContext.getWritableDatabase(), skuMetadata, locale, statusJsonObject);
        }
    }

    /**
     * True when the saved status cache reports expired or the stored template version differs.
     * With no stored version the default 0.0f is compared, so a refresh is requested unless the
     * current version equals it.
     */
    static boolean needsSkuRefresh() {
        return isSkuStatusValid() || hasTemplateValueChanged(PreferenceHelper.getTemplateVersion(0.0f));
    }

    /**
     * Short-circuit order runs the preference checks first; hasChangedSku does one database lookup
     * per SKU and runs only when those checks are false.
     */
    static boolean shouldRefreshSkus(final Iterable<SkuListResponse.SkuInfo2> skuInfos, final String locale) {
        return needsSkuRefresh() || hasChangedSku(skuInfos, locale) || isQuickLaunchConsultation();
    }

    /**
     * Returns true at the first SKU that has no valid stored row or whose last-modified differs,
     * and false only when every SKU matches, which includes an empty iterable. Example: incoming
     * A=5, B=7, stored A=5, B=6 gives true at B.
     */
    private static boolean hasChangedSku(final Iterable<SkuListResponse.SkuInfo2> skuInfos, final String locale) {
        for (SkuListResponse.SkuInfo2 skuInfo :skuInfos) {
            final SkuMetadata skuMetadata = getSkuMetadata(skuInfo.getSkuGuid(), locale);

            if (skuMetadata != null) {
                if (skuMetadata.getLastModified() == skuInfo.getLastModified()) {
                    continue;
                }
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * containsAll returns true for an empty collection, so no ids always counts as all present.
     */
    static boolean isAllSkuIdsPresent(final Collection<String> skuGuids) {
        return PreferenceHelper.getSkuPreference().containsAll(skuGuids);
    }

    static void setSkuPreference(final SkuPreference skuPreference) {
        PreferenceHelper.setSkuPreference(skuPreference);
    }

    public static SkuPreference getSkuPreference() {
        return PreferenceHelper.getSkuPreference();
    }

    /**
     * Exact float comparison; any difference at all, however small, counts as a change.
     */
    private static boolean hasTemplateValueChanged(final float value) {
        return TemplateUtils.TEMPLATE_VERSION != value;
    }

    static boolean isQuickLaunchConsultation() {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() && ConsultationModeUnit.isPreviewModeEnabled();
    }

    /**
     * Returns true when the status cache reports itself expired, which makes needsSkuRefresh
     * request a refresh.
     */
    private static boolean isSkuStatusValid() {
        return BannerAdUnitCache.SKU_STATUS.isExpired();
    }

    /**
     * Clears the same caches as clearSkuMetadata, using the immediate variants, but leaves the
     * database rows alone and removes the modified-date cache itself rather than only its date.
     */
    static void evictAllCaches() {
        BannerAdUnitCache.SKU_STATUS.clearNow();
        SkuTreeCacheProvider.evictAllCachesRightNow();
        BrandStoreSettingCacheProvider.evictAllCachesRightNow();
        ModifiedDateCacheUtils.BRAND_SKU_STATUS.removeCache();
    }

    /**
     * Returns null when the JSON is null, lacks the key or fails to parse; every exception is
     * caught. isSkuStatusChanged treats null as a change.
     */
    private static List<SkuStatus> parseSkuStatusList(JSONObject json) {
        List<SkuStatus> skuStatusArrayList = null;
        try {
            skuStatusArrayList = CacheStatus.parseSkuStatusList(json.getJSONArray("SKU_STATUS_ARRAY"));
        } catch (Exception ignored) {
        }
        return skuStatusArrayList;
    }

    /**
     * A missing or unparsable old or new list means changed. Otherwise the entries matching the
     * given id are compared; the tree cache passes its type as that id. Example with quick launch
     * on: both entries at 100, new status last-modified 200, stored date 150, so the result is
     * changed.
     */
    private static boolean isSkuStatusChanged(final CacheStatus newSkuStatus, final CharSequence brandId) {
        List<SkuStatus> oldSkuStatusList = parseSkuStatusList(BannerAdUnitCache.SKU_STATUS.getValue());

        List<SkuStatus> newSkuStatusList = newSkuStatus.getSkuStatusList();

        if (oldSkuStatusList == null || newSkuStatusList == null) {
            return true;
        }

        SkuStatus oldBrandSkuStatus = findSkuStatusById(oldSkuStatusList, brandId);
        SkuStatus newBrandSkuStatus = findSkuStatusById(newSkuStatusList, brandId);

        if (isSkuStatusDifferent(oldBrandSkuStatus, newBrandSkuStatus)) {
            return true;
        }

        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
            if (newSkuStatus.getLastModified() > ModifiedDateCacheUtils.BRAND_SKU_STATUS.getModifiedDate()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both null: unchanged. Exactly one null: changed. Both present: changed only when their
     * last-modified values differ.
     */
    private static boolean isSkuStatusDifferent(final SkuStatus oldBrandSkuStatus, final SkuStatus newBrandSkuStatus) {
        if (oldBrandSkuStatus == null && newBrandSkuStatus == null) {
            return false;
        }

        return oldBrandSkuStatus == null || newBrandSkuStatus == null
                || oldBrandSkuStatus.getLastModified() != newBrandSkuStatus.getLastModified();
    }

    /**
     * Returns the first entry whose id matches, or null. TextUtils.equals also matches a null id
     * against a null id.
     */
    private static SkuStatus findSkuStatusById(Iterable<SkuStatus> skuStatusList, CharSequence id) {
        for (SkuStatus skuStatus : skuStatusList) {
            if (TextUtils.equals(skuStatus.getId(), id)) {
                return skuStatus;
            }
        }
        return null;
    }

    /**
     * Never returns null: a missing or empty cached value yields an empty FilterSettingResponse.
     */
    public static FilterSettingResponse loadBrandStoreSetting(final String brandId, final String locale) {
        FilterSettingResponse filterSettingResponse = new BrandStoreSettingCacheProvider(brandId, locale).fetchBrandStoreSetting();
        if (filterSettingResponse == null) {
            filterSettingResponse = new FilterSettingResponse();
        }

        return filterSettingResponse;
    }

    /**
     * Gson-backed cache for brand store settings. save writes the object through the provider and
     * returns the same instance.
     */
    public static class BrandStoreSettingCache extends CacheProviders.GsonCacheHelper<FilterSettingResponse, FilterSettingResponse> {
        BrandStoreSettingCache(Gson gson, TypeToken<FilterSettingResponse> typeToken, StringPreferenceCacheProvider cacheProvider) {
            super(gson, typeToken, cacheProvider);
        }

        @Override
        public FilterSettingResponse save(final FilterSettingResponse setting) {
            write(setting);
            return setting;
        }

        /**
         * Each call builds a fresh provider, so the cache entry is chosen by brand id and locale.
         */
        public static BrandStoreSettingCache create(final String brandId, final String locale) {
            return new BrandStoreSettingCache(GsonResponse.GSON,
                    new TypeToken<FilterSettingResponse>() {
                    }, new BrandStoreSettingCacheProvider(brandId, locale));
        }
    }

    /**
     * Every brand and locale pair shares one preference file and differs only in key, which lets
     * the static eviction methods work on that single file.
     */
    public static class BrandStoreSettingCacheProvider extends StringPreferenceCacheProvider {
        private final String brandId;
        private final String locale;

        BrandStoreSettingCacheProvider(final String brandId, final String locale) {
            this.brandId = brandId;
            this.locale = locale;
        }

        @Override
        protected CacheStrategy createStrategy() {
            // The key is built by string concatenation, so a null brand id or locale becomes the
            // text "null" in it. No expiry or condition is added, unlike the SKU tree strategy.
            return new CacheStrategy.Builder(
                    new PreferenceStore(DatabaseSharedPreferences.get("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.GetBrandStoreSettingCacheProvider")),
                    "GetBrandStoreSettingCacheProvider_" + brandId + "_" + locale
            ).build();
        }

        @Override
        public void putValue(final String value) {
            super.putValue(value);
        }

        /**
         * Builds a Cache over the named preference file; used only by the eviction methods below.
         */
        private static Cache openCache(final String preferencesName, final String key) {
            return new Cache.Builder(
                    new PreferenceStore(DatabaseSharedPreferences.get(preferencesName)),
                    key
            ).build();
        }

        static void evictAllCaches() {
            evictAllCache();
        }

        static void evictAllCachesRightNow() {
            evictAllCacheRightNow();
        }

        /**
         * Failures are logged rather than thrown, so clearSkuMetadata still returns the delete
         * result.
         */
        private static void evictAllCache() {
            try {
                openCache("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.GetBrandStoreSettingCacheProvider", "").clear();
            } catch (Throwable t) {
                ConsultationLogger.logError("GetBrandStoreSettingCacheProvider", "evictAllCache failed", t);
            }
        }

        /**
         * Same as evictAllCache but calls clearNow; failures are logged, not thrown.
         */
        private static void evictAllCacheRightNow() {
            try {
                openCache("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.GetBrandStoreSettingCacheProvider", "").clearNow();
            } catch (Throwable t) {
                ConsultationLogger.logError("GetBrandStoreSettingCacheProvider", "evictAllCacheRightNow failed", t);
            }
        }

        /**
         * Reads the raw stored string and returns null when it is empty, otherwise parses it with
         * the brand store parser.
         */
        FilterSettingResponse fetchBrandStoreSetting() {
            String json = getValue();

            if (TextUtils.isEmpty(json)) {
                return null;
            }

            return BrandStoreRequests.storeBrandParser().convert(json);
        }
    }

    /**
     * Gson-backed cache for SKU list responses, with the same write-then-return save as the brand
     * store cache.
     */
    static class SkuTreeCache extends CacheProviders.GsonCacheHelper<SkuListResponse, SkuListResponse> {
        SkuTreeCache(StringPreferenceCacheProvider cacheProvider) {
            super(GsonResponse.GSON,
                    new TypeToken<SkuListResponse>() {},
                    cacheProvider);
        }

        @Override
        public SkuListResponse save(final SkuListResponse setting) {
            write(setting);
            return setting;
        }

        /**
         * The provider depends on the status snapshot, the feature type and the request's brand
         * and locale.
         */
        static SkuTreeCache create(CacheStatus skuStatus, String type, RequestSkuTask.SkuRequestSettings requestSettings) {
            return new SkuTreeCache(new SkuTreeCacheProvider(skuStatus, type, requestSettings));
        }
    }

    /**
     * Uses one preference file per feature type and one key per brand and locale. An entry expires
     * after a day or when the status condition reports it invalid.
     */
    static class SkuTreeCacheProvider extends StringPreferenceCacheProvider {
        private final CacheStatus brand;
        private final String type;
        private final RequestSkuTask.SkuRequestSettings filter;

        private SkuTreeCacheProvider(CacheStatus brand, String type, RequestSkuTask.SkuRequestSettings filter) {
            this.brand = brand;
            this.type = type;
            this.filter = filter;
        }

        /**
         * The file name ends with the type, matching the names clearAllCache builds from
         * SkuManager2's feature types.
         */
        @Override
        protected CacheStrategy createStrategy() {
            // Entries expire after one day and are also checked by the last-modified condition.
            return new CacheStrategy.Builder(
                    openPreferences("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.GetSkuTreeByTypeCacheProvider" + this.type),
                    buildCacheKey(filter.brandId, filter.locale)
            )
                    .expireAfter(1L, TimeUnit.DAYS)
                    .addCondition(this::createLastModifiedCache)
                    .build();
        }

        /**
         * The condition is invalid when no status snapshot was given or the saved status differs.
         * update is empty, so nothing is written under the condition's key.
         */
        private CacheStrategy.Condition createLastModifiedCache(PreferenceStore preferences, String key) {
            // The condition's state lives under the cache key plus "_last_modified".
            return new CacheStrategy.Condition(preferences, key + "_last_modified") {
                @Override
                protected boolean isInvalid() {
                    return brand == null || isSkuStatusChanged(brand, type);
                }

                @Override
                protected void update() {

                }
            };
        }

        private static PreferenceStore openPreferences(final String name) {
            return new PreferenceStore(DatabaseSharedPreferences.get(name));
        }

        /**
         * skipNulls drops null parts: brand "b1" with a null locale gives
         * "GetSkuTreeByTypeCacheProvider_b1".
         */
        private static String buildCacheKey(String brandId, String locale) {
            return Joiner.on("_").skipNulls().join("GetSkuTreeByTypeCacheProvider", brandId, locale);
        }

        static void evictAllCaches() {
            clearAllCache();
        }

        static void evictAllCachesRightNow() {
            clearAllCacheNow();
        }

        /**
         * Clears each type's preference file through edit().clear().apply(). An exception from any
         * type stops the loop, leaving later types uncleared, and is only logged.
         */
        private static void clearAllCache() {
            try {
                final Iterable<String> typeNames = SkuManager2.getFeatureTypeNames();
                for (String type : typeNames) {
                    final  PreferenceStore preferenceStore = openPreferences("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.GetSkuTreeByTypeCacheProvider" + type);
                    preferenceStore.edit().clear().apply();
                }

            } catch (Throwable t) {
                ConsultationLogger.logError("GetSkuTreeByTypeCacheProvider", "evictAllCache failed", t);
            }
        }

        /**
         * Same loop as clearAllCache but with clearNow; an exception stops the remaining types and
         * is logged.
         */
        private static void clearAllCacheNow() {
            try {
                final Iterable<String> typeNames = SkuManager2.getFeatureTypeNames();
                for (String type : typeNames) {
                    final  PreferenceStore preferenceStore = openPreferences("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.GetSkuTreeByTypeCacheProvider" + type);
                    preferenceStore.clearNow();
                }

            } catch (Throwable t) {
                ConsultationLogger.logError("GetSkuTreeByTypeCacheProvider", "evictAllCacheRightNow failed", t);
            }
        }
    }
}
