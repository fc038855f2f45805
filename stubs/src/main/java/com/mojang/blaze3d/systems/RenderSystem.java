// Stand-in for Minecraft's blaze3d (not its code): the render state; it keeps the shader, texture
// and matrices it is given and draws nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import org.joml.Matrix4f;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.Identifier;

public final class RenderSystem {
    private static Supplier<ShaderInstance> shader = () -> null;
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static float fogEnd = Float.MAX_VALUE;
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();

    private RenderSystem() {
    }

    /**
     * These blend, depth, mask and cull calls keep nothing; Minecraft's hand them on to the GL
     * state.
     */
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFunc(final GlStateManager.SourceFactor source, final GlStateManager.DestFactor dest) {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthFunc(final int function) {
    }

    public static void depthMask(final boolean write) {
    }

    public static void colorMask(final boolean red, final boolean green, final boolean blue, final boolean alpha) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void setShader(final Supplier<ShaderInstance> supplier) {
        shader = supplier;
    }

    public static ShaderInstance getShader() {
        return shader.get();
    }

    public static void setShaderTexture(final int unit, final Identifier texture) {
    }

    public static void setShaderTexture(final int unit, final int textureId) {
    }

    public static float getShaderFogEnd() {
        return fogEnd;
    }

    public static void setShaderFogEnd(final float end) {
        fogEnd = end;
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW;
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    /// Indices 0, 1, 2, 2, 3, 0, ... for drawing the vertices of a topology in order.
    public static AutoStorageIndexBuffer getSequentialBuffer(final VertexFormat.Mode mode) {
        // The mode is ignored and each call gives a new object; Minecraft's keeps one per mode,
        // fills it with indices and uses short indices while they suffice.
        return new AutoStorageIndexBuffer();
    }

    public static void bindDefaultUniforms(final RenderPass pass) {
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static final class AutoStorageIndexBuffer {
        public GpuBuffer getBuffer(final int indexCount) {
            return new GpuBuffer(GpuBuffer.USAGE_INDEX, indexCount * 4L);
        }

        public VertexFormat.IndexType type() {
            return VertexFormat.IndexType.INT;
        }
    }

    public static final class SamplerCache {
        /**
         * Each call makes a new sampler, where Minecraft's cache hands back the same one.
         */
        public GpuSampler getClampToEdge(final FilterMode filter) {
            return new GpuSampler(filter, false);
        }

        public GpuSampler getRepeat(final FilterMode filter) {
            return new GpuSampler(filter, true);
        }
    }
}
