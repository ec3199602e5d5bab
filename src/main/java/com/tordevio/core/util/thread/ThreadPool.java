package com.tordevio.core.util.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The shared background pool: a cached pool for tasks, a scheduler for delayed ones.
 */
public class ThreadPool {

    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(1);

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
