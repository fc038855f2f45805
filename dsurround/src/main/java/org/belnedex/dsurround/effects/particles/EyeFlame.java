/*
 * Makes a small, short-lived FlameTongue with a fixed scale of 0.3 and its own render type. The
 * light it casts sits at a fixed point given at creation instead of following the moving particle.
 * The parent still colours, flickers and decides when to call castLight; this class only changes
 * where the light goes and how strong it is.
 */
package org.belnedex.dsurround.effects.particles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;

import org.jetbrains.annotations.NotNull;

public class EyeFlame extends FlameTongue {
    static final float SCALE = 0.3F;
    static final float LIFT = 0.25F;
    /**
     * With EXTRA_LIFE, the lifetime is 6 to 10 ticks, since nextInt(5) gives 0..4.
     */
    static final int LIFE = 6;
    static final int EXTRA_LIFE = 5;
    /**
     * These hide the parent's fields of the same names. castLight here uses 0.08 and 1.5 instead
     * of 0.2 and the parent's scaled radius.
     */
    static final float LIGHT_STRENGTH = 0.08F;
    static final float LIGHT_RADIUS = 1.5F;

    /**
     * The light anchor is set once and never updated, so the glow stays put while the flame
     * drifts.
     */
    private final double lightX;
    private final double lightY;
    private final double lightZ;

    public static Particle create(final ClientLevel level,
                                  final double x,
                                  final double y,
                                  final double z,
                                  final double xd,
                                  final double yd,
                                  final double zd,
                                  final Palette palette,
                                  final boolean carriesLight,
                                  final double lightX,
                                  final double lightY,
                                  final double lightZ) {
        return new EyeFlame(level, x, y, z, xd, yd, zd, palette, carriesLight, lightX, lightY, lightZ);
    }

    protected EyeFlame(final ClientLevel level,
                       final double x,
                       final double y,
                       final double z,
                       final double xd,
                       final double yd,
                       final double zd,
                       final Palette palette,
                       final boolean carriesLight,
                       final double lightX,
                       final double lightY,
                       final double lightZ) {
        super(level, x, y, z, xd, yd, zd, SCALE, carriesLight, palette);
        this.lifetime = LIFE + level.random.nextInt(EXTRA_LIFE);
        // This overrides the BUOYANCY value the parent constructor has just set, so it must come
        // after the super call.
        this.gravity = -0.1F;
        this.lightX = lightX;
        this.lightY = lightY;
        this.lightZ = lightZ;
    }

    @Override
    public @NotNull ParticleRenderType getRenderType() {
        return DSurroundParticleRenderType.PARTICLE_SHEET_EYE_FLAME;
    }

    @Override
    protected void castLight(final float partialTick) {
        // The parent's render calls this only when carriesLight is set, peakAlpha is positive and
        // flame lights are enabled. The strength is 0.08 times the parent's brightness: the fade
        // ratio times the flicker factor. The colour is whatever the parent set for this frame.
        PointLights.add(this.lightX,
                this.lightY,
                this.lightZ,
                this.rCol,
                this.gCol,
                this.bCol,
                LIGHT_STRENGTH * brightness(partialTick),
                LIGHT_RADIUS);
    }
}
