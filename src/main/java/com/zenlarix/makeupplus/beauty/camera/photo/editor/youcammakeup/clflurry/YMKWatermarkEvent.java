/*
 * Sends a YMK_watermark event through a Builder that holds only the operation; the private
 * constructor passes version 2 and the operation name, remove or reappear, to the inherited
 * buildBaseParams.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

/*
 * Reports the user removing or bringing back the watermark.
 */
public class YMKWatermarkEvent extends FlurryEvent {

    public enum Operation {
        REMOVE("remove"),
        REAPPEAR("reappear"),
        ;

        final private String name;

        Operation(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static final class Builder {
        private final Operation operation;

        public Builder(final Operation operation) {
            this.operation = operation;
        }

        public void send() {
            new YMKWatermarkEvent(this).send();
        }
    }

    /**
     * Private, so events exist only through Builder.send(), which builds and sends in one step.
     */
    private YMKWatermarkEvent(final Builder builder) {
        super("YMK_watermark");

        final Map<String, String> params = buildBaseParams("2", builder.operation.getName());
        setParams(params);
    }
}
