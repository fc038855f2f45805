package org.belnedex.dsurround.runtime.weather;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.belnedex.dsurround.lib.random.Mixers;

/// The ground wind: a bearing, a speed and a gust. It reads nothing of the engine but
/// what the caller hands it for one tick - rain level, thunder and dust flags, the day
/// and a random source. One [#tick] touches only the wind; pushing the result into the
/// scene is the service's job.
///
/// The bearing follows the day with a slow meander, the weather sets the speed, and a
/// gust passes now and then, its strength read through [#gustFactor].
public final class Wind {

    /// Salt mixed with the day to pick that day's bearing.
    private static final long WIND_SALT = 0x6a09e667f3bcc909L;

    /// Wind speed at full rain, before the thunder and dust factors.
    static final float MAX_SPEED = 0.25f;

    /// Share of [#MAX_SPEED] blown at the lightest rain.
    static final float CALM_FRACTION = 0.2f;

    /// Speed when there is no rain.
    static final float BREEZE = 0.03f;

    /// Speed multipliers for thunder and for dust.
    static final float THUNDER_FACTOR = 1.3f;
    static final float DUST_FACTOR = 2f;

    /// Share of the way toward the target speed the wind moves each tick.
    static final float EASE_PER_TICK = 0.02f;

    /// The most the bearing may turn in one tick, in radians, and how much that turn may
    /// change from one tick to the next.
    static final float MAX_WANDER = 0.004f;
    static final float WANDER_CHANGE = 0.0005f;

    /// A gust's strength: [#MIN_GUST] plus up to [#GUST_RANGE].
    static final float MIN_GUST = 0.5f;
    static final float GUST_RANGE = 0.7f;

    /// A gust's length and the gap between gusts, in ticks: a minimum plus a random range.
    static final int MIN_GUST_TICKS = 20;
    static final int GUST_TICKS_RANGE = 30;
    static final int MIN_GUST_GAP = 60;
    static final int GUST_GAP_RANGE = 200;

    /// Speed of a gust front, in blocks per tick.
    static final float GUST_TRAVEL = 0.6f;

    /// Default distance up-wind of the player, in blocks, at which a gust front starts.
    static final float DEFAULT_REACH = 12f;

    private float angle;
    /**
     * The per-tick turn in radians, held within MAX_WANDER either way.
     */
    private float wander;
    private float speed;
    private float directionX = 1f;
    private float directionZ;
    private float x;
    private float z;
    /**
     * Long.MIN_VALUE makes the first tick always count as a new day.
     */
    private long day = Long.MIN_VALUE;

    /// How far up-wind of the player a gust front starts, in blocks.
    private float reach = DEFAULT_REACH;

    /// The bearing and the speed pinned by [#setBearing] and [#setSpeed], [Float#NaN]
    /// for either while it is not pinned.
    private float pinnedAngle = Float.NaN;
    private float pinnedSpeed = Float.NaN;

    /// Ticks since the current gust started.
    private int gustAge;

    /// The current gust's strength and length in ticks (zero between gusts), and the
    /// ticks left until the next one starts.
    private float gustPower;
    private int gustTicks;
    /**
     * The first gust comes no sooner than MIN_GUST_GAP ticks after construction.
     */
    private int untilGust = MIN_GUST_GAP;

    /// This tick's wind vector on the horizontal plane.
    public float x() {
        return this.x;
    }

    public float z() {
        return this.z;
    }

    /// The unit direction the wind blows toward.
    public float directionX() {
        return this.directionX;
    }

    public float directionZ() {
        return this.directionZ;
    }

    /// Recomputes the direction and the wind vector from the angle and the speed.
    private void updateVector() {
        this.directionX = Mth.cos(this.angle);
        this.directionZ = Mth.sin(this.angle);
        this.x = this.directionX * this.speed;
        this.z = this.directionZ * this.speed;
    }

    /// The day's base angle in radians, from a hash of the day.
    public static float dayAngle(final long day) {
        // A signed 64-bit hash over Long.MAX_VALUE spans about [-1, 1], so the angle spans about
        // [-pi, pi].
        return (Mixers.splitMix64(day ^ WIND_SALT) / (float) Long.MAX_VALUE) * Mth.PI;
    }

    public float speed() {
        return this.speed;
    }

    /// The compass bearing of [#directionX]/[#directionZ], where north is -Z and east
    /// is +X.
    public float bearing() {
        return bearing(directionX(), directionZ());
    }

    /// The compass bearing of one horizontal direction - north -Z, east +X - in degrees
    /// clockwise from north.
    static float bearing(final float x, final float z) {
        // atan2(x, -z) gives 0 for -Z (north) and 90 for +X (east). The result lies in (-180, 180]
        // and is shifted into [0, 360).
        final float degrees = (float) Math.toDegrees(Math.atan2(x, -z));
        return degrees < 0F ? degrees + 360F : degrees;
    }

