/*
 * Builds share-to events whose source comes from a static field that starts as RESULT_PAGE.
 * setSource changes the source for every event built afterwards, until it is set again.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/**
 * "YMK_Share_To": the app a photo was shared to, and the page the share started from.
 */
public class YMKShareToEvent extends FlurryEvent {

    public enum Operation {
        SHARE("share");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        RESULT_PAGE("result_page"),
        BEFORE_AFTER("before_after"),
        LIVE_CAM_PREVIEW("livecam_preview"),
        HAIR_CAM_PREVIEW("haircam_preview");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    /**
     * This is not reset after an event is built, so a source set on one page carries over to later
     * shares unless it is set again.
     */
    private static Source source = Source.RESULT_PAGE;

    public YMKShareToEvent(Operation operation, String shareTo) {
        super("YMK_Share_To", "3");
        final Map<String, String> params = createParams(operation.name);
        params.put("share_to", shareTo);
        // The source is read at construction. If setSource was given null, this line throws a
        // NullPointerException.
        params.put("source", source.name);
        setParams(params);
    }

    public static void setSource(Source newSource) {
        source = newSource;
    }
}
