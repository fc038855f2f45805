/*
 * Renders lightning strikes as additive geometry by one of two paths. When no shader pack is
 * active, draw runs a channel pass and an optional glow pass, each through its ModShader with a
 * no-op second action. Each pass builds one camera-relative quad mesh in a byte buffer they share
 * and hands it to a MeshDraw. When a shader pack is active, submitForShaderPack instead hands one
 * custom-geometry callback to the collector, which writes layered shells and ring discs inside a
 * fail-safe. The noise texture and the byte buffer are created lazily and kept for later frames;
 * both entry points return a strike count.
 */
package org.belnedex.dsurround.effects.lightning;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.belnedex.dsurround.Constants;
import org.belnedex.dsurround.effects.MeshDraw;
import org.belnedex.dsurround.effects.ModShader;
import org.belnedex.dsurround.effects.NoiseTexture;
import org.belnedex.dsurround.effects.RenderFailSafe;
import org.belnedex.dsurround.effects.RenderTimer;
import org.belnedex.dsurround.lib.Library;
import org.belnedex.dsurround.lib.compat.IrisCompat;

public final class LightningRenderer {

    private static final String NOISE_SAMPLER = "NoiseSampler";
    /**
     * Source and destination are both weighted by one, so overlapping ribbons and patches sum
     * their colour and their order within a mesh does not change the result.
     */
    private static final BlendFunction ADD = new BlendFunction(SourceFactor.ONE, DestFactor.ONE);
    /**
     * Four pipelines come from two flags: channel versus glow, and fabulous (depth writing plus
     * the ADD_ONLY define).
     */
    private static final RenderPipeline CHANNELS_PIPELINE = pipeline("pipeline/lightning_channels", true, false);
    private static final RenderPipeline CHANNELS_DEPTH_PIPELINE = pipeline(
        "pipeline/lightning_channels_depth_write",
        true,
        true
    );
    private static final RenderPipeline GLOW_PIPELINE = pipeline("pipeline/lightning_glow", false, false);
    private static final RenderPipeline GLOW_DEPTH_PIPELINE = pipeline(
        "pipeline/lightning_glow_depth_write",
        false,
        true
    );
    /**
     * The four shaders are paired by draw: the fabulous flag picks the depth-writing variant of
     * the channel and glow shaders.
     */
    public static final ModShader CHANNELS = new ModShader(
        CHANNELS_PIPELINE,
        "lightning",
        "lightning will be vanilla's",
        Library.LOGGER
    );
    public static final ModShader CHANNELS_DEPTH = new ModShader(
        CHANNELS_DEPTH_PIPELINE,
        "lightning (Fabulous)",
        "lightning will be vanilla's",
        Library.LOGGER
    );
    public static final ModShader GLOW = new ModShader(
        GLOW_PIPELINE,
        "lightning's cloud glow",
        "lightning will be vanilla's",
        Library.LOGGER
    );
    public static final ModShader GLOW_DEPTH = new ModShader(
        GLOW_DEPTH_PIPELINE,
        "lightning's cloud glow (Fabulous)",
        "lightning will be vanilla's",
        Library.LOGGER
    );
    /**
     * isUsable requires all four to be usable, even though a single frame uses only two of them.
     */
    public static final List<ModShader> SHADERS = List.of(CHANNELS, CHANNELS_DEPTH, GLOW, GLOW_DEPTH);
    public static final RenderTimer RENDER_TIMER = new RenderTimer("Lightning");

    /**
     * Half width of a depth-0 channel; each branch level multiplies it by BRANCH_WIDTH, so depth 2
     * gives 0.25 * 0.36 = 0.09 before the halo factor.
     */
    static final float CORE_HALF_WIDTH = 0.25F;
    /**
     * Lower bound on half width per block of distance, so far channels keep an angular size: at
     * 500 blocks the floor is 0.55.
     */
    static final float MIN_CORE_ANGLE = 0.0011F;
    /**
     * Final multiplier on every half width; the quad is much wider than the core.
     */
    static final float HALO = 8.0F;
    static final float BRANCH_WIDTH = 0.6F;
    /**
     * Light below this gives alpha zero, and whole channels whose first point is below it are
     * skipped.
     */
    static final float MIN_LIGHT = 0.003F;

