// Stand-in for Minecraft (not its code): the tooltip's framed background; it draws nothing.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphics;

public final class TooltipRenderUtil {
    private TooltipRenderUtil() {
    }

    public static void renderTooltipBackground(final GuiGraphics graphics, final int x, final int y, final int width, final int height, final int z) {
    }
}
