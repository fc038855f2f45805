/*
 * Makes a flickering flame puff on top of SoftPuffParticle, with fading and growth constants
 * passed up to it. Every render recomputes the colour from a Palette by life fraction, a sine
 * flicker scales the quad size, and an optional point light takes on the current colour and
 * brightness. The wind push is added each tick before the superclass step, using the exposure of
 * the spawn block. Subclasses can replace castLight and the render type while keeping this colour,
 * flicker and light-gating path.
 */
package org.belnedex.dsurround.effects.particles;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.NotNull;
import org.belnedex.dsurround.runtime.weather.SceneWind;
import org.belnedex.dsurround.runtime.weather.Shelter;

public class FlameTongue extends SoftPuffParticle {
    private static final float FADE_IN = 0.1F;
    private static final float FADE_OUT = 0.5F;
    private static final float GROWTH = -0.6F;

    private static final float WARM_AT = 0.4F;

    static final float BUOYANCY = -0.4F;
    private static final float DRAG = 0.96F;

    private static final float FLICKER = 0.18F;
    private static final float FLICKER_RATE = 1.3F;

    private static final int FULL_BRIGHT = 0xF000F0;
    static final float LIGHT_STRENGTH = 0.2F;
    static final float LIGHT_RADIUS = 3.5F;

    /**
     * Each array is read at indices 0, 1 and 2 as red, green and blue, so each needs at least
     * three entries.
     */
    public record Palette(float[] hot, float[] warm, float[] cool) {
    }

    /**
     * This is the default palette used by create and by the one-argument colorAt.
     */
    public static final Palette FIRE = new Palette(new float[]{1.0F, 0.95F, 0.7F}, new float[]{1.0F, 0.55F, 0.12F},
            new float[]{0.75F, 0.15F, 0.04F});

    public static final Palette SOUL = new Palette(new float[]{0.8F, 1.0F, 1.0F}, new float[]{0.25F, 0.85F, 1.0F},
            new float[]{0.08F, 0.3F, 0.85F});

    private final float flickerPhase;
    private final float windExposure;
    private final Palette palette;
    /**
     * This decides whether render adds a point light at all. Subclasses read it through the
     * constructor argument they pass up.
     */
    protected final boolean carriesLight;
    /**
     * The radius scales with the size. For example, scale 2 gives 3.5 * 2 = 7.
     */
    private final float lightRadius;

    public static Particle create(final ClientLevel level,
                                  final double x,
                                  final double y,
                                  final double z,
                                  final double xd,
                                  final double yd,
                                  final double zd,
                                  final float scale,
                                  final boolean carriesLight) {
        return new FlameTongue(level, x, y, z, xd, yd, zd, scale, carriesLight, FIRE);
    }

    protected FlameTongue(final ClientLevel level,
                          final double x,
                          final double y,
                          final double z,
                          final double xd,
                          final double yd,
                          final double zd,
                          final float scale,
                          final boolean carriesLight,
                          final Palette palette) {

        super(level, x, y, z, FADE_IN, FADE_OUT, GROWTH);

        final RandomSource random = level.random;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;

        // nextInt(9) gives 0..8, so the lifetime is 10 to 18 ticks.
        this.lifetime = 10 + random.nextInt(9);
        // The base size is 0.12 to 0.20 times scale. peakAlpha below falls between 0.6 and 0.9.
        this.startSize = (0.12F + random.nextFloat() * 0.08F) * scale;
        this.quadSize = this.startSize;
        this.peakAlpha = 0.6F + random.nextFloat() * 0.3F;
        this.rollSpeed = (random.nextFloat() - 0.5F) * 0.2F;
        this.roll = this.oRoll = random.nextFloat() * Mth.TWO_PI;
        this.friction = DRAG;
        // BUOYANCY is negative. EyeFlame replaces it after this constructor returns.
        this.gravity = BUOYANCY;

        this.flickerPhase = random.nextFloat() * Mth.TWO_PI;
        this.windExposure = Shelter.exposure(level, BlockPos.containing(x, y, z));
        this.carriesLight = carriesLight;
        this.lightRadius = LIGHT_RADIUS * scale;
        this.palette = palette;
        // The colour fields start at the palette's hot colour, so they hold real values before
        // render first recolours them.
        this.setColor(palette.hot());

        this.setSprite(DSurroundParticleSprites.WATERFALL_MIST.get(random));
    }

