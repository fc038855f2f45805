// Stand-in for Minecraft (not its code): something that reloads with the resources.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
