package org.belnedex.dsurround.profiling;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Where the random block effects report their samples to a recording. {@link #ticked(int, int[])}
 * only hands the tallies to the sink if there is one. JFR stays behind the sink, so this class
 * loads in any configuration and costs a null check when nothing is recording.
 */
public final class RandomBlockSamples {

    /** Distance shells tallied; blocks farther out count in the last one. */
    public static final int SHELLS = 65;

    /** Offsets of the tallies kept for each shell. */
    public static final int SAMPLES = 0;

    public static final int TAIL = 1;

    public static final int EFFECT_BLOCKS = 2;

    public static final int STARTS = 3;

    public static final int SOUNDS = 4;

    public static final int PARTICLES = 5;

    /**
     * The stride between shells' slots; it must stay one past the last offset.
     */
    public static final int KINDS = 6;

    @FunctionalInterface
    interface Sink {
        void ticked(int range, int[] counts);
    }

    private static volatile @Nullable Sink sink;

    private RandomBlockSamples() {}

    /** Whether a recording wants the samples. */
    public static boolean isRecording() {
        return sink != null;
    }

    /** The slot of a {@code kind} of tally for the shell holding {@code pos}. */
    public static int index(BlockPos pos, BlockPos center, int kind) {
        // Truncating the root gives whole-block shells: a distSqr of 30 gives shell 5, whose
        // SOUNDS slot is 5 * 6 + 4 = 34. Blocks 64 or more out share shell 64.
        int shell = Math.min((int) Math.sqrt(pos.distSqr(center)), SHELLS - 1);
        return shell * KINDS + kind;
    }

    /** Hands a tick's tallies to the recording, if there is one. */
    public static void ticked(int range, int[] counts) {
        // Read once, so a stop() between the check and the call cannot null it.
        var current = sink;
        if (current != null) {
            current.ticked(range, counts);
        }
    }

    static void start(Sink recording) {
        sink = recording;
    }

    static void stop() {
        sink = null;
    }
}
