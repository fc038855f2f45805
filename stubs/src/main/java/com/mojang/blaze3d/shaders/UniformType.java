// Stand-in for Minecraft's blaze3d (not its code): kinds of uniform.
package com.mojang.blaze3d.shaders;

public enum UniformType {
    UNIFORM_BUFFER, TEXEL_BUFFER
}
