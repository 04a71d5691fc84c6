package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.state;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.CacheStatus;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;

import java.util.Collection;
import java.util.Map;

/**
 * Which "new" badges to show. The server's latest times and ids are stored beside the ones the
 * user has seen; a badge shows while the server value is newer. Everything lives in one
 * preference file, so it survives restarts. Listeners of the manager hear of every change.
 */
public final class NewBadgeState {

    public enum BadgeItemType {
        ExtrasItem, LauncherSettingItem, MoreItem, NoticeItem
    }

    public enum BadgeDataType {
        BeautyTip, Extra, Notice
    }

    public enum BadgeViewType {
        NoticeView
    }

    private static final String PREFS = "NEW_BADGE_STATE";
    private static final String SERVER = "server_";
    private static final String SEEN = "seen_";
    private static final String VIEWED = "viewed_";

    private final NetworkManager manager;
    private final SharedPreferences prefs;

    public NewBadgeState(NetworkManager manager) {
        this.manager = manager;
        this.prefs = Globals.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The init reply carries the latest notice id; a null reply changes nothing.
     */
    public void updateServerValue(InitResponse response) {
        if (response == null) {
            return;
        }
        setBadgeTimestamp(BadgeDataType.Notice, response.getJson().optLong("noticeId"));
    }

    public void update(CacheStatus status) {
        if (status == null) {
            return;
        }
        setBadgeTimestamp(BadgeDataType.Extra, status.getExtraTimestamp());
        setBadgeTimestamp(BadgeDataType.BeautyTip, status.getBeautyTipTimestamp());
    }

    /**
     * Stores the latest version of each item under key.
     */
    public void update(String key, Map<Long, Long> versions) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<Long, Long> entry : versions.entrySet()) {
            editor.putLong(SERVER + key + "_" + entry.getKey(), entry.getValue());
        }
        editor.apply();
        manager.notifyListeners();
    }

    public void setBadgeTimestamp(BadgeDataType type, long timestamp) {
        prefs.edit().putLong(SERVER + type.name(), timestamp).apply();
        manager.notifyListeners();
    }

    /**
     * Stores the time of the data and, under category, the latest id of each entry.
     */
    public void setBadgeData(BadgeDataType type, long timestamp, String category, Map<Long, Long> data) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(SERVER + type.name(), timestamp);
        for (Map.Entry<Long, Long> entry : data.entrySet()) {
            editor.putLong(SERVER + category + "_" + entry.getKey(), entry.getValue());
        }
        editor.apply();
        manager.notifyListeners();
    }

    public boolean hasNewBadge(BadgeItemType type) {
        BadgeDataType data = dataOf(type);
        return prefs.getLong(SERVER + data.name(), 0L) > prefs.getLong(SEEN + data.name(), 0L);
    }

    /**
     * Marks the badge seen up to the server's latest value.
     */
    public void clear(BadgeItemType type) {
        BadgeDataType data = dataOf(type);
        prefs.edit().putLong(SEEN + data.name(), prefs.getLong(SERVER + data.name(), 0L)).apply();
        manager.notifyListeners();
    }

    public void markSeen(Collection<BadgeItemType> types) {
        for (BadgeItemType type : types) {
            clear(type);
        }
    }

    /**
     * Records that the entry id of type has been viewed up to its latest server id.
     */
    public void markViewed(String type, long id) {
        prefs.edit().putLong(VIEWED + type + "_" + id, prefs.getLong(SERVER + type + "_" + id, 0L)).apply();
        manager.notifyListeners();
    }

    /** The latest id the server gave for the entry id of type. */
    public long getLatestId(String type, long id) {
        return prefs.getLong(SERVER + type + "_" + id, 0L);
    }

    public long getLastSeenId(String type, long id) {
        return prefs.getLong(VIEWED + type + "_" + id, 0L);
    }

    public long getMostRecentlyViewedId(BadgeViewType type) {
        return prefs.getLong(SEEN + BadgeDataType.Notice.name(), 0L);
    }

    private static BadgeDataType dataOf(BadgeItemType type) {
        switch (type) {
            case ExtrasItem:
                return BadgeDataType.Extra;
            case MoreItem:
                return BadgeDataType.BeautyTip;
            default:
                return BadgeDataType.Notice;
        }
    }
}
