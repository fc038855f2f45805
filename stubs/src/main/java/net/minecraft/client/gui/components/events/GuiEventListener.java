// Stand-in for Minecraft (not its code): a part of a screen that takes the mouse.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
