package com.raldanex.pel.util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs a periodic task on a thread of its own, which ends once the task is cancelled or ends by
 * an exception.
 */
public final class Schedulers {

    private Schedulers() {
    }

    public static ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long initialDelay, long delay, TimeUnit unit) {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.setRemoveOnCancelPolicy(true);
        executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(true);
        ScheduledFuture<?> future = executor.scheduleWithFixedDelay(task, initialDelay, delay, unit);
        // The task keeps running after shutdown, and the executor ends when it does.
        executor.shutdown();
        return future;
    }

    /** A timer whose thread ends while no task waits, and starts again for the next one. */
    public static ScheduledExecutorService newTimer() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.setKeepAliveTime(1, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
