package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.pf.common.annotation.KeepAnnotation;

/**
 * The skincare data index, read with Gson: references (id and timestamp) to the products and
 * brands. A stored item whose timestamp differs from its reference is out of date.
 */
@KeepAnnotation
public class SkincareDataList extends GsonResponse {

    @KeepAnnotation
    public static class ProductRef {
        private String id;
        private long timestamp;

        public String getId() {
            return id;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    @KeepAnnotation
    public static class BrandRef {
        private String id;
        private long timestamp;

        public String getId() {
            return id;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
