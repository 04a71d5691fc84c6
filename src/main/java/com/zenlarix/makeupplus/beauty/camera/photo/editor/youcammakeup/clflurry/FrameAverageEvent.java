/*
 * Reports the average live camera frame rate through a Builder. Callers set the fps, the preview
 * size and the camera facing, and then call send(). send() builds the private event from the
 * builder's fields and sends it. Each send() makes a new event, so one builder can report several
 * times.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Locale;
import java.util.Map;

/**
 * "YMK_Frame_Average": the average live camera frame rate over a sampling period.
 */
public class FrameAverageEvent extends FlurryEvent {

    private FrameAverageEvent(Builder builder) {
        super("YMK_Frame_Average", "1");
        final Map<String, String> params = createBaseParams();
        // Locale.US keeps the decimal mark a dot, and the value is rounded to one decimal: 29.96
        // gives "30.0" and 24.04 gives "24.0".
        params.put("fps", String.format(Locale.US, "%.1f", builder.average));
        // A builder whose size was never set reports "0x0", since both ints default to 0.
        params.put("resolution", builder.width + "x" + builder.height);
        // When setBackCamera is never called, the flag stays false and the event reports "front".
        params.put("camera", builder.backCamera ? "back" : "front");
        params.put("cam_type", EventHelper.getCamTypeName());
        setParams(params);
    }

    public static final class Builder {
        private float average;
        private int width;
        private int height;
        private boolean backCamera;

        public Builder setAverage(float fps) {
            average = fps;
            return this;
        }

        /** The preview size the frame rate was sampled at. */
        public Builder setResolution(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setBackCamera(boolean backCamera) {
            this.backCamera = backCamera;
            return this;
        }

        public void send() {
            new FrameAverageEvent(this).send();
        }
    }
}
