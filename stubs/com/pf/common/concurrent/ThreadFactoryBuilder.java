/* Stand-in for the maker's common library: com.pf.common.concurrent.ThreadFactoryBuilder, builds
 * a ThreadFactory with a thread name and an android.os.Process thread priority. */
package com.pf.common.concurrent;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadFactoryBuilder {
    private String name = "pool";
    private Integer priority;

    public ThreadFactoryBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ThreadFactoryBuilder setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public ThreadFactory build() {
        final String threadName = name;
        final Integer threadPriority = priority;
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                int n = count.incrementAndGet();
                return new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (threadPriority != null) {
                            Process.setThreadPriority(threadPriority);
                        }
                        r.run();
                    }
                }, n == 1 ? threadName : threadName + "#" + n);
            }
        };
    }
}
