package org.belnedex.dsurround.effects.lightning;

import net.minecraft.util.Mth;

import org.belnedex.dsurround.lib.random.IRandomizer;

/**
 * Where and how often lightning strikes, what kind it is, and how its thunder
 * follows.
 */
public final class Strikes {

    private Strikes() {
    }

    /** Flashes a second at full intensity. */
    static final float FLASHES_PER_SECOND = 0.3F;

    /** The nearest a strike lands, in blocks. */
    public static final float NEAREST = 64F;

    /** The farthest a strike lands, in blocks. */
    public static final float FARTHEST = 400F;

    /** The share of the view depth a strike may reach. */
    private static final float VIEW_MARGIN = 0.85F;

    /** Blocks per second. */
    static final float SPEED_OF_SOUND = 343F;

    /** The range of a flash, in blocks. */
    public static final float FLASH_RANGE = 160F;

    /** Within this distance a strike is seen undimmed. */
    static final float CLEAR_NEAR = 32F;

    /** How far light carries, as a multiple of the fog distance. */
    static final float HAZE = 1.8F;

    /** Nothing is ever truly invisible; this floors the exponential decay. */
    static final float FAINTEST = 0.12F;

    /** A floor on the fog distance, so a close fog does not black out every strike. */
    private static final float MIN_REACH = 16F;

    /** How long a ground strike's leader runs, in seconds. */
    static final float GROUND_LEADER = 0.12F;

    /** How long a spider strike's leader runs, in seconds. */
    static final float SPIDER_LEADER = 0.35F;

    /** The chance that a strike ignores the wind. */
    static final float ANYWHERE = 0.2F;

    /** How far, in radians, a strike may stray from upwind. */
    static final float UPWIND_SPREAD = 1.75F;

    /** How stormy it is, from the thunder and storm levels. */
    public static float intensity(float thunderLevel, float stormLevel) {
        final float thunder = Mth.clamp(thunderLevel, 0F, 1F);
        // Without thunder there is no intensity. The storm level scales thunder between 30% and
        // 100%, so thunder 1 with storm 0 gives 0.3.
        return thunder * (0.3F + 0.7F * Mth.clamp(stormLevel, 0F, 1F));
    }

    /** The chance per tick that a strike happens. */
    public static float chancePerTick(float intensity) {
        if (intensity <= 0F)
            return 0F;

        // At full intensity this is 0.3 / 20 = 0.015 a tick. Even a faint storm keeps at least 20%
        // of that, 0.003.
        return FLASHES_PER_SECOND / 20F * (0.2F + 0.8F * Math.min(intensity, 1F));
    }

    /** How far away a strike may land, given the depth the view reaches. */
    public static float farthest(float depthFar) {
        // For example, a view depth of 200 allows strikes out to 170 blocks.
        return Math.min(FARTHEST, depthFar * VIEW_MARGIN);
    }

    /** A distance in {@code [nearest, farthest)}, uniform by area. */
    public static float spreadDistance(float nearest, float farthest, IRandomizer random) {
        // An empty or inverted range collapses to the nearest distance.
        if (farthest <= nearest)
            return nearest;

        // Interpolating squared radii spreads strikes evenly over the ring's area. A draw of 0.5
        // between 64 and 400 gives √((4096 + 160000) / 2) ≈ 286 blocks.
        return Mth.sqrt(Mth.lerp(random.nextFloat(), nearest * nearest, farthest * farthest));
    }

    /**
     * The bearing from the player at which a strike lands. Mostly upwind; in
     * little wind, or by chance, anywhere.
     */
    public static float strikeAngle(float windX, float windZ, IRandomizer random) {
        // Wind whose length is under 0.5 counts as calm.
        if (windX * windX + windZ * windZ < 0.25F || random.nextFloat() < ANYWHERE)
            return random.nextFloat() * Mth.TWO_PI;

        // This bearing points opposite the wind vector.
        final float upwind = (float) Mth.atan2(-windZ, -windX);
        // The difference of two uniform draws is triangular on (-1, 1). Bearings therefore cluster
        // at upwind and stay within ±1.75 rad of it.
        return upwind + (random.nextFloat() - random.nextFloat()) * UPWIND_SPREAD;
    }

    /** What kind of strike it is; spider and ground strikes grow more likely with intensity. */
    public static Strike.Kind pickKind(float intensity, IRandomizer random) {
        final float i = Mth.clamp(intensity, 0F, 1F);
        // At intensity 0 the shares are spider 10%, ground 30% and sheet 60%. At intensity 1 they
        // are 30%, 45% and 25%.
        final float spider = 0.1F + 0.2F * i;
        final float ground = 0.3F + 0.15F * i;

        final float r = random.nextFloat();
        if (r < spider)
            return Strike.Kind.SPIDER;
        if (r < spider + ground)
            return Strike.Kind.GROUND;

        return Strike.Kind.SHEET;
    }

    /** Ticks between the flash and its thunder reaching the player. */
    public static int thunderDelay(float distance) {
        // Sound covers 343 blocks in 20 ticks. A strike 400 blocks away is heard 23 ticks after
        // the flash.
        return Math.max(0, Math.round(distance / SPEED_OF_SOUND * 20F));
    }

