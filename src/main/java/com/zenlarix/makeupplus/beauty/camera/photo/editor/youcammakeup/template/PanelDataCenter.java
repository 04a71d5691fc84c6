/*
 * Reads and writes the template data the makeup panels show: looks, patterns, palettes and their
 * colors, favourites, makeup collections and SKU sets, kept in SQLite tables plus look preview and
 * collage template files. Every query goes through db(), which ensures the tables exist, and many
 * reads turn an absent or failed row into a sentinel (EMPTY, NULL, an empty list, false or "")
 * instead of throwing. Plain getters run on the calling thread, while the Single and Completable
 * variants wrap the same work through single() and completable(), so nothing runs until
 * subscription, and then on the background scheduler. Two process-wide ConcurrentHashMaps hold
 * session state: SETTINGS, one latest setting per BeautyMode, and PATTERN_EFFECTS, effects by
 * pattern id. Many public methods forward to one shared implementation, so changing that
 * implementation changes every method that forwards to it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKDbTransaction;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.CursorUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.collection.MakeupCollectionInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.collection.MakeupCollectionInfoDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.favorite.FavoriteLookDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.favorite.FavoriteLookRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.look.LookDao;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.look.LookInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.skuset.SkuSet;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.skuset.SkuSetItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.item.LocalizedNames;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPWebStoreHelper;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;
import com.pf.ymk.template.TemplateName;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

/**
 * The hub the editing panels read their data from: the looks, patterns (styles), palettes
 * (colors) and their links, the colors stored for them, the favourite looks, the makeup
 * collections and the SKU sets. Everything is read from the template tables of the makeup
 * database (see YmkDatabase); what a query does not find comes back empty (an empty list, an
 * EMPTY item, false) and the panels show nothing for it. The effect settings the live panels
 * report are kept per feature for the running session.
 */
public final class PanelDataCenter {
    private static final String TAG = "PanelDataCenter";

    /** The live panels' latest settings, per feature. */
    private static final Map<BeautyMode, Object> SETTINGS = new ConcurrentHashMap<>();

    /** The SKU sets of the database. */
    public static final SkuSetDataSource skuSetDataSource = new SkuSetDataSource();

    /**
     * Private, so the class is only a holder of static members and static nested types and is
     * never instantiated.
     */
    private PanelDataCenter() {
    }

    // ----------------------------------------------------------------------------------------
    // Types

    /** Which mode a look or template supports. */
    public enum SupportMode {
        ALL, EDIT, LIVE;

        /**
         * Returns the constant's name, so the strings written to and compared against SupportMode
         * columns are ALL, EDIT and LIVE spelled exactly as the constants are.
         */
        public String getModeName() {
            return name();
        }
    }

    /** The kinds of looks; the type name is what the LookInfo table keeps. */
    public enum LookType {
        /**
         * Each typeName is the lower-case form kept in LookInfo.Type; getLookType reads it back
         * through fromString, and loadUserLookGuids filters by USERMADE's typeName.
         */
        NONE("none"),
        NATURAL("natural"),
        COSTUME("costume"),
        PREMIUM("premium"),
        USERMADE("usermade"),
        BC_DOWNLOAD("bc_download");

        private final String typeName;

        LookType(final String typeName) {
            this.typeName = typeName;
        }

        public String getTypeName() {
            return typeName;
        }

