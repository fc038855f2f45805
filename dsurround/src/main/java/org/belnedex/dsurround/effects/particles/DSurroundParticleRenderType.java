/*
 * Each constant owns a ModShader built once with it. On `begin`, the shader is used if it loaded:
 * a fresh copy of the depth of the target the particles draw into is bound to it. The call then
 * sets the particle atlas, the blend for its kind and depth writes off, and starts a quad buffer
 * in the particle vertex format.
 */
package org.belnedex.dsurround.effects.particles;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;

import org.belnedex.dsurround.effects.ModShader;
import org.belnedex.dsurround.lib.Library;

/// The render types of the mod's soft particles: sprites of the particle atlas drawn with a
/// shader that fades them where they meet the scene, blended over the scene (mist and smoke)
/// or added to it (flames). Without their shader they draw as the game's particles.
public final class DSurroundParticleRenderType implements ParticleRenderType {

    /**
     * Mist and smoke blend over the scene by alpha; both flame types add their light to it.
     */
    public static final ParticleRenderType PARTICLE_SHEET_MIST = new DSurroundParticleRenderType("soft_particle", "soft mist and smoke", false);
    public static final ParticleRenderType PARTICLE_SHEET_FLAME = new DSurroundParticleRenderType("flame_particle", "soft flames", true);
    public static final ParticleRenderType PARTICLE_SHEET_EYE_FLAME = new DSurroundParticleRenderType("eye_flame_particle", "soft skull eye flames", true);

    private final ModShader shader;
    private final boolean additive;

    private DSurroundParticleRenderType(final String shaderName, final String featureName, final boolean additive) {
        // The last text is what the shader reports to be lost if it cannot be used.
        this.shader = new ModShader(shaderName, DefaultVertexFormat.PARTICLE, featureName, "they will show hard edges where they meet the scene", Library.LOGGER);
        this.additive = additive;
    }

    @Override
    public BufferBuilder begin(final Tesselator tesselator, final TextureManager textureManager) {
        // A null here means the soft shader is not usable, so the game's particle shader draws
        // instead.
        final ShaderInstance soft = this.shader.get();
        if (soft != null) {
            final Minecraft minecraft = Minecraft.getInstance();
            final RenderTarget particles = minecraft.levelRenderer.getParticlesTarget();
            // The depth is copied again on each call, before the shader is set, because copying
            // leaves the target bound for writing. With no particles target, the main target is
            // read.
            SoftParticles.bindSceneDepth(soft, SoftParticles.sceneDepthTarget(), particles != null ? particles : minecraft.getMainRenderTarget());
            RenderSystem.setShader(this.shader.supplier());
        } else
            RenderSystem.setShader(GameRenderer::getParticleShader);
        RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE adds colour scaled by alpha, so overlapping flames grow brighter
        // rather than covering each other.
        if (this.additive)
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        else
            RenderSystem.defaultBlendFunc();
        // Translucent sprites write no depth, so they don't cut out particles drawn after them.
        RenderSystem.depthMask(false);
        return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
    }
}
