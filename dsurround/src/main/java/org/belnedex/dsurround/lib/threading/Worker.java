package org.belnedex.dsurround.lib.threading;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/// Threads for work done off the game's threads.
public final class Worker {

    private Worker() {
    }

    /// Daemon threads named after the work, so they never keep the game from closing.
    public static ThreadFactory threadFactory(final String name) {
        // One counter per factory, so each name's threads are numbered from #1, e.g.
        // threadFactory("sound") gives "dsurround sound #1", then "#2".
        final AtomicInteger count = new AtomicInteger();
        return work -> {
            final Thread thread = new Thread(work, "dsurround " + name + " #" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
