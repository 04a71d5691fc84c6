/*
 * Gson-decoded barcode lookup reply. It holds a message and a list of barcodes, each linked to a
 * SKU GUID, an item GUID and a type.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.KeepAnnotation;

import java.util.Collections;
import java.util.List;

@KeepAnnotation
public class SkuBarcodeResponse extends GsonResponse {
    private final String message;
    private final List<SkuBarcodeItem> barcodes;

    /**
     * Gson uses this constructor. Its values stay whenever the reply omits a key.
     */
    public SkuBarcodeResponse() {
        message = "";
        barcodes = Collections.emptyList();
    }

    /**
     * Returns the stored list directly, without wrapping it in a read-only view.
     */
    public List<SkuBarcodeItem> getBarcodes() {
        return barcodes;
    }

    @KeepAnnotation
    public final static class SkuBarcodeItem {
        public final String barcode;
        public final String skuGUID;
        public final String skuItemGUID;
        public final String type;

        private SkuBarcodeItem() {
            barcode = "";
            skuGUID = "";
            skuItemGUID = "";
            type = "";
        }
    }
}
