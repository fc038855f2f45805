package org.belnedex.dsurround.lib.random;

/// Bit mixers that turn related inputs (a day, a cell index) into unrelated seeds.
public final class Mixers {

    private Mixers() {
    }

    /// The SplitMix64 finalizer.
    public static long splitMix64(long z) {
        // Equal inputs always give equal outputs, and 0 gives 0. Changing a constant or shift
        // changes every seed made from it.
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }
}
