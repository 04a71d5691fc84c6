package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.KeepAnnotation;

import java.util.Collections;
import java.util.List;

/**
 * Skus (or single items of skus) the server hides, read with Gson. A new instance hides nothing.
 */
@KeepAnnotation
public class HiddenSkuResponse extends GsonResponse {
    private List<HiddenSku> hiddenSkus;

    public List<HiddenSku> getHiddenSkus() {
        return hiddenSkus != null ? hiddenSkus : Collections.<HiddenSku>emptyList();
    }

    @KeepAnnotation
    public static class HiddenSku {
        public String skuGUID;
        /**
         * Empty when the whole sku is hidden.
         */
        public List<String> items = Collections.emptyList();
    }
}
