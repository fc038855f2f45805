package org.belnedex.dsurround.effects.precipitation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;

import org.belnedex.dsurround.lib.random.IRandomizer;

/**
 * Water dripping from leaves, eaves and overhangs after the rain stops. The wetness follows the
 * rain while it falls and dries off over {@link #DRYING_TICKS} once it has stopped; until then,
 * drips fall from the undersides of rained-on blocks around the camera.
 */
public final class AfterRainDrips {

    /** Ticks for a full wetting to dry off. */
    static final int DRYING_TICKS = 1200;
    /** Drips tried per tick while fully wet. */
    static final float TRIES_PER_TICK = 3F;
    /** Horizontal reach around the camera, in blocks. */
    static final int RADIUS = 12;
    /** How far above or below the camera a drip may start, in blocks. */
    static final int HEIGHT = 8;
    /** How far below the block's underside a drip starts. */
    static final double BELOW_EDGE = 0.05;

    private float strength;

    /**
     * Wets with the rain, or dries and drips once it has stopped.
     */
    public void tick(final ClientLevel level, final LevelColumns columns, final double x, final double y,
                     final double z, final float presence, final IRandomizer random) {
        if (presence > 0F) {
            // While it rains, wetness only rises, to the highest presence seen, capped at 1. Drips
            // start only once presence reaches 0.
            this.strength = Math.max(this.strength, Math.min(presence, 1F));
            return;
        }
        if (this.strength <= 0F)
            return;
        // Drying is linear, so a full wetting is gone after 1200 ticks and half a wetting after
        // 600.
        this.strength = Math.max(0F, this.strength - 1F / DRYING_TICKS);
        // Drips thin out as it dries: 3 tries per tick when fully wet, 1.5 on average at half.
        final int tries = tries(TRIES_PER_TICK * this.strength, random.nextFloat());
        for (int t = 0; t < tries; t++) {
            // Picks a column 12 blocks either way of the camera, 25 wide, each equally likely.
            final int bx = Mth.floor(x) + random.nextInt(RADIUS * 2 + 1) - RADIUS;
            final int bz = Mth.floor(z) + random.nextInt(RADIUS * 2 + 1) - RADIUS;
            // The topmost block of the column, which the rain fell on; it drips when open below.
            final int top = columns.groundHeight(bx, bz) - 1;
            // Skipped when the top is more than HEIGHT from the camera, when the block under it
            // isn't open, or when the column doesn't get rain.
            if (Math.abs(top - y) > HEIGHT || !columns.isOpen(bx, top - 1, bz)
                    || columns.precipitation(bx, top + 1, bz) != PrecipitationKind.RAIN)
                continue;
            level.addParticle(ParticleTypes.DRIPPING_WATER, bx + random.nextDouble(), top - BELOW_EDGE,
                    bz + random.nextDouble(), 0D, 0D, 0D);
        }
    }

    /** Dries off at once. */
    public void clear() {
        this.strength = 0F;
    }

    /** How wet it is, 0 when dry. */
    public float strength() {
        return this.strength;
    }

    /**
     * Whole tries for a rate per tick: its whole part, and one more with the chance of its
     * fraction, given a roll in [0, 1).
     */
    public static int tries(final float rate, final float roll) {
        final int whole = Mth.floor(rate);
        // For rate 2.4, a roll under 0.4 gives 3 and any other roll gives 2, so the mean is 2.4. A
        // rate of 0 always gives 0.
        return whole + (roll < rate - whole ? 1 : 0);
    }
}
