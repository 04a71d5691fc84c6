package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/**
 * "YMK_Before_After": the before/after collage page and what the user does there. A page event
 * reports "slip" once the user has moved between collages, and "page_show" before that.
 */
public class YMKBeforeAfterEvent extends FlurryEvent {

    public enum Operation {
        SHOW("show"),
        BACK("back"),
        HOME("home"),
        SAVE("save"),
        SHARE("share"),
        PRINT("print"),
        GET_QR_CODE("get_qr_code");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private static boolean trackingEnabled;

    public YMKBeforeAfterEvent(Operation operation, String resultPagePhoto) {
        this(operation.name, resultPagePhoto);
    }

    /**
     * A collage page came into view.
     */
    public YMKBeforeAfterEvent(String resultPagePhoto) {
        this(trackingEnabled ? "slip" : "page_show", resultPagePhoto);
    }

    private YMKBeforeAfterEvent(String operation, String resultPagePhoto) {
        super("YMK_Before_After", "3");
        final Map<String, String> params = createParams(operation);
        params.put("result_page_photo", resultPagePhoto);
        setParams(params);
    }

    /**
     * True once the user picked a page by hand.
     */
    public static void setTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
    }
}
