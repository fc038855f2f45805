// Stand-in for Minecraft (not its code): a part of a screen that the narrator reads.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
