package org.belnedex.dsurround.effects.particles;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

/**
 * Base for the soft puff particles (mist, smoke, steam). They all drift, slowly
 * grow, fade in and out over their life, and roll, so that behaviour lives here
 * and each particle just picks its sprite and its motion.
 *
 * <p>The light level is cached and refreshed only every few ticks instead of
 * being looked up every frame.
 */
public abstract class SoftPuffParticle extends TextureSheetParticle {

    /** How many ticks a light lookup is good for. */
    static final int LIGHT_TICKS = 4;

    /** Marks the cached light as not yet read. */
    private static final int UNREAD = -1;

    private final float fadeIn;
    private final float fadeOut;
    private final float growth;
    /** Staggers the lookup so a mass of particles does not all take theirs on the same tick. */
    private final int lightPhase;
    /** Packed light for this particle, or {@link #UNREAD}. */
    private int light = UNREAD;

    protected float startSize;
    protected float peakAlpha;
    protected float rollSpeed;

    protected SoftPuffParticle(ClientLevel world, double x, double y, double z, float fadeIn, float fadeOut, float growth) {
        super(world, x, y, z);
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
        this.growth = growth;

        // Starts invisible; render sets the real alpha before each draw.
        this.alpha = 0;
        // No block collision, so puffs pass through terrain.
        this.hasPhysics = false;
        // Phase runs 0 to 3. Phase 1 refreshes at ages 3, 7, 11; phase 0 at 0, 4, 8.
        this.lightPhase = world.random.nextInt(LIGHT_TICKS);
    }

    @Override
    @NotNull
    public ParticleRenderType getRenderType() {
        return DSurroundParticleRenderType.PARTICLE_SHEET_MIST;
    }

    @Override
    public void tick() {
        // Runs first, so age is already advanced and the particle may already be removed.
        super.tick();

        // The previous roll is kept to interpolate between ticks.
        this.oRoll = this.roll;
        this.roll += this.rollSpeed;

        // Refresh the cached light every few ticks, once it has been read
        if (this.light != UNREAD && (this.age + this.lightPhase) % LIGHT_TICKS == 0)
            this.light = super.getLightColor(0);
    }

    /** The cached light for the particle, read on first use. */
    @Override
    public int getLightColor(float partialTick) {
        // The first read uses the frame's partial tick; later refreshes in tick use 0.
        if (this.light == UNREAD)
            this.light = super.getLightColor(partialTick);
        return this.light;
    }

    protected float lifeFraction(float partialTick) {
        // e.g. age 25 with partial tick 0.5 in a 51-tick life gives 0.5. The clamp holds late
        // frames at 1. Lifetime must be above zero.
        return Mth.clamp((this.age + partialTick) / this.lifetime, 0.0F, 1.0F);
    }

    @Override
    public float getQuadSize(float partialTick) {
        // With growth 2 at half life, the quad is twice its start size.
        return this.startSize * (1.0F + this.growth * this.lifeFraction(partialTick));
    }

    @Override
    public void render(@NotNull VertexConsumer builder, @NotNull Camera camera, float partialTick) {
        this.alpha = this.peakAlpha * fade(this.lifeFraction(partialTick), this.fadeIn, this.fadeOut);
        super.render(builder, camera, partialTick);
    }

    /** Eases in over the first {@code fadeIn} of life and out over the last {@code fadeOut}. */
    static float fade(float life, float fadeIn, float fadeOut) {
        // e.g. fadeIn 0.2 and fadeOut 0.6: life 0.1 gives 0.5, 0.3 gives 1, 0.7 gives 0.5. Both
        // must be above zero, since a zero fadeIn gives 0/0 at birth.
        return Mth.clamp(Math.min(life / fadeIn, (1.0F - life) / fadeOut), 0.0F, 1.0F);
    }
}
