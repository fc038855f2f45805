package org.belnedex.dsurround.effects.groundfog;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryStack;
import org.belnedex.dsurround.Constants;
import org.belnedex.dsurround.config.GroundFogQuality;
import org.belnedex.dsurround.effects.ModShader;
import org.belnedex.dsurround.effects.NoiseTexture;
import org.belnedex.dsurround.effects.RenderTimer;
import org.belnedex.dsurround.effects.Transforms;
import org.belnedex.dsurround.effects.particles.SoftParticles;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.Library;

/**
 * Renders the ground mist as a volume: one fullscreen pass ray-marches the
 * [GroundFogField] into a reduced-resolution scratch target against the scene
 * depth, a second pass smooths that result, and a third composites it onto
 * the frame.
 */
public final class GroundFogVolume {

    private GroundFogVolume() {
    }

    /**
     * This name must match the uniform block the shaders declare.
     */
    private static final String INFO = "GroundFogInfo";

    /**
     * The field order here must match both the GroundFogInfo block in the shaders and the put
     * sequence in writeInfo, because std140 offsets depend on it.
     */
    private static final int INFO_SIZE = new Std140SizeCalculator()
            .putVec2()  // screen size
            .putFloat() // scale
            .putFloat() // max steps
            .putVec4()  // camera offset from the grid origin, grid base Y
            .putVec2()  // wrapped grid origin XZ
            .putFloat() // grid cells spanned
            .putFloat() // column span Y
            .putVec4()  // drift XZ, time, mist depth
            .putVec2()  // radius, fade width
            .putFloat() // density scale
            .putFloat() // height coding
            .putFloat() // use terrain depth
            .get();

    private static final String DEPTH_SAMPLER = "DepthSampler";
    private static final String FOG_GRID = "FogGrid";
    private static final String NOISE_SAMPLER = "NoiseSampler";
    private static final String MIST_SAMPLER = "MistSampler";
    private static final String MIST_DEPTH_SAMPLER = "MistDepthSampler";

    // Fully transparent colour and far-plane depth for the scratch targets
    private static final int CLEAR = 0x00000000;
    private static final double CLEAR_DEPTH = 1.0D;

    /**
     * The ray march into the reduced scratch target, reading the fog grid, the
     * noise, the light map and the scene depth.
     */
    public static final ModShader SHADER = new ModShader(
            screenPass("pipeline/ground_fog_volume", "core/ground_fog_volume")
                    .withUniform("Fog", UniformType.UNIFORM_BUFFER)
                    .withSampler("Sampler2")
                    .withUniform(INFO, UniformType.UNIFORM_BUFFER)
                    .withSampler(DEPTH_SAMPLER)
                    .withSampler(FOG_GRID)
                    .withSampler(NOISE_SAMPLER)
                    .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
                    .build(),
            "ground fog", "there will be no ground fog", Library.LOGGER);

    /**
     * Smooths the marched colour and depth into the second scratch target.
     */
    public static final ModShader SMOOTH = new ModShader(
            screenPass("pipeline/ground_fog_smooth", "core/ground_fog_smooth")
                    .withUniform(INFO, UniformType.UNIFORM_BUFFER)
                    .withSampler(MIST_SAMPLER)
                    .withSampler(MIST_DEPTH_SAMPLER)
                    .withSampler(DEPTH_SAMPLER)
                    .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
                    .build(),
            "ground fog", "there will be no ground fog", Library.LOGGER);

    /**
     * Blends the smoothed mist onto the frame. The fast composite neither tests
     * nor writes depth; the fabulous variant writes depth into the target.
     */
    public static final ModShader COMPOSITE = new ModShader(
            composite("pipeline/ground_fog_composite")
                    .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                    .withDepthWrite(false)
                    .build(),
            "ground fog", "there will be no ground fog", Library.LOGGER);

    public static final ModShader COMPOSITE_DEPTH = new ModShader(
            composite("pipeline/ground_fog_composite_depth_write")
                    .withDepthWrite(true)
                    .build(),
            "ground fog (Fabulous)", "there will be no ground fog", Library.LOGGER);

