/*
 * Adapts log4j to IModLog: each message is formatted with String.format before log4j sees it, and
 * an error passes its throwable as log4j's last argument.
 */
package org.belnedex.dsurround.lib.logging;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/// An [IModLog] over the game's log4j logger of the given name.
public final class ModLog implements IModLog {

    private final Logger logger;

    public ModLog(final String name) {
        this.logger = LogManager.getLogger(name);
    }

    private static String format(final String message, final Object... args) {
        // Locale.ROOT formats numbers the same in every locale; a message with no arguments is
        // passed as it is, so a stray percent sign cannot throw.
        return args.length == 0 ? message : String.format(Locale.ROOT, message, args);
    }

    @Override
    public void info(final String message, final Object... args) {
        this.logger.info(format(message, args));
    }

    @Override
    public void warn(final String message, final Object... args) {
        this.logger.warn(format(message, args));
    }

    @Override
    public void error(final Throwable t, final String message, final Object... args) {
        this.logger.error(format(message, args), t);
    }

    @Override
    public void debug(final String message, final Object... args) {
        // The check skips the formatting while debug logging is off.
        if (this.logger.isDebugEnabled())
            this.logger.debug(format(message, args));
    }
}
