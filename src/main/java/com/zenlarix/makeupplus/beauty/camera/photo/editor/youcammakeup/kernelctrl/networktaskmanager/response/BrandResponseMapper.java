package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.KeepAnnotation;

/**
 * The reply to a photo upload, read with Gson: the address the file can be read from.
 */
@KeepAnnotation
public class BrandResponseMapper extends GsonResponse {
    private String url;

    public String getUrl() {
        return url;
    }

    /**
     * The uploaded file's address, or "" when the reply has none.
     */
    public String toResultString() {
        return url != null ? url : "";
    }

    @Override
    public String toString() {
        return "BrandResponseMapper{status=" + getStatus() + ", url=" + url + "}";
    }
}
