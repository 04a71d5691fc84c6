package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.event;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * A template of an event (a filter, a collage, a look...) as the template list gives it: its
 * GUID, type and download URL. The source JSON is kept so the record can be cached as it came.
 */
public class EventRecord {
    private final JSONObject json;

    public EventRecord(final JSONObject json) {
        this.json = json;
    }

    public EventRecord(final String json) throws JSONException {
        this(new JSONObject(json));
    }

    public String getGuid() {
        return json.optString("guid");
    }

    /** The key the record is cached under: its GUID. */
    public String getKey() {
        return getGuid();
    }

    public String getType() {
        return json.optString("type");
    }

    public URI getDownloadUri() {
        return URI.create(json.optString("downloadUrl"));
    }

    public JSONObject toJson() {
        return json;
    }
}
