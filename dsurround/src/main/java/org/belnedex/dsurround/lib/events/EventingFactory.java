package org.belnedex.dsurround.lib.events;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.belnedex.dsurround.lib.Library;

/// Makes the mod's events. Each event's invoker calls its handlers in the order they
/// registered and reports a failing handler through [#handlerFailed] without stopping the rest.
public final class EventingFactory {

    private EventingFactory() {
    }

    public static <T> IPhasedEvent<T> createPrioritizedEvent(final Function<List<T>, T> invokerFactory) {
        return new IPhasedEvent<>() {
            private final List<T> handlers = new ArrayList<>();
            // Starting from an empty handler list means raise works before anything registers.
            private T invoker = invokerFactory.apply(List.of());

            @Override
            public synchronized void register(final T handler) {
                this.handlers.add(handler);
                // Each register makes a new invoker over a copy. An invoker already handed out
                // keeps the handlers it was made with.
                this.invoker = invokerFactory.apply(List.copyOf(this.handlers));
            }

            @Override
            public T raise() {
                return this.invoker;
            }
        };
    }

    /**
     * The handler is named in the log by its toString.
     */
    public static void handlerFailed(final String eventName, final Object handler, final Throwable t) {
        Library.LOGGER.error(t, "A handler of %s failed: %s", eventName, handler);
    }
}