    private void setColor(final float[] color) {
        this.rCol = color[0];
        this.gCol = color[1];
        this.bCol = color[2];
    }

    @Override
    public @NotNull ParticleRenderType getRenderType() {
        return DSurroundParticleRenderType.PARTICLE_SHEET_FLAME;
    }

    @Override
    public void tick() {
        this.xd += SceneWind.push(SceneWind.x(this.x, this.z), this.windExposure, this.friction);
        this.zd += SceneWind.push(SceneWind.z(this.x, this.z), this.windExposure, this.friction);
        super.tick();
    }

    @Override
    public float getQuadSize(final float partialTick) {
        // The factor ranges from 0.82 to 1.18 around the size the superclass computes.
        final float flicker = 1.0F + FLICKER * Mth.sin((this.age + partialTick) * FLICKER_RATE + this.flickerPhase);
        return super.getQuadSize(partialTick) * flicker;
    }

    @Override
    public int getLightColor(final float partialTick) {
        return FULL_BRIGHT;
    }

    @Override
    public void render(final @NotNull VertexConsumer buffer, final @NotNull Camera camera, final float partialTick) {
        // The colour is set before super.render so the quad uses it. castLight then reads the same
        // rCol, gCol and bCol, so the light matches the flame.
        this.setColor(colorAt(lifeFraction(partialTick), this.palette));
        super.render(buffer, camera, partialTick);
        // Requiring a positive peakAlpha keeps brightness from dividing by zero.
        if (this.carriesLight && this.peakAlpha > 0.0F && PointLights.flameLightsOn()) {
            castLight(partialTick);
        }
    }

    protected float brightness(final float partialTick) {
        // Dividing the flickered size by the unflickered size recovers just the flicker factor.
        // The 1.0E-4 floor avoids dividing by zero when the base size reaches 0. For example,
        // alpha 0.3, peak 0.6 and flicker 1.1 give 0.5 * 1.1 = 0.55.
        final float size = getQuadSize(partialTick) / Math.max(super.getQuadSize(partialTick), 1.0E-4F);
        return this.alpha / this.peakAlpha * size;
    }

    protected void castLight(final float partialTick) {
        // The light is placed at the position interpolated for this frame, so it moves smoothly
        // with the flame.
        PointLights.add(Mth.lerp(partialTick, this.xo, this.x),
                Mth.lerp(partialTick, this.yo, this.y),
                Mth.lerp(partialTick, this.zo, this.z),
                this.rCol,
                this.gCol,
                this.bCol,
                LIGHT_STRENGTH * brightness(partialTick),
                this.lightRadius);
    }

    /**
     * A single shared array overwritten by every colorAt call. A returned colour is valid only
     * until the next call.
     */
    private static final float[] COLOR = new float[3];

    static float[] colorAt(final float life) {
        return colorAt(life, FIRE);
    }

    static float[] colorAt(final float life, final Palette palette) {
        final float[] from;
        final float[] to;
        float t;
        if (life < WARM_AT) {
            from = palette.hot();
            to = palette.warm();
            t = life / WARM_AT;
        } else {
            from = palette.warm();
            to = palette.cool();
            // The second segment covers life 0.4 to 1.0. In the first segment, for example, life
            // 0.2 with FIRE gives t = 0.5, halfway from hot to warm: 1.0, 0.75, 0.41.
            t = (life - WARM_AT) / 0.6F;
        }
        t = Mth.clamp(t, 0.0F, 1.0F);
        for (int i = 0; i < 3; i++) {
            COLOR[i] = Mth.lerp(t, from[i], to[i]);
        }
        return COLOR;
    }
}
