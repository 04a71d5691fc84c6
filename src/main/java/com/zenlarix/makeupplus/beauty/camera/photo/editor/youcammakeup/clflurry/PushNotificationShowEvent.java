/*
 * Reports that a push notification was shown, carrying its id, the provider's enum name, the
 * initial id and version "1".
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.pf.common.push.PushProvider;

import java.util.HashMap;
import java.util.Map;

public final class PushNotificationShowEvent extends FlurryEvent {
    public PushNotificationShowEvent(String notificationId, PushProvider provider, String initialId, String initialSource) {
        super("YMK_PushNotificationShow");

        this.fillParams(notificationId, provider.name(), initialId);
    }


    private void fillParams(String notificationId, String pushProvider, String initialId) {
        Map<String, String> params = new HashMap<>();
        params.put("Nid", notificationId);
        params.put("Provider", pushProvider);
        params.put("initial_id", initialId);
        params.put(VERSION_TAG, SKIP_QUICK_LAUNCH_KEY_VALUE);
        setParams(params);
    }

    /**
     * Returning true keeps buildParams from adding the tracked initial source, so only the
     * initial_id passed in here is reported.
     */
    @Override
    boolean isInitialSourceSkipped() {
        return true;
    }
}
