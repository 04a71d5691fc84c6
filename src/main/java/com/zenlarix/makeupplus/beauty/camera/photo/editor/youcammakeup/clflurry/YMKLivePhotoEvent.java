package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/**
 * "YMK_Live_Photo": the photo zoom view of the picker, left for the live cam.
 */
public class YMKLivePhotoEvent extends FlurryEvent {

    public enum Operation {
        LiveCam
    }

    public YMKLivePhotoEvent(Operation operation) {
        super("YMK_Live_Photo", "1");
        final Map<String, String> params = createBaseParams();
        params.put("Operation", operation.name());
        setParams(params);
    }
}
