/*
 * Spawns a near-white steam puff with a fixed initial rise, halved along with its size for small
 * puffs. A very weak negative gravity and drag let the rise die away. Each tick adds a sinusoidal
 * sway and a wind push scaled by the spawn block's exposure before the soft-puff base tick moves
 * it and advances roll. The base also handles fading, growth and cached light.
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
 * A puff of steam. Expands, rises and is carried by the wind.
 */
public class SteamPuff extends SoftPuffParticle {

    // Timing and size
    private static final float FADE_IN = 0.1F;
    /**
     * Alpha reaches full within the first 10% of life, so steam appears quickly. It fades over the
     * last 60%.
     */
    private static final float FADE_OUT = 0.6F;
    /**
     * The quad ends at startSize × (1 + 1.5) = 2.5× its starting size.
     */
    private static final float GROWTH = 1.5F;
    private static final float MIN_ALPHA = 0.45F;
    private static final float ALPHA_RANGE = 0.2F;
    private static final float SHADE = 0.95F;

    // Physics
    private static final double RISE = 0.06;
    /**
     * Upward gain is only 0.04 × 0.01 = 0.0004 per tick, so most of the climb comes from the
     * initial rise while drag slows it.
     */
    private static final float LIFT = -0.01F;
    private static final float DRAG = 0.94F;
    private static final double WOBBLE = 0.003;

    private final float windExposure;
    private final float wobbleRateX;
    private final float wobbleRateZ;
    private final float wobblePhaseX;
    private final float wobblePhaseZ;

    public static Particle create(ClientLevel world, double x, double y, double z, boolean small) {
        return new SteamPuff(world, x, y, z, small);
    }

    protected SteamPuff(ClientLevel world, double x, double y, double z, boolean smallPuff) {
        super(world, x, y, z, FADE_IN, FADE_OUT, GROWTH);

        final RandomSource r = world.random;
        // A small puff starts at 0.03 upward instead of 0.06. Its start size is 0.125–0.20 instead
        // of 0.25–0.40.
        final float scale = smallPuff ? 0.5F : 1.0F;

        this.xd = 0;
        this.yd = RISE * scale;
        this.zd = 0;

        this.lifetime = 40 + r.nextInt(30);
        this.startSize = (0.25F + r.nextFloat() * 0.15F) * scale;
        this.quadSize = this.startSize;
        this.peakAlpha = MIN_ALPHA + r.nextFloat() * ALPHA_RANGE;

        this.rCol = SHADE;
        this.gCol = SHADE;
        this.bCol = SHADE;

        this.friction = DRAG;
        this.gravity = LIFT;

        // Exposure is sampled once here and not refreshed as the puff moves.
        this.windExposure = Shelter.exposure(world, BlockPos.containing(x, y, z));
        this.roll = this.oRoll = r.nextFloat() * Mth.TWO_PI;
        this.rollSpeed = (r.nextFloat() - 0.5F) * 0.1F;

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

        // Wind is pushed after the sway, and both are added before super.tick so they are moved
        // and dragged on the same tick.
        this.xd += SceneWind.push(SceneWind.x(this.x, this.z), this.windExposure, this.friction);
        this.zd += SceneWind.push(SceneWind.z(this.x, this.z), this.windExposure, this.friction);
        super.tick();
    }
}
