package org.belnedex.dsurround.effects.footprints;

/**
 * When the next footprint is due, counted in how far the entity has walked. Landing after enough ticks in the air
 * counts as a jump and sets both feet down at once.
 */
final class StrideTracker {

    /** Ticks off the ground that count as a jump. */
    static final int AIRBORNE_TICKS = 4;

    enum Step {
        /** No footfall this tick. */
        NONE,
        /** A walking step: one foot took the ground. */
        ONE,
        /** Landing from a jump: both feet down at once. */
        BOTH
    }

    /** Blocks walked since the last footprint. */
    private double walked;

    /** Ticks off the ground since the last landing. */
    private int airborne;

    /** Which foot fell last, alternating along the track. */
    private boolean rightFoot;

    /**
     * Advances one tick: the horizontal movement, whether the entity stands on the ground, and how far apart the feet
     * fall.
     */
    Step update(final double dx, final double dz, final boolean onGround, final double stride) {
        // Airborne ticks keep counting until the next grounded tick, which then decides between a
        // jump landing and a walking step.
        if (!onGround) {
            ++this.airborne;
            return Step.NONE;
        }

        // The landing clears the distance walked, so the next walking step needs a full stride
        // from where the entity landed. The foot is not switched.
        if (this.airborne >= AIRBORNE_TICKS) {
            this.airborne = 0;
            this.walked = 0;
            return Step.BOTH;
        }

        this.airborne = 0;
        // Only horizontal movement counts toward a stride.
        this.walked += Math.sqrt(dx * dx + dz * dz);
        // A stride of zero or less makes every grounded tick a step.
        if (this.walked < stride)
            return Step.NONE;

        // Carry the overshoot into the next stride, capped at one stride.
        this.walked = Math.min(this.walked - stride, stride);
        this.rightFoot = !this.rightFoot;
        return Step.ONE;
    }

    /** The foot {@link Step#ONE} set down. */
    boolean rightFoot() {
        return this.rightFoot;
    }

    /**
     * The foot is kept, so the track keeps alternating after a reset.
     */
    void reset() {
        this.walked = 0;
        this.airborne = 0;
    }
}
