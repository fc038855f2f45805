// Stand-in for Minecraft (not its code): how a group of 1.21.1-era particles is drawn; begin sets
// up the render state and hands out the buffer their quads go into.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;

import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    BufferBuilder begin(Tesselator tesselator, TextureManager textureManager);
}
