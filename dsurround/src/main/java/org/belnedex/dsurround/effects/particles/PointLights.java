package org.belnedex.dsurround.effects.particles;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryStack;
import org.belnedex.dsurround.Client;
import org.belnedex.dsurround.Constants;
import org.belnedex.dsurround.effects.ModShader;
import org.belnedex.dsurround.effects.RenderTimer;
import org.belnedex.dsurround.lib.Library;

/**
 * Dynamic point lights: emissive particles (fireflies, flame jets) add a soft
 * radial light additively into the render target.
 *
 * <p>Emitters submit lights every frame; the list is rebuilt per frame on the
 * render thread.
 */
public final class PointLights {
    // Std140 block for the light's intensity uniform.
    private static final String POINT_LIGHT_INFO = "PointLightInfo";
    /**
     * Byte size of the PointLightInfo block, which holds a single float; the uniform buffer below
     * is allocated with this size.
     */
    private static final int POINT_LIGHT_INFO_SIZE = new Std140SizeCalculator().putFloat().get();

    /**
     * The uniform and sampler names must match what the point_light shaders declare. The vertex
     * format must match the four-vertex quads built in drawLights.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withLocation(Constants.asId("pipeline/point_light"))
            .withVertexShader(Constants.asId("core/point_light"))
            .withFragmentShader(Constants.asId("core/point_light"))
            .withUniform("Globals", UniformType.UNIFORM_BUFFER)
            .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
            .withUniform("Projection", UniformType.UNIFORM_BUFFER)
            .withUniform(POINT_LIGHT_INFO, UniformType.UNIFORM_BUFFER)
            // scene depth, sampled in the fragment shader
            .withSampler("DepthSampler")
            // additive, so overlapping lights brighten the target
            .withBlend(new BlendFunction(SourceFactor.ONE, DestFactor.ONE))
            // no depth test and no depth writes
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withDepthWrite(false)
            .withCull(false)
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
            .build();

    public static final ModShader SHADER = new ModShader(PIPELINE, "point lights", "fireflies and flame jets will not light their surroundings", Library.LOGGER);
    public static final RenderTimer RENDER_TIMER = new RenderTimer("Point Lights");

    // Global firefly constants
    public static final float FIREFLY_RADIUS = 1.75f;
    public static final float FIREFLY_STRENGTH = 0.45F;

    /**
     * Only {@link #MAX_DRAWN} lights are drawn, fading out over the band between
     * {@link #FADE_FROM} and the cap so the set does not "pop".
     */
    static final int MAX_DRAWN = 64;
    static final int FADE_FROM = 48;

    /** Lights dimmer than this are skipped. */
    static final float MIN_STRENGTH = 0.0019607844F;

    /**
     * A source that stops submitting (a quit to title, a dimension change) leaves nothing to clear
     * its lights, so drop them if no light arrived within this window.
     */
    private static final long STALE_NANOS = 250_000_000L; // 250 ms

    /** x, y, z, r, g, b, strength, radius. */
    static final int STRIDE = 8;

    /**
     * Room for 64 lights at STRIDE 8 (512 floats). add doubles it when the next light would not
     * fit, and nothing shrinks it.
     */
    private static float[] lights = new float[512];
    /**
     * Scratch for sortNearest, which grows it to the full light capacity when more lights are
     * sorted than it can hold.
     */
    private static long[] sortKeys = new long[MAX_DRAWN];
    private static float[] sorted = new float[512];
    private static int count;
    /**
     * System.nanoTime of the last accepted light. A light rejected for low strength or a radius of
     * zero does not refresh it.
     */
    private static long lastAdded;

    /**
     * Providers that re-submit their persistent lights (fireflies) into the
     * frame's accumulator before it draws.
     *
     * <p>Copy-on-write so the per-frame index walk is safe against registrations.
     */
    private static final List<Runnable> SOURCES = new CopyOnWriteArrayList<>();

    private static @Nullable ByteBufferBuilder meshBytes;

    private static @Nullable GpuBuffer vertexBuffer;
    private static @Nullable GpuBuffer lightInfo;

    public static void addSource(final Runnable source) {
        SOURCES.add(source);
    }

    private PointLights() {

    }

    /** Whether the light pipeline is available on this system. */
    public static boolean isAvailable() {
        return SHADER.isUsable();
    }