    public static final List<ModShader> SHADERS = List.of(SHADER, SMOOTH, COMPOSITE, COMPOSITE_DEPTH);

    // Timings for the whole render and for each of its passes
    public static final RenderTimer RENDER_TIMER = new RenderTimer("Ground Fog");
    public static final RenderTimer MARCH_TIMER = new RenderTimer("- March");
    public static final RenderTimer SMOOTH_TIMER = new RenderTimer("- Smooth");
    public static final RenderTimer COMPOSITE_TIMER = new RenderTimer("- Composite");

    // Depth of the mist above the highest foggy ground, in blocks
    static final float MIST_DEPTH = 1.8F;

    // Scale applied to the configured strength to get the shader density
    static final float THICKNESS = 0.5F;

    // Blocks of air kept under the lowest ground so the mist always starts below it
    private static final int HEIGHT_BASE_MARGIN = 2;

    /**
     * The grid origin is wrapped modulo this before it is sent, so the noise lookup gets a bounded
     * offset.
     */
    public static final int NOISE_WRAP = 4620;
    public static final int NOISE_SIZE = 60;

    // The ground grid, one texel per field sample: ABGR -> R = whole blocks
    // above the column base, A = the fraction in 255ths, G = density,
    // B = light (block high nibble, sky low).
    @Nullable
    private static DynamicTexture grid;
    @Nullable
    private static NativeImage gridPixels;
    @Nullable
    private static DynamicTexture noise;
    private static int gridSize;
    // The version of the field currently uploaded; the grid is only rebuilt when it changes
    private static int gridVersion;
    // The column base the grid heights are relative to
    private static int gridBaseY;
    // The highest smoothed ground top with fog in the uploaded grid, in block units
    private static float gridHighest;

    // Scratch targets at the reduced resolution, allocated on first use.
    // marched holds the ray march result; smoothed holds it after smoothing.
    @Nullable
    private static TextureTarget marched;
    @Nullable
    private static TextureTarget smoothed;
    // The GroundFogInfo uniform buffer, allocated on first use
    @Nullable
    private static GpuBuffer info;

    /**
     * Whether the volume path is usable; all of its shaders must have loaded.
     */
    public static boolean isUsable() {
        // The composite variant is chosen per frame, so both must be loaded before any pass runs.
        return SHADER.isUsable() && SMOOTH.isUsable() && COMPOSITE.isUsable() && COMPOSITE_DEPTH.isUsable();
    }

    /**
     * Marches the mist and blends it into the target.
     *
     * @param fabulous true when the fabulous graph is active
     * @return the result of running the shader; true when there is nothing to draw
     */
    public static boolean render(
            GroundFogField field,
            Camera camera,
            RenderTarget target,
            boolean fabulous,
            GroundFogQuality quality,
            float strength,
            float driftX,
            float driftZ,
            float seconds
    ) {
        // Nothing to show with no cover or no shader
        if (field.isEmpty() || !isUsable())
            return true;

        RENDER_TIMER.begin();
        // Ending in finally keeps the timer balanced if the shader run throws.
        try {
            return SHADER.run(
                    () -> draw(field, camera, target, fabulous, quality, strength, driftX, driftZ,
                            seconds), () -> {
                    });
        } finally {
            RENDER_TIMER.end();
        }
    }

