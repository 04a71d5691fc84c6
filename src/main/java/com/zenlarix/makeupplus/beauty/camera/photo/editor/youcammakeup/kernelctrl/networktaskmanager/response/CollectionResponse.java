package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap.IAPWebStoreHelper;

import java.util.Collections;
import java.util.List;

/**
 * Makeup collections by guid, read with Gson. Each item carries the payload to download.
 */
public class CollectionResponse extends GsonResponse {
    private List<CollectionItem> results;

    /**
     * Never null: a reply without results gives an empty list.
     */
    public List<CollectionItem> getItems() {
        return results != null ? results : Collections.<CollectionItem>emptyList();
    }

    public static class CollectionItem {
        public IAPWebStoreHelper.Payload payload;
    }
}
