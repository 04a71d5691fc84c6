/*
 * Reacts to analytics session boundaries. A session start sends a session event. A session end
 * records a launch, schedules the next promotional notification, stores the last active time and
 * clears exclusive mode when it is on.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import com.cyberlink.uma.countly.session.SessionListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKSessionEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.dau.DauPromoteUnit;
import com.perfectcorp.rulenotification.RuleNotifications;

public class SessionMonitorListener implements SessionListener {
    @Override
    public void onSessionStart(String appKey, String deviceId) {
        new YMKSessionEvent().send();
    }

    @Override
    public void onSessionEnd(String appKey, String deviceId) {
        DauPromoteUnit.recordLaunch();
        DauPromoteUnit.scheduleNextNotification("YMKSessionMonitor");

        // Wall-clock time at session end, in milliseconds.
        RuleNotifications.updateLastActiveTime(System.currentTimeMillis());

        if (ExclusiveModeUnit.isActive()) {
            ExclusiveModeUnit.reset();
        }
    }
}
