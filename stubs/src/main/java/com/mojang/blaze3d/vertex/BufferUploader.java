// Stand-in for Minecraft's blaze3d (not its code): draws a mesh with the current shader; here it draws nothing.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {
    }

    public static void drawWithShader(final MeshData mesh) {
        mesh.close();
    }
}
