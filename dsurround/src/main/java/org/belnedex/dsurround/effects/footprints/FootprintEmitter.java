package org.belnedex.dsurround.effects.footprints;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.belnedex.dsurround.config.FootprintStyle;
import org.belnedex.dsurround.tags.BlockEffectTags;

/**
 * Follows the strides of the player and the mobs near it, and lays a print where a foot falls on
 * ground that takes prints.
 */
public final class FootprintEmitter {

    /** Mobs this close to the player leave prints, squared. */
    private static final double RANGE_SQ = 32.0 * 32.0;
    /** Length of a stride, as a share of the entity's height. */
    private static final double STRIDE = 0.4;
    /** Height of an entity whose prints are drawn at full size. */
    private static final float FULL_SIZE_HEIGHT = 1.8F;
    /** How far a foot falls to the side of the middle, at full size. */
    private static final double FOOT_SPACING = 0.15;

    private final Footprints footprints;
    /**
     * Replaced each tick by the map of entities seen, so an entity out of range or gone loses its
     * track.
     */
    private Map<Integer, Track> tracks = new HashMap<>();

    public FootprintEmitter(final Footprints footprints) {
        this.footprints = footprints;
    }

    /** Where an entity was last tick, and its strides. */
    private static final class Track {
        final StrideTracker strides = new StrideTracker();
        double x;
        double z;
    }

    /** Follows each living entity in range for one tick; those that left the range are dropped. */
    public void tick(final Player player) {
        final Level level = player.level();
        final Map<Integer, Track> seen = new HashMap<>();
        for (final var entity : level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living) || living.position().distanceToSqr(player.position()) > RANGE_SQ)
                continue;
            Track track = this.tracks.get(living.getId());
            // A new track starts at the current position, so its first step has dx = dz = 0 rather
            // than a jump.
            if (track == null) {
                track = new Track();
                track.x = living.getX();
                track.z = living.getZ();
            }
            seen.put(living.getId(), track);
            step(level, living, track);
        }
        this.tracks = seen;
    }

    public void clear() {
        this.tracks.clear();
    }

    private void step(final Level level, final LivingEntity entity, final Track track) {
        final double dx = entity.getX() - track.x;
        final double dz = entity.getZ() - track.z;
        track.x = entity.getX();
        track.z = entity.getZ();

        // Stride scales with height: 1.8 tall gives 0.72 blocks.
        final var step = track.strides.update(dx, dz, entity.onGround(), STRIDE * entity.getBbHeight());
        if (step == StrideTracker.Step.NONE)
            return;

        // The direction of travel, or where the entity faces when it came straight down.
        final float yaw = dx * dx + dz * dz > 1.0E-6 ? (float) Math.toDegrees(Math.atan2(-dx, dz)) : entity.getYRot();
        // yaw is atan2(-dx, dz) in degrees, e.g. moving +Z gives 0 and moving -X gives 90; a move
        // under 0.001 blocks keeps the entity's own rotation.
        if (step == StrideTracker.Step.ONE) {
            print(level, entity, yaw, track.strides.rightFoot());
        } else {
            // Any step other than ONE lays both feet.
            print(level, entity, yaw, false);
            print(level, entity, yaw, true);
        }
    }

    private void print(final Level level, final LivingEntity entity, final float yaw, final boolean rightFoot) {
        final float scale = entity.getBbHeight() / FULL_SIZE_HEIGHT;
        // Right of the direction of travel, as Footprints lays a print out.
        final double rad = Math.toRadians(yaw);
        // At height 1.8 a foot sits 0.15 blocks from the middle; at 0.9 it sits 0.075.
        final double side = (rightFoot ? FOOT_SPACING : -FOOT_SPACING) * scale;
        // Right of travel is (-cos, -sin) of yaw, the same right vector Footprints.layOut uses.
        final double x = entity.getX() - Math.cos(rad) * side;
        final double z = entity.getZ() - Math.sin(rad) * side;
        final double y = entity.getY();

        // The small drop makes a foot standing exactly on a block top find that block, not the air
        // cell at y.
        final var ground = BlockPos.containing(x, y - 1.0E-5, z);
        final var groundState = level.getBlockState(ground);
        if (groundState.is(BlockEffectTags.FOOTPRINTS))
            this.footprints.add(level, x, y, z, yaw, scale, FootprintStyle.SHOE, rightFoot, ground, groundState);
    }
}
