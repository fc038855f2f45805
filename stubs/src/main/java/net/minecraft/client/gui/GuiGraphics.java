// Stand-in for Minecraft (not its code): what the GUI draws with; it draws nothing.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public int drawString(final Font font, final Component text, final int x, final int y, final int color) {
        return x + font.width(text);
    }
}
