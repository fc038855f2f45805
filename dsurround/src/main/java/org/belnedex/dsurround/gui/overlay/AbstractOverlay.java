package org.belnedex.dsurround.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/// One thing drawn on the HUD: worked out once a client tick, drawn each frame.
public abstract class AbstractOverlay {

    /**
     * Does nothing by default, for overlays with nothing to work out once a tick.
     */
    public void tick(final Minecraft client) {
    }

    public abstract void render(GuiGraphics context, float partialTick);
}
