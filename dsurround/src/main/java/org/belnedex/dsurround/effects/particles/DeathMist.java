/*
 * Makes a dark grey mist puff on top of SoftPuffParticle, which handles fading and growth using
 * the constants passed to it. The constructor randomizes lifetime, size, opacity, shade, spin and
 * two independent sway oscillators. Each tick adds a sine sway and a wind push to the horizontal
 * velocity before the superclass advances the particle. How strongly the wind acts depends on how
 * exposed the spawn block was.
 */
package org.belnedex.dsurround.effects.particles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.belnedex.dsurround.runtime.weather.SceneWind;
import org.belnedex.dsurround.runtime.weather.Shelter;

public class DeathMist extends SoftPuffParticle {
    private static final float FADE_IN = 0.1F;
    private static final float FADE_OUT = 0.6F;
    private static final float GROWTH = 1.5F;

    private static final float MIN_SHADE = 0.18F;
    private static final float SHADE_RANGE = 0.12F;

    private static final float MIN_ALPHA = 0.35F;
    private static final float ALPHA_RANGE = 0.15F;

    /**
     * This is stored as gravity with a negative sign, so its effect is opposite to a positive
     * particle gravity.
     */
    private static final float LIFT = -0.02F;
    private static final float DRAG = 0.88F;
    private static final double WOBBLE = 0.002;

    private final float windExposure;
    private final float wobbleRateX;
    private final float wobbleRateZ;
    private final float wobblePhaseX;
    private final float wobblePhaseZ;

    public static Particle create(final ClientLevel level,
                                  final double x,
                                  final double y,
                                  final double z,
                                  final double xd,
                                  final double yd,
                                  final double zd,
                                  final float scale) {
        return new DeathMist(level, x, y, z, xd, yd, zd, scale);
    }

    protected DeathMist(final ClientLevel level,
                        final double x,
                        final double y,
                        final double z,
                        final double xd,
                        final double yd,
                        final double zd,
                        final float scale) {
        super(level, x, y, z, FADE_IN, FADE_OUT, GROWTH);

        final RandomSource random = level.random;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;

        // nextInt(20) gives 0..19, so the lifetime is 25 to 44 ticks.
        this.lifetime = 25 + random.nextInt(20);

        // The base size is 0.22 to 0.34, then multiplied by the caller's scale. For example, 0.3
        // at scale 2 gives 0.6.
        this.startSize = (0.22F + random.nextFloat() * 0.12F) * scale;
        this.quadSize = this.startSize;

        // Peak opacity falls between 0.35 and 0.50.
        this.peakAlpha = MIN_ALPHA + random.nextFloat() * ALPHA_RANGE;
        this.rollSpeed = (random.nextFloat() - 0.5F) * 0.1F;
        this.roll = this.oRoll = random.nextFloat() * Mth.TWO_PI;
        this.friction = DRAG;
        this.gravity = LIFT;

        // The same value goes into all three channels, so the puff is neutral grey, between 0.18
        // and 0.30.
        final float shade = MIN_SHADE + random.nextFloat() * SHADE_RANGE;
        this.gCol = this.rCol = shade;
        this.bCol = shade;

        // Exposure is sampled once, at the spawn block. Later movement into or out of shelter does
        // not change how much wind the puff takes.
        this.windExposure = Shelter.exposure(level, BlockPos.containing(x, y, z));
        // Sway rates of 0.08 to 0.21 radians per tick, with random phases per axis, keep
        // neighbouring puffs from swaying in step.
        this.wobbleRateX = 0.08F + random.nextFloat() * 0.13F;
        this.wobbleRateZ = 0.08F + random.nextFloat() * 0.13F;
        this.wobblePhaseX = random.nextFloat() * Mth.TWO_PI;
        this.wobblePhaseZ = random.nextFloat() * Mth.TWO_PI;

        this.setSprite(DSurroundParticleSprites.WATERFALL_MIST.get(random));
    }

    @Override
    public void tick() {
        // Each sine term adds at most ±0.002 per tick. Adding it before super.tick lets the
        // superclass step of the same tick act on the changed velocity.
        this.xd += Mth.sin(this.age * this.wobbleRateX + this.wobblePhaseX) * WOBBLE;
        this.zd += Mth.sin(this.age * this.wobbleRateZ + this.wobblePhaseZ) * WOBBLE;
        // Wind is sampled at the current x and z every tick, so a drifting puff meets changing
        // wind.
        this.xd += SceneWind.push(SceneWind.x(this.x, this.z), this.windExposure, this.friction);
        this.zd += SceneWind.push(SceneWind.z(this.x, this.z), this.windExposure, this.friction);
        super.tick();
    }
}
