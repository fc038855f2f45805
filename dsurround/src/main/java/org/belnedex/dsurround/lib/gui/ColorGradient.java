package org.belnedex.dsurround.lib.gui;

import net.minecraft.util.Mth;

/// A blend from one RGB colour to another over a range of values, from 0 to the range.
public final class ColorGradient {

    private final int from;
    private final int to;
    private final float range;

    public ColorGradient(final int from, final int to, final float range) {
        this.from = from;
        this.to = to;
        this.range = range;
    }

    /// The RGB colour at `value`, clamped into the range.
    public int getRGBColor(final float value) {
        // E.g. range 10 and value 5 give t = 0.5. Values outside the range give the end colours.
        final float t = Mth.clamp(value / this.range, 0F, 1F);
        int rgb = 0;
        // Red, green and blue are blended separately; alpha is not kept. E.g. 0x000000 to 0xFF0000
        // at t = 0.5 gives 0x800000.
        for (int shift = 16; shift >= 0; shift -= 8)
            rgb |= Math.round(Mth.lerp(t, this.from >> shift & 0xFF, this.to >> shift & 0xFF)) << shift;
        return rgb;
    }
}
