/*
 * Lets tests wait for the app: idleUntil alternates running the main looper by the real time that
 * passed with checking the condition and sleeping 10 ms, and fails after 30 seconds.
 */
package io.prover;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowChoreographer;

/**
 * Runs the main looper of a Robolectric test, its clock going ahead with the real one (never
 * before it), while replies arrive from other threads.
 */
public final class Robo {
    private Robo() {
    }

    public static void idleUntil(BooleanSupplier condition) {
        // frames wait for the clock instead of moving it on
        ShadowChoreographer.setPaused(true);
        long start = System.currentTimeMillis();
        long last = start;
        while (true) {
            long now = System.currentTimeMillis();
            // by the real time that passed, so that the looper's clock never runs ahead of the
            // wall clock that the app's classes read
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // Checked after the looper ran, so even a condition that is already true runs posted
            // work once.
            if (condition.getAsBoolean()) return;
            if (now > start + 30_000) fail("timed out");
            try {
                // The pause lets other threads deliver their replies before the next pass.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
