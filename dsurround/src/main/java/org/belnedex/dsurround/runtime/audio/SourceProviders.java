/*
 * Holds a shared registry of source providers and hands each provider's due tasks to an action
 * supplied by the caller.
 */
package org.belnedex.dsurround.runtime.audio;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class SourceProviders {

    /**
     * The list is copy-on-write, so register may run during forEachDue. A pass walks a snapshot
     * and misses providers added after it began.
     */
    private static final List<ISourceProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private SourceProviders() {

    }

    public static void register(ISourceProvider provider) {
        PROVIDERS.add(provider);
    }

    static void forEachDue(Consumer<Callable<?>> action) {
        for (ISourceProvider provider : PROVIDERS)
            provider.forEachDue(action);
    }
}
