// Stand-in for Minecraft (not its code): the per-draw transforms, each written to a slice of its
// own uniform buffer; the buffer holds nothing.
package net.minecraft.client.renderer;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

public class DynamicUniforms {
    /// Two matrices and two vectors, laid out std140.
    private static final int TRANSFORM_SIZE = 160;

    public GpuBufferSlice writeTransform(final Matrix4fc modelView, final Vector4fc colorModulator, final Vector3fc modelOffset, final Matrix4fc textureMatrix) {
        return RenderSystem.getDevice().createBuffer(() -> "Dynamic transforms", GpuBuffer.USAGE_UNIFORM, TRANSFORM_SIZE).slice();
    }
}
