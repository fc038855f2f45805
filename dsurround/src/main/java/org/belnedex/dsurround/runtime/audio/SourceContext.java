package org.belnedex.dsurround.runtime.audio;

import java.util.Arrays;
import java.util.concurrent.Callable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.profiling.SoundSamples;
import org.belnedex.dsurround.runtime.audio.effects.Efx;

/**
 * One OpenAL source under the enhanced processing. {@link #call()} traces the world around its emitter into a
 * {@link TraceResult}: rays cast from the sound find the walls around it, and each reflection that the
 * listener can see feeds the send whose reverb matches its distance; the blocks between sound and listener
 * muffle the direct path. {@link #tick()} hands the latest trace to the source through the {@link Efx}.
 */
public final class SourceContext implements Callable<Void> {

    /**
     * Processor passes between two traces of a source.
     */
    static final int UPDATE_PASSES = 4;

    /**
     * Each ray that comes back heard adds 1/RAYS to a send, so with all 32 heard the send gains
     * sum to 1.
     */
    static final int RAYS = 32;
    static final double MAX_DISTANCE = 32;
    private static final double STEP = 0.5;
    private static final double FINE_STEP = 0.25;

    // Ray lengths up to which a reflection feeds sends 0, 1 and 2; longer ones feed send 3
    private static final double[] SEND_REACH = {3, 8, 16};

    // High frequencies lost per block between sound and listener
    private static final float OCCLUSION_ABSORPTION = 1F;

    private static final Vec3[] DIRECTIONS = directions();

    private final int sourceId;
    private final Efx efx;
    private final ISoundEmitter emitter;
    /**
     * traced is written only inside call, under this object's lock. ready is the copy tick reads,
     * under its own lock, so a trace still in progress is never applied.
     */
    private final TraceResult traced;
    private final TraceResult ready;

    /**
     * Read by shouldExecute without a lock but set under the ready lock, so once disable returns
     * no later tick applies a trace.
     */
    private volatile boolean enabled = true;
    private boolean fresh;
    /**
     * shouldExecute bumps this on every call, so it is true on the 4th, 8th and later calls. Past
     * overflow the count goes negative, and every 4th value still gives 0.
     */
    private int passes;

    public SourceContext(final int sourceId, final Efx efx, final ISoundEmitter emitter) {
        this.sourceId = sourceId;
        this.efx = efx;
        this.emitter = emitter;
        this.traced = new TraceResult(efx.sends(), 0);
        this.ready = new TraceResult(efx.sends(), 0);
    }

    public int getId() {
        return this.sourceId;
    }

    /**
     * Traces the source now and routes it through the effects.
     */
    public void exec() {
        final long started = System.nanoTime();
        this.call();
        this.tick();
        SoundSamples.started(System.nanoTime() - started);
    }

    /**
     * Hands the latest trace to the source, once.
     */
    public void tick() {
        synchronized (this.ready) {
            if (!this.enabled || !this.fresh)
                return;
            this.fresh = false;
            final long started = System.nanoTime();
            // The direct path keeps exp(-occlusion) of its high frequencies: 1 with no blocks,
            // about 0.37 through one, 0.14 through two.
            this.efx.apply(this.sourceId, this.ready.sendGains,
                    (float) Math.exp(-OCCLUSION_ABSORPTION * this.ready.occlusion));
            SoundSamples.uploaded(System.nanoTime() - started);
        }
    }

    public void disable() {
        synchronized (this.ready) {
            this.enabled = false;
        }
        this.efx.clear(this.sourceId);
    }

    public boolean shouldExecute() {
        return this.enabled && ++this.passes % UPDATE_PASSES == 0;
    }

    @Override
    public synchronized Void call() {
        final var level = GameUtils.getWorld();
        final var player = GameUtils.getPlayer();
        // Without a world or player nothing is traced, and an earlier trace not yet applied stays
        // pending.
        if (level.isEmpty() || player.isEmpty())
            return null;
        final Vec3 listener = player.get().getEyePosition();
        if (!this.emitter.inRange(listener)) {
            SoundSamples.skipped();
            return null;
        }
        final long started = System.nanoTime();
        trace(level.get(), this.emitter.position(), listener, this.traced);
        SoundSamples.traced(System.nanoTime() - started);
        synchronized (this.ready) {
            this.ready.copyFrom(this.traced);
            this.fresh = true;
        }
        return null;
    }

