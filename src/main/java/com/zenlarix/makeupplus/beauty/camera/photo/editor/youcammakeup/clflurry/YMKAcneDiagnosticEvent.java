package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * "YMK_Acne_Diagnostic": what the user does on the acne diagnostic (result) page. The entry source is shared by every event until it is
 * set again.
 */
public class YMKAcneDiagnosticEvent extends FlurryEvent {

    public enum Source {
        SKINCARE_PREVIEW("skincare_preview"),
        SKIN_DIARY_BUTTON("skin_diary_button"),
        SKIN_DIARY_RING("skin_diary_ring");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    private static Source source = Source.SKINCARE_PREVIEW;

    private static String sourceId;

    private YMKAcneDiagnosticEvent(Map<String, String> params) {
        super("YMK_Acne_Diagnostic", "2");
        final Map<String, String> all = createBaseParams();
        all.putAll(params);
        all.put("source", source.name);
        all.put("source_id", sourceId);
        setParams(all);
    }

    /**
     * A null source id is left out of the events.
     */
    public static void setSource(Source newSource, String newSourceId) {
        source = newSource;
        sourceId = newSourceId;
    }

    public static Builder of(String operation) {
        return new Builder(operation);
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();

        Builder(String operation) {
            params.put("operation", operation);
        }

        public Builder productId(String productId) {
            params.put("product_id", productId);
            return this;
        }

        public Builder routine(String routine) {
            params.put("routine", routine);
            return this;
        }

        /**
         * How long the page has been open, in milliseconds.
         */
        public Builder duration(long millis) {
            params.put("duration", String.valueOf(millis));
            return this;
        }

        public void send() {
            new YMKAcneDiagnosticEvent(params).send();
        }
    }
}