    private static final String[] COMPASS_POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    public static String compassPoint(final float bearing) {
        // Rounding picks the nearest point. floorMod wraps the top end, so 350 rounds to 8 and
        // maps to N.
        return COMPASS_POINTS[Math.floorMod(Math.round(bearing / 45F), 8)];
    }

    /// Whether a gust is under way.
    public boolean isGusting() {
        return this.gustTicks > 0;
    }

    /// Advance the wind one tick.
    ///
    /// @param rainLevel     the world's rain level at the player
    /// @param thundering    whether it is thundering
    /// @param dusty         whether sand and dust are blowing where the player stands
    /// @param day           the in-game day - its bearing is drawn when it changes
    /// @param random        where the meander and the gusts are drawn
    public void tick(final float rainLevel, final boolean thundering, final boolean dusty, final long day, final RandomSource random) {
        if (!Float.isNaN(this.pinnedAngle)) {
            // The day is still recorded while pinned. After the pin is released on the same day,
            // the meander resumes from the pinned bearing instead of jumping to the day's pick.
            this.day = day;
            this.angle = this.pinnedAngle;
        } else {
            // A new day picks a new bearing.
            if (day != this.day) {
                this.day = day;
                this.angle = dayAngle(day);
            }

            // A slow meander off the day's bearing.
            this.wander = Mth.clamp(this.wander + (random.nextFloat() * 2F - 1F) * WANDER_CHANGE, -MAX_WANDER, MAX_WANDER);
            this.angle += this.wander;
        }

        // Target speed from the rain, thunder and dust.
        if (!Float.isNaN(this.pinnedSpeed))
            this.speed = this.pinnedSpeed;
        else {
            // For example, rain 0.5 gives 0.25 * (0.2 + 0.8 * 0.5) = 0.15 and rain 1 gives 0.25.
            // Any rain at all starts at 0.05, above the 0.03 breeze.
            float target = rainLevel <= 0F ? BREEZE : MAX_SPEED * (CALM_FRACTION + (1F - CALM_FRACTION) * rainLevel);
            if (thundering)
                target *= THUNDER_FACTOR;
            // The factors stack: thunder and dust together at full rain give 0.25 * 1.3 * 2 =
            // 0.65.
            if (dusty)
                target *= DUST_FACTOR;

            // Ease toward the target rather than jump.
            this.speed += (target - this.speed) * EASE_PER_TICK;
        }

        updateVector();
        // Gusts advance after the vector, and they never change the speed; gustFactor applies them
        // separately.
        tickGust(random);
    }

    /// Runs the current gust until its front has crossed the whole reach, then schedules
    /// the next one; between gusts, counts down and starts a new one.
    private void tickGust(final RandomSource random) {
        if (this.gustTicks > 0) {
            // The gust ends once its front has had time to travel twice the reach past
            // its own length.
            if (++this.gustAge > this.gustTicks + 2F * this.reach / GUST_TRAVEL) {
                this.gustTicks = 0;
                // The next gap is 60 to 259 ticks.
                this.untilGust = MIN_GUST_GAP + random.nextInt(GUST_GAP_RANGE);
            }

            return;
        }

        // The countdown runs only between gusts.
        if (--this.untilGust <= 0) {
            this.gustAge = 0;
            // Gusts last 20 to 49 ticks with power from 0.5 up to just under 1.2.
            this.gustTicks = MIN_GUST_TICKS + random.nextInt(GUST_TICKS_RANGE);
            this.gustPower = MIN_GUST + random.nextFloat() * GUST_RANGE;
        }
    }

    /// The speed multiplier of the current gust at a point `reach` blocks along the wind
    /// from the player: a squared sine over the gust's length, arriving once the front
    /// has travelled there. `1.0` outside the gust.
    public float gustFactor(final float reach, final float partialTick) {
        if (this.gustTicks == 0)
            return 1F;

        // Ticks for the front to cover the reach up-wind plus the given distance ahead. For
        // example, reach 12 and distance 0 give 12 / 0.6 = 20 ticks.
        final float arrives = (reach + this.reach) / GUST_TRAVEL;
        final float passing = this.gustAge + partialTick - arrives;
        if (passing <= 0F || passing >= this.gustTicks)
            return 1F;

        final float envelope = Mth.sin(Mth.PI * passing / this.gustTicks);
        // Peaks mid-gust at 1 + power; for example, power 0.8 gives 1.8.
        return 1F + this.gustPower * envelope * envelope;
    }

