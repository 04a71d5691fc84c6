package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.KeepAnnotation;

import java.util.Collections;
import java.util.List;

/**
 * One chunk of a brand's skincare products, read with Gson.
 */
@KeepAnnotation
public class ProductListResponse extends GsonResponse {
    private List<ProductItem> results;

    public List<ProductItem> getProducts() {
        return results != null ? results : Collections.<ProductItem>emptyList();
    }

    @KeepAnnotation
    public static class ProductItem {
    }
}
