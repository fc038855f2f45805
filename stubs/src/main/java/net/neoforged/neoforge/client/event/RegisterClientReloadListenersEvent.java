// Stand-in for NeoForge (not its code): fired on the mod bus so mods add to the client's resource reload.
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final List<PreparableReloadListener> listeners;

    public RegisterClientReloadListenersEvent(final List<PreparableReloadListener> listeners) {
        this.listeners = listeners;
    }

    public void registerReloadListener(final PreparableReloadListener listener) {
        this.listeners.add(listener);
    }
}
