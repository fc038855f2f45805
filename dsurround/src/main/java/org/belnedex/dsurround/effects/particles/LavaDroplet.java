package org.belnedex.dsurround.effects.particles;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.QuadParticleRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.NotNull;

/**
 * Molten drip particle drawn as a streak ({@link Streaks}) on the soft flame layer. Along the fall
 * it runs a lifetime gradient of hot near-white, through orange, to dark red.
 */
public class LavaDroplet extends SingleQuadParticle {
    /** Colors traced by a streak: hot lava at the start, cooling out. */
    private static final float[] HOT = {1.0F, 0.75F, 0.30F};
    /**
     * The gradient runs HOT to WARM, then WARM to COOL, with WARM_AT as the join.
     */
    private static final float[] WARM = {1.0F, 0.38F, 0.05F};
    private static final float[] COOL = {0.55F, 0.09F, 0.02F};
    /** Portion of lifetime spent cooling from hot to warm before the darker tail. */
    private static final float WARM_AT = 0.40F;
    private static final float WEIGHT = 0.9F;
    private static final float DRAG = 0.98F;
    /** Streak body half-width. */
    private static final float HALF_WIDTH = 0.045F;
    /** Streak length factor. */
    private static final float STREAK = 1.5F;
    /** Fraction of lifetime spent fading out. */
    private static final float FADE_OUT = 0.25F;
    /** Ticks before fluid impact checks begin. */
    private static final int CLEAR_TICKS = 3;
    /**
     * Packed block and sky light, both at the maximum level of 15.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    /**
     * Reused on every tick so the lava check allocates nothing.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    public static Particle create(final ClientLevel world,
                                  final double posX,
                                  final double posY,
                                  final double posZ,
                                  final double velX,
                                  final double velY,
                                  final double velZ) {
        return new LavaDroplet(world, posX, posY, posZ, velX, velY, velZ);
    }

    protected LavaDroplet(final ClientLevel world,
                          final double posX,
                          final double posY,
                          final double posZ,
                          final double velX,
                          final double velY,
                          final double velZ) {
        super(world, posX, posY, posZ, DSurroundParticleSprites.WATERFALL_MIST.get(world.getRandom()));

        final RandomSource rand = world.getRandom();
        this.xd = velX;
        this.yd = velY;
        this.zd = velZ;

        // nextInt(15) adds 0 to 14, so 30 to 44 ticks.
        this.lifetime = 30 + rand.nextInt(15);
        this.friction = DRAG;
        this.gravity = WEIGHT;
        // Block collision is what sets onGround, which triggers the landing smoke.
        this.hasPhysics = true;
        this.setSize(0.1F, 0.1F);

        this.quadSize = 0.0675F;
    }

    @Override
    @NotNull
    public Layer getLayer() {
        return SoftParticles.flameLayer();
    }

    @Override
    protected int getLightColor(final float partialTicks) {
        // Streaks carry their own emissive color.
        return FULL_BRIGHT;
    }

    @Override
    public void tick() {
        // The base tick moves first, so onGround and the position below reflect this tick's
        // motion.
        super.tick();
        // Don't touch a streak already removed.
        if (this.removed)
            return;

        if (this.onGround) {
            // Evaporate into smoke on landing.
            this.level.addParticle(ParticleTypes.SMOKE, this.x, this.y + 0.05, this.z, 0.0, 0.02, 0.0);
            this.remove();
            return;
        }
        // Waiting CLEAR_TICKS and requiring a downward speed keeps a drop that starts in lava, or
        // is still rising, from vanishing at once.
        if (this.age > CLEAR_TICKS && this.yd < 0.0) {
            // Fluids have no hitbox, so check the lava under the drop and vanish into it.
            pos.set(this.x, this.y, this.z);
            final FluidState fluid = this.level.getFluidState(pos);
            // The surface sits at the block's y plus the fluid height fraction; the drop goes only
            // once below it.
            if (fluid.is(FluidTags.LAVA) && this.y < pos.getY() + fluid.getHeight(this.level, pos))
                this.remove();
        }
    }

    @Override
    public void extract(@NotNull final QuadParticleRenderState state, @NotNull final Camera camera, final float partialTicks) {
        // Clamped so the interpolation never runs past the end of the lifetime.
        final float life = Mth.clamp((this.age + partialTicks) / this.lifetime, 0.0F, 1.0F);
        final float alpha = brightness(life);
        if (alpha <= 0.0F)
            return;

        Streaks.add(camera, partialTicks, this.xo, this.yo, this.zo, this.x, this.y, this.z,
                STREAK, HALF_WIDTH, colorAt(life), alpha, getLightColor(partialTicks),
                this.getU0(), this.getU1(), this.getV0(), this.getV1());
        // The streak is the visible shape; the base quad is still extracted, but with zero alpha.
        this.setAlpha(0.0F);
        super.extract(state, camera, partialTicks);
    }

    static float brightness(final float life) {
        // Full brightness until life 0.75, then a linear fade, e.g. life 0.875 gives 0.5.
        return Mth.clamp((1.0F - life) / FADE_OUT, 0.0F, 1.0F);
    }

    /**
     * Shared buffer: each call overwrites it, so a result must be used before the next call.
     */
    private static final float[] COLOR = new float[3];

    /** The hot-to-cool gradient sampled at a lifetime fraction (reused buffer). */
    static float[] colorAt(final float life) {
        final float[] from;
        final float[] to;
        final float t;
        // Example: life 0.2 gives t 0.5 and {1.0, 0.565, 0.175}; life 0.7 gives t 0.5 and {0.775,
        // 0.235, 0.035}.
        if (life < WARM_AT) {
            from = HOT;
            to = WARM;
            t = life / WARM_AT;
        } else {
            from = WARM;
            to = COOL;
            t = (life - WARM_AT) / (1.0F - WARM_AT);
        }
        final float f = Mth.clamp(t, 0.0F, 1.0F);
        for (int i = 0; i < 3; i++)
            COLOR[i] = Mth.lerp(f, from[i], to[i]);
        return COLOR;
    }
}
