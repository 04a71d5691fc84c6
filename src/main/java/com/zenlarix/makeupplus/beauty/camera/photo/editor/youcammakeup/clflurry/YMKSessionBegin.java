/*
 * Builds the session-begin event either from a location's coordinates or from a fail reason, never
 * both in one event. Neither constructor sends the event.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import android.location.Location;

import java.util.Map;

/**
 * "YMK_Session_Begin": a consultation session began, with the device location or the reason it
 * is missing.
 */
public class YMKSessionBegin extends FlurryEvent {

    public enum FailReason {
        REQUEST_TIMEOUT("request_timeout");

        private final String name;

        FailReason(String name) {
            this.name = name;
        }
    }

    public YMKSessionBegin(Location location) {
        super("YMK_Session_Begin", "1");
        final Map<String, String> params = createBaseParams();
        // Coordinates become decimal strings through String.valueOf(double), so a latitude of 25.5
        // is sent as "25.5". The location must not be null.
        params.put("latitude", String.valueOf(location.getLatitude()));
        params.put("longitude", String.valueOf(location.getLongitude()));
        setParams(params);
    }

    public YMKSessionBegin(FailReason reason) {
        super("YMK_Session_Begin", "1");
        final Map<String, String> params = createBaseParams();
        // REQUEST_TIMEOUT is the only reason, so this always puts "request_timeout".
        params.put("fail_reason", reason.name);
        setParams(params);
    }
}
