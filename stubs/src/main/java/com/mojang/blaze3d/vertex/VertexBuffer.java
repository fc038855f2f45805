// Stand-in for Minecraft's blaze3d (not its code): a vertex buffer on the GPU; it takes uploads and draws nothing.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.ShaderInstance;

public class VertexBuffer implements AutoCloseable {
    public VertexBuffer(final Usage usage) {
    }

    public void bind() {
    }

    public static void unbind() {
    }

    public void upload(final MeshData mesh) {
        mesh.close();
    }

    public void drawWithShader(final Matrix4f modelView, final Matrix4f projection, final ShaderInstance shader) {
    }

    @Override
    public void close() {
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
