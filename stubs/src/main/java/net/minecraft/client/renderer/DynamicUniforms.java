// Stand-in for Minecraft (not its code): the per-draw uniform blocks; each write gets a slice of its
// own, which holds nothing.
package net.minecraft.client.renderer;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

public class DynamicUniforms {
    /// Model-view, colour modulator, model offset and texture matrix in std140.
    private static final int TRANSFORM_SIZE = 160;

    public GpuBufferSlice writeTransform(final Matrix4fc modelView, final Vector4fc colorModulator, final Vector3fc modelOffset,
            final Matrix4fc textureMatrix) {
        return new GpuBuffer(GpuBuffer.USAGE_UNIFORM, TRANSFORM_SIZE).slice();
    }
}
