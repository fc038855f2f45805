/*
 * Rations work within fixed time windows. Callers ask mayCalculate before doing work and report
 * its cost through spend, which counts against the current window.
 */
package org.belnedex.dsurround.runtime.audio;

import java.util.function.LongSupplier;

final class StartBudget {

    private final long windowNanos;
    private final long budgetNanos;
    private final LongSupplier clock;

    private long windowStart;
    private long spent;
    /**
     * This is false until the first mayCalculate, so that first call always opens a window,
     * whatever the clock reads.
     */
    private boolean started;

    StartBudget(long windowNanos, long budgetNanos, LongSupplier clock) {
        this.windowNanos = windowNanos;
        this.budgetNanos = budgetNanos;
        this.clock = clock;
    }

    synchronized boolean mayCalculate() {
        final long now = this.clock.getAsLong();
        // Start a fresh window once the current one has elapsed
        if (!this.started || now - this.windowStart >= this.windowNanos) {
            this.started = true;
            this.windowStart = now;
            this.spent = 0L;
        }
        // Spending is checked, never capped. With a 2 ms budget and 1.5 ms spent, one more call is
        // allowed even if it then costs 5 ms.
        return this.spent < this.budgetNanos;
    }

    synchronized void spend(long nanos) {
        this.spent += nanos;
    }
}
