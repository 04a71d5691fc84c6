/* Stand-in for the maker's common library: com.pf.common.concurrent.ThreadFactories, thread
 * factories that name their threads prefix + number. */
package com.pf.common.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadFactories implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();
    private final String prefix;

    public ThreadFactories() {
        this(null);
    }

    private ThreadFactories(String prefix) {
        this.prefix = prefix;
    }

    protected String getNamePrefix() {
        return prefix != null ? prefix : "pool#";
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, getNamePrefix() + count.incrementAndGet());
    }

    public static ThreadFactory named(String name) {
        return new ThreadFactories(name + "#");
    }

    public static ThreadFactory b(String name) {
        return named(name);
    }
}
