/* Stand-in for the maker's heartbeat library: com.pf.heartbeat.PfWorkManager, periodic work
 * described by WorkProviders and their WorkConfig. The app registers no provider through this
 * API, so getWorkStatuses() reports the (empty) list of scheduled works. */
package com.pf.heartbeat;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PfWorkManager {
    private static final PfWorkManager INSTANCE = new PfWorkManager();
    private final List<WorkStatus> statuses = new CopyOnWriteArrayList<>();

    private PfWorkManager() {
    }

    public static PfWorkManager getInstance() {
        return INSTANCE;
    }

    public Single<List<WorkStatus>> getWorkStatuses() {
        return Single.fromCallable(new Callable<List<WorkStatus>>() {
            @Override
            public List<WorkStatus> call() {
                return new ArrayList<>(statuses);
            }
        });
    }

    /** The next time on the period grid (multiples of period since the epoch) after now. */
    public static long getStartTime(long period) {
        long now = System.currentTimeMillis();
        if (period <= 0) {
            return now;
        }
        return (now / period + 1) * period;
    }

    public enum DataType {
        FLUSH, ONE_ON_ONE_REMIND, NOTIFICATION, LIVE, LOCATION, CN_NOTIFICATION
    }

    /** When a work runs: first at getStartTime(), then at getNextTime(previous). */
    public interface WorkConfig {
        long getPeriod();

        long getStartTime();

        long getMinInterval();

        long getNextTime(long previousTime);

        boolean isOverdue(long nextTime);

        DataType getDataType();
    }

    public interface WorkProvider {
        boolean isEnabled();

        Map<String, String> getParams();

        WorkConfig getWorkConfig();
    }

    /** A provider whose work is an action run on schedule instead of a heartbeat upload. */
    public abstract static class ActionWorkProvider implements WorkProvider {
        public void doWork() {
        }
    }
}
