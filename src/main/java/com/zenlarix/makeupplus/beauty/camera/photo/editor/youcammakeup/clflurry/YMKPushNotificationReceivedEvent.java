package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * "YMK_PushNotificationReceived": a notification arrived, from a push service or from the app
 * itself, and why it was not shown ("none" when it was).
 */
public final class YMKPushNotificationReceivedEvent extends FlurryEvent {

    public enum Provider {
        APP("app"), FCM("fcm");

        private final String name;

        Provider(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public YMKPushNotificationReceivedEvent(String notificationId, Provider provider, String initialId, String filteredReason) {
        super("YMK_PushNotificationReceived");
        final Map<String, String> params = new HashMap<>();
        params.put("Nid", notificationId);
        params.put("Provider", provider.getName());
        params.put("initial_id", initialId);
        params.put("filtered_reason", filteredReason);
        params.put(VERSION_TAG, "2");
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
