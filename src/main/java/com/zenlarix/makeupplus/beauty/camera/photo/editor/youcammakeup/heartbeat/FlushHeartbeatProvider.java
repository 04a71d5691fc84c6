/*
 * Registers a FLUSH heartbeat with PfWorkManager that sends no parameters. Its period and its
 * on/off switch come from the ABTestController work setting for FLUSH, and a 12-hour period and
 * enabled are used when that lookup throws. Runs are spaced by plain addition from the last run,
 * with no slot alignment.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.heartbeat;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.abtest.ABTestController;
import com.pf.heartbeat.PfWorkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FlushHeartbeatProvider implements PfWorkManager.WorkProvider {
    private static final long INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private final PfWorkManager.WorkConfig workConfig = new PfWorkManager.WorkConfig() {

        @Override
        public long getPeriod() {
            try {
                // Any Throwable from the setting lookup falls back to 12 hours (1000*60*60*12 =
                // 43,200,000 ms).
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
            // Spacing is relative, so a run at 10:07 with a 12h period is next due at 22:07.
            return previousTime + getPeriod();
        }

        @Override
        public boolean isOverdue(long nextTime) {
            // Overdue only once more than a full period has passed after the due time. For
            // example, due at 22:07 with a 12h period, it is overdue after 10:07 the next day.
            return nextTime + this.getPeriod() < System.currentTimeMillis();
        }

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.FLUSH;
        }
    };

    @Override
    public boolean isEnabled() {
        try {
            // If the lookup throws, the catch falls through and the work stays enabled.
            return ABTestController.getWorkSetting(workConfig.getDataType()).isEnable;
        } catch (Throwable e) {

        }

        return true;
    }

    @Override
    public Map<String, String> getParams() {
        // A new empty map is returned on every call, so this work sends no payload fields.
        return new HashMap<>();
    }

    @Override
    public PfWorkManager.WorkConfig getWorkConfig() {
        return workConfig;
    }
}