    /**
     * How loud the thunder is {@code distance} blocks away: full at
     * {@link #NEAREST}, down to 0.3 at {@link #FARTHEST}.
     */
    public static float thunderVolume(float distance) {
        // Clamping keeps strikes nearer than NEAREST at full volume and those beyond FARTHEST at
        // 0.3.
        final float span = Mth.clamp((distance - NEAREST) / (FARTHEST - NEAREST), 0F, 1F);
        return Mth.lerp(span, 1.0F, 0.3F);
    }

    /**
     * The thunder's pitch {@code distance} blocks away: 1 at
     * {@link #NEAREST}, down to 0.75 at {@link #FARTHEST}.
     */
    public static float thunderPitch(float distance) {
        final float span = Mth.clamp((distance - NEAREST) / (FARTHEST - NEAREST), 0F, 1F);
        return Mth.lerp(span, 1.0F, 0.75F);
    }

    /**
     * The remaining fraction of a strike's light over {@code distance} blocks,
     * never below {@link #FAINTEST}.
     */
    public static float visibility(float distance, float fogEnd) {
        // The fog end is floored at 16. With a fog end of 100 the reach is 180, so a strike 212
        // blocks away keeps e⁻¹ ≈ 0.37 of its light.
        final float reach = Math.max(fogEnd, MIN_REACH) * HAZE;
        // Within CLEAR_NEAR the light does not fall off at all.
        final float seen = (float) Math.exp(-Math.max(0F, distance - CLEAR_NEAR) / reach);
        return Math.max(FAINTEST, seen);
    }

    /**
     * A strike down to the ground.
     *
     * @param distance blocks from the listener to the strike.
     */
    public static Strike ground(double x, double y, double z, float dx, float dy, float dz, float intensity, float distance, boolean flicker, double startTicks, int boltId, IRandomizer random) {
        final BoltShape shape = BoltGenerator.groundStrike(dx, dy, dz, intensity, random);
        // Without flicker there is exactly one stroke.
        final int strokes = flicker ? Strike.strokeCount(intensity, random) : 1;
        // The leader time varies by ±20%, about 0.096 to 0.144 s.
        final float leader = GROUND_LEADER * random.nextFloat(0.8F, 1.2F);
        // The glow reach runs from 30 blocks at rest to 55 at full intensity.
        final float reach = 30F + 25F * intensity;
        final CloudGlow glow = CloudGlow.around(new float[]{
            0F, 0F, 0F,
            0F, 0F, 0F
        }, 20F, reach, strokes, 0.45F, random);

        // Only ground strikes carry a shared bolt id; spider and sheet strikes use -1.
        return new Strike(Strike.Kind.GROUND, x, y, z, shape, leader, Strike.strokeTimes(leader, strokes, random), Strike.strokePeaks(strokes, random), glow, distance, startTicks, boltId);
    }

    /**
     * A strike that spreads through the cloud; the glow follows its main
     * channel from the start through the middle to the end.
     */
    public static Strike spider(double x, double y, double z, float dx, float dy, float dz, float intensity, float distance, boolean flicker, double startTicks, IRandomizer random) {
        final BoltShape shape = BoltGenerator.spider(dx, dy, dz, intensity, random);
        final int strokes = flicker ? Strike.strokeCount(intensity, random) : 1;
        final float leader = SPIDER_LEADER * random.nextFloat(0.8F, 1.2F);

        final BoltShape.Channel main = shape.main();
        // For a main channel of 9 points, mid is 4 and end is 8.
        final int mid = main.size() / 2;
        final int end = main.size() - 1;

        // The first centre is the strike's own position, and the others are points on the main
        // channel.
        final float[] centres = new float[]{
            0F, 0F, 0F,
            main.x(mid), main.y(mid), main.z(mid),
            main.x(end), main.y(end), main.z(end)
        };

        final CloudGlow glow = CloudGlow.around(centres, 20F, 40F, strokes, 0.4F, random);
        return new Strike(Strike.Kind.SPIDER, x, y, z, shape, leader, Strike.strokeTimes(leader, strokes, random), Strike.strokePeaks(strokes, random), glow, distance, startTicks, -1);
    }

    /**
     * A flash with no channel: only the cloud lights up, and there is no
     * leader.
     */
    public static Strike sheet(double x, double y, double z, float intensity, float distance, boolean flicker, double startTicks, IRandomizer random) {
        final int strokes = flicker ? Strike.strokeCount(intensity, random) : 1;
        final CloudGlow glow = CloudGlow.sheet(60F + 60F * intensity, strokes, 0.9F, random);
        // There is no shape and the leader time is 0. The first stroke lands at age 0, and
        // leaderReach returns MAX_VALUE. The sheet spans 60 to 120 depending on intensity.
        return new Strike(Strike.Kind.SHEET, x, y, z, null, 0F, Strike.strokeTimes(0F, strokes, random), Strike.strokePeaks(strokes, random), glow, distance, startTicks, -1);
    }
}
