// Stand-in for NeoForge (not its code): fired when the HUD has been drawn for a frame.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.Event;

public abstract class RenderGuiEvent extends Event {
    private final GuiGraphics guiGraphics;
    private final DeltaTracker partialTick;

    protected RenderGuiEvent(final GuiGraphics guiGraphics, final DeltaTracker partialTick) {
        this.guiGraphics = guiGraphics;
        this.partialTick = partialTick;
    }

    public GuiGraphics getGuiGraphics() {
        return this.guiGraphics;
    }

    public DeltaTracker getPartialTick() {
        return this.partialTick;
    }

    public static class Post extends RenderGuiEvent {
        public Post(final GuiGraphics guiGraphics, final DeltaTracker partialTick) {
            super(guiGraphics, partialTick);
        }
    }
}
