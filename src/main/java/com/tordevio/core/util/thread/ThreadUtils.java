package com.tordevio.core.util.thread;

import java.util.concurrent.TimeUnit;

/**
 * Background execution on ThreadPool's threads; delayed tasks are handed to the pool when due, so
 * a long task does not hold up the scheduler.
 */
public class ThreadUtils {

    public static void execute(Runnable task) {
        ThreadPool.execute(task);
    }

    public static void executeDelayed(Runnable task, long delayMillis) {
        ThreadPool.SCHEDULER.schedule(() -> ThreadPool.execute(task), delayMillis, TimeUnit.MILLISECONDS);
    }
}
