package org.belnedex.dsurround.effects.frost;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * One exposed side patch of a block that can frost over, with its bounds in world coordinates and the conditions
 * sampled when the face was scanned.
 */
public final class FrostFace {

    final int x;
    final int y;
    final int z;
    final Direction side;
    /**
     * World coordinate of the face along the side's axis, already pushed off the surface by the
     * lift.
     */
    final float plane;
    /** Bounds of the patch on the block itself. */
    final float u0;
    final float u1;
    final float v0;
    final float v1;
    /** Bounds extended over neighbouring frosting blocks. */
    final float edgeU0;
    final float edgeU1;
    final float edgeV0;
    final float edgeV1;
    /**
     * Packed light sampled at the face's front cell.
     */
    final int light;
    /** How much sky the face's front cell sees, 0 roofed to 1 open sky. */
    final float skyShare;
    /** Temperature sampled at the face's front cell. */
    final float temperature;
    /**
     * Target and shown start at 0 and are eased toward each other a tick at a time.
     */
    float target;
    float shown;

    FrostFace(final int x, final int y, final int z, final Direction side, final float plane, final float u0, final float u1, final float v0, final float v1, final float edgeU0, final float edgeU1, final float edgeV0, final float edgeV1, final int light, final float skyShare, final float temperature) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.side = side;
        this.plane = plane;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
        this.edgeU0 = edgeU0;
        this.edgeU1 = edgeU1;
        this.edgeV0 = edgeV0;
        this.edgeV1 = edgeV1;
        this.light = light;
        this.skyShare = skyShare;
        this.temperature = temperature;
    }

    long key() {
        // For the horizontal sides the 2D data value is 0 to 3, so the four sides of one block get
        // distinct keys.
        return BlockPos.asLong(this.x, this.y, this.z) * 31 + this.side.get2DDataValue();
    }

    /**
     * The frost the face shows this frame, 0 bare to 1 iced over.
     */
    public float shown() {
        return this.shown;
    }

    /**
     * Sets both the target and the shown frost at once.
     */
    public void show(final float frost) {
        this.target = frost;
        this.shown = frost;
    }
}
