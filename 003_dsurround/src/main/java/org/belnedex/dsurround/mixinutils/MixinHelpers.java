package org.belnedex.dsurround.mixinutils;

/// What the mixin handlers tell each other: one mixin class can't be reached from another.
public final class MixinHelpers {

    /// Whether vanilla's rain is being ticked: its splashes, its sound and the rain level it reads.
    public static boolean inRainTick;

    private MixinHelpers() {
    }
}
