/* Stand-in for the maker's heartbeat library: com.pf.heartbeat.PfWorkManager, periodic work
 * described by WorkProviders and their WorkConfig. Registered works run on one background thread:
 * first at their start time, then at each next time; an action work runs doWork(), any other work
 * sends its params through HeartbeatClient. getWorkStatuses() reports each work's last run. */
package com.pf.heartbeat;

import io.reactivex.Single;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class PfWorkManager {
    private static final PfWorkManager INSTANCE = new PfWorkManager();
    private final Map<DataType, WorkStatus> statuses = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "PfWorkManager");
        thread.setDaemon(true);
        return thread;
    });

    private PfWorkManager() {
    }

    public static PfWorkManager getInstance() {
        return INSTANCE;
    }

    public Single<List<WorkStatus>> getWorkStatuses() {
        return Single.fromCallable(new Callable<List<WorkStatus>>() {
            @Override
            public List<WorkStatus> call() {
                return new ArrayList<>(statuses.values());
            }
        });
    }

    /** Schedules each work at its start time; a work already registered for its data type is not added twice. */
    public void register(WorkProvider... works) {
        for (WorkProvider work : works) {
            DataType type = work.getWorkConfig().getDataType();
            if (statuses.containsKey(type)) {
                continue;
            }
            schedule(work, work.getWorkConfig().getStartTime(), 0);
        }
    }

    private void schedule(final WorkProvider work, final long time, final long lastSuccessTime) {
        DataType type = work.getWorkConfig().getDataType();
        statuses.put(type, new WorkStatus(type.name(), work.isEnabled(), lastSuccessTime, time));
        scheduler.schedule(() -> run(work, time, lastSuccessTime), Math.max(0, time - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }

    private void run(WorkProvider work, long time, long lastSuccessTime) {
        long success = lastSuccessTime;
        try {
            if (work.isEnabled()) {
                if (work instanceof ActionWorkProvider) {
                    ((ActionWorkProvider) work).doWork();
                } else {
                    HeartbeatClient.send(work.getParams()).blockingAwait();
                }
                success = System.currentTimeMillis();
            }
        } catch (Throwable t) {
            Log.w("PfWorkManager", "work " + work.getWorkConfig().getDataType() + " failed", t);
        }
        WorkConfig config = work.getWorkConfig();
        schedule(work, Math.max(config.getNextTime(time), System.currentTimeMillis() + config.getMinInterval()), success);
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
