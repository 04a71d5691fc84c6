/*
 * Reports that the face paint store was shown, through the static send, which builds an event
 * whose operation is fixed to "show" and adds the source page.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/**
 * "YMK_FacePaint_Store": the face paint store was opened, and from where.
 */
public class YMKFacePaintStoreEvent extends FlurryEvent {

    public enum Source {
        FEATURE_ROOM("featureroom");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    /**
     * Private, so send is the only way to make one.
     */
    private YMKFacePaintStoreEvent(Source source) {
        super("YMK_FacePaint_Store", "1");
        final Map<String, String> params = createParams("show");
        params.put("source", source.name);
        setParams(params);
    }

    public static void send(Source source) {
        new YMKFacePaintStoreEvent(source).send();
    }
}
