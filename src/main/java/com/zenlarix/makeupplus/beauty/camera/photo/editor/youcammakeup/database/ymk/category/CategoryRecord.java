package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.beauty.BeautyCategory;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * A beauty tip category as the category list gives it (categoryId, name, longName, subtitle,
 * coverImgURL, lastModified and the placement of its cover: x, y, w, h, textX, textY, textW,
 * textH). The source JSON is kept so the record can be stored as it came.
 */
public class CategoryRecord extends BeautyCategory {
    private final JSONObject json;

    public CategoryRecord(final JSONObject json) {
        super(json);
        this.json = json;
    }

    public CategoryRecord(final String json) throws JSONException {
        this(new JSONObject(json));
    }

    public Long getCategoryId() {
        return json.optLong("categoryId");
    }

    public long getId() {
        return json.optLong("categoryId");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getLongName() {
        return json.optString("longName");
    }

    public String getSubtitle() {
        return json.optString("subtitle");
    }

    /** The cover image, or null when the record has none or it is not a valid URI. */
    public URI getCoverUri() {
        try {
            final String url = json.optString("coverImgURL");
            return url.isEmpty() ? null : URI.create(url);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public long getLastModified(final long defaultValue) {
        return json.optLong("lastModified", defaultValue);
    }

    public PreviewInfo getPreviewInfo() {
        return new PreviewInfo(json.optInt("x"), json.optInt("y"), json.optInt("w"), json.optInt("h"),
                json.optInt("textX"), json.optInt("textY"), json.optInt("textW"), json.optInt("textH"));
    }

    public String toJson() {
        return json.toString();
    }

    /** Where the cover and its caption are placed on the category page. */
    public static final class PreviewInfo {
        public final int x;
        public final int y;
        public final int w;
        public final int h;
        public final int textX;
        public final int textY;
        public final int textW;
        public final int textH;

        PreviewInfo(int x, int y, int w, int h, int textX, int textY, int textW, int textH) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.textX = textX;
            this.textY = textY;
            this.textW = textW;
            this.textH = textH;
        }
    }
}