    /**
     * Runs the march, smoothing and composite passes.
     *
     * @param fabulous true when the fabulous graph is active, so the scene depth
     *                 comes from the translucent target
     */
    private static void draw(
            GroundFogField field,
            Camera camera,
            RenderTarget target,
            boolean fabulous,
            GroundFogQuality quality,
            float density,
            float driftX,
            float driftZ,
            float fogTime
    ) {
        // Rebuild only when the grid changed size, or the field under it changed
        if (grid == null || gridSize != field.size() || gridVersion != field.version()) {
            // Leave room for the mist to start below the lowest ground
            gridBaseY = Mth.floor(lowestGround(field)) - HEIGHT_BASE_MARGIN;
            // The base has to be set before upload, because every stored height is measured from
            // it.
            gridHighest = upload(field, gridBaseY);
            gridVersion = field.version();
        }

        // With the fabulous graph the scene depth is taken from the translucent
        // target, otherwise from the target being drawn into
        final var depthSource = fabulous ? GameUtils.getMC().levelRenderer.getTranslucentTarget() : target;
        // Without captured scene depth none of the passes can run, so the whole effect is skipped
        // for this frame.
        if (depthSource == null || !SoftParticles.captureDepth(depthSource))
            return;

        // The divisor of the scratch resolution, set by the quality option
        final int scale = quality.scale();
        // Each scratch is stored back to its field because it may have been created here or
        // resized to follow the target.
        marched = reducedFor(marched, "Dynamic Surroundings ground fog", target, scale);
        smoothed = reducedFor(smoothed, "Dynamic Surroundings ground fog, smoothed", target, scale);

        // This must run before the passes because it allocates info on first use, and begin binds
        // that buffer.
        writeInfo(field, camera, target, fabulous, quality, density, driftX, driftZ, fogTime);

        final var transforms = Transforms.camera();
        final var device = RenderSystem.getDevice();
        final var encoder = device.createCommandEncoder();
        final var sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        final var snapSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        final var noiseView = noiseTexture().getTextureView();

        // Pass 1: the ray march into the reduced colour + depth scratch
        MARCH_TIMER.begin();
        // Clearing to transparent colour and far depth each frame keeps an earlier frame's mist
        // from showing through.
        try (final var pass = encoder.createRenderPass(
                () -> "Dynamic Surroundings ground fog march",
                marched.getColorTextureView(), OptionalInt.of(CLEAR),
                marched.getDepthTextureView(), OptionalDouble.of(CLEAR_DEPTH))) {
            begin(pass, SHADER.pipeline(), transforms);
            SoftParticles.bindSceneDepth(pass);
            pass.bindTexture(FOG_GRID, grid.getTextureView(), sampler);
            // The noise repeats across its edges, while the grid and light map clamp.
            pass.bindTexture(NOISE_SAMPLER, noiseView, RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR));
            pass.bindTexture("Sampler2", GameUtils.getMC().gameRenderer.lightTexture().getTextureView(), sampler);
            // Three vertices with no vertex buffer form the fullscreen triangle that the screen
            // vertex shader builds.
            pass.draw(0, 3);
        } finally {
            MARCH_TIMER.end();
        }

        // Pass 2: smooth the marched colour and depth into the second scratch
        SMOOTH_TIMER.begin();
        try (final var pass = encoder.createRenderPass(
                () -> "Dynamic Surroundings ground fog smoothing",
                smoothed.getColorTextureView(), OptionalInt.of(CLEAR),
                smoothed.getDepthTextureView(), OptionalDouble.of(CLEAR_DEPTH))) {
            begin(pass, SMOOTH.pipeline(), transforms);
            // Nearest filtering reads whole scratch texels of colour and depth instead of blends
            // of neighbours.
            pass.bindTexture(MIST_SAMPLER, marched.getColorTextureView(), snapSampler);
            pass.bindTexture(MIST_DEPTH_SAMPLER, marched.getDepthTextureView(), snapSampler);
            SoftParticles.bindSceneDepth(pass);
            pass.draw(0, 3);
        } finally {
            SMOOTH_TIMER.end();
        }

