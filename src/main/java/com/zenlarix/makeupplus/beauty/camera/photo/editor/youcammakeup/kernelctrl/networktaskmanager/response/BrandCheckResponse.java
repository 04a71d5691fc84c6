package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.annotation.KeepAnnotation;

/**
 * The reply to a brand switch check, read with Gson.
 */
@KeepAnnotation
public class BrandCheckResponse extends GsonResponse {
    private boolean available;

    public boolean isSuccess() {
        return getStatus() == YMKNetworkAPI.ResponseStatus.OK;
    }

    /**
     * True when the request succeeded and the server lets the brand be used.
     */
    public boolean isAvailable() {
        return isSuccess() && available;
    }
}
