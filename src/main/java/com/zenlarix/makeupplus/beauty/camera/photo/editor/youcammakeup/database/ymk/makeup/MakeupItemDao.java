package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup;

import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.JsonRecords;
import com.pf.common.utility.Log;

/**
 * The stored makeup item metadata, by GUID and by item id.
 */
public final class MakeupItemDao {
    private static final String TABLE = "MakeupItemMetadata";

    private MakeupItemDao() {
    }

    /** The stored metadata with this GUID, or null. */
    public static MakeupItemMetadata query(final SQLiteDatabase db, final String guid) {
        // No key matches a GUID, so every row is parsed in the order list returns them until one
        // matches; the first match wins, and a null guid matches nothing.
        for (String json : JsonRecords.list(db, TABLE)) {
            final MakeupItemMetadata metadata = parse(json);
            if (metadata != null && guid != null && guid.equals(metadata.getGuid())) {
                return metadata;
            }
        }
        return null;
    }

    /** The stored metadata with this item id, or null. */
    public static MakeupItemMetadata queryById(final SQLiteDatabase db, final long id) {
        // parse turns a missing row into null, so an unknown id and an unparsable row give the
        // same result.
        return parse(JsonRecords.get(db, TABLE, String.valueOf(id)));
    }

    public static void save(final SQLiteDatabase db, final long id, final MakeupItemMetadata metadata) {
        // Rows are keyed by item id, not by GUID, which is why query has to scan the rows.
        JsonRecords.put(db, TABLE, String.valueOf(id), 0, 0, metadata.toJson().toString());
    }

    public static void deleteAll(final SQLiteDatabase db) {
        JsonRecords.deleteAll(db, TABLE);
    }

    private static MakeupItemMetadata parse(final String json) {
        try {
            return json != null ? new MakeupItemMetadata(json) : null;
        } catch (Exception e) {
            Log.e("MakeupItemDao", "parse", e);
            return null;
        }
    }
}
