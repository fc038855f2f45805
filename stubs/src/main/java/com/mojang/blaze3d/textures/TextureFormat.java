// Stand-in for Minecraft's blaze3d (not its code): texture formats.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8, RED8, DEPTH32
}
