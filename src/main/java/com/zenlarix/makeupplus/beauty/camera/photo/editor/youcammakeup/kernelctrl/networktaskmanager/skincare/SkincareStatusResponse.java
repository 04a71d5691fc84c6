package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.skincare;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GsonResponse;
import com.pf.common.annotation.KeepAnnotation;

/**
 * The skincare status, read with Gson: when the skincare data last changed.
 */
@KeepAnnotation
public class SkincareStatusResponse extends GsonResponse {
    private long lastModified;

    public long getLastModified() {
        return lastModified;
    }
}
