package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The metadata of a downloadable makeup item (a look or a single makeup) as the item list gives
 * it. The source JSON is kept, so the metadata can be stored and read back as it came.
 */
public class MakeupItemMetadata {
    public static final MakeupItemMetadata EMPTY = new MakeupItemMetadata();

    private final JSONObject json;
    private final long lastModified;

    private MakeupItemMetadata() {
        json = new JSONObject();
        lastModified = 0;
    }

    /**
     * Reads the item. A lastModified given as a date text ("yyyy-MM-dd HH:mm:ss") that does not
     * parse throws ParseException.
     */
    public MakeupItemMetadata(final JSONObject json) throws ParseException {
        this.json = json;
        final Object modified = json.opt("lastModified");
        if (modified instanceof String && !((String) modified).matches("-?\\d+")) {
            lastModified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse((String) modified).getTime();
        } else {
            lastModified = json.optLong("lastModified");
        }
    }

    public MakeupItemMetadata(final String json) throws JSONException, ParseException {
        this(new JSONObject(json));
    }

    public long getId() {
        return json.optLong("itemId");
    }

    public String getGuid() {
        return json.optString("itemGUID");
    }

    /** The look the item belongs to; the item's own GUID when it names none. */
    public String getLookGuid() {
        return json.optString("lookGUID", getGuid());
    }

    public String getName() {
        return json.optString("name");
    }

    public String getDisplayName() {
        return json.optString("displayName", getName());
    }

    public String getCoworkName() {
        return json.optString("coworkName");
    }

    public String getType() {
        return json.optString("type");
    }

    public float getVersion() {
        return (float) json.optDouble("version", 0);
    }

    /** 0 for an item that is online, other values for withdrawn or hidden ones. */
    public int getStatus() {
        return json.optInt("status");
    }

    public int getVersionStatus() {
        return json.optInt("versionStatus");
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getDownloadUrl() {
        return json.optString("downloadurl");
    }

    /** The key downloads of this item are filed under: its GUID. */
    public String getDownloadId() {
        return getGuid();
    }

    public URI getThumbnailUri() {
        return toUri(json.optString("thumbnail"));
    }

    public URI getImageUri() {
        return toUri(json.optString("image"));
    }

    public String getInplaceUrl() {
        return json.optString("inplaceUrl");
    }

    public List<URI> getImageUris() {
        final List<URI> uris = new ArrayList<>();
        final JSONArray images = json.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            final JSONObject image = images.optJSONObject(i);
            if (image != null) {
                uris.add(toUri(image.optString("url")));
            }
        }
        return uris;
    }

    public List<String> getImageNames() {
        final List<String> names = new ArrayList<>();
        final JSONArray images = json.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            final JSONObject image = images.optJSONObject(i);
            if (image != null) {
                names.add(image.optString("name"));
            }
        }
        return Collections.unmodifiableList(names);
    }

    public boolean isUserMade() {
        return json.optBoolean("userMade");
    }

    /** A locked item is shown but cannot be used until it is unlocked. */
    public boolean isLocked() {
        return json.optBoolean("locked");
    }

    public boolean isHidden() {
        return json.optBoolean("hidden");
    }

    public boolean isPhotoSupported() {
        final String mode = json.optString("supportMode", "ALL");
        return "ALL".equalsIgnoreCase(mode) || "EDIT".equalsIgnoreCase(mode);
    }

    public boolean isLiveSupported() {
        final String mode = json.optString("supportMode", "ALL");
        return "ALL".equalsIgnoreCase(mode) || "LIVE".equalsIgnoreCase(mode);
    }

    public JSONObject toJson() {
        return json;
    }

    private static URI toUri(final String value) {
        try {
            return value == null || value.isEmpty() ? null : URI.create(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
