// Stand-in for Minecraft (not its code): the graphics option.
package net.minecraft.client;

public enum GraphicsStatus {
    FAST, FANCY, FABULOUS
}
