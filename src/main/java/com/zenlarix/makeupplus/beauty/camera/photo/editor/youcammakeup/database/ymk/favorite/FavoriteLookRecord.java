package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.favorite;

import android.content.ContentValues;

/**
 * Immutable row of the FavoriteLook table that holds only the GUID. Instances come only from
 * FavoriteLookRecordBuilder.
 */
public class FavoriteLookRecord
{
    private final String guid;

    public String getGuid()
    {
        return this.guid;
    }

    private FavoriteLookRecord(final FavoriteLookRecordBuilder favoriteLookRecordBuilder)
    {
        this.guid = favoriteLookRecordBuilder.guid;
    }

    public ContentValues toContentValues()
    {
        // The key must stay "GUID", the column the DAO filters, joins and deletes on.
        final ContentValues ret = new ContentValues();
        ret.put("GUID", this.guid);
        return ret;
    }

    public static class FavoriteLookRecordBuilder
    {
        private String guid;

        public FavoriteLookRecordBuilder(final String guid)
        {
            this.guid = guid;
        }

        public FavoriteLookRecord build()
        {
            return new FavoriteLookRecord(this);
        }
    }
}
