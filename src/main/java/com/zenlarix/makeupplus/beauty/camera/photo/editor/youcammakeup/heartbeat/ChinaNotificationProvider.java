/*
 * Schedules a fixed 12-hour heartbeat that reports the device's push tokens and identifiers. Runs
 * are aligned to slots counted from PfWorkManager.getStartTime. HeartbeatPayload builds the
 * request map, both for this periodic "heartbeat" and for one-off events such as the notification
 * "click" sent by NotificationReceiver. It is built by chained setters and then flattened with
 * JsonUtils.toMap.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.heartbeat;

import com.cyberlink.uma.UMAUniqueID;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.SerializedName;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.pf.common.AppContext;
import com.pf.common.annotation.KeepAnnotation;
import com.pf.common.utility.JsonUtils;
import com.pf.heartbeat.PfWorkManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ChinaNotificationProvider implements PfWorkManager.WorkProvider {
    /**
     * The period is fixed here, unlike the providers whose period comes from ABTestController: 12
     * hours, that is 43,200,000 ms.
     */
    private static final long INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(12);

    /**
     * The 30-minute minimum interval is returned to PfWorkManager through getMinInterval.
     */
    private static final long MIN_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(30);

    private final PfWorkManager.WorkConfig workConfig = new PfWorkManager.WorkConfig() {

        @Override
        public long getPeriod() {
            return INTERVAL_MILLIS;
        }

        @Override
        public long getStartTime() {
            return PfWorkManager.getStartTime(getPeriod());
        }

        @Override
        public long getMinInterval() {
            return MIN_INTERVAL_MILLIS;
        }

        @Override
        public long getNextTime(long previousTime) {
            // The next run is the start of the slot that holds previousTime plus one period, so a
            // late run does not push later runs off the slot grid.
            return align(previousTime) + getPeriod();
        }

        @Override
        public boolean isOverdue(long nextTime) {
            // Work is overdue once its planned time falls before the start of the current slot.
            // For example, with start 0 and period 12h, nextTime 11h is overdue at 13h, because
            // the current slot starts at 12h.
            return nextTime < align(System.currentTimeMillis());
        }

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.CN_NOTIFICATION;
        }

        private long align(long previousTime) {
            long initialTime = getStartTime();
            long interval = getPeriod();

            // Rounds down to a slot boundary by integer division. For example, with start 1000 and
            // interval 500, 2300 gives (1300/500)=2, so 2*500+1000 = 2000. Java division truncates
            // toward zero, so a time before the start maps to the start itself: 700 gives
            // 0*500+1000 = 1000.
            return (previousTime - initialTime) / interval * interval + initialTime;
        }
    };

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Map<String, String> getParams() {
        // Each call builds a new payload, so the tokens and ids are read again for every
        // heartbeat.
        return new HeartbeatPayload("heartbeat").build();
    }

    @Override
    public PfWorkManager.WorkConfig getWorkConfig() {
        return workConfig;
    }

    /**
     * Request body for heartbeat events. The final fields are filled by their initializers when
     * the object is constructed, so each instance captures the ids, app version and tokens current
     * at that moment. The setters return this so they can be chained before build.
     */
    @KeepAnnotation
    public static final class HeartbeatPayload {
        @SerializedName("UMAId")
        final String uma_id = UMAUniqueID.getUniqueId(AppContext.get());

        @SerializedName("ap")
        final String app = "Makeup Camera Plus ";

        @SerializedName("appversion")
        final String appVersion = Value.getAppVersion();

        /**
         * getStoredToken turns an empty stored token into null, so a device without a token of
         * that kind sends null rather than an empty string.
         */
        @SerializedName("fcm_id")
        final String fcmId = NotificationProvider.getStoredToken("FIREBASE");

        final String jPushId = NotificationProvider.getStoredToken("JPush");

        @SerializedName("sr_no")
        final String srNo = Value.getSrNumber(Globals.getInstance());

        private final String operation;

        private String provider;

        private String filteredReason;

        private String nId;

        private String iId;

        public HeartbeatPayload(String operation) {
            // checkNotNull throws NullPointerException with this message, so every payload has an
            // operation such as "heartbeat" or "click".
            this.operation = Preconditions.checkNotNull(operation, "operation can't be null");
        }

        public HeartbeatPayload setProvider(String provider) {
            this.provider = provider;
            return this;
        }

        public HeartbeatPayload setFilteredReason(String filteredReason) {
            this.filteredReason = filteredReason;
            return this;
        }

        public HeartbeatPayload setNId(String nId) {
            this.nId = nId;
            return this;
        }

        public HeartbeatPayload setIId(String iId) {
            this.iId = iId;
            return this;
        }

        public Map<String, String> build() {
            return JsonUtils.toMap(this);
        }
    }
}
