package org.belnedex.dsurround.runtime.weather;

import net.minecraft.util.Mth;

import org.belnedex.dsurround.lib.random.Mixers;

/// The wind high above the ground: the air the clouds ride, which drifts slowly and
/// steadily across the world.
///
/// The curve is pure. It answers how far the upper air has drifted since world tick zero,
/// in blocks, from a fixed series of knots: a heading derived from the day and a speed
/// derived from the day and the knot, so it survives restarts. One accumulator integrates
/// the knots up to the last point asked for; a small step backwards is undone leg by leg,
/// a larger one starts integration over from zero.
public final class UpperWind {

    /// Ticks between the knots - a minute a leg.
    static final int KNOT_TICKS = 1200;

    /// Range of the day's whole-sky speed, in blocks per tick.
    static final float CALMEST = 0.03f;
    static final float WINDIEST = 0.12f;

    /// How far from the day's heading one knot may turn, in radians (roughly +/-20
    /// degrees).
    static final float WANDER = 0.35f;

    /// How far from the day's speed one knot may vary, as a fraction of it.
    static final float GUSTINESS = 0.25f;

    /// Knots the integrator may step backwards from the last one before it starts over
    /// at zero.
    static final int MAX_STEP_BACK = 2;

    private static final long TICKS_PER_DAY = 24000L;

    /**
     * Separate salts keep the heading, speed and gust draws for the same knot or day from moving
     * together.
     */
    private static final long HEADING_SALT = 0x75707065726a6964L;
    private static final long SPEED_SALT = 0x77696e6479646179L;
    private static final long GUST_SALT = 0x6d696e7574656c79L;

    /// The last integrated knot and the drift at that knot.
    private long knot = -1;
    private double sumX;
    private double sumZ;

    /// Scratch for the two ends of an integration step.
    private final float[] from = new float[2];
    private final float[] to = new float[2];

    /// Times the integrator had to start over from zero.
    private int starts;

    /// The drift since tick zero at `gameTime`, in blocks, written over `out[0..1]`. The
    /// same answer for the same `gameTime`, whatever the query order.
    public void drift(final double gameTime, final double[] out) {
        // Negative times clamp to zero, so any time before tick zero reads as no drift at all.
        final double time = Math.max(0D, gameTime);
        // For example, gameTime 2500 falls in leg 2, between the knots at 2400 and 3600, 100 ticks
        // along it.
        final long at = (long) Math.floor(time / KNOT_TICKS);
        final float[] from = this.from;
        final float[] to = this.to;

        // knot >= 0 rules out the first query, when nothing has been integrated yet.
        if (this.knot >= 0 && at < this.knot && this.knot - at <= MAX_STEP_BACK) {
            // A near step backwards: undo the last integrated legs instead of starting
            // over.
            while (this.knot > at) {
                // Each undone leg is computed the same way the forward loop added it, so the sum
                // returns to where it stood at the earlier knot.
                velocity(this.knot - 1, from);
                velocity(this.knot, to);
                this.sumX -= KNOT_TICKS * (from[0] + to[0]) * 0.5;
                this.sumZ -= KNOT_TICKS * (from[1] + to[1]) * 0.5;
                this.knot--;
            }
        } else if (this.knot < 0 || at < this.knot) {
            // First query, or a larger step backwards: start over from knot zero.
            this.knot = 0;
            this.sumX = 0D;
            this.sumZ = 0D;
            // Counted so starts() can tell how often integration began again from zero.
            this.starts++;
        }

        if (this.knot < at) {
            // Each leg is trapezoidal - the average of its endpoints' velocities times
            // its duration - so the position stays continuous across knots.
            velocity(this.knot, from);
            while (this.knot < at) {
                velocity(this.knot + 1, to);
                this.sumX += KNOT_TICKS * (from[0] + to[0]) * 0.5;
                this.sumZ += KNOT_TICKS * (from[1] + to[1]) * 0.5;
                from[0] = to[0];
                from[1] = to[1];
                this.knot++;
            }
        }

        // Inside the current leg: the velocity ramps linearly from one knot to the next.
        velocity(at, from);
        velocity(at + 1, to);
        final double along = time - (double) at * KNOT_TICKS;
        final double share = along * along / (2D * KNOT_TICKS);
        out[0] = this.sumX + from[0] * along + (to[0] - from[0]) * share;
        out[1] = this.sumZ + from[1] * along + (to[1] - from[1]) * share;
    }

    /// How many times a drift query started integration over from zero.
    int starts() {
        return this.starts;
    }

    /// The velocity at the given knot, in blocks per tick, as (cos, sin) of the heading
    /// times the speed.
    static void velocity(final long knot, final float[] out) {
        // There are 20 knots to a day (24000 / 1200), so knots 0 to 19 share day 0's heading and
        // speed.
        final long day = Math.floorDiv(knot * KNOT_TICKS, TICKS_PER_DAY);
        // unit*2-1 lies in [-1, 1), which keeps each knot within WANDER of the day's heading.
        final float heading = heading(day) + (unit(knot ^ HEADING_SALT) * 2F - 1F) * WANDER;
        // For example, a day speed of 0.08 gives knot speeds from 0.06 up to just under 0.10.
        final float speed = daySpeed(day) * (1F + (unit(knot ^ GUST_SALT) * 2F - 1F) * GUSTINESS);
        out[0] = Mth.cos(heading) * speed;
        out[1] = Mth.sin(heading) * speed;
    }

    /// The upper-sky heading for one day - the same pick as the ground wind's day angle.
    public static float heading(final long day) {
        return Wind.dayAngle(day);
    }

    /// The whole-sky speed for one day, in blocks per tick.
    static float daySpeed(final long day) {
        // Maps the draw onto [CALMEST, WINDIEST).
        return Mth.lerp(unit(day ^ SPEED_SALT), CALMEST, WINDIEST);
    }

    /// The in-game day a tick falls on.
    public static long dayOf(final long gameTime) {
        return Math.floorDiv(gameTime, TICKS_PER_DAY);
    }

    /// The top 24 bits of the mixed value as a float in [0, 1).
    private static float unit(final long value) {
        // 24 bits fit a float's mantissa exactly. Dividing by 2^24 keeps the largest value,
        // (2^24-1)/2^24, below 1.
        return (Mixers.splitMix64(value) >>> 40) / 16_777_216F;
    }
}
