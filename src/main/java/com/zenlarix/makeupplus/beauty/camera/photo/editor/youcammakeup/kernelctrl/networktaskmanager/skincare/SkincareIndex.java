package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.pf.common.annotation.KeepAnnotation;

/**
 * The skincare index, read with Gson: the items and brands to sync, by id.
 */
@KeepAnnotation
public class SkincareIndex extends GsonResponse {

    @KeepAnnotation
    public static class SkincareItem {
        private String id;

        public String getId() {
            return id;
        }
    }

    @KeepAnnotation
    public static class SkincareBrand {
        private String id;

        public String getId() {
            return id;
        }
    }
}
