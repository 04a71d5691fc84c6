/*
 * Builds and sends a YMK_torterra event. The builder starts with launch, size1, version and
 * ad-tracking fields. Chained setters add accuracy, availability and two color values, and send
 * wraps the builder's map in a private event.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.heartbeat.YMKTorterraProvider;

import java.util.HashMap;
import java.util.Map;

public class TorterraEvent extends FlurryEvent {

    public static final class TorterraEventBuilder {
        private final Map<String, String> params = new HashMap<>();

        /**
         * These four values are filled at construction; setParams later drops any that the
         * provider returned as null.
         */
        public TorterraEventBuilder() {
            this.params.put("launch", "yes");
            this.params.put("size1", (YMKTorterraProvider.LazyInitInfo.INSTANCE).macAddress);
            this.params.put(FlurryEvent.VERSION_TAG, "4");
            this.params.put("user_idfa_limited", YMKTorterraProvider.isAdTrackingLimited());
        }

        /**
         * Each setter replaces an earlier value under the same key and returns the builder for
         * chaining.
         */
        public TorterraEvent.TorterraEventBuilder setAccuracy(String v) {
            this.params.put("accuracy", v);
            return this;
        }

        public TorterraEvent.TorterraEventBuilder setAvailable(boolean available) {
            this.params.put("available", FlurryEvent.yesNo(available));
            return this;
        }

        public TorterraEvent.TorterraEventBuilder setColor1(String v) {
            this.params.put("color1", v);
            return this;
        }

        public TorterraEvent.TorterraEventBuilder setColor2(String v) {
            this.params.put("color2", v);
            return this;
        }

        /**
         * Returns the live map, so the event's setParams writes its session fields into this same
         * map.
         */
        Map<String, String> getParams() {
            return this.params;
        }

        public void send() {
            new TorterraEvent(this).send();
        }
    }

    private TorterraEvent(TorterraEventBuilder builder) {
        super("YMK_torterra");
        setParams(builder.getParams());
    }
}
