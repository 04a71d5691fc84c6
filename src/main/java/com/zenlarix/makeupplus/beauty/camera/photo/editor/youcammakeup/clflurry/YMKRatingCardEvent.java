/*
 * Logs a rate-us card button. Unlike most events here, it stores the enum constant name as is, so
 * Rate is sent capitalised under the key Operation.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/**
 * "YMK_Rating_Card": a button of the rate-us card was clicked.
 */
public class YMKRatingCardEvent extends FlurryEvent {

    public enum Operation {
        Rate
    }

    public YMKRatingCardEvent(Operation operation) {
        super("YMK_Rating_Card", "1");
        final Map<String, String> params = createBaseParams();
        params.put("Operation", operation.name());
        setParams(params);
    }
}
