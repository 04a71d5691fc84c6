/*
 * Builds the push notification click event from the notification id, the provider and the initial
 * id given by the caller. It overrides isInitialSourceSkipped to return true, so only the
 * initial_id passed in is used.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * "YMK_PushNotificationClicked": a notification was tapped.
 */
public final class PushNotificationClickedEvent extends FlurryEvent {

    public PushNotificationClickedEvent(String notificationId, String provider, String initialId) {
        super("YMK_PushNotificationClicked");
        final Map<String, String> params = new HashMap<>();
        params.put("Nid", notificationId);
        params.put("Provider", provider);
        params.put("initial_id", initialId);
        // The version goes under the base class's VERSION_TAG key rather than a literal "ver".
        params.put(VERSION_TAG, "1");
        setParams(params);
    }

    /**
     * Like the show event, initial_id comes only from the constructor.
     */
    @Override
    boolean isInitialSourceSkipped() {
        return true;
    }
}
