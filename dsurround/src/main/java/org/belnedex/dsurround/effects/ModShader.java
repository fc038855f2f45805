package org.belnedex.dsurround.effects;

import java.util.function.Supplier;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;

import org.belnedex.dsurround.Constants;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.logging.IModLog;

/// One of the mod's shaders (`assets/dsurround/shaders/core/<name>.json`), loaded on first
/// use, or one of its render pipelines, compiled on first use. A shader that fails to load or
/// to draw is switched off, with one log line that names the feature and what happens instead.
public final class ModShader {

    private final String shaderName;
    private final VertexFormat format;
    private final @Nullable RenderPipeline pipeline;
    private final String featureName;
    private final String fallbackText;
    private final IModLog logger;

    /**
     * Null until the first get, and stays null after a failed load.
     */
    private @Nullable ShaderInstance shader;
    /**
     * Set before the first attempt, so a load or compile is tried at most once rather than every
     * frame.
     */
    private boolean loaded;
    /**
     * Never cleared: once set, get returns null and isUsable returns false for good.
     */
    private boolean failed;

    public ModShader(final String shaderName, final VertexFormat format, final String featureName, final String fallbackText, final IModLog logger) {
        this(shaderName, format, null, featureName, fallbackText, logger);
    }

    public ModShader(final RenderPipeline pipeline, final String featureName, final String fallbackText, final IModLog logger) {
        // The pipeline's location path serves as the shader name.
        this(pipeline.getLocation().getPath(), pipeline.getVertexFormat(), pipeline, featureName, fallbackText, logger);
    }

    private ModShader(final String shaderName, final VertexFormat format, final @Nullable RenderPipeline pipeline, final String featureName,
            final String fallbackText, final IModLog logger) {
        this.shaderName = shaderName;
        this.format = format;
        this.pipeline = pipeline;
        this.featureName = featureName;
        this.fallbackText = fallbackText;
        this.logger = logger;
    }

    /// The loaded shader, or null when it is not usable.
    public @Nullable ShaderInstance get() {
        if (!this.loaded) {
            this.loaded = true;
            try {
                // A throw here leaves shader null and sets failed through fail.
                this.shader = new ShaderInstance(GameUtils.getResourceManager(), Constants.asId(this.shaderName), this.format);
            } catch (final Exception e) {
                fail(e, "Unable to load the %s shader; %s");
            }
        }
        return this.failed ? null : this.shader;
    }

    public boolean isUsable() {
        // Without a pipeline, usable means the shader instance loaded.
        if (this.pipeline == null)
            return get() != null;
        if (!this.loaded) {
            this.loaded = true;
            // Compiled once. An invalid result switches the shader off and logs.
            if (!RenderSystem.getDevice().precompilePipeline(this.pipeline).isValid())
                fail(new IllegalStateException(this.pipeline + " did not compile"), "Unable to load the %s shader; %s");
        }
        return !this.failed;
    }

    public @Nullable RenderPipeline pipeline() {
        return this.pipeline;
    }

    public Supplier<ShaderInstance> supplier() {
        return this::get;
    }

    /// Draws with the shader; a failure runs `onFailure` to undo the half-done draw and
    /// switches the shader off. Whether it drew.
    public boolean run(final Runnable draw, final Runnable onFailure) {
        if (!isUsable())
            return false;
        try {
            draw.run();
            return true;
        } catch (final RuntimeException e) {
            // onFailure runs before the shader is switched off and logged. Only runtime exceptions
            // are caught; anything else passes through and leaves the shader on.
            onFailure.run();
            fail(e, "Unable to draw %s; %s");
            return false;
        }
    }

    /**
     * The message takes the feature name, then the fallback text, e.g. "Unable to draw %s; %s".
     */
    private void fail(final Exception e, final String message) {
        this.failed = true;
        this.logger.error(e, message, this.featureName, this.fallbackText);
    }
}