        // Pass 3: blend onto the frame; only the fabulous path attaches and writes depth
        COMPOSITE_TIMER.begin();
        // An empty clear keeps the frame's existing contents. The fast path attaches no depth,
        // which matches COMPOSITE's disabled depth test and write.
        try (final var pass = encoder.createRenderPass(
                () -> "Dynamic Surroundings ground fog composite",
                target.getColorTextureView(), OptionalInt.empty(),
                fabulous ? target.getDepthTextureView() : null, OptionalDouble.empty())) {
            begin(pass, (fabulous ? COMPOSITE_DEPTH : COMPOSITE).pipeline(), transforms);
            pass.bindTexture(MIST_SAMPLER, smoothed.getColorTextureView(), snapSampler);
            pass.bindTexture(MIST_DEPTH_SAMPLER, smoothed.getDepthTextureView(), snapSampler);
            SoftParticles.bindSceneDepth(pass);
            pass.draw(0, 3);
        } finally {
            COMPOSITE_TIMER.end();
        }
    }

    /**
     * Binds state common to every pass: the pipeline, the default uniforms, the camera transforms and the fog info.
     */
    private static void begin(RenderPass pass, com.mojang.blaze3d.pipeline.RenderPipeline pipeline, GpuBufferSlice transforms) {
        pass.setPipeline(pipeline);

        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", transforms);
        // Expects info to have been written by writeInfo earlier in the same draw.
        pass.setUniform(INFO, info);
    }

    private static void writeInfo(
            GroundFogField field,
            Camera camera,
            RenderTarget target,
            boolean fabulous,
            GroundFogQuality quality,
            float density,
            float driftX,
            float driftZ,
            float fogTime
    ) {
        if (info == null)
            info = RenderSystem.getDevice().createBuffer(() -> "Dynamic Surroundings ground fog UBO", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, INFO_SIZE);

        final var cam = camera.position();

        // The camera position is passed relative to the grid origin so it keeps
        // precision at large world coordinates.
        final int baseY = gridBaseY;
        // The base Y is also sent as a float, for the shader's column start.
        final float column = baseY;
        // The top of the mist: the highest foggy ground plus the mist depth
        final float top = gridHighest + MIST_DEPTH;
        // The fade at the rim of the grid, in blocks
        final float fadeWidth = field.radius() * GroundFogField.EDGE_FADE;
        // Whether the grid height is a 0..1 fraction instead of blocks plus 255ths;
        // the grid is always written in the latter format
        final boolean zeroToOne = false;

        // The builder's memory is released when this block ends, so the buffer write has to happen
        // inside it.
        try (var tempAllocation = MemoryStack.stackPush()) {
            final var buffer = Std140Builder.onStack(tempAllocation, INFO_SIZE)
                    // screenSize - the main target's pixels, not the scratch's
                    .putVec2(target.width, target.height)
                    // scale, maxSteps
                    .putFloat(quality.scale())
                    .putFloat(quality.maxSteps())
                    // camera offset from the grid origin, gridBaseY
                    .putVec4(
                            (float) (cam.x - field.cellX(0)),
                            (float) (cam.y - baseY),
                            (float) (cam.z - field.cellZ(0)),
                            column
                    )
                    // gridOriginXZ - wrapped block offsets for the noise lookup
                    .putVec2(Math.floorMod(field.cellX(0), NOISE_WRAP), Math.floorMod(field.cellZ(0), NOISE_WRAP))
                    // gridCellsSpanned
                    .putFloat(gridSize)
                    // columnSpanY: from the column base to the mist top
                    .putFloat(top - column)
                    // drift XZ, time, mist depth
                    .putVec4(driftX, driftZ, fogTime, MIST_DEPTH)
                    // radius, radiusFadeWidth
                    .putVec2(field.radius() - 1.0F, fadeWidth)
                    // densityScale
                    .putFloat(THICKNESS * density)
                    // heightCoding: the 0..1 fraction code
                    .putFloat(zeroToOne ? 1.0F : 0.0F)
                    // useTerrainDepth: set on the fabulous path
                    .putFloat(fabulous ? 1.0F : 0.0F)
                    .get();

            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(info.slice(), buffer);
        }

    }

    private static RenderPipeline.Builder screenPass(String location, String fragmentShader) {
        return RenderPipeline.builder()
                .withLocation(Constants.asId(location))
                .withVertexShader(Constants.asId("core/ground_fog_screen"))
                .withFragmentShader(Constants.asId(fragmentShader))
                .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                .withUniform("Projection", UniformType.UNIFORM_BUFFER)
                .withVertexFormat(DefaultVertexFormat.EMPTY, VertexFormat.Mode.TRIANGLES)
                // A fullscreen triangle has no sides to cull
                .withCull(false);
    }

    /**
     * The composite's shared shape: premultiplied-alpha blending of the mist colour, with
     * depth tests and writes left to each variant.
     */
    private static RenderPipeline.Builder composite(String location) {
        return screenPass(location, "core/ground_fog_composite")
                .withUniform(INFO, UniformType.UNIFORM_BUFFER)
                .withSampler(MIST_SAMPLER)
                .withSampler(MIST_DEPTH_SAMPLER)
                .withSampler(DEPTH_SAMPLER)
                .withBlend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA);
    }

    /**
     * The scratch target at the reduced resolution, created on first use and resized when its size changes.
     */
    private static TextureTarget reducedFor(
            @Nullable TextureTarget existing, String label, RenderTarget target, int scale) {
        // Ceiling division lets the scratch cover every screen pixel: width 1921 at scale 2 gives
        // 961. The scale must be at least 1.
        final int width = (target.width + scale - 1) / scale;
        final int height = (target.height + scale - 1) / scale;
        if (existing == null)
            existing = new TextureTarget(label, width, height, true);
        else if (existing.width != width || existing.height != height)
            existing.resize(width, height);
        return existing;
    }

    /**
     * The lowest smoothed ground top across the field, in block units.
     */
    private static float lowestGround(GroundFogField field) {
        final int size = field.size();
        // A field of size zero leaves this at positive infinity.
        float lowest = Float.POSITIVE_INFINITY;

        for (int z = 0; z < size; z++)
            for (int x = 0; x < size; x++)
                lowest = Math.min(lowest, field.smoothHeight(x, z));

        return lowest;
    }

    /**
     * Writes the field's density, light and ground top into the grid texture,
     * (re)allocating it when the size changes, and returns the highest foggy top.
     * Every texel is written, so the image is never cleared first. The packed word
     * reads A=heightFrac B=light G=density R=heightInt.
     */
    private static float upload(GroundFogField field, int baseY) {
        final int size = field.size();
        var pixels = gridPixels;

        // A new image is created whenever the texture is replaced, so gridPixels always belongs to
        // the current grid.
        if (grid == null || pixels == null || gridSize != size) {
            if (grid != null) grid.close();
            pixels = new NativeImage(size, size, true);
            grid = new DynamicTexture(() -> "Dynamic Surroundings ground fog grid", pixels);
            gridPixels = pixels;
            gridSize = size;
        }

        // This stays at negative infinity when no sample has any density, and that value goes
        // straight into the mist top.
        float highest = Float.NEGATIVE_INFINITY;

        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                final float density = field.density(x, z);
                final float top = field.smoothHeight(x, z);
                if (density > 0.0F)
                    highest = Math.max(highest, top);

                // Height relative to the column base, fractional top for sub-block motion.
                final float rel = Mth.clamp(top - baseY, 0.0F, 255.99F);
                final int height = Mth.floor(rel);
                final int frac = Mth.clamp(Math.round((rel - height) * 255.0F), 0, 255);

                final int density8 = Mth.clamp(Math.round(density * 255.0F), 0, 255);
                final int light = field.light(x, z);
                // Packed light is (block << 4) | (sky << 20); repack into one byte.
                final int lightByte = (((light >> 4) & 15) << 4) | ((light >> 20) & 15);

                // Packs one texel as A=frac, B=light, G=density, R=whole blocks. For example, rel
                // 3.5 gives height 3 and frac round(127.5) = 128, and density 0.5 gives 128.
                pixels.setPixelABGR(x, z, (frac << 24) | (lightByte << 16) | (density8 << 8) | height);
            }
        }

        grid.upload();
        return highest;
    }

    private static DynamicTexture noiseTexture() {
        if (noise == null)
            noise = NoiseTexture.create(NOISE_SIZE, 0x6D697374L);
        return noise;
    }
}
