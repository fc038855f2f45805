// Stand-in for Simple Voice Chat's API (not its code): where a plugin registers a handler per event class.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent);
}
