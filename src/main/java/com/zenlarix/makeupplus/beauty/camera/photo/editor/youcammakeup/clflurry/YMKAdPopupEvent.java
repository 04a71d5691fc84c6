/*
 * Sends an ad popup event whose operation is always "show", through sendShow. The page comes from
 * an enum that has only the LAUNCHER value.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/**
 * "YMK_Ad_Popup": an ad popup was shown on a page.
 */
public class YMKAdPopupEvent extends FlurryEvent {

    public enum Page {
        LAUNCHER("launcher");

        private final String name;

        Page(String name) {
            this.name = name;
        }
    }

    private YMKAdPopupEvent(String operation, Page page) {
        super("YMK_Ad_Popup", "1");
        final Map<String, String> params = createParams(operation);
        params.put("page", page.name);
        setParams(params);
    }

    /**
     * Builds and sends at once; the constructor is private, so this is the only way to make the
     * event.
     */
    public static void sendShow(Page page) {
        new YMKAdPopupEvent("show", page).send();
    }
}
