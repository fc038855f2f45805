// Stand-in for Minecraft's blaze3d (not its code): a shader uniform that accepts its values.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class AbstractUniform {
    public void set(final float x) {
    }

    public void set(final int x) {
    }

    public void set(final float x, final float y) {
    }

    public void set(final int x, final int y) {
    }

    public void set(final float x, final float y, final float z) {
    }

    public void set(final float x, final float y, final float z, final float w) {
    }

    public void set(final Matrix4f matrix) {
    }

    public void set(final float[] values) {
    }
}
