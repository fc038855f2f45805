// Stand-in for Minecraft's blaze3d (not its code): accepts vertices and draws nothing.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    default VertexConsumer addVertex(final float x, final float y, final float z) {
        return this;
    }

    /**
     * The pose is ignored; Minecraft transforms the position by it before adding the vertex.
     */
    default VertexConsumer addVertex(final Matrix4f pose, final float x, final float y, final float z) {
        return addVertex(x, y, z);
    }

    default VertexConsumer setColor(final int red, final int green, final int blue, final int alpha) {
        return this;
    }

    default VertexConsumer setColor(final float red, final float green, final float blue, final float alpha) {
        return this;
    }

    default VertexConsumer setColor(final int argb) {
        return this;
    }

    default VertexConsumer setUv(final float u, final float v) {
        return this;
    }

    default VertexConsumer setLight(final int light) {
        return this;
    }

    default VertexConsumer setOverlay(final int overlay) {
        return this;
    }

    default VertexConsumer setNormal(final float x, final float y, final float z) {
        return this;
    }
}
