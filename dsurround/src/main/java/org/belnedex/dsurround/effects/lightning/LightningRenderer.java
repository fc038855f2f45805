package org.belnedex.dsurround.effects.lightning;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.belnedex.dsurround.effects.ModShader;
import org.belnedex.dsurround.effects.NoiseTexture;
import org.belnedex.dsurround.effects.RenderTimer;
import org.belnedex.dsurround.effects.TargetCheck;
import org.belnedex.dsurround.lib.Library;

/**
 * Draws lightning in the sky, one ribbon per {@link BoltShape.Channel channel},
 * and the glow it casts on the cloud above.
 */
public final class LightningRenderer {

    /**
     * Holds only static members and is never instantiated.
     */
    private LightningRenderer() {
    }

    /** The shader that paints both the bolts and the cloud glow; {@code CoreStrength} picks which. */
    public static final ModShader SHADER = new ModShader(
            "lightning",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            "lightning",
            "lightning will be vanilla's",
            Library.LOGGER
    );

    /**
     * Every shader this renderer uses, as a list; at present only SHADER.
     */
    public static final List<ModShader> SHADERS = List.of(SHADER);

    /**
     * Times each call to draw and counts the strikes handed to it.
     */
    public static final RenderTimer RENDER_TIMER = new RenderTimer("Lightning");

    /** Half the width of a main channel's core, in blocks. */
    static final float CORE_HALF_WIDTH = 0.25F;

    /**
     * The narrowest a bolt may be drawn, as an angle, so that a distant bolt
     * still covers a pixel.
     */
    static final float MIN_CORE_ANGLE = 0.0011F;

    /** The glow around a bolt reaches this many core widths out. */
    static final float HALO = 8.0F;

    /** How much a branch narrows, per depth and from its root toward its tip. */
    static final float BRANCH_WIDTH = 0.6F;

    /** Light below this draws nothing. */
    static final float MIN_LIGHT = 0.003F;

    /** The bolt itself is blue-white. */
    private static final float CHANNEL_R = 0.62F;
    private static final float CHANNEL_G = 0.66F;
    private static final float CHANNEL_B = 1.0F;

    /** The cloud it lights glows a cooler white. */
    private static final float GLOW_R = 0.62F;
    private static final float GLOW_G = 0.64F;
    private static final float GLOW_B = 0.86F;

    /** The distance in texture coordinates between neighbouring noise cells. */
    static final float NOISE_CELL_STEP = 4.0F;

    /*
     * The noise is fixed: built once and never reseeded per draw.
     */
    static final int NOISE_SIZE = 128;
    /**
     * A fixed seed, so the noise comes out the same each time it is built.
     */
    private static final long NOISE_SEED = 0x6C69676EL;
    @Nullable
    private static DynamicTexture noise;

    /**
     * Draws every alive {@code strike}. Returns how many were drawn, or 0
     * when there is nothing to draw or no shader to draw with.
     */
    public static int draw(List<Strike> strikes, Camera camera, double nowTicks, float fogEnd, boolean drawGlow) {
        // When the shader is unavailable, nothing is drawn and the timer is never started.
        final ShaderInstance core = SHADER.get();
        if (strikes.isEmpty() || core == null)
            return 0;

        final Tesselator tesselator = Tesselator.getInstance();
        // A one-element array, so the lambda below can hand its count back out.
        final int[] drawn = {0};

        RENDER_TIMER.begin();
        RENDER_TIMER.count(strikes.size());
        SHADER.run(() -> drawn[0] = drawStrikes(core, tesselator, strikes, camera, nowTicks, fogEnd, drawGlow), tesselator::clear);
        RENDER_TIMER.end();

        return drawn[0];
    }

