// Stand-in for Minecraft (not its code): the HUD, holding the chat and the debug screen; it draws
// nothing itself and fires NeoForge's event once drawn.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();

    public void render(final GuiGraphics graphics, final DeltaTracker deltaTracker) {
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, deltaTracker));
    }

    public DebugScreenOverlay getDebugOverlay() {
        return this.debugOverlay;
    }

    public ChatComponent getChat() {
        return this.chat;
    }
}
