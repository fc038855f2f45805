package org.belnedex.dsurround.effects.particles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.belnedex.dsurround.runtime.weather.SceneWind;
import org.belnedex.dsurround.runtime.weather.Shelter;

/**
 * Smoke puff backed by the soft-particle shader.
 */
public class SmokePuff extends SoftPuffParticle {
    private static final float FADE_IN = 0.20F;
    private static final float FADE_OUT = 0.60F;
    /** The puff grows as it thins. */
    private static final float GROWTH = 2.0F;
    /** Grey shade range of the smoke colour. */
    private static final float MIN_SHADE = 0.15F;
    private static final float SHADE_RANGE = 0.12F;
    /** Negative gravity: the smoke rises. */
    private static final float LIFT = -0.25F;
    private static final float DRAG = 0.93F;
    /** Small wobble acceleration. */
    private static final double WOBBLE = 0.003D;

    /** Exposure to the scene wind, sampled at birth. */
    private final float windExposure;
    private final float wobbleRateX;
    private final float wobbleRateZ;
    private final float wobblePhaseX;
    private final float wobblePhaseZ;

    public static Particle create(final ClientLevel world,
                                  final double posX,
                                  final double posY,
                                  final double posZ,
                                  final double velY,
                                  final float scale) {
        return new SmokePuff(world, posX, posY, posZ, velY, scale);
    }

    protected SmokePuff(final ClientLevel world,
                        final double posX,
                        final double posY,
                        final double posZ,
                        final double velY,
                        final float scale) {
        super(world, posX, posY, posZ, DSurroundParticleSprites.WATERFALL_MIST.get(world.getRandom()), FADE_IN, FADE_OUT, GROWTH);

        final RandomSource rand = world.getRandom();

        // No initial sideways drift.
        this.xd = 0D;
        this.yd = velY;
        this.zd = 0D;

        // Ticks of life: nextInt(30) adds 0 to 29, so 50 to 79.
        this.lifetime = 50 + rand.nextInt(30);

        // With scale 1 the start size is 0.18 to 0.30; it scales linearly with the argument.
        this.startSize = (0.18F + rand.nextFloat() * 0.12F) * scale;
        this.quadSize = this.startSize;
        // Peak opacity falls between 0.25 and 0.40.
        this.peakAlpha = 0.25F + rand.nextFloat() * 0.15F;

        // Spin of at most ±0.04 radians per tick, either direction.
        this.rollSpeed = (rand.nextFloat() - 0.5F) * 0.08F;
        this.roll = oRoll = rand.nextFloat() * Mth.TWO_PI;

        // Slow drag with a rise; the wobble below owns the drift.
        this.friction = DRAG;
        this.gravity = LIFT;

        // Dim grey, shaded per particle.
        float smoke = MIN_SHADE + rand.nextFloat() * SHADE_RANGE;
        this.bCol = smoke;
        this.gCol = smoke;
        this.rCol = smoke;

        // Sample the shelter once at birth to couple to the scene wind.
        this.windExposure = Shelter.exposure(world, BlockPos.containing(posX, posY, posZ));

        // Decorrelate puffs by de-phasing their wobble.
        this.wobbleRateX = 0.08F + rand.nextFloat() * 0.13F;
        // Rates of 0.08 to 0.21 radians per tick give wobble periods of about 30 to 79 ticks.
        this.wobbleRateZ = 0.08F + rand.nextFloat() * 0.13F;
        // Random phases keep puffs born on the same tick from swaying in step.
        this.wobblePhaseX = rand.nextFloat() * Mth.TWO_PI;
        this.wobblePhaseZ = rand.nextFloat() * Mth.TWO_PI;
    }

    @Override
    public void tick() {
        // Small wobble drift, then the scene wind push.
        this.xd += Mth.sin(this.age * this.wobbleRateX + this.wobblePhaseX) * WOBBLE;
        this.zd += Mth.sin(this.age * this.wobbleRateZ + this.wobblePhaseZ) * WOBBLE;
        // Both pushes are added before super.tick(), so they are in place for this tick's
        // movement.
        this.xd += SceneWind.push(SceneWind.x(this.x, this.z), this.windExposure, this.friction);
        this.zd += SceneWind.push(SceneWind.z(this.x, this.z), this.windExposure, this.friction);
        super.tick();
    }

}
