/*
 * Carries one value, the timestamp that Gson fills; getTimestamp() returns 0 when the reply lacks
 * it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.KeepAnnotation;

/**
 * The server time, read with Gson.
 */
@KeepAnnotation
public class TimestampResponse extends GsonResponse {
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }
}
