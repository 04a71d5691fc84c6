/*
 * Gson model of a SKU list reply. It carries a message and a list of entries, each giving a SKU
 * GUID and a last-modified time. The defaults are set in constructors, and Gson replaces them for
 * any field present in the JSON.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.sku;

import com.google.gson.annotations.SerializedName;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;

import com.pf.common.annotation.KeepAnnotation;

import java.util.Collections;
import java.util.List;

@KeepAnnotation
public class SkuListResponse extends GsonResponse {

    private final String message;

    /**
     * Stays the shared immutable empty list when the reply has no skus array.
     */
    private final List<SkuInfo2> skus = Collections.emptyList();

    @KeepAnnotation
    public static final class SkuInfo2 {

        private final long lastModified;

        @SerializedName("skuGUID")
        private final String skuGuid;

        SkuInfo2() {
            // Set here rather than inline so Gson can overwrite the values.
            skuGuid = "";
            // -1 marks a reply entry that has no lastModified value.
            lastModified = -1L;
        }

        public String getSkuGuid() {
            return this.skuGuid;
        }

        public long getLastModified() {
            return this.lastModified;
        }
    }

    SkuListResponse() {
        message = "";
    }

    public List<SkuInfo2> getSkus() {
        return this.skus;
    }
}
