/*
 * Logs the QR code page together with the page it was opened from. A Source can travel in an
 * Intent through attachTo and fromIntent, and a Builder holding an operation and a source sends
 * the event.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import android.content.Intent;

import java.util.Map;

/**
 * "YMK_Photo_Qrcode": the QR code page of a saved photo, with the page it was opened from.
 */
public class YMKPhoto_QrcodeEvent extends FlurryEvent {

    public enum Operation {
        SHOW("show");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        B_A_CARD("b_a_card");

        private static final String EXTRA_SOURCE = "YMK_PHOTO_QRCODE_EVENT_SOURCE";

        private final String name;

        Source(String name) {
            this.name = name;
        }

        public void attachTo(Intent intent) {
            // Stores the constant name, such as B_A_CARD, not the lowercase event string.
            // fromIntent matches on the same name, so the two stay in step.
            intent.putExtra(EXTRA_SOURCE, name());
        }

        /**
         * Null when the intent carries no known source.
         */
        public static Source fromIntent(Intent intent) {
            // A null intent or a missing extra leaves value null, which equals no constant name,
            // so the loop ends and null is returned.
            final String value = intent != null ? intent.getStringExtra(EXTRA_SOURCE) : null;
            for (Source s : values()) {
                if (s.name().equals(value)) {
                    return s;
                }
            }
            return null;
        }
    }

    private YMKPhoto_QrcodeEvent(Builder builder) {
        super("YMK_Photo_Qrcode", "1");
        final Map<String, String> params = createParams(builder.operation.name);
        // The event uses the lowercase string, b_a_card, rather than the name kept in the intent.
        params.put("source", builder.source.name);
        setParams(params);
    }

    public static final class Builder {
        private final Operation operation;
        private final Source source;

        public Builder(Operation operation, Source source) {
            this.operation = operation;
            this.source = source;
        }

        public void send() {
            new YMKPhoto_QrcodeEvent(this).send();
        }
    }
}
