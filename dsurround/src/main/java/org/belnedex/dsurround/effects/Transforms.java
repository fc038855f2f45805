package org.belnedex.dsurround.effects;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The {@code DynamicTransforms} uniform block of a draw: its model-view matrix, untinted, with no
 * offset or texture transform.
 */
public final class Transforms {

    /**
     * A white tint leaves colors unchanged, and the identity matrix leaves texture coordinates as
     * they are.
     */
    private static final Vector4f WHITE = new Vector4f(1.0F);
    private static final Vector3f NO_OFFSET = new Vector3f();
    private static final Matrix4f IDENTITY = new Matrix4f();

    private Transforms() {
    }

    /** For camera-relative world positions: the camera's model-view. */
    public static GpuBufferSlice camera() {
        // Copies the current model-view, so later changes to it don't reach this draw.
        return of(new Matrix4f(RenderSystem.getModelViewMatrix()));
    }

    public static GpuBufferSlice of(final Matrix4f modelView) {
        return RenderSystem.getDynamicUniforms().writeTransform(modelView, WHITE, NO_OFFSET, IDENTITY);
    }
}