    private static int drawStrikes(ShaderInstance core, Tesselator tesselator, List<Strike> strikes, Camera camera, double nowTicks, float fogEnd, boolean drawGlow) {
        // Read once per draw. It decides both the AddOnly uniform and whether depth is written.
        final boolean fabulous = Minecraft.useShaderTransparency();
        TargetCheck.ensureWeather("the lightning");

        // 1 under fabulous transparency, 0 otherwise.
        core.safeGetUniform("AddOnly").set(fabulous ? 1.0F : 0.0F);

        // The noise texture is built on first use and reused from then on.
        if (noise == null)
            noise = NoiseTexture.create(NOISE_SIZE, NOISE_SEED);
        // This comes after the null check above, so noise is always built by the time its id is
        // read.
        core.setSampler("NoiseSampler", noise.getId());
        RenderSystem.setShader(SHADER.supplier());

        // Additive, so an overlapping bolt brightens and a whole storm adds up.
        RenderSystem.enableBlend();
        // ONE, ONE adds the colour straight onto the scene, with no source-alpha factor.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
        // Depth tested; depth is written only under fabulous transparency.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(fabulous);
        // Quads carry no guaranteed winding.
        RenderSystem.disableCull();

        int drawn = 0;
        try {
            final Vec3 position = camera.getPosition();

            // --- The channels ---

            core.safeGetUniform("CoreStrength").set(1.0F);
            // One buffer holds the channels of every strike, so all bolts go out in a single
            // upload.
            BufferBuilder builder = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

            for (final Strike strike : strikes) {
                final BoltShape shape = strike.shape();
                // A strike with no shape draws no channels, but it can still light the cloud in
                // the glow pass.
                if (shape == null)
                    continue;

                final float age = strike.age(nowTicks);
                // A negative age means the strike has not begun yet; a finished strike is dropped.
                if (age < 0 || strike.isDone(age))
                    continue;

                // The offset from the camera is taken in double before the cast, so float
                // precision is lost only on the small offset.
                final float ox = (float) (strike.x() - position.x);
                final float oy = (float) (strike.y() - position.y);
                final float oz = (float) (strike.z() - position.z);
                final float seen = Strikes.visibility(strike.distance(), fogEnd);

                for (final BoltShape.Channel channel : shape.channels())
                    ribbon(builder, strike, channel, ox, oy, oz, age, seen);

                // A strike counts as drawn even when every one of its channels was too faint to
                // emit.
                ++drawn;
            }

            // CoreStrength must stay at 1 until this upload, because the glow pass reuses the same
            // shader.
            upload(builder);

            // The finally block below still restores the render state on this early return.
            if (!drawGlow)
                return drawn;

            // --- The light on the cloud ---

            core.safeGetUniform("CoreStrength").set(0.0F);
            // This starts a new buffer, because the previous one was consumed by upload.
            builder = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

            for (final Strike strike : strikes) {
                final float age = strike.age(nowTicks);
                if (age < 0 || strike.isDone(age))
                    continue;

                // This records whether the strike emitted any patch, so a glow-only strike is
                // counted once.
                boolean any = false;

                final float ox = (float) (strike.x() - position.x);
                final float oy = (float) (strike.y() - position.y);
                final float oz = (float) (strike.z() - position.z);
                final CloudGlow glow = strike.glow();
                final float seen = Strikes.visibility(strike.distance(), fogEnd);

                for (int patch = 0; patch < glow.count(); ++patch) {
                    // Passing through alpha() turns light below MIN_LIGHT into 0, and such patches
                    // are skipped.
                    final float a = alpha(strike.glowBrightness(patch, age) * seen);
                    if (a <= 0)
                        continue;

                    any = true;
                    cloudPatch(
                            builder,
                            ox + glow.x(patch), oy + glow.y(patch), oz + glow.z(patch),
                            glow.radius(patch),
                            glow.noiseCell(patch),
                            a
                    );
                }

                // A bolt shape already counted this strike above.
                if (any && strike.shape() == null)
                    ++drawn;
            }

            upload(builder);
        } finally {
            // Cull, depth mask and blend go back to defaults even on an exception or the early
            // return. Depth testing is left enabled.
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }

        return drawn;
    }

    /**
     * A horizontal square of cloud glow, textured from its own cell of the noise.
     */
    private static void cloudPatch(BufferBuilder builder, float cx, float cy, float cz, float r, int noiseCell, float alpha) {
        // Cells sit 4 units apart and each patch spans 2, so patches never share texels. For
        // example, cell 3 is centred on u = 12 and spans 11..13.
        final float cell = noiseCell * NOISE_CELL_STEP;

        // The texture coordinates span -1..1 around the patch's cell.
        builder.addVertex(cx - r, cy, cz - r).setUv(cell - 1, -1).setColor(GLOW_R, GLOW_G, GLOW_B, alpha);
        builder.addVertex(cx + r, cy, cz - r).setUv(cell + 1, -1).setColor(GLOW_R, GLOW_G, GLOW_B, alpha);
        builder.addVertex(cx + r, cy, cz + r).setUv(cell + 1,  1).setColor(GLOW_R, GLOW_G, GLOW_B, alpha);
        builder.addVertex(cx - r, cy, cz + r).setUv(cell - 1,  1).setColor(GLOW_R, GLOW_G, GLOW_B, alpha);
    }

    /**
     * Nothing is drawn when the builder produced no mesh.
     */
    private static void upload(BufferBuilder builder) {
        final MeshData mesh = builder.build();
        // build gives null when no vertices were added, for example when every strike was skipped.
        if (mesh != null)
            BufferUploader.drawWithShader(mesh);
    }

