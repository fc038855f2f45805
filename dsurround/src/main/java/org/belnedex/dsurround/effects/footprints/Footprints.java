package org.belnedex.dsurround.effects.footprints;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Iterator;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.belnedex.dsurround.Constants;
import org.belnedex.dsurround.config.FootprintStyle;
import org.belnedex.dsurround.lib.compat.IrisCompat;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.runtime.weather.Shelter;
import org.belnedex.dsurround.runtime.weather.WeatherSimulation;

/**
 * Footprints left on the ground; they age faster where rain falls on them.
 */
public final class Footprints {

    public static final ResourceLocation TEXTURE = Constants.asId("textures/footprints.png");

    /** Ticks a print lasts. */
    static final float LIFE = 200;
    /** Ticks a print in snow lasts. */
    static final float SNOW_LIFE = 1200;
    /** Extra aging per tick under full rain on fully exposed ground. */
    static final float RAIN_AGING = 3;
    /** Alpha a fresh print starts at. */
    static final float PEAK_ALPHA = 0.45F;

    /** Half the print's width, as a fraction of a block. */
    private static final float HALF_WIDTH = 0.125F;

    /** Half the print's length, as a fraction of a block. */
    private static final float HALF_LENGTH = 0.25F;

    /** Lift that keeps the print above the ground it lies on. */
    private static final float LIFT = 1F / 512F;

    /** Ground is re-checked every this many ticks. */
    private static final int CHECK_INTERVAL = 20;

    /** Most prints kept; the oldest is dropped past this. */
    private static final int MAX = 1024;

    /** Horizontal draw range, squared. */
    private static final double DRAW_RANGE_SQ = 64.0 * 64.0;

    private final WeatherSimulation weather;
    private final ArrayDeque<Print> prints = new ArrayDeque<>();
    private int untilCheck = CHECK_INTERVAL;
    /**
     * Weak, so this does not keep an old level alive; it starts empty so the first call binds a
     * level.
     */
    private WeakReference<Level> level = new WeakReference<>(null);

    public Footprints(final WeatherSimulation weather) {
        this.weather = weather;
    }

    /** A single print, with what it lies on, so a changed block erases it. */
    private static final class Print {
        final double x;
        final double y;
        final double z;
        /** Four corners, relative to the print centre: front left, back left, back right, front right. */
        final float[] corners = new float[8];
        final float u0;
        final float u1;
        final int light;
        final BlockPos ground;
        final BlockState groundState;
        final float washing;
        final float life;
        float age;