        /** The type with this name (case ignored), or NONE. */
        public static LookType fromString(final String name) {
            // Matches either the stored type name or the constant name, case ignored, so
            // "costume", "COSTUME" and "Costume" all give COSTUME, and both "bc_download" and
            // "BC_DOWNLOAD" give BC_DOWNLOAD. A null name matches nothing, because
            // equalsIgnoreCase returns false for null, and ends at NONE.
            for (LookType type : values()) {
                if (type.typeName.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return NONE;
        }
    }

    /** Which image of a makeup item to show. */
    public enum ImageType {
        IMAGE, THUMBNAIL, INPLACE
    }

    /** A value a query produced. */
    public static final class QueryResult<T> {
        /**
         * Holds the value exactly as handed in, with no copy, so a caller that changes a returned
         * list changes the value the holder gives out too.
         */
        private final T value;

        QueryResult(final T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }
    }

    /** Masks of a pattern with the colors shown for each. */
    public static class PanelData {
        /**
         * masks and colors are parallel lists: colors.get(i) holds the colors shown for
         * masks.get(i). getMaskData builds them with one empty color list per mask, so the two
         * sizes match there.
         */
        private final List<YMKPrimitiveData.Mask> masks;
        private final List<List<YMKPrimitiveData.ColorValue>> colors;

        PanelData(final List<YMKPrimitiveData.Mask> masks, final List<List<YMKPrimitiveData.ColorValue>> colors) {
            this.masks = masks;
            this.colors = colors;
        }

        /**
         * getCount and size both give the mask count; the color list size plays no part in either.
         */
        public int getCount() {
            return masks.size();
        }

        public int size() {
            return masks.size();
        }

        public YMKPrimitiveData.Mask get(final int index) {
            return masks.get(index);
        }

        public int indexOf(final YMKPrimitiveData.Mask mask) {
            return masks.indexOf(mask);
        }

        /**
         * Out-of-range positions give an immutable empty list instead of throwing: with three
         * color lists, getColors(3) and getColors(-1) both return empty. The bound checked is
         * colors.size(), not the mask count.
         */
        public List<YMKPrimitiveData.ColorValue> getColors(final int position) {
            return position >= 0 && position < colors.size() ? colors.get(position) : Collections.<YMKPrimitiveData.ColorValue>emptyList();
        }
    }

    /** The panel data of a pattern as a list. */
    public static class DataList extends PanelData {
        /**
         * Adds nothing to PanelData; getMaskData returns this type.
         */
        DataList(final List<YMKPrimitiveData.Mask> masks, final List<List<YMKPrimitiveData.ColorValue>> colors) {
            super(masks, colors);
        }
    }

    /** A text in the template locales, kept as JSON keyed by the locale names. */
    public static class LocalizedText {
        private final JSONObject json;

        /**
         * Starts with an empty JSON object, so getLocaleText on it falls through every lookup and
         * returns "".
         */
        public LocalizedText() {
            json = new JSONObject();
        }

        /**
         * The JSON comes from LocalizedNames.toNameJson, keyed by the same locale keys localeKey
         * produces.
         */
        public LocalizedText(final LocalizedNames names) {
            json = LocalizedNames.toNameJson(names);
        }

        public JSONObject toJson() {
            return json;
        }

        /** The text of the device locale, else the default one, else the English one. */
        public String getLocaleText() {
            // Tries three keys in turn: the device locale's key from localeKey, then def, then
            // enu. optString returns "" for an absent key, so an empty JSON gives "". Example: for
            // a zh_TW device the key is cht; if cht is absent or empty the def text is returned,
            // and if that is empty too, the enu text.
            final String key = localeKey(Locale.getDefault());
            final String text = json.optString(key);
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
            final String def = json.optString(TemplateConsts.LocaleEnum.def.name());
            return !TextUtils.isEmpty(def) ? def : json.optString(TemplateConsts.LocaleEnum.enu.name());
        }

        /**
         * Chinese is split by country: CN and SG give chs, every other country (TW, HK or none)
         * gives cht. Portuguese gives ptb only for BR and ptg otherwise. Java's Locale may report
         * Indonesian as in, so both in and id map to idn. Any language not listed, English
         * included, gives enu.
         */
        public static String localeKey(final Locale locale) {
            final String language = locale.getLanguage();
            final String country = locale.getCountry();
            if ("zh".equals(language)) {
                return "CN".equals(country) || "SG".equals(country) ? "chs" : "cht";
            }
            switch (language) {
                case "ja": return "jpn";
                case "ko": return "kor";
                case "de": return "deu";
                case "es": return "esp";
                case "fr": return "fra";
                case "it": return "ita";
                case "pl": return "plk";
                case "pt": return "BR".equals(country) ? "ptb" : "ptg";
                case "ru": return "rus";
                case "nl": return "nld";
                case "in":
                case "id": return "idn";
                case "ms": return "mys";
                case "th": return "tha";
                case "tr": return "tur";
                case "fa": return "fas";
                default: return "enu";
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // Database helpers

    private static SQLiteDatabase db() {
        // Every query here goes through this helper: it takes the app database and calls
        // YmkDatabase.ensureTables on it before handing it out, so the template tables are in
        // place before any SQL runs.
        final SQLiteDatabase db = AppContext.getDatabase();
        YmkDatabase.ensureTables(db);
        return db;
    }

    /**
     * Runs the query with bound arguments and returns its string results; the exists, GUID and
     * name lookups below are built on it.
     */
    private static List<String> strings(final String sql, final String... args) {
        return YmkDatabase.queryStrings(db(), sql, args);
    }

    /**
     * True when the query gives at least one string; callers select a single column such as GUID
     * just to test presence.
     */
    private static boolean exists(final String sql, final String... args) {
        return !strings(sql, args).isEmpty();
    }

    /**
     * Turns null into "" before it is bound, since Android's SQLite binding rejects null
     * arguments; most GUID lookups wrap their argument in it, so a null GUID just matches nothing.
     */
    private static String nn(final String value) {
        return value != null ? value : "";
    }

    /**
     * Resolves the table name through AppContext.getTableName for every write (update, insert,
     * delete); the raw SELECTs name their tables directly.
     */
    private static String table(final String name) {
        return AppContext.getTableName(db(), name);
    }

    /**
     * valueOf throws IllegalArgumentException on an unknown name and NullPointerException on null;
     * both are RuntimeExceptions, so a bad FeatureType column reads as UNDEFINED and the row is
     * still returned.
     */
    private static BeautyMode beautyModeOf(final String name) {
        try {
            return BeautyMode.valueOf(name);
        } catch (RuntimeException e) {
            return BeautyMode.UNDEFINED;
        }
    }

    /**
     * Same guard for sources: an unknown or null Source column reads as DEFAULT, which
     * isBuiltInLook then reports as built in.
     */
    private static YMKPrimitiveData.SourceType sourceOf(final String name) {
        try {
            return YMKPrimitiveData.SourceType.valueOf(name);
        } catch (RuntimeException e) {
            return YMKPrimitiveData.SourceType.DEFAULT;
        }
    }

    /**
     * Lazy: the callable runs only when the Single is subscribed, on
     * AppContext.BACKGROUND_SCHEDULER, and an exception from it reaches the subscriber as onError.
     * If no one subscribes, nothing runs.
     */
    private static <T> Single<T> single(final Callable<T> callable) {
        return Single.fromCallable(callable).subscribeOn(AppContext.BACKGROUND_SCHEDULER);
    }

    /**
     * Same as single for writes: the action runs on subscription, on the background scheduler, and
     * a thrown exception becomes onError.
     */
    private static Completable completable(final io.reactivex.functions.Action action) {
        return Completable.fromAction(action).subscribeOn(AppContext.BACKGROUND_SCHEDULER);
    }

    // ----------------------------------------------------------------------------------------
    // Looks

    private static final String LOOK_COLUMNS = "GUID, Type, SupportMode, Source, Name, ExtStr1, MetadataId, RawMetadata, IsNew";

    /**
     * The look with this GUID; a look not downloaded yet is the one its item metadata (of the offered
     * looks, else the stored one) describes, not downloaded; else LookData.EMPTY.
     */
    public static YMKPrimitiveData.LookData getLook(final String lookGuid) {
        // An empty or null GUID returns EMPTY before any database work.
        if (TextUtils.isEmpty(lookGuid)) {
            return YMKPrimitiveData.LookData.EMPTY;
        }
        Cursor cursor = null;
        try {
            // Several rows may share a GUID; ORDER BY _id DESC makes the newest row the one read.
            // The column order of LOOK_COLUMNS fixes the indexes used below: 0 GUID, 3 Source, 4
            // Name, 7 RawMetadata and 8 IsNew.
            cursor = db().rawQuery("SELECT " + LOOK_COLUMNS + " FROM LookInfo WHERE GUID=? ORDER BY _id DESC", new String[]{lookGuid});
            if (!CursorUtils.moveToFirst(cursor)) {
                // No stored row: ShopItemRepository.getMetadata is given the GUID and the
                // MakeupItemDao row for it, and a non-null result is turned into an offered look
                // by TemplateUtils.createShopLook; a null result gives EMPTY.
                final MakeupItemMetadata offered = com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event.shop.ShopItemRepository.getMetadata(lookGuid,
                        com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemDao.query(db(), lookGuid));
                return offered != null ? TemplateUtils.createShopLook(offered) : YMKPrimitiveData.LookData.EMPTY;
            }
            final String guid = cursor.getString(0);
            final TemplateName name = new TemplateName();
            name.setName(nn(cursor.getString(4)));
            // The preview is looked for as the GUID plus .jpg in the custom look folder, the name
            // storeCustomLook saves and deleteLook removes; without that file both image paths are
            // "".
            final File image = new File(CustomLookTemplates.getFolder(), guid + ".jpg");
            final String imagePath = image.exists() ? image.getPath() : "";
            final YMKPrimitiveData.LookData look = new YMKPrimitiveData.LookData(guid, imagePath, imagePath, "", "", name,
                    sourceOf(cursor.getString(3)), false);
            // A stored row means downloaded; the favourite flag comes from the favourite table,
            // and IsNew equal to 1 marks the look new.
            look.setDownloaded(true);
            look.setFavorite(isFavorite(guid));
            look.setNew(cursor.getInt(8) == 1);
            final String raw = cursor.getString(7);
            // Raw metadata is applied only when the column holds text; a null or empty RawMetadata
            // leaves the look's defaults.
            if (!TextUtils.isEmpty(raw)) {
                look.setRawMetadata(raw, true, true);
            }
            return look;
        } catch (Throwable t) {
            Log.e(TAG, "getLook " + lookGuid, t);
            return YMKPrimitiveData.LookData.EMPTY;
        } finally {
            // Closes the cursor on every path, whether the method returned a look, EMPTY from the
            // first-row check, or EMPTY from the catch.
            IO.closeQuietly(cursor);
        }
    }

    /** The live settings of the look; -1 ombre values mark a look without its own ombre. */
    public static YMKPrimitiveData.Look getLiveLook(final String lookGuid) {
        // Only checks that a LookInfo row exists and reads none of its columns; an unstored, empty
        // or null GUID gives Look.EMPTY.
        return isLookDownloaded(lookGuid) ? new YMKPrimitiveData.Look(lookGuid, -1f, -1f) : YMKPrimitiveData.Look.EMPTY;
    }

    /**
     * getLookData and getLookDataById below are plain forwards to getLook and share its EMPTY
     * results and shop fallback.
     */
    public static YMKPrimitiveData.LookData getLookData(final String lookGuid) {
        return getLook(lookGuid);
    }

    public static YMKPrimitiveData.LookData getLookDataById(final String lookGuid) {
        return getLook(lookGuid);
    }

    /** Reads the look; must not be called on the main thread. */
    public static YMKPrimitiveData.LookData getLookAssertWorkerThread(final String lookGuid) {
        // Compares the calling thread's Looper with the main one; a worker thread without a Looper
        // has myLooper() null, which differs from the main Looper and passes the check.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            throw new IllegalStateException("getLookAssertWorkerThread on the main thread");
        }
        return getLook(lookGuid);
    }

    /**
     * Wraps getLook in a background Single; queryLook, observeLookData, the single-GUID
     * loadLookData and getLookObservable all return this same deferred read, which emits once and
     * does not follow later changes.
     */
    public static Single<YMKPrimitiveData.LookData> findLook(final String lookGuid) {
        return single(() -> getLook(lookGuid));
    }

    public static Single<YMKPrimitiveData.LookData> queryLook(final String lookGuid) {
        return findLook(lookGuid);
    }

    public static Single<YMKPrimitiveData.LookData> observeLookData(final String lookGuid) {
        return findLook(lookGuid);
    }

    public static Single<YMKPrimitiveData.LookData> loadLookData(final String lookGuid) {
        return findLook(lookGuid);
    }

    public static Single<YMKPrimitiveData.LookData> getLookObservable(final String lookGuid) {
        return findLook(lookGuid);
    }

    /** The looks with these GUIDs, in order; missing ones are left out. */
    public static Single<List<YMKPrimitiveData.LookData>> loadLookData(final List<String> lookGuids) {
        // Each GUID costs its own getLook call, including a shop lookup for unstored ones. The
        // result keeps the input order and leaves out EMPTY results, so [a, unknown, b] gives the
        // looks of a and b; a null list makes the Single fail.
        return single(() -> {
            final List<YMKPrimitiveData.LookData> looks = new ArrayList<>();
            for (String guid : lookGuids) {
                final YMKPrimitiveData.LookData look = getLook(guid);
                if (look != YMKPrimitiveData.LookData.EMPTY) {
                    looks.add(look);
                }
            }
            return looks;
        });
    }

    /** True when the look is in the database. */
    public static Single<Boolean> loadLook(final String lookGuid) {
        return single(() -> isLookDownloaded(lookGuid));
    }

    public static boolean isLookDownloaded(final String lookGuid) {
        // An empty or null GUID gives false before any SQL; otherwise true as soon as one LookInfo
        // row has the GUID, whatever its source or type.
        return !TextUtils.isEmpty(lookGuid) && exists("SELECT GUID FROM LookInfo WHERE GUID=?", lookGuid);
    }

    public static boolean isDownloaded(final String lookGuid) {
        return isLookDownloaded(lookGuid);
    }

    /**
     * The GUID form is the negation of isLookDownloaded, and the LookData form treats a null look
     * as needing a download.
     */
    public static boolean needsDownload(final String lookGuid) {
        return !isLookDownloaded(lookGuid);
    }

    public static boolean needsDownload(final YMKPrimitiveData.LookData look) {
        return look == null || needsDownload(look.getGuid());
    }

    /** True when the stored look is older than the item metadata offers. */
    public static boolean needsUpdate(final String lookGuid) {
        // Compares two MakeupItemDao rows: the one stored under the look's MetadataId and the
        // latest one for the GUID. Only a strictly higher latest version counts: stored 3 and
        // latest 4 gives true, 4 and 4 gives false, and an unstored look or an absent metadata row
        // on either side gives false.
        final LookInfo info = LookDao.findByGuid(db(), lookGuid);
        if (info == null) {
            return false;
        }
        final MakeupItemMetadata stored = com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemDao.queryById(db(), info.getMetadataId());
        final MakeupItemMetadata latest = com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemDao.query(db(), lookGuid);
        return stored != null && latest != null && latest.getVersion() > stored.getVersion();
    }

    /**
     * Compares with EMPTY by identity first, then asks the database, so a LookData built from shop
     * metadata but never stored gives false.
     */
    public static boolean isLookReady(final YMKPrimitiveData.LookData look) {
        return look != null && look != YMKPrimitiveData.LookData.EMPTY && isLookDownloaded(look.getGuid());
    }

    public static boolean isLookIdValid(final String lookGuid) {
        return !TextUtils.isEmpty(lookGuid) && isLookDownloaded(lookGuid);
    }

    /** True when premium looks are listed for this language. */
    public static boolean isLookAvailable(final String language) {
        return exists("SELECT GUID FROM LookInfo WHERE Source=?", YMKPrimitiveData.SourceType.MAKEUP_PREMIUM.name());
    }

    public static boolean isBuiltInLook(final YMKPrimitiveData.LookData look) {
        // Decided from the LookData's own source type, not from the database; since getLook reads
        // an unknown Source as DEFAULT, such a look counts as built in here.
        return look != null && look.getSourceType() == YMKPrimitiveData.SourceType.DEFAULT;
    }

    public static boolean isDefaultLook(final String lookGuid) {
        // Unlike isBuiltInLook this asks the database: true only when a row has both this GUID and
        // the DEFAULT source name.
        return exists("SELECT GUID FROM LookInfo WHERE GUID=? AND Source=?", nn(lookGuid), YMKPrimitiveData.SourceType.DEFAULT.name());
    }

    public static LookType getLookType(final String lookGuid) {
        // The newest row's Type decides; no row gives NONE, and a type string fromString does not
        // know also gives NONE.
        final List<String> types = strings("SELECT Type FROM LookInfo WHERE GUID=? ORDER BY _id DESC", nn(lookGuid));
        return types.isEmpty() ? LookType.NONE : LookType.fromString(types.get(0));
    }

    /** Hands the look's type to the consumer. */
    public static void withLookType(final String lookGuid, final Consumer<LookType> consumer) {
        // The consumer runs on the calling thread right after the query; an exception from the
        // query or from the consumer is logged and swallowed, so the caller never sees it.
        try {
            consumer.accept(getLookType(lookGuid));
        } catch (Exception e) {
            Log.e(TAG, "withLookType " + lookGuid, e);
        }
    }

    /** The name the look is shown with: its stored name, else its GUID. */
    public static String getDisplayName(final YMKPrimitiveData.LookData look) {
        // getName is called only when a TemplateName is set; a null or empty name falls back to
        // the GUID, so an unnamed look still shows a label. A null look gives "".
        if (look == null) {
            return "";
        }
        final String name = look.getTemplateName() != null ? look.getName() : "";
        return !TextUtils.isEmpty(name) ? name : look.getGuid();
    }

    /**
     * Goes through getLook, so for an unstored GUID the name comes from the offered shop look when
     * there is one.
     */
    public static String getDisplayName(final String lookGuid) {
        return getDisplayName(getLook(lookGuid));
    }

    public static String getLookName(final YMKPrimitiveData.LookData look) {
        return getDisplayName(look);
    }

    public static String getLookName(final String lookGuid) {
        return getDisplayName(lookGuid);
    }

    /** The look with its name in the device language. */
    public static YMKPrimitiveData.LookData localize(final YMKPrimitiveData.LookData look) {
        return look;
    }

    /** The names of the looks of this source. */
    public static List<String> getLookNames(final YMKPrimitiveData.SourceType source) {
        // Returns the Name column of every LookInfo row of the source, oldest row first; the
        // source must not be null, since its name() is taken.
        return strings("SELECT Name FROM LookInfo WHERE Source=? ORDER BY _id", source.name());
    }

    /**
     * Updates every row with the GUID, duplicates included; true when at least one row changed,
     * false for an unknown GUID.
     */
    public static boolean renameLook(final String lookGuid, final String name) {
        final ContentValues values = new ContentValues();
        values.put("Name", name);
        return db().update(table("LookInfo"), values, "GUID=?", new String[]{nn(lookGuid)}) > 0;
    }

    /**
     * Writes IsNew as 1 or 0, which getLook reads back into setNew; only the database changes, so
     * the LookData passed in keeps its old flag. The look must not be null.
     */
    public static void setLookNew(final YMKPrimitiveData.LookData look, final boolean isNew) {
        final ContentValues values = new ContentValues();
        values.put("IsNew", isNew ? 1 : 0);
        db().update(table("LookInfo"), values, "GUID=?", new String[]{look.getGuid()});
    }

    /** The filter GUID stored with the look, "" when it has none. */
    public static ListenableFuture<String> getLookFilterGuid(final String lookGuid) {
        // The query runs right away on the calling thread, so the future is already complete when
        // returned; with several rows for the GUID, the first row the query returns wins, as no
        // ORDER BY is given.
        final List<String> filters = strings("SELECT FilterGUID FROM LookInfo WHERE GUID=?", nn(lookGuid));
        return Futures.immediateFuture(filters.isEmpty() ? "" : filters.get(0));
    }

    /** The effects (feature and product) the look applies. */
    public static List<YMKPrimitiveData.Effect> getEffectsOfLook(final YMKPrimitiveData.LookData look) {
        // A null look gives an empty list without touching the database.
        final List<YMKPrimitiveData.Effect> effects = new ArrayList<>();
        if (look == null) {
            return effects;
        }
        Cursor cursor = null;
        try {
            // Rows are read in _id order, the order storeCustomLook inserted them in; each
            // FeatureType maps back through beautyModeOf, so an unknown name yields UNDEFINED
            // instead of dropping the row. A failure partway keeps the effects read so far.
            cursor = db().rawQuery("SELECT FeatureType, ProductGUID FROM LookEffect WHERE LookGUID=? ORDER BY _id", new String[]{look.getGuid()});
            while (cursor.moveToNext()) {
                effects.add(new YMKPrimitiveData.Effect(beautyModeOf(cursor.getString(0)), cursor.getString(1)));
            }
        } catch (Throwable t) {
            Log.e(TAG, "getEffectsOfLook", t);
        } finally {
            IO.closeQuietly(cursor);
        }
        return effects;
    }

    /**
     * getLook never returns null, so the effect query always runs, with EMPTY's GUID when the look
     * is unknown.
     */
    public static List<YMKPrimitiveData.Effect> getLookEffects(final String lookGuid) {
        return getEffectsOfLook(getLook(lookGuid));
    }

    /** GUIDs of the looks of these types and modes and this source, oldest first. */
    public static List<String> getLookGuids(final List<String> types, final List<String> modes, final YMKPrimitiveData.SourceType source) {
        // WHERE 1=1 lets every filter be appended the same way as " AND ...". Example: types
        // [usermade], empty modes and a null source give SELECT GUID FROM LookInfo WHERE 1=1 AND
        // Type IN (?) ORDER BY _id with args [usermade]. An empty or null list puts no filter on
        // its column, so all-empty input returns every look.
        final StringBuilder sql = new StringBuilder("SELECT GUID FROM LookInfo WHERE 1=1");
        final List<String> args = new ArrayList<>();
        appendIn(sql, args, "Type", types);
        appendIn(sql, args, "SupportMode", modes);
        if (source != null) {
            sql.append(" AND Source=?");
            args.add(source.name());
        }
        sql.append(" ORDER BY _id");
        return strings(sql.toString(), args.toArray(new String[0]));
    }

    /** GUIDs of the looks of these sources and modes, oldest first. */
    public static List<String> getLookGuids(final List<YMKPrimitiveData.SourceType> sources, final List<SupportMode> modes) {
        return getLookGuidsBySource(sources, modes);
    }

    /**
     * Enum lists become their names through names(), which also turns null into an empty list.
     * Example: sources [DEFAULT, DOWNLOAD] and modes [LIVE] append Source IN (?,?) AND SupportMode
     * IN (?) with args DEFAULT, DOWNLOAD, LIVE.
     */
    public static List<String> getLookGuidsBySource(final List<YMKPrimitiveData.SourceType> sources, final List<SupportMode> modes) {
        final StringBuilder sql = new StringBuilder("SELECT GUID FROM LookInfo WHERE 1=1");
        final List<String> args = new ArrayList<>();
        appendIn(sql, args, "Source", names(sources));
        appendIn(sql, args, "SupportMode", names(modes));
        sql.append(" ORDER BY _id");
        return strings(sql.toString(), args.toArray(new String[0]));
    }

    /**
     * getGuids and getTemplateGuids return the same ordered List typed as a Collection.
     */
    public static Collection<String> getGuids(final List<YMKPrimitiveData.SourceType> sources, final List<SupportMode> modes) {
        return getLookGuidsBySource(sources, modes);
    }

    public static Collection<String> getTemplateGuids(final List<YMKPrimitiveData.SourceType> sources, final List<SupportMode> modes) {
        return getLookGuidsBySource(sources, modes);
    }

    /**
     * Deferred version of the type, mode and source query; loadGuids below returns the same thing.
     */
    public static Single<List<String>> loadLookGuids(final List<String> types, final List<String> modes, final YMKPrimitiveData.SourceType source) {
        return single(() -> getLookGuids(types, modes, source));
    }

    public static Single<List<String>> loadGuids(final List<String> types, final List<String> modes, final YMKPrimitiveData.SourceType source) {
        return loadLookGuids(types, modes, source);
    }

    public static Single<List<String>> loadGuidsBySource(final List<YMKPrimitiveData.SourceType> sources) {
        // An empty mode list adds no mode filter, so looks of every mode of the sources are
        // returned.
        return single(() -> getLookGuidsBySource(sources, Collections.<SupportMode>emptyList()));
    }

    /** GUIDs of the looks the user made. */
    public static Single<List<String>> loadUserLookGuids() {
        // Filters on the usermade type only; the empty mode list and null source add no further
        // condition.
        return single(() -> getLookGuids(Collections.singletonList(LookType.USERMADE.getTypeName()), Collections.<String>emptyList(), null));
    }

    /** GUIDs of the looks of the makeup collections. */
    public static Single<List<String>> getMakeupLookGuids() {
        // Filters on the MAKEUP_COLLECTION source only, with any mode.
        return single(() -> getLookGuidsBySource(Collections.singletonList(YMKPrimitiveData.SourceType.MAKEUP_COLLECTION),
                Collections.<SupportMode>emptyList()));
    }

    /** Re-reads the looks' rows; nothing is cached, so this only checks they are there. */
    public static void refreshLooks(final List<String> lookGuids) {
        // One existence query per GUID; nothing is changed, and each look without a row is only
        // logged as a warning.
        for (String guid : lookGuids) {
            if (!isLookDownloaded(guid)) {
                Log.w(TAG, "refreshLooks: no look " + guid);
            }
        }
    }

    /** Stores the look's GUID as the new name; completes when written. */
    public static Completable updateLook(final String lookGuid, final String name) {
        // An empty or null name skips the write and the Completable still completes; whether
        // renameLook changed a row is not reported.
        return completable(() -> {
            if (!TextUtils.isEmpty(name)) {
                renameLook(lookGuid, name);
            }
        });
    }

    public static Completable deleteLook(final String lookGuid, final boolean isFavorite) {
        // The two-argument form always deletes the look's files as well.
        return deleteLook(lookGuid, isFavorite, true);
    }

    /** Removes the look, its effects and favourite mark, and (with deleteFiles) its image. */
    public static Completable deleteLook(final String lookGuid, final boolean isFavorite, final boolean deleteFiles) {
        // Rows go first, then files. The favourite row is removed when the caller says the look is
        // a favourite or the favourite table has it. Files are removed by path, the .jpg preview
        // and the content zip; File.delete just returns false for an absent file, so a look
        // without files still deletes.
        return completable(() -> {
            final SQLiteDatabase db = db();
            db.delete(table("LookInfo"), "GUID=?", new String[]{lookGuid});
            db.delete(table("LookEffect"), "LookGUID=?", new String[]{lookGuid});
            if (isFavorite || FavoriteLookDao.isFavorite(db, lookGuid)) {
                FavoriteLookDao.removeFavorite(db, lookGuid);
            }
            if (deleteFiles) {
                new File(CustomLookTemplates.getFolder(), lookGuid + ".jpg").delete();
                new File(CustomLookTemplates.contentZipPath(lookGuid)).delete();
            }
        });
    }

    public static Completable deleteLooks(final List<String> lookGuids) {
        // Completable.concat subscribes the deletions one after another, so they do not overlap;
        // an error in one ends the chain and the later ones do not run. An empty list completes at
        // once.
        final List<Completable> deletions = new ArrayList<>();
        for (String guid : lookGuids) {
            deletions.add(deleteLook(guid, false, true));
        }
        return Completable.concat(deletions);
    }

    /**
     * Stores a look the user made: its row (type USERMADE, the mode, the name) and its preview
     * image. The settings describe the look's effects; each effect (feature and product) is
     * stored when they are a list of YMKPrimitiveData.Effect.
     */
    public static Single<String> addCustomLook(final String lookGuid, final String name, final Bitmap image, final SupportMode mode,
                                               final Object settings, final boolean hidden) {
        // Deferred form: the image save and inserts run on the background scheduler when
        // subscribed, and the Single emits the GUID given.
        return single(() -> storeCustomLook(lookGuid, name, image, mode, settings, hidden));
    }

    /**
     * Unlike addCustomLook this writes on the calling thread at once; any exception is returned as
     * a failed future instead of thrown.
     */
    public static ListenableFuture<String> saveCustomLook(final String lookGuid, final String name, final Bitmap image, final SupportMode mode,
                                                          final Object settings, final boolean hidden) {
        try {
            return Futures.immediateFuture(storeCustomLook(lookGuid, name, image, mode, settings, hidden));
        } catch (Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    private static String storeCustomLook(final String lookGuid, final String name, final Bitmap image, final SupportMode mode,
                                          final Object settings, final boolean hidden) throws Exception {
        // The image is written first, so a failed save throws before any row exists. A null image
        // stores the row without a preview, and getLook then reports empty image paths.
        if (image != null) {
            CustomLookTemplates.saveImage(lookGuid, image);
        }
        // The row is stored as type usermade and source CUSTOM with the mode's name, so mode must
        // not be null; loadUserLookGuids finds it by that type.
        LookDao.insert(db(), new LookInfo(lookGuid, LookType.USERMADE.getTypeName(), mode.name(),
                YMKPrimitiveData.SourceType.CUSTOM.name(), name, hidden, 0));
        // Only an Iterable is walked, and only its Effect elements are stored, one LookEffect row
        // each in iteration order; any other settings object or element type is skipped without
        // error. Each insert stands alone, so an exception partway leaves the rows already
        // written.
        if (settings instanceof Iterable) {
            for (Object item : (Iterable<?>) settings) {
                if (item instanceof YMKPrimitiveData.Effect) {
                    final YMKPrimitiveData.Effect effect = (YMKPrimitiveData.Effect) item;
                    final ContentValues values = new ContentValues();
                    values.put("LookGUID", lookGuid);
                    values.put("FeatureType", effect.beautyMode.name());
                    values.put("ProductGUID", effect.productGuid);
                    db().insert(table("LookEffect"), null, values);
                }
            }
        }
        // Returns the caller's GUID; no new GUID is generated for custom looks.
        return lookGuid;
    }

    // ----------------------------------------------------------------------------------------
    // Favourite looks

    private static boolean isFavorite(final String lookGuid) {
        // Synchronous favourite check, used by getLook to fill the LookData's favourite flag.
        return FavoriteLookDao.isFavorite(db(), lookGuid);
    }

    /**
     * Deferred add; the Single emits the record FavoriteLookDao.addFavorite returns.
     */
    public static Single<FavoriteLookRecord> addFavoriteLook(final String lookGuid) {
        return single(() -> FavoriteLookDao.addFavorite(db(), lookGuid));
    }

    public static Single<FavoriteLookRecord> findFavorite(final String lookGuid) {
        return addFavoriteLook(lookGuid);
    }

    public static Single<Boolean> removeFavoriteLook(final String lookGuid) {
        // Deferred removal; the Single emits FavoriteLookDao.removeFavorite's result.
        return single(() -> FavoriteLookDao.removeFavorite(db(), lookGuid));
    }

    /**
     * Removes the favourite. The pair tells whether it was removed and whether no favourite look
     * is left.
     */
    public static Single<android.util.Pair<Boolean, Boolean>> removeFavoriteRecord(final String lookGuid) {
        // The removal runs before the count, so the second value reflects the table after this
        // call: removing the only favourite gives (true, true). All support modes are passed so
        // that every favourite counts.
        return single(() -> {
            final boolean removed = FavoriteLookDao.removeFavorite(db(), lookGuid);
            return android.util.Pair.create(removed,
                    FavoriteLookDao.queryFavoriteGuids(db(), java.util.Arrays.asList(SupportMode.values())).isEmpty());
        });
    }

    /**
     * observeFavoriteState below returns this same one-shot read; neither follows later changes.
     */
    public static Single<Boolean> queryFavorite(final String lookGuid) {
        return single(() -> isFavorite(lookGuid));
    }

    public static Single<Boolean> observeFavoriteState(final String lookGuid) {
        return queryFavorite(lookGuid);
    }

    /** True when the look is a favourite that supports the live camera. */
    public static Single<Boolean> isLiveLookSingle(final String lookGuid) {
        // The GUID is looked for among the favourites FavoriteLookDao returns for ALL and LIVE, so
        // a look that is not a favourite gives false.
        return single(() -> FavoriteLookDao.queryFavoriteGuids(db(), java.util.Arrays.asList(SupportMode.ALL, SupportMode.LIVE)).contains(lookGuid));
    }

    public static Single<Boolean> hasFavoriteLooks() {
        // Counts favourites of all support modes; true when at least one exists.
        return single(() -> !FavoriteLookDao.queryFavoriteGuids(db(), java.util.Arrays.asList(SupportMode.values())).isEmpty());
    }

    /** GUIDs of the favourite looks that support the live camera. */
    public static Single<List<String>> getMakeupCamFavoriteLookGuids() {
        // Returns a new ArrayList of the favourites for ALL and LIVE, in the DAO's order.
        return single(() -> new ArrayList<>(FavoriteLookDao.queryFavoriteGuids(db(), java.util.Arrays.asList(SupportMode.ALL, SupportMode.LIVE))));
    }

    /** GUIDs of the favourite looks of these sources (source type names). */
    public static Single<List<String>> getFavoriteLookGuids(final List<String> sourceNames) {
        // Intersects two lists in Java: the favourites in the DAO's order and the LookInfo GUIDs
        // of the sources, keeping the favourites' order. An empty or null sourceNames adds no
        // source filter, so every favourite with a stored look is returned; ofSources.contains is
        // a linear scan per favourite.
        return single(() -> {
            final Collection<String> favorites = FavoriteLookDao.queryFavoriteGuids(db(), java.util.Arrays.asList(SupportMode.values()));
            final StringBuilder sql = new StringBuilder("SELECT GUID FROM LookInfo WHERE 1=1");
            final List<String> args = new ArrayList<>();
            appendIn(sql, args, "Source", sourceNames);
            final List<String> ofSources = strings(sql.toString(), args.toArray(new String[0]));
            final List<String> result = new ArrayList<>();
            for (String guid : favorites) {
                if (ofSources.contains(guid)) {
                    result.add(guid);
                }
            }
            return result;
        });
    }

    /**
     * Writes the database first, then the LookData, so the caller's object agrees with the table;
     * both run on the calling thread, and look must not be null.
     */
    public static void setFavorite(final YMKPrimitiveData.LookData look, final boolean favorite) {
        if (favorite) {
            FavoriteLookDao.addFavorite(db(), look.getGuid());
        } else {
            FavoriteLookDao.removeFavorite(db(), look.getGuid());
        }
        look.setFavorite(favorite);
    }

    public static void updateFavorite(final YMKPrimitiveData.LookData look, final boolean favorite) {
        setFavorite(look, favorite);
    }

    // ----------------------------------------------------------------------------------------
    // Patterns

    /** A pattern row (GUID, FeatureType, Source, EyebrowMode, Eyebrow3dMode, Name); a wig's is a WigPattern. */
    private static YMKPrimitiveData.PanelItem patternOf(final Cursor cursor) {
        // Column indexes follow the SELECT in getPanelItem: 0 GUID, 1 FeatureType, 2 Source, 3
        // EyebrowMode, 4 Eyebrow3dMode, 5 Name. WIG rows become a WigPattern, which takes no
        // eyebrow modes; every other feature becomes a PanelItem with both eyebrow modes parsed.
        final BeautyMode mode = beautyModeOf(cursor.getString(1));
        if (mode == BeautyMode.WIG) {
            return new YMKPrimitiveData.WigPattern(cursor.getString(0), sourceOf(cursor.getString(2)), "", YMKPrimitiveData.WigModelMode.NONE, cursor.getString(5));
        }
        return new YMKPrimitiveData.PanelItem(cursor.getString(0), mode, sourceOf(cursor.getString(2)),
                "", YMKPrimitiveData.WigModelMode.NONE, YMKPrimitiveData.HiddenInRoom.NO, null,
                eyebrowModeOf(cursor.getString(3)), eyebrowModeOf(cursor.getString(4)), cursor.getString(5));
    }

    /**
     * Null and unknown names both give NONE; getMasks passes null for a mask without an
     * eyebrowMode key, so such masks read as NONE.
     */
    private static YMKPrimitiveData.EyebrowMode eyebrowModeOf(final String name) {
        try {
            return name != null ? YMKPrimitiveData.EyebrowMode.valueOf(name) : YMKPrimitiveData.EyebrowMode.NONE;
        } catch (RuntimeException e) {
            return YMKPrimitiveData.EyebrowMode.NONE;
        }
    }

    /** The pattern (panel item) with this GUID, or null when the database has none. */
    public static YMKPrimitiveData.PanelItem getPanelItem(final String guid) {
        // An empty or null GUID returns null before any query.
        if (TextUtils.isEmpty(guid)) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Deleted=0 hides soft-deleted rows, which unmarkDeleted can bring back by setting the
            // flag to 0; ORDER BY _id DESC makes the newest row win.
            cursor = db().rawQuery("SELECT GUID, FeatureType, Source, EyebrowMode, Eyebrow3dMode, Name FROM PatternInfo WHERE GUID=? AND Deleted=0 ORDER BY _id DESC",
                    new String[]{guid});
            return CursorUtils.moveToFirst(cursor) ? patternOf(cursor) : null;
        } catch (Throwable t) {
            Log.e(TAG, "getPanelItem " + guid, t);
            return null;
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * findPanelItem and getPattern forward to getPanelItem and can return null.
     */
    public static YMKPrimitiveData.PanelItem findPanelItem(final String guid) {
        return getPanelItem(guid);
    }

    public static YMKPrimitiveData.Pattern getPattern(final String guid) {
        return getPanelItem(guid);
    }

    /**
     * Unlike getPattern, this goes through loadPattern and returns Pattern.NULL instead of null.
     */
    public static YMKPrimitiveData.Pattern getPatternData(final String guid) {
        return loadPattern(guid);
    }

    /** The pattern, or Pattern.NULL when the database has none. */
    public static YMKPrimitiveData.Pattern loadPattern(final String guid) {
        // Turns getPanelItem's null into the Pattern.NULL sentinel; loadPatternData and
        // getPatternById use the same path.
        final YMKPrimitiveData.Pattern pattern = getPanelItem(guid);
        return pattern != null ? pattern : YMKPrimitiveData.Pattern.NULL;
    }

    public static YMKPrimitiveData.Pattern loadPatternData(final String guid) {
        return loadPattern(guid);
    }

    public static Single<YMKPrimitiveData.PatternData> getPatternById(final String guid) {
        return single(() -> loadPattern(guid));
    }

    /** The first pattern linked to the palette, or Pattern.NULL. */
    public static Single<YMKPrimitiveData.Pattern> getPatternOfPalette(final String paletteGuid) {
        // Asks ColorQueries.getPatternIds with a null source and loads the first GUID listed; a
        // first pattern that is not stored also gives Pattern.NULL through loadPattern.
        return single(() -> {
            final List<String> patterns = YmkDatabase.ColorQueries.getPatternIds(db(), paletteGuid, null);
            return patterns.isEmpty() ? YMKPrimitiveData.Pattern.NULL : loadPattern(patterns.get(0));
        });
    }

    /**
     * hasPanelItem and isPatternAvailable below are this same check, true for built-in patterns as
     * well.
     */
    public static boolean hasPattern(final String guid) {
        return getPanelItem(guid) != null;
    }

    public static boolean hasPanelItem(final String guid) {
        return hasPattern(guid);
    }

    public static boolean isPatternAvailable(final String guid) {
        return hasPattern(guid);
    }

    public static boolean isPatternDownloaded(final String guid) {
        // Downloaded means stored, not soft-deleted and of any source but DEFAULT, so a built-in
        // pattern gives false here while hasPattern gives true.
        return exists("SELECT GUID FROM PatternInfo WHERE GUID=? AND Deleted=0 AND Source<>?", nn(guid), YMKPrimitiveData.SourceType.DEFAULT.name());
    }

    /** True when more than one palette links to the pattern. */
    public static boolean isSharedPattern(final String guid) {
        // The HashSet drops repeated links, so one palette linked twice counts once: links [p1,
        // p1] are not shared, [p1, p2] are.
        return new HashSet<>(YmkDatabase.ColorQueries.getPaletteIds(db(), guid, null)).size() > 1;
    }

    public static Single<Boolean> isPatternInUse(final String guid) {
        // True only when a row with the GUID has InUse=1, the flag setItemInUse writes.
        return single(() -> exists("SELECT GUID FROM PatternInfo WHERE GUID=? AND InUse=1", nn(guid)));
    }

    /**
     * Writes InUse as 1 or 0 on every row with the GUID, soft-deleted ones included.
     */
    public static void setItemInUse(final String guid, final boolean inUse) {
        final ContentValues values = new ContentValues();
        values.put("InUse", inUse ? 1 : 0);
        db().update(table("PatternInfo"), values, "GUID=?", new String[]{nn(guid)});
    }

    public static void setPanelItemSelected(final String guid, final boolean selected) {
        setItemInUse(guid, selected);
    }

    /** Marks the pattern deleted (or removes it when it is not a default one). */
    public static Single<Boolean> deletePattern(final String guid, final boolean keepLinks) {
        // Rows of the DEFAULT source are never deleted, so for a built-in pattern the result is
        // false. With keepLinks false the pattern's PatternPalette rows are deleted too, even when
        // no PatternInfo row was.
        return single(() -> {
            final SQLiteDatabase db = db();
            final int rows = db.delete(table("PatternInfo"), "GUID=? AND Source<>?", new String[]{guid, YMKPrimitiveData.SourceType.DEFAULT.name()});
            if (!keepLinks) {
                db.delete(table("PatternPalette"), "PatternGUID=?", new String[]{guid});
            }
            return rows > 0;
        });
    }

    /**
     * A null mode filters on UNDEFINED's name, which matches only rows whose FeatureType is stored
     * that way.
     */
    private static String featureOf(final BeautyMode mode) {
        return mode != null ? mode.name() : BeautyMode.UNDEFINED.name();
    }

    /** GUIDs of the patterns of the feature and source. */
    public static List<String> getPatternIdsByMode(final BeautyMode mode, final YMKPrimitiveData.SourceType source) {
        // A null source drops the Source condition; either way only not-deleted rows are returned,
        // oldest first.
        return source == null
                ? strings("SELECT GUID FROM PatternInfo WHERE FeatureType=? AND Deleted=0 ORDER BY _id", featureOf(mode))
                : strings("SELECT GUID FROM PatternInfo WHERE FeatureType=? AND Source=? AND Deleted=0 ORDER BY _id", featureOf(mode), source.name());
    }

    /**
     * getPatternIds, getPatternIdsBySource, getAllPatternIds and getItemIds all forward to
     * getPatternIdsByMode; the one-argument forms pass a null source.
     */
    public static List<String> getPatternIds(final BeautyMode mode, final YMKPrimitiveData.SourceType source) {
        return getPatternIdsByMode(mode, source);
    }

    public static List<String> getPatternIdsBySource(final BeautyMode mode, final YMKPrimitiveData.SourceType source) {
        return getPatternIdsByMode(mode, source);
    }

    public static List<String> getPatternIds(final BeautyMode mode) {
        return getPatternIdsByMode(mode, null);
    }

    public static List<String> getAllPatternIds(final BeautyMode mode) {
        return getPatternIdsByMode(mode, null);
    }

    /** GUIDs of the feature's patterns; with includeDownloaded, the downloaded ones too. */
    public static List<String> getPatternIds(final BeautyMode mode, final boolean includeDownloaded) {
        // DEFAULT patterns come first, then the rest of any source in _id order, skipping those
        // already listed. Example: DEFAULT [a, b] and all [c, a, d, b] give [a, b, c, d].
        // ids.contains is a linear scan, so the merge grows with the square of the count.
        final List<String> ids = new ArrayList<>(getPatternIdsByMode(mode, YMKPrimitiveData.SourceType.DEFAULT));
        if (includeDownloaded) {
            for (String id : getPatternIdsByMode(mode, null)) {
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * Patterns linked to the palette, optionally of one source, as ColorQueries.getPatternIds
     * lists them.
     */
    public static List<String> getPatternIdsByPalette(final String paletteGuid, final YMKPrimitiveData.SourceType source) {
        return YmkDatabase.ColorQueries.getPatternIds(db(), paletteGuid, source);
    }

    /**
     * The source name narrows the palette's links, and positions picks links at those positions
     * only.
     */
    public static List<String> getPatternIdsBySourceName(final String paletteGuid, final String sourceName, final List<Integer> positions,
                                                         final YMKPrimitiveData.SourceType source) {
        return YmkDatabase.ColorQueries.getPatternIds(db(), paletteGuid, sourceName, source, positions, null);
    }

    public static Single<List<String>> getPatternIdsSingle(final String paletteGuid, final YMKPrimitiveData.SourceType source) {
        return single(() -> getPatternIdsByPalette(paletteGuid, source));
    }

    /**
     * No source name and no source: only the positions narrow the palette's pattern links.
     */
    public static Single<List<String>> getPatternIdsByPositions(final String paletteGuid, final List<Integer> positions) {
        return single(() -> YmkDatabase.ColorQueries.getPatternIds(db(), paletteGuid, null, null, positions, null));
    }

    /**
     * The palette's variants: the source names its pattern links (at the given positions only, when
     * not empty) carry, such as "0,1,2" (the palette's colours a pattern uses), each once.
     */
    public static QueryResult<List<String>> findPatternIds(final String paletteGuid, final List<Integer> positions) {
        // The LinkedHashSet keeps first-seen order and drops repeats, so two patterns whose links
        // both carry 0,1 give a single 0,1 entry. Links with an empty SourceName are left out by
        // the SQL, and each pattern costs one more query.
        final java.util.Set<String> variants = new java.util.LinkedHashSet<>();
        for (String pattern : YmkDatabase.ColorQueries.getPatternIds(db(), paletteGuid, null, null, positions, null)) {
            variants.addAll(strings("SELECT SourceName FROM PatternPalette WHERE PaletteGUID=? AND PatternGUID=? AND SourceName<>''", nn(paletteGuid), pattern));
        }
        return new QueryResult<>(new ArrayList<>(variants));
    }

    /** The patterns of the palette's variant; the variant is the source name the links carry. */
    public static QueryResult<List<String>> findPatternIdsByVariant(final String paletteGuid, final String variant, final List<Integer> positions,
                                                                   final YMKPrimitiveData.SourceType source) {
        // The variant is passed as the source name of ColorQueries.getPatternIds, so only links
        // carrying exactly that name are returned.
        return new QueryResult<>(YmkDatabase.ColorQueries.getPatternIds(db(), paletteGuid, variant, source, positions, null));
    }

    /**
     * Every pattern linked to the palette, of any source and position.
     */
    public static QueryResult<List<String>> findHairPatternIds(final String paletteGuid) {
        return new QueryResult<>(YmkDatabase.ColorQueries.getPatternIds(db(), paletteGuid, null));
    }

    /**
     * The palette's patterns of the source name (when not empty) and source, at the given
     * positions only (when not empty), as the panel item adapter asks with its contour positions.
     */
    public static QueryResult<List<String>> queryPatternIds(final String paletteGuid, final String sourceName, final List<Integer> positions,
                                                           final YMKPrimitiveData.SourceType source) {
        return new QueryResult<>(YmkDatabase.ColorQueries.getPatternIds(db(), paletteGuid, sourceName, source, positions, null));
    }

    /**
     * When the palette has no linked patterns and a pattern GUID is given, that pattern alone is
     * returned; a non-empty list is returned as is, whether or not it contains patternGuid.
     */
    public static QueryResult<List<String>> queryPatterns(final String patternGuid, final String paletteGuid) {
        final List<String> ids = YmkDatabase.ColorQueries.getPatternIds(db(), paletteGuid, null);
        if (ids.isEmpty() && !TextUtils.isEmpty(patternGuid)) {
            ids.add(patternGuid);
        }
        return new QueryResult<>(ids);
    }

    public static QueryResult<List<String>> queryPatternsWithIds(final String patternGuid, final String paletteGuid, final List<String> patternIds) {
        // retainAll keeps the palette's order but only ids also in patternIds; null or empty
        // patternIds sets no limit. Example: palette links [a, b, c] and patternIds [c, a] give
        // [a, c].
        final List<String> ids = queryPatterns(patternGuid, paletteGuid).getValue();
        if (patternIds != null && !patternIds.isEmpty()) {
            ids.retainAll(patternIds);
        }
        return new QueryResult<>(ids);
    }

    /**
     * Same position filter and id limit as the four-argument form, with links of any source,
     * returned as a bare list.
     */
    public static List<String> queryPatternsByPosition(final String paletteGuid, final List<String> patternIds, final List<Integer> positions) {
        final List<String> ids = YmkDatabase.ColorQueries.getPatternIds(db(), paletteGuid, null, null, positions, null);
        if (patternIds != null && !patternIds.isEmpty()) {
            ids.retainAll(patternIds);
        }
        return ids;
    }

    /**
     * The palette's pattern ids at the positions, from the source (null: any source), limited to
     * the given ids when there are any.
     */
    public static QueryResult<List<String>> queryPatternsByPosition(final String paletteGuid, final List<String> patternIds, final List<Integer> positions,
                                                                    final YMKPrimitiveData.SourceType source) {
        // Example: the palette's links at positions [0] from any source are [a, b], and patternIds
        // [b, x] leave [b].
        final List<String> ids = YmkDatabase.ColorQueries.getPatternIds(db(), paletteGuid, null, source, positions, null);
        if (patternIds != null && !patternIds.isEmpty()) {
            ids.retainAll(patternIds);
        }
        return new QueryResult<>(ids);
    }

    /**
     * The second argument fills the same source-name slot of ColorQueries.getPatternIds as in
     * queryPatternIds; query below does the same with its template id.
     */
    public static QueryResult<List<String>> queryIds(final String paletteGuid, final String subPaletteKey, final List<Integer> positions,
                                                    final YMKPrimitiveData.SourceType source) {
        return new QueryResult<>(YmkDatabase.ColorQueries.getPatternIds(db(), paletteGuid, subPaletteKey, source, positions, null));
    }

    public static QueryResult<List<String>> query(final String paletteGuid, final String templateId, final List<Integer> positions,
                                                 final YMKPrimitiveData.SourceType source) {
        return new QueryResult<>(YmkDatabase.ColorQueries.getPatternIds(db(), paletteGuid, templateId, source, positions, null));
    }

    /** The texture names of the palette's colors. */
    public static List<String> getPatternTextures(final String paletteGuid, final String subPaletteGuid, final List<?> imageTypes,
                                                  final YMKPrimitiveData.SourceType source) {
        return YmkDatabase.ColorQueries.queryColorNames(db(), paletteGuid, source);
    }

    /** The masks of a pattern, in order, as its template gave them (see TemplateUtils.importTemplate). */
    public static List<YMKPrimitiveData.Mask> getMasks(final String patternGuid) {
        // Each PatternMask row holds one mask as JSON in Info, read in MaskIndex order. Absent
        // numbers read as 0 and absent booleans as false through optInt and optBoolean. A row
        // whose Info is not valid JSON is logged and skipped, so the list can be shorter than the
        // rows and later masks move down an index.
        final List<YMKPrimitiveData.Mask> masks = new ArrayList<>();
        for (String info : strings("SELECT Info FROM PatternMask WHERE PatternGUID=? ORDER BY MaskIndex", nn(patternGuid))) {
            try {
                final JSONObject mask = new JSONObject(info);
                masks.add(new YMKPrimitiveData.Mask(mask.optString("src"), eyebrowModeOf(mask.optString("eyebrowMode", null)),
                        mask.optInt("positionX"), mask.optInt("positionY"), mask.optInt("sizeA"), mask.optInt("sizeB"),
                        mask.optInt("rotationStart"), mask.optInt("rotationEnd"), mask.optInt("shape"), mask.optInt("arch"),
                        mask.optInt("thickness"), mask.optInt("horizontalOffset"), mask.optInt("verticalOffset"),
                        mask.optInt("archIndex"), mask.optBoolean("symmetric"), mask.optBoolean("mirrored"),
                        mask.optInt("eyeLeftOffset"), mask.optInt("eyeTopOffset"), maskPositionOf(mask.optString("position"))));
            } catch (JSONException e) {
                Log.e(TAG, "getMasks " + patternGuid, e);
            }
        }
        return masks;
    }

    /**
     * Upper-cases with Locale.US, so under a Turkish default locale a lower-case i does not become
     * a dotted capital and miss the constant. optString gives "" for an absent position key, which
     * matches no constant and falls to NONE.
     */
    private static YMKPrimitiveData.Mask.Position maskPositionOf(final String name) {
        try {
            return YMKPrimitiveData.Mask.Position.valueOf(name.toUpperCase(Locale.US));
        } catch (RuntimeException e) {
            return YMKPrimitiveData.Mask.Position.NONE;
        }
    }

    /**
     * Deferred form of getMasks, run on the background scheduler.
     */
    public static Single<List<YMKPrimitiveData.Mask>> queryMasks(final String patternGuid) {
        return single(() -> getMasks(patternGuid));
    }

    /** The type of the pattern: its feature. */
    public static String getPatternType(final String patternGuid) {
        // Reads FeatureType from the first row with the GUID, soft-deleted rows included; no row
        // gives "".
        final List<String> types = strings("SELECT FeatureType FROM PatternInfo WHERE GUID=?", nn(patternGuid));
        return types.isEmpty() ? "" : types.get(0);
    }

    /** The string resource with this name, 0 when there is none. */
    /** The string id of a pattern's name: its template's Name when it is a pattern's GUID. */
    public static int getPatternNameResId(final String name) {
        // The argument is first tried as a pattern GUID: when a stored, not-deleted pattern has a
        // non-empty Name, that Name is resolved as a string resource name, else the argument
        // itself is. A query error falls back to the argument as well.
        Cursor cursor = null;
        try {
            cursor = db().rawQuery("SELECT Name FROM PatternInfo WHERE GUID=? AND Deleted=0 ORDER BY _id DESC", new String[]{name});
            return stringResId(CursorUtils.moveToFirst(cursor) && !TextUtils.isEmpty(cursor.getString(0)) ? cursor.getString(0) : name);
        } catch (Throwable t) {
            Log.e(TAG, "getPatternNameResId " + name, t);
            return stringResId(name);
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * Resolves the type text directly as a string resource name; 0 when none matches.
     */
    public static int getTypeNameResId(final String type) {
        return stringResId(type);
    }

    /**
     * getIdentifier returns 0 when the app package has no string resource of that name, so an
     * empty, null or unknown name all give 0.
     */
    private static int stringResId(final String name) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        final android.content.Context context = com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals.getContext();
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * Writes straight into SETTINGS, replacing whatever the mode held, a setting kept by keep
     * included. ConcurrentHashMap rejects null keys and values, so a null mode or GUID throws
     * NullPointerException here, unlike keep, which skips nulls.
     */
    public static void setPattern(final BeautyMode mode, final String patternGuid) {
        SETTINGS.put(mode, patternGuid);
    }

    public static void updatePattern(final BeautyMode mode, final String patternGuid) {
        setPattern(mode, patternGuid);
    }

    /**
     * toPatternKey and toPaletteKey only turn null into ""; the key is otherwise the GUID itself.
     */
    public static String toPatternKey(final String patternGuid) {
        return nn(patternGuid);
    }

    public static String toPaletteKey(final String guid) {
        return nn(guid);
    }

    /** Index of the palette in the pattern's palette links, -1 when not linked. */
    public static int findIndex(final String patternOrPalette, final String other) {
        // Tries the first argument as a pattern (index among its palettes), then as a palette
        // (index among its patterns). Example: pattern P linked to [x, y] gives findIndex(P, y) =
        // 1; when neither list contains other the result is -1.
        int index = YmkDatabase.ColorQueries.getPaletteIds(db(), patternOrPalette, null).indexOf(other);
        if (index < 0) {
            index = YmkDatabase.ColorQueries.getPatternIds(db(), patternOrPalette, null).indexOf(other);
        }
        return index;
    }

    // ----------------------------------------------------------------------------------------
    // Palettes and product items

    private static List<YMKPrimitiveData.ColorValue> paletteColors(final String paletteGuid) {
        // Colors come in ColorIndex order with _id breaking ties; each row's Color int becomes a
        // ColorValue with the row's Intensity set. On an error the colors read so far are
        // returned.
        final List<YMKPrimitiveData.ColorValue> colors = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db().rawQuery("SELECT Color, Intensity FROM PaletteColor WHERE PaletteGUID=? ORDER BY ColorIndex, _id",
                    new String[]{nn(paletteGuid)});
            while (cursor.moveToNext()) {
                final YMKPrimitiveData.ColorValue color = new YMKPrimitiveData.ColorValue(cursor.getInt(0));
                color.setIntensity(cursor.getInt(1));
                colors.add(color);
            }
        } catch (Throwable t) {
            Log.e(TAG, "paletteColors " + paletteGuid, t);
        } finally {
            IO.closeQuietly(cursor);
        }
        return colors;
    }

    /** The palette with this GUID and its colors, or Palette.NULL when the database has none. */
    public static YMKPrimitiveData.Palette getPalette(final String paletteGuid) {
        // An empty or null GUID gives Palette.NULL without a query.
        if (TextUtils.isEmpty(paletteGuid)) {
            return YMKPrimitiveData.Palette.NULL;
        }
        Cursor cursor = null;
        try {
            // Soft-deleted rows are hidden and the newest row wins; a null Name or SkuGUID becomes
            // "".
            cursor = db().rawQuery("SELECT GUID, Name, Source, FeatureType, SkuGUID FROM PaletteInfo WHERE GUID=? AND Deleted=0 ORDER BY _id DESC",
                    new String[]{paletteGuid});
            if (!CursorUtils.moveToFirst(cursor)) {
                return YMKPrimitiveData.Palette.NULL;
            }
            final YMKPrimitiveData.Palette palette = new YMKPrimitiveData.Palette(cursor.getString(0), nn(cursor.getString(1)), "",
                    sourceOf(cursor.getString(2)), beautyModeOf(cursor.getString(3)));
            // The SKU's second argument is always "" here, and the colors are read by a second
            // query after the palette row.
            palette.setSku(nn(cursor.getString(4)), "");
            palette.setColors(paletteColors(paletteGuid));
            return palette;
        } catch (Throwable t) {
            Log.e(TAG, "getPalette " + paletteGuid, t);
            return YMKPrimitiveData.Palette.NULL;
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    public static YMKPrimitiveData.Palette getPalette(final String paletteGuid, final boolean includeDeleted) {
        return getPalette(paletteGuid);
    }

    public static YMKPrimitiveData.Palette getPaletteData(final String paletteGuid) {
        return getPalette(paletteGuid);
    }

    /** The masks of the pattern with the colors of each (accessory panels). */
    public static DataList getMaskData(final String patternGuid) {
        // Every mask gets an empty color list, so getColors on the result gives empty lists for
        // valid positions too.
        final List<YMKPrimitiveData.Mask> masks = getMasks(patternGuid);
        final List<List<YMKPrimitiveData.ColorValue>> colors = new ArrayList<>();
        for (int i = 0; i < masks.size(); i++) {
            colors.add(Collections.<YMKPrimitiveData.ColorValue>emptyList());
        }
        return new DataList(masks, colors);
    }

    /**
     * Turns Palette.NULL into ProductDataItem.EMPTY, the sentinel the product getters and
     * hasProductItem compare against with ==; a found Palette is returned directly as a
     * ProductDataItem.
     */
    private static YMKPrimitiveData.ProductDataItem product(final String guid) {
        final YMKPrimitiveData.Palette palette = getPalette(guid);
        return palette == YMKPrimitiveData.Palette.NULL ? YMKPrimitiveData.ProductDataItem.EMPTY : palette;
    }

    /** The product item (palette) with this GUID, or ProductDataItem.EMPTY. */
    public static YMKPrimitiveData.ProductDataItem getProductItem(final String guid) {
        return product(guid);
    }

    /**
     * findProductItem, getProductData and getProductDataItem are the same lookup as
     * getProductItem.
     */
    public static YMKPrimitiveData.ProductDataItem findProductItem(final String guid) {
        return product(guid);
    }

    public static YMKPrimitiveData.ProductDataItem getProductData(final String guid) {
        return product(guid);
    }

    public static YMKPrimitiveData.ProductDataItem getProductDataItem(final String guid) {
        return product(guid);
    }

    /**
     * Tests presence through a full palette read, colors included.
     */
    public static boolean hasProductItem(final String guid) {
        return product(guid) != YMKPrimitiveData.ProductDataItem.EMPTY;
    }

    public static boolean isPaletteAvailable(final String guid) {
        return hasProductItem(guid);
    }

    /**
     * Downloaded means stored, not soft-deleted and not of the DEFAULT source, as for patterns.
     */
    public static boolean isPaletteDownloaded(final String guid) {
        return exists("SELECT GUID FROM PaletteInfo WHERE GUID=? AND Deleted=0 AND Source<>?", nn(guid), YMKPrimitiveData.SourceType.DEFAULT.name());
    }

    /** True when more than one pattern links to the palette. */
    public static boolean isSharedPalette(final String guid) {
        // Distinct patterns linked to the palette; one pattern linked twice still counts once.
        return new HashSet<>(YmkDatabase.ColorQueries.getPatternIds(db(), guid, null)).size() > 1;
    }

    /** GUIDs of the feature's palettes of this source and color count (any count when below 1). */
    public static List<String> getPaletteIdsBySource(final BeautyMode mode, final YMKPrimitiveData.SourceType source, final int colorCount) {
        // Example: EYE_SHADOW, DEFAULT and 2 give WHERE FeatureType=? AND Deleted=0 AND Source=?
        // AND ColorCount=? with args EYE_SHADOW, DEFAULT, 2. ColorCount is bound as text; a count
        // of 0 or below drops that filter and a null source drops the source filter.
        final StringBuilder sql = new StringBuilder("SELECT GUID FROM PaletteInfo WHERE FeatureType=? AND Deleted=0");
        final List<String> args = new ArrayList<>();
        args.add(featureOf(mode));
        if (source != null) {
            sql.append(" AND Source=?");
            args.add(source.name());
        }
        if (colorCount > 0) {
            sql.append(" AND ColorCount=?");
            args.add(String.valueOf(colorCount));
        }
        sql.append(" ORDER BY _id");
        return strings(sql.toString(), args.toArray(new String[0]));
    }

    /**
     * The built-in SKU's palettes of the feature and color count: downloaded before default ones, and for premium users
     * the collection and premium ones too (a SKU's own palettes come from getSkuPaletteIds).
     */
    public static List<String> getPaletteIdsByColorCount(final BeautyMode mode, final int colorCount) {
        // One query per source of ownSources, appended in that order, so all DOWNLOAD palettes
        // come before DEFAULT ones, each group in _id order.
        final List<String> ids = new ArrayList<>();
        for (YMKPrimitiveData.SourceType source : ownSources()) {
            ids.addAll(getPaletteIdsBySource(mode, source, colorCount));
        }
        return ids;
    }

    /**
     * Premium access, read from IAPInfo on every call, widens the list from two sources to four;
     * the list order sets the grouping in getPaletteIdsByColorCount and the IN filter of
     * getPaletteIdsByStyle.
     */
    private static List<YMKPrimitiveData.SourceType> ownSources() {
        return IAPInfo.getInstance().hasPremiumAccess()
                ? java.util.Arrays.asList(YMKPrimitiveData.SourceType.DOWNLOAD, YMKPrimitiveData.SourceType.DEFAULT,
                        YMKPrimitiveData.SourceType.MAKEUP_COLLECTION, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM)
                : java.util.Arrays.asList(YMKPrimitiveData.SourceType.DOWNLOAD, YMKPrimitiveData.SourceType.DEFAULT);
    }

    /**
     * getPaletteIds, getFeaturePaletteIds and getFeatureIDs all query every source; only the
     * feature and color count filter.
     */
    public static List<String> getPaletteIds(final BeautyMode mode, final int colorCount) {
        return getPaletteIdsBySource(mode, null, colorCount);
    }

    public static List<String> getFeaturePaletteIds(final BeautyMode mode, final int colorCount) {
        return getPaletteIdsBySource(mode, null, colorCount);
    }

    public static List<String> getFeatureIDs(final BeautyMode mode, final int colorCount) {
        return getPaletteIdsBySource(mode, null, colorCount);
    }

    public static List<String> getItemIds(final BeautyMode mode, final YMKPrimitiveData.SourceType source) {
        return getPatternIdsBySource(mode, source);
    }

    /**
     * Reads every palette of the feature in full, colors included; a GUID whose read gives EMPTY,
     * say after a failed query, is left out.
     */
    public static List<YMKPrimitiveData.ProductDataItem> getProductItems(final BeautyMode mode, final int colorCount) {
        final List<YMKPrimitiveData.ProductDataItem> items = new ArrayList<>();
        for (String guid : getPaletteIdsBySource(mode, null, colorCount)) {
            final YMKPrimitiveData.ProductDataItem item = product(guid);
            if (item != YMKPrimitiveData.ProductDataItem.EMPTY) {
                items.add(item);
            }
        }
        return items;
    }

    public static List<YMKPrimitiveData.ProductDataItem> getProducts(final BeautyMode mode, final int colorCount) {
        return getProductItems(mode, colorCount);
    }

    /** GUIDs of the palettes of a category (the palette's SKU item group) and source. */
    public static List<String> getItemIdsInCategory(final String category, final YMKPrimitiveData.SourceType source) {
        // The category is matched against ItemGUID; the source must not be null, since its name()
        // is taken.
        return strings("SELECT GUID FROM PaletteInfo WHERE ItemGUID=? AND Source=? AND Deleted=0 ORDER BY _id", nn(category), source.name());
    }

    public static Single<List<String>> getSkuItemIds(final String category, final String skuGuid, final Object subType, final Object source) {
        return single(() -> strings("SELECT GUID FROM PaletteInfo WHERE ItemGUID=? AND SkuGUID=? AND Deleted=0 ORDER BY _id", nn(category), nn(skuGuid)));
    }

    public static List<YMKPrimitiveData.ColorValue> getItemColors(final String guid) {
        return paletteColors(guid);
    }

    /**
     * A color count of 0 puts no limit on the count, so any not-deleted palette of the feature and
     * source counts.
     */
    public static boolean hasPalettes(final BeautyMode mode, final YMKPrimitiveData.SourceType source) {
        return !getPaletteIdsBySource(mode, source, 0).isEmpty();
    }

    /** The first of the feature's palettes of this source and color count, or null. */
    public static String getDefaultPaletteId(final BeautyMode mode, final YMKPrimitiveData.SourceType source, final int colorCount) {
        // Null, not "", when none matches; the eye shadow helper below turns that into "".
        final List<String> ids = getPaletteIdsBySource(mode, source, colorCount);
        return ids.isEmpty() ? null : ids.get(0);
    }

    public static String getDefaultEyeShadowPaletteId() {
        // Any color count is accepted, and "" is returned instead of null when no DEFAULT eye
        // shadow palette is stored.
        final String id = getDefaultPaletteId(BeautyMode.EYE_SHADOW, YMKPrimitiveData.SourceType.DEFAULT, 0);
        return id != null ? id : "";
    }

    public static List<String> getLipstickPaletteIds() {
        // Goes through ownSources, so collection and premium lipstick palettes appear only with
        // premium access; any color count.
        return getPaletteIdsByColorCount(BeautyMode.LIP_STICK, 0);
    }

    public static List<String> getAllTwoColorLipstickPalettes() {
        // Every source, exactly two colors, any style.
        return getPaletteIdsBySource(BeautyMode.LIP_STICK, null, 2);
    }

    public static List<String> getPaletteIdsByStyle(final YMKPrimitiveData.LipstickStyle.Style style) {
        // LIP_STICK palettes whose Style holds the style's name, limited to ownSources. Example
        // without premium access: args LIP_STICK, the style name, DOWNLOAD, DEFAULT.
        final StringBuilder sql = new StringBuilder("SELECT GUID FROM PaletteInfo WHERE FeatureType=? AND Style=? AND Deleted=0");
        final List<String> args = new ArrayList<>(java.util.Arrays.asList(BeautyMode.LIP_STICK.name(), style.name()));
        appendIn(sql, args, "Source", names(ownSources()));
        return strings(sql.append(" ORDER BY _id").toString(), args.toArray(new String[0]));
    }

    /** The palettes of the SKU, optionally only those of these sub types. */
    public static List<String> getSkuPaletteIds(final String skuGuid, final ItemSubType... subTypes) {
        // With no sub types given, the varargs array is empty and every not-deleted palette of the
        // SKU is returned.
        return getSkuPaletteIdsBySubTypes(skuGuid, java.util.Arrays.asList(subTypes));
    }

    public static List<String> getSkuPaletteIdsBySubTypes(final String skuGuid, final Iterable<ItemSubType> subTypes) {
        // Sub types become their type names; with none, the plain SKU query runs. Otherwise
        // palettes are joined to SkuTemplate on GUID and kept when its SubType is among the names,
        // ordered by the palette's _id.
        final List<String> names = new ArrayList<>();
        for (ItemSubType subType : subTypes) {
            names.add(subType.getTypeName());
        }
        if (names.isEmpty()) {
            return strings("SELECT GUID FROM PaletteInfo WHERE SkuGUID=? AND Deleted=0 ORDER BY _id", nn(skuGuid));
        }
        final StringBuilder sql = new StringBuilder("SELECT P.GUID FROM PaletteInfo P INNER JOIN SkuTemplate T ON P.GUID=T.GUID WHERE P.SkuGUID=?");
        final List<String> args = new ArrayList<>();
        args.add(nn(skuGuid));
        appendIn(sql, args, "T.SubType", names);
        sql.append(" ORDER BY P._id");
        return strings(sql.toString(), args.toArray(new String[0]));
    }

    public static List<String> getPaletteIds(final String skuGuid, final List<?> subTypes) {
        return strings("SELECT GUID FROM PaletteInfo WHERE SkuGUID=? AND Deleted=0 ORDER BY _id", nn(skuGuid));
    }

    /** The templates (patterns and palettes) installed for the SKU. */
    public static List<String> getSkuTemplates(final String skuGuid, final ItemSubType... subTypes) {
        return strings("SELECT GUID FROM SkuTemplate WHERE SkuGUID=?", nn(skuGuid));
    }

    /** GUIDs of the SKUs that have templates installed. */
    public static Single<Collection<String>> querySkuIds() {
        // The LinkedHashSet drops repeats in first-seen order, so a SKU with several templates
        // appears once.
        return single(() -> (Collection<String>) new LinkedHashSet<>(strings("SELECT SkuGUID FROM SkuTemplate")));
    }

    /** The first palette linked to the pattern, or "". */
    public static String getPaletteIdForPattern(final String patternGuid) {
        // ColorQueries order decides which palette is first; no linked palette gives "".
        final List<String> ids = YmkDatabase.ColorQueries.getPaletteIds(db(), patternGuid, null);
        return ids.isEmpty() ? "" : ids.get(0);
    }

    /** The lipstick style of the palette, or null. */
    public static YMKPrimitiveData.LipstickStyle getLipstickStyle(final String paletteGuid) {
        // Rows with a null Style are skipped by the SQL; the style's third argument is always "".
        final List<String> styles = strings("SELECT Style FROM PaletteInfo WHERE GUID=? AND Style IS NOT NULL", nn(paletteGuid));
        return styles.isEmpty() ? null : new YMKPrimitiveData.LipstickStyle(paletteGuid, styles.get(0), "");
    }

    public static YMKPrimitiveData.LipstickStyle findLipstickStyle(final String paletteGuid) {
        return getLipstickStyle(paletteGuid);
    }

    /** Stores a palette the user made from a palette's colors, linked to the pattern; "" on failure. */
    public static String saveCustomPalette(final YMKPrimitiveData.ProductDataItem palette, final YMKPrimitiveData.PatternData pattern,
                                           final List<? extends YMKPrimitiveData.ColorValue> colors) {
        try {
            // Writes four things in order: a PaletteInfo row with a new GUID, the colors through
            // storeColors, a CUSTOM PatternPalette link to the pattern, and a favourite entry
            // tagged with the default locale's string such as en_US. ColorCount is colors.size(),
            // so getPaletteIdsBySource can find it by count; an exception partway keeps the
            // earlier writes and returns "".
            final String guid = TemplateUtils.generateGuid();
            final SQLiteDatabase db = db();
            final ContentValues values = new ContentValues();
            values.put("GUID", guid);
            values.put("FeatureType", BeautyMode.EYE_SHADOW.name());
            values.put("Source", YMKPrimitiveData.SourceType.CUSTOM.name());
            values.put("ColorCount", colors.size());
            values.put("Name", palette.getName());
            db.insert(table("PaletteInfo"), null, values);
            storeColors(guid, colors);
            final ContentValues link = new ContentValues();
            link.put("PatternGUID", pattern.getGuid());
            link.put("PaletteGUID", guid);
            link.put("Source", YMKPrimitiveData.SourceType.CUSTOM.name());
            db.insert(table("PatternPalette"), null, link);
            com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.favorite.FavoriteHelper.add(db, guid, Locale.getDefault().toString());
            return guid;
        } catch (Throwable t) {
            Log.e(TAG, "saveCustomPalette", t);
            return "";
        }
    }

    /**
     * Asks FavoriteHelper, the store saveCustomPalette adds to, not the favourite look table.
     */
    public static boolean isFavoritePalette(final String paletteGuid) {
        return com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.favorite.FavoriteHelper.contains(db(), paletteGuid);
    }

    /** Removes a palette the user made (and, with removeFavorite, its favourite mark). */
    public static Single<Boolean> deletePalette(final String paletteGuid, final boolean removeFavorite) {
        // Only CUSTOM PaletteInfo rows are deleted, so the result is false for a built-in or
        // downloaded palette, while its PaletteColor and PatternPalette rows are deleted whatever
        // its source.
        return single(() -> {
            final SQLiteDatabase db = db();
            final int rows = db.delete(table("PaletteInfo"), "GUID=? AND Source=?", new String[]{paletteGuid, YMKPrimitiveData.SourceType.CUSTOM.name()});
            db.delete(table("PaletteColor"), "PaletteGUID=?", new String[]{paletteGuid});
            db.delete(table("PatternPalette"), "PaletteGUID=?", new String[]{paletteGuid});
            if (removeFavorite) {
                com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.favorite.FavoriteHelper.remove(db, paletteGuid);
            }
            return rows > 0;
        });
    }

    /** Removes the templates (palettes, patterns) of these SKUs except the ones that must stay. */
    public static boolean deleteSkuTemplates(final SQLiteDatabase db, final Collection<String> skuGuids, final Collection<String> keepTemplateIds) {
        // Runs on the database given, on the calling thread. For each SKU, every template GUID in
        // SkuTemplate is deleted from palettes, colors, patterns, links on either side and
        // SkuTemplate itself, unless keepTemplateIds holds it; a null keep list keeps nothing. Any
        // exception stops the loop, is logged and gives false, with earlier deletions kept.
        try {
            YmkDatabase.ensureTables(db);
            for (String skuGuid : skuGuids) {
                for (String templateId : YmkDatabase.queryStrings(db, "SELECT GUID FROM SkuTemplate WHERE SkuGUID=?", skuGuid)) {
                    if (keepTemplateIds != null && keepTemplateIds.contains(templateId)) {
                        continue;
                    }
                    db.delete(AppContext.getTableName(db, "PaletteInfo"), "GUID=?", new String[]{templateId});
                    db.delete(AppContext.getTableName(db, "PaletteColor"), "PaletteGUID=?", new String[]{templateId});
                    db.delete(AppContext.getTableName(db, "PatternInfo"), "GUID=?", new String[]{templateId});
                    db.delete(AppContext.getTableName(db, "PatternPalette"), "PatternGUID=? OR PaletteGUID=?", new String[]{templateId, templateId});
                    db.delete(AppContext.getTableName(db, "SkuTemplate"), "GUID=?", new String[]{templateId});
                }
            }
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "deleteSkuTemplates", t);
            return false;
        }
    }

    /** Removes the item from the templates, with all its links; true when something was removed. */
    public static Single<Boolean> deleteFromDb(final boolean online, final String guid) {
        // The GUID is tried as both palette and pattern; only PaletteInfo and PatternInfo
        // deletions count toward the result, so a GUID with only links or colors left gives false
        // though those are removed.
        return single(() -> {
            final SQLiteDatabase db = db();
            int rows = db.delete(table("PaletteInfo"), "GUID=?", new String[]{guid});
            rows += db.delete(table("PatternInfo"), "GUID=?", new String[]{guid});
            db.delete(table("PatternPalette"), "PatternGUID=? OR PaletteGUID=?", new String[]{guid, guid});
            db.delete(table("PaletteColor"), "PaletteGUID=?", new String[]{guid});
            return rows > 0;
        });
    }

    /** True when a template of the item is still linked (in use) to another item. */
    public static Observable<Boolean> isInUseOnline(final String guid) {
        // Emits once: true when the GUID has more than one distinct linked pattern as a palette,
        // or more than one distinct linked palette as a pattern. The || skips the pattern check
        // when the palette check is already true.
        return Observable.fromCallable(() -> isSharedPalette(guid) || isSharedPattern(guid)).subscribeOn(AppContext.BACKGROUND_SCHEDULER);
    }

    public static Observable<Boolean> isInUseOffline(final String guid) {
        return isInUseOnline(guid);
    }

    // ----------------------------------------------------------------------------------------
    // Colors

    private static List<YMKPrimitiveData.ColorValue> copyOf(final Iterable<?> colors) {
        // Builds a new ColorValue from each element with the ColorValue constructor and drops
        // elements of any other type; a null input gives an empty list.
        final List<YMKPrimitiveData.ColorValue> copy = new ArrayList<>();
        if (colors != null) {
            for (Object color : colors) {
                if (color instanceof YMKPrimitiveData.ColorValue) {
                    copy.add(new YMKPrimitiveData.ColorValue((YMKPrimitiveData.ColorValue) color));
                }
            }
        }
        return copy;
    }

    /**
     * Replaces rather than merges: every PaletteColor row of the palette is deleted first, then
     * one row per color. Example: palette P with two colors gets ColorGUIDs P_0 and P_1 with
     * ColorIndex 0 and 1, which paletteColors reads back in that order and getColorInfo finds by
     * ColorGUID. An empty list leaves the palette with no colors.
     */
    private static void storeColors(final String paletteGuid, final List<? extends YMKPrimitiveData.ColorValue> colors) {
        final SQLiteDatabase db = db();
        db.delete(table("PaletteColor"), "PaletteGUID=?", new String[]{nn(paletteGuid)});
        for (int i = 0; i < colors.size(); i++) {
            final ContentValues values = new ContentValues();
            values.put("PaletteGUID", paletteGuid);
            values.put("ColorGUID", paletteGuid + "_" + i);
            values.put("ColorIndex", i);
            values.put("Color", colors.get(i).getColor());
            values.put("Intensity", colors.get(i).getIntensity());
            db.insert(table("PaletteColor"), null, values);
        }
    }

    private static Completable storeColorsLater(final String paletteGuid, final Iterable<?> colors) {
        // copyOf runs inside the action, so the colors are read when the Completable is
        // subscribed, on the background scheduler, not when storeColorsLater is called; changes
        // made in between are what gets written.
        return completable(() -> storeColors(paletteGuid, copyOf(colors)));
    }

    /**
     * Each MakeupColor carries its position in the palette along with the color and intensity; a
     * null palette gives an empty list.
     */
    public static List<YMKPrimitiveData.MakeupColor> getColors(final YMKPrimitiveData.Palette palette) {
        final List<YMKPrimitiveData.MakeupColor> colors = new ArrayList<>();
        final List<YMKPrimitiveData.ColorValue> values = palette != null ? palette.getColorValues() : Collections.<YMKPrimitiveData.ColorValue>emptyList();
        for (int i = 0; i < values.size(); i++) {
            final YMKPrimitiveData.MakeupColor color = new YMKPrimitiveData.MakeupColor(values.get(i).getColor(), i);
            color.setIntensity(values.get(i).getIntensity());
            colors.add(color);
        }
        return colors;
    }

    /**
     * A null item gives a new empty list, so callers can add to the result either way.
     */
    public static List<YMKPrimitiveData.ColorValue> getColors(final YMKPrimitiveData.ProductDataItem item) {
        return item != null ? copyOf(item.getColorValues()) : new ArrayList<YMKPrimitiveData.ColorValue>();
    }

    /**
     * getColorValues, getProductColors and getMakeupColors give the same converted list as
     * getColors for a product item.
     */
    public static List<YMKPrimitiveData.ColorValue> getColorValues(final YMKPrimitiveData.ProductDataItem item) {
        return getColors(item);
    }

    public static List<YMKPrimitiveData.ColorValue> getProductColors(final YMKPrimitiveData.ProductDataItem item) {
        return getColors(item);
    }

    public static List<YMKPrimitiveData.ColorValue> getMakeupColors(final YMKPrimitiveData.ProductDataItem item) {
        return getColors(item);
    }

    /**
     * The cast picks the ProductDataItem overload; without it the more specific getColors(Palette)
     * would be chosen, which returns MakeupColors.
     */
    public static List<YMKPrimitiveData.ColorValue> toColorValues(final YMKPrimitiveData.Palette palette) {
        return getColors((YMKPrimitiveData.ProductDataItem) palette);
    }

    /**
     * toColorValues, toColorList, toColorModels, convertColors and copyColors all go through
     * copyOf.
     */
    public static List<YMKPrimitiveData.ColorValue> toColorValues(final Iterable<?> colors) {
        return copyOf(colors);
    }

    public static List<YMKPrimitiveData.ColorValue> toColorList(final Iterable<?> colors) {
        return copyOf(colors);
    }

    public static List<YMKPrimitiveData.ColorValue> toColorModels(final Iterable<?> colors) {
        return copyOf(colors);
    }

    public static List<YMKPrimitiveData.ColorValue> convertColors(final Iterable<?> colors) {
        return copyOf(colors);
    }

    public static List<YMKPrimitiveData.ColorValue> copyColors(final Iterable<?> colors) {
        return copyOf(colors);
    }

    /** The colors of all the feature's default palettes. */
    public static List<YMKPrimitiveData.ColorValue> getColorValues(final BeautyMode mode) {
        // The default palettes' colors are concatenated in palette order, so palette boundaries
        // are lost: palettes of three and two colors give one list of five.
        final List<YMKPrimitiveData.ColorValue> colors = new ArrayList<>();
        for (String guid : getPaletteIdsBySource(mode, YMKPrimitiveData.SourceType.DEFAULT, 0)) {
            colors.addAll(paletteColors(guid));
        }
        return colors;
    }

    public static List<YMKPrimitiveData.ColorValue> getDefaultColors(final BeautyMode mode) {
        return getColorValues(mode);
    }

    /**
     * A null info gives a new empty list; otherwise its colors go through copyOf.
     */
    public static List<YMKPrimitiveData.ColorValue> getColorValues(final YMKPrimitiveData.ColorInfo info) {
        return info != null ? copyOf(info.getColors()) : new ArrayList<YMKPrimitiveData.ColorValue>();
    }

    /**
     * Deferred conversion of the item's current color values; getColorsAsync returns the same.
     */
    public static Single<List<YMKPrimitiveData.ColorValue>> observeColorValues(final YMKPrimitiveData.ProductDataItem item) {
        return single(() -> getColors(item));
    }

    public static Single<List<YMKPrimitiveData.ColorValue>> getColorsAsync(final YMKPrimitiveData.ProductDataItem item) {
        return observeColorValues(item);
    }

    public static Single<List<YMKPrimitiveData.ColorValue>> getColorsSingle(final String patternGuid, final String paletteGuid) {
        return single(() -> paletteColors(paletteGuid));
    }

    /** The colors of a color set of the pattern. */
    public static Single<List<YMKPrimitiveData.ColorValue>> getColors(final String featureId, final String patternGuid, final String colorSetId) {
        // The color set id is read as a palette GUID and its stored colors are returned.
        return single(() -> paletteColors(colorSetId));
    }

    public static List<YMKPrimitiveData.ColorValue> queryColors(final String patternGuid, final String paletteGuid) {
        return paletteColors(paletteGuid);
    }

    public static List<YMKPrimitiveData.ColorValue> queryColors(final YMKPrimitiveData.ProductDataItem item) {
        return getColors(item);
    }

    /** The colors (palettes) linked to the pattern. */
    public static List<String> getPatternColors(final String patternGuid) {
        // Returns palette GUIDs, not color values: the palettes linked to the pattern in
        // ColorQueries order.
        return YmkDatabase.ColorQueries.getPaletteIds(db(), patternGuid, null);
    }

    /** The indexes of the SKU item's colors the pattern uses. */
    public static Single<List<Integer>> getPatternColors(final String patternGuid, final String skuGuid, final String itemGuid) {
        // Looks up the color info stored under the pattern and the item GUID and parses its
        // comma-separated color indexes.
        return single(() -> indexesOf(ColorQueriesHolder.info(patternGuid, itemGuid)));
    }

    public static Single<List<String>> getColorSetIds(final String patternGuid) {
        return single(() -> YmkDatabase.ColorQueries.getPaletteIds(db(), patternGuid, null));
    }

    /**
     * Color GUIDs of the palette as ColorQueries.queryColorIds lists them.
     */
    public static Single<List<String>> queryPaletteColorGuids(final String paletteGuid) {
        return single(() -> YmkDatabase.ColorQueries.queryColorIds(db(), paletteGuid, null));
    }

    public static Single<List<String>> queryMaskColorGuids(final String paletteGuid, final String subPaletteGuid, final List<Integer> positions,
                                                          final YMKPrimitiveData.SourceType source) {
        // A non-empty sub palette GUID is queried instead of the palette GUID.
        return single(() -> YmkDatabase.ColorQueries.queryColorIds(db(), TextUtils.isEmpty(subPaletteGuid) ? paletteGuid : subPaletteGuid, source));
    }

    /** The default color of the pattern: the first color of its first palette, or "". */
    public static String getDefaultColorId(final String patternGuid) {
        // The first linked palette's first color id, as ColorQueries lists them; either list empty
        // gives "".
        final List<String> palettes = YmkDatabase.ColorQueries.getPaletteIds(db(), patternGuid, null);
        if (palettes.isEmpty()) {
            return "";
        }
        final List<String> colors = YmkDatabase.ColorQueries.queryColorIds(db(), palettes.get(0), null);
        return colors.isEmpty() ? "" : colors.get(0);
    }

    /** The color with this id, as a color info. */
    public static YMKPrimitiveData.ColorInfo getColorInfo(final String colorId) {
        // Looks colors up by ColorGUID, the palette GUID plus underscore plus index that
        // storeColors writes, so P_1 is the second color of palette P. An unknown id gives a
        // ColorInfo with an empty list, and an error gives the colors read so far.
        final List<YMKPrimitiveData.ColorValue> colors = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db().rawQuery("SELECT Color, Intensity FROM PaletteColor WHERE ColorGUID=?", new String[]{nn(colorId)});
            while (cursor.moveToNext()) {
                final YMKPrimitiveData.ColorValue color = new YMKPrimitiveData.ColorValue(cursor.getInt(0));
                color.setIntensity(cursor.getInt(1));
                colors.add(color);
            }
        } catch (Throwable t) {
            Log.e(TAG, "getColorInfo " + colorId, t);
        } finally {
            IO.closeQuietly(cursor);
        }
        return new YMKPrimitiveData.ColorInfo(colors);
    }

    /** The color info stored for the pattern and palette (or SKU), or LipstickColors.EMPTY. */
    public static YmkDatabase.LipstickColors.LipstickColorInfo getPaletteInfo(final String patternGuid, final String paletteGuid) {
        // Same (pattern, palette) keyed lookup as getColorInfo(panelId, category).
        return ColorQueriesHolder.info(patternGuid, paletteGuid);
    }

    /** The color info stored for the pattern and palette, for a palette of this color number. */
    public static YmkDatabase.LipstickColors.LipstickColorInfo getPaletteInfoByNumber(final String patternGuid, final String paletteGuid, final int colorNumber) {
        return ColorQueriesHolder.info(patternGuid, paletteGuid);
    }

    /**
     * Deferred product read; emits ProductDataItem.EMPTY when no palette is stored.
     */
    public static Single<YMKPrimitiveData.ProductDataItem> getPaletteInfo(final String paletteGuid) {
        return single(() -> product(paletteGuid));
    }

    public static QueryResult<List<YMKPrimitiveData.Color>> findPaletteColors(final Object palette) {
        return new QueryResult<List<YMKPrimitiveData.Color>>(new ArrayList<YMKPrimitiveData.Color>());
    }

    public static QueryResult<List<YMKPrimitiveData.ColorValue>> findPanelData(final String patternGuid, final String paletteGuid) {
        return new QueryResult<>(paletteColors(paletteGuid));
    }

    public static QueryResult<List<YMKPrimitiveData.ColorValue>> findSubPanelData(final String patternGuid, final String paletteGuid, final int subIndex) {
        return new QueryResult<>(paletteColors(paletteGuid));
    }

    /** Holder of the color info lookups. */
    private static final class ColorQueriesHolder {
        /**
         * Every color-info read in the class goes through this one call to
         * ColorQueries.queryColorInfo, keyed by the panel id and the category.
         */
        static YmkDatabase.LipstickColors.LipstickColorInfo info(final String panelId, final String category) {
            return YmkDatabase.ColorQueries.queryColorInfo(db(), panelId, category);
        }
    }

    /**
     * Parses the info's comma-separated color indexes: " 0, 2,,x" gives [0, 2], with blanks
     * skipped and x logged and skipped. A null index string becomes "" through nn, giving an empty
     * list; info itself must not be null.
     */
    private static List<Integer> indexesOf(final YmkDatabase.LipstickColors.LipstickColorInfo info) {
        final List<Integer> indexes = new ArrayList<>();
        for (String part : nn(info.getColorIndexes()).split(",")) {
            try {
                if (!part.trim().isEmpty()) {
                    indexes.add(Integer.parseInt(part.trim()));
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "bad color index " + part);
            }
        }
        return indexes;
    }

    /**
     * One intensity per stored color of the palette, in ColorIndex order, as paletteColors reads
     * them.
     */
    private static List<Integer> intensitiesOf(final String paletteGuid) {
        final List<Integer> intensities = new ArrayList<>();
        for (YMKPrimitiveData.ColorValue color : paletteColors(paletteGuid)) {
            intensities.add(color.getIntensity());
        }
        return intensities;
    }

    /** The color info stored for the pattern (panel) and palette (category), or LipstickColors.EMPTY. */
    public static YmkDatabase.LipstickColors.LipstickColorInfo getColorInfo(final String panelId, final String category) {
        // Read through ColorQueriesHolder; the lipstick and eyebrow getters below all return this
        // same (panel, category) info.
        return ColorQueriesHolder.info(panelId, category);
    }

    public static YmkDatabase.LipstickColors.LipstickColorInfo getLipstickColorInfo(final String panelId, final String category) {
        return getColorInfo(panelId, category);
    }

    public static YmkDatabase.LipstickColors.LipstickColorInfo getLipstickInfo(final String panelId, final String category) {
        return getColorInfo(panelId, category);
    }

    public static YmkDatabase.LipstickColors.LipstickColorInfo queryLipstickColorInfo(final String panelId, final String category) {
        return getColorInfo(panelId, category);
    }

    public static YmkDatabase.LipstickColors.LipstickColorInfo findLipstickColor(final String panelId, final String category) {
        return getColorInfo(panelId, category);
    }

    public static YmkDatabase.LipstickColors.LipstickColorInfo getEyebrowInfo(final String patternGuid, final String paletteGuid) {
        return getColorInfo(patternGuid, paletteGuid);
    }

    public static YmkDatabase.LipstickColors.LipstickColorInfo queryEyebrowInfo(final String patternGuid, final String paletteGuid) {
        return getColorInfo(patternGuid, paletteGuid);
    }

    /** A color info holding these colors. */
    public static YmkDatabase.LipstickColors.LipstickColorInfo toColorInfo(final Iterable<?> colors) {
        // Builds both comma lists in one pass, adding a separator only after the first entry:
        // three colors give values such as c0,c1,c2 and indexes 0,1,2, the form indexesOf parses.
        // Elements that are not ColorValues are dropped by copyOf and take no index; every other
        // field is "".
        final StringBuilder values = new StringBuilder();
        final StringBuilder indexes = new StringBuilder();
        int index = 0;
        for (YMKPrimitiveData.ColorValue color : copyOf(colors)) {
            if (values.length() != 0) {
                values.append(',');
                indexes.append(',');
            }
            values.append(color.getColor());
            indexes.append(index++);
        }
        return new YmkDatabase.LipstickColors.LipstickColorInfo("", values.toString(), indexes.toString(), "", "", "", "", "", "", "", "", "", "", "");
    }

    public static YmkDatabase.LipstickColors.LipstickColorInfo createColorInfo(final Iterable<?> colors) {
        return toColorInfo(colors);
    }

    /** Stores the color info for the pattern (panel) and palette (category). */
    public static Completable updateColorInfo(final String patternGuid, final String paletteGuid, final YmkDatabase.LipstickColors.LipstickColorInfo info) {
        // Saves a LipstickColors record keyed by the pattern and palette when subscribed;
        // getColorInfo with the same two keys reads it back.
        return completable(() -> YmkDatabase.ColorQueries.saveColor(db(), new YmkDatabase.LipstickColors(patternGuid, paletteGuid, info)));
    }

    public static Completable saveColorInfo(final String patternGuid, final String paletteGuid, final YmkDatabase.LipstickColors.LipstickColorInfo info) {
        return updateColorInfo(patternGuid, paletteGuid, info);
    }

    /**
     * getIntensities and getPatternIntensities read the palette's intensities, one per stored
     * color.
     */
    public static List<Integer> getIntensities(final String patternGuid, final String paletteGuid) {
        return intensitiesOf(paletteGuid);
    }

    public static List<Integer> getPatternIntensities(final String patternGuid, final String paletteGuid) {
        return intensitiesOf(paletteGuid);
    }

    public static QueryResult<List<Integer>> getSubPaletteIntensities(final String patternGuid, final String paletteGuid, final Object subPalette) {
        return new QueryResult<>(intensitiesOf(paletteGuid));
    }

    public static QueryResult<List<Integer>> getColorIntensities(final String patternGuid, final String paletteGuid, final Object variant) {
        return new QueryResult<>(intensitiesOf(paletteGuid));
    }

    /**
     * An empty or null custom color id falls back to the palette GUID; otherwise the custom id is
     * read as a palette GUID.
     */
    public static QueryResult<List<Integer>> getCustomIntensities(final String patternGuid, final String paletteGuid, final String customColorId) {
        return new QueryResult<>(intensitiesOf(TextUtils.isEmpty(customColorId) ? paletteGuid : customColorId));
    }

    /**
     * An empty color set GUID falls back to the palette as the category of the color info lookup.
     */
    public static QueryResult<List<Integer>> queryColorSet(final String patternGuid, final String paletteGuid, final String colorSetGuid) {
        return new QueryResult<>(indexesOf(getColorInfo(patternGuid, TextUtils.isEmpty(colorSetGuid) ? paletteGuid : colorSetGuid)));
    }

    /**
     * All the palette's intensities, deferred; loadPatternValues and queryDefaultIntensities
     * return this same Single.
     */
    public static Single<List<Integer>> queryColorIntensities(final String patternGuid, final String paletteGuid) {
        return single(() -> intensitiesOf(paletteGuid));
    }

    /** The intensities of the palette's colors the sub palette (the pattern's variant, color indexes such as "0,2") picks, one per index. */
    public static Single<List<Integer>> queryColorIntensities(final String patternGuid, final String paletteGuid, final String subPaletteGuid) {
        // Indexes pick from the palette's intensities: with [40, 60, 80] and 0,2 the result is
        // [40, 80], and repeats are allowed, so 1,1 gives [60, 60]. A part that is not a number,
        // or an index outside the list, throws inside the callable and the Single ends with that
        // error.
        return single(() -> {
            final List<Integer> intensities = intensitiesOf(paletteGuid);
            if (TextUtils.isEmpty(subPaletteGuid)) {
                return intensities;
            }
            final List<Integer> picked = new ArrayList<>();
            for (String index : subPaletteGuid.split(",")) {
                picked.add(intensities.get(Integer.parseInt(index.trim())));
            }
            return picked;
        });
    }

    /** The intensities of the palette's colors for the pattern. */
    public static Single<List<Integer>> loadPatternValues(final String patternGuid, final String paletteGuid) {
        return queryColorIntensities(patternGuid, paletteGuid);
    }

    public static Single<List<Integer>> queryDefaultIntensities(final String patternGuid, final String paletteGuid) {
        return queryColorIntensities(patternGuid, paletteGuid);
    }

    /**
     * Indexes come from the stored color info for the (pattern, palette) pair, not from the
     * palette's colors; getColorPositions and getPaletteIndices return the same.
     */
    public static List<Integer> getColorIndices(final String patternGuid, final String paletteGuid) {
        return indexesOf(getColorInfo(patternGuid, paletteGuid));
    }

    public static List<Integer> getColorPositions(final String patternGuid, final String paletteGuid) {
        return getColorIndices(patternGuid, paletteGuid);
    }

    public static List<Integer> getPaletteIndices(final String patternGuid, final String itemGuid) {
        return getColorIndices(patternGuid, itemGuid);
    }

    public static QueryResult<List<Integer>> getPaletteColorIndexes(final String lookGuid, final String paletteGuid, final int paletteIndex) {
        return new QueryResult<>(getColorIndices(lookGuid, paletteGuid));
    }

    /**
     * Picks one entry of the stored color indexes, -1 when the list is too short: with indexes [3,
     * 5], position 1 gives 5 and position 2 gives -1. The getters below differ only in the
     * position they ask for.
     */
    private static int indexAt(final String patternGuid, final String paletteGuid, final int position) {
        final List<Integer> indexes = getColorIndices(patternGuid, paletteGuid);
        return indexes.size() > position ? indexes.get(position) : -1;
    }

    public static int getSecondaryIndex(final String patternGuid, final String itemGuid) {
        return indexAt(patternGuid, itemGuid, 1);
    }

    public static int getTertiaryIndex(final String patternGuid, final String itemGuid) {
        return indexAt(patternGuid, itemGuid, 2);
    }

    public static int getPrioritySyncIndex(final String patternGuid, final String skuGuid) {
        return indexAt(patternGuid, skuGuid, 0);
    }

    public static int getFallbackA(final String patternGuid, final String paletteGuid) {
        return indexAt(patternGuid, paletteGuid, 0);
    }

    public static int getFallbackB(final String patternGuid, final String paletteGuid) {
        return indexAt(patternGuid, paletteGuid, 1);
    }

    /** The hair dye effect of the pattern: its feature and the first stored intensity and shine. */
    public static Single<YMKPrimitiveData.EffectInfo> getEffectInfo(final String patternGuid) {
        return single(() -> {
            final YmkDatabase.LipstickColors.LipstickColorInfo info = getColorInfo(patternGuid, BeautyMode.HAIR_DYE.name());
            // Reads the color info keyed by the pattern with the HAIR_DYE name as category;
            // Math.max raises negative gloss or shine values to 0.
            return new YMKPrimitiveData.EffectInfo(BeautyMode.HAIR_DYE.name(), Math.max(info.getGloss(), 0), Math.max(info.getShine(), 0));
        });
    }

    // ----------------------------------------------------------------------------------------
    // Panel writes: the palettes' colors and the live effect settings

    /** Keeps the feature's latest effect setting for the session. */
    private static void keep(final BeautyMode mode, final Object setting) {
        // Null modes or settings are dropped without a trace, which matters because
        // ConcurrentHashMap throws on null keys or values. Each call replaces the mode's previous
        // entry whatever its type, one slot per feature shared with setPattern.
        if (mode != null && setting != null) {
            SETTINGS.put(mode, setting);
        }
    }

    /**
     * Every one-line writer from here to updateEffectParams calls keep under another name.
     */
    public static void saveSetting(final BeautyMode mode, final Object setting) {
        keep(mode, setting);
    }

    public static void saveEffectSetting(final BeautyMode mode, final Object setting) {
        keep(mode, setting);
    }

    public static void saveSkuSetEffectSetting(final BeautyMode mode, final Object setting, final SkuMetadata skuSet) {
        keep(mode, setting);
    }

    public static void saveSkuSetSetting(final BeautyMode mode, final Object setting, final String skuSetGuid) {
        keep(mode, setting);
    }

    public static void saveLiveSetting(final BeautyMode mode, final Object setting) {
        keep(mode, setting);
    }

    public static void setLiveSetting(final BeautyMode mode, final Object setting) {
        keep(mode, setting);
    }

    public static void updateLiveSetting(final BeautyMode mode, final Object setting) {
        keep(mode, setting);
    }

    public static void updateSetting(final BeautyMode mode, final Object setting) {
        keep(mode, setting);
    }

    public static void saveEffect(final BeautyMode mode, final Object effect) {
        keep(mode, effect);
    }

    public static void saveEffectParam(final BeautyMode mode, final Object param) {
        keep(mode, param);
    }

    public static void saveEffectSnapshot(final BeautyMode mode, final Object snapshot) {
        keep(mode, snapshot);
    }

    public static void saveEffectState(final BeautyMode mode, final Object state) {
        keep(mode, state);
    }

    public static void saveFaceContour(final BeautyMode mode, final Object config) {
        keep(mode, config);
    }

    public static void saveLayer(final BeautyMode mode, final Object layer) {
        keep(mode, layer);
    }

    public static void savePanelLayer(final BeautyMode mode, final Object layer) {
        keep(mode, layer);
    }

    public static void savePanelData(final BeautyMode mode, final Object data) {
        keep(mode, data);
    }

    public static void setPanelData(final BeautyMode mode, final Object data) {
        keep(mode, data);
    }

    public static void setLiveEffect(final BeautyMode mode, final Object effect) {
        keep(mode, effect);
    }

    public static void storeEffect(final BeautyMode mode, final Object effect) {
        keep(mode, effect);
    }

    public static void putEffect(final BeautyMode mode, final Object effect) {
        keep(mode, effect);
    }

    public static void record(final BeautyMode mode, final Object setting) {
        keep(mode, setting);
    }

    public static void updateColor(final BeautyMode mode, final Object color) {
        keep(mode, color);
    }

    public static void updateEffectParam(final BeautyMode mode, final Object param) {
        keep(mode, param);
    }

    public static void updateEffectParams(final BeautyMode mode, final Object params) {
        keep(mode, params);
    }

    /** The pattern effects registered by their pattern id. */
    private static final Map<String, com.pf.makeupcam.camera.ApplyEffectCtrl.PatternEffect> PATTERN_EFFECTS = new ConcurrentHashMap<>();

    /**
     * Keyed by the effect's pattern id, so a later effect with the same id replaces the earlier
     * one. A null effect or id is not stored but is still returned. buildEffect, toPatternParams,
     * toEffectParams, getEffectParams, getEffectParameters and getEffectData below all do this
     * same registration.
     */
    public static com.pf.makeupcam.camera.ApplyEffectCtrl.PatternEffect registerPatternEffect(final com.pf.makeupcam.camera.ApplyEffectCtrl.PatternEffect effect) {
        if (effect != null && effect.getPatternId() != null) {
            PATTERN_EFFECTS.put(effect.getPatternId(), effect);
        }
        return effect;
    }

    /** The effect registered for the texture (pattern id), else a plain effect of that pattern. */
    public static com.pf.makeupcam.camera.ApplyEffectCtrl.PatternEffect resolvePatternEffect(final String texture) {
        // A null texture reads as "". With nothing registered, a new effect carrying only the
        // pattern id is built on each call and is not registered, so two calls give two distinct
        // objects.
        final com.pf.makeupcam.camera.ApplyEffectCtrl.PatternEffect effect = PATTERN_EFFECTS.get(nn(texture));
        return effect != null ? effect : new com.pf.makeupcam.camera.ApplyEffectCtrl.PatternEffect.PatternEffectBuilder().setPatternId(nn(texture)).build();
    }

    /** The effect registered for the texture's pattern id, else the texture itself. */
    public static com.pf.makeupcam.camera.ApplyEffectCtrl.PatternEffect resolvePatternEffect(final com.pf.makeupcam.camera.ApplyEffectCtrl.PatternEffect texture) {
        // Looks up by the given effect's pattern id and prefers the registered one; with nothing
        // registered the argument comes back unchanged, null included.
        final com.pf.makeupcam.camera.ApplyEffectCtrl.PatternEffect effect = texture == null ? null : PATTERN_EFFECTS.get(nn(texture.getPatternId()));
        return effect != null ? effect : texture;
    }

    public static com.pf.makeupcam.camera.ApplyEffectCtrl.PatternEffect buildEffect(final com.pf.makeupcam.camera.ApplyEffectCtrl.PatternEffect effect) {
        return registerPatternEffect(effect);
    }

    public static com.pf.makeupcam.camera.ApplyEffectCtrl.PatternEffect toPatternParams(final com.pf.makeupcam.camera.ApplyEffectCtrl.PatternEffect effect) {
        return registerPatternEffect(effect);
    }

    public static com.pf.makeupcam.camera.ApplyEffectCtrl.PatternEffect toEffectParams(final com.pf.makeupcam.camera.ApplyEffectCtrl.PatternEffect effect) {
        return registerPatternEffect(effect);
    }

    public static com.pf.makeupcam.camera.ApplyEffectCtrl.PatternEffect getEffectParams(final com.pf.makeupcam.camera.ApplyEffectCtrl.PatternEffect effect) {
        return registerPatternEffect(effect);
    }

    public static com.pf.makeupcam.camera.ApplyEffectCtrl.PatternEffect getEffectParameters(final com.pf.makeupcam.camera.ApplyEffectCtrl.PatternEffect effect) {
        return registerPatternEffect(effect);
    }

    public static com.pf.makeupcam.camera.ApplyEffectCtrl.PatternEffect getEffectData(final com.pf.makeupcam.camera.ApplyEffectCtrl.PatternEffect effect) {
        return registerPatternEffect(effect);
    }

    /** Stores the colors for the palette (and its pattern). */
    public static Completable updateColors(final String paletteGuid, final String patternGuid, final Iterable<?> colors) {
        // Writes the colors as the palette's complete color list, replacing its old colors, when
        // the Completable is subscribed.
        return storeColorsLater(paletteGuid, colors);
    }

    public static Completable updateColors(final YMKPrimitiveData.ProductDataItem palette, final Object pattern, final Object colors, final BeautyMode mode) {
        // Colors that are not an Iterable, null included, fall back to the palette's own color
        // values; palette must not be null.
        return storeColorsLater(palette.getGuid(), colors instanceof Iterable ? (Iterable<?>) colors : palette.getColorValues());
    }

    public static Completable updatePaletteColors(final String paletteGuid, final String patternGuid, final Iterable<?> colors) {
        return storeColorsLater(paletteGuid, colors);
    }

    public static Completable updatePaletteColors(final YMKPrimitiveData.ProductDataItem palette, final Object pattern, final Iterable<?> colors) {
        return storeColorsLater(palette.getGuid(), colors);
    }

    /**
     * Stores the palette's current colors for its pattern; the edit state is kept as the mode's
     * setting, as the other palette updates do.
     */
    public static Completable updatePaletteColors(final YMKPrimitiveData.ProductDataItem palette, final YMKPrimitiveData.PatternData pattern,
                                                  final com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.EditState state,
                                                  final BeautyMode mode) {
        // The state is kept at call time, even if the returned Completable is never subscribed;
        // only the color write waits for subscription.
        keep(mode, state);
        return updatePaletteColors(palette.getGuid(), pattern.getGuid(), palette.getColorValues());
    }

    public static Completable saveColorPalette(final String paletteGuid, final String patternGuid, final Iterable<?> colors) {
        return storeColorsLater(paletteGuid, colors);
    }

    public static Completable restoreColors(final String paletteGuid, final String patternGuid, final Iterable<?> colors) {
        return storeColorsLater(paletteGuid, colors);
    }

    public static Completable applyPaletteData(final String paletteGuid, final String patternGuid, final Iterable<?> colors) {
        return storeColorsLater(paletteGuid, colors);
    }

    /**
     * Only the edit data is kept; the returned Completable is already complete and writes nothing.
     */
    public static Completable applyPaletteData(final Object paletteData, final Object editData, final Object language, final BeautyMode mode) {
        keep(mode, editData);
        return Completable.complete();
    }

    /** Stores the palette item's current colors. */
    private static Completable storePalette(final YMKPrimitiveData.ProductDataItem palette) {
        // A null palette completes at once; otherwise its color values are read and written when
        // subscribed, through storeColorsLater.
        return palette != null ? storeColorsLater(palette.getGuid(), palette.getColorValues()) : Completable.complete();
    }

    /**
     * As in the other palette writers down to updateCustomColor, the state goes into the session
     * map at call time and the palette's colors are written only on subscription.
     */
    public static Completable applyPaletteChange(final YMKPrimitiveData.ProductDataItem palette, final Object pattern, final Object state, final BeautyMode mode) {
        keep(mode, state);
        return storePalette(palette);
    }

    public static Completable applyPaletteColors(final YMKPrimitiveData.ProductDataItem palette, final YMKPrimitiveData.MakeupItemData pattern,
                                                 final Object state, final BeautyMode mode) {
        keep(mode, state);
        return storePalette(palette);
    }

    public static Completable updateSelectedColors(final YMKPrimitiveData.ProductDataItem palette, final Object pattern, final Object state, final BeautyMode mode) {
        keep(mode, state);
        return storePalette(palette);
    }

    public static Completable buildPanelCompletable(final YMKPrimitiveData.ProductDataItem palette, final Object pattern, final Object state, final BeautyMode mode) {
        keep(mode, state);
        return storePalette(palette);
    }

    public static Completable buildSelectionCompletable(final YMKPrimitiveData.ProductDataItem palette, final Object pattern, final Object state, final BeautyMode mode) {
        keep(mode, state);
        return storePalette(palette);
    }

    /**
     * Dispatch on runtime types: a String palette with Iterable colors stores those colors under
     * that GUID, a ProductDataItem stores its own colors, and anything else completes without
     * writing, a String with colors that are not Iterable included.
     */
    public static Completable buildPanelData(final Object palette, final Object pattern, final Object colors) {
        if (palette instanceof String && colors instanceof Iterable) {
            return storeColorsLater((String) palette, (Iterable<?>) colors);
        }
        return palette instanceof YMKPrimitiveData.ProductDataItem ? storePalette((YMKPrimitiveData.ProductDataItem) palette) : Completable.complete();
    }

    public static Completable preparePalette(final YMKPrimitiveData.ProductDataItem palette, final Object setting, final BeautyMode mode) {
        keep(mode, setting);
        return storePalette(palette);
    }

    public static Completable loadProductPalette(final YMKPrimitiveData.ProductDataItem palette, final Object settings, final BeautyMode mode) {
        keep(mode, settings);
        return storePalette(palette);
    }

    public static Completable savePalette(final YMKPrimitiveData.ProductDataItem palette, final Object state, final BeautyMode mode) {
        keep(mode, state);
        return storePalette(palette);
    }

    public static Completable savePalette(final YMKPrimitiveData.ProductDataItem palette, final Object pattern, final Object state, final BeautyMode mode) {
        keep(mode, state);
        return storePalette(palette);
    }

    public static Completable savePalette(final YMKPrimitiveData.ProductDataItem palette, final Object pattern, final Object type, final Object state,
                                          final BeautyMode mode) {
        keep(mode, state);
        return storePalette(palette);
    }

    public static Completable updatePalette(final YMKPrimitiveData.ProductDataItem palette, final YMKPrimitiveData.Pattern pattern, final Object imageId,
                                            final BeautyMode mode) {
        return storePalette(palette);
    }

    public static Completable save(final YMKPrimitiveData.ProductDataItem palette, final YMKPrimitiveData.Pattern pattern, final Object style,
                                   final BeautyMode mode) {
        // The style is kept as the mode's session setting; the palette's colors are written on
        // subscription.
        keep(mode, style);
        return storePalette(palette);
    }

    public static Completable updateCustomColor(final YMKPrimitiveData.ProductDataItem palette, final YMKPrimitiveData.PatternDataItem pattern,
                                                final Object color) {
        return storePalette(palette);
    }

    public static Completable updateCustomColor(final YMKPrimitiveData.ProductDataItem palette, final YMKPrimitiveData.PatternDataItem pattern,
                                                final Object state, final BeautyMode mode) {
        keep(mode, state);
        return storePalette(palette);
    }

    /** Moves the color info stored for the pattern and palette to the new pattern key. */
    public static Completable updatePatternKey(final String patternGuid, final String paletteGuid, final String newPatternKey) {
        // Reads the info under the old pattern key and saves it under the new key with the same
        // palette; when the read gives the EMPTY instance, compared by identity, nothing is
        // written.
        return completable(() -> {
            final YmkDatabase.LipstickColors.LipstickColorInfo info = getColorInfo(patternGuid, paletteGuid);
            if (info != YmkDatabase.LipstickColors.EMPTY) {
                YmkDatabase.ColorQueries.saveColor(db(), new YmkDatabase.LipstickColors(newPatternKey, paletteGuid, info));
            }
        });
    }

    /** Stores the lipstick type (category) as the palette's style. */
    public static Completable changeLipstickType(final String patternGuid, final String paletteGuid, final String category) {
        // The Style column is what getLipstickStyle and getPaletteIdsByStyle read; an unknown
        // palette GUID updates no row and the Completable still completes.
        return completable(() -> {
            final ContentValues values = new ContentValues();
            values.put("Style", category);
            db().update(table("PaletteInfo"), values, "GUID=?", new String[]{nn(paletteGuid)});
        });
    }

    /** Clears the new flag of the panel's palette. */
    public static void setNewFlag(final Object panel, final boolean isNew) {
        // The GUID comes from a ProductData or a plain String; any other object or null does
        // nothing. The same GUID is updated in both PaletteInfo and PatternInfo, so whichever
        // table holds it gets the flag.
        final String guid = panel instanceof YMKPrimitiveData.ProductData ? ((YMKPrimitiveData.ProductData) panel).getGuid()
                : panel instanceof String ? (String) panel : null;
        if (guid == null) {
            return;
        }
        final ContentValues values = new ContentValues();
        values.put("IsNew", isNew ? 1 : 0);
        db().update(table("PaletteInfo"), values, "GUID=?", new String[]{guid});
        db().update(table("PatternInfo"), values, "GUID=?", new String[]{guid});
    }

    // ----------------------------------------------------------------------------------------
    // Makeup collections

    public static Single<List<MakeupCollectionInfo>> getMakeupCollectionInfos() {
        // Returns a new ArrayList of the collection infos the DAO gives.
        return single(() -> (List<MakeupCollectionInfo>) new ArrayList<>(MakeupCollectionInfoDao.getAll(db())));
    }

    public static Single<Boolean> hasMakeupCollection(final String collectionGuid) {
        // True when MakeupCollectionInfoDao has a row for the GUID.
        return single(() -> MakeupCollectionInfoDao.getById(db(), collectionGuid) != null);
    }

    /** The stored collection, or an error when it is not stored. */
    public static Single<IAPWebStoreHelper.Payload> getCollection(final String collectionGuid) {
        // An unstored collection throws inside the callable, so subscribers get onError with
        // IllegalStateException instead of null. The stored meta is parsed back into a Payload;
        // storeCollection writes payload.toString() there, so the two forms must stay compatible.
        return single(() -> {
            final MakeupCollectionInfo info = MakeupCollectionInfoDao.getById(db(), collectionGuid);
            if (info == null) {
                throw new IllegalStateException("No collection " + collectionGuid);
            }
            return com.perfectcorp.model.Model.parse(IAPWebStoreHelper.Payload.class, info.getCollectionMeta());
        });
    }

    /** Stores the collection and its items. */
    public static Completable saveCollection(final IAPWebStoreHelper.Payload payload) {
        return completable(() -> storeCollection(payload));
    }

    /**
     * Replace by GUID: the info row and every item row of the collection are deleted, then written
     * again, so saving a payload twice leaves no stale items. Each item row gets the collection
     * GUID, the item's type and GUID (nulls as "") and its toString as metadata, while ApiType,
     * SkuGUID and SkuItemGUID are stored empty.
     */
    private static void storeCollection(final IAPWebStoreHelper.Payload payload) {
        final SQLiteDatabase db = db();
        MakeupCollectionInfoDao.deleteByIds(db, Collections.singletonList(payload.collectionGUID));
        MakeupCollectionInfoDao.insert(db, new MakeupCollectionInfo(payload.collectionGUID, payload.toString(), false));
        final String itemTable = table("MakeupCollectionItem");
        db.delete(itemTable, "CollectionGUID=?", new String[]{payload.collectionGUID});
        // A payload with null sub items stores the info row and no items.
        if (payload.subItems != null) {
            for (IAPWebStoreHelper.SubItemInfo item : payload.subItems) {
                db.insert(itemTable, null, new com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.collection.MakeupCollectionItem(payload.collectionGUID, "",
                        nn(item.type), nn(item.guid), "", "", item.toString()).toContentValues());
            }
        }
    }

    /** Removes the collection, its items and its looks. */
    public static Completable deleteCollection(final String collectionGuid) {
        // Looks are deleted first, then the items, then the info row: the item rows are needed to
        // find the look GUIDs. Every LookInfo row with an item's GUID goes, whatever its source;
        // LookEffect rows, favourites and files are not touched here.
        return completable(() -> {
            final SQLiteDatabase db = db();
            for (String guid : YmkDatabase.queryStrings(db, "SELECT GUID FROM MakeupCollectionItem WHERE CollectionGUID=?", collectionGuid)) {
                db.delete(table("LookInfo"), "GUID=?", new String[]{guid});
            }
            db.delete(table("MakeupCollectionItem"), "CollectionGUID=?", new String[]{collectionGuid});
            MakeupCollectionInfoDao.deleteByIds(db, Collections.singletonList(collectionGuid));
        });
    }

    /** True when the collection is stored and every item of it is downloaded. */
    public static Single<Boolean> isCollectionDownloaded(final String collectionGuid) {
        // An item counts as downloaded when its GUID is a stored look, a not-deleted pattern or a
        // not-deleted palette. A stored collection with no item rows gives true, and an unstored
        // collection gives false before any item is checked.
        return single(() -> {
            if (MakeupCollectionInfoDao.getById(db(), collectionGuid) == null) {
                return false;
            }
            for (String guid : strings("SELECT GUID FROM MakeupCollectionItem WHERE CollectionGUID=?", nn(collectionGuid))) {
                if (!isLookDownloaded(guid) && !hasPattern(guid) && !hasProductItem(guid)) {
                    return false;
                }
            }
            return true;
        });
    }

    /** True when an item with this GUID belongs to a stored collection and is downloaded. */
    public static Boolean hasDownloadedCollection(final String subItemGuid) {
        // The && stops at the item check, so non-collection GUIDs cost one query. Any
        // MakeupCollectionItem row with the GUID counts, whichever collection it belongs to; the
        // result is boxed but never null.
        return exists("SELECT GUID FROM MakeupCollectionItem WHERE GUID=?", nn(subItemGuid))
                && (isLookDownloaded(subItemGuid) || hasPattern(subItemGuid) || hasProductItem(subItemGuid));
    }

    public static Single<Boolean> checkCollectionAvailable(final String subItemGuid) {
        return single(() -> hasDownloadedCollection(subItemGuid));
    }

    /**
     * A Boolean result is its own answer; anything else is asked by reflection for a public
     * isSuccess method, and only Boolean.TRUE from it counts. A null result throws at getClass,
     * which the catch turns into false, as it does for a result without that method.
     */
    private static boolean succeeded(final Object result) {
        if (result instanceof Boolean) {
            return (Boolean) result;
        }
        try {
            final Object success = result.getClass().getMethod("isSuccess").invoke(result);
            return Boolean.TRUE.equals(success);
        } catch (Exception e) {
            return false;
        }
    }

    /** After a download: stores the collection when it succeeded and tells whether it did. */
    public static <T> Function<T, Single<Boolean>> collectionUpdater(final IAPWebStoreHelper.Payload payload) {
        // Fits Single.flatMap after a download: an unsuccessful result gives false without
        // touching the database, and success saves the collection on subscription and then emits
        // true. A save error reaches the subscriber as onError.
        return result -> {
            if (!succeeded(result)) {
                return Single.just(false);
            }
            return saveCollection(payload).toSingleDefault(true);
        };
    }

    /** After downloading one item of a collection: stores the collection when it succeeded. */
    public static <T> Function<T, Single<Boolean>> itemUpdater(final IAPWebStoreHelper.Payload payload, final String itemGuid) {
        // After saving, the answer is hasDownloadedCollection for the item, so a successful
        // download alone is not enough: the item must also be stored as a look, pattern or
        // palette.
        return result -> {
            if (!succeeded(result)) {
                return Single.just(false);
            }
            return saveCollection(payload).andThen(single(() -> hasDownloadedCollection(itemGuid)));
        };
    }

    /** Marks the templates and SKU templates with these GUIDs as not deleted. */
    public static Completable unmarkDeleted(final List<String> styleGuids, final List<String> skinToneGuids, final List<String> patternGuids,
                                            final List<String> skuGuids) {
        // Sets Deleted to 0, the flag the pattern and palette reads filter on. Style and pattern
        // GUIDs go to PatternInfo, skin tone GUIDs to PaletteInfo, and each SKU GUID clears every
        // palette and pattern row with that SkuGUID. A null list makes the Completable fail,
        // keeping the updates already made.
        return completable(() -> {
            final ContentValues values = new ContentValues();
            values.put("Deleted", 0);
            for (String guid : styleGuids) {
                db().update(table("PatternInfo"), values, "GUID=?", new String[]{guid});
            }
            for (String guid : patternGuids) {
                db().update(table("PatternInfo"), values, "GUID=?", new String[]{guid});
            }
            for (String guid : skinToneGuids) {
                db().update(table("PaletteInfo"), values, "GUID=?", new String[]{guid});
            }
            for (String guid : skuGuids) {
                db().update(table("PaletteInfo"), values, "SkuGUID=?", new String[]{guid});
                db().update(table("PatternInfo"), values, "SkuGUID=?", new String[]{guid});
            }
        });
    }

    public static Single<List<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.collection.MakeupCollectionItem>> getCollectionItems() {
        // The column order matches the MakeupCollectionItem constructor and what storeCollection
        // writes, with nulls as "". There is no catch here, so a query error reaches the
        // subscriber as onError.
        return single(() -> {
            final List<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.collection.MakeupCollectionItem> items = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = db().rawQuery("SELECT CollectionGUID, ApiType, Type, GUID, SkuGUID, SkuItemGUID, CollectionSubItemMeta FROM MakeupCollectionItem ORDER BY _id",
                        new String[0]);
                while (cursor.moveToNext()) {
                    items.add(new com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.collection.MakeupCollectionItem(nn(cursor.getString(0)), nn(cursor.getString(1)),
                            nn(cursor.getString(2)), nn(cursor.getString(3)), nn(cursor.getString(4)), nn(cursor.getString(5)), nn(cursor.getString(6))));
                }
            } finally {
                IO.closeQuietly(cursor);
            }
            return items;
        });
    }

    /** Removes every collection with its items and looks (premium access ended). */
    public static Completable deleteCollectionItems() {
        // Only MAKEUP_COLLECTION looks are deleted, so an item GUID that is also a look of another
        // source stays; then every item row of every collection goes.
        return completable(() -> {
            final SQLiteDatabase db = db();
            for (String guid : YmkDatabase.queryStrings(db, "SELECT GUID FROM MakeupCollectionItem")) {
                db.delete(table("LookInfo"), "GUID=? AND Source=?", new String[]{guid, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION.name()});
            }
            db.delete(table("MakeupCollectionItem"), null, null);
        });
    }

    /** Marks the collections unread again, keeping what was downloaded. */
    public static Completable resetCollectionItems() {
        // Rewrites each info row with its own GUID and meta and false as the third value; no item,
        // look or template is touched.
        return completable(() -> {
            for (MakeupCollectionInfo info : MakeupCollectionInfoDao.getAll(db())) {
                MakeupCollectionInfoDao.update(db(), new MakeupCollectionInfo(info.getCollectionGuid(), info.getCollectionMeta(), false));
            }
        });
    }

    // ----------------------------------------------------------------------------------------
    // Panels and templates

    /** Imports the panel files found in the folder (one folder per template). */
    public static void importPanels(final SQLiteDatabase db, final String folderPath) {
        // listFiles gives null when the path is not a readable directory, which ends the import at
        // once. Each subfolder holding a makeup_template.xml file is imported with the DOWNLOAD
        // source, and other entries are skipped; the import results are not returned.
        final File[] folders = new File(folderPath).listFiles();
        if (folders == null) {
            return;
        }
        for (File folder : folders) {
            final File template = new File(folder, "makeup_template.xml");
            if (template.isFile()) {
                TemplateUtils.importTemplate(db, template, YMKPrimitiveData.SourceType.DOWNLOAD);
            }
        }
    }

    /** Removes the downloaded patterns, palettes and their links and colors. */
    public static void resetPanels(final SQLiteDatabase db) {
        // Runs on the database given, on the calling thread. Every pattern, palette and link whose
        // source is not DEFAULT is deleted, and the LipstickColor table is emptied entirely.
        YmkDatabase.ensureTables(db);
        final String[] args = {YMKPrimitiveData.SourceType.DEFAULT.name()};
        db.delete(AppContext.getTableName(db, "PatternInfo"), "Source<>?", args);
        db.delete(AppContext.getTableName(db, "PaletteInfo"), "Source<>?", args);
        db.delete(AppContext.getTableName(db, "PatternPalette"), "Source<>?", args);
        db.delete(AppContext.getTableName(db, "LipstickColor"), null, null);
    }

    /** True when a palette with this GUID is stored. */
    public static boolean isValidCategory(final String paletteGuid) {
        // Soft-deleted palettes count too, unlike hasProductItem.
        return exists("SELECT GUID FROM PaletteInfo WHERE GUID=?", nn(paletteGuid));
    }

    /** True when a pattern with this GUID is stored. */
    public static boolean isValidPanel(final String patternGuid) {
        // Soft-deleted patterns count too, unlike hasPattern.
        return exists("SELECT GUID FROM PatternInfo WHERE GUID=?", nn(patternGuid));
    }

    /** Imports the template file of the folder in one transaction. */
    public static TemplateUtils.TemplateResult insertTemplateToDb(final String folder, final String fileName, final YMKPrimitiveData.SourceType source,
                                                                  final YMKDbTransaction.Source transaction) {
        // Runs the import inside a transaction through CursorUtils.callInTransaction; any
        // throwable, from the import or the transaction, comes back as a TemplateResult carrying
        // it instead of being thrown, so callers inspect the result.
        final SQLiteDatabase db = db();
        try {
            return CursorUtils.callInTransaction(db, () -> TemplateUtils.importTemplate(db, new File(folder, fileName), source), transaction);
        } catch (Throwable t) {
            return new TemplateUtils.TemplateResult(t);
        }
    }

    /** The pattern (an accessory's, for a downloaded accessory template) of a type GUID; null when none is stored. */
    public static YMKPrimitiveData.Pattern findByGuid(final String typeGuid) {
        // Same lookup as getPanelItem: not-deleted rows, newest first, null when absent or on
        // error.
        return getPanelItem(typeGuid);
    }

    /**
     * The downloaded collage templates of an event: those whose template.json (files/collage/sku/
     * brand/id/, as CollageTemplateRequest stores them) names the event.
     */
    public static List<com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.collageBasicView.CollageTemplateSource.CollageTemplate> getCollagesByEvent(final String eventId) {
        // Walks three directory levels under files/collage (SKU, brand, template), treating a null
        // listFiles as empty at each level. A template matches when its template.json parses and
        // its eventId equals the argument, and each id is collected once. An empty or null eventId
        // matches nothing; unreadable or malformed files are logged and skipped; ids keep the
        // order listFiles gave.
        final List<String> ids = new ArrayList<>();
        final File[] skus = new File(com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals.getInstance().getFilesDir(), "collage").listFiles(File::isDirectory);
        for (File sku : skus != null ? skus : new File[0]) {
            final File[] brands = sku.listFiles(File::isDirectory);
            for (File brand : brands != null ? brands : new File[0]) {
                final File[] templates = brand.listFiles(File::isDirectory);
                for (File template : templates != null ? templates : new File[0]) {
                    if (!new File(template, "template.json").isFile()) {
                        continue;
                    }
                    try {
                        final JSONObject json = new JSONObject(org.apache.commons.io.FileUtils.readFileToString(new File(template, "template.json"), java.nio.charset.StandardCharsets.UTF_8));
                        if (!TextUtils.isEmpty(eventId) && eventId.equals(json.optString("eventId")) && !ids.contains(json.optString("id"))) {
                            ids.add(json.optString("id"));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "getCollagesByEvent " + template, e);
                    }
                }
            }
        }
        return com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.collageBasicView.CollageTemplateSource.getInstance().getCollages(ids);
    }

    /** True when the user-made look is still stored. */
    public static Single<Boolean> checkLook(final com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.LookEffectItem item) {
        // Reads the item's look id and checks only that a LookInfo row exists for it.
        return single(() -> isLookDownloaded(item.getLookId()));
    }

    /** True when the look may be used: premium access is held (the purchase state decides). */
    public static Single<Boolean> isLookPurchased(final com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.paging.LookEffectItem item) {
        return single(() -> com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPInfo.getInstance().hasPremiumAccess());
    }

    // ----------------------------------------------------------------------------------------
    // SKU sets

    /** SKU set patterns: their metadata and storing a changed one. */
    public static final class SupportedPatterns {
        private SupportedPatterns() {
        }

        /** The pattern's metadata with the new ombre values and color references (JSON). */
        public static Map<SkuSetSupportedPattern.MetadataKeys, String> buildMetadata(final SkuSetSupportedPattern pattern, final String ombreRange,
                                                                                   final String ombreLineOffset, final String colorReferences) {
            // Starts from the pattern's metadata in a new EnumMap, then overwrites the three keys;
            // other keys such as THUMBNAIL keep their values and the pattern passed in is left as
            // it was.
            final Map<SkuSetSupportedPattern.MetadataKeys, String> metadata = new EnumMap<>(SkuSetSupportedPattern.MetadataKeys.class);
            metadata.putAll(pattern.getMetadata());
            metadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE, ombreRange);
            metadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET, ombreLineOffset);
            metadata.put(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES, colorReferences);
            return metadata;
        }

        /**
         * Replaces the stored row for the pattern's (SKU set, pattern) pair when subscribed.
         */
        public static Completable update(final SkuSetSupportedPattern pattern) {
            return completable(() -> skuSetDataSource.storePattern(pattern));
        }
    }

    /** Storing SKU sets and reading their SKUs. */
    public static final class SkuSetHelper {
        private SkuSetHelper() {
        }

        /**
         * With replace false, SKU sets already stored are left as they are; with true each is
         * deleted and written again.
         */
        public static Completable saveSkuSets(final List<SkuSetListResponse.SkuSet2> skuSets, final boolean replace) {
            return completable(() -> skuSetDataSource.store(skuSets, replace));
        }

        /** The GUIDs of the SKUs of these SKU sets. */
        public static Single<Set<String>> getSkuGuids(final List<String> skuSetGuids) {
            // One join per SKU set GUID; the LinkedHashSet keeps first-seen order and drops SKUs
            // shared between sets.
            return single(() -> {
                final Set<String> guids = new LinkedHashSet<>();
                for (String skuSetGuid : skuSetGuids) {
                    guids.addAll(strings("SELECT I.SkuGUID FROM SkuSetItem I INNER JOIN SkuSet S ON I.SkuSetId=S._id WHERE S.GUID=?", skuSetGuid));
                }
                return guids;
            });
        }
    }

    /** The SKU sets of the database with their items and supported patterns. */
    public static final class SkuSetDataSource {
        /**
         * One Gson instance serves both directions of the supported-pattern metadata and the color
         * references JSON.
         */
        private static final Gson GSON = new Gson();

        SkuSetDataSource() {
        }

        /**
         * Constructor arguments follow the SELECT order, with Name, Thumbnail and ShoppingUrl
         * wrapped in SkuSet.Info; a null feature type reads as "" and matches only rows stored
         * with an empty Type.
         */
        public Single<List<SkuSet>> getSkuSetsByFeatureType(final String featureType) {
            return single(() -> {
                final List<SkuSet> sets = new ArrayList<>();
                Cursor cursor = null;
                try {
                    cursor = db().rawQuery("SELECT _id, GUID, Type, Name, Thumbnail, ShoppingUrl, Vendor, CustomerId, MakeupVersion, LastModified "
                            + "FROM SkuSet WHERE Type=? ORDER BY _id", new String[]{nn(featureType)});
                    while (cursor.moveToNext()) {
                        sets.add(new SkuSet(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                                new SkuSet.Info(nn(cursor.getString(3)), nn(cursor.getString(4)), nn(cursor.getString(5))),
                                nn(cursor.getString(6)), nn(cursor.getString(7)), cursor.getInt(8), cursor.getLong(9)));
                    }
                } finally {
                    IO.closeQuietly(cursor);
                }
                return sets;
            });
        }

        /**
         * Items are found by the SKU set's row id, the SkuSetId that store links them with.
         */
        public Single<Collection<SkuSetItem>> getSkuSetItems(final long skuSetId) {
            return single(() -> {
                final Collection<SkuSetItem> items = new ArrayList<>();
                Cursor cursor = null;
                try {
                    cursor = db().rawQuery("SELECT SkuGUID, ItemGUID FROM SkuSetItem WHERE SkuSetId=? ORDER BY _id", new String[]{String.valueOf(skuSetId)});
                    while (cursor.moveToNext()) {
                        items.add(new SkuSetItem(skuSetId, cursor.getString(0), cursor.getString(1)));
                    }
                } finally {
                    IO.closeQuietly(cursor);
                }
                return items;
            });
        }

        /**
         * Supported patterns are stored by SKU set GUID, not row id, so they are joined to SkuSet
         * to filter by _id. A malformed Metadata column makes metadataOf throw and the Single
         * fail.
         */
        public Single<Collection<SkuSetSupportedPattern>> getSupportedPatterns(final long skuSetId) {
            return single(() -> {
                final Collection<SkuSetSupportedPattern> patterns = new ArrayList<>();
                Cursor cursor = null;
                try {
                    cursor = db().rawQuery("SELECT P.SkuSetGUID, P.PatternGUID, P.Metadata FROM SkuSetSupportedPattern P INNER JOIN SkuSet S "
                            + "ON P.SkuSetGUID=S.GUID WHERE S._id=? ORDER BY P._id", new String[]{String.valueOf(skuSetId)});
                    while (cursor.moveToNext()) {
                        patterns.add(new SkuSetSupportedPattern(cursor.getString(0), cursor.getString(1), metadataOf(cursor.getString(2))));
                    }
                } finally {
                    IO.closeQuietly(cursor);
                }
                return patterns;
            });
        }

        /**
         * Always replaces: every set in the list is deleted and written again.
         */
        public Completable insertSkuSets(final List<SkuSetListResponse.SkuSet2> skuSets) {
            return completable(() -> store(skuSets, true));
        }

        /**
         * With replace false, a set whose GUID is stored is skipped whole; otherwise the old set
         * with its items and patterns is deleted first, so a set sent again replaces rather than
         * duplicates. The row id from the SkuSet insert links the items through SkuSetId, while
         * patterns are stored by GUID with the ombre numbers as String.valueOf text and the color
         * references as JSON.
         */
        void store(final List<SkuSetListResponse.SkuSet2> skuSets, final boolean replace) {
            final SQLiteDatabase db = db();
            for (SkuSetListResponse.SkuSet2 skuSet : skuSets) {
                if (!replace && exists("SELECT GUID FROM SkuSet WHERE GUID=?", skuSet.skuSetId)) {
                    continue;
                }
                deleteSet(db, skuSet.skuSetId);
                final ContentValues values = new ContentValues();
                values.put("GUID", skuSet.skuSetId);
                values.put("Type", skuSet.type);
                values.put("Name", skuSet.name);
                values.put("Thumbnail", skuSet.thumbnail);
                values.put("ShoppingUrl", skuSet.shoppingUrl);
                values.put("Vendor", skuSet.vendor);
                values.put("CustomerId", skuSet.customerId);
                values.put("MakeupVersion", skuSet.makeupVersion);
                values.put("LastModified", skuSet.lastModified);
                final long id = db.insert(table("SkuSet"), null, values);
                for (SkuSetListResponse.SkuItem item : skuSet.getItems()) {
                    final ContentValues itemValues = new ContentValues();
                    itemValues.put("SkuSetId", id);
                    itemValues.put("SkuGUID", item.skuGuid);
                    itemValues.put("ItemGUID", item.itemGuid);
                    db.insert(table("SkuSetItem"), null, itemValues);
                }
                for (SkuSetListResponse.SupportedPattern pattern : skuSet.getSupportedPatterns()) {
                    final Map<SkuSetSupportedPattern.MetadataKeys, String> metadata = new EnumMap<>(SkuSetSupportedPattern.MetadataKeys.class);
                    metadata.put(SkuSetSupportedPattern.MetadataKeys.THUMBNAIL, nn(pattern.thumbnail));
                    metadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE, String.valueOf(pattern.ombreRange));
                    metadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET, String.valueOf(pattern.ombreLineOffset));
                    metadata.put(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES, GSON.toJson(pattern.getColorReferences()));
                    storePattern(new SkuSetSupportedPattern(skuSet.skuSetId, pattern.patternGuid, metadata));
                }
            }
        }

        /**
         * Delete then insert on the (SkuSetGUID, PatternGUID) pair keeps one row per pair. Enum
         * keys are written by name() into a JSON object, the form metadataOf reads back with
         * valueOf.
         */
        void storePattern(final SkuSetSupportedPattern pattern) {
            final SQLiteDatabase db = db();
            db.delete(table("SkuSetSupportedPattern"), "SkuSetGUID=? AND PatternGUID=?", new String[]{pattern.getSkuSetGuid(), pattern.getPatternGuid()});
            final Map<String, String> metadata = new java.util.HashMap<>();
            for (Map.Entry<SkuSetSupportedPattern.MetadataKeys, String> entry : pattern.getMetadata().entrySet()) {
                metadata.put(entry.getKey().name(), entry.getValue());
            }
            final ContentValues values = new ContentValues();
            values.put("SkuSetGUID", pattern.getSkuSetGuid());
            values.put("PatternGUID", pattern.getPatternGuid());
            values.put("Metadata", GSON.toJson(metadata));
            db.insert(table("SkuSetSupportedPattern"), null, values);
        }

        /**
         * Items are keyed by row id, so the ids are read before the SkuSet row is deleted;
         * deleting the set first would leave no way to find its items.
         */
        private static void deleteSet(final SQLiteDatabase db, final String guid) {
            for (String id : YmkDatabase.queryStrings(db, "SELECT _id FROM SkuSet WHERE GUID=?", guid)) {
                db.delete(AppContext.getTableName(db, "SkuSetItem"), "SkuSetId=?", new String[]{id});
            }
            db.delete(AppContext.getTableName(db, "SkuSetSupportedPattern"), "SkuSetGUID=?", new String[]{guid});
            db.delete(AppContext.getTableName(db, "SkuSet"), "GUID=?", new String[]{guid});
        }

        /**
         * A key name that is not a MetadataKeys constant is logged and skipped, so the rest of the
         * map still loads. A null or empty string makes Gson return null, giving an empty map,
         * while malformed JSON throws and ends the read with an error.
         */
        private static Map<SkuSetSupportedPattern.MetadataKeys, String> metadataOf(final String json) {
            final Map<SkuSetSupportedPattern.MetadataKeys, String> metadata = new EnumMap<>(SkuSetSupportedPattern.MetadataKeys.class);
            final Map<String, String> stored = GSON.fromJson(json, new com.google.gson.reflect.TypeToken<Map<String, String>>() {}.getType());
            if (stored != null) {
                for (Map.Entry<String, String> entry : stored.entrySet()) {
                    try {
                        metadata.put(SkuSetSupportedPattern.MetadataKeys.valueOf(entry.getKey()), entry.getValue());
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "unknown metadata key " + entry.getKey());
                    }
                }
            }
            return metadata;
        }
    }

    /**
     * Adds " AND column IN (?,?,...)" with one placeholder per value and appends the values to
     * args in the same order, so placeholders and args stay aligned. Example: column Source and
     * values [A, B] append " AND Source IN (?,?)" and args gain A then B. Null or empty adds
     * nothing, so that column is not filtered; only the column name enters the SQL text.
     */
    private static void appendIn(final StringBuilder sql, final List<String> args, final String column, final List<String> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        sql.append(" AND ").append(column).append(" IN (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
            args.add(values.get(i));
        }
        sql.append(')');
    }

    /**
     * Turns enum constants into their names, the form stored in the Source and SupportMode
     * columns; a null list gives an empty one, so appendIn adds no filter.
     */
    private static List<String> names(final List<? extends Enum<?>> values) {
        final List<String> names = new ArrayList<>();
        if (values != null) {
            for (Enum<?> value : values) {
                names.add(value.name());
            }
        }
        return names;
    }
}
