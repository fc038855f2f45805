// Stand-in for Minecraft's math (not its code): a rotation axis.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis ZP = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(final float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
