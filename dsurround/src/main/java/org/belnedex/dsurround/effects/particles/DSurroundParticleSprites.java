package org.belnedex.dsurround.effects.particles;

/// The mod's particle sprites (`assets/dsurround/textures/particle`).
public final class DSurroundParticleSprites {

    /// Mist, spray and smoke puffs.
    public static final AtlasSpriteSet WATERFALL_MIST = AtlasSpriteSet.of("mist_0", "mist_1", "mist_2", "mist_3");
    /// Blowing dust.
    public static final AtlasSpriteSet DUST = AtlasSpriteSet.of("dust_0", "dust_1", "dust_2", "dust_3");
    /// The damp spot rain leaves, drying over its life.
    public static final AtlasSpriteSet DAMP_SPOT = AtlasSpriteSet.of("damp_spot_0", "damp_spot_1", "damp_spot_2");

    /**
     * A holder of constants only.
     */
    private DSurroundParticleSprites() {
    }
}
