package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuItem;
import com.pf.common.utility.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored SKU metadata, one row per SKU GUID and language: the metadata JSON, the status JSON it
 * came with, how its files are obtained, its validity period, whether it is marked deleted and
 * whether a newer version waits to be processed. Reads of "valid" metadata leave out SKUs outside
 * their start and end times.
 */
public final class SkuMetadataDao {
    private static final String TAG = "SkuMetadataDao";
    private static final String TABLE = "SkuMetadata";
    private static final String CREATE = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, GUID TEXT, Type TEXT, Language TEXT, "
            + "Metadata TEXT, Status TEXT, DownloadType TEXT, LastModified INTEGER, StartTime INTEGER, EndTime INTEGER, "
            + "Deleted INTEGER DEFAULT 0, PendingUpdate INTEGER DEFAULT 0)";
    private static final String[] COLUMNS = {"Metadata", "Language", "Deleted"};

    private SkuMetadataDao() {
    }

    private static String table(SQLiteDatabase db) {
        String name = AppContext.getTableName(db, TABLE);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + name + CREATE);
        return name;
    }

    /**
     * The row's metadata when it is not deleted and requestTimeMs lies within its start and end
     * times; otherwise null.
     */
    public static SkuMetadata getValidSkuMetadata(SQLiteDatabase db, String skuGuid, long requestTimeMs, String language) {
        List<SkuMetadata> list = query(db, "GUID=? AND Language=? AND Deleted=0 AND StartTime<=? AND EndTime>=?",
                new String[]{skuGuid, nonNull(language), String.valueOf(requestTimeMs), String.valueOf(requestTimeMs)});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The metadata of one SKU type valid at requestTimeMs; with includeDeleted, SKUs marked deleted
     * are given too.
     */
    public static Collection<SkuMetadata> getValidSkuMetadataList(SQLiteDatabase db, String type, long requestTimeMs,
                                                                  boolean includeDeleted, String language) {
        return query(db, "Type=? COLLATE NOCASE AND Language=? AND StartTime<=? AND EndTime>=?" + (includeDeleted ? "" : " AND Deleted=0"),
                new String[]{nonNull(type), nonNull(language), String.valueOf(requestTimeMs), String.valueOf(requestTimeMs)});
    }

    /**
     * The stored metadata of the SKU in that language, deleted or not; null when none.
     */
    public static SkuMetadata getMetadata(SQLiteDatabase db, String skuGuid, String language) {
        List<SkuMetadata> list = query(db, "GUID=? AND Language=?", new String[]{nonNull(skuGuid), nonNull(language)});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * All stored metadata of the language by GUID.
     */
    public static Map<String, SkuMetadata> getAll(SQLiteDatabase db, String language) {
        Map<String, SkuMetadata> map = new LinkedHashMap<>();
        for (SkuMetadata metadata : query(db, "Language=?", new String[]{nonNull(language)})) {
            map.put(metadata.getGuid(), metadata);
        }
        return map;
    }

    /**
     * The stored metadata with the status JSON it was stored with; null when none.
     */
    public static SkuItem getSkuMetadataUpdate(SQLiteDatabase db, String skuGuid, String language) {
        Cursor cursor = db.query(table(db), new String[]{"Metadata", "Status"}, "GUID=? AND Language=?",
                new String[]{nonNull(skuGuid), nonNull(language)}, null, null, null, "1");
        try {
            if (cursor.moveToFirst()) {
                JSONObject status = toJson(cursor.getString(1));
                return new SkuItem(status, new SkuMetadata(toJson(cursor.getString(0)), language));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The GUIDs stored for the language.
     */
    public static List<String> getSkuGuids(SQLiteDatabase db, String language) {
        return queryStrings(db, false, "Language=?", new String[]{nonNull(language)});
    }

    /**
     * The GUIDs stored for any language, each once.
     */
    public static List<String> getAllSkuIds(SQLiteDatabase db) {
        return queryStrings(db, true, null, null);
    }

    public static boolean hasPendingUpdate(SQLiteDatabase db, String skuGuid, String language) {
        Cursor cursor = db.query(table(db), new String[]{"_id"}, "GUID=? AND Language=? AND PendingUpdate=1",
                new String[]{nonNull(skuGuid), nonNull(language)}, null, null, null, "1");
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * True when some language's row of the SKU is marked deleted.
     */
    public static boolean isDeleted(SQLiteDatabase db, String skuGuid) {
        Cursor cursor = db.query(table(db), new String[]{"_id"}, "GUID=? AND Deleted=1",
                new String[]{nonNull(skuGuid)}, null, null, null, "1");
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * True when at least one SKU is stored and none waits for a newer version to be processed.
     */
    public static boolean hasProcessedSkus(SQLiteDatabase db) {
        String table = table(db);
        Cursor all = db.query(table, new String[]{"_id"}, null, null, null, null, null, "1");
        Cursor pending = db.query(table, new String[]{"_id"}, "PendingUpdate=1", null, null, null, null, "1");
        try {
            return all.moveToFirst() && !pending.moveToFirst();
        } finally {
            all.close();
            pending.close();
        }
    }

    public static void insert(SQLiteDatabase db, SkuMetadata metadata, String language, JSONObject statusJson, String downloadType) {
        ContentValues values = toValues(metadata, language, statusJson, downloadType);
        values.put("Deleted", 0);
        values.put("PendingUpdate", 0);
        db.insert(table(db), null, values);
    }

    /**
     * Writes a newer version over the stored row; it waits to be processed until the row is
     * deleted after processing.
     */
    public static void update(SQLiteDatabase db, SkuMetadata metadata, String language, JSONObject statusJson, String downloadType) {
        ContentValues values = toValues(metadata, language, statusJson, downloadType);
        values.put("PendingUpdate", 1);
        db.update(table(db), values, "GUID=? AND Language=?", new String[]{nonNull(metadata.getGuid()), nonNull(language)});
    }

    public static void delete(SQLiteDatabase db, String skuGuid, String language) {
        db.delete(table(db), "GUID=? AND Language=?", new String[]{nonNull(skuGuid), nonNull(language)});
    }

    public static Boolean deleteAll(SQLiteDatabase db) {
        db.delete(table(db), null, null);
        return Boolean.TRUE;
    }

    /**
     * Deletes every row whose GUID is not in the list.
     */
    public static void deleteExcept(SQLiteDatabase db, List<String> keepGuids) {
        String table = table(db);
        for (String guid : queryStrings(db, true, null, null)) {
            if (!keepGuids.contains(guid)) {
                db.delete(table, "GUID=?", new String[]{guid});
            }
        }
    }

    public static boolean markAsDeleted(SQLiteDatabase db, List<String> skuGuids) {
        return setDeleted(db, skuGuids, 1);
    }

    public static boolean unmarkDeleted(SQLiteDatabase db, List<String> skuGuids) {
        return setDeleted(db, skuGuids, 0);
    }

    public static void markSkuDeleted(SQLiteDatabase db, String skuGuid) {
        setDeleted(db, Collections.singletonList(skuGuid), 1);
    }

    private static boolean setDeleted(SQLiteDatabase db, List<String> skuGuids, int deleted) {
        try {
            String table = table(db);
            ContentValues values = new ContentValues();
            values.put("Deleted", deleted);
            for (String guid : skuGuids) {
                db.update(table, values, "GUID=?", new String[]{nonNull(guid)});
            }
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "set deleted=" + deleted + " failed", e);
            return false;
        }
    }

    private static ContentValues toValues(SkuMetadata metadata, String language, JSONObject statusJson, String downloadType) {
        ContentValues values = new ContentValues();
        values.put("GUID", metadata.getGuid());
        values.put("Type", metadata.getType());
        values.put("Language", nonNull(language));
        values.put("Metadata", metadata.toJson().toString());
        values.put("Status", statusJson != null ? statusJson.toString() : "{}");
        values.put("DownloadType", downloadType);
        values.put("LastModified", metadata.getLastModified());
        values.put("StartTime", metadata.getStartTime());
        values.put("EndTime", metadata.getEndTime());
        return values;
    }

    private static List<SkuMetadata> query(SQLiteDatabase db, String selection, String[] args) {
        List<SkuMetadata> list = new ArrayList<>();
        Cursor cursor = db.query(table(db), COLUMNS, selection, args, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                JSONObject json = toJson(cursor.getString(0));
                // The row's deleted mark travels with the metadata (SkuMetadata.isDeleted).
                try {
                    json.put("deleted", cursor.getInt(2) != 0);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                list.add(new SkuMetadata(json, cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static List<String> queryStrings(SQLiteDatabase db, boolean distinct, String selection, String[] args) {
        List<String> list = new ArrayList<>();
        Cursor cursor = db.query(distinct, table(db), new String[]{"GUID"}, selection, args, null, null, distinct ? null : "_id", null);
        try {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static JSONObject toJson(String text) {
        try {
            return new JSONObject(text != null ? text : "{}");
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }
}
