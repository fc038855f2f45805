package org.belnedex.dsurround.config;

/// How finely the ground fog is drawn: the fraction of the screen's size its march runs at,
/// and how many steps a ray takes.
public enum GroundFogQuality {
    /**
     * LOW marches at a quarter of the screen's size. On a screen 1920 wide that is 480, with at
     * most 16 steps a ray.
     */
    LOW(4, 16),
    MEDIUM(2, 24),
    HIGH(1, 32);

    private final int scale;
    private final int maxSteps;

    GroundFogQuality(final int scale, final int maxSteps) {
        this.scale = scale;
        this.maxSteps = maxSteps;
    }

    /// The screen's size is divided by this for the march.
    public int scale() {
        return this.scale;
    }

    public int maxSteps() {
        return this.maxSteps;
    }
}
