// Stand-in for Minecraft (not its code): the registered textures.
package net.minecraft.client.renderer.texture;

public class TextureManager {
}
