package com.meizu.flyme.toolbox.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs short background work (sounds, vibration) off the main thread, one task at a time.
 */
public class ThreadUtils {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }

    public static String currentThreadName() {
        return Thread.currentThread().getName();
    }
}
