/*
 * Runs posted Runnables one at a time, in posting order, on one background HandlerThread that
 * starts when the class is first initialised.
 */
package app.device;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * 在后台线程上执行任务
 */
public final class BackgroundHandler {

    private final static HandlerThread thread = new HandlerThread("AsyncHandler");

    private final static Handler handler;

    static {
        thread.start();
        // The thread must be started first, because getLooper returns null for a thread that is
        // not alive.
        handler = new Handler(thread.getLooper());
    }

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }
}
