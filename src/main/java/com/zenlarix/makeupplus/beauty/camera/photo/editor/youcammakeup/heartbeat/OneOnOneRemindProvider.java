/*
 * Daily action work that runs OneOnOneRemindService.remind on a 24-hour grid aligned to
 * PfWorkManager.getStartTime, while that service's reminder setting is on. getWorkConfig builds a
 * new config object on each call, and that config carries all of the scheduling rules. The request
 * parameters are empty.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.heartbeat;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.OneOnOneRemindService;
import com.pf.heartbeat.PfWorkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class OneOnOneRemindProvider extends PfWorkManager.ActionWorkProvider {

    @Override
    public boolean isEnabled() {
        // Enablement is taken from the reminder service itself, not from ABTestController, so the
        // work stops being enabled as soon as the service reports that reminders are off.
        return OneOnOneRemindService.isReminderEnabled();
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public PfWorkManager.WorkConfig getWorkConfig() {
        return new PfWorkManager.WorkConfig() {
            @Override
            public long getPeriod() {
                // 24 hours converted to milliseconds, which is 86,400,000 ms.
                return TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);
            }

            @Override
            public long getStartTime() {
                return PfWorkManager.getStartTime(getPeriod());
            }

            @Override
            public long getMinInterval() {
                // A minimum interval of zero sets no lower bound on spacing beyond what the
                // aligned period gives.
                return 0;
            }

            @Override
            public long getNextTime(long previousTime) {
                // A run at any time during a day's slot schedules the next one at the start of the
                // following slot.
                return align(previousTime) + getPeriod();
            }

            @Override
            public boolean isOverdue(long nextTime) {
                // Overdue once the planned time falls before the start of the current 24-hour
                // slot, meaning a whole slot boundary was missed.
                return nextTime < align(System.currentTimeMillis());
            }

            @Override
            public PfWorkManager.DataType getDataType() {
                return PfWorkManager.DataType.ONE_ON_ONE_REMIND;
            }

            private long align(long previousTime) {
                long initialTime = getStartTime();
                long interval = getPeriod();

                return (previousTime - initialTime) / interval * interval + initialTime;
            }
        };
    }

    @Override
    public void doWork() {
        // Sends the reminder; this is what PfWorkManager invokes when the work fires.
        OneOnOneRemindService.remind();
    }
}
