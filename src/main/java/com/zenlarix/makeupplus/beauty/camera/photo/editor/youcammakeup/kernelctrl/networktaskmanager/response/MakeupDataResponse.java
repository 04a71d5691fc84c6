package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.perfectcorp.model.Model;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Look data by guid, read with Gson: each entry's version and the address of its tutorial.
 */
public class MakeupDataResponse extends GsonResponse {
    private List<MakeupDataEntry> results;

    /**
     * Entries keyed by lower-cased guid. A null response or one without results gives an empty
     * map; a later entry with the same guid replaces an earlier one.
     */
    public static Map<String, MakeupDataEntry> toEntryMap(MakeupDataResponse response) {
        Map<String, MakeupDataEntry> map = new HashMap<>();
        if (response == null || response.results == null) {
            return map;
        }
        for (MakeupDataEntry entry : response.results) {
            if (entry != null && entry.guid != null) {
                map.put(entry.guid.toLowerCase(Locale.US), entry);
            }
        }
        return map;
    }

    /**
     * The same from a stored response text; a missing or unreadable text gives an empty map.
     */
    public static Map<String, MakeupDataEntry> toEntryMap(String storedJson) {
        return toEntryMap(Model.parse(MakeupDataResponse.class, storedJson));
    }

    public static class MakeupDataEntry {
        public String guid;
        public long version;
        public String url;
    }
}
