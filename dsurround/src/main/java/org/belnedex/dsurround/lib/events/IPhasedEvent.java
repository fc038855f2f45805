package org.belnedex.dsurround.lib.events;

/// A mod event: handlers register, and [#raise] gives the one handler that calls them all.
public interface IPhasedEvent<T> {

    void register(T handler);

    /**
     * Fetch this at each raise: a kept invoker misses handlers registered later.
     */
    T raise();
}
