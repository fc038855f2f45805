/*
 * Makes a glowing spark that is drawn as a streak between its previous and current positions
 * rather than as a flat sprite. Each tick, wind is added to the horizontal velocity, and then the
 * vanilla particle tick applies gravity, movement and drag. At render time, the life fraction
 * drives both a hot-to-warm-to-cool colour ramp and a late fade. A sine twinkle scales the fade,
 * and the streak is drawn at full light.
 */
package org.belnedex.dsurround.effects.particles;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.NotNull;
import org.belnedex.dsurround.runtime.weather.SceneWind;
import org.belnedex.dsurround.runtime.weather.Shelter;

public class FlameSpark extends TextureSheetParticle {
    /**
     * HOT, WARM and COOL are RGB triples. colorAt blends HOT to WARM over the first 35% of life
     * and WARM to COOL over the rest.
     */
    private static final float[] HOT = {1.0F, 0.9F, 0.55F};
    private static final float[] WARM = {1.0F, 0.5F, 0.1F};
    private static final float[] COOL = {0.6F, 0.12F, 0.03F};
    private static final float WARM_AT = 0.35F;

    private static final float WEIGHT = 0.35F;
    private static final float DRAG = 0.97F;

    private static final float HALF_WIDTH = 0.02F;
    private static final float STREAK = 2.5F;

    private static final float TWINKLE = 0.35F;
    private static final float TWINKLE_RATE = 2.1F;

    private static final float FADE_OUT = 0.4F;

    private static final int FULL_BRIGHT = 0xF000F0;

    private final float twinklePhase;
    private final float windExposure;

    public static Particle create(
            ClientLevel level,
            double x, double y, double z,
            double xd, double yd, double zd) {
        return new FlameSpark(level, x, y, z, xd, yd, zd);
    }

    protected FlameSpark(
            ClientLevel level,
            double x, double y, double z,
            double xd, double yd, double zd) {
        super(level, x, y, z);
        RandomSource random = level.random;

        this.xd = xd;
        this.yd = yd;
        this.zd = zd;

        // nextInt(16) gives 0..15, so the lifetime is 15 to 30 ticks.
        this.lifetime = 15 + random.nextInt(16);
        this.friction = DRAG;
        // Positive gravity pulls the spark down. The vanilla tick subtracts 0.04 * 0.35 = 0.014
        // from yd each tick, before drag.
        this.gravity = WEIGHT;
        // Turning off physics makes the vanilla move skip block collision, so sparks pass through
        // blocks.
        this.hasPhysics = false;

        this.twinklePhase = random.nextFloat() * Mth.TWO_PI;
        this.windExposure = Shelter.exposure(
                level, BlockPos.containing(x, y, z));
        // Only the sprite's texture coordinates are used, as the UVs of the streak.
        this.setSprite(DSurroundParticleSprites.WATERFALL_MIST.get(random));
    }

    public @NotNull ParticleRenderType getRenderType() {
        return DSurroundParticleRenderType.PARTICLE_SHEET_FLAME;
    }

    @Override
    public int getLightColor(float partialTick) {
        // 0xF000F0 packs the maximum block and sky light values, so sparks glow the same
        // regardless of local lighting.
        return FULL_BRIGHT;
    }

    @Override
    public void tick() {
        this.xd +=
                SceneWind.push(SceneWind.x(this.x, this.z),
                        this.windExposure, this.friction);
        this.zd +=
                SceneWind.push(SceneWind.z(this.x, this.z),
                        this.windExposure, this.friction);

        super.tick();
    }

    @Override
    public void render(
            @NotNull VertexConsumer buffer,
            @NotNull Camera camera,
            float partialTick) {
        float life =
                Mth.clamp((this.age + partialTick) / this.lifetime,
                        0.0F, 1.0F);
        // The sine term runs from 0 to 1, so twinkle stays between 0.65 and 1.0 and never blanks a
        // spark by itself.
        float twinkle =
                1.0F - TWINKLE * (0.5F + 0.5F *
                        Mth.sin((this.age + partialTick) * TWINKLE_RATE + this.twinklePhase));
        float alpha = brightness(life) * twinkle;
        // Once brightness reaches zero in the last tick of life, nothing is drawn.
        if (alpha <= 0.0F) {
            return;
        }

        // Passing the previous and current positions makes the streak lie along the spark's motion
        // over the last tick.
        Streaks.draw(buffer, camera, partialTick,
                this.xo, this.yo, this.zo,
                this.x, this.y, this.z,
                STREAK, HALF_WIDTH,
                colorAt(life), alpha,
                this.getLightColor(partialTick),
                this.getU0(), this.getU1(),
                this.getV0(), this.getV1());
    }

    /**
     * Brightness stays at 1 until life 0.6, then falls linearly to 0 at life 1. For example, life
     * 0.8 gives 0.2 / 0.4 = 0.5.
     */
    static float brightness(final float life) {
        return Mth.clamp((1.0F - life) / FADE_OUT, 0.0F, 1.0F);
    }

    /**
     * A single shared array that every colorAt call overwrites. A returned colour is valid only
     * until the next call.
     */
    private static final float[] COLOR = new float[3];

    static float[] colorAt(final float life) {
        final float[] from;
        final float[] to;
        float t;
        if (life < WARM_AT) {
            from = HOT;
            to = WARM;
            t = life / WARM_AT;
        } else {
            from = WARM;
            to = COOL;
            // The second segment covers life 0.35 to 1.0, a width of 0.65. For example, life 0.675
            // gives t = 0.5, halfway from WARM to COOL, which is 0.8, 0.31, 0.065.
            t = (life - WARM_AT) / 0.65F;
        }
        t = Mth.clamp(t, 0.0F, 1.0F);
        for (int i = 0; i < 3; i++) {
            COLOR[i] = Mth.lerp(t, from[i], to[i]);
        }
        return COLOR;
    }
}
