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
        public String productId;
        public String productName;
        public String imageUrl;
        public String productUrl;
        public String storeUrl;
        public String routine;
        public boolean shoppable;
        public boolean soldOut;
        public int minAge;
        public int maxAge;
        public List<Score> recommendScores;

        /** The score range, of one skin-score type, a product is recommended for. */
        @KeepAnnotation
        public static class Score {
            public String type;
            public int min;
            public int max;
        }
    }
}
