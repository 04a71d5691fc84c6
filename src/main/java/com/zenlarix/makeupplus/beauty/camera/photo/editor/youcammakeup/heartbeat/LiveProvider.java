/*
 * PfWorkManager action work that checks for live notifications each time it fires. Its period and
 * its enabled flag come from ABTestController's LIVE work setting, with 12 hours and enabled used
 * when that lookup throws. Scheduling uses plain addition from the last run and no slot alignment.
 * doWork is the only step that does anything; the request parameters are empty.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.heartbeat;

import com.cyberlink.beautycircle.service.notification.LocalNotificationServices;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.abtest.ABTestController;
import com.pf.heartbeat.PfWorkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class LiveProvider extends PfWorkManager.ActionWorkProvider
{
    private static final long INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private final PfWorkManager.WorkConfig workConfig = new PfWorkManager.WorkConfig() {

        @Override
        public long getPeriod() {
            try {
                // The period is read on each call, so a changed A/B setting takes effect at the
                // next scheduling decision. Any Throwable falls back to 12 hours.
                return ABTestController.getWorkSetting(this.getDataType()).period;
            } catch (Throwable t) {
                return 1000 * 60 * 60 * 12;
            }
        }

        @Override
        public long getStartTime() {
            return 0;
        }

        @Override
        public long getMinInterval() {
            return INTERVAL_MILLIS;
        }

        @Override
        public long getNextTime(long previousTime) {
            return previousTime + getPeriod();
        }

        @Override
        public boolean isOverdue(long nextTime) {
            // Counts as overdue only when the due time is more than one full period in the past.
            return nextTime + this.getPeriod() < System.currentTimeMillis();
        }

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.LIVE;
        }
    };

    @Override
    public boolean isEnabled() {
        try {
            // A failed lookup does not disable the work; the catch is empty and control reaches
            // the return true below.
            return ABTestController.getWorkSetting(workConfig.getDataType()).isEnable;
        } catch (Throwable e) {

        }

        return true;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public PfWorkManager.WorkConfig getWorkConfig() {
        return workConfig;
    }

    @Override
    public void doWork()
    {
        // Runs the live-notification check with true as its flag each time PfWorkManager fires
        // this work.
        LocalNotificationServices.checkLiveNotifications(true);
    }
}
