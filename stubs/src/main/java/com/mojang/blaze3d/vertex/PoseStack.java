// Stand-in for Minecraft's blaze3d (not its code): a stack of transforms.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        this.poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        final Pose top = last();
        this.poses.push(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void popPose() {
        this.poses.pop();
    }

    public Pose last() {
        return this.poses.peek();
    }

    public void translate(final double x, final double y, final double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(final float x, final float y, final float z) {
        last().pose.translate(x, y, z);
    }

    /**
     * Only the pose matrix is scaled; Minecraft's PoseStack also adjusts the normal matrix for the
     * scale.
     */
    public void scale(final float x, final float y, final float z) {
        last().pose.scale(x, y, z);
    }

    public void mulPose(final Quaternionfc rotation) {
        last().pose.rotate(rotation);
        last().normal.rotate(rotation);
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(final Matrix4f pose, final Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return this.pose;
        }

        public Matrix3f normal() {
            return this.normal;
        }
    }
}
