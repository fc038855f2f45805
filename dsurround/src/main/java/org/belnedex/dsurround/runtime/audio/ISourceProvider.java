package org.belnedex.dsurround.runtime.audio;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Supplies pending per-frame updates for an emitter.
 */
@FunctionalInterface
public interface ISourceProvider {

    /**
     * Hands each pending update to the given consumer.
     *
     * @param queue consumer that will intake each pending update
     */
    void forEachDue(final Consumer<Callable<?>> queue);
}