    private static final float CHANNEL_R = 0.62F;
    private static final float CHANNEL_G = 0.66F;
    private static final float CHANNEL_B = 1.0F;

    private static final float GLOW_R = 0.62F;
    private static final float GLOW_G = 0.64F;
    private static final float GLOW_B = 0.86F;
    /**
     * Spacing between the U origins of different noise cells: cell 3 centres its patch on U 12,
     * spanning 11 to 13.
     */
    static final float NOISE_CELL_STEP = 4.0F;

    static final int NOISE_SIZE = 128;

    /**
     * Starting capacity of the shared byte buffer, enough for 4096 vertices of the
     * position-UV-colour format.
     */
    private static final int INITIAL_BYTES = 4096 * DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize();

    /**
     * Created on the first glow draw and kept for the rest of the session.
     */
    private static @Nullable DynamicTexture noise;
    /**
     * Created on first use and reused by both passes; each pass builds and hands off its mesh
     * before returning.
     */
    private static @Nullable ByteBufferBuilder meshBytes;
    private static final MeshDraw CHANNEL_DRAW = new MeshDraw("lightning");
    private static final MeshDraw GLOW_DRAW = new MeshDraw("lightning cloud glow");
    /**
     * Guards the shader-pack submission; once it reports failure, isUsable is false and
     * submitForShaderPack returns 0.
     */
    private static final RenderFailSafe SHADER_PACK_FAIL_SAFE = new RenderFailSafe(
        "lightning with a shader pack",
        Library.LOGGER
    );

    private LightningRenderer() {}

    public static boolean forShaderPack() {
        return IrisCompat.isShaderPackInUse();
    }

