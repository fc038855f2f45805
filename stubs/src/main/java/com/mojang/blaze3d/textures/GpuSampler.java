// Stand-in for Minecraft's blaze3d (not its code): how a texture is sampled.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter, boolean repeat) {
}
