/*
 * Declares a JFR event type that holds one distance shell's random block effect counts over a
 * second, with one counter for each tally kind named in RandomBlockSamples from SAMPLES to
 * PARTICLES. Its fields are package-private, so code in this package fills them before the event
 * is committed.
 */
package org.belnedex.dsurround.profiling;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Name("dsurround.RandomBlockSamples")
@Label("Random Block Samples")
@Category("Dynamic Surroundings")
@Description("What Dynamic Surroundings' random block effects did at one distance from the player over a second")
@StackTrace(false)
public final class RandomBlockSamplesEvent extends Event {

    /**
     * Whole-block distance, in step with the SHELLS tallies of RandomBlockSamples, where the last
     * shell also counts every farther block.
     */
    @Label("Shell")
    @Description("Distance from the player in whole blocks: this shell holds the blocks from it to one block farther")
    int shell;

    @Label("Ticks")
    @Description("Client ticks counted; the same for every shell of the second")
    int ticks;

    @Label("Range")
    @Description("The block effect range at the end of the second")
    int range;

    /**
     * Sample counts are longs, so a second's total can exceed the range of an int.
     */
    @Label("Samples")
    @Description("Inner samples (vanilla's near and far spreads)")
    long samples;

    @Label("Tail Samples")
    @Description("Tail samples kept, past vanilla's spreads out to the block effect range")
    long tailSamples;

    @Label("Effect Blocks")
    @Description("Samples that landed on a block with effects configured and none running there")
    long effectBlocks;

    @Label("Starts")
    @Description("Effects started that keep running (a flame jet, bubbles)")
    long starts;

    @Label("Sounds")
    @Description("Sounds played")
    long sounds;

    @Label("Particles")
    @Description("Particles spawned outright, with nothing kept running (fireflies, say)")
    long particles;
}
