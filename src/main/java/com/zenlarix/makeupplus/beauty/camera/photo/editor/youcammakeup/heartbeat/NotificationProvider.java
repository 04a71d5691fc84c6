/*
 * Sends a NOTIFICATION heartbeat that reports the device's ids, model and stored push tokens. The
 * period and the enabled flag come from ABTestController, with 12 hours and enabled used when that
 * lookup throws. Runs are aligned to slots counted from PfWorkManager.getStartTime. getStoredToken
 * is also used by ChinaNotificationProvider's payload, which makes it the shared way to read a
 * stored push token.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.heartbeat;

import com.cyberlink.uma.UMAUniqueID;
import com.google.gson.annotations.SerializedName;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.abtest.ABTestController;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.pf.common.AppContext;
import com.pf.common.annotation.KeepAnnotation;
import com.pf.common.utility.JsonUtils;
import com.pf.heartbeat.PfWorkManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class NotificationProvider implements PfWorkManager.WorkProvider {

    private static final long MIN_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(30);
    private final PfWorkManager.WorkConfig workConfig = new PfWorkManager.WorkConfig() {

        @Override
        public long getPeriod() {
            // Any Throwable from the A/B lookup gives the 12-hour default of 43,200,000 ms.
            try {
                return ABTestController.getWorkSetting(this.getDataType()).period;
            } catch (Throwable t) {
                return 1000 * 60 * 60 * 12;
            }
        }

        @Override
        public long getStartTime() {
            // The start time depends on the period, so a changed A/B period also moves the slot
            // grid that align uses.
            return PfWorkManager.getStartTime(getPeriod());
        }

        @Override
        public long getMinInterval() {
            return MIN_INTERVAL_MILLIS;
        }

        @Override
        public long getNextTime(long previousTime) {
            // Snapping previousTime to the start of its slot before adding a period keeps runs on
            // the grid. With start 0 and period 12h, a run at 13h is next due at 24h, not at 25h.
            return align(previousTime) + getPeriod();
        }

        @Override
        public boolean isOverdue(long nextTime) {
            // Overdue when the planned time lies before the start of the slot that holds now.
            return nextTime < align(System.currentTimeMillis());
        }

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.NOTIFICATION;
        }

        private long align(long previousTime) {
            long initialTime = getStartTime();
            long interval = getPeriod();

            // Integer division drops the part of previousTime past the last boundary. For example,
            // with start 100 and interval 60, 250 gives 150/60=2, so 2*60+100 = 220.
            return (previousTime - initialTime) / interval * interval + initialTime;
        }
    };

    @Override
    public boolean isEnabled() {
        try {
            // An exception leaves the work enabled through the fallback below.
            return ABTestController.getWorkSetting(workConfig.getDataType()).isEnable;
        } catch (Throwable e) {

        }

        return true;
    }

    @Override
    public Map<String, String> getParams() {
        // A new payload is created on each call, so the tokens are read from preferences at
        // request time.
        return JsonUtils.toMap(new NotificationPayload());
    }

    @Override
    public PfWorkManager.WorkConfig getWorkConfig() {
        return workConfig;
    }

    public static String getStoredToken(String type)
    {
        // Returns null for a missing or empty token, so callers only ever see null or a non-empty
        // value.
        return nullIfEmpty(QuickLaunchPreferenceHelper.getPushToken(type));
    }

    private static String nullIfEmpty(String string) {
        return string == null || string.isEmpty() ? null : string;
    }

    @KeepAnnotation
    private static class NotificationPayload {

        @SerializedName("UMAId")
        final String uma_id = UMAUniqueID.getUniqueId(AppContext.get());

        @SerializedName("ap")
        final String app = "Makeup Camera Plus ";

        @SerializedName("appversion")
        final String app_version = Value.getAppVersion();

        @SerializedName("model")
        final String device_model = Value.deviceModel;

        final String fcm_id = NotificationProvider.getStoredToken("FIREBASE");

        final String jpush_id = NotificationProvider.getStoredToken("JPush");

        @Override
        public String toString() {
            return JsonUtils.GSON.toJson(this);
        }
    }
}
