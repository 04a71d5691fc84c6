/*
 * Reads a film page with org.json. The constructor turns the "films" array into FilmRecord objects
 * once and keeps them, while lastModified is looked up in the inherited json on each call.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.FilmRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A page of films, read with org.json from the "films" array, with the list's lastModified.
 */
public class FilmListResponse extends JsonBaseResponse {
    private final Collection<FilmRecord> films = new ArrayList<>();

    public FilmListResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
        // A missing "films" array leaves the list empty. An entry that is not an object makes
        // getJSONObject throw JSONException, which fails the whole constructor.
        JSONArray array = json.optJSONArray("films");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                films.add(new FilmRecord(array.getJSONObject(i)));
            }
        }
    }

    /**
     * The collection held by this object is returned, so changes made by callers show in later
     * calls.
     */
    public Collection<FilmRecord> getFilms() {
        return films;
    }

    public long getLastModified() {
        // 0 when the key is missing.
        return json.optLong("lastModified");
    }
}
