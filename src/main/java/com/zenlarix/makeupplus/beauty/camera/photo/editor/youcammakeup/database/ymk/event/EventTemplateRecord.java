/*
 * Holds one event-to-template link and turns it into ContentValues keyed by the EventId and
 * TemplateGUID columns for EventTemplateDao.insert.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.event;

import android.content.ContentValues;

public class EventTemplateRecord
{
    private final String eventId;

    private final String templateGuid;

    public EventTemplateRecord(final String eventId, final String templateGuid)
    {
        this.eventId = eventId;
        this.templateGuid = templateGuid;
    }

    /**
     * Each call builds a new ContentValues, so callers may change it without affecting the record.
     */
    public ContentValues toContentValues()
    {
        final ContentValues initialValues = new ContentValues();
        initialValues.put("EventId", eventId);
        initialValues.put("TemplateGUID", templateGuid);
        return initialValues;
    }
}
