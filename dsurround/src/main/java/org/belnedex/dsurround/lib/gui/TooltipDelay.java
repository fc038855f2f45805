package org.belnedex.dsurround.lib.gui;

/// Holds a tooltip back until the mouse has rested on its target for a moment. [#ready] is
/// asked each frame while the mouse is over the target; a pause in the asking means the
/// mouse went away, and the wait starts again.
public final class TooltipDelay {

    /**
     * 0.5 s, in nanoseconds.
     */
    private static final long DELAY = 500_000_000L;
    /**
     * A gap of more than 0.25 s between asks means the mouse left.
     */
    private static final long PAUSE = 250_000_000L;

    private boolean asked;
    private long since;
    private long last;

    public boolean ready() {
        final long now = System.nanoTime();
        // The first ask, or an ask after a gap, restarts the wait.
        if (!this.asked || now - this.last > PAUSE)
            this.since = now;
        this.asked = true;
        this.last = now;
        return now - this.since >= DELAY;
    }
}
