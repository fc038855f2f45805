package org.belnedex.dsurround.effects.particles;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.jetbrains.annotations.Nullable;
import org.belnedex.dsurround.Constants;
import org.belnedex.dsurround.effects.ModShader;
import org.belnedex.dsurround.lib.Library;

/// Soft particles fade where they meet the scene, so their shaders read the scene's depth:
/// a copy of the depth of the target they draw into, kept in a target of its own.
public final class SoftParticles {

    /// The sampler the mod's particle pipelines read the scene depth from.
    private static final String DEPTH_SAMPLER = "DepthSampler";

    /// Leaves the colour as it is, so a draw only lays down its depth.
    private static final BlendFunction KEEP_COLOR = new BlendFunction(SourceFactor.ZERO, DestFactor.ONE);

    /**
     * choosePipeline recognises flame layers by this exact pipeline instance.
     */
    public static final ModShader FLAME_SHADER = new ModShader(flame("flame_particle").build(),
            "soft flames", "flames and sparks will show hard edges where they meet the scene", Library.LOGGER);
    /// With Fabulous graphics the particles target is composited by its depth, so a flame layer
    /// lays down its depth before its colour.
    public static final ModShader FLAME_DEPTH_SHADER = new ModShader(flame("flame_particle_depth")
            .withShaderDefine("DEPTH_ONLY").withBlend(KEEP_COLOR).withDepthWrite(true).build(),
            "soft flame depth", "flames will be drawn without their depth", Library.LOGGER);
    public static final ModShader FLAME_FABULOUS_SHADER = new ModShader(flame("flame_particle_fabulous")
            .withShaderDefine("FABULOUS").build(),
            "soft flames with Fabulous graphics", "flames will be drawn as without Fabulous graphics", Library.LOGGER);

    /// The layer of the flame particles and streaks.
    public static final SingleQuadParticle.Layer FLAME = new SingleQuadParticle.Layer(true, TextureAtlas.LOCATION_PARTICLES, FLAME_SHADER.pipeline());

    /**
     * Used by the RenderTarget and ShaderInstance methods below. The texture and view after it
     * serve captureDepth.
     */
    private static @Nullable RenderTarget sceneDepth;
    private static @Nullable GpuTexture sceneDepthCopy;
    private static @Nullable GpuTextureView sceneDepthView;
    /**
     * Set at most once a frame by captureSceneDepth and cleared by endFrame.
     */
    private static boolean captured;
    private static @Nullable RenderPipeline current;

    private SoftParticles() {
    }

    private static RenderPipeline.Builder flame(final String name) {
        return withSoftDepth(RenderPipeline.builder()
                .withLocation(Constants.asId("pipeline/" + name))
                .withVertexShader(Constants.asId("core/flame_particle"))
                .withFragmentShader(Constants.asId("core/flame_particle"))
                .withUniform("Globals", UniformType.UNIFORM_BUFFER)
                .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                .withUniform("Projection", UniformType.UNIFORM_BUFFER)
                .withSampler("Sampler0")
                .withSampler("Sampler2")
                // emissive, so added to what is behind
                .withBlend(new BlendFunction(SourceFactor.SRC_ALPHA, DestFactor.ONE))
                .withDepthWrite(false)
                .withVertexFormat(DefaultVertexFormat.PARTICLE, VertexFormat.Mode.QUADS));
    }

    /// Has the pipeline read the scene depth, to fade where it meets the scene.
    public static RenderPipeline.Builder withSoftDepth(final RenderPipeline.Builder builder) {
        return builder.withSampler(DEPTH_SAMPLER);
    }

    /// The layer flame particles draw in: the soft flames, or the game's translucent particles
    /// when their shader is not usable.
    public static SingleQuadParticle.Layer flameLayer() {
        return FLAME_SHADER.isUsable() ? FLAME : SingleQuadParticle.Layer.TRANSLUCENT;
    }

    /// The pipeline to draw with in place of `pipeline`: the flame pipeline's Fabulous form with
    /// Fabulous graphics, the game's translucent particles when it is not usable; any other
    /// pipeline stays.
    public static RenderPipeline choosePipeline(final RenderPipeline pipeline) {
        // Compared by reference, so only the exact pipeline of FLAME_SHADER is swapped.
        if (pipeline != FLAME_SHADER.pipeline())
            return pipeline;
        if (!FLAME_SHADER.isUsable())
            return SingleQuadParticle.Layer.TRANSLUCENT.pipeline();
        // Without Fabulous graphics, or when its form is not usable, the plain flame pipeline
        // stays.
        return Minecraft.useShaderTransparency() && FLAME_FABULOUS_SHADER.isUsable() ? FLAME_FABULOUS_SHADER.pipeline() : pipeline;
    }