    /// A copy of the wind vector, its direction and the current gust, for reading
    /// outside the tick. [#gustFactor] answers the same curve as [Wind#gustFactor].
    public record Snapshot(float x, float z, float directionX, float directionZ, float gustStart, int gustTicks, float gustScale, float gustPower) {

        /// `1/` [Wind#GUST_TRAVEL]: the ticks a gust's front takes per block.
        private static final float INVERSE_TRAVEL = 1F / Wind.GUST_TRAVEL;

        /// The gust multiplier for something `distanceAhead` blocks along the wind.
        public float gustFactor(final float distanceAhead) {
            if (this.gustTicks == 0)
                return 1F;

            // gustStart already has the reach's travel time taken off, so this matches
            // Wind.gustFactor with a partial tick of 0.
            final float passing = this.gustStart - distanceAhead * INVERSE_TRAVEL;
            if (passing <= 0F || passing >= this.gustTicks)
                return 1F;

            final float envelope = Mth.sin(passing * this.gustScale);
            return 1F + this.gustPower * envelope * envelope;
        }
    }

    public Snapshot snapshot() {
        // Between gusts the start and scale are zero, which avoids dividing pi by a zero length.
        return new Snapshot(this.x, this.z, this.directionX, this.directionZ, this.gustTicks == 0 ? 0F : this.gustAge - this.reach / GUST_TRAVEL, this.gustTicks, this.gustTicks == 0 ? 0F : Mth.PI / this.gustTicks, this.gustPower);
    }

    /// Sets the angle, speed and day directly.
    void set(final float angle, final float speed, final long day) {
        this.day = day;
        this.angle = angle;
        this.speed = speed;
        updateVector();
    }

    /// Pins the speed until [#clearSet]; the bearing and the gusts carry on.
    public void setSpeed(final float speed) {
        // Negative speeds pin to zero.
        this.pinnedSpeed = Math.max(speed, 0F);
        this.speed = this.pinnedSpeed;
        updateVector();
    }

    /// Pins the bearing, in compass degrees, until [#clearSet]; the speed and the gusts
    /// carry on.
    public void setBearing(final float bearing) {
        // For example, bearing 90 gives angle 0, blowing +X (east), and bearing 0 gives -pi/2,
        // blowing -Z (north).
        this.pinnedAngle = angleFor(bearing);
        this.angle = this.pinnedAngle;
        updateVector();
    }

    /// Releases both pins.
    public void clearSet() {
        // Angle and speed stay where the pins left them. The meander carries on from the pinned
        // bearing, and the speed eases from the pinned value.
        this.pinnedAngle = this.pinnedSpeed = Float.NaN;
    }

    public boolean isSet() {
        return !Float.isNaN(this.pinnedSpeed) || !Float.isNaN(this.pinnedAngle);
    }

    /// Whether the speed is pinned rather than following the weather.
    public boolean isSpeedSet() {
        return !Float.isNaN(this.pinnedSpeed);
    }

    /// Whether the bearing is pinned rather than following the day.
    public boolean isBearingSet() {
        return !Float.isNaN(this.pinnedAngle);
    }

    /// The angle for a compass bearing: bearing 0 blows -Z (north) and a quarter turn
    /// blows +X - `atan2(-cos b, sin b)`, the inverse of [#bearing].
    static float angleFor(final float bearing) {
        return (float) Math.atan2(-Math.cos(Math.toRadians(bearing)), Math.sin(Math.toRadians(bearing)));
    }

    /// The speed as a whole percentage of [#MAX_SPEED].
    public static int percentOfFullStorm(final float speed) {
        // For example, a speed of 0.15 gives 60.
        return Math.round(speed / MAX_SPEED * 100f);
    }

    /// The speed for a percentage of [#MAX_SPEED].
    public static float speedOfPercent(final int percent) {
        // For example, 50 gives 0.125.
        return MAX_SPEED * percent / 100f;
    }

    /// The compass points in clockwise order from north.
    public static List<String> compassPoints() {
        return List.of(COMPASS_POINTS);
    }

    /// The bearing in degrees of a compass point; -45 for an unknown one.
    public static float bearingOf(final String compassPoint) {
        // indexOf answers -1 for an unknown point, hence the -45.
        return compassPoints().indexOf(compassPoint) * 45F;
    }

    public float reach() {
        return this.reach;
    }

    /// Sets how far up-wind of the player a gust front starts, in blocks.
    public void setReach(final float reach) {
        // The reach feeds both the arrival times and the gust-end check, so a change mid-gust
        // shifts both.
        this.reach = reach;
    }

    /// Starts a gust now, bypassing the roll.
    void gust(final int ticks, final float power) {
        // The gap countdown is left alone; a new gap is rolled only when this gust ends.
        this.gustAge = 0;
        this.gustTicks = ticks;
        this.gustPower = power;
    }

}
