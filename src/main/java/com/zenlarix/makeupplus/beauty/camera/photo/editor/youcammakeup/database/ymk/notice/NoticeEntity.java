package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.notice;

import org.json.JSONObject;

import java.util.Date;

/**
 * A notice of the notice list: id, feature title, date, description and the name and URL of its action.
 */
public class NoticeEntity {
    private final JSONObject json;

    public NoticeEntity(final JSONObject json) {
        this.json = json;
    }

    public long getId() {
        return json.optLong("noticeId");
    }

    public String getFeature() {
        return json.optString("title");
    }

    public Date getDate() {
        return new Date(json.optLong("publishDate"));
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getActionName() {
        return json.optString("actionName");
    }

    public String getActionUrl() {
        return json.optString("actionUrl");
    }
}