    /** Per-source option gates. */
    public static boolean fireflyLightsOn() {
        return Client.Config.fireflyOptions.enableLight && isAvailable();
    }

    public static boolean flameLightsOn() {
        return Client.Config.flameJetOptions.enableLight && isAvailable();
    }

    /** Whether any source may currently emit. */
    public static boolean isActive() {
        return fireflyLightsOn() || flameLightsOn();
    }

    /** Resets the accumulator. */
    public static void endFrame() {
        count = 0;
    }

    public static boolean hasLights() {
        return count > 0;
    }

    public static void add(final double x, final double y, final double z, final float r, final float g, final float b,
                           final float strength, final float radius) {
        if (strength < MIN_STRENGTH || radius <= 0) return;
        // Grow before writing. With 64 lights stored, the 65th needs floats 512 to 519, so the
        // array doubles to 1024.
        if ((count + 1) * STRIDE > lights.length) lights = Arrays.copyOf(lights, lights.length * 2);
        final int i = count * STRIDE;
        // Stored relative to the camera.
        final Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().position();
        lights[i] = (float) (x - cam.x);
        lights[i + 1] = (float) (y - cam.y);
        lights[i + 2] = (float) (z - cam.z);
        lights[i + 3] = r;
        lights[i + 4] = g;
        lights[i + 5] = b;
        lights[i + 6] = strength;
        lights[i + 7] = radius;
        count++;
        lastAdded = System.nanoTime();
    }

    /**
     * Draws the accumulated lights additively into the target.
     */
    public static void draw(final RenderTarget target, final GpuBufferSlice transforms) {
        // Refresh persistent light sources (fireflies) into the frame's accumulator first.
        for (int i = 0; i < SOURCES.size(); i++) {
            SOURCES.get(i).run();
        }

        // count is cleared before any early return, so a skipped frame still leaves the next one
        // empty. The data stays in lights for this draw.
        final int n = count;
        count = 0;
        // No lights, a stale frame, or no scene depth all skip the run entirely.
        if (n == 0 || System.nanoTime() - lastAdded > STALE_NANOS || !isAvailable() || !SoftParticles.hasSceneDepth()) return;

        RENDER_TIMER.begin();
        SHADER.run(() -> drawLights(target, n, transforms), () -> {
        });
        RENDER_TIMER.end();
    }

    private static void drawLights(final RenderTarget target, final int n, final GpuBufferSlice transforms) {
        // With 48 or fewer lights every rank draws at full strength, so order does not matter and
        // the sort is skipped. Above that, nearest first makes the faded and dropped lights the
        // far ones.
        final GpuDevice device = RenderSystem.getDevice();

        // Past the fade band, order nearest first. Positions are already camera-relative (0,0,0).
        if (n > FADE_FROM) sortNearest(lights, n, 0, 0, 0);

        // Sized for MAX_DRAWN quads of four vertices and reused across frames.
        if (meshBytes == null) meshBytes = new ByteBufferBuilder(MAX_DRAWN * 4 * DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize());
        final BufferBuilder builder = new BufferBuilder(meshBytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // Lights past the budget are dropped and the far band fades out.
        for (int i = 0; i < Math.min(n, MAX_DRAWN); i++) {
            final int k = i * STRIDE;
            final float fade = rankFade(i);
            // Strength is scaled by rank: at rank 56 the fade is 0.5, so a 0.45 firefly draws at
            // 0.225.
            final float a = lights[k + 6] * fade;
            // Skip lights too faint to show.
            if (a < MIN_STRENGTH) continue;
            final float x = lights[k];
            final float y = lights[k + 1];
            final float z = lights[k + 2];
            final float r = lights[k + 3];
            final float g = lights[k + 4];
            final float b = lights[k + 5];
            final float rad = lights[k + 7];
            // alpha carries the strength and the rank fade
            builder.addVertex(x, y, z).setUv(-rad, -rad).setColor(r, g, b, a);
            // All four vertices sit at the light's centre and differ only in UV, ±rad. The corner
            // offsets therefore reach the shader as UV.
            builder.addVertex(x, y, z).setUv(rad, -rad).setColor(r, g, b, a);
            builder.addVertex(x, y, z).setUv(rad, rad).setColor(r, g, b, a);
            builder.addVertex(x, y, z).setUv(-rad, rad).setColor(r, g, b, a);
        }

        final int indexCount;
        // A null mesh, as when every light was too faint to write, skips the draw.
        try (MeshData mesh = builder.build()) {
            if (mesh == null) return;
            // Six indices per quad, e.g. 10 lights give 60.
            indexCount = mesh.drawState().indexCount();
            // Uploaded inside the try, while the mesh is still open and its bytes are still valid.
            uploadVertices(mesh.vertexBuffer());
        }

        // Created once, holding a zero intensity.
        if (lightInfo == null) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                final ByteBuffer info = Std140Builder.onStack(stack, POINT_LIGHT_INFO_SIZE)
                        .putFloat(0f)
                        .get();
                // Uniform buffer usage.
                lightInfo = device.createBuffer(() -> "Dynamic Surroundings point light UBO", GpuBuffer.USAGE_UNIFORM, info);
            }
        }