    /**
     * Both kinds share the core/lightning vertex and fragment shaders. Channels get the CORE
     * define and no sampler, glow gets the noise sampler, and fabulous adds depth writing and
     * ADD_ONLY. Culling is off because quad winding follows the computed side vector and can face
     * either way.
     */
    private static RenderPipeline pipeline(String location, boolean channels, boolean fabulous) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
            .withLocation(Constants.asId(location))
            .withVertexShader(Constants.asId("core/lightning"))
            .withFragmentShader(Constants.asId("core/lightning"))
            .withUniform("Globals", UniformType.UNIFORM_BUFFER)
            .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
            .withUniform("Projection", UniformType.UNIFORM_BUFFER)
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
            .withBlend(ADD)
            .withDepthWrite(fabulous)
            .withCull(false);
        if (channels) {
            builder.withShaderDefine("CORE");
        } else {
            builder.withSampler(NOISE_SAMPLER);
        }
        if (fabulous) {
            builder.withShaderDefine("ADD_ONLY");
        }
        return builder.build();
    }

    /**
     * With a shader pack only the fail-safe matters, since the custom pipelines are not used on
     * that path.
     */
    public static boolean isUsable() {
        if (forShaderPack()) return !SHADER_PACK_FAIL_SAFE.isFailed();
        for (ModShader shader : SHADERS) {
            if (!shader.isUsable()) return false;
        }
        return true;
    }

    /**
     * Returns how many strikes were drawn: channel strikes plus glow-only strikes. Returns 0
     * before the timer starts when the list is empty or a shader pack is active.
     */
    public static int draw(
        List<Strike> strikes,
        Camera camera,
        RenderTarget target,
        boolean fabulous,
        double nowTicks,
        float fogEnd,
        boolean glow
    ) {
        if (strikes.isEmpty()) return 0;
        if (forShaderPack()) return 0;
        ModShader channels = fabulous ? CHANNELS_DEPTH : CHANNELS;
        ModShader glowShader = fabulous ? GLOW_DEPTH : GLOW;
        // A one-element array so the pass lambdas can add to the count.
        int[] drawn = { 0 };
        RENDER_TIMER.begin();
        RENDER_TIMER.count(strikes.size());
        channels.run(
            () -> drawn[0] += drawChannels(channels.pipeline(), strikes, camera, target, nowTicks, fogEnd),
            () -> {}
        );
        // The glow pass counts only strikes without a shape, so strikes already counted by the
        // channel pass are not counted again.
        if (glow) {
            glowShader.run(
                () -> drawn[0] += drawGlow(glowShader.pipeline(), strikes, camera, target, nowTicks, fogEnd),
                () -> {}
            );
        }
        RENDER_TIMER.end();
        return drawn[0];
    }

    /**
     * Creates the noise texture on first call with a fixed seed, so every call binds the same
     * pattern. The sampler repeats because patch UVs run well past 0 to 1.
     */
    private static Consumer<RenderPass> bindNoise() {
        if (noise == null) noise = NoiseTexture.create(NOISE_SIZE, 0x6C69676EL);
        GpuTextureView view = noise.getTextureView();
        return pass -> pass.bindTexture(NOISE_SAMPLER, view, RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR));
    }

    /**
     * Wraps the shared byte buffer in a fresh quad builder for one pass.
     */
    private static BufferBuilder builder() {
        if (meshBytes == null) meshBytes = new ByteBufferBuilder(INITIAL_BYTES);
        return new BufferBuilder(meshBytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    private static int drawChannels(
        RenderPipeline pipeline,
        List<Strike> strikes,
        Camera camera,
        RenderTarget target,
        double nowTicks,
        float fogEnd
    ) {
        // Subtracting in double before the float cast keeps precision when the camera is far from
        // the world origin.
        Vec3 position = camera.position();
        BufferBuilder builder = builder();
        int drawn = 0;
        for (Strike strike : strikes) {
            BoltShape shape = strike.shape();
            // Strikes without a shape have only cloud glow and are left to the glow pass.
            if (shape == null) continue;
            float age = strike.age(nowTicks);
            // A negative age means the strike has not started yet.
            if (age < 0.0F || strike.isDone(age)) continue;
            float ox = (float) (strike.x() - position.x);
            float oy = (float) (strike.y() - position.y);
            float oz = (float) (strike.z() - position.z);
            float seen = Strikes.visibility(strike.distance(), fogEnd);
            for (BoltShape.Channel channel : shape.channels()) {
                ribbon(builder, strike, channel, ox, oy, oz, age, seen);
            }
            // The strike counts as drawn even if every channel was culled as too dark.
            drawn++;
        }
        MeshData mesh = builder.build();
        // build returns null when no vertex was added, so an empty frame issues no draw call.
        if (mesh != null) CHANNEL_DRAW.draw(mesh, pipeline, target, pass -> {});
        return drawn;
    }

    private static int drawGlow(
        RenderPipeline pipeline,
        List<Strike> strikes,
        Camera camera,
        RenderTarget target,
        double nowTicks,
        float fogEnd
    ) {
        Vec3 position = camera.position();
        BufferBuilder builder = builder();
        int drawn = 0;
        for (Strike strike : strikes) {
            float age = strike.age(nowTicks);
            if (age < 0.0F || strike.isDone(age)) continue;
            boolean any = false;
            float ox = (float) (strike.x() - position.x);
            float oy = (float) (strike.y() - position.y);
            float oz = (float) (strike.z() - position.z);
            CloudGlow glow = strike.glow();
            float seen = Strikes.visibility(strike.distance(), fogEnd);
            // Each patch is faded on its own, and patches that end up with zero alpha add no quad.
            for (int p = 0; p < glow.count(); p++) {
                float alpha = alpha(strike.glowBrightness(p, age) * seen);
                if (alpha <= 0.0F) continue;
                any = true;
                cloudPatch(
                    builder,
                    ox + glow.x(p),
                    oy + glow.y(p),
                    oz + glow.z(p),
                    glow.radius(p),
                    glow.noiseCell(p),
                    alpha
                );
            }
            // Only glow-only strikes are counted here; strikes with a shape were counted by the
            // channel pass.
            if (any && strike.shape() == null) drawn++;
        }
        MeshData mesh = builder.build();
        if (mesh != null) GLOW_DRAW.draw(mesh, pipeline, target, bindNoise());
        return drawn;
    }

    /**
     * Horizontal square of half size r at height cy. V runs from -1 to 1 and U from cell-1 to
     * cell+1, so each noise cell samples its own region: cell 2 uses U 7 to 9. All four corners
     * share one alpha.
     */
    private static void cloudPatch(BufferBuilder builder, float cx, float cy, float cz, float r, int noiseCell, float alpha) {
        float cell = noiseCell * NOISE_CELL_STEP;
        builder.addVertex(cx - r, cy, cz - r).setUv(cell - 1.0F, -1.0F).setColor(GLOW_R, GLOW_G, GLOW_B, alpha);
        builder.addVertex(cx + r, cy, cz - r).setUv(cell + 1.0F, -1.0F).setColor(GLOW_R, GLOW_G, GLOW_B, alpha);
        builder.addVertex(cx + r, cy, cz + r).setUv(cell + 1.0F, 1.0F).setColor(GLOW_R, GLOW_G, GLOW_B, alpha);
        builder.addVertex(cx - r, cy, cz + r).setUv(cell - 1.0F, 1.0F).setColor(GLOW_R, GLOW_G, GLOW_B, alpha);
    }

    /**
     * Builds one channel as a strip of quads facing the camera, one quad per pair of adjacent
     * points.
     */
    private static void ribbon(
        BufferBuilder builder,
        Strike strike,
        BoltShape.Channel channel,
        float ox,
        float oy,
        float oz,
        float age,
        float seen
    ) {
        int n = channel.size();
        // A channel needs at least two points to form a segment.
        if (n < 2) return;
        float[] arrival = channel.arrival();
        int depth = channel.depth();
        // The whole channel is skipped when its first point, at its own arrival time, is below the
        // light threshold.
        if (strike.channelBrightness(depth, arrival[0], age) * seen < MIN_LIGHT) return;
        float width = CORE_HALF_WIDTH * (float) Math.pow(BRANCH_WIDTH, depth);
        // Default side vector, used until a point yields a non-degenerate cross product; later
        // degenerate points keep the last good side.
        float sideX = 0.0F;
        float sideY = 0.0F;
        float sideZ = 1.0F;
        float prevLx = 0.0F;
        float prevLy = 0.0F;
        float prevLz = 0.0F;
        float prevRx = 0.0F;
        float prevRy = 0.0F;
        float prevRz = 0.0F;
        float prevA = 0.0F;
        for (int i = 0; i < n; i++) {
            float px = ox + channel.x(i);
            float py = oy + channel.y(i);
            float pz = oz + channel.z(i);
            // Central-difference tangent, one-sided at the two ends: i = 0 uses points 0 and 1.
            int a = Math.max(0, i - 1);
            int b = Math.min(n - 1, i + 1);
            float tx = channel.x(b) - channel.x(a);
            float ty = channel.y(b) - channel.y(a);
            float tz = channel.z(b) - channel.z(a);
            // The cross product of the tangent with the camera-relative position is perpendicular
            // to both the channel and the view ray, so the strip is widened sideways as seen from
            // the camera.
            float cx = ty * pz - tz * py;
            float cy = tz * px - tx * pz;
            float cz = tx * py - ty * px;
            float cl = Mth.sqrt(cx * cx + cy * cy + cz * cz);
            if (cl > 1.0E-6F) {
                sideX = cx / cl;
                sideY = cy / cl;
                sideZ = cz / cl;
            }
            float distance = Mth.sqrt(px * px + py * py + pz * pz);
            // Goes from 0 at the first point to 1 at the last; n is at least 2, so the divisor is
            // never zero.
            float along = (float) i / (n - 1);
            // Branches narrow to 0.4 of their width and fade to 0.15 of their light at the tip;
            // the trunk stays constant.
            float taper = depth == 0 ? 1.0F : 1.0F - BRANCH_WIDTH * along;
            float fade = depth == 0 ? 1.0F : 1.0F - 0.85F * along;
            // Example: a depth-1 tip has 0.15 * 0.4 = 0.06, but at 200 blocks the floor is 0.22,
            // so half = 0.22 * 8 = 1.76.
            float half = Math.max(width * taper, distance * MIN_CORE_ANGLE) * HALO;
            float light = strike.channelBrightness(depth, arrival[i], age) * seen * fade;
            float lx = px - sideX * half;
            float ly = py - sideY * half;
            float lz = pz - sideZ * half;
            float rx = px + sideX * half;
            float ry = py + sideY * half;
            float rz = pz + sideZ * half;
            float alpha = alpha(light);
            // A segment is emitted unless both of its ends are dark. The order previous-left,
            // previous-right, right, left closes the quad, and V -1 on the left edge and 1 on the
            // right marks the position across the strip.
            if (i > 0 && (prevA > 0.0F || alpha > 0.0F)) {
                builder.addVertex(prevLx, prevLy, prevLz).setUv(0.0F, -1.0F).setColor(CHANNEL_R, CHANNEL_G, CHANNEL_B, prevA);
                builder.addVertex(prevRx, prevRy, prevRz).setUv(0.0F, 1.0F).setColor(CHANNEL_R, CHANNEL_G, CHANNEL_B, prevA);
                builder.addVertex(rx, ry, rz).setUv(0.0F, 1.0F).setColor(CHANNEL_R, CHANNEL_G, CHANNEL_B, alpha);
                builder.addVertex(lx, ly, lz).setUv(0.0F, -1.0F).setColor(CHANNEL_R, CHANNEL_G, CHANNEL_B, alpha);
            }
            // The current edge becomes the start of the next segment.
            prevLx = lx;
            prevLy = ly;
            prevLz = lz;
            prevRx = rx;
            prevRy = ry;
            prevRz = rz;
            prevA = alpha;
        }
    }

    /**
     * The shader-pack path. All strikes go into one custom-geometry submission through Minecraft's own
     * {@code RenderTypes.lightning()} render type: each channel as layered shells and the cloud glow as
     * flat discs.
     */
    public static int submitForShaderPack(
        SubmitNodeCollector collector,
        CameraRenderState camera,
        List<Strike> strikes,
        double nowTicks,
        float fogEnd,
        boolean glow
    ) {
        // The callback may run after this method returns, so it reads a snapshot of the list and
        // of the camera position.
        if (strikes.isEmpty() || SHADER_PACK_FAIL_SAFE.isFailed()) return 0;
        List<Strike> toDraw = List.copyOf(strikes);
        double camX = camera.pos.x;
        double camY = camera.pos.y;
        double camZ = camera.pos.z;
        // Only the count is recorded here; timing brackets exist only around draw.
        RENDER_TIMER.count(toDraw.size());
        collector.submitCustomGeometry(
            new PoseStack(),
            RenderTypes.lightning(),
            (pose, consumer) -> SHADER_PACK_FAIL_SAFE.run(
                () -> {
                    // The pose comes from a fresh PoseStack, so vertices keep their
                    // camera-relative coordinates.
                    Matrix4f matrix = pose.pose();
                    for (Strike strike : toDraw) {
                        float age = strike.age(nowTicks);
                        if (age < 0.0F || strike.isDone(age)) continue;
                        float ox = (float) (strike.x() - camX);
                        float oy = (float) (strike.y() - camY);
                        float oz = (float) (strike.z() - camZ);
                        float seen = Strikes.visibility(strike.distance(), fogEnd);
                        BoltShape shape = strike.shape();
                        if (shape != null) {
                            for (BoltShape.Channel channel : shape.channels()) {
                                layeredRibbon(consumer, matrix, strike, channel, ox, oy, oz, age, seen);
                            }
                        }
                        if (glow) {
                            CloudGlow cloud = strike.glow();
                            for (int p = 0; p < cloud.count(); p++) {
                                // Pack glow is scaled by PACK_GLOW_LIGHT and clamped to 1, without
                                // the halving used by alpha.
                                float alpha = Math.min(
                                    strike.glowBrightness(p, age) * seen * PACK_GLOW_LIGHT,
                                    1.0F
                                );
                                // The negated comparison also skips a NaN alpha.
                                if (!(alpha >= MIN_LIGHT)) continue;
                                glowDisc(
                                    consumer,
                                    matrix,
                                    ox + cloud.x(p),
                                    oy + cloud.y(p),
                                    oz + cloud.z(p),
                                    cloud.radius(p),
                                    alpha
                                );
                            }
                        }
                    }
                },
                () -> {}
            )
        );
        // Counts every submitted strike, including ones skipped inside the callback as unstarted
        // or done.
        return toDraw.size();
    }

    /**
     * Shells from outer to core: the width fraction of the halo half width and the light
     * multiplier. The last entry is drawn white.
     */
    private static final float[] LAYER_WIDTH = { 0.6F, 0.2F, 0.125F };
    private static final float[] LAYER_LIGHT = { 0.3F, 0.9F, 2.5F };
    private static final float PACK_GLOW_LIGHT = 0.6F;
    private static final int GLOW_RINGS = 4;
    private static final int GLOW_SLICES = 16;
    /**
     * One extra entry so slice i can read angle i + 1; the last entry repeats the angle of the
     * first.
     */
    private static final float[] GLOW_COS = new float[GLOW_SLICES + 1];
    private static final float[] GLOW_SIN = new float[GLOW_SLICES + 1];

    static {
        for (int i = 0; i <= GLOW_SLICES; i++) {
            GLOW_COS[i] = Mth.cos(Mth.TWO_PI * i / GLOW_SLICES);
            GLOW_SIN[i] = Mth.sin(Mth.TWO_PI * i / GLOW_SLICES);
        }
    }

    /**
     * Each layer pulls its vertices toward the camera by this fraction (layer 2 by 0.994), putting
     * inner shells in front of outer ones at nearly the same depth.
     */
    private static final float LAYER_NEARER = 0.003F;

    private static void glowDisc(VertexConsumer builder, Matrix4f matrix, float cx, float cy, float cz, float r, float alpha) {
        // Flat rings around the patch centre that fade to nothing at the rim; every quad is emitted in both
        // windings so it shows from above and below.
        for (int ring = 0; ring < GLOW_RINGS; ring++) {
            // Rings split the radius evenly: for r = 8, ring 0 spans 0 to 2 and ring 3 spans 6 to
            // 8.
            float in = r * ring / GLOW_RINGS;
            float out = r * (ring + 1) / GLOW_RINGS;
            float inAlpha = glowFade(alpha, ring);
            float outAlpha = glowFade(alpha, ring + 1);
            for (int i = 0; i < GLOW_SLICES; i++) {
                float ix0 = cx + GLOW_COS[i] * in;
                float iz0 = cz + GLOW_SIN[i] * in;
                float ix1 = cx + GLOW_COS[i + 1] * in;
                float iz1 = cz + GLOW_SIN[i + 1] * in;
                float ox0 = cx + GLOW_COS[i] * out;
                float oz0 = cz + GLOW_SIN[i] * out;
                float ox1 = cx + GLOW_COS[i + 1] * out;
                float oz1 = cz + GLOW_SIN[i + 1] * out;
                builder.addVertex(matrix, ix0, cy, iz0).setColor(GLOW_R, GLOW_G, GLOW_B, inAlpha);
                builder.addVertex(matrix, ix1, cy, iz1).setColor(GLOW_R, GLOW_G, GLOW_B, inAlpha);
                builder.addVertex(matrix, ox1, cy, oz1).setColor(GLOW_R, GLOW_G, GLOW_B, outAlpha);
                builder.addVertex(matrix, ox0, cy, oz0).setColor(GLOW_R, GLOW_G, GLOW_B, outAlpha);
                builder.addVertex(matrix, ix1, cy, iz1).setColor(GLOW_R, GLOW_G, GLOW_B, inAlpha);
                builder.addVertex(matrix, ix0, cy, iz0).setColor(GLOW_R, GLOW_G, GLOW_B, inAlpha);
                builder.addVertex(matrix, ox0, cy, oz0).setColor(GLOW_R, GLOW_G, GLOW_B, outAlpha);
                builder.addVertex(matrix, ox1, cy, oz1).setColor(GLOW_R, GLOW_G, GLOW_B, outAlpha);
            }
        }
    }

    /**
     * Quadratic falloff by ring edge: 1, 0.5625, 0.25 and 0.0625 of alpha for edges 0 to 3, and 0
     * at the rim (edge 4).
     */
    private static float glowFade(float alpha, int ring) {
        float toRim = 1.0F - (float) ring / GLOW_RINGS;
        return alpha * toRim * toRim;
    }

    /** One channel as its shells, each a little narrower, a little nearer and brighter at the core. */
    private static void layeredRibbon(
        VertexConsumer builder,
        Matrix4f matrix,
        Strike strike,
        BoltShape.Channel channel,
        float ox,
        float oy,
        float oz,
        float age,
        float seen
    ) {
        int n = channel.size();
        if (n < 2) return;
        float[] arrival = channel.arrival();
        int depth = channel.depth();
        if (strike.channelBrightness(depth, arrival[0], age) * seen < MIN_LIGHT) return;
        float width = CORE_HALF_WIDTH * (float) Math.pow(BRANCH_WIDTH, depth);
        int layers = LAYER_WIDTH.length;
        // Seven floats per layer: left x, y, z, right x, y, z and alpha of the previous point.
        float[] prev = new float[layers * 7];
        float sideX = 0.0F;
        float sideY = 0.0F;
        float sideZ = 1.0F;
        for (int i = 0; i < n; i++) {
            float px = ox + channel.x(i);
            float py = oy + channel.y(i);
            float pz = oz + channel.z(i);
            int a = Math.max(0, i - 1);
            int b = Math.min(n - 1, i + 1);
            float tx = channel.x(b) - channel.x(a);
            float ty = channel.y(b) - channel.y(a);
            float tz = channel.z(b) - channel.z(a);
            float cx = ty * pz - tz * py;
            float cy = tz * px - tx * pz;
            float cz = tx * py - ty * px;
            float cl = Mth.sqrt(cx * cx + cy * cy + cz * cz);
            if (cl > 1.0E-6F) {
                sideX = cx / cl;
                sideY = cy / cl;
                sideZ = cz / cl;
            }
            float distance = Mth.sqrt(px * px + py * py + pz * pz);
            float along = (float) i / (n - 1);
            float taper = depth == 0 ? 1.0F : 1.0F - BRANCH_WIDTH * along;
            float fade = depth == 0 ? 1.0F : 1.0F - 0.85F * along;
            float half = Math.max(width * taper, distance * MIN_CORE_ANGLE) * HALO;
            float light = strike.channelBrightness(depth, arrival[i], age) * seen * fade;
            // Dark points are forced to zero so segments with both ends dark are skipped below.
            if (light < MIN_LIGHT) light = 0.0F;
            for (int l = 0; l < layers; l++) {
                float h = half * LAYER_WIDTH[l];
                float k = 1.0F - LAYER_NEARER * l;
                float lx = (px - sideX * h) * k;
                float ly = (py - sideY * h) * k;
                float lz = (pz - sideZ * h) * k;
                float rx = (px + sideX * h) * k;
                float ry = (py + sideY * h) * k;
                float rz = (pz + sideZ * h) * k;
                // Example: light 0.5 gives alphas 0.15, 0.45 and 1.0 (1.25 clamped) from outer
                // shell to core.
                float alpha = Math.min(light * LAYER_LIGHT[l], 1.0F);
                boolean core = l == layers - 1;
                float r = core ? 1.0F : CHANNEL_R;
                float g = core ? 1.0F : CHANNEL_G;
                float bl = core ? 1.0F : CHANNEL_B;
                int o = l * 7;
                // Each segment is emitted twice with opposite winding, so it shows from either
                // side.
                if (i > 0 && (prev[o + 6] > 0.0F || alpha > 0.0F)) {
                    builder.addVertex(matrix, prev[o + 3], prev[o + 4], prev[o + 5]).setColor(r, g, bl, prev[o + 6]);
                    builder.addVertex(matrix, prev[o], prev[o + 1], prev[o + 2]).setColor(r, g, bl, prev[o + 6]);
                    builder.addVertex(matrix, lx, ly, lz).setColor(r, g, bl, alpha);
                    builder.addVertex(matrix, rx, ry, rz).setColor(r, g, bl, alpha);
                    builder.addVertex(matrix, prev[o], prev[o + 1], prev[o + 2]).setColor(r, g, bl, prev[o + 6]);
                    builder.addVertex(matrix, prev[o + 3], prev[o + 4], prev[o + 5]).setColor(r, g, bl, prev[o + 6]);
                    builder.addVertex(matrix, rx, ry, rz).setColor(r, g, bl, alpha);
                    builder.addVertex(matrix, lx, ly, lz).setColor(r, g, bl, alpha);
                }
                prev[o] = lx;
                prev[o + 1] = ly;
                prev[o + 2] = lz;
                prev[o + 3] = rx;
                prev[o + 4] = ry;
                prev[o + 5] = rz;
                prev[o + 6] = alpha;
            }
        }
    }

    /**
     * Halves light and clamps it to 1: 0.8 gives 0.4, 3 gives 1, and 0.002 falls under MIN_LIGHT
     * and gives 0.
     */
    static float alpha(float light) {
        return light < MIN_LIGHT ? 0.0F : Math.min(light * 0.5F, 1.0F);
    }

}