    private static void ribbon(BufferBuilder builder, Strike strike, BoltShape.Channel channel, float ox, float oy, float oz, float age, float seen) {
        final int n = channel.size();
        // With fewer than two points there is no segment to make a quad from.
        if (n < 2)
            return;

        final float[] arrival = channel.arrival();
        final int depth = channel.depth();

        // A channel too faint to see where it starts is skipped.
        if (strike.channelBrightness(depth, arrival[0], age) * seen < MIN_LIGHT)
            return;

        // A branch is drawn in proportion to the ribbon it forks from.
        final float width = CORE_HALF_WIDTH * (float) Math.pow(BRANCH_WIDTH, depth);

        // The starting side is only a fallback. It is used until the first point with a
        // non-vanishing cross product.
        float sideX = 0F, sideY = 0F, sideZ = 1F;
        // The vertices the previous step emitted, so each quad reuses them and
        // the ribbon has no gaps.
        float pLx = 0F, pLy = 0F, pLz = 0F, pRx = 0F, pRy = 0F, pRz = 0F, pAlpha = 0F;

        for (int i = 0; i < n; ++i) {
            final float px = ox + channel.x(i);
            final float py = oy + channel.y(i);
            final float pz = oz + channel.z(i);

            // The direction across the bolt is the tangent's cross with the view ray.
            final int a = Math.max(0, i - 1);
            // The end points use a one-sided difference: point 0 uses points 0 and 1, and the last
            // point uses n-2 and n-1.
            final int b = Math.min(n - 1, i + 1);
            final float tx = channel.x(b) - channel.x(a);
            final float ty = channel.y(b) - channel.y(a);
            final float tz = channel.z(b) - channel.z(a);

            // The point is camera-relative, so it doubles as the view ray. Crossing it with the
            // tangent keeps the ribbon facing the camera.
            final float cx = ty * pz - tz * py;
            final float cy = tz * px - tx * pz;
            final float cz = tx * py - ty * px;

            final float cl = Mth.sqrt(cx * cx + cy * cy + cz * cz);
            // Where the cross product vanishes there is no side to face; keep the last one.
            if (cl > 1E-6F) {
                sideX = cx / cl;
                sideY = cy / cl;
                sideZ = cz / cl;
            }

            // This distance sets the minimum width. For example, a main channel 500 blocks away:
            // 500 × 0.0011 = 0.55 beats 0.25, so half = 0.55 × 8 = 4.4 blocks.
            final float distance = Mth.sqrt(px * px + py * py + pz * pz);
            // t runs from 0 to 1 along the channel. Since n ≥ 2, the divisor is never 0.
            final float t = (float) i / (n - 1);

            // A branch draws thinner and dimmer toward its tip, so it reads as a
            // fork rather than a second bolt.
            final float taper = depth == 0 ? 1F : 1F - BRANCH_WIDTH * t;
            // At the tip of a branch, taper is 1 − 0.6 = 0.4 and fade is 1 − 0.85 = 0.15.
            final float fade = depth == 0 ? 1F : 1F - 0.85F * t;

            // Never narrower than MIN_CORE_ANGLE at this distance; HALO widens it for the glow.
            final float half = Math.max(width * taper, distance * MIN_CORE_ANGLE) * HALO;
            final float light = strike.channelBrightness(depth, arrival[i], age) * seen * fade;

            // These are the left and right edges of the ribbon at this point, half apart on each
            // side of the centre line.
            final float lx = px - sideX * half, ly = py - sideY * half, lz = pz - sideZ * half;
            final float rx = px + sideX * half, ry = py + sideY * half, rz = pz + sideZ * half;
            final float alpha = alpha(light);

            // A quad that is dark at both ends has nothing to draw.
            if (i > 0 && (pAlpha > 0 || alpha > 0)) {
                // Each quad starts on the previous step's edge, so neighbouring quads share an
                // edge. v runs from -1 on the left to 1 on the right.
                builder.addVertex(pLx, pLy, pLz).setUv(0, -1).setColor(CHANNEL_R, CHANNEL_G, CHANNEL_B, pAlpha);
                builder.addVertex(pRx, pRy, pRz).setUv(0,  1).setColor(CHANNEL_R, CHANNEL_G, CHANNEL_B, pAlpha);
                builder.addVertex(rx, ry, rz).setUv(0,  1).setColor(CHANNEL_R, CHANNEL_G, CHANNEL_B, alpha);
                builder.addVertex(lx, ly, lz).setUv(0, -1).setColor(CHANNEL_R, CHANNEL_G, CHANNEL_B, alpha);
            }

            // The edge is stored even when its quad was skipped, so the next quad starts from this
            // point.
            pLx = lx; pLy = ly; pLz = lz;
            pRx = rx; pRy = ry; pRz = rz;
            pAlpha = alpha;
        }
    }

    /**
     * Light under {@link #MIN_LIGHT} draws nothing; the rest is halved and
     * capped at 1.
     */
    static float alpha(float light) {
        // For example, light 0.5 gives alpha 0.25, and any light of 2 or more gives 1.
        return light < MIN_LIGHT ? 0F : Math.min(light * 0.5F, 1F);
    }

    /** Whether there is a shader to draw with. */
    public static boolean isUsable() {
        return SHADER.isUsable();
    }
}
