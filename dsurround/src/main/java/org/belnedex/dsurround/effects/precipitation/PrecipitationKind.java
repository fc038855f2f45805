package org.belnedex.dsurround.effects.precipitation;

/**
 * Type of precipitation reported by the column source for a column.
 */
public enum PrecipitationKind {
    /**
     * Columns outside the disc keep NONE; lookups never overwrite them.
     */
    NONE,
    RAIN,
    SNOW,
    DUST
}