        final RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
        final GpuBuffer indexBuffer = indices.getBuffer(indexCount);

        // No clear values are given, so the pass draws over what the target already holds.
        try (RenderPass pass = device.createCommandEncoder().createRenderPass(
                () -> "Dynamic Surroundings point lights", target.getColorTextureView(), OptionalInt.empty(),
                target.getDepthTextureView(), OptionalDouble.empty())) {
            pass.setPipeline(PIPELINE);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transforms);
            // The depth the shader reads is the captured copy, not the target depth attached to
            // the pass.
            SoftParticles.bindSceneDepth(pass);
            pass.setUniform(POINT_LIGHT_INFO, lightInfo);
            pass.setVertexBuffer(0, vertexBuffer);
            pass.setIndexBuffer(indexBuffer, indices.type());
            pass.drawIndexed(0, 0, indexCount, 1);
        }
    }

    /** Uploads the light corners, growing the buffer when this frame is larger. */
    private static void uploadVertices(final ByteBuffer data) {
        final GpuDevice device = RenderSystem.getDevice();
        // The buffer only grows. A smaller frame reuses it and writes from offset 0.
        if (vertexBuffer == null || vertexBuffer.size() < data.remaining()) {
            if (vertexBuffer != null) vertexBuffer.close();
            vertexBuffer = device.createBuffer(() -> "Dynamic Surroundings point light vertices",
                    GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, data.remaining());
        }
        device.createCommandEncoder().writeToBuffer(vertexBuffer.slice(), data);
    }

    /**
     * Opacity multiplier for a light at the given rank in the drawn set. Full to
     * {@link #FADE_FROM}, linear to zero at the cap {@link #MAX_DRAWN}.
     */
    static float rankFade(final int rank) {
        // e.g. rank 48 gives 1, 56 gives 0.5 and 63 gives 0.0625. From 64 on, the max keeps it at
        // 0 instead of negative.
        if (rank < FADE_FROM) return 1;
        return Math.max(0, (MAX_DRAWN - rank) / (float) (MAX_DRAWN - FADE_FROM));
    }

    /**
     * Reorders the first {@code n} lights nearest (squared distance) to the given point first,
     * in place, using reused scratch arrays.
     */
    static void sortNearest(final float[] lights, final int n, final double px, final double py, final double pz) {
        // Grown to the whole light capacity, e.g. 1024 floats give 128 keys, so later frames up to
        // that count reuse it.
        if (sortKeys.length < n) sortKeys = new long[lights.length / STRIDE];
        if (sorted.length < n * STRIDE) sorted = new float[lights.length];
        for (int i = 0; i < n; i++) {
            final int k = i * STRIDE;
            final double dx = lights[k] - px;
            final double dy = lights[k + 1] - py;
            final double dz = lights[k + 2] - pz;
            // squared distance in the high 32 bits, input index in the low 32: one primitive sort orders by
            // distance while remembering which light each key names
            sortKeys[i] = ((long) Float.floatToIntBits((float) (dx * dx + dy * dy + dz * dz)) << 32) | i;
        }
        Arrays.sort(sortKeys, 0, n);
        for (int i = 0; i < n; i++) {
            // The int cast keeps the low 32 bits, which hold the light's original index.
            System.arraycopy(lights, (int) sortKeys[i] * STRIDE, sorted, i * STRIDE, STRIDE);
        }
        // Copied back so that rank i is light i for the draw loop.
        System.arraycopy(sorted, 0, lights, 0, n * STRIDE);
    }
}