    /// The depth-only pipeline drawn before `color`, if it has one.
    public static @Nullable RenderPipeline depthPassFor(final RenderPipeline color) {
        // Only the Fabulous form gets a depth pass; every other pipeline gives null.
        return color == FLAME_FABULOUS_SHADER.pipeline() && FLAME_DEPTH_SHADER.isUsable() ? FLAME_DEPTH_SHADER.pipeline() : null;
    }

    /// Binds what `pipeline` reads beside the particles: the scene depth.
    public static void bind(final RenderPass pass, final RenderPipeline pipeline) {
        // Pipelines opt in through withSoftDepth, so the sampler name alone decides.
        if (pipeline.getSamplers().contains(DEPTH_SAMPLER))
            bindSceneDepth(pass);
    }

    public static void setCurrentPipeline(final @Nullable RenderPipeline pipeline) {
        current = pipeline;
    }

    /// The pipeline the particle layer being drawn was given.
    public static @Nullable RenderPipeline currentPipeline() {
        return current;
    }

    /// Copies the depth of `source` into the scene depth; whether it had a depth to copy.
    public static boolean captureDepth(final RenderTarget source) {
        final GpuTextureView depth = source.getDepthTextureView();
        // With no depth to copy it reports false, so the capture is tried again on a later call.
        if (depth == null)
            return false;
        final GpuTexture from = depth.texture();
        final int width = from.getWidth(0);
        final int height = from.getHeight(0);
        final GpuDevice device = RenderSystem.getDevice();
        // Recreated when the source size changes, such as on a window resize, because the copy
        // covers the whole of level 0.
        if (sceneDepthCopy == null || sceneDepthCopy.getWidth(0) != width || sceneDepthCopy.getHeight(0) != height) {
            if (sceneDepthCopy != null) {
                // The view is closed before the texture it views.
                sceneDepthView.close();
                sceneDepthCopy.close();
            }
            // Created in the source's format so the texture-to-texture copy matches. It is also
            // bindable so the sampler can read it.
            sceneDepthCopy = device.createTexture(() -> "Dynamic Surroundings scene depth",
                    GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING, from.getFormat(), width, height, 1, 1);
            sceneDepthView = device.createTextureView(sceneDepthCopy);
        }
        device.createCommandEncoder().copyTextureToTexture(from, sceneDepthCopy, 0, 0, 0, 0, 0, width, height);
        return true;
    }

    /// Captures the scene depth of `target` once a frame, before the particles draw into it.
    public static void captureSceneDepth(final RenderTarget target) {
        // captured only turns true on a successful copy, so a target without depth is retried on
        // the next call.
        if (!captured)
            captured = captureDepth(target);
    }

    /// Whether this frame's scene depth was captured.
    public static boolean hasSceneDepth() {
        return captured;
    }

    public static void bindSceneDepth(final RenderPass pass) {
        // Until the first capture, nothing is bound to the sampler.
        if (sceneDepthView != null)
            pass.bindTexture(DEPTH_SAMPLER, sceneDepthView, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
    }

    public static void endFrame() {
        // Must run every frame. Otherwise depth is never captured again and hasSceneDepth stays
        // true over last frame's copy.
        captured = false;
        current = null;
    }

    /// The target that holds the copy of the scene's depth.
    public static RenderTarget sceneDepthTarget() {
        if (sceneDepth == null)
            sceneDepth = new TextureTarget(1, 1, true, Minecraft.ON_OSX);
        return sceneDepth;
    }

    /// Copies the depth of `from` into `depth` (sized to match), leaves `from` bound, and
    /// gives the id of the copy's depth texture.
    public static int copySceneDepth(final RenderTarget depth, final RenderTarget from) {
        if (depth.width != from.width || depth.height != from.height)
            depth.resize(from.width, from.height, Minecraft.ON_OSX);
        depth.copyDepthFrom(from);
        from.bindWrite(false);
        return depth.getDepthTextureId();
    }

    /// Hands the shader a fresh copy of the scene depth of `from` and the screen size.
    public static void bindSceneDepth(final ShaderInstance shader, final RenderTarget depth, final RenderTarget from) {
        shader.setSampler("SceneDepthSampler", copySceneDepth(depth, from));
        shader.safeGetUniform("ScreenSize").set((float) from.width, (float) from.height);
    }
}
