package org.belnedex.dsurround.config;

/// The look of a footprint: a cell of the footprint texture, laid out in a row of equal cells. A
/// right foot shows the cell mirrored.
public enum FootprintStyle {
    SHOE;

    /// U of the print's left edge.
    public float u0(final boolean rightFoot) {
        // Swapping the edges for a right foot draws the cell mirrored.
        return rightFoot ? right() : left();
    }

    /// U of the print's right edge.
    public float u1(final boolean rightFoot) {
        return rightFoot ? left() : right();
    }

    private float left() {
        // With SHOE the only style, its cell spans U 0 to 1. With two styles, SHOE would span 0 to
        // 0.5.
        return ordinal() / (float) values().length;
    }

    private float right() {
        return (ordinal() + 1) / (float) values().length;
    }
}
