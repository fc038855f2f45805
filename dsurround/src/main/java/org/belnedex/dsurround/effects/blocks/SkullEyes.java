package org.belnedex.dsurround.effects.blocks;

import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.WallSkullBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.phys.Vec3;

/**
 * Where a skull's eyes and glow sit within its block.
 *
 * <p>A skull renders no geometry to read the eyes off, so they are reconstructed from the
 * skull's placement: its rotation on the floor, or the wall it hangs on.
 *
 * @param left    the left eye
 * @param right   the right eye
 * @param light   the point the glow is lit from, out in front of the eyes
 * @param facing  the direction the skull faces
 * @param lateral the direction from the left eye to the right
 */
public record SkullEyes(Vec3 left, Vec3 right, Vec3 light, Vec3 facing, Vec3 lateral) {

    private static final double PIXEL = 1D / 16;

    /// The distance from the skull's centre to its face.
    static final double FACE = 4 * PIXEL;

    /// How far in front of the face the eyes sit, so they don't sink into it.
    static final double IN_FRONT = 0.03;

    /// The distance between the eyes.
    static final double EYE_APART = 2 * PIXEL;

    /// The height of the eyes above the skull's base.
    static final double EYE_HEIGHT = 3.5 * PIXEL;

    /// How far in front of the face the light sits.
    static final double LIGHT_OUT = 0.3;

    /// How far a wall skull sits back from the block centre, towards its wall.
    static final double WALL_BACK = 4 * PIXEL;

    /// How far a wall skull sits above the block floor.
    static final double WALL_UP = 4 * PIXEL;

    /// The eyes of the skull this block holds, if it holds one.
    public static Optional<SkullEyes> of(final BlockState state) {
        // Floor skulls carry a rotation and wall skulls a facing. Any other block has no eyes.
        if (state.hasProperty(SkullBlock.ROTATION))
            return Optional.of(onFloor(state.getValue(SkullBlock.ROTATION)));

        if (state.hasProperty(WallSkullBlock.FACING))
            return Optional.of(onWall(state.getValue(WallSkullBlock.FACING)));

        return Optional.empty();
    }

    static SkullEyes onFloor(final int rotation) {
        return at(RotationSegment.convertToDegrees(rotation), 0.5, 0, 0.5);
    }

    static SkullEyes onWall(final Direction facing) {
        // The opposite direction is converted so that a wall skull's angle uses the same scale as
        // a floor skull's rotation.
        final float degrees = RotationSegment.convertToDegrees(RotationSegment.convertToSegment(facing.getOpposite()));
        // Pushes the skull back towards its wall: facing east gives x = 0.25, and facing north
        // gives z = 0.75.
        return at(degrees, 0.5 - facing.getStepX() * WALL_BACK, WALL_UP, 0.5 - facing.getStepZ() * WALL_BACK);
    }

    static SkullEyes at(final double degrees, final double x, final double y, final double z) {
        final double radians = Math.toRadians(degrees);
        final double sin = Math.sin(radians);
        final double cos = Math.cos(radians);
        // At 0 degrees the skull faces -Z and lateral is +X. Lateral always stays at right angles
        // to facing.
        final Vec3 facing = new Vec3(sin, 0, -cos);
        final Vec3 lateral = new Vec3(cos, 0, sin);
        // The eyes sit just in front of the face, the light further out.
        final Vec3 eyes = new Vec3(x, y + EYE_HEIGHT, z).add(facing.scale(0.28));
        // The eyes' 0.28 is the 0.25 face distance plus 0.03, and the light's 0.55 is 0.25 plus
        // 0.3.
        final Vec3 light = new Vec3(x, y + EYE_HEIGHT, z).add(facing.scale(0.55));
        // Each eye sits 1/16 of a block to either side of the centre line.
        return new SkullEyes(
            eyes.add(lateral.scale(-EYE_APART / 2)),
            eyes.add(lateral.scale(EYE_APART / 2)),
            light,
            facing,
            lateral);
    }
}
