package com.meizu.flyme.toolbox.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** For work on the app's own threads (a GIF's render thread, a recorder thread) that keep real time. */
public final class Waits {
    private Waits() {
    }

    /** Runs the main looper 50 ms at a time while the other threads work, until the condition holds or 5 s pass. */
    public static boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
