package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

/**
 * "YMK_AI_Cam": the AI camera page shown, a poster snapped, a scan that found a look.
 */
public class YMKAiCamEvent extends FlurryEvent {

    public enum Operation {
        SHOW("show"), SNAP_POSTER("snap_poster"), SCAN_SUCCESS("scan_success");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKAiCamEvent(Operation operation) {
        super("YMK_AI_Cam", "1");
        setParams(createParams(operation.name));
    }
}
