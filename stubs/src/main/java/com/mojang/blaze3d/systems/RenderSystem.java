// Stand-in for Minecraft's blaze3d (not its code): the render state; it keeps the shader, texture
// and matrices it is given and draws nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import org.joml.Matrix4f;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.Identifier;

public final class RenderSystem {
    private static Supplier<ShaderInstance> shader = () -> null;
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static float fogEnd = Float.MAX_VALUE;

    private RenderSystem() {
    }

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
}
