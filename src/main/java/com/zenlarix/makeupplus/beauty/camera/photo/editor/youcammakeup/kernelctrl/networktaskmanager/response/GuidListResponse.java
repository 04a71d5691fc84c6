/*
 * Carries a message and a list of GUIDs; getGuids returns a read-only view, or an empty list if
 * the field is null, so callers never get null or a list they can modify.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.KeepAnnotation;

import java.util.Collections;
import java.util.List;

@KeepAnnotation
public class GuidListResponse extends GsonResponse {
    private final String message;
    private final List<String> guids;

    public GuidListResponse() {
        message = "";
        guids = Collections.emptyList();
    }

    public List<String> getGuids() {
        return guids != null ? Collections.unmodifiableList(guids) : Collections.<String>emptyList();
    }
}
