/*
 * Mutable holder for one trace's outcome: sound position, occlusion, per-send gains, per-bounce
 * totals and shared-airspace data. copyFrom overwrites all of it from another result.
 */
package org.belnedex.dsurround.runtime.audio;

import net.minecraft.world.phys.Vec3;

final class TraceResult {

    Vec3 soundPos = Vec3.ZERO;
    float occlusion;

    final float[] sendGains;
    final float[] bounceTotals;
    float sharedAirspace;
    int airspaceChecks = 1;

    TraceResult(int sends, int bounces) {
        this.sendGains = new float[sends];
        this.bounceTotals = new float[bounces];
    }

    void copyFrom(TraceResult source) {
        this.soundPos = source.soundPos;
        this.occlusion = source.occlusion;
        // Copies as many elements as this object's arrays hold, so the source must have at least
        // that many sends and bounces or arraycopy throws.
        System.arraycopy(source.sendGains, 0, this.sendGains, 0, this.sendGains.length);
        System.arraycopy(source.bounceTotals, 0, this.bounceTotals, 0, this.bounceTotals.length);
        this.sharedAirspace = source.sharedAirspace;
        this.airspaceChecks = source.airspaceChecks;
    }
}
