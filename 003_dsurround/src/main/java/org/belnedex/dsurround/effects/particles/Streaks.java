package org.belnedex.dsurround.effects.particles;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Draws a stretched-billboard streak behind a moving point. */
final class Streaks {

    private Streaks() {
    }

    /**
     * Emits one textured quad from the interpolated position (the head) back along the last tick's
     * motion, scaled by {@code length} (the tail). The quad is {@code halfWidth} wide on each side,
     * perpendicular to both the streak and the view direction, falling back to the camera's left.
     * {@code v0} is the tail end, {@code v1} the head end. {@code alpha} is the head's opacity, with
     * the tail fading to transparent.
     */
    static void draw(VertexConsumer vertexConsumer, Camera camera, float partialTick,
            double prevX, double prevY, double prevZ, double x, double y, double z,
            float length, float halfWidth, float[] rgb, float alpha, int light, float u0, float u1, float v0, float v1) {
        final Vec3 camPos = camera.getPosition();

        final float fx = (float) (Mth.lerp(partialTick, prevX, x) - camPos.x);
        final float fy = (float) (Mth.lerp(partialTick, prevY, y) - camPos.y);
        final float fz = (float) (Mth.lerp(partialTick, prevZ, z) - camPos.z);

        // Displace the tail backwards along the particle's motion so the streak length matches it.
        final float tx = fx - (float) (x - prevX) * length;
        final float ty = fy - (float) (y - prevY) * length;
        final float tz = fz - (float) (z - prevZ) * length;

        // Side vector: the streak crossed with the view direction from the camera
        final float ex = fx - tx, ey = fy - ty, ez = fz - tz;
        float rx = ey * fz - ez * fy;
        float ry = ez * fx - ex * fz;
        float rz = ex * fy - ey * fx;

        float lenSq = rx * rx + ry * ry + rz * rz;
        if (lenSq < 1.0E-10F) {
            final Vector3f left = camera.getLeftVector();
            rx = left.x();
            ry = left.y();
            rz = left.z();
            lenSq = 1.0F;
        }
        final float scale = halfWidth * Mth.invSqrt(lenSq);
        rx *= scale;
        ry *= scale;
        rz *= scale;

        vertexConsumer.addVertex(fx - rx, fy - ry, fz - rz).setUv(u1, v1)
                .setColor(rgb[0], rgb[1], rgb[2], alpha).setLight(light);
        vertexConsumer.addVertex(tx - rx, ty - ry, tz - rz).setUv(u1, v0)
                .setColor(rgb[0], rgb[1], rgb[2], 0.0F).setLight(light);
        vertexConsumer.addVertex(tx + rx, ty + ry, tz + rz).setUv(u0, v0)
                .setColor(rgb[0], rgb[1], rgb[2], 0.0F).setLight(light);
        vertexConsumer.addVertex(fx + rx, fy + ry, fz + rz).setUv(u0, v1)
                .setColor(rgb[0], rgb[1], rgb[2], alpha).setLight(light);
    }
}
