package org.belnedex.dsurround.lib.logging;

import org.jetbrains.annotations.Nullable;

/// Logs the first few of a kind of error, then says once that the rest go unlogged, so a
/// failure that repeats every frame does not flood the log.
public final class LogThrottle<T> {

    private final IModLog logger;
    private final String name;
    private final int limit;
    private int logged;

    private LogThrottle(final IModLog logger, final String name, final int limit) {
        this.logger = logger;
        this.name = name;
        this.limit = limit;
    }

    /// Logs the first `n` errors of the kind `name`; `key` tells kinds of one name apart.
    public static <T> LogThrottle<T> firstN(final IModLog logger, final String name, @Nullable final T key, final int n) {
        // E.g. name "sound errors" with key "rain" becomes "sound errors (rain)".
        return new LogThrottle<>(logger, key == null ? name : name + " (" + key + ")", n);
    }

    public synchronized void error(final Throwable t, final String message) {
        // With a limit of 3, errors 1 to 3 are logged, the 4th logs the warning, and the rest are
        // dropped. The message is passed with no arguments, so it is logged as written.
        if (this.logged < this.limit)
            this.logger.error(t, message);
        else if (this.logged == this.limit)
            this.logger.warn("Further %s are not logged", this.name);
        this.logged++;
    }
}
