package org.belnedex.dsurround.effects.lightning;

import org.jetbrains.annotations.Nullable;
import org.belnedex.dsurround.lib.random.IRandomizer;

/**
 * One flash: where it is, how it forks, and when each of its strokes lands.
 */
public final class Strike {

    /** How fast a main channel's stroke fades, in seconds. */
    static final float CHANNEL_DECAY = 0.08F;

    /** How fast a branch's stroke fades, in seconds. */
    static final float BRANCH_DECAY = 0.045F;

    /** How fast the cloud's glow from a stroke fades, in seconds. */
    static final float GLOW_DECAY = 0.12F;

    /** How bright the leader is while it runs toward its attach point. */
    static final float LEADER_LIGHT = 0.2F;

    /** How brightly the branches light again on the strokes after the first. */
    static final float RESTRIKE_BRANCHES = 0.12F;

    /** How far a branch's light falls off per depth. */
    static final float BRANCH_FALLOFF = 0.8F;

    /** How long the strike lasts after its last stroke, in seconds. */
    static final float AFTERGLOW = 0.5F;

    public enum Kind {
        /** Down to the ground. */
        GROUND,
        /** Spreading through the cloud. */
        SPIDER,
        /** No channel; only the cloud lights up. */
        SHEET
    }

    private final Kind kind;
    private final double x;
    private final double y;
    private final double z;

    @Nullable
    private final BoltShape shape;

    /** How long the leader takes to reach its attach point, in seconds. */
    private final float leaderTime;
    /** When each stroke lands, in seconds from the start. The length is the stroke count. */
    private final float[] strokeTimes;
    /** How bright each stroke lands, relative to the first. */
    private final float[] strokePeaks;

    /** The patches of cloud the strike lights. */
    private final CloudGlow glow;

    private final float distance;

    /** The time, in ticks, at which the strike starts. */
    private final double startTicks;
    /** The shared bolt id, or -1 where there is none. */
    private final int boltId;

    Strike(Kind kind, double x, double y, double z, @Nullable BoltShape shape, float leaderTime, float[] strokeTimes, float[] strokePeaks, CloudGlow glow, float distance, double startTicks, int boltId) {
        // Each stroke needs a peak and a glow weight, so these lengths must agree, and zero
        // strokes is refused. The arrays are kept as passed, not copied.
        if (strokeTimes.length == 0 || strokeTimes.length != strokePeaks.length)
            throw new IllegalArgumentException("a strike needs a peak for each of its strokes, and at least one");
        if (glow.strokes() != strokeTimes.length)
            throw new IllegalArgumentException("the cloud's glow needs a weight for each stroke");

        this.kind = kind;
        this.x = x;
        this.y = y;
        this.z = z;
        this.shape = shape;
        this.leaderTime = leaderTime;
        this.strokeTimes = strokeTimes;
        this.strokePeaks = strokePeaks;
        this.glow = glow;
        this.distance = distance;
        this.startTicks = startTicks;
        this.boltId = boltId;
    }

    /**
     * The stroke times for a flash of {@code strokes} strokes: the first lands
     * at {@code leaderTime}, each later one 0.04-0.13 s after the one before.
     */
    static float[] strokeTimes(float leaderTime, int strokes, IRandomizer random) {
        // A count of zero or less still yields one stroke, so the constructor's length check
        // always holds.
        final float[] times = new float[Math.max(1, strokes)];
        // Times strictly ascend because every gap is positive. The loops below that stop at the
        // first stroke not yet landed depend on this. For example, a 0.12 s leader with 3 strokes
        // gives about 0.12, 0.20 and 0.29.
        times[0] = leaderTime;
        for (int i = 1; i < times.length; ++i)
            times[i] = times[i - 1] + random.nextFloat(0.04F, 0.13F);

        return times;
    }

    /** Stroke zero is brightest; the rest vary. */
    static float[] strokePeaks(int strokes, IRandomizer random) {
        final float[] peaks = new float[Math.max(1, strokes)];
        peaks[0] = 1F;
        for (int i = 1; i < peaks.length; ++i)
            peaks[i] = random.nextFloat(0.55F, 0.95F);

        return peaks;
    }

