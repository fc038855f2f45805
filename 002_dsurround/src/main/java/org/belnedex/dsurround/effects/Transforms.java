package org.belnedex.dsurround.effects;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** The per-draw transforms block (model view, colour, offset, texture matrix) for a render pass. */
public final class Transforms {

    private Transforms() {
    }

    /** Draws with the given model view, untinted, unmoved and with the texture as it is. */
    public static GpuBufferSlice of(final Matrix4f modelView) {
        return RenderSystem.getDynamicUniforms().writeTransform(modelView, new Vector4f(1.0F, 1.0F, 1.0F, 1.0F), new Vector3f(), new Matrix4f());
    }
}
