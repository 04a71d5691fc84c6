package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

/**
 * The list of makeup collections, read with Gson.
 */
public class CollectionListResponse extends GsonResponse {
    private List<CollectionEntry> results;

    /**
     * Never null: a reply without results gives an empty list.
     */
    public List<CollectionEntry> getCollections() {
        return results != null ? results : Collections.<CollectionEntry>emptyList();
    }

    public static class CollectionEntry {
        public String guid;
    }
}
