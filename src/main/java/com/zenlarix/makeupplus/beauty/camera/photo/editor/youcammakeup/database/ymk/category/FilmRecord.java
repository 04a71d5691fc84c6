package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * A beauty tip film of a category (filmId, description, thumbnailURL, videoURL, lastModified),
 * keeping its source JSON.
 */
public class FilmRecord {
    private final JSONObject json;

    public FilmRecord(final JSONObject json) {
        this.json = json;
    }

    public FilmRecord(final String json) throws JSONException {
        this(new JSONObject(json));
    }

    public long getFilmId() {
        return json.optLong("filmId");
    }

    public long getId() {
        return getFilmId();
    }

    /** Where the video is hosted, e.g. "Youtube". */
    public String getSource() {
        return json.optString("source");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public URI getThumbnailUri() {
        return URI.create(json.optString("thumbnailURL"));
    }

    public URI getVideoUri() {
        return URI.create(json.optString("videoURL"));
    }

    public long getLastModified() {
        return json.optLong("lastModified");
    }

    public String toJson() {
        return json.toString();
    }
}
