/*
 * Records one action on the post-capture preview page: the chosen Operation's lowercase string
 * becomes the operation parameter, and the current look from EventHelper is added.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/**
 * "YMK_LiveCam_Previewpage": what the user does on the preview page after a live cam capture.
 */
public class YMKLiveCamPreviewpage extends FlurryEvent {

    public enum Operation {
        SHOW("show"), SAVE("save"), SHARE("share"), MAKEUP("makeup"), COLLAGE("collage"), RETAKE("retake");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKLiveCamPreviewpage(Operation operation) {
        super("YMK_LiveCam_Previewpage", "3");
        final Map<String, String> params = createParams(operation.name);
        // The look is read when the event is built, so it is the look in use at that moment.
        params.put("look_guid", EventHelper.getLookName());
        setParams(params);
    }
}
