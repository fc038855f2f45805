// Stand-in for Minecraft (not its code): the game's video and interface settings.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
}
