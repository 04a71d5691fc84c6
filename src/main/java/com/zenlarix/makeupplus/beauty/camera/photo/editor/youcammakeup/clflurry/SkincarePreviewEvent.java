/*
 * Sends a skincare preview event through a builder. The static entry point creates the builder,
 * the setters add picture count, page and acne camera flag, and send wraps the builder's map in a
 * new event.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

public class SkincarePreviewEvent extends FlurryEvent {
    private SkincarePreviewEvent(Map<String, String> params) {
        super("YMK_Skincare_Preview");
        setParams(params);
    }

    /**
     * The value given here is stored under operation, not under a session source key.
     */
    public static SkincarePreviewEventBuilder setSessionSourceId(String sessionSourceID) {
        return new SkincarePreviewEventBuilder(sessionSourceID);
    }


    public static class SkincarePreviewEventBuilder {
        private final Map<String, String> mParams = new HashMap<>();

        public SkincarePreviewEventBuilder(String sessionSourceID) {
            mParams.put("operation", sessionSourceID);
            mParams.put(VERSION_TAG, "7");
        }

        public SkincarePreviewEventBuilder setPicNum(long picNum) {
            mParams.put("pic_num", String.valueOf(picNum));
            return this;
        }

        public SkincarePreviewEventBuilder setPage(String page) {
            mParams.put("page", page);
            return this;
        }

        public SkincarePreviewEventBuilder setAcneCamShow(boolean acneCamShow) {
            mParams.put("acne_cam_show", FlurryEvent.yesNo(acneCamShow));
            return this;
        }

        /**
         * Passes the builder's own map, which setParams extends with session fields and strips of
         * nulls, so a second send reuses that changed map.
         */
        public void send() {
            new SkincarePreviewEvent(mParams).send();
        }
    }
}
