/*
 * Declares a JDK Flight Recorder event recorded under the name dsurround.RenderTimer, with
 * package-private fields that hold one effect's timings per event; the labels are what a recording
 * viewer shows as column names.
 */
package org.belnedex.dsurround.profiling;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

/**
 * How long an effect takes to draw, with the numbers behind the diagnostics overlay.
 * Times are in milliseconds.
 */
@Name("dsurround.RenderTimer")
@Label("Render Timer")
@Category("Dynamic Surroundings")
@Description("How long a Dynamic Surroundings effect takes to draw, as the diagnostics overlay shows it")
public final class RenderTimerEvent extends Event {

    @Label("Effect")
    String effect;
    @Label("GPU average (ms)")
    double gpuAverage;
    /**
     * A peak beside each average lets one slow draw show even when the mean stays low.
     */
    @Label("GPU peak (ms)")
    double gpuPeak;
    @Label("CPU average (ms)")
    double cpuAverage;
    @Label("CPU peak (ms)")
    double cpuPeak;
    @Label("Per tick")
    @Description("Measured once a client tick rather than once a frame (the clouds' field): its averages are a tick's")
    boolean perTick;
    /**
     * NaN rather than zero marks an effect that doesn't count, so a real count of zero stays
     * distinct.
     */
    @Label("Count")
    @Description("How many of what the effect draws there were a frame, on average (Precipitation: drops in the area; Drops: drops drawn; Damp Spots: spots); NaN for an effect that doesn't count")
    double count;
}
