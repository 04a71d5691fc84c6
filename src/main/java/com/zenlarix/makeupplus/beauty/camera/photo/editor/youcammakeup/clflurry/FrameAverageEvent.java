package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Locale;
import java.util.Map;

/**
 * "YMK_Frame_Average": the average live camera frame rate over a sampling period.
 */
public class FrameAverageEvent extends FlurryEvent {

    private FrameAverageEvent(float average) {
        super("YMK_Frame_Average", "1");
        final Map<String, String> params = createBaseParams();
        params.put("fps", String.format(Locale.US, "%.1f", average));
        params.put("cam_type", EventHelper.getCamTypeName());
        setParams(params);
    }

    public static final class Builder {
        private float average;

        public Builder setAverage(float fps) {
            average = fps;
            return this;
        }

        public void send() {
            new FrameAverageEvent(average).send();
        }
    }
}
