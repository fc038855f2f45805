package org.belnedex.dsurround.effects;

import org.belnedex.dsurround.lib.logging.IModLog;

/**
 * Guards a draw that has no shader of its own to switch off: the first failure undoes the half-done
 * draw, is logged once, and switches the draw off.
 */
public final class RenderFailSafe {

    private final String what;
    private final IModLog logger;
    /**
     * Never reset: after one failure every later run returns at once.
     */
    private boolean failed;

    public RenderFailSafe(final String what, final IModLog logger) {
        this.what = what;
        this.logger = logger;
    }

    public boolean isFailed() {
        return this.failed;
    }

    /** Runs {@code draw} unless an earlier run failed. */
    public void run(final Runnable draw) {
        run(draw, () -> {
        });
    }

    /** Runs {@code draw} unless an earlier run failed; on a failure runs {@code onFailure}. */
    public void run(final Runnable draw, final Runnable onFailure) {
        if (this.failed) {
            return;
        }
        try {
            draw.run();
        } catch (final RuntimeException e) {
            // Set before onFailure and the log, so the draw stays off even if either of them
            // throws.
            this.failed = true;
            onFailure.run();
            this.logger.error(e, "Unable to draw %s; it is switched off", this.what);
        }
    }
}
