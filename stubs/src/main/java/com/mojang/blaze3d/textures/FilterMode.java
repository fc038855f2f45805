// Stand-in for Minecraft's blaze3d (not its code): texture filtering.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
