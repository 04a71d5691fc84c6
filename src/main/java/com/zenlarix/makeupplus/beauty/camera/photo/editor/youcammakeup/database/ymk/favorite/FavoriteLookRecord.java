/*
 * Immutable value for one favourite look, made through its nested builder: the GUID is the only
 * field written to the database, and the metadata id is carried only on records read back.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.favorite;

import android.content.ContentValues;

public class FavoriteLookRecord
{
    private final String guid;

    private final long metadataId;

    public String getGuid()
    {
        return this.guid;
    }

    /**
     * Id of the makeup item metadata of the look, read from its LookInfo row; 0 when unknown. It
     * is not stored in the FavoriteLook table.
     */
    public long getMetadataId()
    {
        return this.metadataId;
    }

    private FavoriteLookRecord(final FavoriteLookRecordBuilder favoriteLookRecordBuilder)
    {
        this.guid = favoriteLookRecordBuilder.guid;
        this.metadataId = favoriteLookRecordBuilder.metadataId;
    }

    public ContentValues toContentValues()
    {
        final ContentValues ret = new ContentValues();
        // Only the GUID is persisted; metadataId is dropped here.
        ret.put("GUID", this.guid);
        return ret;
    }

    public static class FavoriteLookRecordBuilder
    {
        private String guid;

        /**
         * Defaults to 0 when setMetadataId is not called, as in addFavorite.
         */
        private long metadataId;

        public FavoriteLookRecordBuilder(final String guid)
        {
            this.guid = guid;
        }

        public FavoriteLookRecordBuilder setMetadataId(final long metadataId)
        {
            this.metadataId = metadataId;
            // Returns the builder so the call can chain straight into build().
            return this;
        }

        public FavoriteLookRecord build()
        {
            return new FavoriteLookRecord(this);
        }
    }
}
