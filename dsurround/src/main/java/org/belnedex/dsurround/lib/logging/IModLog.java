package org.belnedex.dsurround.lib.logging;

/// The mod's log; messages are [String#format] patterns with their arguments.
public interface IModLog {

    void info(String message, Object... args);

    void warn(String message, Object... args);

    /**
     * The throwable comes first because the arguments are varargs.
     */
    void error(Throwable t, String message, Object... args);

    void debug(String message, Object... args);
}
