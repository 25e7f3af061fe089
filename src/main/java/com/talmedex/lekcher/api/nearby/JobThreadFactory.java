/*
 * Creates job threads that belong to the security manager's thread group when one is installed, or
 * to the creating thread's group. Each factory takes a pool number from a shared counter and
 * numbers its threads from 1, giving names such as "JOB-> 1-thread-1". Every thread it makes is
 * non-daemon and runs at maximum priority.
 */
package com.talmedex.lekcher.api.nearby;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory for job threads
 */
public class JobThreadFactory implements ThreadFactory {
    private static final AtomicInteger poolCounter = new AtomicInteger(1);
    private final ThreadGroup group;
    private final String namePrefix;
    private final AtomicInteger threadCounter = new AtomicInteger(1);

    public JobThreadFactory() {
        SecurityManager sm = System.getSecurityManager();
        group = (sm != null)? sm.getThreadGroup(): Thread.currentThread().getThreadGroup();
        namePrefix = "JOB-> " + poolCounter.getAndIncrement() + "-thread-";
    }


    private Thread prepareThread(Thread t) {
        // Clearing the daemon flag inherited from the creating thread means these threads keep the
        // JVM alive until their work ends.
        if (t.isDaemon()) t.setDaemon(false);
        t.setPriority(Thread.MAX_PRIORITY);
        return t;
    }


    @Override
    public Thread newThread(@NonNull Runnable r) {
        // A stack size of 0 leaves the platform default.
        return prepareThread(new Thread(group, r, namePrefix + threadCounter.getAndIncrement(), 0));

    }
}