    /** How many strokes a strike makes at the given intensity. */
    static int strokeCount(float intensity, IRandomizer random) {
        // 1..1 + round(4x): 1 at rest, up to 5 at full intensity.
        final int most = 1 + Math.round(Math.clamp(intensity, 0F, 1F) * 4F);
        return 1 + random.nextInt(most);
    }

    public Kind kind() {
        return this.kind;
    }

    public double x() {
        return this.x;
    }

    public double y() {
        return this.y;
    }

    public double z() {
        return this.z;
    }

    @Nullable
    public BoltShape shape() {
        return this.shape;
    }

    public float distance() {
        return this.distance;
    }

    public CloudGlow glow() {
        return this.glow;
    }

    /** The shared bolt id, or -1 where there is none. */
    public int boltId() {
        return this.boltId;
    }

    public int strokes() {
        return this.strokeTimes.length;
    }

    /** Seconds since the strike started. */
    public float age(double nowTicks) {
        // There are 20 ticks a second. The result is negative before the strike starts.
        return (float) ((nowTicks - this.startTicks) / 20.0);
    }

    /** Whether the last stroke and its afterglow are over. */
    public boolean isDone(float age) {
        // The last entry is the latest stroke because stroke times ascend.
        return age > this.strokeTimes[this.strokeTimes.length - 1] + AFTERGLOW;
    }

    /** How many strokes land after {@code previous} and no later than {@code age}. */
    public int strokesBetween(float previous, float age) {
        // The window is open at {@code previous} and closed at {@code age}. Calls over
        // back-to-back frames therefore count each stroke exactly once.
        int count = 0;
        for (final float time : this.strokeTimes)
            if (time > previous && time <= age)
                ++count;

        return count;
    }

    /** Whether the leader is still running toward the attach point. */
    public boolean inLeader(float age) {
        // The first stroke lands when the leader arrives, so this is the leader phase.
        return age < this.strokeTimes[0];
    }

    /**
     * How far the leader has run, as a fraction of the way to its attach point.
     * Returns {@link Float#MAX_VALUE} where there is no leader time.
     */
    public float leaderReach(float age) {
        // MAX_VALUE makes every arrival count as reached, and it avoids dividing by zero for sheet
        // strikes, whose leader time is 0.
        return this.leaderTime <= 0F ? Float.MAX_VALUE : age / this.leaderTime;
    }

    /**
     * How bright a channel of the given depth is at {@code age}. While the
     * leader runs, only the part it has reached by {@code arrival} is lit.
     */
    public float channelBrightness(int depth, float arrival, float age) {
        // Nothing is lit before the strike starts.
        if (age < 0F)
            return 0F;
        if (inLeader(age))
            return arrival <= leaderReach(age) ? LEADER_LIGHT * (depth == 0 ? 1F : BRANCH_FALLOFF) : 0F;

        final float decay = depth == 0 ? CHANNEL_DECAY : BRANCH_DECAY;
        // For example, depth 2 gives 0.8² = 0.64.
        final float branch = depth == 0 ? 1F : (float) Math.pow(BRANCH_FALLOFF, depth);

        float light = 0F;
        for (int i = 0; i < this.strokeTimes.length; ++i) {
            final float since = age - this.strokeTimes[i];
            // Later strokes have not landed either, since the times ascend.
            if (since < 0F)
                break;

            // Follow-up strokes light the branches only faintly.
            final float peak = this.strokePeaks[i] * (depth == 0 || i == 0 ? branch : branch * RESTRIKE_BRANCHES);
            // Strokes add up. A main channel 0.08 s after its first stroke gets 1 × e⁻¹ ≈ 0.37
            // from it.
            light += peak * (float) Math.exp(-since / decay);
        }

        return light;
    }

    /** How much light a patch of cloud receives at {@code age}. */
    public float glowBrightness(int patch, float age) {
        float light = 0F;
        for (int i = 0; i < this.strokeTimes.length; ++i) {
            final float since = age - this.strokeTimes[i];
            if (since < 0F)
                break;

            // Each stroke can light each patch by a different weight.
            light += this.strokePeaks[i] * this.glow.weight(patch, i) * (float) Math.exp(-since / GLOW_DECAY);
        }

        // Capped so that strokes in quick succession do not pile up without bound.
        return Math.min(light, 1.5F) * this.glow.strength();
    }
}
