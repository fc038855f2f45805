/*
 * Spawns a dark grey smoke puff that starts rising at the caller's speed. Each tick it adds a
 * small sinusoidal sway and a wind push scaled by its spawn block's exposure. It then hands off to
 * the soft-puff tick, which moves it, applies drag and advances its roll. Fade, growth and cached
 * lighting come from the base class, using the fractions set here.
 */
package org.belnedex.dsurround.effects.particles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.belnedex.dsurround.runtime.weather.SceneWind;
import org.belnedex.dsurround.runtime.weather.Shelter;

/**
 * A single puff of rising, wind-carried smoke.
 */
public class SmokePuff extends SoftPuffParticle {

    // Timing and size
    private static final float FADE_IN = 0.2F;
    /**
     * Alpha ramps up over the first 20% of life and down over the last 60%. At life 0.7 the fade
     * is min(3.5, 0.5) = 0.5 of peak.
     */
    private static final float FADE_OUT = 0.6F;
    /**
     * The quad grows to startSize × (1 + 2) = 3× its starting size by end of life.
     */
    private static final float GROWTH = 2.0F;
    private static final float MIN_SHADE = 0.15F;
    private static final float SHADE_RANGE = 0.12F;

    // Physics
    private static final float LIFT = -0.25F;
    private static final float DRAG = 0.93F;
    private static final double WOBBLE = 0.003;

    /**
     * Read once at the spawn block and kept for the whole life, even as the puff drifts into or
     * out of shelter.
     */
    private final float windExposure;
    private final float wobbleRateX;
    private final float wobbleRateZ;
    private final float wobblePhaseX;
    private final float wobblePhaseZ;

    public static Particle create(ClientLevel world, double x, double y, double z, double speedMod, float scale) {
        return new SmokePuff(world, x, y, z, speedMod, scale);
    }

    protected SmokePuff(ClientLevel world, double x, double y, double z, double speedMod, float scale) {
        super(world, x, y, z, FADE_IN, FADE_OUT, GROWTH);

        final RandomSource r = world.random;
        this.xd = 0;
        this.yd = speedMod;
        this.zd = 0;

        // Lifetime is 50–79 ticks, start size 0.18–0.30 times scale, and peak alpha 0.25–0.40.
        this.lifetime = 50 + r.nextInt(30);
        this.startSize = (0.18F + r.nextFloat() * 0.12F) * scale;
        this.quadSize = this.startSize;
        this.peakAlpha = 0.25F + r.nextFloat() * 0.15F;
        this.rollSpeed = (r.nextFloat() - 0.5F) * 0.08F;
        this.roll = this.oRoll = r.nextFloat() * Mth.TWO_PI;

        this.friction = DRAG;
        // Negative gravity makes the vanilla tick add 0.04 × 0.25 = 0.01 to upward speed each tick
        // before drag.
        this.gravity = LIFT;

        // Dark grey smoke
        final float shade = MIN_SHADE + r.nextFloat() * SHADE_RANGE;
        this.rCol = shade;
        this.gCol = shade;
        this.bCol = shade;

        this.windExposure = Shelter.exposure(world, BlockPos.containing(x, y, z));

        this.wobbleRateX = 0.08F + r.nextFloat() * 0.13F;
        this.wobbleRateZ = 0.08F + r.nextFloat() * 0.13F;
        this.wobblePhaseX = r.nextFloat() * Mth.TWO_PI;
        this.wobblePhaseZ = r.nextFloat() * Mth.TWO_PI;

        this.setSprite(DSurroundParticleSprites.WATERFALL_MIST.get(r));
    }

    @Override
    public void tick() {
        this.xd += Mth.sin(this.age * this.wobbleRateX + this.wobblePhaseX) * WOBBLE;
        this.zd += Mth.sin(this.age * this.wobbleRateZ + this.wobblePhaseZ) * WOBBLE;

        // Sway and wind are added before super.tick so that this tick's move and drag both act on
        // them.
        this.xd += SceneWind.push(SceneWind.x(this.x, this.z), this.windExposure, this.friction);
        this.zd += SceneWind.push(SceneWind.z(this.x, this.z), this.windExposure, this.friction);
        super.tick();
    }
}
