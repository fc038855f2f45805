package org.belnedex.dsurround.runtime.audio;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Decides how to react to the engine reporting a lost audio device.
 * <ul>
 *   <li>{@link #isEnabled()} is a live gate, read on every call.</li>
 *   <li>while it is off, every lost report asks for a restart;</li>
 *   <li>while it is on and the last attempt failed, attempts are throttled to one per
 *       {@link #RETRY_NANOS}.</li>
 * </ul>
 * Everything here is plain state, so the policy runs against a stubbed clock.
 */
public final class AudioDeviceRetry {

    /**
     * Five seconds.
     */
    static final long RETRY_NANOS = 5_000_000_000L;

    private final BooleanSupplier enabled;
    private final LongSupplier clock;

    /** The last attempt failed; waiting on the throttle. */
    private boolean down;

    private long lastAttempt;

    public AudioDeviceRetry(final BooleanSupplier enabled, final LongSupplier nanoTime) {
        this.enabled = enabled;
        this.clock = nanoTime;
    }

    public boolean isEnabled() {
        return this.enabled.getAsBoolean();
    }

    /**
     * Whether a restart should be attempted.
     */
    public boolean shouldRestart(final boolean isLost) {
        if (!isLost) {
            return false;
        }
        // Throttled only after a failure and while the gate is on. Otherwise every lost report
        // asks for a restart.
        if (this.down && this.isEnabled()) {
            final var now = this.clock.getAsLong();
            // Compared by difference, as nanoTime values may wrap and only their differences are
            // meaningful.
            if (now - this.lastAttempt < RETRY_NANOS) {
                return false;
            }
            // An allowed attempt restarts the wait, so the next one within five seconds is
            // refused.
            this.lastAttempt = now;
        }
        return true;
    }

    /**
     * Whether a restart should be logged rather than kept quiet: quiet only for a
     * re-attempt after a failure while restarting is enabled.
     */
    public boolean shouldLogRestart() {
        return !(this.down && this.isEnabled());
    }

    /**
     * A hand-over failed: back off for {@link #RETRY_NANOS}. Returns whether the failure is
     * {@link #shouldLogRestart() worth reporting} - a repeated failure while restarting is
     * enabled stays quiet.
     */
    public boolean startFailed() {
        // Read before down is set, so the first failure is reported and the repeats that follow
        // are not.
        final var report = this.shouldLogRestart();
        this.down = true;
        this.lastAttempt = this.clock.getAsLong();
        return report;
    }

    public void started() {
        // Success ends the throttle. lastAttempt is left as is, since the next failure sets it
        // again.
        this.down = false;
    }
}
