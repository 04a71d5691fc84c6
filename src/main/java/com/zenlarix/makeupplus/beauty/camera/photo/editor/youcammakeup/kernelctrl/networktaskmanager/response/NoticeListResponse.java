package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.notice.NoticeEntity;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A page of notices, read with org.json. The notices of the "notices" array are added to the list
 * given to the constructor; syncToken and timestamp come from the top level.
 */
public class NoticeListResponse extends JsonBaseResponse {
    private final List<NoticeEntity> notices;
    private final long syncToken;
    private final long timestamp;

    public NoticeListResponse(String responseBody, List<NoticeEntity> notices) throws IOException, JSONException {
        super(responseBody);
        this.notices = notices;
        JSONArray array = json.optJSONArray("notices");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                notices.add(new NoticeEntity(array.getJSONObject(i)));
            }
        }
        syncToken = json.optLong("syncToken");
        timestamp = json.optLong("timestamp");
    }

    public Collection<NoticeEntity> getNotices() {
        return notices;
    }

    public long getSyncToken() {
        return syncToken;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
