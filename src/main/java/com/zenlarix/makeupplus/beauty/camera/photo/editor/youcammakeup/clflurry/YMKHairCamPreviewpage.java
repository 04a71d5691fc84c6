package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/**
 * "YMK_HairCam_Previewpage": what the user does on the preview page after a hair cam capture.
 */
public class YMKHairCamPreviewpage extends FlurryEvent {

    public enum Operation {
        SHOW("show"), SAVE("save"), SHARE("share"), MAKEUP("makeup"), RETAKE("retake");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKHairCamPreviewpage(Operation operation) {
        super("YMK_HairCam_Previewpage", "2");
        setParams(createParams(operation.name));
    }
}