        Print(final double x, final double y, final double z, final float yaw, final float scale, final FootprintStyle style, final boolean rightFoot, final int light, final BlockPos ground, final BlockState groundState, final float washing, final float life) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.u0 = style.u0(rightFoot);
            this.u1 = style.u1(rightFoot);
            this.light = light;
            this.ground = ground;
            this.groundState = groundState;
            this.washing = washing;
            this.life = life;
            // Corners are worked out once here; yaw and scale are not kept.
            layOut(this.corners, yaw, HALF_WIDTH * scale, HALF_LENGTH * scale);
        }
    }

    /**
     * The four corners of a rectangle of the given half sizes turned to the given yaw. Yaw is the direction of travel
     * as a Minecraft yaw: where negative Z is north and positive X is east — not a compass bearing, which turns the
     * other way.
     */
    static void layOut(final float[] out, final float yaw, final float halfWidth, final float halfLength) {
        final double rad = Math.toRadians(yaw);
        // Forward from yaw, and right as forward turned a quarter about the vertical.
        final float fx = (float) -Math.sin(rad);
        // Forward is (-sin, cos): yaw 0 points to +Z and yaw 90 to -X.
        final float fz = (float) Math.cos(rad);
        // Right is (-fz, fx): at yaw 0 that is -X.
        final float rx = -fz;
        final float rz = fx;

        final float fwdX = fx * halfLength;
        final float fwdZ = fz * halfLength;
        final float sideX = rx * halfWidth;
        final float sideZ = rz * halfWidth;

        // This corner order matches the UVs in draw: (u0,0), (u0,1), (u1,1), (u1,0).
        out[0] = fwdX - sideX;   // front left
        out[1] = fwdZ - sideZ;
        out[2] = -fwdX - sideX;   // back left
        out[3] = -fwdZ - sideZ;
        out[4] = -fwdX + sideX;   // back right
        out[5] = -fwdZ + sideZ;
        out[6] = fwdX + sideX;   // front right
        out[7] = fwdZ + sideZ;
    }

    void add(final Level level, final double x, final double y, final double z, final float yaw, final float scale, final FootprintStyle style, final boolean rightFoot, final BlockPos ground, final BlockState groundState) {
        inLevel(level);
        // The oldest print is dropped before the new one is added, so the deque never exceeds MAX.
        if (this.prints.size() >= MAX)
            this.prints.pollFirst();

        // Light is sampled once, at the cell holding the print point.
        final BlockPos at = BlockPos.containing(x, y, z);
        final int packed = LevelRenderer.getLightColor(level, at);
        // Only rain washes; where precipitation is snow or none, washing is 0.
        final boolean rains = level.getBiome(at).value().getPrecipitationAt(at) == Biome.Precipitation.RAIN;

        // LIFT puts the print 1/512 block above the ground. ground is stored immutable so a
        // mutable position passed in cannot change it later.
        this.prints.addLast(new Print(x, y + LIFT, z, yaw, scale, style, rightFoot, packed, ground.immutable(), groundState, rains ? Shelter.exposure(level, at) : 0, groundState.is(BlockTags.SNOW) ? SNOW_LIFE : LIFE));
    }

    /**
     * Ages the prints by game ticks, so they keep time with the world rather than with how often the renderer happens
     * to draw.
     */
    public void tick(final Level level) {
        inLevel(level);
        if (this.prints.isEmpty())
            return;

        // Read once per tick for all prints.
        final float rain = this.weather.rainLevel(level.getRainLevel(1));

        // One shared countdown, so every print's ground is re-checked on the same tick, every 20
        // ticks.
        boolean check = --this.untilCheck <= 0;
        if (check)
            this.untilCheck = CHECK_INTERVAL;

        final Iterator<Print> it = this.prints.iterator();
        while (it.hasNext()) {
            final Print print = it.next();
            print.age += agingRate(rain, print.washing);
            // Removing through the iterator is the only safe removal while iterating the deque.
            if (print.age >= print.life || (check && !groundHolds(level, print)))
                it.remove();
        }
    }

    private void inLevel(final Level level) {
        // Compared by identity; changing level, or a collected reference, drops all prints.
        if (this.level.get() != level) {
            this.prints.clear();
            this.level = new WeakReference<>(level);
        }
    }

    /**
     * Whether the block a print lies on is still loaded and unchanged.
     */
    private static boolean groundHolds(final Level level, final Print print) {
        // Block states are shared instances, so == compares the state.
        return level.isLoaded(print.ground) && level.getBlockState(print.ground) == print.groundState;
    }

    /**
     * Age a print gains per tick; rain speeds it up in proportion to how exposed the ground is.
     */
    static float agingRate(final float rain, final float washing) {
        // Full rain on fully exposed ground gives 4 per tick, so a 200-tick print lasts 50 ticks.
        return 1F + rain * washing * RAIN_AGING;
    }

    /** Alpha of a print at the given fraction of its life: fades from peak alpha down to zero. */
    static float alphaAt(final float lifeFraction) {
        final float t = Math.min(1F, Math.max(0F, lifeFraction));
        // Clamped to 0..1; halfway gives 0.45 × 0.75 = 0.3375.
        return PEAK_ALPHA * (1F - t * t);
    }

    public int count() {
        return this.prints.size();
    }

    public void clear() {
        this.prints.clear();
    }

    public void draw(final PoseStack poseStack, final MultiBufferSource buffers, final double camX, final double camY, final double camZ) {
        // Nothing is drawn while a shader pack is in use.
        if (this.prints.isEmpty() || IrisCompat.isShaderPackInUse())
            return;

        final VertexConsumer consumer = buffers.getBuffer(RenderType.textPolygonOffset(TEXTURE));
        final Matrix4f pose = poseStack.last().pose();

        for (final Print print : this.prints) {
            final double dx = print.x - camX;
            final double dz = print.z - camZ;
            // Only horizontal distance is tested; prints far above or below are still drawn.
            if (dx * dx + dz * dz > DRAW_RANGE_SQ)
                continue;

            // Alpha goes into the colour; the rest stays white so the texture shows as is.
            final int alpha = (int) (alphaAt(print.age / print.life) * 255);
            // At the end of life the alpha is 0 and the print is skipped; a fresh one gives 114.
            if (alpha <= 0)
                continue;
            // ARGB with white RGB.
            final int color = (alpha << 24) | 0x00FFFFFF;

            // Camera-relative floats, so large world coordinates keep their precision.
            final float cx = (float) dx;
            final float cy = (float) (print.y - camY);
            final float cz = (float) dz;
            final float[] c = print.corners;

            vertex(consumer, pose, cx + c[0], cy, cz + c[1], color, print.u0, 0, print.light);
            vertex(consumer, pose, cx + c[2], cy, cz + c[3], color, print.u0, 1, print.light);
            vertex(consumer, pose, cx + c[4], cy, cz + c[5], color, print.u1, 1, print.light);
            vertex(consumer, pose, cx + c[6], cy, cz + c[7], color, print.u1, 0, print.light);
        }
    }

    private static void vertex(final VertexConsumer consumer, final Matrix4f pose, final float x, final float y, final float z, final int color, final float u, final float v, final int light) {
        consumer.addVertex(pose, x, y, z).setColor(color).setUv(u, v).setLight(light);
    }

    private static final class Holder {
        /**
         * Resolved on the first render call, not when the class loads.
         */
        static final Footprints INSTANCE = ContainerManager.resolve(Footprints.class);
    }

    @SuppressWarnings("unused")
    public static void render(final PoseStack poseStack, final MultiBufferSource buffers, final double camX, final double camY, final double camZ) {
        Holder.INSTANCE.draw(poseStack, buffers, camX, camY, camZ);
    }
}
