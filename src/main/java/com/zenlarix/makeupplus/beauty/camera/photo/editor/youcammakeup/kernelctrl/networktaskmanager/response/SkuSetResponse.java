/*
 * Gson-decoded reply listing SKU sets, each with an id, a type and a last-modified value. Initial
 * values cover keys missing from the reply.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.KeepAnnotation;

import java.util.Collections;
import java.util.List;

@KeepAnnotation
public final class SkuSetResponse extends GsonResponse {
    private final List<SkuSetItem> result = Collections.emptyList();

    public List<SkuSetItem> getSkuSets() {
        // Returns a read-only view, so callers cannot modify the parsed list.
        return Collections.unmodifiableList(result);
    }

    @KeepAnnotation
    public final static class SkuSetItem {
        /**
         * The JSON key "guid" fills this field.
         */
        @SerializedName("guid")
        public final String skuSetId;

        public final String type;

        /**
         * Boxed Long. The constructor default of 0 stays only when the key is absent.
         */
        public final Long lastModified;

        SkuSetItem() {
            skuSetId = "";
            type = "";
            lastModified = 0L;
        }
    }
}
