// Stand-in for Simple Voice Chat's plugin loading (not its code): builds each class annotated
// @ForgeVoicechatPlugin, lets it register its handlers, and hands each event fired to them.
package de.maxhenkel.voicechat.plugins;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import net.minecraft.client.main.Main;

/**
 * Plugins here only register handlers, without the initialize call Simple Voice Chat makes first;
 * fire finds handlers by the event's exact class.
 */
public final class PluginManager {
    private static final Map<Class<?>, List<Consumer<Object>>> HANDLERS = new ConcurrentHashMap<>();

    private PluginManager() {
    }

    public static void load() throws Exception {
        final EventRegistration registration = new EventRegistration() {
            @Override
            public <T> void registerEvent(final Class<T> eventClass, final Consumer<T> onEvent) {
                HANDLERS.computeIfAbsent(eventClass, c -> new CopyOnWriteArrayList<>()).add(e -> onEvent.accept(eventClass.cast(e)));
            }
        };
        for (final Class<?> type : Main.findAnnotated(ForgeVoicechatPlugin.class))
            ((VoicechatPlugin) type.getConstructor().newInstance()).registerEvents(registration);
    }

    public static void fire(final Object event) {
        HANDLERS.getOrDefault(event.getClass(), List.of()).forEach(handler -> handler.accept(event));
    }
}