    static void trace(final Level level, final Vec3 sound, final Vec3 listener, final TraceResult into) {
        final int sends = into.sendGains.length;
        Arrays.fill(into.sendGains, 0F);
        into.soundPos = sound;
        into.occlusion = solidBetween(level, sound, listener);
        into.sharedAirspace = 0F;
        into.airspaceChecks = 0;
        // With no sends only the occlusion is computed; sharedAirspace and airspaceChecks stay 0.
        if (sends == 0)
            return;

        int shared = 0;
        for (final Vec3 direction : DIRECTIONS) {
            final double reach = reach(level, sound, direction);
            // A ray that finds no block within MAX_DISTANCE escapes and counts as neither a check
            // nor a reflection.
            if (reach > MAX_DISTANCE)
                continue;
            // The return point is one step short of the hit, the last air sample before the wall.
            // Since reach is at least STEP, it is never behind the sound.
            into.airspaceChecks++;
            // A reflection is heard when the air it comes back through is open to the listener
            if (solidBetween(level, sound.add(direction.scale(reach - STEP)), listener) > 0)
                continue;
            shared++;
            int send = 0;
            // The first SEND_REACH bound the reach does not exceed picks the send: 3 gives 0, 5
            // gives 1, 20 gives 3. It is clamped to the last slot when there are fewer.
            while (send < SEND_REACH.length && reach > SEND_REACH[send])
                send++;
            into.sendGains[Math.min(send, sends - 1)] += 1F / RAYS;
        }
        if (into.airspaceChecks > 0)
            into.sharedAirspace = (float) shared / into.airspaceChecks;
    }

    // Distance along the ray to the first block that is not air, past MAX_DISTANCE when there is none
    private static double reach(final Level level, final Vec3 from, final Vec3 direction) {
        // Sampling starts at STEP, so the block at the sound itself is never a hit; results are
        // multiples of 0.5 from 0.5 to 32.
        for (double d = STEP; d <= MAX_DISTANCE; d += STEP) {
            final Vec3 at = from.add(direction.scale(d));
            if (!level.getBlockState(BlockPos.containing(at.x, at.y, at.z)).isAir())
                return d;
        }
        return Double.POSITIVE_INFINITY;
    }

    // Blocks that are not air strictly between the blocks of the two ends
    private static int solidBetween(final Level level, final Vec3 from, final Vec3 to) {
        final BlockPos end = BlockPos.containing(to.x, to.y, to.z);
        final int steps = (int) Math.ceil(from.distanceTo(to) / FINE_STEP);
        BlockPos last = BlockPos.containing(from.x, from.y, from.z);
        int count = 0;
        for (int i = 1; i < steps; i++) {
            final Vec3 at = from.add(to.subtract(from).scale((double) i / steps));
            final BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            // Samples fall every quarter block. A repeat of the previous block or the listener's
            // block is skipped, and the start block begins as last, so neither end counts. Ends
            // under a quarter block apart give 0.
            if (pos.equals(last) || pos.equals(end))
                continue;
            last = pos;
            if (!level.getBlockState(pos).isAir())
                count++;
        }
        return count;
    }

    // Directions spread evenly over the sphere
    private static Vec3[] directions() {
        // Golden-angle spiral: heights are evenly spaced from 1 − 1/32 down to −1 + 1/32, and each
        // point turns about 2.4 radians from the previous one.
        final Vec3[] directions = new Vec3[RAYS];
        final double turn = Math.PI * (3 - Math.sqrt(5));
        for (int i = 0; i < RAYS; i++) {
            final double y = 1 - (i + 0.5) * 2 / RAYS;
            final double radius = Math.sqrt(1 - y * y);
            directions[i] = new Vec3(Math.cos(turn * i) * radius, y, Math.sin(turn * i) * radius);
        }
        return directions;
    }
}
